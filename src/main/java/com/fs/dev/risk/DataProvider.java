package com.fs.dev.risk;

import java.sql.Connection;

/**
 * The kind of database behind a connection, as the SQL branches of the cube jobs need it.
 */
public class DataProvider
{
	public boolean mysql, informix, mssql, db2, oracle;

	public static DataProvider getDataProvider(Connection connection, String section)
	{
		if (connection == null)
			return null;
		DataProvider provider = new DataProvider();
		try
		{
			String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
			provider.mysql = product.contains("mysql") || product.contains("mariadb");
			provider.informix = product.contains("informix");
			provider.mssql = product.contains("microsoft sql server");
			provider.db2 = product.contains("db2");
			provider.oracle = product.contains("oracle");
		}
		catch (java.sql.SQLException ex)
		{
			return null;
		}
		return provider;
	}
}
