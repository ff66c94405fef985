/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

public class Function
{
	private String name;

	public Function(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
