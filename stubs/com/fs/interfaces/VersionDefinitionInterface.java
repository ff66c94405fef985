/*
 * Stand-in for the maker's interface library: version and field definition text of a class.
 */
package com.fs.interfaces;

public interface VersionDefinitionInterface extends VersionInterface
{
	String fetchDefinition();
}
