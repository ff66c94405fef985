/*
 * Stand-in for the maker's trace library: a small working replacement that prints trace lines,
 * prefixed with the caller's class name, to standard output (errors to standard error).
 */
package com.fs.bean.misc;

public class Trace
{
	private static String prefix(Object caller)
	{
		return caller == null ? "" : caller.getClass().getName() + " : ";
	}

	public static void info(Object msg)
	{
		System.out.println(msg);
	}

	public static void info(Object caller, Object msg)
	{
		System.out.println(prefix(caller) + msg);
	}

	public static void debug(Object msg)
	{
		System.out.println(msg);
	}

	public static void debug(Object caller, Object msg)
	{
		System.out.println(prefix(caller) + msg);
	}

	public static void error(Object caller, Throwable ex)
	{
		System.err.println(prefix(caller) + ex);
		if (ex != null)
			ex.printStackTrace();
	}
}
