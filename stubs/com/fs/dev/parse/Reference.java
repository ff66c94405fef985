/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.math.BigDecimal;

public class Reference implements ReferenceInterface
{
	private BigDecimal id;
	private String table;
	private Object value;
	private String otherCard;

	public Reference(BigDecimal id, String table)
	{
		this(id, table, null, null);
	}

	public Reference(BigDecimal id, String table, Object value)
	{
		this(id, table, value, null);
	}

	public Reference(BigDecimal id, String table, Object value, String otherCard)
	{
		this.id = id;
		this.table = table;
		this.value = value;
		this.otherCard = otherCard;
	}

	public String toString()
	{
		return "Reference[" + table + ":" + id + "=" + value + (otherCard == null ? "" : "," + otherCard) + "]";
	}
}
