/*
 * Collects rows from the TCT table over the center connection and writes them out one card at a
 * time, then answers CUSTOMERCOUNT for a card by reading that card's lines back and counting
 * distinct customer values. collect sends each row, in TCustomerContent form, to the print stream
 * that getPrintStream gives for its cardid. getCUSTOMERCOUNT reads lines from getBufferedReader
 * for one card and parses each with TCustomerContent. evaluate calls execute before dispatching on
 * the function name. main parses command-line options, opens up to three connections and runs one
 * mode.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Monitor counting distinct customers per card from the TCT table.
 */
public class TCustomerMonitor extends JournalMonitor implements RecordSetInterface, ListResultInterface {
	/**
	 * functions list
	 */
	private String[] FUNCTIONS = { 
		"CUSTOMERCOUNT", 
	};

	/**
	 * The table is lowercased in collect's FROM clause and is also named in references and log
	 * messages.
	 */
	private String table = "TCT";
	
	/**
	 * main
	 * @param args -date yyyy-MM-dd
	 */
	public static void main(String[] args) {
		try {
			// With no arguments at all, only the usage text is printed.
			if ( args.length > 0 ) {

				String option = null; String fnname = null; String card = null;
				Map arg = new HashMap(); Map prop = new HashMap();
				TCustomerMonitor jm = new TCustomerMonitor();
				// readArguments handles the shared options first. The loop below then reads -pp,
				// -pr, -o, -fn and -cid, each taking the next argument as its value. A pair whose
				// '=' is missing or at position 0 is dropped, so "-pp limit=5" puts limit=5 in
				// prop.
				jm.readArguments(args);

				for ( int i=0,l=args.length; i<l; i++ ) {
					String para = args[i];
					if ( para.equalsIgnoreCase("-pp") ) {
						if ( args.length > i+1 ) {
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if ( idx > 0 ) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx+1);
								prop.put(name, value);
							}
						}
						
					} else if ( para.equalsIgnoreCase("-pr") ) {
						if ( args.length > i+1 ) {
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if ( idx > 0 ) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx+1);
								arg.put(name, value);
							}
						}
					} else if (para.equalsIgnoreCase("-o")) {
						if ( args.length > i+1 ) option = args[i+1];
					} else if (para.equalsIgnoreCase("-fn")) { // function name
						if ( args.length > i+1 ) fnname = args[i+1];
					} else if (para.equalsIgnoreCase("-cid")) { // card id
						if ( args.length > i+1 ) card = args[i+1];
					}
				}
				
				// conn1 comes from the section when one is set, otherwise from the private
				// connection. Center and global fall back to conn1 when their sections are absent.
				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;
				if( jm.getSection() != null ) {
					conn1 = JournalMonitor.getNewConnection(jm.getSection());
				} else {
					conn1 = jm.getPrivateConnection();
				}

				if( jm.getCenterSection() != null ) {
					conn2 = JournalMonitor.getNewConnection(jm.getCenterSection());
				}
				if( jm.getGlobalSection() != null ) {
					conn3 = JournalMonitor.getNewConnection(jm.getGlobalSection());
				}

				if ( conn1 != null ) {
					jm.setCardid(card);
					jm.setProperties(prop);
					jm.setConnection(conn1);
					jm.setCenterConnection(conn2==null?conn1:conn2);
					jm.setGlobalConnection(conn3==null?conn1:conn3);

					jm.parsingDates();

					// Option T runs test, which is empty, and C collects and logs the records.
					// With both -fn and -cid, a RiskMonitor is built and the named function is
					// evaluated for that card. Any other case only collects.
					if ( "T".equalsIgnoreCase(option) ) {
						jm.test(conn1);
					} else if ( "C".equalsIgnoreCase(option) ) {
						Map transientVar = new HashMap();
						jm.collect(conn1, conn2==null?conn1:conn2, conn3==null?conn1:conn3, transientVar);
						Trace.info("Total records : "+(jm.getRecords()==null?0:jm.getRecords().size()));
						Trace.info(jm.getRecords());
					} else if ( fnname != null && card != null ) {
						RiskMonitor monitor = new RiskMonitor();
						monitor.obtain(jm);
						monitor.reading();
						monitor.building();

						Function fn = new Function(fnname);
						Map transientVar = new HashMap();
						transientVar.put("properties", monitor.getProperties());
						// The RiskPerson carries the -cid card, and getCUSTOMERCOUNT takes its
						// identity ahead of any "card" entry.
						transientVar.put("person", new RiskPerson(card));
						transientVar.put("RiskMonitor", monitor);
						Object result = jm.evaluate(fn, arg, transientVar);
						Trace.info("evaluate result = "+result);
					} else {
						Map transientVar = new HashMap();
						jm.collect(conn1, conn2==null?conn1:conn2, conn3==null?conn1:conn3, transientVar);
						Trace.info("Total records : "+(jm.getRecords()==null?0:jm.getRecords().size()));
					}
					
				} else {
					Trace.info("Connection is undefined");
				}
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// SQL failures also print the database error code.
			System.out.println("ERROR CODE : "+ex.getErrorCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * usage
	 */
	public static void usage() {
		JournalMonitor.usage(TCustomerMonitor.class);
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
	}
	
	/**
	 * constructor
	 */
	public TCustomerMonitor() {
		// The no-argument constructor passes the monitor name to super, while the other one only
		// sets the identifier.
		super("TCustomerMonitor");
	}
	
	/**
	 * constructor
	 * @param identifier identifier
	 */
	public TCustomerMonitor(String identifier) {
		this.setIdentifier(identifier);
	}

	private void test(Connection connection) throws Exception {
	}
	
	/**
	 * collect records
	 * @param privateConnection private connection
	 * @param centerConnection center connection
	 * @param globalConnection global connection
	 * @param transientVar transient variables (map)
	 * @return collection of records
	 * @throws Exception 
	 */
	public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Without a center connection nothing is queried and null is returned.
		if ( centerConnection == null ) return null;

		Trace.info(this, this + " transient : " + transientVar);
		if (records == null) {
			records = new TreeMap();
		}
		// The records map is reused across calls and emptied on each collect.
		records.clear();

		PrintStream ps = null;
		// card holds the previous row's cardid. Because the query orders by cardid, each card's
		// rows arrive together, so a stream is opened only when the cardid changes. For rows A, A,
		// B, stream A gets two lines and is closed before stream B opens.
		String card = "";
		// select all data
		KnSQL sql = new KnSQL(this);
		sql.append("select cardid,custcode,customer,branch ");
		sql.append("from "+this.getTable().toLowerCase());
		sql.append(" where cardid is not null ");
		sql.append(" order by cardid ");
		ResultSet rs = sql.executeQuery(centerConnection);
		TCustomerContent jc = new TCustomerContent();
		while ( rs.next() ) {
			jc.clear();
			jc.fetchResult(rs);
			// SQL drops only null cardids, so rows whose trimmed cardid is empty are skipped here.
			if ( jc.cardid != null && jc.cardid.length() > 0 ) {
				if ( !card.equals(jc.cardid) ) {
					if ( ps != null ) ps.close();
					ps = getPrintStream(jc.cardid);
				}
				
				// Each row becomes one line, xor encoded when encoding is enabled.
				ps.println(jc.toEncodeString());
				card = jc.cardid;
			}
		}
		if ( ps != null ) ps.close();
		close(rs);
		Trace.info(this, "Total " + this.getTable() + " cards : " + records.size() + " - "+records.keySet());

		return records.keySet();
	}

	/**
	 * evaluate function return object
	 * @param function function
	 * @param args arguments
	 * @param transientVar transient variables
	 * @return object
	 * @throws Exception
	 */
	public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
		// execute runs with this monitor's three connections before any function is answered. The
		// method is synchronized, so two evaluations on one instance do not overlap.
		this.execute(this.getConnection(), this.getCenterConnection(), this.getGlobalConnection(), transientVar);

		if ( "CUSTOMERCOUNT".equalsIgnoreCase(function.getName()) ) {
			return this.getCUSTOMERCOUNT(args, transientVar);
		} else {
			// Any name other than CUSTOMERCOUNT, compared case-insensitively, throws.
			throw new MonitorException(function.getName()+" function not supported on "+this.getName());
		}
	}

	public String fetchVersion() {
		return super.fetchVersion() + TCustomerMonitor.class+"=$Revision$\n";
	}

	/**
	 * get CUSTOMERCOUNT value
	 * @param args arguments
	 * @param transientVar transient variables
	 * @return CUSTOMERCOUNT value
	 * @throws Exception
	 */
	public BigDecimal getCUSTOMERCOUNT(Map args, Map transientVar) throws Exception {
		String command = "CUSTOMERCOUNT";
		Trace.info(this, command + " args : " + args+", person="+(transientVar == null ? null : transientVar.get("person")));

		// transientVar is dereferenced here, so callers must pass a map even though the log line
		// above allows null.
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if ( person != null ) card = person.getIdentity();
		if ( card == null ) throw new MonitorException("Card id not specified");

		BigDecimal result = null;
		Map<String,Integer> custmap = new HashMap<String,Integer>();
		TCustomerContent jc = new TCustomerContent();
		BufferedReader br = getBufferedReader(card);
		if ( br != null ) {
			try {

				// The card is passed through convert only after the reader has been opened with
				// the unconverted value. The converted value is what each parsed cardid is
				// compared against.
				card = convert(card);
				String line = null;
				while ( (line = br.readLine()) != null ) {
					if ( line.trim().length() <= 0 ) continue;
					jc.parse(line);
	
					// custmap is keyed by customer, and a null customer also counts as a key. For
					// customers X, Y, X the map ends as {X=2, Y=1}, so the result is 2.
					if ( card.equals(jc.cardid) ) {
						Integer custcount = custmap.get(jc.customer);
						if ( custcount == null ) {
							custcount = new Integer(0); 
						}
						custcount = new Integer(custcount.intValue()+1);
						custmap.put(jc.customer, custcount);
						result = new BigDecimal(custmap.size());
						
						if ( person != null ) {
							// A reference is added for every matching line, each holding the
							// running distinct count.
							person.addReference(command, new Reference(null, this.getTable(), result));
						}
					}
				}
			} finally {
				// The reader is closed even when parse throws.
				br.close();
			}
			
		} else {
			Trace.info(this, command + " Stream reader null '" + this.getTable() + "' : "+card);
		}
		
		jc.clear(); jc = null;
		// result stays null when the reader is null or no line matches. The outcome is stored on
		// the person only when the monitor is not always evaluated.
		if ( ! this.isAlwaysEvaluated() && person != null ) {
			person.setAccordingTo(command, result);
			person.addAccordingReference(command, person.getReference(command));
		}

		return result;
	}

	/**
	 * get all support functions (String array)
	 * @return function array
	 */
	public String[] getFunctions() {
		return FUNCTIONS;
	}

	/**
	 * get list of result (List)
	 * @param card card
	 * @return list of result
	 */
	public List getListResults(String card) {
		// Returns null before records has been created by a first collect.
		if ( records == null ) return null;
		return (List)records.get(card);
	}

	/**
	 * get table to detect
	 * @return table
	 */
	public String getTable() {
		return table;
	}
}
