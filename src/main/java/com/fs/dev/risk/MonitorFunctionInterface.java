/*
 * Evaluates a parsed Function with its argument and transient maps, and lists function names.
 */
package com.fs.dev.risk;

import com.fs.dev.parse.Function;

import java.util.Map;

public interface MonitorFunctionInterface
{
	Object evaluate(Function function, Map args, Map transientVar) throws Exception;

	String[] getFunctions();
}
