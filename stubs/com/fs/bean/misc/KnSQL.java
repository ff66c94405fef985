/*
 * Stand-in for the maker's SQL helper library: a small working replacement. The text holds named
 * parameters (?name) that become JDBC placeholders in order and are bound by name when executed.
 */
package com.fs.bean.misc;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnSQL
{
	private StringBuilder text = new StringBuilder();
	private Map values = new HashMap();

	public KnSQL()
	{
	}

	public KnSQL(Object owner)
	{
	}

	public void append(String sql)
	{
		text.append(sql);
	}

	public void clear()
	{
		text.setLength(0);
		values.clear();
	}

	public void setParameter(String name, Object value)
	{
		values.put(name, value);
	}

	public ResultSet executeQuery(Connection connection) throws Exception
	{
		PreparedStatement ps = prepare(connection);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	public int executeUpdate(Connection connection) throws Exception
	{
		PreparedStatement ps = prepare(connection);
		try
		{
			return ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	public void printSQL(PrintStream out)
	{
		out.println(text + " " + values);
	}

	private PreparedStatement prepare(Connection connection) throws Exception
	{
		List names = new ArrayList();
		StringBuilder sql = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (c == '\'' || c == '"')
				quote = c;
			else if (c == '?' && i + 1 < text.length() && Character.isJavaIdentifierStart(text.charAt(i + 1)))
			{
				int j = i + 1;
				while (j < text.length() && Character.isJavaIdentifierPart(text.charAt(j)))
					j++;
				names.add(text.substring(i + 1, j));
				sql.append('?');
				i = j - 1;
				continue;
			}
			sql.append(c);
		}
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String)names.get(i);
			if (!values.containsKey(name))
			{
				ps.close();
				throw new java.sql.SQLException("parameter " + name + " is not set");
			}
			Object value = values.get(name);
			if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Time))
				value = new java.sql.Date(((java.util.Date)value).getTime());
			ps.setObject(i + 1, value);
		}
		return ps;
	}
}
