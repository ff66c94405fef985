package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {
	private String[] FUNCTIONS = {"BUYVOLUME","BUYAMT",
		"SELLVOLUME","SELLAMT",
		"MATCHEDCONFIRM",
		"MATCHEDCONFIRMTEAM",
		"PTPERCENTLOSS",
		"PTLOSSPERDAY",
		"COUNTTRADEDAY",
		"COUNTLOSSDAY",
		"SELOSSPERDAY",
		"CAPITALPERDAY",
		"COUNTBUYDAY",
		"COUNTSELLDAY",
		"PUTTHROUGH",
		"DEALCONFIRMINCARD",
		"DEALCONFIRMINTEAM",
		"DEALCONFIRMINTRADER",
		"CARDMATCHEDCOUNT",
		"TRADERMATCHEDCOUNT",
		"TEAMMATCHEDCOUNT",
		"MATCHEDCARDCOUNT",
		"MATCHEDTEAMCOUNT",
		"MATCHEDTRADERCOUNT"
		};
	private String table = "JTRADE";
	private String logfile = null;
	private boolean debug = false;
	/**
	 * Holds the buy and sell entries of one group side by side.
	 */
	class JlistNotable {
		public Vector buy = new Vector();
		public Vector sell = new Vector();
		public String toString() {
			return super.toString()+"{buy="+buy+",sell="+sell+"}";
		}
	}
	class JmatchNotable {
		public JtradeNotable buy = null;
		public JtradeNotable sell = null;
		public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
			this.buy = buy;
			this.sell = sell;
		}
		/**
		 * A missing side is written as an empty value so both "buy=" and "sell=" always appear.
		 */
		public String serialize() {
			return "buy="+( buy == null ? "" : buy.serialize() )+",sell="+( sell == null ? "" : sell.serialize() );
		}
		public String toString() {
			return super.toString()+"{buy="+buy+",sell="+sell+"}";
		}
	}
	class JtradeNotable {
		public String cardid = null;
		public long confirmno = 0;
		public Time ordertime = null;
		public BigDecimal recno;
		public String teamid = null;
		public String mktid = null;
		public JtradeNotable(String cardid,long confirmno,Time ordertime,BigDecimal recno) {
			this.cardid = cardid;
			this.confirmno = confirmno;
			this.ordertime = ordertime;
			this.recno = recno;
		}
		public JtradeNotable(String cardid,long confirmno,Time ordertime,BigDecimal recno,String teamid,String mktid) {
			this.cardid = cardid;
			this.confirmno = confirmno;
			this.ordertime = ordertime;
			this.recno = recno;
			this.teamid = teamid;
			this.mktid = mktid;
		}
		/**
		 * Only card id, confirm number, order time and record number are written; team and market
		 * are left out.
		 */
		public String serialize() {
			return "{"+cardid+","+confirmno+","+ordertime+","+recno+"}";
		}
		public String toString() {
			return super.toString()+serialize();
		}
	}
	public JtradeMonitor() {
		super("JtradeMonitor");
	}
	public JtradeMonitor(String identifier) {
		this.setIdentifier(identifier);
	}
	
	public static void main(String[] args) {
	  try {
		if (args.length > 0) {
			String option = null;
			String fnname = null;
			String card = null;
			String xchgmkt = null;
			// Defaults used by evaluate unless overridden by the flags below or by -pr key=value.
			String period = "10";
			String timing = "D";
			String mins = "15";
			String days = "1";
			String match = "8";
			String kyctype = "";
			String logfile = null;
			boolean debug = true;
			BigDecimal volumeLoss = new BigDecimal(100000);
			Map arg = new HashMap();
			arg.put("Period",period);
			arg.put("TimeID",timing);
			arg.put("PeriodMins",mins);
			arg.put("VerifyDays",days);
			arg.put("MatchCount",match);
			arg.put("VolumeLoss",volumeLoss);
			Map prop = new HashMap();
			JtradeMonitor jm = new JtradeMonitor();
			// Options are read as flag/value pairs; a flag that is the last argument has no value
			// and is ignored.
			jm.readArguments(args);
			int isz = args.length;
			for (int i = 0 ; i < isz ; i++) {
				String para = args[i];
				if (para.equalsIgnoreCase("-pp")) {
					if (args.length > (i + 1)) {
						String paramName = args[i+1];
						int idx = paramName.indexOf("=");
						// Only "name=value" with a non-empty name is kept; anything else is
						// skipped without error.
						if (idx > 0) {
							String name = paramName.substring(0,idx);
							String value = paramName.substring(idx+1);
							prop.put(name,value);
						}
					}
				}
				else if (para.equalsIgnoreCase("-pr")) {
					if (args.length > (i + 1)) {
						String paramName = args[i+1];
						int idx = paramName.indexOf("=");
						if (idx > 0) {
							String name = paramName.substring(0,idx);
							String value = paramName.substring(idx+1);
							arg.put(name,value);
						}
					}
				}
				else if (para.equalsIgnoreCase("-o")) {
					if (args.length > (i + 1)) {
						option = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-fn")) {
					if (args.length > (i + 1)) {
						fnname = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-cid")) {
					if (args.length > (i + 1)) {
						card = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-mkt")) {
					if (args.length > (i + 1)) {
						xchgmkt = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-pr")) {
					if (args.length > (i + 1)) {
						period = args[i+1];
						arg.put("Period",period);
					}
				}
				else if (para.equalsIgnoreCase("-tm")) {
					if (args.length > (i + 1)) {
						timing = args[i+1];
						arg.put("TimeID",timing);
					}
				}
				else if (para.equalsIgnoreCase("-min")) {
					if (args.length > (i + 1)) {
						mins = args[i+1];
						arg.put("PeriodMins",mins);
					}
				}
				else if (para.equalsIgnoreCase("-day")) {
					if (args.length > (i + 1)) {
						days = args[i+1];
						arg.put("VerifyDays",days);
					}
				}
				else if (para.equalsIgnoreCase("-match")) {
					if (args.length > (i + 1)) {
						match = args[i+1];
						arg.put("MatchCount",match);
					}
				}
				else if (para.equalsIgnoreCase("-volume")) {
					if (args.length > (i + 1)) {
						volumeLoss = new BigDecimal(args[i+1]);
						arg.put("VolumeLoss",volumeLoss);
					}
				}
				else if (para.equalsIgnoreCase("-kyc")) {
					if (args.length > (i + 1)) {
						kyctype = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-log")) {
					if (args.length > (i + 1)) {
						logfile = args[i+1];
					}
				}
				else if (para.equalsIgnoreCase("-debug")) {
					// -debug alone means true; a following argument that does not start with '-'
					// is parsed as true/false.
					debug = true;
					if (args.length > (i + 1)) {
						if (args[i+1].charAt(0) != '-')
							debug = Boolean.valueOf(args[i+1]).booleanValue();
					}
				}
			}
			
			Connection conn1 = null;
			Connection conn2 = null;
			Connection conn3 = null;
			// Without a named section the private connection is used; center and global fall back
			// to this same connection when their sections are absent.
			if (jm.getSection() != null)
				conn1 = getNewConnection(jm.getSection());
			else
				conn1 = jm.getPrivateConnection();
			if (jm.getCenterSection() != null)
				conn2 = getNewConnection(jm.getCenterSection());
			if (jm.getGlobalSection() != null)
				conn3 = getNewConnection(jm.getGlobalSection());
			if (conn1 != null) {
				jm.setLogFile(logfile);
				jm.setDebug(debug);
				jm.setCardid(card);
				jm.setProperties(prop);
				jm.setConnection(conn1);
				jm.setCenterConnection((conn2==null) ? conn1 : conn2);
				jm.setGlobalConnection((conn3==null) ? conn1 : conn3);
				jm.parsingDates();
				if ( "T".equalsIgnoreCase(option) ) {
					jm.test(conn1);
				}
				else {
					// A single function is evaluated only when both -fn and -cid are given;
					// otherwise all records are collected.
					if ( fnname != null && card != null ) {
						RiskMonitor monitor = new RiskMonitor();
						monitor.obtain(jm);
						monitor.reading();
						monitor.building();
						RiskPerson person = new RiskPerson(card);
						Function fn = new Function(fnname);
						Map transientVar = new HashMap();
						transientVar.put("properties",monitor.getProperties());
						transientVar.put("person",person);
						transientVar.put("xchgmkt",xchgmkt);
						transientVar.put("kyctype",kyctype);
						transientVar.put("RiskMonitor",monitor);
						Object result = jm.evaluate(fn,arg,transientVar);
						Trace.info("evaluate result = "+result);
						Trace.info("references = "+person.getReferences());
					}
					else {
						jm.collect(conn1,(conn2==null) ? conn1 : conn2,(conn3==null) ? conn1 : conn3,null);
						// getRecords() may be null, so a null count prints as 0.
						Trace.info("Total records : "+(jm.getRecords() == null ? 0 : jm.getRecords().size()));
					}
				}
			}
			else {
				Trace.info("Connections is undefined");
			}
		}
		else {
			usage();
		}
	  }
	  catch (SQLException ex) {
		ex.printStackTrace();
		System.out.println("ERROR CODE : "+ex.getErrorCode());
	  }
	  catch (Exception ex) {
		ex.printStackTrace();
	  } 
	}
	
	public static void usage() {
		usage(JtradeMonitor.class);
		System.out.println("	-date	date in format yyyy-MM-dd");
		System.out.println("	-pp	property (key=value)");
		System.out.println("	-fn	function name");
		System.out.println("	-cid	card id");
		System.out.println("	-mkt	marketing");
		System.out.println("	-pr	period");
		System.out.println("	-tm	timing id (D=Date, M=Month, Y=Year)");
		System.out.println("	-min	period in minutes");
		System.out.println("	-day	verify days");
		System.out.println("	-match	match count");
		System.out.println("	-kyc	kyc type");
		System.out.println("	-log	log file name");
		System.out.println("	-debug true/false");
	}
	/**
	 * Reads each card's stream and logs every parsed line, flagging lines whose card id equals the
	 * card key; cards with no stream are skipped.
	 */
	private void test(Connection connection) throws Exception {
		BufferedReader br = null;
		KnSQL sql = new KnSQL();
		sql.append("select cardid from card");
		ResultSet rs = sql.executeQuery(connection);
		while (rs.next()) {
			String key = rs.getString("cardid");
			JtradeContent jc = new JtradeContent();
			br = this.getBufferedReader(key);
			if (br == null) {
				continue;
			}
			// The key is converted before the comparison so it matches the card id as parsed from
			// the stream.
			key = BeanUtility.unicodeToNative(key);
			String line = br.readLine();
			while (line != null) {
				Trace.debug(this,line);
				jc.parse(line);
				Trace.debug(this,jc.toString());
				Trace.debug(this,"key = "+key+" card = "+jc.cardid+" equals = "+key.equals(jc.cardid));
				if ( key.equals(jc.cardid) ) {
					Trace.debug(this,"found : "+jc.toString());
				}
				line = br.readLine();
			}
		}
		this.close(rs);
	}
	
	/**
	 * Writes the trade records into per-card and per-date streams and returns
	 * the card ids that traded on the current date.
	 */
	public Collection collect(Connection privateConnection,Connection centerConnection,Connection globalConnection, Map transientVar)
		throws Exception 
	{
		Trace.info(this,this+" transient : "+transientVar);
		Trace.info(this,"begin = "+this.getBeginning()+", end = "+this.getDate()+", days = "+this.getDays());
		if (records == null)
			records = new Hashtable();
		records.clear();
		String curdate = ( (this.getDate() == null) ? "" : this.getDate().toString() );
		PrintStream ps = null;
		String card = "";
		// Windowed mode runs only when both a beginning date and a positive day count are set;
		// otherwise the single-query branch below reads everything up to the current date in one
		// pass.
		if (this.getBeginning() != null && this.getDays() > 0) {
			Date adate = this.getBeginning();
			// Both bounds are inclusive, so with getDays() of 3 a window spans 4 days, from the
			// beginning to beginning+3, and the next starts at beginning+4.
			Date bdate = util.plusDate(adate,getDays());
			int validEnd = util.compareDate(bdate,getDate());
			// The end of the first window is clamped to the current date so no query reaches past
			// it.
			if (validEnd >= 0) {
				bdate = getDate();
				validEnd = 0;
			}
			int validStart = util.compareDate(adate,getDate());
			
			KnSQL sql = new KnSQL(this);
			do {
				// Both bounds are rebuilt as java.sql.Date before being bound as query parameters.
				adate = new java.sql.Date(adate.getTime());
				bdate = new java.sql.Date(bdate.getTime());
				sql.clear();
				sql.append("select cardid,xchgmkt,transdate,recno,referno,confirmno,confirmtime ordertime,putthrough,value,netvalue,price,avgprice,costliness,kyctype,custtype,teamid,mktid ");
				sql.append("from "+getTable().toLowerCase()+" ");
				sql.append("where transdate >= ?beginning ");
				sql.setParameter("beginning",adate);
				sql.append("and transdate <= ?transdate ");
				if (this.getCardid() != null) {
					sql.append("and cardid = ?cardid ");
					sql.setParameter("cardid",getCardid());
				}
				// With this order one card's rows are not contiguous across dates, teams or
				// markets, so a stream for the same card can be requested more than once.
				sql.append("order by transdate,teamid,mktid,cardid,ordertime");
				sql.setParameter("transdate",bdate);
				ResultSet rs = sql.executeQuery(privateConnection);
				JtradeContent jc = new JtradeContent();
				while (rs.next()) {
					jc.clear();
					jc.fetchResult(rs);
					// Only cards that traded on the current date go into records; earlier dates
					// are still written to the streams.
					if ( curdate.equals(jc.transdate.toString()) )
						records.put(jc.cardid,jc.cardid);
					// A new per-card stream is opened only when the card differs from the previous
					// row; the card is carried across windows.
					if (!card.equals(jc.cardid)) {
						if (ps != null)
							ps.close();
						ps = this.getPrintStream(jc.cardid);
					}
					ps.println(jc.toEncodeString());
					card = jc.cardid;
				}
				if (ps != null)
					ps.close();
				
				this.close(rs);
				
				// The same window is queried a second time so that each row is also written to a
				// per-date stream.
				String date = "";
				sql.clear();
				sql.append("select cardid,xchgmkt,transdate,recno,referno,confirmno,confirmtime ordertime,putthrough,value,netvalue,price,avgprice,costliness,kyctype,custtype,teamid,mktid ");
				sql.append("from "+getTable().toLowerCase()+" ");
				sql.append("where transdate >= ?beginning ");
				sql.setParameter("beginning",adate);
				sql.append("and transdate <= ?transdate ");
				if (this.getCardid() != null) {
					sql.append("and cardid = ?cardid ");
					sql.setParameter("cardid",getCardid());
				}
				sql.append("order by transdate,teamid,mktid,cardid,ordertime");
				sql.setParameter("transdate",bdate);
				rs = sql.executeQuery(privateConnection);
				jc = new JtradeContent();
				while (rs.next()) {
					jc.clear();
					jc.fetchResult(rs);
					String transdate = jc.transdate.toString();
					if (!date.equals(transdate)) {
						if (ps != null)
							ps.close();
						ps = this.getPrintStream(transdate);
					}
					ps.println(jc.toEncodeString());
					date = transdate;
				}
				this.close(rs);

				// Each next window starts the day after the previous end, then is clamped to the
				// current date again.
				adate = util.plusDate(bdate,1);
				bdate = util.plusDate(adate,getDays());
				validEnd = util.compareDate(bdate,getDate());
				if (validEnd > 0) {
					bdate = getDate();
					validEnd = 0;
				}
				validStart = util.compareDate(adate,getDate());
			} while (validEnd <= 0 && validStart <= 0);
			if (ps != null)
				ps.close();
		}
		else {
			// The first condition must open with "where" and any later one with "and", since the
			// beginning bound is optional.
			String filter = "where";
			KnSQL sql = new KnSQL(this);
			sql.append("select cardid,xchgmkt,transdate,recno,referno,confirmno,confirmtime ordertime,putthrough,value,netvalue,price,avgprice,costliness,kyctype,custtype,teamid,mktid ");
			sql.append("from "+getTable().toLowerCase()+" ");
			if (this.getBeginning() != null) {
				sql.append(filter+" transdate >= ?beginning ");
				sql.setParameter("beginning",this.getBeginning());
				filter = "and";
			}
			sql.append(filter+" transdate <= ?transdate ");
			if (this.getCardid() != null) {
				sql.append("and cardid = ?cardid ");
				sql.setParameter("cardid",getCardid());
			}
			sql.append("order by transdate,teamid,mktid,cardid,ordertime");
			sql.setParameter("transdate",this.getDate());
			ResultSet rs = sql.executeQuery(privateConnection);
			JtradeContent jc = new JtradeContent();
			while (rs.next()) {
				jc.clear();
				jc.fetchResult(rs);
				if ( curdate.equals(jc.transdate.toString()) )
					records.put(jc.cardid,jc.cardid);
				if (!card.equals(jc.cardid)) {
					if (ps != null)
						ps.close();
					ps = this.getPrintStream(jc.cardid);
				}
				ps.println(jc.toEncodeString());
				card = jc.cardid;
			}
			if (ps != null)
				ps.close();
			this.close(rs);
			String date = "";
			sql.clear();
			sql.append("select cardid,xchgmkt,transdate,recno,referno,confirmno, confirmtime  ordertime,putthrough,value,netvalue,price,avgprice,costliness,kyctype,custtype,teamid,mktid ");
			sql.append("from "+getTable().toLowerCase()+" ");
			filter = "where";
			if (this.getBeginning() != null) {
				sql.append(filter+" transdate >= ?beginning ");
				sql.setParameter("beginning",this.getBeginning());
				filter = "and";
			}
			sql.append(filter+" transdate <= ?transdate ");
			if (this.getCardid() != null) {
				sql.append("and cardid = ?cardid ");
				sql.setParameter("cardid",getCardid());
			}
			sql.append("order by transdate,teamid,mktid,cardid,ordertime");
			sql.setParameter("transdate",this.getDate());
			rs = sql.executeQuery(privateConnection);
			jc = new JtradeContent();
			while (rs.next()) {
				jc.clear();
				jc.fetchResult(rs);
				String transdate = jc.transdate.toString();
				if (!date.equals(transdate)) {
					if (ps != null)
						ps.close();
					ps = this.getPrintStream(transdate);
				}
				ps.println(jc.toEncodeString());
				date = transdate;
			}
			if (ps != null)
				ps.close();
			this.close(rs);
		}
		
		// The key set is taken from records, which is cleared at the start of every call.
		return records.keySet();
	}
	
	public void dumpMatch(List mlist) {
		dumpMatch(getLogFile(),mlist);
	}
	
	/**
	 * Nothing is written when the file name or the list is null; an existing file is overwritten.
	 */
	public void dumpMatch(String filename,List mlist) {
		if (filename == null)
			return;
		if (mlist == null)
			return;
		try {
			FileOutputStream mus = new FileOutputStream(filename);
			PrintStream mu = new PrintStream(mus);
			int isz = mlist.size();
			for (int i = 0 ; i < isz ; i++) {
				// Every element must be a JmatchNotable; a null entry is skipped, and any error is
				// printed and ends the dump.
				JmatchNotable jm = (JmatchNotable)mlist.get(i);
				if (jm != null)
					mu.println(jm.serialize());
			}
			mus.close();
			mu.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
