/*
 * Holds the shared state of a monitor job: configuration section names, JDBC settings and
 * connections, run dates, record limits, flags and the folder of per-key working files.
 * readArguments only stores the date flags as text, so parsingDates must follow it to turn them
 * into java.sql.Date values and a day count. Connections come from a configuration section through
 * getNewConnection or from the -url flags through getPrivateConnection. Working files are named
 * folder/TABLE.key; execute forgets the keys opened so far, so the first getPrintStream(key) of
 * each run truncates and later ones append. obtain copies most of this state from another monitor.
 */
package com.fs.dev.risk;

import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.XMLConfig;
import com.fs.interfaces.VersionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of every monitor: settings, connections, run dates, command-line flags and the per-key
 * working files of a table.
 */
public class MonitorTable implements VersionInterface
{
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

	/**
	 * Filled by subclasses; getRecords exposes only its keys, or null while unset.
	 */
	protected Map records = null;
	protected BeanUtility util = new BeanUtility();

	private String name;
	private String identifier;
	/**
	 * Names of configuration sections, set by -ms, -cs and -gs.
	 */
	private String section, centerSection, globalSection;
	/**
	 * Used only by getPrivateConnection; set by -url, -u, -p and -d.
	 */
	private String url, user, password, driver;
	/**
	 * The current directory until -dir or setDirectory changes it.
	 */
	private String directory = ".";
	private Connection connection, centerConnection, globalConnection;
	private Map properties;
	/**
	 * Raw flag text, parsed only by parsingDates; obtain copies dateText but takes the parsed
	 * beginning and days instead of the other two.
	 */
	private String dateText, beginText, daysText;
	private java.sql.Date date, beginning;
	/**
	 * days stays 0 until -days is parsed; maxRecord and shiftRecord stay 0 unless -max or -shift
	 * is given.
	 */
	private int days, maxRecord, shiftRecord;
	private boolean clearing, alwaysEvaluated, executed;
	/**
	 * Keys whose file was opened since the last execute; getPrintStream(key) appends for these and
	 * truncates for others.
	 */
	private Set opened = new HashSet();

	public MonitorTable()
	{
	}

