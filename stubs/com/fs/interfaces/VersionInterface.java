/*
 * Stand-in for the maker's interface library: version text of a class.
 */
package com.fs.interfaces;

public interface VersionInterface
{
	String fetchVersion();
}
