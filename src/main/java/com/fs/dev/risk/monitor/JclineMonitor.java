/*
 * Copies rows of the jcline journal table into per-card streams, and evaluates risk functions over
 * a card's rows read back through those streams. collect queries the table on the private
 * connection, either in date windows walking back from the current date or in one query. It writes
 * each row as one encoded line to the card's print stream and keeps in records the cards with a
 * row on the current date. evaluate runs the inherited execute step and then hands a function name
 * to one of nine getters; each opens the card's reader, parses lines with JclineContent, filters
 * by market, customer type and KYC type, and returns a count, sum, day figure or flag. When
 * isAlwaysEvaluated() is false and a person is given, each getter caches its result and references
 * on the person, under the function name or under the name with its parameters.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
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
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class JclineMonitor extends JournalMonitor implements RecordSetInterface
{

	/**
	 * Function names this monitor answers, spelled as evaluate matches them ignoring case.
	 * getFunctions hands out this array itself, so a caller that writes into it changes the list
	 * for this instance.
	 */
	private String [] FUNCTIONS = new String [] {
		"APPRCLINE",	
		"APPRCLINE_EQ",	
		"ACCTCOUNT",	
		"INCCLINECOUNT",
		"DAYSAFOPENACCT",
		"OVERAPPRCLINE",
		"OPENMORECUSTOMER",
		"INCCREDITLINE",	
		"PORTPERMKTVAL"	
	};
	/**
	 * Journal table name. collect lowercases it for the FROM clause, and every Reference the
	 * getters create records it as the source table.
	 */
	private String table = "JCLINE";

	/**
	 * Per-date value kept in the TreeMaps of the period functions: the approved line and record
	 * number of a row, plus the market value for getPORTPERMKTVAL. Because the maps are keyed by
	 * date, a later row on the same date replaces an earlier one.
	 */
	class JclineNotable
	{

		public BigDecimal approveline;
		public BigDecimal mktval;
		public BigDecimal recno;

		/**
		 * Used by getINCCLINECOUNT and getINCCREDITLINE, which never read mktval, so it stays
		 * null.
		 */
		public JclineNotable(BigDecimal approveline,BigDecimal recno)
		{
			this.approveline = approveline;
			this.recno = recno;
		}

		public JclineNotable(BigDecimal approveline,BigDecimal mktval,BigDecimal recno)
		{
			this.approveline = approveline;
			this.mktval = mktval;
			this.recno = recno;
		}

	}



	/**
	 * Passes the simple class name to the journal base constructor.
	 */
	public JclineMonitor()
	{
		super (JclineMonitor.class.getSimpleName());
	}

	/**
	 * Sets only the identifier; the base part comes from its no-argument constructor.
	 */
	public JclineMonitor(String identifier)
	{
		setIdentifier(identifier);
	}

	/**
	 * Command-line entry that prints usage when there are no arguments. readArguments is given the
	 * whole array first, and the loop below then reads this class's own options. The options pick
	 * one of three runs: -o T dumps each card's stream through test, -fn with -cid evaluates one
	 * function for that card, and anything else runs collect, limited to the -cid card when one is
	 * given.
	 */
	public static void main(String [] args)
	{
		try
			{
			if (args.length > 0)
				{
				String option = null;
				String fnname = null;
				String card = null;
				String xchgmkt = null;
				String period = "10";
				String timing = "D";
				String percent = "50";
				// Defaults for the argument map that the parameterised getters unify against:
				// minCline 0, Period "10", TimeID "D" and Percent "50". The options below
				// overwrite single keys.
				BigDecimal credit = ZERO;
				Map arg = new HashMap();
				arg.put("minCline",credit);
				arg.put("Period",period);
				arg.put("TimeID",timing);
				arg.put("Percent",percent);
				// Key=value pairs from -pp become the monitor's properties, which the getters use
				// to map a KYC type name to its set of KYC types.
				Map prop = new HashMap();
				JclineMonitor jm = new JclineMonitor();
	            jm.readArguments(args);
	            int isz = args.length;
	            for (int i = 0;i < isz;i++)
	            	{
	            	String para = args[i];
	            	// -pp keeps a pair only when '=' appears after the first character, so a value
	            	// without '=' or one starting with '=' is ignored. Example: -pp A=1,2 stores
	            	// key A with value 1,2.
	            	if (para.equalsIgnoreCase("-pp"))
	            		{
						if (args.length > i + 1)
							{
	            			String paramName = args[i+1];
	            			int idx = paramName.indexOf("=");
	            			if (idx > 0)
	            				{
	            				String name = paramName.substring(0,idx);
	            				String value = paramName.substring(idx + 1);
	            				prop.put(name,value);
	            				}
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-pr"))
	            		{
						// -pr takes a key=value pair into the function arguments, for example
						// Period=5, or a plain value as the period.
						if (args.length > i + 1)
							{
	            			String paramName = args[i+1];
	            			int idx = paramName.indexOf("=");
	            			if (idx > 0)
	            				{
	            				String name = paramName.substring(0,idx);
	            				String value = paramName.substring(idx + 1);
	            				arg.put(name,value);
	            				}
	            			else
	            				{
	            				period = paramName;
	            				arg.put("Period",period);
	            				}
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-o"))
	            		{
						if (args.length > i + 1)
							{
	            			// Only the value T, in any case, changes the run; see the test call
	            			// below.
	            			option = args[i+1];
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-fn"))
	            		{
						if (args.length > i + 1)
							{
	            			fnname = args[i+1];
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-cid"))
	            		{
						if (args.length > i + 1)
							{
	            			card = args[i+1];
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-mkt"))
	            		{
						if (args.length > i + 1)
							{
	            			xchgmkt = args[i+1];
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-cr"))
	            		{
						if (args.length > i + 1)
							{
	            			// The value must parse as a decimal; otherwise the BigDecimal
	            			// constructor throws NumberFormatException, which the generic handler
	            			// below prints.
	            			credit = new BigDecimal(args[i+1]);
	            			arg.put("minCline",credit);
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-pr"))
	            		{
						if (args.length > i + 1)
							{
	            			period = args[i+1];
	            			arg.put("Period",period);
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-tm"))
	            		{
						if (args.length > i + 1)
							{
	            			// The timing id is passed on unchecked; the usage text lists D, M and
	            			// Y.
	            			timing = args[i+1];
	            			arg.put("TimeID",timing);
							}
	            		}
	            	else
	            	if (para.equalsIgnoreCase("-pct"))
	            		{
						if (args.length > i + 1)
							{
	            			percent = args[i+1];
	            			arg.put("Percent",percent);
							}
	            		}
	            	}
				// The private connection comes from the named section when one was read, else from
				// getPrivateConnection. The center and global connections are opened only for
				// their own sections and otherwise fall back to the private one.
				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;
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
	            	jm.setCenterConnection(conn2 == null ? conn1 : conn2);
	            	jm.setGlobalConnection(conn3 == null ? conn1 : conn3);
	            	// Dates are parsed after the card id, properties and connections are set, and
	            	// before collect or evaluate, which both read getDate().
	            	jm.parsingDates();
	            	if ("T".equalsIgnoreCase(option))
	            		{
	        			jm.test(conn1);
	            		return;
	            		}
	            	if (fnname != null && card != null)
	            		{
	            		// A RiskMonitor is prepared from this monitor through obtain, reading and
	            		// building. The function then finds person, xchgmkt, properties and
	            		// RiskMonitor in its transient map.
	            		RiskMonitor monitor = new RiskMonitor();
	        	        monitor.obtain(jm);
	        	        monitor.reading();
	        	        monitor.building();
	            		// Passing a RiskPerson makes the getter take the card id from
	            		// person.getIdentity() and record its references, which are printed after
	            		// the result.
	            		RiskPerson person = new RiskPerson(card);
	            		Function fn = new Function(fnname);
	            		Map transientVar = new HashMap();
	            		transientVar.put("properties",monitor.getProperties());
	                    transientVar.put("person",person);
	                    transientVar.put("xchgmkt",xchgmkt);
	                    transientVar.put("RiskMonitor",monitor);
	                    Object result = jm.evaluate(fn,arg,transientVar);
		    			Trace.info("evaluate result = " + result);
		    			Trace.info(person.getReferences());
	            		}
	            	else
	            		{
		            	// Without a function, collect writes every selected card's rows, and the
		            	// number of cards with a row on the current date is printed.
		            	jm.collect(conn1,conn2 == null ? conn1 : conn2,conn3 == null ? conn1 : conn3,null);
		    			Trace.info("Total records : " + (jm.getRecords() == null ? 0 : jm.getRecords().size()));
	            		}
	            	}
	            else
	            	Trace.info("Connection is undefined");
				}
			else
				usage();
			}
		catch (SQLException ex)
			{
			// SQL errors also print the vendor error code.
			ex.printStackTrace();
			System.out.println("ERROR CODE : " + ex.getErrorCode());
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
	}

	/**
	 * Prints the base class usage followed by this class's own options.
	 */
	public static void usage()
	{
		usage(JclineMonitor.class);
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
		System.out.println("\t-mkt\tmarketing");
		System.out.println("\t-pr\tperiod");
		System.out.println("\t-tm\ttiming id (D=Date, M=Month, Y=Year)");
		System.out.println("\t-cr\tcredit");
	}
	
	/**
	 * Debug dump. For each cardid in the card table it reads that card's stream line by line, logs
	 * each parsed row and logs whether the row's cardid equals the id after unicodeToNative. Cards
	 * without a stream are skipped.
	 */
	private void test(Connection connection) throws Exception
	{
		BufferedReader br = null;
		KnSQL sql = new KnSQL();
		sql.append("select cardid from card");
		ResultSet rs = sql.executeQuery(connection);
		while (rs.next())
			{
			String key = rs.getString("cardid");
			JclineContent jc = new JclineContent();
			br = getBufferedReader(key);
			if (br == null)
				continue;
			// Conversion happens after the reader is opened, so the stream is looked up by the raw
			// database id and only the comparison uses the native form.
			key = BeanUtility.unicodeToNative(key);
			String line = br.readLine();
			while (line != null)
				{
				Trace.debug(this,line);
				// One JclineContent is reused; parse refills it from each line.
				jc.parse(line);
				Trace.debug(this,jc.toString()); 
				Trace.debug(this,"key = " + key + " card = " + jc.cardid + " equals = " + key.equals(jc.cardid));
				if (key.equals(jc.cardid))
					Trace.debug(this,"found : " + jc.toString());
				line = br.readLine();
				}
			br.close();
			}
		close(rs);
	}

	/**
	 * Fills records with the cards that have a row dated getDate(), and writes each selected row
	 * as one encoded line to that card's print stream. Rows are ordered by cardid, so a card's
	 * rows are contiguous within a query and a stream is opened once per change of card.
	 * transientVar is only logged, and the center and global connections are not used here.
	 */
	public Collection collect(Connection privateConnection,Connection centerConnection,Connection globalConnection,Map transientVar) throws Exception
	{
		Trace.info(this,this + " transient : " + transientVar);
		Trace.info(this,"begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());
		// records is cleared on each call, so the returned set covers only this run.
		if (records == null)
			records = new Hashtable();
		records.clear();
		// Text form of the current date; a card goes into records only when a row's transdate
		// prints exactly this text.
		String curdate = getDate() == null ? "" : getDate().toString();
		PrintStream ps = null;
		// card and ps live across all windows. When a window's first card equals the previous
		// window's last card, rows keep going to the same open stream instead of reopening it.
		String card = "";
		if (getBeginning() != null && getDays() > 0)
			{
			// read the journal in windows of getDays() days from the current date back to the
			// beginning, so that a card's rows stay newest first across windows
			Date bdate = getDate();
			// Worked example with getDays() 10 and a beginning 25 days before the date D. The
			// first window is D-10..D and the second D-21..D-11. The third start, D-32, is clamped
			// to D-25, giving D-25..D-22. The next end, D-26, is before the beginning, so the loop
			// stops. Both ends are included, so a full window spans getDays()+1 days.
			Date adate = util.plusDate(bdate,-getDays());
			int validStart = util.compareDate(getBeginning(),adate);
			// Clamp the first window so that it never reaches before the beginning.
			if (validStart >= 0)
				{
				adate = getBeginning();
				validStart = 0;
				}
			int validEnd = util.compareDate(getBeginning(),bdate);
			// One KnSQL serves all windows; clear() is called before each window's text is
			// rebuilt.
			KnSQL sql = new KnSQL(this);
			// This loop ends only when the next window would end before the beginning.
			// validStart is forced back to 0 whenever the start is clamped, so the validStart test
			// never ends the loop.
			while (true)
				{
				// The plusDate results are wrapped again as java.sql.Date each round, before they
				// are bound as parameters.
				adate = new java.sql.Date(adate.getTime());
				bdate = new java.sql.Date(bdate.getTime());
				sql.clear();
				sql.append("select cardid,xchgmkt,transdate,recno,opendate,approveline,kyctype,custcode,account,custtype,mktval ");
				sql.append("from " + getTable().toLowerCase() + " ");
				sql.append("where transdate >= ?beginning ");
				sql.setParameter("beginning",adate);
				sql.append("and transdate <= ?transdate ");
				// With a card id set, only that card's rows are read, so only its stream is
				// written.
				if (getCardid() != null)
					{
					sql.append("and cardid = ?cardid ");
					sql.setParameter("cardid",getCardid());
					}
				// Groups rows by card, then market, with the newest date first within each market;
				// every line of a card reaches its stream in this order.
				sql.append("order by cardid,xchgmkt,transdate desc,custcode,account ");
				sql.setParameter("transdate",bdate);
				ResultSet rs = sql.executeQuery(privateConnection);
				JclineContent jc = new JclineContent();
				while (rs.next())
					{
					jc.clear();
					// clear() empties the reused row object, and fetchResult refills it from the
					// current result row.
					jc.fetchResult(rs);
					if (curdate.equals(jc.transdate.toString()))
						records.put(jc.cardid,jc.cardid);
					if (!card.equals(jc.cardid))
						{
						if (ps != null)
							ps.close();
						// A new card closes the previous stream first, so at most one stream is
						// open at a time.
						ps = getPrintStream(jc.cardid);
						}
					// One encoded line per row, in the form JclineContent.parse reads back in the
					// getters and in test.
					ps.println(jc.toEncodeString());
					card = jc.cardid;
					}
				// Only the result set is closed per window; the stream stays open for a card that
				// continues into the next window.
				close(rs);
				
				// The next window ends the day before the previous one began, so no day is
				// queried twice.
				bdate = util.plusDate(adate,-1);
				adate = util.plusDate(bdate,-getDays());
				validStart = util.compareDate(getBeginning(),adate);
				if (validStart > 0) {
					adate = getBeginning();
					validStart = 0;
				}
				
				validEnd = util.compareDate(getBeginning(),bdate);
				if (validEnd > 0 || validStart > 0) 
					{
					// The last card's stream is closed only on the way out of the loop.
					if (ps != null)
						ps.close();
					break;
					}
				}
			}
		else
			{
			// Single-query mode, used when there is no beginning or getDays() is not positive. The
			// lower bound is added only with a beginning, and filter switches from "where" to
			// "and" so the next condition joins the clause correctly.
			String filter = "where";
			KnSQL sql = new KnSQL(this);
			sql.append("select cardid,xchgmkt,transdate,recno,opendate,approveline,kyctype,custcode,account,custtype,mktval ");
			sql.append("from " + getTable().toLowerCase() + " ");
			if (getBeginning() != null)
				{
				sql.append(filter + " transdate >= ?beginning ");
				sql.setParameter("beginning",getBeginning());
				filter = "and";
				}
			sql.append(filter + " transdate <= ?transdate ");
			if (getCardid() != null)
				{
				sql.append("and cardid = ?cardid ");
				sql.setParameter("cardid",getCardid());
				}
			sql.append("order by cardid,xchgmkt,transdate desc,custcode,account ");
			// The upper bound is always the current date, in both modes.
			sql.setParameter("transdate",getDate());
			ResultSet rs = sql.executeQuery(privateConnection);
			JclineContent jc = new JclineContent();
			while (rs.next())
				{
				jc.clear();
				jc.fetchResult(rs);
				if (curdate.equals(jc.transdate.toString()))
					records.put(jc.cardid,jc.cardid);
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
		// Each key is a card id that had a row on the current date; the values equal the keys.
		return records.keySet();
	}


	/**
	 * Runs the inherited execute on the three connections before every function, then dispatches
	 * by name ignoring case; a name outside FUNCTIONS throws MonitorException. Being synchronized,
	 * evaluations on one monitor run one at a time.
	 */
	public synchronized Object evaluate(Function function,Map args,Map transientVar) throws Exception
	{
		execute(getConnection(),getCenterConnection(),getGlobalConnection(),transientVar);
        if ("APPRCLINE".equalsIgnoreCase(function.getName()))
        	return getAPPRCLINE(args,transientVar);
        else
        if ("APPRCLINE_EQ".equalsIgnoreCase(function.getName()))
        	return getAPPRCLINE_EQ(args,transientVar);
        else
        if ("ACCTCOUNT".equalsIgnoreCase(function.getName()))
        	return getACCTCOUNT(args,transientVar);
        else
        if ("INCCLINECOUNT".equalsIgnoreCase(function.getName()))
        	return getINCCLINECOUNT(args,transientVar);
        else
        if ("DAYSAFOPENACCT".equalsIgnoreCase(function.getName()))
        	return getDAYSAFOPENACCT(args,transientVar);
        else
        if ("OVERAPPRCLINE".equalsIgnoreCase(function.getName()))
        	return getOVERAPPRCLINE(args,transientVar);
        else
        if ("OPENMORECUSTOMER".equalsIgnoreCase(function.getName()))
        	return getOPENMORECUSTOMER(args,transientVar);
        else
        if ("INCCREDITLINE".equalsIgnoreCase(function.getName()))
        	return getINCCREDITLINE(args,transientVar);
        else
        if ("PORTPERMKTVAL".equalsIgnoreCase(function.getName()))
        	return getPORTPERMKTVAL(args,transientVar);
		else
        	throw new MonitorException(function.getName() + " function not supported on " + getName());
	}

	@Override
	public String fetchVersion()
	{
		// Adds this class and its revision keyword to the version text of the base classes.
		return super.fetchVersion() + JclineMonitor.class + "=$Revision$\n";
	}

	/**
	 * Counts the card's rows that pass the market, customer-type and KYC filters and fall on the
	 * latest date found in its stream. A first pass over every non-blank line finds that date. A
	 * second pass on a new reader counts matching rows and records a Reference per counted row,
	 * carrying the running count. Returns null when nothing matches. Example: valid rows on D2, D2
	 * and D1, with D2 the latest, give 2.
	 */
	public BigDecimal getACCTCOUNT(Map args,Map transientVar) throws Exception
	{
		String command = "ACCTCOUNT";
		Trace.info(this,"ACCTCOUNT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		// The card id from transientVar is used only when no person is given; a person's identity
		// overrides it.
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		BigDecimal result = null;
		// Cache check. Unless isAlwaysEvaluated() is true, a value stored earlier on the person
		// under this function name is returned at once. The references stored with it are added
		// again so the person still lists them.
		if (!isAlwaysEvaluated() && person != null)
			{
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(command));
				return avalue;
				}
			}
		// Filters come from transientVar, but an expression filter for this function replaces all
		// three together, so a key missing from that map becomes null and stops filtering on it.
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				kyctype = (String)map.get("kyctype");
				xchgmkt = (String)map.get("xchgmkt");
				custtype = (String)map.get("custtype");
				}
			}
		// kyctype may name an entry in the monitor properties that holds the actual KYC set; when
		// there is no such property, the value itself is used as the set. A null or empty set does
		// not filter.
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				// tempcard keeps the raw id for reopening the reader, because card is replaced by
				// its converted form, which is matched against each row's cardid.
				String tempcard = card,transdate = null,maxdate = null;
				card = convert(card);
				String line = null; 
				// First pass: the latest transdate over all non-blank lines, compared as text,
				// whatever their card or filters. Text order follows date order only when dates
				// print in a fixed-width, year-first form.
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (maxdate == null)
						maxdate = transdate;
					int max = maxdate.compareTo(transdate);
					if (max < 0)
						maxdate = transdate;
					}
				Trace.debug(this,"ACCTCOUNT, maxdate=" + maxdate + ", kyctypes=" + KYCTYPES);
				br.close();
				// Second pass on a fresh reader; the finally block closes this second reader.
				br = getBufferedReader(tempcard);
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (card.equals(jc.cardid))	
						{
						// With a market filter, counting stops at the first valid row whose date
						// is not the latest, so rows further on are never counted.
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (maxdate != null && maxdate.equals(transdate))
									{
									result = (result == null ? ZERO : result);
									result = result.add(ONE);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
									break;
								}
							}
						else
							{
							// Without a market filter, valid rows on other dates are passed over
							// instead of ending the loop. A date later than maxdate would reset
							// the count and the references.
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid && maxdate != null)
								{
								int max = maxdate.compareTo(transdate);
								if (max == 0)
									{
									result = (result == null ? ZERO : result);
									result = result.add(ONE);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
								if (max < 0)
									{
									maxdate = transdate;
									result = null;
									if (person != null)
										person.removeReference(command);
									}
								}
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
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		// Stores the result, null included, and the references gathered under command as this
		// person's cached value. If the stored value comes back null, the cache check above does
		// not return it and the stream is read again.
		if (!isAlwaysEvaluated() && person != null)
			{
			person.setAccordingTo(command,result);
			person.addAccordingReference(command,person.getReference(command));
			}
		return result;
	}

	/**
	 * Sums approveline over the card's valid rows on one date, counting a missing line as zero,
	 * and records each row with the running sum. With a market filter, the date is that of the
	 * first valid row, and the sum ends at a valid row whose date differs from the line just
	 * before it. Without one, rows on the first line's date are summed and a later date restarts
	 * the sum from that row. Returns null when no row is valid. Example: D2 100, D2 50, D1 70
	 * gives 150.
	 */
	public BigDecimal getAPPRCLINE(Map args,Map transientVar) throws Exception
	{
		String command = "APPRCLINE";
		Trace.info(this,"APPRCLINE args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		BigDecimal result = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(command));
				return avalue;
				}
			}
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
				}
			}
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				// first marks the first valid row on the market path. curdate is reset to each
				// line's date at the bottom of the loop, so later comparisons are against the
				// previous line's date.
				boolean first = true;
				Trace.info(this,"APPRCLINE, current=" + getDate() + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				String curdate = null,transdate = null,maxdate = null;
				card = convert(card);				
				String line = null; 
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					// curdate and maxdate take the first non-blank line's date, whatever its card
					// or filters; maxdate is the reference date of the path without a market
					// filter.
					if (curdate == null)
						curdate = transdate;
					if (maxdate == null)
						maxdate = transdate;
					if (card.equals(jc.cardid))
						{
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (first)
									curdate = transdate;
								first = false;
								if (curdate != null && curdate.equals(transdate))
									{
									result = (result == null ? ZERO : result);
									result = result.add(jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
									break;
								}
							}
						else
							{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid && maxdate != null)
								{
								int max = maxdate.compareTo(transdate);
								if (max == 0)
									{
									result = (result == null ? ZERO : result);
									result = result.add(jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
								if (max < 0)
									{
									// A row dated after maxdate restarts the sum with its own line
									// and replaces the references with that one row.
									maxdate = transdate;
									result = (jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										{
										person.removeReference(command);
										person.addReference(command,new Reference(jc.recno,getTable(),result));
										}
									}
								}
							}
						}
					// Runs for every non-blank line, matching or not, so a row of another card or
					// market in between also sets the date the next valid row is compared with.
					curdate = transdate;
					}
				}
			finally
				{
				br.close();
				}
			}
		else
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			person.setAccordingTo(command,result);
			person.addAccordingReference(command,person.getReference(command));
			}
		return result;
	}

	/**
	 * Computes what getAPPRCLINE computes, with the same filters and reading rules, but caches and
	 * records under the name APPRCLINE_EQ, so the person holds the two results apart.
	 */
	public BigDecimal getAPPRCLINE_EQ(Map args,Map transientVar) throws Exception
	{
		String command = "APPRCLINE_EQ";
		Trace.info(this,"APPRCLINE_EQ args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		BigDecimal result = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(command));
				return avalue;
				}
			}
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
				}
			}
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				boolean first = true;
				Trace.info(this,"APPRCLINE_EQ, current=" + getDate() + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				String curdate = null,transdate = null,maxdate = null;
				card = convert(card);				
				String line = null; 
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (curdate == null)
						curdate = transdate;
					if (maxdate == null)
						maxdate = transdate;
					if (card.equals(jc.cardid))
						{
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (first)
									curdate = transdate;
								first = false;
								if (curdate != null && curdate.equals(transdate))
									{
									result = (result == null ? ZERO : result);
									result = result.add(jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
									break;
								}
							}
						else
							{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid && maxdate != null)
								{
								int max = maxdate.compareTo(transdate);
								if (max == 0)
									{
									result = (result == null ? ZERO : result);
									result = result.add(jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
								if (max < 0)
									{
									maxdate = transdate;
									// As in getAPPRCLINE, a later date restarts the sum with this
									// row's line.
									result = (jc.approveline == null ? ZERO : jc.approveline);
									if (person != null)
										{
										person.removeReference(command);
										person.addReference(command,new Reference(jc.recno,getTable(),result));
										}
									}
								}
							}
						}
					curdate = transdate;
					}
				}
			finally
				{
				br.close();
				}
			}
		else
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			person.setAccordingTo(command,result);
			person.addAccordingReference(command,person.getReference(command));
			}
		return result;
	}

	/**
	 * Returns the bank-day count from the open date of the first valid row that has one up to the
	 * current date, and records that row. Rows without an open date are skipped, and null is
	 * returned when no valid row has one. Both branches stop at the first hit and differ only in
	 * the market test.
	 */
	public BigDecimal getDAYSAFOPENACCT(Map args,Map transientVar) throws Exception
	{
		String command = "DAYSAFOPENACCT";
		Trace.info(this,"DAYSAFOPENACCT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		BigDecimal result = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(command));
				return avalue;
				}
			}
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
				}
			}
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				Trace.info(this,"DAYSAFOPENACCT, current=" + getDate() + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				card = convert(card);				
				String line = null; 
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					if (card.equals(jc.cardid))
						{
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (jc.opendate != null)
									{
									// util.getBankDay runs from the row's open date to the current
									// date, with false as its third argument; the first qualifying
									// row in stream order decides the result.
									int days = util.getBankDay(jc.opendate,getDate(),false);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),new BigDecimal(days)));
									result = new BigDecimal(days);
									break;
									}
								}
							}
						else
							{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (jc.opendate != null)
									{
									int days = util.getBankDay(jc.opendate,getDate(),false);
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),new BigDecimal(days)));
									result = new BigDecimal(days);
									break;
									}
								}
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
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			person.setAccordingTo(command,result);
			person.addAccordingReference(command,person.getReference(command));
			}
		return result;
	}

	/**
	 * Returns the FUNCTIONS field itself, not a copy.
	 */
	public String[] getFunctions()
	{
		return FUNCTIONS;
	}

	public BigDecimal getINCCLINECOUNT(Map args,Map transientVar) throws Exception
	{
		String command = "INCCLINECOUNT";
		Trace.info(this,"INCCLINECOUNT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		// The named structure must be registered with StructureManager; otherwise MonitorException
		// is thrown. Period and TimeID must both bind through it, else the final branch throws.
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		// params holds the variable text from before unification and is used only in the error
		// message.
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args,new Variable [] {Period,TimeID});
		if (Period.getObject() != null && TimeID.getObject() != null)
			{
			// The cache key includes both parameter values, so each period setting is cached
			// apart.
			String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
			if (!isAlwaysEvaluated() && person != null)
				{
				BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
				if (avalue != null)
					{
					person.addReference(command,person.getAccordingReferences(commandWithParams));
					return avalue;
					}
				}
			// The period start comes from FunctionMonitor.PERIOD_OF on the current date. When that
			// yields null, startdate stays empty, so the lower bound admits any date.
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
			if (date != null)
				startdate = date.toString();
			String kyctype = (String)transientVar.get("kyctype");
			String xchgmkt = (String)transientVar.get("xchgmkt");
			String custtype = (String)transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
			if (exp != null)
				{
				Map map = exp.getFilter(command);
				if (map != null)
					{
					xchgmkt = (String)map.get("xchgmkt");
					kyctype = (String)map.get("kyctype");
					custtype = (String)map.get("custtype");
					}
				}
			String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JclineContent jc = new JclineContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				{
				// Keys are date text, so iteration runs in ascending date order for fixed-width,
				// year-first dates.
				TreeMap tree = new TreeMap();
				try
					{
					if (startdate == null)
						startdate = "";
					// enddate comes from parsePeriodDate on the current date and TimeID; both
					// bounds are inclusive text comparisons.
					String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();
					Trace.info(this,command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
					card = convert(card);				
					String line = null; 
					while ((line = br.readLine()) != null)
						{
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid))
							{
							String transdate = jc.transdate.toString();
							if (xchgmkt != null)
								{
								boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										// Rows without an approved line are dropped. Of two rows
										// on one date, the one read later replaces the earlier in
										// the map.
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.recno));
										}
									}
								}
							else
								{
								boolean valid = true;
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.recno));
										}
									}
								}
							}
						}
					// credit holds the highest line seen so far, starting at the first date's
					// line, so a fall followed by a partial recovery is not counted again.
					BigDecimal credit = null;
					Iterator it = tree.keySet().iterator();
					while (it.hasNext())
						{
						String transdate = (String)it.next();
						JclineNotable note = (JclineNotable)tree.get(transdate);
						if (note != null)
							{
							BigDecimal cline = note.approveline;
							if (cline != null)
								{
								// The first date adds a reference whose value is the still-null
								// result, marking the starting line.
								if (credit == null)
									{
									credit = cline;
									if (person != null)
										{
										ReferenceInterface ref = person.addReference(command,new Reference(note.recno,getTable(),result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams,ref);
										}
									}
								if (credit.compareTo(cline) < 0)
									{
									result = (result == null ? ZERO : result);
									result = result.add(ONE);
									credit = cline;
									if (person != null)
										{
										ReferenceInterface ref = person.addReference(command,new Reference(note.recno,getTable(),result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams,ref);
										}
									}
								}
							}
						}
					}
				finally
					{
					// Runs on normal and exceptional exit alike, closing the reader and emptying
					// the map.
					br.close();
					tree.clear();
					tree = null;
					}
				}
			else
				Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
			jc.clear();
			jc = null;
			// References were attached to the cache key inside the loop, so only the result is
			// stored here.
			if (!isAlwaysEvaluated() && person != null)
				person.setAccordingTo(commandWithParams,result);
			Trace.info(card + " - " + command + "=" + result);
			return result;
			}
		else
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
	}

	/**
	 * Counts dates in the period whose approved line rose by at least Percent percent from the
	 * line of the previous kept date. Period, TimeID and Percent must all unify. Comparisons are
	 * between consecutive dates in ascending order, not against a running maximum, and a previous
	 * line of zero or less is never compared.
	 */
	public BigDecimal getINCCREDITLINE(Map args,Map transientVar) throws Exception
	{
		String command = "INCCREDITLINE";
		Trace.info(this,"INCCREDITLINE args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		Variable Percent = new Variable("Percent");
		String params = Period.toString() + "," + TimeID.toString() + "," + Percent.toString();
		struct.unify(args,new Variable [] {Period,TimeID,Percent});
		if (Period.getObject() != null && TimeID.getObject() != null && Percent.getObject() != null)
			{
			String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + "," + Percent.toString() + ")";
			if (!isAlwaysEvaluated() && person != null)
				{
				BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
				if (avalue != null)
					{
					person.addReference(command,person.getAccordingReferences(commandWithParams));
					return avalue;
					}
				}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
			if (date != null)
				startdate = date.toString();
			// new BigDecimal throws NumberFormatException when Percent's text is not a plain
			// decimal.
			BigDecimal percentage = new BigDecimal(Percent.toString());
			String kyctype = (String)transientVar.get("kyctype");
			String xchgmkt = (String)transientVar.get("xchgmkt");
			String custtype = (String)transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
			if (exp != null)
				{
				Map map = exp.getFilter(command);
				if (map != null)
					{
					xchgmkt = (String)map.get("xchgmkt");
					kyctype = (String)map.get("kyctype");
					custtype = (String)map.get("custtype");
					}
				}
			String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JclineContent jc = new JclineContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				{
				TreeMap tree = new TreeMap();
				try
					{
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();
					Trace.info(this,command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
					card = convert(card);				
					String line = null; 
					while ((line = br.readLine()) != null)
						{
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid))
							{
							String transdate = jc.transdate.toString();
							if (xchgmkt != null)
								{
								boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.recno));
										}
									}
								}
							else
								{
								boolean valid = true;
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.recno));
										}
									}
								}
							}
						}
					BigDecimal pcredit = null;
					Iterator it = tree.keySet().iterator();
					while (it.hasNext())
						{
						String transdate = (String)it.next();
						JclineNotable note = (JclineNotable)tree.get(transdate);
						if (note != null)
							{
							BigDecimal cline = note.approveline;
							if (cline != null)
								{
								// The first date is compared with itself, giving a change of 0, so
								// it counts only when Percent is 0 or below.
								if (pcredit == null)
									pcredit = cline;
								// A previous line of zero or less is skipped, which also keeps the
								// division below from dividing by zero.
								if (pcredit.compareTo(ZERO) > 0)
									{
									BigDecimal diff = cline.subtract(pcredit);
									// Percent change from the previous date's line, at scale 16
									// with half-up rounding. Example: 200 to 260 is 60 *
									// 100 / 200 = 30, below a Percent of 50. 200 to 300 is exactly
									// 50 and counts, since the test is >=.
									BigDecimal pctdiff = diff.multiply(ONE_HUNDRED).divide(pcredit,16,BigDecimal.ROUND_HALF_UP);
									if (pctdiff.compareTo(percentage) >= 0)
										{
										result = (result == null ? ZERO : result);
										result = result.add(ONE);
										if (person != null)
											{
											ReferenceInterface ref = person.addReference(command,new Reference(note.recno,getTable(),result));
											if (!isAlwaysEvaluated())
												person.addAccordingReference(commandWithParams,ref);
											}
										}
									}
								}
							// The previous line moves on for every date, counted or not, including
							// one that was skipped for a line of zero or less.
							pcredit = cline;
							}
						}
					}
				finally
					{
					br.close();
					tree.clear();
					tree = null;
					}
				}
			else
				Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
			jc.clear();
			jc = null;
			if (!isAlwaysEvaluated() && person != null)
				person.setAccordingTo(commandWithParams,result);
			Trace.info(card + " - " + command + "=" + result);
			return result;
			}
		else
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
	}

	/**
	 * Returns the number of distinct customer codes among the card's valid rows. With a market
	 * filter, rows on the latest date in the stream count, and the first valid row of any other
	 * date ends the scan. Without one, rows inside the window described below count. Each counted
	 * row is recorded with the running distinct count. Example: counted rows for customers A, A
	 * and B give 2.
	 */
	public BigDecimal getOPENMORECUSTOMER(Map args,Map transientVar) throws Exception
	{
		String command = "OPENMORECUSTOMER";
		Trace.info(this,"OPENMORECUSTOMER args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		
		BigDecimal result = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(command));
				return avalue;
				}
			}
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				kyctype = (String)map.get("kyctype");
				xchgmkt = (String)map.get("xchgmkt");
				custtype = (String)map.get("custtype");
				}
			}
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		
		// Maps each customer code to how many counted rows it had; only the map's size is used as
		// the result.
		Map<String,Integer> custmap = new HashMap<String,Integer>();
		
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				String startdate = null;
				// The window start is what FunctionMonitor.PERIOD_OF gives for period 1 and time
				// id m, and enddate is the current date itself.
				java.sql.Date date = FunctionMonitor.PERIOD_OF("1","m",getDate());
				if (date != null)
					{
					startdate = date.toString();
					}
				String enddate = getDate().toString();
				Trace.debug(this,"OPENMORECUSTOMER, startdate=" + startdate + ", enddate=" + enddate);	
				
				// As in getACCTCOUNT, the first pass finds the latest date over all lines, and
				// tempcard keeps the raw id for reopening the reader.
				String tempcard = card,transdate = null,maxdate = null;
				card = convert(card);
				String line = null; 
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (maxdate == null)
						maxdate = transdate;
					int max = maxdate.compareTo(transdate);
					if (max < 0)
						maxdate = transdate;
					}
				Trace.debug(this,"OPENMORECUSTOMER, maxdate=" + maxdate + ", kyctypes=" + KYCTYPES);
				
				br.close();
				br = getBufferedReader(tempcard);
				while ((line = br.readLine()) != null)
					{
					Trace.debug(this,"OPENMORECUSTOMER,>>> line=" + line);
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (card.equals(jc.cardid))	
						{
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								// A valid row of another date ends the loop, so the count covers
								// only the leading run on the latest date.
								if (maxdate != null && maxdate.equals(transdate))
									{
									Integer custcount = custmap.get(jc.custcode);
									if (custcount == null)
										custcount = new Integer(0);
									custcount = new Integer(custcount.intValue() + 1);
									custmap.put(jc.custcode,custcount);
									// result is the number of distinct customers so far, not the
									// number of rows.
									result = new BigDecimal(custmap.size());
									if (person != null)
										person.addReference(command,new Reference(jc.recno,getTable(),result));
									}
								else
									break;
								}
							}
						else
							{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								int startdateval = transdate.compareTo(startdate);
								int enddateval = transdate.compareTo(enddate);
								Trace.debug(this,"OPENMORECUSTOMER, startdateval=" + startdateval + ", enddateval=" + enddateval);
								if (startdate != null && enddate != null)
									{
									// max is used only when the row lies outside the window.
									int max = maxdate.compareTo(transdate);
									Trace.debug(this,"OPENMORECUSTOMER, transdate=" + transdate + ", jc.custcode=" + jc.custcode);
									Trace.debug(this,"OPENMORECUSTOMER, max=" + max);
									// Both ends are exclusive. A row dated exactly on startdate,
									// or on the current date, is skipped like any row outside.
									if (startdateval > 0 && enddateval < 0)
										{
										Integer custcount = custmap.get(jc.custcode);
										if (custcount == null)
											custcount = new Integer(0);
										custcount = new Integer(custcount.intValue() + 1);
										custmap.put(jc.custcode,custcount);
										result = new BigDecimal(custmap.size());
										Trace.debug(this,"OPENMORECUSTOMER, custcount=" + custcount);
										if (person != null)
											person.addReference(command,new Reference(jc.recno,getTable(),result));
										}
									else
									if (max < 0)
										{
										// Only a row later than the latest file date clears result
										// and the references, as in getACCTCOUNT; custmap keeps its
										// customers. Rows outside the window are skipped.
										maxdate = transdate;
										result = null;
										if (person != null)
											person.removeReference(command);
										}
									}
								}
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
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		if (!isAlwaysEvaluated() && person != null)
			{
			person.setAccordingTo(command,result);
			person.addAccordingReference(command,person.getReference(command));
			}
		return result;
	}

	/**
	 * Answers whether any valid row on the relevant date has an approved line of at least
	 * minCline. minCline defaults to 0 and is parsed with util.parseBigDecimal when it is not
	 * already a BigDecimal. The relevant date follows getAPPRCLINE: with a market filter, the run
	 * of valid rows from the first one; without, the first line's date or any later one. TRUE is
	 * returned on the first qualifying row, with that row's reference. Otherwise FALSE is cached
	 * and returned. With the default 0, any row on that date qualifies unless its line is
	 * negative.
	 */
	public Boolean getOVERAPPRCLINE(Map args,Map transientVar) throws Exception
	{
		String command = "OVERAPPRCLINE";
		Trace.info(this,"OVERAPPRCLINE args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal minCline = ZERO;
		Variable cline = new Variable("minCline");
		struct.unify(args,new Variable [] {cline});
		if (cline.getObject() != null)
			{
			Object crline = cline.getObject();
			if (!(crline instanceof BigDecimal))
				crline = util.parseBigDecimal(crline.toString());
			minCline = (BigDecimal)crline;
			}
		// The key uses the minCline variable's text, so each threshold is cached separately; the
		// FALSE stored at the end uses the same key.
		String commandWithParams = command + "(" + cline + ")";
		if (!isAlwaysEvaluated() && person != null)
			{
			// The cached value is a Boolean; a cached FALSE is returned too, since the test is
			// only for null.
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
			if (avalue != null)
				{
				person.addReference(command,person.getAccordingReferences(commandWithParams));
				return avalue;
				}
			}
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null)
			{
			Map map = exp.getFilter(command);
			if (map != null)
				{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
				}
			}
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		JclineContent jc = new JclineContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null)
			{
			try
				{
				boolean first = true;
				Trace.info(this,"OVERAPPRCLINE, current=" + getDate() + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				String curdate = null,transdate = null,maxdate = null;
				card = convert(card);				
				String line = null; 
				while ((line = br.readLine()) != null)
					{
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					transdate = jc.transdate.toString();
					if (curdate == null)
						curdate = transdate;
					if (maxdate == null)
						maxdate = transdate;
					if (card.equals(jc.cardid))
						{
						if (xchgmkt != null)
							{
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid)
								{
								if (first)
									curdate = transdate;
								first = false;
								if (curdate != null && curdate.equals(transdate))
									{
									// Returns TRUE as soon as one row on the date reaches
									// minCline, with equal counting as reaching it and a missing
									// line counting as zero. Returning inside the try still
									// closes the reader in finally.
									if (minCline.compareTo(jc.approveline == null ? ZERO : jc.approveline) <= 0)
										{
										if (person != null)
											{
											ReferenceInterface ref = person.addReference(command,new Reference(jc.recno,getTable(),jc.approveline));
											if (!isAlwaysEvaluated())
												{
												person.addAccordingReference(commandWithParams,ref);
												person.setAccordingTo(commandWithParams,Boolean.TRUE);
												}
											}
										return Boolean.TRUE;
										}
									}
								else
									break;
								}
							}
						else
							{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.custtype,custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.kyctype,KYCTYPES);
							if (valid && maxdate != null)
								{
								int max = maxdate.compareTo(transdate);
								if (max == 0)
									{
									if (minCline.compareTo(jc.approveline == null ? ZERO : jc.approveline) <= 0)
										{
										if (person != null)
											{
											ReferenceInterface ref = person.addReference(command,new Reference(jc.recno,getTable(),jc.approveline));
											if (!isAlwaysEvaluated())
												{
												person.addAccordingReference(commandWithParams,ref);
												person.setAccordingTo(commandWithParams,Boolean.TRUE);
												}
											}
				 						return Boolean.TRUE;
										}
									}
								else
								if (max < 0)
									{
									// A later date becomes the new reference date, and its row is
									// tested at once.
									maxdate = transdate;
									if (minCline.compareTo(jc.approveline == null ? ZERO : jc.approveline) <= 0)
										{
										if (person != null)
											{
											ReferenceInterface ref = person.addReference(command,new Reference(jc.recno,getTable(),jc.approveline));
											if (!isAlwaysEvaluated())
												{
												person.addAccordingReference(commandWithParams,ref);
												person.setAccordingTo(commandWithParams,Boolean.TRUE);
												}
											}
										return Boolean.TRUE;
										}
									}
								}
							}
						}
					curdate = transdate;
					}
				}
			finally
				{
				br.close();
				}
			}
		else
			Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
		jc.clear();
		jc = null;
		// Reached only when no row qualified or no reader was found; FALSE is stored under the
		// same parameterised key the cache check reads.
		if (!isAlwaysEvaluated() && person != null)
			person.setAccordingTo(command + "(" + cline + ")",Boolean.FALSE);
		return Boolean.FALSE;
	}

	/**
	 * Counts dates in the period where the market value reached Percent percent of the approved
	 * line. Rows are kept one per date as in getINCCLINECOUNT, but with mktval as well, and a date
	 * whose mktval is null is skipped. Example: Percent 50 and a line of 1000 give a threshold of
	 * 500, so a market value of 600 counts and 400 does not.
	 */
	public BigDecimal getPORTPERMKTVAL(Map args,Map transientVar) throws Exception
	{
		String command = "PORTPERMKTVAL";
		Trace.info(this,"PORTPERMKTVAL args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		Variable Percent = new Variable("Percent");
		String params = Period.toString() + "," + TimeID.toString() + "," + Percent.toString();
		struct.unify(args,new Variable [] {Period,TimeID,Percent});
		if (Period.getObject() != null && TimeID.getObject() != null && Percent.getObject() != null)
			{
			String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + "," + Percent.toString() + ")";
			if (!isAlwaysEvaluated() && person != null)
				{
				BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
				if (avalue != null)
					{
					person.addReference(command,person.getAccordingReferences(commandWithParams));
					return avalue;
					}
				}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
			if (date != null)
				startdate = date.toString();
			BigDecimal percentage = new BigDecimal(Percent.toString());
			String kyctype = (String)transientVar.get("kyctype");
			String xchgmkt = (String)transientVar.get("xchgmkt");
			String custtype = (String)transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
			if (exp != null)
				{
				Map map = exp.getFilter(command);
				if (map != null)
					{
					xchgmkt = (String)map.get("xchgmkt");
					kyctype = (String)map.get("kyctype");
					custtype = (String)map.get("custtype");
					}
				}
			String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JclineContent jc = new JclineContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				{
				// One entry per date; a later row on the same date replaces the earlier one.
				TreeMap tree = new TreeMap();
				try
					{
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();
					Trace.info(this,command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
					card = convert(card);				
					String line = null; 
					while ((line = br.readLine()) != null)
						{
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid))
							{
							String transdate = jc.transdate.toString();
							if (xchgmkt != null)
								{
								boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.mktval,jc.recno));
										}
									}
								}
							else
								{
								boolean valid = true;
								if (custtype != null && custtype.length() > 0)
									valid = valid && util.isInset(jc.custtype,custtype);
								if (KYCTYPES != null && KYCTYPES.length() > 0)
									valid = valid && util.isInset(jc.kyctype,KYCTYPES);
								if (valid)
									{
									if (jc.approveline != null)
										{
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											tree.put(transdate,new JclineNotable(jc.approveline,jc.mktval,jc.recno));
										}
									}
								}
							}
						}
					Iterator it = tree.keySet().iterator();
					while (it.hasNext())
						{
						String transdate = (String)it.next();
						JclineNotable note = (JclineNotable)tree.get(transdate);
						if (note != null)
							{
							BigDecimal cline = note.approveline,mktval = note.mktval;
							if (cline != null && mktval != null)
								{
								// The threshold is Percent times the line, divided by 100 at scale
								// 16 with half-up rounding; a market value equal to it counts.
								BigDecimal pctval = percentage.multiply(cline).divide(ONE_HUNDRED,16,BigDecimal.ROUND_HALF_UP);
								if (mktval.compareTo(pctval) >= 0)
									{
									result = (result == null ? ZERO : result);
									result = result.add(ONE);
									if (person != null)
										{
										ReferenceInterface ref = person.addReference(command,new Reference(note.recno,getTable(),result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams,ref);
										}
									}
								}
							}
						}
					}
				finally
					{
					br.close();
					tree.clear();
					tree = null;
					}
				}
			else
				Trace.info(this,command + " Stream reader null '" + getTable() + "' : " + card);
			jc.clear();
			jc = null;
			if (!isAlwaysEvaluated() && person != null)
				person.setAccordingTo(commandWithParams,result);
			Trace.info(card + " - " + command + "=" + result);
			return result;
			}
		else
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
	}

	/**
	 * Returns the table name that collect queries and that every recorded reference carries.
	 */
	public String getTable()
	{
		return table;
	}


}
