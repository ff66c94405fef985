/*
 * Builds and queries per-card movement files for risk checks. collect reads JMOVEMENT rows up to
 * the current date, either in day windows or in one query. It writes each card's rows through
 * toEncodeString to that card's print stream and returns the cards that have a movement on the
 * current date. evaluate first calls execute with the stored connections, then answers
 * LASTMOVEMENT. To do so it reads the card's stream back with JmovementContent.parse and looks for
 * a row with the wanted flag inside a date window; the answer is cached on the person unless the
 * monitor is always evaluated. main reads options, opens connections and runs test, one evaluation
 * or collect.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class JmovementMonitor extends JournalMonitor implements RecordSetInterface 
{
	/**
	 * Names of the functions this monitor answers; evaluate dispatches only LASTMOVEMENT.
	 */
	private String[] FUNCTIONS = {"LASTMOVEMENT"};
	private String table = "JMOVEMENT";

	public JmovementMonitor()
	{
		super("JmovementMonitor");
	}

	/**
	 * Java runs JournalMonitor's no-argument constructor here, so the name given to MonitorTable
	 * is "JournalMonitor". The identifier is then set separately.
	 */
	public JmovementMonitor(final String identifier)
	{
		setIdentifier(identifier);
	}

	public static void main(String[] args)
	{
		try
		{
			if (args.length > 0)
			{
				String option = null;
				String fnname = null;
				String card = null;
				String xchgmkt = null;
				String moveflag = "M";
				String period = "10";
				String months = "1";

				// Defaults for the LASTMOVEMENT arguments (a period of 10, flag M, 1 month) are
				// stored before the options are scanned, so -pr, -move and -month can overwrite
				// them.
				Map arg = new HashMap();
				arg.put("Period", period);
				arg.put("MovementFlag", moveflag);
				arg.put("MthNotTrans", months);

				Map prop = new HashMap();
				JmovementMonitor jm = new JmovementMonitor();
				jm.readArguments(args);

				int isz = args.length;
				// Each option takes its value from the next argument without skipping it, so that
				// value is also tested as an option on the next pass. An option given last with no
				// value is ignored.
				for (int i = 0; i < isz; i++)
				{
					String para = args[i];

					if (para.equalsIgnoreCase("-pp"))
					{
						if (args.length > i + 1)
						{
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if (idx > 0)
							{
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								prop.put(name, value);
							}
						}
					}
					else if (para.equalsIgnoreCase("-pr"))
					{
						if (args.length > i + 1)
						{
							// -pr takes either name=value, stored as any LASTMOVEMENT argument, or
							// a bare value, taken as the Period.
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if (idx > 0)
							{
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								arg.put(name, value);
							}
							else
							{
								period = paramName;
								arg.put("Period", period);
							}
						}
					}
					else if (para.equalsIgnoreCase("-o"))
					{
						if (args.length > i + 1)
							option = args[i + 1];
					}
					else if (para.equalsIgnoreCase("-fn"))
					{
						if (args.length > i + 1)
							fnname = args[i + 1];
					}
					else if (para.equalsIgnoreCase("-cid"))
					{
						if (args.length > i + 1)
							card = args[i + 1];
					}
					else if (para.equalsIgnoreCase("-mkt"))
					{
						if (args.length > i + 1)
							xchgmkt = args[i + 1];
					}
					else if (para.equalsIgnoreCase("-pr"))
					{
						if (args.length > i + 1)
						{
							period = args[i + 1];
							arg.put("Period", period);
						}
					}
					else if (para.equalsIgnoreCase("-move"))
					{
						if (args.length > i + 1)
						{
							moveflag = args[i + 1];
							arg.put("MovementFlag", moveflag);
						}
					}
					else if (para.equalsIgnoreCase("-month"))
					{
						if (args.length > i + 1)
						{
							months = args[i + 1];
							arg.put("MthNotTrans", months);
						}
					}
				}

				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;

				// The private connection comes from the section when one was given. The center and
				// global connections fall back to it when their sections are absent.
				if (jm.getSection() != null)
					conn1 = getNewConnection(jm.getSection());
				else
					conn1 = jm.getPrivateConnection();

				if (jm.getCenterSection() != null)
					conn2 = getNewConnection(jm.getCenterSection());

				if (jm.getGlobalSection() != null)
					conn3 = getNewConnection(jm.getGlobalSection());

				if (conn1 != null)
				{
					jm.setCardid(card);
					jm.setProperties(prop);
					jm.setConnection(conn1);
					jm.setCenterConnection((conn2 == null) ? conn1 : conn2);
					jm.setGlobalConnection((conn3 == null) ? conn1 : conn3);
					jm.parsingDates();

					// Option T walks every card through test. A function name plus a card builds a
					// RiskMonitor and evaluates that function for a new RiskPerson. Otherwise
					// collect rewrites the per-card files and logs how many cards moved on the
					// current date.
					if ("T".equalsIgnoreCase(option))
						jm.test(conn1);
					else if (fnname != null && card != null)
					{
						RiskMonitor monitor = new RiskMonitor();
						monitor.obtain(jm);
						monitor.reading();
						monitor.building();

						RiskPerson person = new RiskPerson(card);

						Function fn = new Function(fnname);

						// getLASTMOVEMENT takes the card from the "person" entry of this map.
						Map transientVar = new HashMap();
						transientVar.put("properties", monitor.getProperties());
						transientVar.put("person", person);
						transientVar.put("xchgmkt", xchgmkt);
						transientVar.put("RiskMonitor", monitor);

						Object result = jm.evaluate(fn, arg, transientVar);

						Trace.info("evaluate result = " + result);
						Trace.info(person.getReferences());
					}
					else
					{
						jm.collect(conn1, (conn2 == null) ? conn1 : conn2, (conn3 == null) ? conn1 : conn3, null);
						Trace.info("Total records : " + ((jm.getRecords() == null) ? 0 : jm.getRecords().size()));
					}
				}
				else
				{
					Trace.info("Connection is undefined");
				}
			}
			else
			{
				usage();
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			System.out.println("ERROR CODE : " + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void usage()
	{
		usage(JmovementMonitor.class);
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
		System.out.println("\t-mkt\tmarketing");
		System.out.println("\t-pr\tperiod");
		System.out.println("\t-move\tmovement flag");
		System.out.println("\t-month\tnumber of months");
	}

	/**
	 * For every card id in the card table, reads that card's stored stream and parses each line.
	 * It logs whether the parsed card id equals the key after unicodeToNative. Cards with no
	 * stored reader are skipped.
	 */
	private void test(Connection connection) throws Exception
	{
		BufferedReader br = null;
		KnSQL sql = new KnSQL();
		sql.append("select cardid from card");

		ResultSet rs = sql.executeQuery(connection);
		try
		{
			while (rs.next())
			{
				String key = rs.getString("cardid");
				JmovementContent jc = new JmovementContent();

				br = getBufferedReader(key);
				if (br == null)
					continue;

				key = BeanUtility.unicodeToNative(key);

				String line = br.readLine();
				while (line != null)
				{
					Trace.debug(this, line);
					jc.parse(line);

					Trace.debug(this, jc.toString());
					Trace.debug(this, "key = " + key + " card = " + jc.cardid + " equals = " + key.equals(jc.cardid));
					if (key.equals(jc.cardid))
						Trace.debug(this, "found : " + jc.toString());

					line = br.readLine();
				}

				br.close();
			}
		}
		finally
		{
			// The last card's reader is still open when reading it failed.
			if (br != null)
				br.close();

			close(rs);
		}
	}

	/**
	 * Writes the movement rows of each card to that card's print stream and
	 * returns the cards having a movement on the current date.
	 */
	public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
	{
		Trace.info(this, this + " transient : " + transientVar);
		Trace.info(this, "begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());

		// records is emptied on each run, so the returned key set holds only cards with a movement
		// on the current date from this run. The key set is a live view of the Hashtable.
		if (records == null)
			records = new Hashtable();
		records.clear();

		// With no current date, curdate is empty and no row is counted.
		String curdate = (getDate() == null) ? "" : getDate().toString();

		PrintStream ps = null;
		String card = "";

		// With a beginning date and a positive day count, the range up to the current date is read
		// in windows of getDays() days, one query per window. Otherwise a single query covers it.
		if (getBeginning() != null && getDays() > 0)
		{
			Date adate = getBeginning();
			Date bdate = util.plusDate(adate, getDays());

			int validEnd = util.compareDate(bdate, getDate());
			if (validEnd >= 0)
			{
				bdate = getDate();
				validEnd = 0;
			}

			int validStart = util.compareDate(adate, getDate());

			KnSQL sql = new KnSQL(this);
			while (true)
			{
				// Window bounds are held as java.util.Date and wrapped into java.sql.Date before
				// being bound as query parameters.
				adate = new java.sql.Date(adate.getTime());
				bdate = new java.sql.Date(bdate.getTime());

				sql.clear();
				sql.append("select cardid,trxdate,volume,movementflag ");
				sql.append("from " + getTable().toLowerCase() + " ");
				sql.append("where trxdate >= ?beginning ");
				sql.setParameter("beginning", adate);
				sql.append("and trxdate <= ?trxdate ");

				if (getCardid() != null)
				{
					sql.append("and cardid = ?cardid ");
					sql.setParameter("cardid", getCardid());
				}

				// Ordering by card keeps each card's rows together, which the stream switch below
				// needs so that one print stream serves each run of rows.
				sql.append("order by cardid,trxdate");
				sql.setParameter("trxdate", bdate);

				ResultSet rs = sql.executeQuery(privateConnection);

				JmovementContent jc = new JmovementContent();
				while (rs.next())
				{
					// jc is reused for every row, so it is cleared first; fetchResult leaves
					// volume untouched when the column is null.
					jc.clear();
					jc.fetchResult(rs);

					if (curdate.equals(jc.trxdate.toString()))
						records.put(jc.cardid, jc.cardid);

					// card starts empty, so the first row opens a stream. Each change of card
					// closes the previous stream and opens the next one through getPrintStream.
					if (!card.equals(jc.cardid))
					{
						if (ps != null)
							ps.close();

						ps = getPrintStream(jc.cardid);
					}

					ps.println(jc.toEncodeString());
					card = jc.cardid;
				}

				close(rs);

				// The next window starts the day after the last end. Suppose compareDate is
				// positive when its first date is later, the beginning is day 1, days is 10 and
				// the current date is day 25. The windows are then 1 to 11, 12 to 22, and 23 to 25
				// with the end clamped. The next start, day 26, is past the current date and ends
				// the loop; clamping resets validEnd to 0, so only validStart can stop it.
				adate = util.plusDate(bdate, 1);
				bdate = util.plusDate(adate, getDays());

				validEnd = util.compareDate(bdate, getDate());
				if (validEnd > 0)
				{
					bdate = getDate();
					validEnd = 0;
				}

				validStart = util.compareDate(adate, getDate());
				if (validEnd > 0 || validStart > 0)
				{
					// The print stream stays open across windows, so a card whose rows run into
					// the next window keeps writing to it; it is closed only here.
					if (ps != null)
						ps.close();

					break;
				}
			}
		}
		else
		{
			// filter becomes "and" after the first condition, so the upper date bound joins the
			// clause correctly with or without a beginning date.
			String filter = "where";

			KnSQL sql = new KnSQL(this);
			sql.append("select cardid,trxdate,volume,movementflag ");
			sql.append("from " + getTable().toLowerCase() + " ");

			if (getBeginning() != null)
			{
				sql.append(filter + " trxdate >= ?beginning ");
				sql.setParameter("beginning", getBeginning());
				filter = "and";
			}

			sql.append(filter + " trxdate <= ?trxdate ");

			if (getCardid() != null)
			{
				sql.append("and cardid = ?cardid ");
				sql.setParameter("cardid", getCardid());
			}

			sql.append("order by cardid,trxdate");
			sql.setParameter("trxdate", getDate());

			ResultSet rs = sql.executeQuery(privateConnection);

			JmovementContent jc = new JmovementContent();
			while (rs.next())
			{
				jc.clear();
				jc.fetchResult(rs);

				if (curdate.equals(jc.trxdate.toString()))
					records.put(jc.cardid, jc.cardid);

				if (!card.equals(jc.cardid))
				{
					if (ps != null)
						ps.close();

					ps = getPrintStream(jc.cardid);
				}

				ps.println(jc.toEncodeString());
				card = jc.cardid;
			}

			if (ps != null)
				ps.close();

			close(rs);
		}

		return records.keySet();
	}

	/**
	 * Synchronized so that execute and the function run for one caller at a time. Any name other
	 * than LASTMOVEMENT raises MonitorException.
	 */
	public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
	{
		execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

		if ("LASTMOVEMENT".equalsIgnoreCase(function.getName()))
			return getLASTMOVEMENT(args, transientVar);

		throw new MonitorException(function.getName() + " function not supported on " + getName());
	}

	public String fetchVersion()
	{
		return super.fetchVersion() + JmovementMonitor.class + "=$Revision$\n";
	}

	public String[] getFunctions()
	{
		return FUNCTIONS;
	}

	/**
	 * args should contain
	 * 	MovementFlag -> movement flag
	 * 	Period -> period in days
	 * 	MthNotTrans -> number of months
	 */
	public Boolean getLASTMOVEMENT(Map args, Map transientVar) throws Exception
	{
		String command = "LASTMOVEMENT";
		Trace.info(this, command + " args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));

		// The card comes from the "card" entry unless a person is given, whose identity wins.
		// transientVar must be non-null here.
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");

		if (person != null)
			card = person.getIdentity();

		if (card == null)
			throw new MonitorException("Card id not specified");

		// The LASTMOVEMENT structure unifies the argument map into the three variables; if any
		// stays unbound, MonitorException is raised.
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");

		Boolean result = null;
		String startdate = "";
		String enddate = "";
		String movementflag = "";

		Variable MovementFlag = new Variable("MovementFlag");
		Variable Period = new Variable("Period");
		Variable MthNotTrans = new Variable("MthNotTrans");

		String params = MovementFlag.toString() + "," + Period.toString() + "," + MthNotTrans.toString();
		struct.unify(args, new Variable[] {MovementFlag, Period, MthNotTrans});

		if (MovementFlag.getObject() == null || Period.getObject() == null || MthNotTrans.getObject() == null)
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");

		// This call text, with its resolved arguments, is the key under which the person caches
		// the answer and its references. Equal arguments reuse an earlier answer unless the
		// monitor is always evaluated.
		String commandWithParams = command + "(" + MovementFlag.toString() + "," + Period.toString() + "," + MthNotTrans.toString() + ")";

		if (!isAlwaysEvaluated() && person != null)
		{
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
			if (avalue != null)
			{
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		// Quotes around the flag are trimmed so it compares with the bare flag stored in each row.
		movementflag = FunctionMonitor.trims(MovementFlag.toString(), "'");

		// The end bound comes from PERIOD_OF with Period in days from the current date. The start
		// bound comes from PERIOD_OF with MthNotTrans in months from that end, passed through
		// parsePeriodDate with "M". If a PERIOD_OF call returns null, its bound stays empty: an
		// empty end matches no row and an empty start bounds nothing.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), "D", getDate());
		if (date != null)
		{
			enddate = date.toString();

			date = FunctionMonitor.PERIOD_OF(MthNotTrans.toString(), "M", date);
			if (date != null)
				startdate = parsePeriodDate(date, "M").toString();
		}

		JmovementContent jc = new JmovementContent();

		// The result is null when the card has no stored reader, FALSE when it has one but no line
		// qualifies, and TRUE at the first qualifying line.
		BufferedReader br = getBufferedReader(card);
		if (br != null)
		{
			result = Boolean.FALSE;
			try
			{
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", flag " + movementflag);

				card = convert(card);

				String line = null;
				while ((line = br.readLine()) != null)
				{
					if (line.trim().length() <= 0)
						continue;

					jc.parse(line);

					if (card.equals(jc.cardid) && movementflag.equals(jc.movementflag))
					{
						String transdate = jc.trxdate.toString();
						// Dates are compared as text; java.sql.Date.toString gives yyyy-mm-dd, so
						// text order equals date order, and both bounds are inclusive.
						if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
						{
							if (person != null)
							{
								// A TRUE answer records a reference to the table on the person.
								// Unless always evaluated, it also caches TRUE with that
								// reference. The finally block still closes the reader on this
								// early return.
								ReferenceInterface ref = person.addReference(command, new Reference(null, getTable()));
								if (!isAlwaysEvaluated())
								{
									person.addAccordingReference(commandWithParams, ref);
									person.setAccordingTo(commandWithParams, Boolean.TRUE);
								}
							}

							return Boolean.TRUE;
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		else
		   Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);

		jc.clear();
		jc = null;

		// FALSE is cached here even when there was no reader and null is returned.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(commandWithParams, Boolean.FALSE);

		return result;
	}

	/**
	 * Returns "JMOVEMENT"; collect lowercases it for the query and LASTMOVEMENT references carry
	 * it.
	 */
	public String getTable()
	{
		return table;
	}
}
