package com.fs.dev.risk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The tests' own database on the local MariaDB, created once per run from sql/schema.sql, a
 * config file whose PRIVATE, CENTER and GLOBAL sections point at it, and helpers to put rows in
 * and capture what a main prints.
 */
public class TestDatabase
{
	public static final String NAME = System.getProperty("risktest.db", "risktest");
	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/" + NAME;
	private static boolean created;

	public static synchronized Connection connect() throws Exception
	{
		if (!created)
		{
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement())
			{
				s.execute("drop database if exists " + NAME);
				s.execute("create database " + NAME);
			}
			try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement())
			{
				for (String sql : new String(Files.readAllBytes(Paths.get("sql/schema.sql")), "UTF-8").split(";"))
					if (sql.contains("create table"))
						s.execute(sql);
			}
			String section = "<entry key=\"URL\">" + URL + "</entry><entry key=\"USER\">root</entry><entry key=\"PASSWORD\"></entry>";
			File config = new File("target/" + NAME + ".xml");
			Files.write(config.toPath(), ("<config><section name=\"PRIVATE\">" + section + "</section><section name=\"CENTER\">" + section
				+ "</section><section name=\"GLOBAL\">" + section + "</section></config>").getBytes("UTF-8"));
			System.setProperty("risk.config", config.getPath());
			created = true;
		}
		return DriverManager.getConnection(URL, "root", "");
	}

	/**
	 * Runs one statement with its values bound in order.
	 */
	public static int update(String sql, Object... values) throws Exception
	{
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/**
	 * The first column of the first row, or null.
	 */
	public static Object value(String sql, Object... values) throws Exception
	{
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	public static void clear(String... tables) throws Exception
	{
		for (String table : tables)
			update("delete from " + table);
	}

	public interface Job
	{
		void run() throws Exception;
	}

	/**
	 * What the job prints to standard output, also echoed.
	 */
	public static String output(Job job) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try
		{
			job.run();
		}
		finally
		{
			System.setOut(out);
		}
		String text = buffer.toString("UTF-8");
		out.print(text);
		return text;
	}
}