	public MonitorTable(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String fetchVersion()
	{
		return MonitorTable.class + "=$Revision$\n";
	}

	public String getSection() { return section; }
	public void setSection(String section) { this.section = section; }
	public String getCenterSection() { return centerSection; }
	public void setCenterSection(String centerSection) { this.centerSection = centerSection; }
	public String getGlobalSection() { return globalSection; }
	public void setGlobalSection(String globalSection) { this.globalSection = globalSection; }
	public void setUrl(String url) { this.url = url; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setDriver(String driver) { this.driver = driver; }
	public void setDirectory(String directory) { this.directory = directory; }
	public Connection getConnection() { return connection; }
	public void setConnection(Connection connection) { this.connection = connection; }
	public Connection getCenterConnection() { return centerConnection; }
	public void setCenterConnection(Connection centerConnection) { this.centerConnection = centerConnection; }
	public Connection getGlobalConnection() { return globalConnection; }
	public void setGlobalConnection(Connection globalConnection) { this.globalConnection = globalConnection; }
	public Map getProperties() { return properties; }
	public void setProperties(Map properties) { this.properties = properties; }
	public int getMaxRecord() { return maxRecord; }
	public void setMaxRecord(int maxRecord) { this.maxRecord = maxRecord; }
	public int getShiftRecord() { return shiftRecord; }
	public void setShiftRecord(int shiftRecord) { this.shiftRecord = shiftRecord; }
	public boolean isClearing() { return clearing; }
	public void setClearing(boolean clearing) { this.clearing = clearing; }
	public boolean isAlwaysEvaluated() { return alwaysEvaluated; }
	public void setAlwaysEvaluated(boolean alwaysEvaluated) { this.alwaysEvaluated = alwaysEvaluated; }
	public boolean isExecuted() { return executed; }
	public void setExecuted(boolean executed) { this.executed = executed; }

	/**
	 * The run date in yyyy-MM-dd; until it is set the run date is today.
	 */
	public void setDate(String date)
	{
		dateText = date;
		// valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException otherwise; a
		// null argument fails with NullPointerException at trim.
		this.date = java.sql.Date.valueOf(date.trim());
	}

	public java.sql.Date getDate()
	{
		// While no date is set, each call builds a new Date from the current millis.
		return date == null ? new java.sql.Date(System.currentTimeMillis()) : date;
	}

	public java.sql.Date getBeginning()
	{
		// Null until parsingDates sees a -begin value.
		return beginning;
	}

	public int getDays()
	{
		return days;
	}

	/**
	 * Reads the shared flags, each taking the next argument (-clear takes none); other flags are
	 * left to the main.
	 */
	public void readArguments(String[] args)
	{
		// The loop moves one position at a time, so values are also matched against flag names;
		// e.g. {"-date","2026-12-01","-clear"} stores the date text at 0, matches nothing at 1 and
		// sets clearing at 2.
		for (int i = 0; args != null && i < args.length; i++)
		{
			String flag = args[i];
			// Checked before the bounds test, so -clear counts even as the last argument.
			if (flag.equalsIgnoreCase("-clear"))
				setClearing(true);
			// Any other flag in last position has no value and is ignored.
			if (i + 1 >= args.length)
				continue;
			String value = args[i + 1];
			if (flag.equalsIgnoreCase("-url")) setUrl(value);
			else if (flag.equalsIgnoreCase("-u")) setUser(value);
			else if (flag.equalsIgnoreCase("-p")) setPassword(value);
			else if (flag.equalsIgnoreCase("-d")) setDriver(value);
			else if (flag.equalsIgnoreCase("-ms")) setSection(value);
			else if (flag.equalsIgnoreCase("-cs")) setCenterSection(value);
			else if (flag.equalsIgnoreCase("-gs")) setGlobalSection(value);
			else if (flag.equalsIgnoreCase("-dir")) setDirectory(value);
			else if (flag.equalsIgnoreCase("-date")) dateText = value;
			else if (flag.equalsIgnoreCase("-begin")) beginText = value;
			else if (flag.equalsIgnoreCase("-days")) daysText = value;
			else if (flag.equalsIgnoreCase("-max")) setMaxRecord(Integer.parseInt(value));
			else if (flag.equalsIgnoreCase("-shift")) setShiftRecord(Integer.parseInt(value));
		}
	}

	/**
	 * Turns the date, beginning and days read by readArguments into the run dates.
	 */
	public void parsingDates()
	{
		// Goes through setDate so the text is parsed and kept with the date; a bad date throws
		// here, not in readArguments.
		if (dateText != null)
			setDate(dateText);
		if (beginText != null)
			beginning = java.sql.Date.valueOf(beginText.trim());
		if (daysText != null)
			days = Integer.parseInt(daysText.trim());
	}

	public static void usage(Class c)
	{
		System.out.println("USAGE : " + c);
		System.out.println("\t-url\turl to data base connection");
		System.out.println("\t-d\tdata base driver");
		System.out.println("\t-u\tuser id");
		System.out.println("\t-p\tpassword");
		System.out.println("\t-ms\tmain data base section (cdd database)");
		System.out.println("\t-cs\tcenter data base section (reference database)");
		System.out.println("\t-gs\tglobal data base section (kyc database)");
		System.out.println("\t-dir\tworking directory");
		System.out.println("\t-begin\tbeginning date in format yyyy-MM-dd");
		System.out.println("\t-days\tdays of each collecting window");
		System.out.println("\t-max\tmaximum records");
		System.out.println("\t-shift\tshift records");
		System.out.println("\t-clear\tclear before collecting");
	}

	/**
	 * A connection from the DRIVER, URL, USER and PASSWORD entries of a configuration section.
	 */
	public static Connection getNewConnection(String section) throws Exception
	{
		Map config = XMLConfig.getConfig(section);
		// An unknown section becomes an SQLException naming it rather than a NullPointerException
		// on the next line.
		if (config == null)
			throw new java.sql.SQLException("configuration section " + section + " not found");
		return open((String)config.get("DRIVER"), (String)config.get("URL"), (String)config.get("USER"), (String)config.get("PASSWORD"));
	}

	public Connection getPrivateConnection() throws Exception
	{
		// null, not an error, when no -url was given.
		return url == null ? null : open(driver, url, user, password);
	}

	private static Connection open(String driver, String url, String user, String password) throws Exception
	{
		// Loads the driver class so it can register with DriverManager; a null or empty name skips
		// this.
		if (driver != null && driver.length() > 0)
			Class.forName(driver);
		return DriverManager.getConnection(url, user, password);
	}

	public String getTable()
	{
		// Subclasses name their table here; with this default, file names come out as "null.key".
		return null;
	}

	public String getFullFileName(String key)
	{
		// E.g. folder /tmp/w, table JCLINE and key C1 give /tmp/w/JCLINE.C1 on Unix.
		return directory + File.separator + getTable() + "." + key;
	}

	public PrintStream getPrintStream(String key, boolean append) throws Exception
	{
		// The key is recorded before the stream opens, so a later call appends even if this open
		// throws.
		opened.add(key);
		// Autoflush is off; the caller must flush or close the stream for all bytes to reach the
		// file.
		return new PrintStream(new FileOutputStream(getFullFileName(key), append), false, "UTF-8");
	}

	/**
	 * Creates the key's file afresh the first time it is opened in a run, and appends when it is
	 * opened again in the same run.
	 */
	public PrintStream getPrintStream(String key) throws Exception
	{
		// E.g. in one run C1 truncates, C2 truncates, a second C1 appends; after the next execute
		// C1 truncates again.
		return getPrintStream(key, opened.contains(key));
	}

	public BufferedReader getBufferedReader(String key) throws Exception
	{
		File file = new File(getFullFileName(key));
		// A key with no file yields null, not an exception.
		if (!file.isFile())
			return null;
		// UTF-8, matching what getPrintStream writes.
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	}

	public String convert(String card)
	{
		return BeanUtility.unicodeToNative(card);
	}

	public void close(ResultSet rs)
	{
		if (rs == null)
			return;
		try
		{
			// The statement is taken before the result set closes, because JDBC methods on a
			// closed ResultSet throw; any failure while closing is ignored.
			java.sql.Statement statement = rs.getStatement();
			rs.close();
			if (statement != null)
				statement.close();
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Starts a run and collects.
	 */
	protected Collection execute(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
	{
		// Forgetting the opened keys is what makes each run rewrite its files instead of
		// appending.
		opened.clear();
		return collect(privateConnection, centerConnection, globalConnection, transientVar);
	}

	public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
	{
		// Subclasses supply the collecting; this default returns null.
		return null;
	}

	public Collection getRecords()
	{
		return records == null ? null : records.keySet();
	}

	public String[] getFunctions()
	{
		// An empty list, so RiskMonitor.building registers nothing for a monitor that keeps this
		// default.
		return new String[0];
	}

	/**
	 * Copies the other monitor's settings, connections, dates, directory, flags and properties.
	 */
	public void obtain(MonitorTable other)
	{
		// A null monitor leaves this one unchanged.
		if (other == null)
			return;
		section = other.section;
		centerSection = other.centerSection;
		globalSection = other.globalSection;
		url = other.url;
		user = other.user;
		password = other.password;
		driver = other.driver;
		directory = other.directory;
		// Connections and the properties map are shared references, so closing a connection
		// through either monitor closes it for both; name, identifier, executed, records and the
		// opened keys stay as they are.
		connection = other.connection;
		centerConnection = other.centerConnection;
		globalConnection = other.globalConnection;
		properties = other.properties;
		dateText = other.dateText;
		date = other.date;
		beginning = other.beginning;
		days = other.days;
		maxRecord = other.maxRecord;
		shiftRecord = other.shiftRecord;
		clearing = other.clearing;
		alwaysEvaluated = other.alwaysEvaluated;
	}
}
