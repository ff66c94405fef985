/*
 * Keeps, for one card identity, three maps keyed by command: lists of references added by
 * functions, one cached value, and lists of references saved beside that value. list creates a
 * list on first use, so adders never check, while getAccordingReferences returns null for an
 * unknown command.
 */
package com.fs.dev.risk;

import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.ReferenceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One person under evaluation: the references each function added, by command, and the values
 * cached by command with the references saved beside them.
 */
public class RiskPerson implements PersonalInterface
{
	private String card;
	private Map references = new HashMap();
	private Map according = new HashMap();
	private Map accordingReferences = new HashMap();

	public RiskPerson(String card)
	{
		this.card = card;
	}

	public String getIdentity()
	{
		return card;
	}

	public Map getReferences()
	{
		return references;
	}

	private static List list(Map map, String command)
	{
		List list = (List)map.get(command);
		if (list == null)
			map.put(command, list = new ArrayList());
		return list;
	}

	public ReferenceInterface addReference(String command, ReferenceInterface reference)
	{
		list(references, command).add(reference);
		return reference;
	}

	public void addReference(String command, List list)
	{
		// A null list creates no entry; its elements are appended, not the list itself.
		if (list != null)
			list(references, command).addAll(list);
	}

	public List getAccordingReferences(String command)
	{
		return (List)accordingReferences.get(command);
	}

	public Object getAccordingWith(String command)
	{
		return according.get(command);
	}

	public void setAccordingTo(String command, Object value)
	{
		according.put(command, value);
	}

	public void addAccordingReference(String command, ReferenceInterface reference)
	{
		// A null reference is ignored and creates no entry.
		if (reference != null)
			list(accordingReferences, command).add(reference);
	}

	public ReferenceInterface getReference(String command)
	{
		List list = (List)references.get(command);
		// The latest added wins; after adding A then B under one command this returns B.
		return (list == null || list.isEmpty()) ? null : (ReferenceInterface)list.get(list.size() - 1);
	}

	public void removeReference(String command)
	{
		// Drops the whole list; the cached value and its saved references stay.
		references.remove(command);
	}
}
