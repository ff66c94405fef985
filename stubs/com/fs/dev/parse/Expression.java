/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a parsed rule: its parent, whether it is negated and the FILTER maps by function name.
 * The rule evaluator that builds these is outside this project.
 */
public class Expression implements ExpressionInterface, ParentalInterface
{
	private ParentalInterface parent;
	private boolean negated;
	private Map filters = new HashMap();

	public Expression(ParentalInterface parent, boolean negated)
	{
		this.parent = parent;
		this.negated = negated;
	}

	public ParentalInterface getParent()
	{
		return parent;
	}

	public boolean isNegated()
	{
		return negated;
	}

	public void setFilter(String name, Map filter)
	{
		filters.put(name, filter);
	}

	public Map getFilter(String name)
	{
		return (Map)filters.get(name);
	}
}
