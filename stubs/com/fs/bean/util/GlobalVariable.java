/*
 * Stand-in for the maker's global variable library: a small working replacement that reads a Java
 * system property, else an environment variable.
 */
package com.fs.bean.util;

public class GlobalVariable
{
	public static String getVariable(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
