/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.util.Map;

public class Structure
{
	private String name;

	public Structure(String name)
	{
		this.name = name;
	}

	/**
	 * Binds each Variable to the argument of its name; a missing argument leaves it unbound.
	 */
	public void unify(Map args, Term[] terms)
	{
		for (int i = 0; terms != null && args != null && i < terms.length; i++)
			if (terms[i] instanceof Variable && args.get(((Variable)terms[i]).name) != null)
				((Variable)terms[i]).bind(args.get(((Variable)terms[i]).name));
	}

	public String toString()
	{
		return name;
	}
}
