/*
 * Loads KYC rows from the MKYC table over the global connection and answers yes/no checks on one
 * card's KYC type or flag columns. The first call to evaluate goes through execute, which runs
 * collect once: every card's rows go into a local file of their own, and the shared records map
 * holds the card ids. evaluate then reads only that card's file and returns TRUE on the first row
 * that matches. If the person is given, it also records a Reference on it. collect1 and evaluate1
 * do the same work from MkycContent objects kept in records instead of files. collectCard1 and
 * collectCard2 page card ids through a shift and a maximum, keeping the cards already taken in a
 * "cards" file or in the card table. main reads command-line options and runs a test, a card
 * collection, a single evaluation or a full collection.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Expression;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.FunctionConstanceInterface;
import com.fs.dev.parse.IndividualInterface;
import com.fs.dev.parse.ParentalInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * MKYC check monitor.
 */
public class MkycMonitor extends JournalMonitor implements FunctionConstanceInterface, RecordSetInterface, IndividualInterface {
	/**
	 * Names checked case-insensitively against evaluated function names. Each also becomes a
	 * lowercased column in the select, except PERSONTYPE, which selects kyctype instead.
	 * setFunctions can replace the array.
	 */
	private String FUNCTIONS[] = { "AGREESENDDOC", "ASKNOSTR", "AVOIDFACEFLAG", "INTERESTSTR", "INVOLVEAMLO", "LAUNDERFLAG", "OPENOTHACCTFLAG", "PERSONTYPE", "RELATELAUNDERFLAG", "SENDDOCBYREQ", "SENDNOTARYPUBDOC", "WORKSENDDOCFLAG", }; // columns of table MKYC
	/**
	 * Table queried, lowercased, in every select. It is also the source given to each Reference.
	 */
	private String table = "MKYC";

	/**
	 * Constructs MKYC check monitor.
	 */
	public MkycMonitor() {
		// The default constructor passes the fixed identifier to the superclass.
		super("MkycMonitor");
	}

	/**
	 * Constructs MKYC check monitor with identifier.
	 */
	public MkycMonitor(String identifier) {
		// Java calls the superclass no-arg constructor first, then this sets the given identifier.
		setIdentifier(identifier);
	}

