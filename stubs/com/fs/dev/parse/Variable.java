/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

public class Variable extends Term
{
	String name;
	private Object object;

	public Variable(String name)
	{
		this.name = name;
	}

	public Object getObject()
	{
		return object;
	}

	void bind(Object value)
	{
		object = value;
	}

	public String toString()
	{
		return object == null ? name : object.toString();
	}
}
