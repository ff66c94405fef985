/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.util.List;

public interface PersonalInterface
{
	String getIdentity();

	ReferenceInterface addReference(String command, ReferenceInterface reference);

	void addReference(String command, List references);

	List getAccordingReferences(String command);

	Object getAccordingWith(String command);

	void setAccordingTo(String command, Object value);

	void addAccordingReference(String command, ReferenceInterface reference);

	ReferenceInterface getReference(String command);

	void removeReference(String command);
}