	/**
	 * Enters starting point of application.
	 */
	public static void main(String args[]) {
		// An SQLException also prints its vendor error code; any other exception only prints its
		// stack trace.
		try {
			if (args.length > 0) {
				String option = null, fnname = null, card = null;
				Map argMap = new HashMap(), propMap = new HashMap();
				MkycMonitor journal = new MkycMonitor();
				//--
				journal.readArguments(args);
				//--
				int argCount = args.length;
				// A value that follows an option is visited again as an argument. It only acts if
				// it is itself an option name.
				for (int i = 0; i < argCount; i++) {
					String para = args[i];
					// -pp key=value goes into the properties. For example "PERSONTYPE=03" gives
					// name PERSONTYPE and value "03", which evaluate reads as its accepted KYC
					// types. An argument with no '=' or a leading '=' is ignored.
					if (para.equalsIgnoreCase("-pp")) {
						if (args.length > i + 1) {
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								propMap.put(name, value);
							}
						}
					} else if (para.equalsIgnoreCase("-pr")) {
						if (args.length > i + 1) {
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								argMap.put(name, value);
							}
						}
					} else if (para.equalsIgnoreCase("-o")) {
						if (args.length > i + 1)
							option = args[i + 1];
					} else if (para.equalsIgnoreCase("-fn")) {
						if (args.length > i + 1)
							fnname = args[i + 1];
					} else if (para.equalsIgnoreCase("-cid")) {
						if (args.length > i + 1)
							card = args[i+1];
					}
				}
				//--
				Connection privateConn = null, centerConn = null, globalConn = null;
				// A configured section opens a fresh connection; otherwise the inherited private
				// connection is used.
				if (journal.getSection() != null)
					privateConn = getNewConnection(journal.getSection());
				else
					privateConn = journal.getPrivateConnection();
				// The center and global connections stay null when not configured. Below they fall
				// back to the private connection.
				if (journal.getCenterSection() != null)
					centerConn = getNewConnection(journal.getCenterSection());
				if (journal.getGlobalSection() != null)
					globalConn = getNewConnection(journal.getGlobalSection());
				//--
				if (privateConn != null) {
					journal.setCardid(card);
					journal.setProperties(propMap);
					journal.setConnection(privateConn);
					journal.setCenterConnection(centerConn == null ? privateConn : centerConn);
					journal.setGlobalConnection(globalConn == null ? privateConn : globalConn);
					journal.parsingDates();
					//--
					if ("T".equalsIgnoreCase(option)) {
						journal.test(privateConn);
					//--
					} else if ("C".equalsIgnoreCase(option)) {
						journal.collectCard(privateConn, centerConn == null ? privateConn : centerConn, globalConn == null ? privateConn : globalConn, null);
						Trace.info("Total records : " + (journal.getRecords() == null ? 0 : journal.getRecords().size()));
						Trace.info(journal.getRecords());
					//--
					} else if (fnname != null && card != null) {
						RiskMonitor monitor = new RiskMonitor();
						monitor.obtain(journal);
						monitor.reading();
						monitor.building();
						RiskPerson person = new RiskPerson(card);
						Function fn = new Function(fnname);
						Map transientVar = new HashMap();
						transientVar.put("properties", monitor.getProperties());
						transientVar.put("person", person);
						transientVar.put("RiskMonitor", monitor);
						Object result = journal.evaluate(fn, argMap, transientVar);
						Trace.info("evaluate result = " + result);
					} else {
						journal.collect(privateConn, centerConn == null ? privateConn : centerConn, globalConn == null ? privateConn : globalConn, null);
						Trace.info("Total records : " + (journal.getRecords() == null ? 0 : journal.getRecords().size()));
					}
				} else {
					Trace.info("Connection is undefined");
				}
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.out.println("ERROR CODE : " + ex.getErrorCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints usage of command.
	 */
	public static void usage() {
		// Prints the inherited usage, then the options this class adds.
		usage(MkycMonitor.class);
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
	}

	/**
	 * Tests this monitor.
	 */
	private void test(Connection connection) throws Exception {
	}

	/**
	 * Collects MKYC of specified card.
	 */
	protected Collection collect1(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Keeps full MkycContent objects in records, keyed by card id, without writing files. This
		// is the form evaluate1 reads.
		Trace.info(this, this + " transient : " + transientVar);
		if (globalConnection == null)
			return null;
		//--
		if (records == null)
			records = new TreeMap();
		records.clear();
		//--
		// select from database
		String fns[] = getFunctions();
		KnSQL sql = new KnSQL(this);
		sql.append("select cardid");
		for (int i = 0; i < fns.length; i++) {
			// PERSONTYPE has no column of its own, so kyctype is selected in its place. The result
			// is "select cardid,agreesenddoc,...,kyctype,...".
			if (fns[i].equalsIgnoreCase("PERSONTYPE"))
				sql.append(",kyctype");
			else
				sql.append("," + fns[i].toLowerCase());
		}
		sql.append(" from " + getTable().toLowerCase());
		if (getCardid() != null)
			sql.append(" where cardid = '" + getCardid().replace("'", "''") + "' and kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		else
			sql.append(" where kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		sql.append(" order by cardid ");
		// execute query
		ResultSet rs = sql.executeQuery(globalConnection);
		// fetch result set metadata to find out column name, type, and length
		ResultSetMetaData metadata = rs.getMetaData();
		while (rs.next()) {
			// fetch results
			MkycContent content = new MkycContent();
			content.fetchResult(rs, metadata);
			// If a card has more than one row, the later row replaces the earlier one in the map.
			records.put(content.cardid, content);
		}
		Trace.info(this, "Total " + getTable() + " cards : " + records.size());
		// close result set
		rs.close();
		return records.keySet();
	}

	/**
	 * @see #collectCard1
	 * @see #collectCard2
	 */
	protected Collection collectCard(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Any value of the system property mkyc.dbcard chooses the card-table store; without it
		// the "cards" file is used.
		if (System.getProperty("mkyc.dbcard") != null)
			return collectCard2(privateConnection, centerConnection, globalConnection, transientVar);
		else
			return collectCard1(privateConnection, centerConnection, globalConnection, transientVar);
	}

	/**
	 * Collects MKYC cards and stores them in a temporary file.
	 */
	protected Collection collectCard1(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Pages card ids. Rows up to the shift count are skipped, cards from earlier batches are
		// left out, and collection stops at the maximum. The new ids are then saved so the next
		// batch leaves them out.
		Trace.info(this, this + " collect card 1 transient : " + transientVar);
		if (globalConnection == null)
			return null;
		//--
		int maxrecord = getMaxRecord(), shiftrecord = getShiftRecord(), counter = 0;
		//--
		if (records == null)
			records = new TreeMap();
		records.clear();
		/////
		// @TODO shift at zero will delete old content
		// delete temporary file of cards
		Map cardmap = new HashMap();
		String extension = "cards";
		// With no shift, or when clearing, the "cards" file is deleted so that no earlier batch
		// excludes anything. With a shift, the earlier cards are read back and skipped.
		if (shiftrecord <= 0 || isClearing()) {
			File file = new File(getFullFileName(extension));
			if (file.exists())
				file.delete();
		}
		// load temporary file of cards
		BufferedReader br = getBufferedReader(extension);
		if (br != null) {
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
					// Lines are stored untrimmed, while database ids are trimmed before lookup.
					if (line.trim().length() > 0)
						cardmap.put(line, line);
				}
			} finally {
				br.close();
			}
		}
		//--
		// select from database
		KnSQL sql = new KnSQL(this);
		sql.append("select cardid");
		sql.append(" from " + getTable().toLowerCase());
		if (getCardid() != null)
			sql.append(" where cardid = '" + getCardid().replace("'", "''") + "' and kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		else
			sql.append(" where kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		sql.append(" order by cardid ");
		// execute query
		ResultSet rs = sql.executeQuery(globalConnection);
		while (rs.next()) {
			counter++;
			// Example with shift 100 and maximum 50: query rows 1 to 100 are passed over. Later
			// rows add unseen cards until 50 are held. The counter counts every row, including the
			// excluded ones.
			if (shiftrecord > 0 && shiftrecord >= counter)
				continue; // move to reach this record
			/////
			String cardid = rs.getString("cardid");
			if (cardid != null) {
				cardid = cardid.trim();
				// A card already stored is skipped, and the maximum check below is skipped too.
				if (cardmap.containsKey(cardid))
					continue;
				records.put(cardid, cardid);
			}
			/////
			if (maxrecord > 0 && records.size() >= maxrecord)
				break;
		}
		//--
		// store temporary the many cards
		PrintStream ps = getPrintStream(extension, true);
		if (ps != null) {
			try {
				Iterator it = records.keySet().iterator();
				while (it.hasNext()) // store cards
					ps.println(it.next().toString());
			} finally {
				ps.close();
			}
		}
		//--
		Trace.info(this, "Total " + getTable() + " cards : " + records.size() + " - " + records.keySet());
		// close result set
		rs.close();
		return records.keySet();
	}

	/**
	 * Collects MKYC cards and stores them in the card table.
	 */
	protected Collection collectCard2(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Same paging as collectCard1, but earlier cards are kept in the card table on the private
		// connection rather than in a file.
		Trace.info(this, this + " collect card 2 transient : " + transientVar);
		if (globalConnection == null)
			return null;
		//--
		int maxrecord = getMaxRecord(), shiftrecord = getShiftRecord(), counter = 0;
		//--
		if (records == null)
			records = new TreeMap();
		records.clear();
		/////
		Map cardmap = new HashMap();
		KnSQL sql = new KnSQL(this);
		// delete all cards
		if (shiftrecord <= 0 || isClearing()) {
			sql.clear();
			sql.append("delete from card ");
			int rows = sql.executeUpdate(privateConnection);	
			Trace.info(this, "delete card effected " + rows + " records.");
		}
		//--
		sql.clear();
		sql.append("select cardid from card ");
		ResultSet rs = sql.executeQuery(privateConnection);
		// Ids already in the card table form the set skipped below.
		while (rs.next()) {
			String cardid = rs.getString("cardid");
			if (cardid != null) {
				cardid = cardid.trim();
				cardmap.put(cardid, cardid);
			}
		}
		rs.close();
		//--
		// select from database
		sql.clear();
		sql.append("select cardid");
		sql.append(" from " + getTable().toLowerCase());
		if (getCardid() != null)
			sql.append(" where cardid = '" + getCardid().replace("'", "''") + "' and kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		else
			sql.append(" where kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		sql.append(" order by cardid ");
		// execute query
		rs = sql.executeQuery(globalConnection);	
		while (rs.next()) {
			counter++;
			if (shiftrecord > 0 && shiftrecord >= counter)
				continue; // move to reach this record
			/////
			String cardid = rs.getString("cardid");
			if (cardid != null) {
				cardid = cardid.trim();
				if (cardmap.containsKey(cardid))
					continue;
				records.put(cardid, cardid);
			}
			/////
			if (maxrecord > 0 && records.size() >= maxrecord)
				break;
		}
		//--
		// store the many cards
		PreparedStatement insert = privateConnection.prepareStatement("insert into card(cardid) values(?)");
		try {
			Iterator it = records.keySet().iterator();
			while (it.hasNext()) { // store cards
				insert.setString(1, it.next().toString());
				insert.executeUpdate();
			}
		} finally {
			insert.close();
		}
		//--
		Trace.info(this, "Total " + getTable() + " cards : " + records.size() + " - " + records.keySet());
		// close result set
		rs.close();
		return records.keySet();
	}

	/**
	 * Evaluate the evaluated MKYC function of specified card.
	 */
	protected synchronized Object evaluate1(Function function, Map args, Map transientVar) throws Exception {
		// Reads records as card id mapped to MkycContent, which is the form collect1 fills.
		execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
		//--
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		//--
		if ("PERSONTYPE".equalsIgnoreCase(function.getName()) || "KYCTYPE".equalsIgnoreCase(function.getName())) {
			if (records != null) {
				MkycContent content = (MkycContent) records.get(card);
				if (content != null && content.fields != null) {
					// Fields are keyed by uppercased column name, so the PERSONTYPE check reads
					// the kyctype column.
					String type = (String) content.fields.get("KYCTYPE"); // do not PERSONTYPE
					if ("01".equals(type) || "02".equals(type)) {
						if (person != null)
							person.addReference(function.getName(), new Reference(null, getTable())); //@TODO content.vstamp
						return Boolean.TRUE;
					}
				}
			}
		} else {
			// Any other name must appear in the function list. Unknown names return FALSE.
			boolean found = false;
			String fns[] = getFunctions();
			if (fns != null) {
				for (int i = 0; i < fns.length; i++) {
					if (function.getName().equalsIgnoreCase(fns[i])) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				if (records != null) {
					MkycContent content = (MkycContent) records.get(card);
					if (content != null && content.fields != null) {
						String flag = (String) content.fields.get(function.getName().toUpperCase());
						// A flag counts only as exactly "1" or "T". For example "t" or "Y" gives
						// FALSE.
						if ("1".equals(flag) || "T".equals(flag)) {
							if (person != null)
								person.addReference(function.getName(), new Reference(null, getTable())); //@TODO content.vstamp
							return Boolean.TRUE;
						}
					}
				}
			}
		}
		//--
		return Boolean.FALSE;
	}

	/**
	 * Collects all MKYCs on first run, otherwise the cards when not collected yet.
	 */
	@Override
	protected Collection execute(Connection privateConnection,
			Connection centerConnection, Connection globalConnection,
			Map transientVar) throws Exception {
		// The flag is set before collecting, so a collect that throws is not tried again on later
		// calls.
		if (!isExecuted()) {
			setExecuted(true);
			return collect(privateConnection, centerConnection, globalConnection, transientVar); // collect all records from database to local file
		} else if (records == null) { // not collected
			// records is null only when no collect has run on this instance.
			return collectCard(privateConnection, centerConnection, globalConnection, transientVar); // collect cards
		}
		return null;
	}
	
	/**
	 * Collects all MKYCs from database to their local text files.
	 */
	public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		// Writes every row into its card's own local file, encoded as one line each. records maps
		// each card id to itself, for the returned key set.
		Trace.info(this, this + " transient : " + transientVar);
		if (globalConnection == null)
			return null;
		//--
		if (records == null)
			records = new TreeMap();
		records.clear();
		//--
		String card = "";
		PrintStream ps = null;
		// select from database
		String fns[] = getFunctions();
		KnSQL sql = new KnSQL(this);
		sql.append("select cardid");
		for (int i = 0; i < fns.length; i++) {
			if (fns[i].equalsIgnoreCase("PERSONTYPE"))
				sql.append(",kyctype");
			else
				sql.append("," + fns[i].toLowerCase());
		}
		sql.append(" from " + getTable().toLowerCase());
		if (getCardid() != null)
			sql.append(" where cardid = '" + getCardid().replace("'", "''") + "' and kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		else
			sql.append(" where kycstatus <> '90' and cardid is not null and trim(cardid) <> '' ");
		sql.append(" order by cardid ");
		// The built SQL is printed to standard error before it runs.
		sql.printSQL(System.err);
		// execute query
		ResultSet rs = sql.executeQuery(globalConnection);
		// fetch result set metadata to find out column name, type, and length
		ResultSetMetaData metadata = rs.getMetaData();
		while (rs.next()) {
			// fetch results
			MkycContent content = new MkycContent();
			content.fetchResult(rs, metadata);
			records.put(content.cardid, content.cardid);
			// print whole record to file
			if (!card.equals(content.cardid)) {
				if (ps != null)
					ps.close();
				ps = getPrintStream(content.cardid, false);
			}
			// One line per row, which evaluate later reads back with MkycContent.parse.
			ps.println(content.toEncodeString());
			card = content.cardid;
		}
		Trace.info(this, "Total " + getTable() + " cards : " + records.size());
		if (ps != null)
			ps.close();
		// close result set
		rs.close();
		return records.keySet();
	}

	/**
	 * Evaluate the evaluated MKYC function of specified card.
	 */
	public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
		// Makes sure the per-card files exist, on the first call, before reading.
		execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
		//--
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		// The PERSONTYPE property is a comma list of accepted KYC types; it defaults to "01,02".
		String line = null, PERSONTYPE = getProperties() == null ? null : (String) getProperties().get("PERSONTYPE");
		if (PERSONTYPE == null)
			PERSONTYPE = "01,02";
		// open a stream of the card's local file
		MkycContent content = new MkycContent();
		// A null reader is logged and the result is FALSE.
		BufferedReader br = getBufferedReader(card);
		if (br != null) {
			try {
				card = convert(card);
				// Each line is parsed into the same content object. The first matching line
				// returns TRUE, so any of the card's rows can satisfy the check.
				while ((line = br.readLine()) != null) {
					if (line.trim().length() > 0) {
						content.parse(line);
						//--
						if ("PERSONTYPE".equalsIgnoreCase(function.getName()) || "KYCTYPE".equalsIgnoreCase(function.getName())) {
							if (content.fields != null) {
								String kyctype = "", type = "";
								// The current expression's filter for this function may add its
								// kyctype value as a second accepted set.
								ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
								if (exp != null) {
									Map map = exp.getFilter(function.getName().toUpperCase());
									if (map != null)
										kyctype = (String) map.get("kyctype");
								}
								type = (String) content.fields.get("KYCTYPE"); // do not PERSONTYPE
								// The row's KYCTYPE is tested against both the property list and
								// the filter value; either one is enough.
								if (util.isInset(type, PERSONTYPE) || util.isInset(type, kyctype)) {
									if (person != null)
										person.addReference(function.getName(), new Reference(null, getTable())); //@TODO content.vstamp
									return Boolean.TRUE;
								} else {
									// When the row does not match, the parent chain of the current
									// expression is walked. If any enclosing Expression is
									// negated, a reference is still recorded. This can happen once
									// for each line that does not match.
									boolean negated = false;
									Expression curexp = (Expression) transientVar.get("evaluate");
									if (curexp != null) {
										// a negated enclosing expression still records the reference
										for (ParentalInterface p = curexp.getParent(); p != null; p = p.getParent()) {
											if (p instanceof Expression) {
												Expression px = (Expression) p;
												if (px.isNegated()) {
													negated = true;
													break;
												}
											}
										}
									}
									//--
									if (negated && person != null)
										person.addReference(function.getName(), new Reference(null, getTable()));
								}
							}
						} else {
							// Other names must be in the function list; otherwise the line is
							// passed over.
							boolean found = false;
							String fns[] = getFunctions();
							if (fns != null) {
								for (int i = 0; i < fns.length; i++) {
									if (function.getName().equalsIgnoreCase(fns[i])) {
										found = true;
										break;
									}
								}
							}
							if (found) {
								if (content.fields != null) {
									String flag = (String) content.fields.get(function.getName().toUpperCase());
									// Only exactly "1" or "T" counts; anything else falls to the
									// negation check.
									if ("1".equals(flag) || "T".equals(flag)) {
										if (person != null)
											person.addReference(function.getName(), new Reference(null, getTable())); //@TODO content.vstamp
										return Boolean.TRUE;
									} else {
										boolean negated = false;
										Expression curexp = (Expression) transientVar.get("evaluate");
										if (curexp != null) {
											for (ParentalInterface p = curexp.getParent(); p != null; p = p.getParent()) {
												if (p instanceof Expression) {
													Expression px = (Expression) p;
													if (px.isNegated()) {
														negated = true;
														break;
													}
												}
											}
										}
										//--
										if (negated && person != null)
											person.addReference(function.getName(), new Reference(null, getTable()));
									}
								}
							}
						}
					}
				}
			} finally {
				br.close();
			}
		} else {
			Trace.info(this, function.getName() + " Stream reader null '" + getTable() + "' : " + card);
		}
		//--
		content.clear();
		content = null;
		return Boolean.FALSE;
	}
	
	/**
	 * Gets current version information of class.
	 */
	@Override
	public String fetchVersion() {
		// Adds this class's revision line after the inherited version text.
		return super.fetchVersion() + MkycMonitor.class + "=$Revision$" + "\n";
	}

	/**
	 * Gets functions.
	 */
	public String[] getFunctions() {
		return FUNCTIONS;
	}

	/**
	 * Gets table's name.
	 */
	public String getTable() {
		return table;
	}

	/**
	 * Obtains monitor table's properties.
	 */
	@Override
	public void obtain(MonitorTable monitor) {
		// The superclass reads the table properties first. Nothing further is done for a null
		// monitor.
		super.obtain(monitor);
		//--
		if (monitor == null)
			return;
		// Passes the current list back through setFunctions, so a subclass overriding either
		// method decides what is kept.
		setFunctions(getFunctions());
	}
	
	/**
	 * Sets functions.
	 */
	public void setFunctions(String functions[]) {
		// Replaces the list used for both building SQL and matching names. evaluate tolerates null
		// here, while the select builders index it directly.
		FUNCTIONS = functions;
	}
}
