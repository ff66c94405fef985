/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StructureManager
{
	private static Map structures = new ConcurrentHashMap();

	public static Structure get(String name)
	{
		return name == null ? null : (Structure)structures.get(name.toUpperCase());
	}

	public static void register(String name, Structure structure)
	{
		structures.put(name.toUpperCase(), structure);
	}
}
