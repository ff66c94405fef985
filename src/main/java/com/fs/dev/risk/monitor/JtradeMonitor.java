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
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Term;
import com.fs.dev.parse.Variable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {
	private String[] FUNCTIONS = {"BUYVOLUME","BUYAMT",
		"SELLVOLUME","SELLAMT",
		"MATCHEDCONFIRM",
		"MATCHEDCONFIRMTEAM",
		"PTPERCENTLOSS",
		"PTLOSSPERDAY",
		"COUNTTRADEDAY",
		"COUNTLOSSDAY","COUNTLOSSTRX","COSTLOSSDAY",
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
			// Defaults used by evaluate unless overridden by the flags below or by -pr key=value
			// (a plain -pr value is the Period).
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
						else {
							period = paramName;
							arg.put("Period",period);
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
			br.close();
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
				card = "";
				while (rs.next()) {
					jc.clear();
					jc.fetchResult(rs);
					// Only cards that traded on the current date go into records; earlier dates
					// are still written to the streams.
					if ( curdate.equals(jc.transdate.toString()) )
						records.put(jc.cardid,jc.cardid);
					// A new per-card stream is opened only when the card differs from the previous
					// row of this window.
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

  /**
   * Runs execute with all three connections before every call, whatever the function name. Names
   * match case-insensitively, and an unknown name throws MonitorException rather than returning
   * null.
   */
  public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
    execute(this.getConnection(), this.getCenterConnection(), this.getGlobalConnection(), transientVar);
    if("BUYVOLUME".equalsIgnoreCase(function.getName())) {
      return getBUYVOLUME(args, transientVar);
    }
    if("BUYAMT".equalsIgnoreCase(function.getName())) {
      return getBUYAMT(args, transientVar);
    }
    if("SELLVOLUME".equalsIgnoreCase(function.getName())) {
      return getSELLVOLUME(args, transientVar);
    }
    if("SELLAMT".equalsIgnoreCase(function.getName())) {
      return getSELLAMT(args, transientVar);
    }
    if("MATCHEDCONFIRM".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCONFIRM(args, transientVar);
    }
    if("MATCHEDCONFIRMTEAM".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCONFIRMTEAM(args, transientVar);
    }
    if("PTPERCENTLOSS".equalsIgnoreCase(function.getName())) {
      return getPTPERCENTLOSS(args, transientVar);
    }
    if("PTLOSSPERDAY".equalsIgnoreCase(function.getName())) {
      return getPTLOSSPERDAY(args, transientVar);
    }
    if("COUNTTRADEDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTTRADEDAY(args, transientVar);
    }
    if("COUNTLOSSDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTLOSSDAY(args, transientVar);
    }
    if("COUNTLOSSTRX".equalsIgnoreCase(function.getName())) {
      return getCOUNTLOSSTRX(args, transientVar);
    }
    if("SELOSSPERDAY".equalsIgnoreCase(function.getName())) {
      return getSELOSSPERDAY(args, transientVar);
    }
    if("CAPITALPERDAY".equalsIgnoreCase(function.getName())) {
      return getCAPITALPERDAY(args, transientVar);
    }
    if("COSTLOSSDAY".equalsIgnoreCase(function.getName())) {
      return getCOSTLOSSDAY(args, transientVar);
    }
    if("COUNTBUYDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTBUYDAY(args, transientVar);
    }
    if("COUNTSELLDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTSELLDAY(args, transientVar);
    }
    
    if("PUTTHROUGH".equalsIgnoreCase(function.getName())) {
      return getPUTTHROUGH(args, transientVar);
    }
    if("DEALCONFIRMINCARD".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINCARD(args, transientVar);
    }
    if("DEALCONFIRMINTRADER".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINTRADER(args, transientVar);
    }
    if("DEALCONFIRMINTEAM".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINTEAM(args, transientVar);
    }
    if("CARDMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getCARDMATCHEDCOUNT(args, transientVar);
    }
    if("TRADERMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getTRADERMATCHEDCOUNT(args, transientVar);
    }
    if("TEAMMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getTEAMMATCHEDCOUNT(args, transientVar);
    }
    
    if("MATCHEDCARDCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCARDCOUNT(args, transientVar);
    }
    
    if("MATCHEDTRADERCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDTRADERCOUNT(args, transientVar);
    }
    
    if("MATCHEDTEAMCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDTEAMCOUNT(args, transientVar);
    }
    
    throw new MonitorException(function.getName() + " function not supported on " + this.getName());
  }
  
  @Override
  public String fetchVersion() {
    // Appends this class's revision line after the parent's, so the text lists every level of the
    // hierarchy.
    return super.fetchVersion() +
      JtradeMonitor.class + "=" + "$Revision$\n";
  }
  
  /**********************
   * BUSINESS REQUIREMENT
   * 1. When an exchange market is given, considered only those BUY transactions
   *    having the same Exchange Market, KYCTYPE and CUSTTYPE as the filter
   * 2. Otherwise considered only those BUY transactions having the same CUSTTYPE
   * 3. Considered only those BUY (code 'BU' by default) transactions
   **********************/
  public BigDecimal getBUYAMT(Map args, Map transientVar) throws Exception {
    String command="BUYAMT";
    Trace.info(this,"BUYAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    if(person != null) {
      // A person in transientVar wins over the plain "card" entry.
      card = person.getIdentity();
    }
    if(card == null) {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = StructureManager.get(command);
    if(struct == null) {
      throw new MonitorException(command + " structure not found");
    }
    BigDecimal result = null;

    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");

    String params = Period.toString() + "," + TimeID.toString();
    
    // Binds Period and TimeID from args. Both must be bound or the call throws.
    struct.unify(args, new Variable[]{Period, TimeID});

    if((Period.getObject() == null) || (TimeID.getObject() == null)) {
      throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
    }
    
    // Cache key per period. For example, BUYAMT(M,1) and BUYAMT(M,2) are cached apart.
    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    if(
      !isAlwaysEvaluated() && person != null
    ) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      // A null cached value counts as absent, so a total that came out null is scanned again on
      // the next call.
      if(avalue != null) {
        // Retain previous reference
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    
    java.sql.Date date = FunctionMonitor.PERIOD_OF(
      Period.toString(),
      TimeID.toString(), getDate()
    );
    if(date != null) {
      // If PERIOD_OF returns null, startdate stays "". Every string compares >= "", so the period
      // then has no lower bound.
      startdate = date.toString();
    }
    
    // These parameters may be used throughout the monitor
    // But the expression with FILTER function will override the original
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if(exp != null) {
      Map map = exp.getFilter(command);
      
      // A filter map replaces all three values, even with null. A key missing from the map clears
      // the earlier value instead of keeping it.
      if(map != null) {
        // Overwritten over previous exchange MARKET
        xchgmkt = (String)map.get("xchgmkt");          
        kyctype = (String)map.get("kyctype");  
        custtype = (String)map.get("custtype");
      } // Else defaulted to previous
      
    }

    // The properties may map a kyctype to a set of types. If there is no mapping, the kyctype
    // itself is used as the set.
    String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }
    
    JtradeContent jc = new JtradeContent();
    BufferedReader br = this.getBufferedReader(card);
    if(br != null) {
      try {
        // The BUY set comes from the properties, with "BU" as the default.
        String BUY = getProperties() == null ? null : (String)getProperties().get("BUY");
        if(BUY == null) {
          BUY = "BU";
        }
  
        if(startdate == null) {
          startdate = "";
        }
        // Dates are compared as strings. java.sql.Date prints yyyy-mm-dd, where string order
        // matches date order, so transdate and enddate must print the same way.
        String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
  
        Trace.info(this, 
          command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + 
          ", set=" + BUY + ", kyctypes=" + KYCTYPES
        );
  
        String line = null;
        
        // Only the comparison key is converted. The reader was opened with the card as given.
        for(card = convert(card); (line=br.readLine()) != null; ) {
          if(line.trim().length() <= 0) {
            continue;
          }
          
          // One JtradeContent is reused. Each parse overwrites the previous row's fields.
          jc.parse(line);
          if(card.equals(jc.cardid)) {
            // With a market given, market, custtype and kyctype all filter. Without one, only
            // custtype and kyctype filter.
            if(xchgmkt != null)  {
              boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              
              // BUSINESS REQUIREMENT: Considered only those transactions whose ReferNo starts with a code from the BUY set
              if(valid) {
                if(jc.netvalue != null) {
                  // Needs referno of at least two characters. A shorter one throws
                  // StringIndexOutOfBoundsException and ends the scan.
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    // Both period bounds are inclusive.
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      // The first match seeds the sum from ZERO, which is why no match leaves the
                      // result null.
                      result = (result == null ? ZERO : result).add(jc.netvalue);
                      if(person != null) {
                        // Each reference stores the running total up to that row, not the row's
                        // own value.
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }
            } else {
              // With no market, custtype and kyctype are the filters applied.
              boolean valid = true;
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              if(valid) {
                if(jc.netvalue != null) {
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      result = (result == null ? ZERO : result).add(jc.netvalue);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }  
            }
          }
        }
      } finally {
        // Closes the reader even if a parse or read fails partway.
        br.close();
      }
    } else {
      Trace.info(this, command + " Stream reader null '" + this.getTable() + "' : " + card);
    }
    
    jc.clear();
    jc = null;
    
    if(!isAlwaysEvaluated() && person != null) {
      // Stores the result even when it is null. The cache check above skips a null value, so that
      // leaves nothing cached.
      person.setAccordingTo(commandWithParams, result);
    }
    
    return result;
  }

  /**
   * Same selection and caching as getBUYAMT, but sums jc.value instead of netvalue. Rows with a
   * null value are skipped. The cache key starts with BUYVOLUME, so it never collides with BUYAMT.
   */
  public BigDecimal getBUYVOLUME(Map args, Map transientVar) throws Exception {
    String command = "BUYVOLUME";
    
    Trace.info(this,command+" args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    if(person != null) {
      card = person.getIdentity();
    }

    if(card == null) {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = StructureManager.get(command);
    if(struct == null) {
      throw new MonitorException(command + " structure not found");
    }
    BigDecimal result = null;

    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    
    String params = Period.toString() + "," + TimeID.toString();
    
    // Period and TimeID must both bind, or the call throws before any file is read.
    struct.unify(args, new Variable[]{Period, TimeID});

    if((Period.getObject() == null) || (TimeID.getObject() == null)) {
      throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    if(
      !isAlwaysEvaluated() && person != null
    ) {
      // A cache hit returns at once and re-adds the saved references. A null stored value forces a
      // new scan.
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        // Retain previous reference
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF(
      Period.toString(),
      TimeID.toString(), getDate()
    );
    // With no period start, startdate "" lets every transdate pass the lower bound.
    if(date != null) {
      startdate = date.toString();
    }
    
    // These parameters may be used throughout the monitor
    // But the expression with FILTER function will override the original
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");
    
    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if(exp != null) {
      Map map = exp.getFilter(command);
      
      // Replaces xchgmkt, kyctype and custtype together. A key missing from the map becomes null.
      if(map != null) {
        // Overwritten over previous exchange MARKET
        xchgmkt = (String)map.get("xchgmkt");          
        kyctype = (String)map.get("kyctype");  
        custtype = (String)map.get("custtype");
      } // Else defaulted to previous
      
    }

    String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
    	KYCTYPES = kyctype;
    }
  
    JtradeContent jc = new JtradeContent();
    BufferedReader br = this.getBufferedReader(card);
    if(br != null) {
      try {
        String BUY = getProperties() == null ? null : (String)getProperties().get("BUY");
        if(BUY == null) {
          BUY = "BU";
        }
  
        if(startdate == null) {
          startdate = "";
        }
        String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
        
        Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", set=" + BUY+", kyctypes="
          + KYCTYPES
        );
  
        String line = null;
        // Compares rows against the converted card, while the reader was opened with the card as
        // given.
        for(card = convert(card); (line = br.readLine()) != null; ) {
          if(line.trim().length() <= 0) {
            continue;
          }
  
          jc.parse(line);
          if(card.equals(jc.cardid)) {
            if(xchgmkt != null)  {
              boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              
              if(valid) {
                if(jc.value != null) {
                  // Needs referno of at least two characters, or the scan ends with
                  // StringIndexOutOfBoundsException.
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      // Sum starts at ZERO on the first match. With no match the result stays
                      // null.
                      result = (result == null ? ZERO : result).add(jc.value);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }
            } else {
              boolean valid = true;
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              if(valid) {
                if(jc.value != null) {
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      result = (result == null ? ZERO : result).add(jc.value);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }  
            }
          }
        }
      } finally {
        // The reader is closed on every path, including exceptions.
        br.close();
      }
    } else {
      Trace.info(this, command + " Stream reader null '" + this.getTable() + "' : " + card);
    }
    jc.clear();
    jc = null;
    
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams, result);
    }
    
    return result;
  }

  // ------------------------- logical fetch functions  ---------------------------


  /**
   * Sums the costliness of the card's sell trades within the period
   * whose value is below their costliness.
   */
  public BigDecimal getCAPITALPERDAY(Map args,Map transientVar) throws Exception {
    String command = "CAPITALPERDAY";
    Trace.info(this,new StringBuilder("CAPITALPERDAY args : ").append(args).append(", person=").append(transientVar == null ? null : transientVar.get("person")).toString());
    // A person in transientVar takes precedence, since its identity replaces this card below.
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");

    if(person != null) {
      card = person.getIdentity();
    }

    if ( card == null ) {
      throw new MonitorException("Card id not specified");
    }

    Structure struct = StructureManager.get("CAPITALPERDAY");
    if(struct == null) {
      throw new MonitorException("CAPITALPERDAY structure not found");
    }

    java.math.BigDecimal result = null;

    // Unless both Period and TimeID are bound, the window starts at the current date.
    String startdate = getDate().toString();
    String enddate = null;

    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");

    struct.unify(args,new Variable[]{Period,TimeID});

    // cache lookup
    String commandWithParams = new StringBuilder("CAPITALPERDAY(").append(Period.toString()).append(",").append(TimeID.toString()).append(")").toString();

    // On a cache hit, the references stored with the cached value are re-added, so the person
    // still gets the supporting records.
    if (!isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        person.addReference("CAPITALPERDAY",person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    // end of cache logic

    if ( Period.getObject() != null && TimeID.getObject() != null ) {
      // PERIOD_OF may return null, and the start then stays at the current date.
      java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());

      if (date != null) {
        startdate = date.toString();
      }
    }
    // filter based on expression
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if ( exp != null ) {
      // A filter from the expression replaces all three values, and any key absent from it becomes
      // null.
      Map map = exp.getFilter("CAPITALPERDAY");
      if ( map != null ) {
        xchgmkt = (String)map.get("xchgmkt");
        kyctype = (String)map.get("kyctype");
        custtype = (String)map.get("custtype");
      }
    }

    // The kyctype may name a property that holds the actual set of KYC types. If no such property
    // exists, the name itself is used as the set.
    String KYCTYPES = (getProperties() == null) ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }

    JtradeContent jc = new JtradeContent();

    java.io.BufferedReader br = getBufferedReader(card);
    if(br != null) {
      try {
        // These are the sell reference prefixes, "SE" by default. They are tested against the
        // first two characters of referno.
        String SELL = (getProperties() == null) ? null : (String)getProperties().get("SELL");
        if(SELL == null) {
          SELL = "SE";
        }

        String line = null;

        enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();

        Trace.info(this,new StringBuilder("CAPITALPERDAY, current=").append(getDate()).append(", start=").append(startdate).append(", enddate=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", set=").append(SELL).append(", kyctypes=").append(KYCTYPES).toString());

        // The card is converted once before the loop so that it compares against jc.cardid as
        // parsed from the journal.
        card = convert(card);

        while((line = br.readLine()) != null) {
          if(line.trim().length() <= 0) {
            continue;
          }
          // One JtradeContent instance is reused, and parse overwrites it for every line.
          jc.parse(line);

          if(!card.equals(jc.cardid)) {
            continue;
          }

          if(xchgmkt != null) {
            boolean valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid && jc.costliness != null) {
              // referno must have at least two characters, or substring throws.
              String reftype = jc.referno.substring(0,2);

              if(util.isInset(reftype,SELL)) {
                String transdate = jc.transdate.toString();
                // java.sql.Date.toString gives yyyy-mm-dd, so string order is date order and both
                // bounds are inclusive. Only sells whose value is below their costliness count;
                // for example, value 90 with costliness 100 adds 100 to the total.
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.value.compareTo(jc.costliness) < 0) {
                  result = (result == null ? ZERO : result).add(jc.costliness);

                  if(person != null) {
                    // The reference carries the running total up to this trade, not this trade's
                    // own costliness.
                    ReferenceInterface ref = person.addReference("CAPITALPERDAY",new Reference(jc.recno,getTable(),result));

                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }

                  }
                } // transdate range
              } // SELL
            } // valid
            continue;
          }

            boolean valid = true;
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }
            if(KYCTYPES != null && KYCTYPES.length() > 0) {
             valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid && jc.costliness != null) {
              String reftype = jc.referno.substring(0,2);

              if(util.isInset(reftype,SELL)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.value.compareTo(jc.costliness) < 0) {
                  result = (result == null ? ZERO : result).add(jc.costliness);
                  if(person != null) {
                    ReferenceInterface ref = person.addReference("CAPITALPERDAY",new Reference(jc.recno,getTable(),result));

                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }

                  }
                } // transdate range
              } // SELL
            } // valid

        } // while
      }
      finally {
        // A failing close propagates from here and replaces any result.
        br.close();
      }
    }
    else {
      Trace.info(this,new StringBuilder("CAPITALPERDAY Stream reader null '").append(getTable()).append("' : ").append(card).toString());
    }

    jc.clear();
    jc = null;

    // A null result, meaning no qualifying trade, is stored as well. The lookup above ignores null
    // values, so an empty period is rescanned on every call.
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams,result);
    }

    return result;
  }


  /**
   * Counts the card's sell trades within the verify days that are matched
   * by a buy trade with the same confirmation number.
   */
  public BigDecimal getCARDMATCHEDCOUNT(Map args,Map transientVar) throws Exception {
    String command = "CARDMATCHEDCOUNT";
    Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT args : ").append(args).append(", person=").append(transientVar == null ? null : transientVar.get("person")).toString());
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");

    if(person != null) {
      card = person.getIdentity();
    }

    if(card == null) {
      throw new MonitorException("Card id not specified");
    }

    Structure struct = StructureManager.get("CARDMATCHEDCOUNT");
    if(struct == null) {
      throw new MonitorException("CARDMATCHEDCOUNT structure not found");
    }

    // This stays empty if PERIOD_OF returns null. An empty string sorts before every date, so then
    // no lower bound applies.
    String startdate = "";
    String enddate = null;
    Variable VerifyDays = new Variable("VerifyDays");

    String params = VerifyDays.toString();
    struct.unify(args,new Variable[]{VerifyDays});
    // VerifyDays is mandatory here, whereas CAPITALPERDAY works without its parameters.
    if(VerifyDays.getObject() == null) {
      throw new MonitorException(new StringBuilder("CARDMATCHEDCOUNT(").append(params).append(") null error, parameter name could not be found").toString());
    }

    // cache lookup
    String commandWithParams = new StringBuilder("CARDMATCHEDCOUNT(").append(VerifyDays.toString()).append(")").toString();

    if (!isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        person.addReference("CARDMATCHEDCOUNT",person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    // end cache logic

    java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),"D",getDate());
    if (date != null) {
      startdate = date.toString();
    }

    // get XCHGMKT from filter
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if ( exp != null ) {
      Map map = exp.getFilter("CARDMATCHEDCOUNT");
      if ( map != null ) {
        xchgmkt = (String)map.get("xchgmkt");
        kyctype = (String)map.get("kyctype");
        custtype = (String)map.get("custtype");
      }
    }

    String KYCTYPES = (getProperties() == null) ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }

    // The window ends today, inclusive.
    enddate = getDate().toString();

    java.util.Map trxmap = new java.util.HashMap();
    JtradeContent jc = new JtradeContent();

    // first pass: collect the card's sell trades per transaction date
    java.io.BufferedReader br = getBufferedReader(card);
    try {
      if(br != null) {
        String line = null;

        if(startdate == null) {
          startdate = "";
        }

        Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT, current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").append(KYCTYPES).toString());

        card = convert(card);

        while((line = br.readLine()) != null) {
          if(line.trim().length() <= 0) {
            continue;
          }
          jc.parse(line);

          // Trades without a confirmation number cannot be paired, so both passes drop them.
          if(jc.confirmno == 0L) {
            continue;
          }

          if(!card.equals(jc.cardid)) {
            continue;
          }

          if(xchgmkt != null) {
            boolean valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid) {
              String reftype = jc.referno.substring(0,2);

              if("SE".equals(reftype)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                  // Sells are bucketed by transaction date. That date key later selects the
                  // journal read in the second pass.
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if(jlist == null) {
                    jlist = new JlistNotable();
                    trxmap.put(transdate,jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                }
              } // SELL
            } // valid
            continue;
          }

          // ALL FILTER, filter based on KYCTYPES and CUSTTYPE only
          boolean valid = true;
          if(custtype != null && custtype.length() > 0) {
            valid = valid && util.isInset(jc.custtype,custtype);
          }

          if(KYCTYPES != null && KYCTYPES.length() > 0) {
            valid = valid && util.isInset(jc.kyctype,KYCTYPES);
          }

          if(valid) {
            String reftype = jc.referno.substring(0,2);

            if("SE".equals(reftype)) {
              String transdate = jc.transdate.toString();
              if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                if(jlist == null) {
                  jlist = new JlistNotable();
                  trxmap.put(transdate,jlist);
                }
                jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
              }
            } // SELL
          } // valid
        } // while
      }
      else {
        Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT Stream reader null '").append(getTable()).append("' : ").append(card).toString());
      }
    }
    finally {
      // Close failures are swallowed so they cannot hide the result or an earlier exception.
      try {
        if(br != null) {
          br.close();
        }
      }
      catch(Exception e) {}
    }

    java.util.Map match = new java.util.HashMap();

    // second pass: match buy trades of each date against the collected sell trades
    for(java.util.Iterator it = trxmap.keySet().iterator();it.hasNext();) {
      String trxdate = (String)it.next();
      JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
      if(jlist != null) {
        Trace.info(this,new StringBuilder("List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).append(", trxdate=").append(trxdate).append(", enddate=").append(enddate).toString());

    // This stream is opened by trade date rather than by card, so each buy line is checked against
    // the card again below.
    java.io.BufferedReader br1 = getBufferedReader(trxdate);
    try {
    if(br1 != null) {
      String line = null;
      while((line = br1.readLine()) != null) {
        if(line.trim().length() <= 0) {
          continue;
        }
        jc.parse(line);

        if(jc.confirmno == 0L) {
          continue;
        }

        // Only buys of the same card as the collected sells are considered.
        boolean valid = card.equals(jc.cardid);
        if(valid) {
          if(xchgmkt != null) {
            valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid) {
              String reftype = jc.referno.substring(0,2);

              if("BU".equals(reftype)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                  // A buy is paired with every sell of that date that shares its confirmation
                  // number, so repeated numbers give several matches.
                  int jsz = jlist.sell.size();
                  for(int j=0;j<jsz;j++) {
                    JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                    if(js != null && js.confirmno == jc.confirmno) {
                      java.util.List mlist = (java.util.List)match.get(trxdate);
                      if(mlist == null) {
                        mlist = new java.util.ArrayList();
                        match.put(trxdate,mlist);
                      }
                      mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid),js));
                    }
                  }
                }
              } // BUY
            } // valid
            continue;
          }

          // ALL FILTER, filter based on KYCTYPES and CUSTTYPE only
          valid = true;
          if(custtype != null && custtype.length() > 0) {
            valid = valid && util.isInset(jc.custtype,custtype);
          }

          if(KYCTYPES != null && KYCTYPES.length() > 0) {
            valid = valid && util.isInset(jc.kyctype,KYCTYPES);
          }

          if(valid) {
            String reftype = jc.referno.substring(0,2);

            if("BU".equals(reftype)) {
              String transdate = jc.transdate.toString();
              if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                int jsz = jlist.sell.size();
                for(int j=0;j<jsz;j++) {
                  JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                  if(js != null && js.confirmno == jc.confirmno) {
                    // This list is a Vector here but an ArrayList in the other branch. Both are
                    // read back as java.util.List below.
                    Vector mlist = (Vector)match.get(trxdate);
                    if(mlist == null) {
                      mlist = new Vector();
                      match.put(trxdate,mlist);
                    }
                    mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid),js));
                  }
                }
              }
            } // BUY
          } // valid
        } // card
      } // while
    } // br1 != null
    }
    finally {
        try {
          if(br1 != null) {
            br1.close();
          }
        }
        catch(Exception e) {}
    }
      }
    }

    trxmap.clear();
    trxmap = null;

    BigDecimal result = ZERO;
    try {
      for(java.util.Iterator it = match.keySet().iterator();it.hasNext();) {
        String transdate = (String)it.next();
        java.util.List mlist = (java.util.List)match.get(transdate);
        if(mlist != null) {
          dumpMatch(mlist);
          Trace.info(this,new StringBuilder("match list size = ").append(mlist.size()).toString());
            int counter = mlist.size();
            if(counter > 0) {
              Trace.info(this,new StringBuilder("match count = ").append(counter).toString());
              result = result.add(new BigDecimal(counter));
              for(java.util.Iterator it1 = mlist.iterator();it1.hasNext();) {
                JmatchNotable jmat = (JmatchNotable)it1.next();
                if(jmat != null && person != null) {
                  // When the person owns the buy, the buy record is referenced with the sell's
                  // card as counterparty. Otherwise the sell record is referenced with the buy's
                  // card.
                  if(person.getIdentity().equals(jmat.buy.cardid)) {
                    ReferenceInterface ref = person.addReference("CARDMATCHEDCOUNT",new Reference(jmat.buy.recno,getTable(),null,jmat.sell.cardid));
                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                  else {
                    ReferenceInterface ref = person.addReference("CARDMATCHEDCOUNT",new Reference(jmat.sell.recno,getTable(),null,jmat.buy.cardid));
                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                }
              }
            }
          }
        }
    }
    finally {
    // This also runs when an exception ends the count, so the maps and the parser are released
    // on every path.
    match.clear();
    match = null;

    jc.clear();
    jc = null;
    }

    // The pairs of every date in the window are summed. Zero is cached when nothing matched, so
    // later calls return it from the cache instead of rescanning.
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams,result);
    }

    return result;
  }

   //COSTLOSSDAY(<period> ,  <date_expr>) 
    public BigDecimal getCOSTLOSSDAY(Map args, Map transientVar) throws Exception
    {
        // Sums net value minus cost over sell records ("SE" reference prefix) of one card whose
        // transaction date falls in the period. The result is null, not zero, when no record
        // matches or no reader is available.
        String command = "COSTLOSSDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        // A person's identity takes precedence over the card passed in transientVar.
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // summed net value minus cost of the sell transactions
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        // This is the cache key for the according value and references. It is built after unify so
        // it carries the bound arguments.
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";        
        // not always evaluate
        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            // On a cached hit, the references recorded by the earlier evaluation are reattached.
            // The caller then sees the same supporting records as after a fresh scan.
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        // If no period start can be derived, startdate stays "" and the lower date bound is open.
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());        
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype"); 
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			// A filter map from the expression replaces all three filters. A key missing from the
			// map sets that filter to null, which removes it.
			Map<String,String> map = exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  map.get("xchgmkt");        
				kyctype =  map.get("kyctype"); 
				custtype =  map.get("custtype");
			}
		}
        // The kyctype value is first looked up as a property key, so it may name a configured set.
        // If there is no such entry, the raw value is used as the set.
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null) try {				
			if (startdate == null ) startdate = "";		
			String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();			
			Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
			String line;
            // The card is converted to the form used in the journal lines before comparing. The
            // trace on the null-reader path logs the unconverted value.
            card = convert(card);			
            line = null;
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                // One JtradeContent is reused, and each parse overwrites the previous line's
                // fields.
                jc.parse(line);
				if (card.equals(jc.cardid)) {					
					// With no market filter, only custtype and kyctype are applied in the else
					// branch.
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
                           // only validate the referno SE
                           String reftype = jc.referno.substring(0,2);
                           if ("SE".equals(reftype)) {
                               String transdate = jc.transdate.toString();
                               // The dates are compared as strings, so the order is right only
                               // when both sides share a fixed-width year-month-day form.
                               // java.sql.Date.toString gives "yyyy-mm-dd". Both ends are
                               // inclusive. An empty start date means no lower bound, since every
                               // string compares at or after "".
                               if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                   BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
                                   BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
                                   // This is a running sum. For example, a sell with net 1000 and
                                   // cost 1200 gives -200, and a later one with net 500 and cost
                                   // 400 brings it to -100.
                                   result = (result == null ? ZERO : result).add(netvalue.subtract(costliness));
                                   // here if person != null, then store the references
                                   if (person != null) {
                                       // add reference (as last) ...
                                       ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                       if (!this.isAlwaysEvaluated()) {
                                           person.addAccordingReference(commandWithParams, ref);
                                       }
                                   }
                               }                            
                           } 
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype , KYCTYPES);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
							if ("SE".equals(reftype)) {
								String transdate = jc.transdate.toString();
								if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
									BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
									BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
									result = (result == null ? ZERO : result).add(netvalue.subtract(costliness));
									// here if person != null, then store the references
									if (person != null) {
										// add reference (as last) ...
										ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
										if (!this.isAlwaysEvaluated()) {
											person.addAccordingReference(commandWithParams, ref);
										}
									}
								}
							}
						}
					}
                } // end card equals
            } // end while
		} finally {
			// The reader is closed even when a line fails to parse.
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
        if (!this.isAlwaysEvaluated()) {
            // A null result is stored as well, but getAccordingWith returning null counts as a
            // miss, so the next call rescans.
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }

   /**
   * Returns the number of days on which buy activities occurred during a period of date
   * COUNTBUYDAY(<period> , <date_expr> )
   */    
    public BigDecimal getCOUNTBUYDAY(Map args, Map transientVar) throws Exception
    {
        // Counts the distinct transaction dates in the period that have at least one buy record
        // for the card.
        String command = "COUNTBUYDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // number of days with buy activity
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";

        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype");  
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			Map<String,String> map = exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  map.get("xchgmkt");        
				kyctype =  map.get("kyctype"); 
                custtype =  map.get("custtype");
			}
		}
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;				
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null) try {
            // The buy prefixes come from the BUY property and default to "BU". They are matched
            // with isInset against the two-character reference prefix, so several codes may be
            // listed.
            String BUY = getProperties() == null ? null : (String) getProperties().get("BUY");
            BUY = (BUY == null) ? "BU" : BUY;
            // The map is keyed by date, so several buys on one day count once. For example, buys
            // on 5 and 5 and 7 of a month give 2.
            Hashtable<String,String> hat = new Hashtable<String,String>();   // distinct transaction dates
            if (startdate == null ) startdate = "";
            // calculate and check date
            String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();            
            Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
            String line;
            card = convert(card);			
            line = null;
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                jc.parse(line);
				if (card.equals(jc.cardid)) {
					// The date is read for every record of the card, before the filters, so each
					// line must carry a transaction date.
					String transdate = jc.transdate.toString();
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
                            if (util.isInset(reftype,BUY)) {
                                if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                    hat.put(transdate, transdate);
                                    // here if person != null, then store the references
                                    if (person != null) {
                                        // add reference (as last) ...
                                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable()));
                                        if (!this.isAlwaysEvaluated()) {
                                            person.addAccordingReference(commandWithParams, ref);
                                        }
                                    }
                                }                            
							}
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype , KYCTYPES);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
                            if (util.isInset(reftype,BUY)) {
                                if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                    hat.put(transdate, transdate);                                    
                                    // here if person != null, then store the references
                                    if (person != null) {
                                        // add reference (as last) ...
                                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable()));
                                        if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                    }
                                }                            
							}
						}
					}
                } // end card equals
            } // end while
			// The result is set only when a reader exists. It is zero when nothing matches and
			// null when there is no reader.
			result = new BigDecimal(hat.size());
			hat.clear(); hat = null;
		} finally {
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
        if (!this.isAlwaysEvaluated()) {
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }

   /**
   * Returns the number of days on which loss activities occurred during a period of date
   * COUNTLOSSDAY(<period> , <date_expr> )
   */    
    public BigDecimal getCOUNTLOSSDAY(Map args, Map transientVar) throws Exception
    {
        // Counts the distinct dates in the period with at least one sell whose net value is below
        // cost.
        String command = "COUNTLOSSDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // number of days with loss-making sells
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";        
        // not always evaluate
        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype"); 
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			Map<String,String> map = exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  map.get("xchgmkt");        
				kyctype =  map.get("kyctype"); 
				custtype =  map.get("custtype");
			}
		}
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		// This is declared outside the try so the count can be read after the reader is closed. It
		// stays null when there is no reader, and the result then stays null.
		Hashtable<String,BigInteger> datehat = null;
        if (br != null) try {
			datehat = new Hashtable<String,BigInteger>();
			if (startdate == null ) startdate = "";		

			String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();
			Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
			String line;
            card = convert(card);			
            line = null;
			BigInteger zero = new BigInteger("0");
			BigInteger one = new BigInteger("1");			
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                jc.parse(line);
				if (card.equals(jc.cardid)) {					
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
                           // only validate the referno SE
                           String reftype = jc.referno.substring(0,2);
                           if ("SE".equals(reftype)) {
								// calculate the loss/gains as to transaction
                        BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
                        // A sell counts as a loss only when net is strictly below cost, so
                        // break-even sells are not counted.
                        BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
                        // if loss, then count it on its date
          				if (netvalue.compareTo(costliness) < 0) {
                            String transdate = jc.transdate.toString();
                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                // Per-date counts are kept so the debug trace shows them. Only the
                                // number of dates becomes the result.
                                BigInteger counter = datehat.get(transdate);
                                if (counter == null) counter= zero;
                                datehat.put(transdate, counter.add(one));
                                // here if person != null, then store the references
                                if (person != null) {
                                    // add reference (as last) ...
                                    ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                    if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
                            }
						} 
                       }
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype , KYCTYPES);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
							if ("SE".equals(reftype)) {
								// calculate the loss/gains as to transaction
        					   BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
        					   BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
        					   // if loss, then count it on its date
        					   if (netvalue.compareTo(costliness) < 0) {
        						String transdate = jc.transdate.toString();
        						if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
        						BigInteger counter = datehat.get(transdate);
        						if (counter == null) counter= zero;
        						datehat.put(transdate, counter.add(one));
                                // here if person != null, then store the references
                                if (person != null) {
                                    // add reference (as last) ...
                                    ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                    if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
        					}
        					}
							}
						}
					}
                } // end card equals
            } // end while
		} finally {
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
		Trace.debug(this,command+", " + datehat);
		if (datehat != null) {
		    // For example, losses on two sells one day and one sell the next give 2.
		    result = new BigDecimal(datehat.size());
			datehat.clear();
		}
		datehat = null;
        if (!this.isAlwaysEvaluated()) {
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }

	/**
	 * Counts the card's sales in the period whose net value is below cost. transientVar must be
	 * non-null. Returns null, not zero, when no sale matches or no reader is available for the
	 * card.
	 */
	public BigDecimal getCOUNTLOSSTRX(Map args, Map transientVar) throws Exception{
		String command = "COUNTLOSSTRX";
		Trace.info(this, "COUNTLOSSTRX args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		// The person's identity takes precedence over the card in transientVar.
		if(person != null) card = person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		
		// unify binds Period and TimeID from args. If either is missing, evaluation stops.
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
		// A result cached under the command plus its arguments is reused together with its
		// references, and the journal is not read again. A cached null does not pass the avalue !=
		// null check, so it is recomputed.
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null){
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = exp.getFilter(command);
			if(map != null){
				// A filter from the expression replaces all three values. A key missing from the
				// map clears that filter even if transientVar supplied it.
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// kyctype may name a property that holds the actual list of KYC types. Otherwise the value
		// is used as the list itself.
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				String line = null;
				if(startdate == null) startdate = "";
				// The end of the window comes from the current date and TimeID, and the start
				// comes from PERIOD_OF. Because the start may be null, startdate keeps "" as its
				// fallback.
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				// The reader was opened with the raw card id, but journal lines are matched
				// against the converted form.
				card = convert(card);
				while((line = br.readLine()) != null){
					
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){	
						// Without xchgmkt, only custtype and the KYC filter apply to the lines.
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							if(valid){
								// referno must be at least two characters long, or substring
								// throws and ends the scan.
								String reftype  = jc.referno.substring(0,2);				
								if("SE".equals(reftype)){
									// A missing value counts as zero. For example, a sale with
									// cost 100 and no net value counts as a loss.
									BigDecimal netvalue = jc.netvalue == null ? ZERO:jc.netvalue;
									BigDecimal costliness = jc.costliness == null ? ZERO:jc.costliness;
									// a sale whose net value is below its cost counts as a loss
									if(netvalue.compareTo(costliness) < 0){
										String transdate = jc.transdate.toString();
										// java.sql.Date.toString() gives yyyy-mm-dd, so string
										// order matches date order. Both bounds are inclusive. An
										// empty startdate lets every date pass the lower bound.
										if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
											result = (result == null ?  ZERO : result).add(ONE);
											if(person != null){
												// Each reference carries the running count, so the
												// third loss found is recorded with 3.
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}//end if
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if("SE".equals(reftype)){
									BigDecimal netvalue = jc.netvalue == null ? ZERO:jc.netvalue;
									BigDecimal costliness = jc.costliness == null ? ZERO:jc.costliness;
									if(netvalue.compareTo(costliness) < 0){
										String transdate = jc.transdate.toString();
										if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
											result = (result == null ?  ZERO : result).add(ONE);
											if(person != null){
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}//end if
							}
						}
					}//end if
				}//end while
			}finally{
				// The reader is closed even when parsing fails. In that case the cache is not
				// updated.
				br.close();
			}
		}
		jc.clear();
		jc = null;
		// This stores null as well when nothing matched, so the next call scans the journal again.
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
			
		return result;	
	}

	/**
	 * Counts the distinct dates on which the card had a sell record in the period. The result is 0
	 * when the journal has no match and null when no reader is available.
	 */
	public BigDecimal getCOUNTSELLDAY(Map args, Map transientVar) throws Exception{
		String command = "COUNTSELLDAY";
		Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command + "("+Period.toString()+","+TimeID.toString()+")";
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = exp.getFilter(command);
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				// SELL may list several two-character reference prefixes. It defaults to "SE".
				String SELL = (String)(getProperties() == null ? null:getProperties().get("SELL"));
				if(SELL == null) SELL = "SE";
				// distinct trade dates, so each day counts once
				Hashtable hat = new Hashtable();
				String line = null;
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				card = convert(card);
				while((line = br.readLine()) != null){			
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){
						String transdate = jc.transdate.toString();
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if(util.isInset(reftype, SELL) && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
									// Keying by date counts each day once, but every matching
									// record still adds a reference. For example, three sells on
									// one day give 3 references and a count of 1.
									hat.put(transdate, transdate);
									if(person != null){
										ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
								}//end if
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if(util.isInset(reftype, SELL) && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
									hat.put(transdate, transdate);
									if(person != null){
										ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
								}//end if
							}
						}
					}//end if
				}//end while
				result = new BigDecimal(hat.size());	
				hat.clear();
				hat = null;
			}finally{
				br.close();
			}
		}	
		jc.clear();
		jc = null;
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
			
		return result;	
	}
	
	/**
	 * Counts the distinct dates with any record for the card in the period, whatever the reference
	 * type. The result is 0 when the journal has no match and null when no reader is available.
	 */
	public BigDecimal getCOUNTTRADEDAY(Map args, Map transientVar) throws Exception{
		String command = "COUNTTRADEDAY";
		Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command + "("+Period.toString()+","+TimeID.toString()+")";
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = exp.getFilter(command);
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				Hashtable hat = new Hashtable();
				String line = null;
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				card = convert(card);
				while((line = br.readLine()) != null){			
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){
						String transdate = jc.transdate.toString();
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							// Unlike the other counts, the date window here is tested together
							// with the filters, and every record in it is kept.
							if(valid && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
								hat.put(transdate, transdate);
								if(person != null){
									ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable()));
									if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							if(valid && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
								hat.put(transdate, transdate);
								if(person != null){
									ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable()));
									if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}
					}//end if
				}//end while
				result = new BigDecimal(hat.size());	
				hat.clear();
				hat = null;
			}finally{
				br.close();
			}
		}
			
		jc.clear();
		jc = null;
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
		
		return result;
	}

	/**
	 *	This method get DEALCONFIRMINCARD status
	 *	@param args terms vector
	 *  @return true of false
	 * @throws Exception 
	 */
	public Boolean getDEALCONFIRMINCARD(Map args, Map transient_var) throws Exception
	{
		String command = "DEALCONFIRMINCARD";
		Trace.info(this, command+" args : "+args+", person="+(transient_var == null ? null : transient_var.get("person")));
		String card = (String)transient_var.get("card");
		PersonalInterface person = (PersonalInterface)transient_var.get("person");
		if (person != null)
		{
			// The identity of the person takes precedence over any card passed in transient_var.
			card = person.getIdentity();
		}
		
		if (card == null) throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get("DEALCONFIRMINCARD");
		if (struct == null) throw new MonitorException("DEALCONFIRMINCARD structure not found");
		
		String startdate = "";
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");
		String params = VerifyDays.toString()+","+MatchCount.toString();
		
		struct.unify(args, new Variable[] {VerifyDays, MatchCount});
		if (VerifyDays.getObject() == null || MatchCount.getObject() == null) throw new MonitorException(command+"("+params+") null error, parameter name could not be found");

		// The cache key carries both parameter values, so the same person checked with different
		// thresholds gets separate cached answers.
		String commandWithParams = command+"("+VerifyDays.toString()+","+MatchCount.toString()+")";
		if (!isAlwaysEvaluated() && person != null)
		{
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
			if (avalue != null)
			{
				// A cached answer also re-attaches the references saved when it was first
				// computed.
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue; // use according	
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),"D",getDate());
		if (date != null) startdate = date.toString();
		// A MatchCount that is not an integer throws NumberFormatException.
		int matchCount = Integer.parseInt(MatchCount.toString());
		String kyctype = (String)transient_var.get("kyctype");
		String xchgmkt = (String)transient_var.get("xchgmkt");
		String custtype = (String)transient_var.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transient_var.get("expression");
		if (exp != null)
		{
			// A filter from the expression replaces all three values, including setting to null
			// any that the filter map lacks.
			Map map = exp.getFilter(command);
			if (map != null)
			{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// The kyc type is looked up in the monitor properties to get a set of kyc types. Without a
		// mapping, the raw kyc type is used as the set.
		String KYCTYPES = this.getProperties() == null ? null : (kyctype == null ? null : (String)this.getProperties().get(kyctype));
		if (KYCTYPES == null) KYCTYPES = kyctype; // wildcast into confirm check
		
		String enddate = getDate().toString();
		/**
		 * map's key is trade date
		 * 	
		 * 1. collect sell confirmations per trade date
		 * 2. compare confirm no and card with buy confirmations of that trade date
		 */
		Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();// trading date, journal list
		
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try
		{
			if (br != null)
			{
				// A null result from PERIOD_OF leaves the start date empty, and every date string
				// compares at or after "", so there is then no lower bound on the window.
				if (startdate == null) startdate = "";
				Trace.info(this, command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The journal reader was opened with the raw card id before this line. The
				// converted form is what journal lines are compared against from here on.
				card = this.convert(card);

				String line = null;
				while ((line = br.readLine()) != null)
				{
					if (line.trim().length() > 0)
					{
						jc.parse(line);
						// A confirm number of 0 marks a line with no confirmation, and lines from
						// other cards are dropped.
						if (jc.confirmno == 0 || !card.equals(jc.cardid)) continue;
						
						// With a market set, the line's market must be in it. Customer type and
						// kyc checks apply only when their sets are non-empty.
						if (xchgmkt != null) // filter exchange market
						{
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if (valid) // trading type
							{
								// The first two characters of the reference number give the side:
								// "SE" is a sell, "BU" is a buy. A reference number shorter than
								// two characters throws here.
								String reftype = jc.referno.substring(0, 2);
								if ("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									// Dates are compared as java.sql.Date strings in yyyy-mm-dd
									// form, where text order equals calendar order; both ends of
									// the window are inclusive.
									if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if (jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if (jlist == null)
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											
											jlist.sell.addElement(new JtradeNotable(jc.cardid,
													jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
										}
									}
								}	
							}
						}
						else // normal mode
						{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if (valid) // trading type
							{
								String reftype = jc.referno.substring(0, 2);
								if ("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if (jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if (jlist == null)
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											
											jlist.sell.addElement(new JtradeNotable(jc.cardid,
													jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
										}
									}
								}	
							}
						}
					}
				}
			}
			else Trace.info(this, command+" Stream reader null '"+getTable()+"' : "+card);
		}
		finally
		{
			try {if (br != null) br.close();} catch (Exception ex) {}
		}
		
		Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();
		Iterator<String> it = trxmap.keySet().iterator();
		while (it.hasNext())
		{
			String trxdate = it.next();
			JlistNotable jlist = trxmap.get(trxdate);
			if (jlist != null)
			{
				Trace.info(this, "List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
				// Second pass: this reads the journal keyed by the trade date and looks for buy
				// confirmations of the same card whose confirm number equals a collected sell's.
				BufferedReader br1 = getBufferedReader(trxdate);
				try
				{
					if (br1 != null)
					{
						String line1 = null;
						while ((line1 = br1.readLine()) != null)
						{
							if (line1.trim().length() > 0)
							{
								jc.parse(line1);
								if (jc.confirmno == 0) continue;
								
								boolean valid = card.equals(jc.cardid);
								if (valid)
								{
									if (xchgmkt != null) // 必须包含此交易市场
									{
										valid = util.isInset(jc.xchgmkt, xchgmkt);
										if (custtype != null && custtype.length() > 0)
										{
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if (KYCTYPES != null && KYCTYPES.length() > 0)
										{
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if (valid) // trading type
										{
											String reftype = jc.referno.substring(0, 2);
											if ("BU".equals(reftype))
											{
												String transdate = jc.transdate.toString();
												if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
												{
													if (jc.ordertime != null)
													{
														// Every sell sharing the confirm number yields its
														// own pair, so one buy line can add several pairs to
														// the count.
														for (int j = 0; j < jlist.sell.size(); j++)
														{
															JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
															if (js != null && js.confirmno == jc.confirmno) // 代表一次交易
															{
																List<JmatchNotable> mlist = match.get(trxdate);
																if (mlist == null)
																{
																	mlist = new ArrayList<JmatchNotable>();
																	match.put(trxdate, mlist);
																}
																
																mlist.add(new JmatchNotable(
																		new JtradeNotable(jc.cardid,
																				jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid), js));
															}
														}
													}
												}
											}	
										}
									}
									else // normal mode
									{
										valid = true;
										if (custtype != null && custtype.length() > 0)
										{
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if (KYCTYPES != null && KYCTYPES.length() > 0)
										{
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if (valid) // trading type
										{
											String reftype = jc.referno.substring(0, 2);
											if ("BU".equals(reftype))
											{
												String transdate = jc.transdate.toString();
												if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
												{
													if (jc.ordertime != null)
													{
														for (int j = 0; j < jlist.sell.size(); j++)
														{
															JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
															if (js != null && js.confirmno == jc.confirmno) // 代表一次交易
															{
																Vector mlist = (Vector)match.get(trxdate);
																if (mlist == null)
																{
																	mlist = new Vector();
																	match.put(trxdate, mlist);
																}
																
																mlist.addElement(new JmatchNotable(
																		new JtradeNotable(jc.cardid,
																				jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid), js));
															}
														}
													}
												}
											}	
										}
									}
								}
							}
						}
					}
				}
				finally
				{
					try {if (br1 != null) br1.close();} catch (Exception ex) {}
				}
			}
		}
		
		trxmap.clear();
		trxmap = null;
		
		try
		{
			it = match.keySet().iterator();// 不同的日期按照同一张卡进行统计
			while (it.hasNext())
			{
				String transdate = it.next();
				List<JmatchNotable> mlist = match.get(transdate);
				if (mlist != null)
				{
					dumpMatch(mlist);
					
					Trace.info(this, "match list size = "+mlist.size());
					// The count is of matched pairs within one trade date, not summed across
					// dates. Every date key in match holds at least one pair, so a MatchCount of 1
					// or less turns any single match into TRUE.
					int counter = mlist.size(); // count是所有交易确认的笔数
					Trace.info(this, "match count <= counter ? "+matchCount+" <= "+counter);
					// Dates are visited in HashMap order, and the method returns at the first date
					// that reaches the count, so only that date's pairs are recorded as
					// references.
					if (counter >= matchCount)
					{
						Iterator i = mlist.iterator();
						while (i.hasNext())
						{
							JmatchNotable jmat = (JmatchNotable)i.next();
							if (jmat != null && person != null)
							{
								// The reference points at the record on the person's own side and
								// names the other side's card.
								if (person.getIdentity().equals(jmat.buy.cardid))
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
								else
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}

						if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.TRUE);
						return Boolean.TRUE;
					}
				}
			}
		}
		finally
		{
			// This block also runs after the TRUE return above, so the matches and the parsed
			// content are released on both paths.
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		
		// no trade date reached the match count
		if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.FALSE);
		return Boolean.FALSE;
	}

    //团伙交易监控: 在回溯天数(VerifyDays)内, 同一交易日同团队同成交编号的买卖匹配次数达到 MatchCount 即成立
    //可按 xchgmkt, kyctype, custtype 过滤交易记录
    public Boolean getDEALCONFIRMINTEAM(Map args, Map transientVar) throws Exception {
        // Returns TRUE when the rule holds and FALSE otherwise. Throws MonitorException when no
        // card, structure or parameters are found.
        String command = "DEALCONFIRMINTEAM";
        Trace.info(this, new StringBuilder("DEALCONFIRMINTEAM args : ").append(args).
                   append(", person=").append(transientVar == null?null:transientVar.get("person")).
                   toString());
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }
        Structure struct = StructureManager.get(command);
        if (struct == null) {
            throw new MonitorException(command + " structure not found");
        }
        String startdate = "";
        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");
        // Built before unify, so it names the variables themselves. It is used only in the error
        // message.
        String params = new StringBuilder().append(VerifyDays.toString()).
            append(",").append(MatchCount.toString()).toString();
        struct.unify(args, new Variable[]{VerifyDays, MatchCount});
        // If either parameter is missing from args, the method throws at the end instead of
        // returning false.
        if (VerifyDays.getObject() != null && MatchCount.getObject() != null) {
            String commandWithParams = new StringBuilder().append(command).append("(").
                append(VerifyDays.toString()).append(",").
                append(MatchCount.toString()).append(")").toString();
            // The cached result is keyed by the command with its parameter values, so calls with
            // another VerifyDays or MatchCount are evaluated separately. On a hit the cached
            // references are added again under the plain command name.
            if (!this.isAlwaysEvaluated() && (person != null)) {
                Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference(command,
                                        person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }
            // Start of the look-back window, VerifyDays days before the monitor date. If it cannot
            // be computed, startdate stays empty.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),
                "D", this.getDate());
            if (date != null) {
                startdate = date.toString();
            }
            // A MatchCount that is not an integer throws NumberFormatException here.
            int matchCount = Integer.parseInt(MatchCount.toString());
            String kyctype = (String) transientVar.get("kyctype");
            String xchgmkt = (String) transientVar.get("xchgmkt");
            String custtype = (String) transientVar.get("custtype");
            ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
            // When the expression has a filter for this command, all three filters are replaced by
            // its values. A null value there switches that filter off.
            if (exp != null) {
                Map map = exp.getFilter(command);
                if (map != null) {
                    xchgmkt = (String) map.get("xchgmkt");
                    kyctype = (String) map.get("kyctype");
                    custtype = (String) map.get("custtype");
                }
            }
            // kyctype is looked up in the monitor properties to get the set of KYC types. If there
            // is no mapping, the raw value is used as the set.
            String KYCTYPES = this.getProperties() == null ? null :
                (kyctype == null ? null :
                 (String) this.getProperties().get(kyctype));
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }
            String enddate = this.getDate().toString();
            Map trxmap = new HashMap();
            JtradeContent jc = new JtradeContent();
            // A null reader means there is no journal for this card. It is only logged, and the
            // result is false.
            BufferedReader br = this.getBufferedReader(card);
            try {
                if (br != null) {
                    if (startdate == null) {
                        startdate = "";
                    }
                    Trace.info(this, new StringBuilder(command).append(", current=").append(this.getDate()).
                               append(", start=").append(startdate).
                               append(", end=").
                               append (enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").
                               append(KYCTYPES).toString());
                    // The reader was opened with the raw card above. From here on card is in
                    // converted form for comparison with jc.cardid, so this must stay after
                    // getBufferedReader.
                    card = convert(card);
                    String line = null;
                    while ( (line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }
                        // jc is reused for every line, so anything kept past the next parse is
                        // copied into a new JtradeNotable.
                        jc.parse(line);
                        // Records with confirmno 0 cannot be paired and are skipped in both
                        // passes.
                        if (jc.confirmno == 0) {
                            continue;
                        }
                        if (!card.equals(jc.cardid)) {
                            continue;
                        }
                        // With xchgmkt null the market is not checked. An empty custtype or KYC
                        // set likewise means no filter on that field.
                        if (xchgmkt != null) {
                            boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                            if ( (custtype != null) && (custtype.length() > 0)) {
                                valid = valid && util.isInset(jc.custtype, custtype);
                            }
                            if ( (KYCTYPES != null) && (KYCTYPES.length() > 0)) {
                                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                            }
                            if (valid) {
                                String reftype = jc.referno.substring(0, 2);
                                if ("SE".equals(reftype)) {
                                    String transdate = jc.transdate.toString();
                                    // Dates are compared as strings. This works because
                                    // java.sql.Date.toString gives yyyy-mm-dd, so text order
                                    // equals date order. An empty startdate sorts before every
                                    // date, so the window then has no lower bound.
                                    if ( (transdate.compareTo(startdate) >= 0) &&
                                        (transdate.compareTo(enddate) <= 0) &&
                                        (jc.ordertime != null)) {
                                        /*交易记录加入队列*/
                                        JlistNotable jlist = (JlistNotable) trxmap.
                                            get(transdate);
                                        if (jlist == null) {
                                            jlist = new JlistNotable();
                                            trxmap.put(transdate, jlist);
                                        }
                                        // Only the sell list is filled. The SE records collected
                                        // here are later paired against BU records read by date.
                                        jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno,
                                            jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                    }
                                }
                            }
                        }
                        else {
                            boolean valid = true;
                            if ( (custtype != null) && (custtype.length() > 0)) {
                                valid = valid && util.isInset(jc.custtype, custtype);
                            }
                            if ( (KYCTYPES != null) && (KYCTYPES.length() > 0)) {
                                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                            }
                            if (valid) {
                                String reftype = jc.referno.substring(0, 2);
                                if ("SE".equals(reftype)) {
                                    String transdate = jc.transdate.toString();
                                    if ( (transdate.compareTo(startdate) >= 0) &&
                                        (transdate.compareTo(enddate) <= 0) &&
                                        (jc.ordertime != null)) {
                                        /*交易记录加入队列*/
                                        JlistNotable jlist = (JlistNotable) trxmap.
                                            get(transdate);
                                        if (jlist == null) {
                                            jlist = new JlistNotable();
                                            trxmap.put(transdate, jlist);
                                        }
                                        jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno,
                                            jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Trace.info(this, new StringBuilder(command).
                               append(" Stream reader null '").
                               append(this.getTable()).append("' : ").append(
                        card).toString());
                }
            }
            finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                }
                catch (Exception e) {}
            }
            Map match = new HashMap();
            Iterator it = trxmap.keySet().iterator();
            while (it.hasNext()) {
                String trxdate = (String) it.next();
                JlistNotable jlist = (JlistNotable) trxmap.get(trxdate);
                if (jlist != null) {
                    Trace.info(this,
                               new StringBuilder(
                                   "List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).
                               append(", trxdate=").append(trxdate).
                               append(", enddate=").append(enddate).
                               toString());
                    // The second pass opens the journal keyed by trade date rather than by card
                    // and never checks the card id, so a buy from any card counts when its
                    // confirmno and teamid match a sell collected for this card on that date.
                    BufferedReader br1 = this.getBufferedReader(trxdate);
                    try {
                        if (br1 != null) {
                            String line = null;
                            while ( (line = br1.readLine()) != null) {
                                if (line.trim().length() <= 0) {
                                    continue;
                                }
                                jc.parse(line);
                                if (jc.confirmno == 0) {
                                    continue;
                                }
                                boolean valid = true;
                                if (valid) {
                                    if (xchgmkt != null) {
                                        valid = util.isInset(jc.xchgmkt, xchgmkt);
                                        if ( (custtype != null) &&
                                            (custtype.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.custtype,
                                                             custtype);
                                        }
                                        if ( (KYCTYPES != null) &&
                                            (KYCTYPES.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.kyctype,
                                                             KYCTYPES);
                                        }
                                        if (valid) {
                                            String reftype = jc.referno.substring(0,
                                                2);
                                            if ("BU".equals(reftype)) {
                                                String transdate = jc.transdate.
                                                    toString();
                                                if ( (transdate.
                                                      compareTo(startdate) >= 0) &&
                                                    (transdate.
                                                     compareTo(enddate) <= 0) &&
                                                    (jc.ordertime != null) &&
                                                    (jc.teamid != null)) {
                                                    JtradeNotable js;
                                                    int jsz = jlist.sell.size();
                                                    int j = 0;
                                                    for (j = 0; j < jsz; j++) {
                                                        js = (JtradeNotable) jlist.sell.elementAt(j);
                                                        // Each matching sell adds its own pair, so one buy
                                                        // can count more than once. For example, sells
                                                        // (confirmno 7, team A) and (7, A) plus one buy (7,
                                                        // A) give a count of 2 for that date.
                                                        if (js != null &&
                                                            js.teamid != null &&
                                                            js.confirmno == jc.confirmno
                                                            && js.teamid.equals(jc.teamid)) {
                                                            /*交易记录加入队列*/
                                                            List mlist = (List)
                                                                match.
                                                                get(trxdate);
                                                            if (mlist == null) {
                                                                mlist = new ArrayList();
                                                                match.
                                                                    put(trxdate,
                                                                    mlist);
                                                            }
                                                            mlist.
                                                                add(new
                                                                JmatchNotable(
                                                                new JtradeNotable(
                                                                jc.cardid,
                                                                jc.confirmno,
                                                                jc.ordertime,
                                                                jc.recno,
                                                                jc.teamid,
                                                                jc.mktid),
                                                                js));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        valid = true;
                                        if ( (custtype != null) &&
                                            (custtype.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.custtype,
                                                             custtype);
                                        }
                                        if ( (KYCTYPES != null) &&
                                            (KYCTYPES.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.kyctype,
                                                             KYCTYPES);
                                        }
                                        if (valid) {
                                            String reftype = jc.referno.substring(0,
                                                2);
                                            if ("BU".equals(reftype)) {
                                                String transdate = jc.transdate.
                                                    toString();
                                                if ( (transdate.
                                                      compareTo(startdate) >= 0) &&
                                                    (transdate.
                                                     compareTo(enddate) <= 0) &&
                                                    (jc.ordertime != null) &&
                                                    (jc.teamid != null)) {
                                                    JtradeNotable js;
                                                    int jsz = jlist.sell.size();
                                                    for (int j = 0; j < jsz; j++) {
                                                        js = (JtradeNotable) jlist.sell.elementAt(j);
                                                        if (js != null &&
                                                            js.teamid != null &&
                                                            js.confirmno == jc.confirmno
                                                            && js.teamid.equals(jc.teamid)) {
                                                            Vector mlist = (Vector) match.get(trxdate);
                                                            if (mlist == null) {
                                                                mlist = new Vector();
                                                                match.
                                                                    put(trxdate,
                                                                    mlist);
                                                            }
                                                            mlist.
                                                                addElement(new JmatchNotable(
                                                                new JtradeNotable(
                                                                jc.cardid,
                                                                jc.confirmno,
                                                                jc.ordertime,
                                                                jc.recno,
                                                                jc.teamid,
                                                                jc.mktid),
                                                                js));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        try {
                            if (br1 != null) {
                                br1.close();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            // The sell lists are no longer needed once the pairs are in match.
            trxmap.clear();
            trxmap = null;
            try {
                Trace.info(this, new StringBuilder("match set : ").append(match.size()).toString());
                Iterator it1 = match.keySet().iterator();
                while (it1.hasNext()) {
                    String transdate = (String) it1.next();
                    List mlist = (List) match.get(transdate);
                    if (mlist != null) {
                        dumpMatch(mlist);
                        Trace.info(this, new StringBuilder("match list size = ").append(
                                           mlist.size()).toString());
                        int counter = mlist.size();
                        Trace.info(
                            this,
                            new StringBuilder("match count <= counter ? ").append(matchCount).
                                append(" <= ").append(counter).
                                toString());
                        // The threshold applies to each trade date on its own and is not summed
                        // over the window. With MatchCount 3 and 2 matches on each of two days,
                        // the result is false.
                        if (counter >= matchCount) {
                            Iterator mit = mlist.iterator();
                            while (mit.hasNext()) {
                                JmatchNotable jmat = (JmatchNotable) mit.next();
                                if ( (jmat != null) && (person != null)) {
                                    // The reference points at the record on the person's own side
                                    // and carries the counterparty's card. A person who is not the
                                    // buyer is taken to be the seller.
                                    if (person.getIdentity().equals(jmat.buy.cardid)) {
                                        ReferenceInterface ref = person.addReference(command,new Reference( jmat.buy.recno,this.getTable(),null,jmat.sell.cardid));
                                        if (!isAlwaysEvaluated()) {
                                            person.addAccordingReference(
                                                commandWithParams, ref);
                                        }
                                    }
                                    else {
                                        ReferenceInterface ref = person.addReference(command,new Reference(jmat.sell.
                                            recno,this.getTable(),null,jmat.buy.
                                            cardid));
                                        if (!isAlwaysEvaluated()) {
                                            person.addAccordingReference(
                                                commandWithParams, ref);
                                        }
                                    }
                                }
                            }
                            if (!this.isAlwaysEvaluated() && (person != null)) {
                                person.setAccordingTo(commandWithParams, Boolean.TRUE);
                            }
                            // Returns on the first date that reaches the threshold. HashMap order
                            // is unspecified, so which date's pairs get recorded as references is
                            // not fixed.
                            return Boolean.TRUE;
                        }
                    }
                }
            }
            finally {
                // This also runs on the true return, so match and jc cannot be used afterwards.
                match.clear();
                match = null;

                jc.clear();
                jc = null;
            }
            // A negative result is cached too, so later calls with the same parameters return
            // false without reading the journal again.
            if (!this.isAlwaysEvaluated() && (person != null)) {
                person.setAccordingTo(commandWithParams, Boolean.FALSE);
            }
            return Boolean.FALSE;
        }
        throw new MonitorException(new StringBuilder(command).append("(").append(
            params).append(") null error, parameter name could not be found").
                                   toString());
    }

    /**
     * Method name : DEALCONFIRMINTRADER
     * Purpose     : Matches the card's sell trades against buy trades with the same
     *               confirmation number and market id within the verify period
     * Return      : TRUE when a day has at least MatchCount matches, otherwise FALSE
     * Usage       : DEALCONFIRMINTRADER(VerifyDays, MatchCount)
     */
    public Boolean getDEALCONFIRMINTRADER(Map args, Map transientVar)
            throws Exception {

        String command = "DEALCONFIRMINTRADER";

        Trace.info(this, new StringBuilder(command)
                .append(" args : ")
                .append(args)
                .append(", person=")
                .append(transientVar == null ? null : transientVar.get("person"))
                .toString());

        // transientVar must not be null from here on; only the trace above allows for null. A
        // person's identity takes precedence over the card entry.
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get(command);
        if (struct == null) {
            throw new MonitorException(new StringBuilder(command)
                    .append(" structure not found")
                    .toString());
        }

        String startdate = "";

        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");

        String params = new StringBuilder(VerifyDays.toString())
                .append(",")
                .append(MatchCount.toString())
                .toString();

        // Binds the call arguments to VerifyDays and MatchCount. If either stays unbound, the
        // check below throws.
        struct.unify(args, new Variable[]{VerifyDays, MatchCount});

        if (VerifyDays.getObject() == null
                || MatchCount.getObject() == null) {

            throw new MonitorException(new StringBuilder(command)
                    .append("(")
                    .append(params)
                    .append(") null error, parameter name could not be found")
                    .toString());
        }

        // Key for the per-person cached result and references. For example, VerifyDays 30 and
        // MatchCount 2 give "DEALCONFIRMINTRADER(30,2)".
        String commandWithParams = new StringBuilder(command)
                .append("(")
                .append(VerifyDays.toString())
                .append(",")
                .append(MatchCount.toString())
                .append(")")
                .toString();

        // On a cache hit, the stored references are attached again under the plain command name,
        // so a cached answer carries the same references as a fresh one.
        if (isAlwaysEvaluated() == false
                && person != null) {

            Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
            if (avalue != null) {

                person.addReference(command,
                        person.getAccordingReferences(commandWithParams));

                return avalue;
            }
        }

        // Start of the window is VerifyDays days back from getDate(). If this is null, startdate
        // stays "", which sorts before every date string, so there is no lower bound.
        java.sql.Date date = FunctionMonitor.PERIOD_OF(
                VerifyDays.toString(),
                "D",
                getDate());

        if (date != null) {
            startdate = date.toString();
        }

        // MatchCount must be integer text, or NumberFormatException propagates.
        int matchCount = Integer.parseInt(MatchCount.toString());

        String kyctype = (String) transientVar.get("kyctype");
        String xchgmkt = (String) transientVar.get("xchgmkt");
        String custtype = (String) transientVar.get("custtype");

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");

        // An expression filter replaces all three values. Keys missing from the map become null,
        // which drops that restriction.
        if (exp != null) {

            Map map = exp.getFilter(command);
            if (map != null) {

                xchgmkt = (String) map.get("xchgmkt");
                kyctype = (String) map.get("kyctype");
                custtype = (String) map.get("custtype");
            }
        }

        // kyctype is first looked up as a property key naming a set. If there is no such entry, it
        // is used as the set itself.
        String KYCTYPES = getProperties() == null ? null
                : (kyctype == null ? null
                        : (String) getProperties().get(kyctype));

        if (KYCTYPES == null) {
            KYCTYPES = kyctype;
        }

        String enddate = getDate().toString();

        Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();
        JtradeContent jc = new JtradeContent();

        // First pass: the card's own journal collects the sell side.
        BufferedReader br = getBufferedReader(card);
        try {

            if (br != null) {

                if (startdate == null) {
                    startdate = "";
                }

                Trace.info(this, new StringBuilder(command)
                        .append(", current=")
                        .append(getDate())
                        .append(", start=")
                        .append(startdate)
                        .append(", end=")
                        .append(enddate)
                        .append(", xchgmkt=")
                        .append(xchgmkt)
                        .append(", kyctypes=")
                        .append(KYCTYPES)
                        .toString());

                // Lines are compared with the converted card form, not the raw identity.
                card = convert(card);

                String line = null;
                while ((line = br.readLine()) != null) {

                    if (line.trim().length() <= 0) {
                        continue;
                    }

                    // jc is reused for every line and in both passes, so each parse overwrites the
                    // previous fields. Lines that parse to confirmation number 0 are skipped.
                    jc.parse(line);
                    if (jc.confirmno == 0L) {
                        continue;
                    }

                    if (card.equals(jc.cardid) == false) {
                        continue;
                    }

                    // The two branches differ only in whether the exchange market is restricted.
                    // An empty custtype or KYCTYPES applies no filter.
                    if (xchgmkt != null) {

                        boolean valid = util.isInset(jc.xchgmkt, xchgmkt);

                        if (custtype != null
                                && custtype.length() > 0) {
                            valid = valid && util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null
                                && KYCTYPES.length() > 0) {
                            valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                        }

                        if (valid) {

                            // referno must have at least two characters, or substring throws. The
                            // prefix decides buy or sell side.
                            String reftype = jc.referno.substring(0, 2);

                            if ("SE".equals(reftype)) {

                                String transdate = jc.transdate.toString();
                                // java.sql.Date.toString gives yyyy-mm-dd, so string order equals
                                // date order. Both window ends are inclusive, and trades without
                                // ordertime are ignored.
                                if (transdate.compareTo(startdate) >= 0
                                        && transdate.compareTo(enddate) <= 0
                                        && jc.ordertime != null) {

                                    // Grouping by date lets the second pass open exactly one
                                    // journal per date that has sells.
                                    JlistNotable jlist = trxmap.get(transdate);
                                    if (jlist == null) {
                                        jlist = new JlistNotable();
                                        trxmap.put(transdate, jlist);
                                    }

                                    jlist.sell.addElement(new JtradeNotable(jc.cardid,
                                            jc.confirmno,
                                            jc.ordertime,
                                            jc.recno,
                                            jc.teamid,
                                            jc.mktid));
                                }
                            }
                        }
                    } else {

                        boolean valid = true;

                        if (custtype != null
                                && custtype.length() > 0) {
                            valid = valid && util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null
                                && KYCTYPES.length() > 0) {
                            valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                        }

                        if (valid) {

                            String reftype = jc.referno.substring(0, 2);

                            if ("SE".equals(reftype)) {

                                String transdate = jc.transdate.toString();
                                if (transdate.compareTo(startdate) >= 0
                                        && transdate.compareTo(enddate) <= 0
                                        && jc.ordertime != null) {

                                    JlistNotable jlist = trxmap.get(transdate);
                                    if (jlist == null) {
                                        jlist = new JlistNotable();
                                        trxmap.put(transdate, jlist);
                                    }

                                    jlist.sell.addElement(new JtradeNotable(jc.cardid,
                                            jc.confirmno,
                                            jc.ordertime,
                                            jc.recno,
                                            jc.teamid,
                                            jc.mktid));
                                }
                            }
                        }
                    }
                }
            } else {

                Trace.info(this, new StringBuilder(command)
                        .append(" Stream reader null '")
                        .append(getTable())
                        .append("' : ")
                        .append(card)
                        .toString());
            }
        } finally {

            // Errors on close are swallowed so they cannot replace the result or an earlier
            // exception.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {

            }
        }

        // Matches per trade date; only dates with at least one pair get an entry.
        Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();

        Iterator<String> it = trxmap.keySet().iterator();
        while (it.hasNext()) {

            String trxdate = it.next();
            JlistNotable jlist = trxmap.get(trxdate);

            if (jlist != null) {

                Trace.info(this, new StringBuilder("List size buy=")
                        .append(jlist.buy.size())
                        .append(", sell=")
                        .append(jlist.sell.size())
                        .append(", trxdate=")
                        .append(trxdate)
                        .append(", enddate=")
                        .append(enddate)
                        .toString());

                // Second pass: the date journal is not filtered by card, so buys from any card can
                // match the card's sells.
                BufferedReader br1 = getBufferedReader(trxdate);
                try {

                    if (br1 != null) {
                        String line = null;
                        while ((line = br1.readLine()) != null) {

                            if (line.trim().length() <= 0) {
                                continue;
                            }

                            jc.parse(line);
                            if (jc.confirmno == 0L) {
                                continue;
                            }

                            boolean valid = true;

                            if (valid) {

                                if (xchgmkt != null) {

                                    valid = util.isInset(jc.xchgmkt, xchgmkt);

                                    if (custtype != null
                                            && custtype.length() > 0) {
                                        valid = valid && util.isInset(jc.custtype, custtype);
                                    }
                                    if (KYCTYPES != null
                                            && KYCTYPES.length() > 0) {
                                        valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                    }

                                    if (valid) {

                                        String reftype = jc.referno.substring(0, 2);

                                        // Buys additionally need a market id, because it is
                                        // compared with equals against the sell's.
                                        if ("BU".equals(reftype)) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0
                                                    && transdate.compareTo(enddate) <= 0
                                                    && jc.ordertime != null
                                                    && jc.mktid != null) {

                                                // Every buy is compared with every sell of the same
                                                // date. A buy that fits two sells adds two pairs, so
                                                // the count is of pairs, not of distinct trades.
                                                int jsz = jlist.sell.size();
                                                for (int j = 0; j < jsz; j++) {

                                                    JtradeNotable js = (JtradeNotable) jlist.sell.elementAt(j);
                                                    if (js != null
                                                            && js.mktid != null
                                                            && js.confirmno == jc.confirmno
                                                            && js.mktid.equals(jc.mktid)) {

                                                        List<JmatchNotable> mlist = match.get(trxdate);
                                                        if (mlist == null) {

                                                            mlist = new ArrayList<JmatchNotable>();
                                                            match.put(trxdate, mlist);
                                                        }

                                                        mlist.add(new JmatchNotable(
                                                                new JtradeNotable(jc.cardid,
                                                                        jc.confirmno,
                                                                        jc.ordertime,
                                                                        jc.recno,
                                                                        jc.teamid,
                                                                        jc.mktid), js));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    valid = true;

                                    if (custtype != null
                                            && custtype.length() > 0) {
                                        valid = valid && util.isInset(jc.custtype, custtype);
                                    }
                                    if (KYCTYPES != null
                                            && KYCTYPES.length() > 0) {
                                        valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                    }

                                    if (valid) {

                                        String reftype = jc.referno.substring(0, 2);

                                        if ("BU".equals(reftype)) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0
                                                    && transdate.compareTo(enddate) <= 0
                                                    && jc.ordertime != null
                                                    && jc.mktid != null) {

                                                int jsz = jlist.sell.size();
                                                for (int j = 0; j < jsz; j++) {

                                                    JtradeNotable js = (JtradeNotable) jlist.sell.elementAt(j);
                                                    if (js != null
                                                            && js.mktid != null
                                                            && js.confirmno == jc.confirmno
                                                            && js.mktid.equals(jc.mktid)) {

                                                        // Same bucket as the other branch; here the list is
                                                        // created as a Vector.
                                                        Vector mlist = (Vector) match.get(trxdate);
                                                        if (mlist == null) {

                                                            mlist = new Vector();
                                                            match.put(trxdate, mlist);
                                                        }

                                                        mlist.addElement(new JmatchNotable(
                                                                new JtradeNotable(jc.cardid,
                                                                        jc.confirmno,
                                                                        jc.ordertime,
                                                                        jc.recno,
                                                                        jc.teamid,
                                                                        jc.mktid), js));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {

                    try {
                        if (br1 != null) {
                            br1.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        // The sell buckets are no longer needed once all pairs are built.
        trxmap.clear();
        trxmap = null;

        try {

            // HashMap order is unspecified. The first date that reaches the threshold decides
            // TRUE, and references are recorded only for that date's pairs.
            Iterator<String> it1 = match.keySet().iterator();
            while (it1.hasNext()) {
                //check each of date
                String transdate = it1.next();
                List<JmatchNotable> mlist = match.get(transdate);

                if (mlist != null) {

                    dumpMatch(mlist);

                    Trace.info(this, new StringBuilder("match list size = ")
                            .append(mlist.size())
                            .toString());

                    //the day counts when its number of matches reaches MatchCount
                    int counter = mlist.size();
                    Trace.info(this, new StringBuilder("match count <= counter ? ")
                            .append(matchCount)
                            .append(" <= ")
                            .append(counter)
                            .toString());

                    // The threshold is inclusive: MatchCount 3 accepts a date with exactly 3
                    // pairs. A MatchCount of 1 or less accepts any date with a pair.
                    if (counter >= matchCount) {

                        for (JmatchNotable jmat : mlist) {

                            if (jmat != null && person != null) {

                                // When the buy belongs to the person, the buy record is referenced
                                // with the seller's card. Otherwise the sell record is referenced
                                // with the buyer's card.
                                if (person.getIdentity().equals(jmat.buy.cardid)) {

                                    ReferenceInterface ref = person.addReference(command, new Reference(
                                            jmat.buy.recno,
                                            getTable(),
                                            null, jmat.sell.cardid));
                                    // References are also stored under the parameterised key so a
                                    // later cache hit can restore them.
                                    if (isAlwaysEvaluated() == false) {
                                        person.addAccordingReference(commandWithParams, ref);
                                    }

                                } else {

                                    ReferenceInterface ref = person.addReference(command, new Reference(
                                            jmat.sell.recno,
                                            getTable(),
                                            null, jmat.buy.cardid));
                                    if (isAlwaysEvaluated() == false) {
                                        person.addAccordingReference(commandWithParams, ref);
                                    }
                                }
                            }
                        }

                        // TRUE is cached for this parameter set unless evaluation is forced every
                        // time.
                        if (isAlwaysEvaluated() == false
                                && person != null) {
                            person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        }

                        return Boolean.TRUE;
                    }
                }
            }

        } finally {

            // Runs on the early TRUE return as well, so the match map and parser state are always
            // released.
            match.clear();
            match = null;

            jc.clear();
            jc = null;
        }

        // FALSE is cached when no date reaches the threshold, including when the card journal
        // could not be opened.
        if (isAlwaysEvaluated() == false
                && person != null) {
            person.setAccordingTo(commandWithParams, Boolean.FALSE);
        }

        return Boolean.FALSE;
    }

    public String[] getFunctions() {
        return FUNCTIONS;
    }

    public String getLogFile() {
        return logfile;
    }

	// MATCHEDCARDCOUNT(Operator, VerifyDays, MatchCount): per transaction date, pairs the card's sell
	// confirmations with buy confirmations of the same confirm number and compares the pair count
	public Boolean getMATCHEDCARDCOUNT(Map args, Map transientVar) throws Exception
	{
		final String command = "MATCHEDCARDCOUNT";
		Trace.info(this, "MATCHEDCARDCOUNT args : "+args+", person="+(transientVar==null? null: transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if(person != null)
		{
			// When a person is given, its identity takes the place of any card in transientVar.
			card = person.getIdentity();
		}
		if(card == null)
		{
			throw new MonitorException("Card id not specified");
		}
		Structure struct = StructureManager.get(command);
		if(struct == null)
		{
			throw new MonitorException(command+" structure not found");
		}
		String startdate = "";
		Variable Operator = new Variable("Operator");
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");
		String params = Operator.toString()+","+VerifyDays.toString()+","+MatchCount.toString();
		struct.unify(args, new Variable[] {Operator, VerifyDays, MatchCount});
		if(Operator.getObject() == null || VerifyDays.getObject() == null || MatchCount.getObject() == null)
		{
			throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
		}
		final String commandWithParams = command+"("+Operator.toString()+","+VerifyDays.toString()+","+MatchCount.toString()+")";
		// A cached outcome for the same command and parameters is reused, and its stored
		// references are re-attached, so the cached path leaves the person with the same
		// references as a full evaluation.
		if(!isAlwaysEvaluated() && (person != null))
		{
			Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
			if(avalue != null)
			{
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
		if(date != null)
		{
			startdate = date.toString();
		}
		String operate = Operator.toString();
		// MatchCount must be an integer; other text throws NumberFormatException.
		int matchCount = Integer.parseInt(MatchCount.toString());
		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		if(exp != null)
		{
			// A filter for this command replaces all three values, including with null, and a null
			// xchgmkt turns off the market check.
			Map map = exp.getFilter(command);
			if(map != null)
			{
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}
		// kyctype is first looked up as a key in the properties, for example to a list of types;
		// if there is no entry, the raw value is used.
		String KYCTYPES = (getProperties()==null)? null: (kyctype==null)? null: (String) getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		String enddate = getDate().toString();
		Map<String,JlistNotable> trxmap = new HashMap<String,JlistNotable>();//map contained JlistNotable
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try
		{
			if(br != null)
			{
				if(startdate == null) startdate = "";
				Trace.info(this, command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The reader is opened with the card as given, and the converted form is what gets
				// compared with each line's cardid.
				card = convert(card);
				String line = null;
				while((line = br.readLine()) != null)
				{
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					// jc is reused for every line, so each parse overwrites the last one. Lines
					// with confirm number 0 cannot be paired and are skipped.
					if(jc.confirmno == 0) continue;
					if(card.equals(jc.cardid))
					{
						if(xchgmkt != null)
						{
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid)
							{
								// This assumes referno has at least two characters; a shorter one
								// throws StringIndexOutOfBoundsException.
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									// Both dates use java.sql.Date's yyyy-mm-dd text, so string
									// order is date order. The range includes both ends. When
									// PERIOD_OF gives null, startdate stays "" and there is no
									// lower bound.
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if(jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if(jlist == null)//create if null
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));//add
										}
									}
								}
							}
						}
						else
						{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid)
							{
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if(jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if(jlist == null)//create if null
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));//add
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				Trace.info(this, "MATCHEDCARDCOUNT Stream reader null '"+getTable()+"' : "+card);
			}
		}
		finally
		{
			try
			{
				if(br != null) br.close();
			}
			catch(Exception e){}
		}
		//now, match buys to the collected sells
		JtradeNotable js = null;
		Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();//session match by date
		Iterator<String> it = trxmap.keySet().iterator();
		while(it.hasNext())
		{
			String trxdate = it.next();
			JlistNotable jlist = trxmap.get(trxdate);
			if(jlist != null)
			{
				Trace.info(this, "List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
				// The second pass opens the reader by transaction date rather than by card, and
				// only for dates that collected at least one sell.
				br = getBufferedReader(trxdate);
				try
				{
					if(br != null)//filter
					{
						String line = null;
						while((line = br.readLine()) != null)
						{
							if(line.trim().length() <= 0) continue;
							jc.parse(line);
							if(jc.confirmno == 0) continue;
							boolean valid = card.equals(jc.cardid);
							if(valid)
							{
								if(xchgmkt != null)
								{
									valid = util.isInset(jc.xchgmkt, xchgmkt);
									if(custtype != null && custtype.length() > 0)
									{
										valid = valid && util.isInset(jc.custtype, custtype);
									}
									if(KYCTYPES != null && KYCTYPES.length() > 0)
									{
										valid = valid && util.isInset(jc.kyctype, KYCTYPES);
									}
									if(valid)
									{
										String reftype = jc.referno.substring(0, 2);
										if("BU".equals(reftype))
										{
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											{
												if(jc.ordertime != null)
												{
													// Each sell with the same confirm number yields its
													// own pair, so one buy can add several pairs and the
													// count is of pairs, not of buys.
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++)
													{
														js = (JtradeNotable) jlist.sell.elementAt(j);
														if(js != null && js.confirmno == jc.confirmno)
														{
															List<JmatchNotable> mlist = match.get(trxdate);
															if(mlist == null)//create if null
															{
																mlist = new ArrayList<JmatchNotable>();
																match.put(trxdate, mlist);
															}
															mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));//add
														}
													}
												}
											}
										}
									}
								}
								else
								{
									valid = true;
									if(custtype != null && custtype.length() > 0)
									{
										valid = valid && util.isInset(jc.custtype, custtype);
									}
									if(KYCTYPES != null && KYCTYPES.length() > 0)
									{
										valid = valid && util.isInset(jc.kyctype, KYCTYPES);
									}
									if(valid)
									{
										String reftype = jc.referno.substring(0, 2);
										if("BU".equals(reftype))
										{
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											{
												if(jc.ordertime != null)
												{
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++)
													{
														js = (JtradeNotable) jlist.sell.elementAt(j);
														if(js != null && js.confirmno == jc.confirmno)
														{
															// Within one call xchgmkt stays the same, so every
															// list in match is built by the same branch and this
															// cast only sees lists created here.
															Vector mlist = (Vector) match.get(trxdate);
															if(mlist == null)//create if null
															{
																mlist = new Vector();
																match.put(trxdate, mlist);
															}
															mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));//add
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				finally
				{
					try
					{
						if(br != null) br.close();
					}
					catch(Exception e){}
				}
			}
		}
		trxmap.clear();
		trxmap = null;
		try
		{
			List<JmatchNotable> mlist;
			Iterator<String> it1 = match.keySet().iterator();
			while(it1.hasNext())
			{
				String transdate = it1.next();
				mlist = match.get(transdate);
				if(mlist != null)
				{
					dumpMatch(mlist);
					Trace.info(this, "match list size = "+mlist.size());
					int counter = mlist.size();
					Trace.info(this, "match count <= counter ? "+matchCount+" <= "+counter);
					// The threshold is passed before the counted pairs, so an operator such as
					// "<=" reads as MatchCount <= pairs. The first qualifying date ends the
					// search, and HashMap order decides which date that is and whose references
					// are added.
					if(compareDecimal(operate, new BigDecimal(matchCount), new BigDecimal(counter)))
					{
						for(JmatchNotable jmat: mlist)
						{
							if(jmat != null && person != null)
							{
								// The reference points to the record on the side that belongs to
								// the person, and the card on the other side goes with it.
								if(person.getIdentity().equals(jmat.buy.cardid))
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									if(!isAlwaysEvaluated())
									{
										person.addAccordingReference(commandWithParams, ref);
									}
								}
								else
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if(!isAlwaysEvaluated())
									{
										person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
						if(!isAlwaysEvaluated() && (person != null))
						{
							person.setAccordingTo(commandWithParams, Boolean.TRUE);
						}
						return Boolean.TRUE;
					}
				}
			}
		}
		finally
		{
			// This also runs on the early TRUE return, so the maps and parser are released either
			// way.
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// A negative result is cached as well, so later calls with the same parameters skip both
		// file passes.
		if(!isAlwaysEvaluated() && (person != null))
		{
			person.setAccordingTo(commandWithParams, Boolean.FALSE);
		}
		return Boolean.FALSE;
	}

   //
   // Functional of Jtrade 
   //
   public Boolean getMATCHEDCONFIRM(Map args, Map transientVar)
      throws Exception {
      String command = "MATCHEDCONFIRM";
      Trace.info(this, command + " args : " + args + ", person=" + (transientVar==null?null:transientVar.get("person")));
      // transientVar must not be null here; an identity from the person replaces the card given in
      // transientVar.
      String card = (String)transientVar.get("card");
      PersonalInterface person = (PersonalInterface)transientVar.get("person");
      if (person != null) card = person.getIdentity();
      if (card == null) {
         throw new MonitorException("Card id not specified");
      }
      Structure struct = StructureManager.get(command);
      if (struct == null) {
         throw new MonitorException(command + " structure not found");
      }
      String startdate = "";
      Variable PeriodMins = new Variable("PeriodMins");
      Variable VerifyDays = new Variable("VerifyDays");
      Variable MatchCount = new Variable("MatchCount");
      String params = PeriodMins.toString() + "," +
                      VerifyDays.toString() + "," +
                      MatchCount.toString();
      // unify fills the three variables from args; any left unset stops the check with an
      // exception.
      struct.unify(args, new Variable[]{PeriodMins, VerifyDays, MatchCount});
      if (PeriodMins.getObject() == null || VerifyDays.getObject() ==  null || MatchCount.getObject() == null) {
         throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
      }
      String commandWithParams = command + "(" + PeriodMins.toString() + "," +
                                                 VerifyDays.toString() + "," + 
                                                 MatchCount.toString() + ")";
      //!! According to
      if (!isAlwaysEvaluated() && person != null) {
         Boolean avalue =(Boolean)person.getAccordingWith(commandWithParams);
         if (avalue != null) {
            person.addReference("MATCHEDCONFIRM", person.getAccordingReferences(commandWithParams));
            return avalue;
         }
      }
      // The start date lies VerifyDays days before the monitor date; when no date comes back the
      // start stays empty and there is no lower bound.
      java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "d", getDate());
      if (date != null) {
         startdate = date.toString();
      }
      // Non-numeric PeriodMins or MatchCount throw NumberFormatException here.
      long periodMins = Long.parseLong(PeriodMins.toString());
      int  matchCount = Integer.parseInt(MatchCount.toString());
      String kyctype  = (String)transientVar.get("kyctype");
      String xchgmkt  = (String)transientVar.get("xchgmkt");
      String custtype = (String)transientVar.get("custtype");
      //!! Get from annotation
      ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
      // A filter from the expression replaces all three values, and a key missing from it leaves
      // that value null.
      if (exp != null) {
         Map map = exp.getFilter(command);
         if (map != null) {
            xchgmkt  = (String)map.get("xchgmkt");
            kyctype  = (String)map.get("kyctype");
            custtype = (String)map.get("custtype");
         }
      }
      // The KYC type is looked up in the properties to get its set of types and is used as it
      // stands when there is no entry.
      String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
      if (KYCTYPES == null) KYCTYPES = kyctype;
      String enddate = getDate().toString();
      Hashtable trxmap = new Hashtable();
      // One JtradeContent is reused for every line; each parse overwrites the previous row.
      JtradeContent jc = new JtradeContent();
      BufferedReader br = this.getBufferedReader(card);
      try {
         if (br != null) {
            if (startdate == null) startdate = "";
            Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
            String line = null;
            // The card is converted before it is compared with the parsed card ids.
            card = convert(card);
            while ((line = br.readLine()) != null) {
               if (line.trim().length() <= 0) continue;
               jc.parse(line);
               // Rows with confirmation number 0 are not confirmations and are ignored in both
               // passes.
               if (jc.confirmno == 0) continue;
               if (!card.equals(jc.cardid)) continue;
               // A market filter applies the exchange-market test as well; otherwise only customer
               // and KYC types are tested.
               if (xchgmkt != null) {
                  boolean valid = this.util.isInset(jc.xchgmkt, xchgmkt);
                  if (custtype != null && custtype.length() > 0) {
                     valid = valid && this.util.isInset(jc.custtype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) {
                     valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                  }
                  if (!valid) continue;
                  String transdate = jc.transdate.toString();
                  // The dates are compared as strings; java.sql.Date prints yyyy-mm-dd, so string
                  // order is date order, and an empty start date lets every earlier date through.
                  if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                  if (jc.ordertime == null) continue;
                  // Rows are grouped by trade date so the second pass can work one date at a time.
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if (jlist == null) {
                     jlist = new JlistNotable();
                     trxmap.put(transdate, jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno));
               } else {
                  boolean valid = true;
                  if (custtype != null && custtype.length() > 0) {
                     valid = valid && this.util.isInset(jc.custtype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) {
                     valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                  }
                  if (!valid) continue;
                  String transdate = jc.transdate.toString();
                  if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                  if (jc.ordertime == null) continue;
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if (jlist == null) {
                     jlist = new JlistNotable();
                     trxmap.put(transdate, jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno));
               }
               
            }// while read line
         } else {
            Trace.info(this, "MATCHEDCONFIRM Stream reader null '" + getTable() + "' : " + card);
         }
      } finally {
         // Errors on close are ignored so they cannot hide the result or an earlier exception.
         try {if (br != null) br.close();} catch (Exception e) {}
      }
      Hashtable match = new Hashtable();
      // Hashtable gives no date order, so which date trips the alert first, and which references
      // are added, can vary between runs.
      Iterator it = trxmap.keySet().iterator();
      while (it.hasNext()) {
         String trxdate = (String)it.next();
         JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
         if (jlist != null) {
            Trace.info(this, "List size buy=" + jlist.buy.size() + ", sell=" + jlist.sell.size() + ", trxdate=" + trxdate + ", enddate=" + enddate);
            // The second pass reads the journal keyed by the trade date, so each date collected in
            // the first pass is opened once.
            BufferedReader br1 = this.getBufferedReader(trxdate);
            try {
               if (br1 != null) {
                  String line = null;
                  while ((line = br1.readLine()) != null) {
                     if (line.trim().length() <= 0) continue;
                     jc.parse(line);
                     if (jc.confirmno == 0) continue;
                     boolean valid = true;
                     // With the jtrade.difcard system property set, rows of the monitored card are
                     // skipped before either branch.
                     if (System.getProperty("jtrade.difcard") != null) {
                        valid = !card.equals(jc.cardid);
                     }
                     if (!valid) continue;
                     if (xchgmkt != null) {
                        valid = this.util.isInset(jc.xchgmkt, xchgmkt);
                        if (custtype != null && custtype.length() > 0) {
                           valid = valid && this.util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null && KYCTYPES.length() > 0) {
                           valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                        }
                        if (!valid) continue;
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                        if (jc.ordertime == null) continue;
                        int jsz = jlist.sell.size();
                        for (int j = 0; j < jsz; j++) {
                           JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                           // A row is paired only with a row of the same confirmation number from a
                           // different card; one journal row can match several own rows.
                           if (js == null || js.confirmno != jc.confirmno || js.cardid.equals(jc.cardid)) continue;
                           Vector mlist = (Vector)match.get(trxdate);
                           if (mlist == null) {
                              mlist = new Vector();
                              match.put(trxdate, mlist);
                           }
                           mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno), js));
                        }
                     } else {
                        valid = true;
                        if (custtype != null && custtype.length() > 0) {
                           valid = valid && this.util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null && KYCTYPES.length() > 0) {
                           valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                        }
                        if (!valid) continue;
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                        if (jc.ordertime == null) continue;
                        int jsz = jlist.sell.size();
                        for (int j = 0; j < jsz; j++) {
                           JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                           // Without a market filter, a row is paired only with a row of the same
                           // confirmation number from a different card.
                           if (js == null || js.confirmno != jc.confirmno || js.cardid.equals(jc.cardid)) continue;
                           Trace.info(this, "--------js.confirmno=" + js.confirmno + "--" + js.cardid + " jc.confirmno " +jc.confirmno + "-----------" + jc.cardid);
                           Vector mlist = (Vector)match.get(trxdate);
                           if (mlist == null) {
                              mlist = new Vector();
                              match.put(trxdate, mlist);
                           }
                           mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno), js));
                        }
                     }
                  }// while read line
               }
            } finally {
               try {if (br1 != null) br1.close();} catch (Exception e) {}
            }
         }
      }// while it.hasNext
      trxmap.clear();
      trxmap = null;
      try {
         // 如果任兩交易間差距為小於等於訂定期間時, 記警示
         periodMins *= 60000;
         it = match.keySet().iterator();
         while (it.hasNext()) {
            String transdate = (String)it.next();
            Vector mlist = (Vector)match.get(transdate);
            if (mlist != null) {
               dumpMatch(mlist);
               int isz = mlist.size();
               Vector flist = new Vector(); 
               for (int i = 0; i < isz; i++) {
                  JmatchNotable jm = (JmatchNotable)mlist.elementAt(i);
                  if (jm != null) {
                     int counter = 0;
                     flist.removeAllElements();
                     flist.addElement(jm);
                     // Only entries after i are compared with jm, so each pair is counted once;
                     // counter counts those whose own-side order time lies within the period of
                     // jm's.
                     for (int j = i + 1; j < isz; j++) {
                        JmatchNotable jn = (JmatchNotable)mlist.elementAt(j);
                        if (jn != null) {
                           long diff = Math.abs(jm.sell.ordertime.getTime() - jn.sell.ordertime.getTime());
                           // flist takes the later entries inside the period, and these are the
                           // entries referenced when the threshold is hit.
                           if (diff <= periodMins) {
                              flist.addElement(jn);
                              counter++;
                           }
                        }
                     }
                     Trace.info(this, "match count <= counter ? " + matchCount + " <= " + counter);
                     // With MatchCount 2, jm needs at least two later matches within the period
                     // before the day raises the alert.
                     if (counter >= matchCount) {
                        if (person != null) { // 明細資料
                           int ksz = flist.size();
                           for (int k = 0; k < ksz; k++) {
                              JmatchNotable jmat = (JmatchNotable)flist.elementAt(k);
                              if (jmat != null) {
                                 ReferenceInterface ref = null;
                                 // The reference points at the row that belongs to the person and
                                 // records the other side's card id.
                                 if (person.getIdentity().equals(jmat.buy.cardid)) {
                                    ref = person.addReference("MATCHEDCONFIRM", new Reference(jmat.buy.recno, this.getTable(), null, jmat.sell.cardid));
                                    //!! According to
                                    if (!isAlwaysEvaluated()) {
                                       person.addAccordingReference(commandWithParams, ref);
                                    }
                                 } else {
                                    ref = person.addReference("MATCHEDCONFIRM", new Reference(jmat.sell.recno, this.getTable(), null, jmat.buy.cardid));
                                    //!! According to
                                    if (!isAlwaysEvaluated()) {
                                       person.addAccordingReference(commandWithParams, ref);
                                    }
                                 }
                              }
                           }
                        }
                        flist.removeAllElements();
                        flist = null;
                        //!! According to
                        if (!isAlwaysEvaluated() && person != null) {
                           person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        }
                        // The first entry that reaches the threshold ends the search with TRUE, so
                        // remaining dates are not examined.
                        return Boolean.TRUE;
                     }
                  }
               }
               flist.removeAllElements();
               flist = null;
            }
         }
      } finally {
         match.clear();
         match = null;
         jc.clear();
         jc = null;
      }
      //!! According to
      if (!isAlwaysEvaluated() && person != null) {
         // FALSE is cached for these parameters only after every date has been checked without
         // reaching the threshold.
         person.setAccordingTo(commandWithParams, Boolean.FALSE);
      }

      return Boolean.FALSE;
   }//getMATCHEDCONFIRM

	/**
	 * Evaluates the MATCHEDCONFIRMTEAM rule for one card. It returns TRUE when, on some trade date
	 * in the window, at least MatchCount later matches fall within PeriodMins of an earlier match.
	 * Each match pairs one of the card's trades with a trade of another card of the same team that
	 * has the same confirm number. The result is cached per person under the commandWithParams string
	 * unless the monitor is always evaluated.
	 */
	public Boolean getMATCHEDCONFIRMTEAM(Map args, Map transientVar)
			throws Exception {
		String cmd = "MATCHEDCONFIRMTEAM";
		Trace.info(this, cmd + " args : " + args + ", person="
				+ (transientVar == null ? null : transientVar.get("person")));
		String cardid = (String) transientVar.get("card");
		PersonalInterface per = (PersonalInterface)transientVar.get("person");
		// A person's identity takes precedence over the "card" entry.
		if (per != null)
			cardid = per.getIdentity();
		if (cardid == null)
			throw new MonitorException("Card id not specified");

		Structure struct = StructureManager
				.get("MATCHEDCONFIRMTEAM");
		if (struct == null)
			throw new MonitorException("MATCHEDCONFIRMTEAM structure not found");

		String startdate = "";
		Variable PeriodMins = new Variable("PeriodMins");
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");

		String params = PeriodMins.toString() + ","
				+ VerifyDays.toString() + ","
				+ MatchCount.toString();

		struct
				.unify(args, new Variable[] { PeriodMins, VerifyDays, MatchCount});

		if (PeriodMins.getObject() != null && VerifyDays.getObject() != null
				&& MatchCount.getObject() != null) {
			String commandWithParams = cmd + "(" + PeriodMins.toString() + ","
					+ VerifyDays.toString() + "," + MatchCount.toString()
					+ ")";
			Boolean avalue = null;
			// The cache key holds all three parameter values, so a change to any of them forces a
			// fresh evaluation.
			if (!isAlwaysEvaluated() && per != null) {
				if ((avalue = (Boolean) per.getAccordingWith(commandWithParams )) != null) {
					per.addReference(cmd, per.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			// If no start date can be derived, startdate stays "". Every date string then compares
			// >= "", so the lower bound is effectively open.
			java.sql.Date rday = FunctionMonitor.PERIOD_OF(
					VerifyDays.toString(), "d", getDate());
			if (rday != null)
				startdate = rday.toString();
			// These throw NumberFormatException if the unified values are not plain integers.
			long periodMins = Long.parseLong(PeriodMins.toString());
			int matchCount = Integer.parseInt(MatchCount.toString());

			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface expr = (ExpressionInterface)transientVar.get("expression");
			if (expr != null) {
				// A filter for this command replaces all three criteria together, even with nulls,
				// rather than merging with the values from transientVar.
				Map flt = expr.getFilter(cmd);
				if (flt != null) {
					xchgmkt = (String) flt.get("xchgmkt");
					kyctype = (String) flt.get("kyctype");
					custtype = (String) flt.get("custtype");
				}
			}
			String KYCTYPES = (String) (getProperties() == null ? null
					: (kyctype == null ? null : getProperties().get(kyctype)));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;

			String enddate = getDate().toString();

			Hashtable refMap = new Hashtable();

			JtradeContent trade = new JtradeContent();
			BufferedReader reader = getBufferedReader(cardid);

			// collect the card's own confirmed trades, grouped by trade date
			try {
				if (reader != null) {
					if (startdate == null)
						startdate = "";
					Trace.info(this,
							cmd + ", current=" + getDate() + ", start="
									+ startdate + ", end=" + enddate
									+ ", xchgmkt=" + xchgmkt + ", kyctypes="
									+ KYCTYPES );
					JtradeNotable notable = null;
					JlistNotable refList = null;
					String row, tradedate = null;
					// The card id is converted before the loop so that it compares equal to the
					// parsed trade.cardid.
					cardid = convert(cardid);
					while ((row = reader.readLine()) != null) {
						if (row.trim().length()<=0)
							continue;
						trade.parse(row);

						if (trade.confirmno == 0 || !cardid.equals(trade.cardid))
							continue;

						if (xchgmkt != null) {
							boolean flag = util.isInset(trade.xchgmkt,xchgmkt);

							if (custtype !=null && custtype.length()>0)
								flag = flag && util.isInset(trade.custtype,custtype);

							if (KYCTYPES !=null && KYCTYPES.length()>0)
								flag = flag && util.isInset(trade.kyctype,KYCTYPES);

							if (flag) {
								tradedate = trade.transdate.toString();
								// java.sql.Date.toString gives yyyy-mm-dd, so string order matches
								// date order. Both bounds are inclusive.
								if ((tradedate.compareTo(startdate) >= 0 && tradedate
										.compareTo(enddate) <= 0)
										&& (trade.ordertime != null)) {
									refList = (JlistNotable) refMap
											.get(tradedate);
									if (refList == null) {
										refList = new JlistNotable();
										refMap.put(tradedate, refList);
									}
									notable = new JtradeNotable(trade.cardid,
											trade.confirmno, trade.ordertime,
											trade.recno, trade.teamid, trade.mktid);
									// The card's own trades always go into sell; buy is never
									// filled in this method.
									refList.sell.addElement(notable);
								}
							}

						} else {
							boolean flag = true;
							if (custtype !=null && custtype.length()>0)
								flag = flag && util.isInset(trade.custtype,custtype);

							if (KYCTYPES !=null && KYCTYPES.length()>0)
								flag = flag && util.isInset(trade.kyctype,KYCTYPES);

							if (flag) {
								tradedate = trade.transdate.toString();
								if ((tradedate.compareTo(startdate) >= 0 && tradedate
										.compareTo(enddate) <= 0)
										&& (trade.ordertime != null)) {
									refList = (JlistNotable) refMap
											.get(tradedate);
									if (refList == null) {
										refList = new JlistNotable();
										refMap.put(tradedate, refList);
									}
									notable = new JtradeNotable(trade.cardid,
											trade.confirmno, trade.ordertime,
											trade.recno, trade.teamid, trade.mktid);
									refList.sell.addElement(notable);
								}
							}
						}
					}
				} else {
					Trace.info(this, cmd + " Stream reader null '" + getTable()
							+ "' : " + cardid);
				}

			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
				}
			}

			// pair the collected trades with other trades of the same date sharing the confirm number
			JlistNotable jList = null;
			Hashtable refTable = new Hashtable();
			Vector mlist = null;
			Iterator iter = refMap.keySet().iterator();
			while (iter.hasNext()) {

				String trxdate = (String) iter.next();

				jList = (JlistNotable) refMap.get(trxdate);

				if (jList != null) {
					Trace.info(this, "List size buy=" + jList.buy.size()
							+ ", sell=" + jList.sell.size() + ", trxdate="
							+ trxdate + ", enddate=" + enddate );
					// The second pass reads the stream for the trade date rather than the card,
					// scanning other cards' trades on that day.
					reader = getBufferedReader(trxdate);
					boolean flag = true;
					JtradeNotable notable = null;
					try {
						if (reader != null) {
							String row = null;
							while ((row = reader.readLine()) != null) {

								if (row.trim().length()<=0)
									continue;
								trade.parse(row);
								if (trade.confirmno == 0)
									continue;

								flag = true;
								// With the jtrade.difcard system property set, trades of the same
								// card are skipped here; both branches below also pair only
								// trades of different cards of the same team.
								if (System.getProperty("jtrade.difcard")!=null) {
									flag = !cardid.equals(trade.cardid);
								}

								if (!flag)
									continue;

								if (xchgmkt != null) {

									flag = util.isInset(trade.xchgmkt,xchgmkt);

									if (custtype !=null && custtype.length()>0)
										flag = flag && util.isInset(trade.custtype,custtype);

									if (KYCTYPES !=null && KYCTYPES.length()>0)
										flag = flag && util.isInset(trade.kyctype,KYCTYPES);

									if (flag) {
										String tradedate = trade.transdate.toString();
										if ((tradedate.compareTo(startdate) >= 0 && tradedate
												.compareTo(enddate) <= 0)
												&& (trade.ordertime != null)) {
											int siz = jList.sell.size();
											for (int i=0;i<siz;i++) {
												notable = (JtradeNotable)jList.sell.elementAt(i);
												if (notable!=null && notable.confirmno==trade.confirmno
														&& !notable.cardid.equals(trade.cardid) && notable.teamid.equals(trade.teamid)) {
													mlist = (Vector)refTable.get(trxdate);
													if (mlist==null) {
														mlist = new Vector();
														refTable.put(trxdate, mlist);
													}
													// A pair needs a different card and the same team id.
													// In each pair, buy is the counterpart trade and
													// sell is the card's own collected trade.
													mlist.addElement(new JmatchNotable(new JtradeNotable(trade.cardid,
																	trade.confirmno,
																	trade.ordertime,
																	trade.recno, trade.teamid, trade.mktid), notable));
												}
											}
										}
									}
								} else {

									flag = true;
									if (custtype !=null && custtype.length()>0)
										flag = flag && util.isInset(trade.custtype,custtype);

									if (KYCTYPES !=null && KYCTYPES.length()>0)
										flag = flag && util.isInset(trade.kyctype,KYCTYPES);

									if (flag) {

										String tradedate = trade.transdate.toString();
										if ((tradedate.compareTo(startdate) >= 0 && tradedate
												.compareTo(enddate) <= 0)
												&& (trade.ordertime != null)) {
											int siz = jList.sell.size();
											for (int i=0;i<siz;i++) {
												notable = (JtradeNotable)jList.sell.elementAt(i);
												if (notable!=null && notable.confirmno==trade.confirmno) {
													// Without a market filter, a pair also needs a
													// different card and the same team id.
													if (!notable.cardid.equals(trade.cardid) && notable.teamid.equals(trade.teamid)) {
														mlist = (Vector)refTable.get(trxdate);
														if (mlist==null) {
															mlist = new Vector();
															refTable.put(trxdate, mlist);
														}
														mlist.addElement(new JmatchNotable(new JtradeNotable(trade.cardid,
															trade.confirmno,
															trade.ordertime,
															trade.recno, trade.teamid, trade.mktid), notable));
													}
												}
											}
										}
									}
								}
							}
						}
					} finally {
						try {
							if (reader != null)
								reader.close();
						} catch (Exception e) {
						}
					}
				}
			}
			refMap.clear();
			refMap = null;

			try {
				// Converts minutes to milliseconds, e.g. 5 -> 300000.
				periodMins = periodMins * 60 * 1000;
				JmatchNotable jmatch = null;
				int flen = 0;
				Vector friendList = null;

				iter = refTable.keySet().iterator();
				while (iter.hasNext()) {
					String tradedate = (String) iter.next();
					mlist = (Vector) refTable.get(tradedate);
					if (mlist != null) {
						dumpMatch(mlist);

						long diff = 0;
						int isz = mlist.size();
						friendList = new Vector();
						// Each match i is compared only with later matches j. counter does not
						// include i itself. With MatchCount=2 and PeriodMins=5, i at 10:00 with j
						// at 10:03 and 10:04 gives counter=2 and so TRUE.
						for (int i = 0; i < isz; i++) {
							jmatch = (JmatchNotable) mlist.elementAt(i);
							if (jmatch != null) {
								int counter = 0;
								friendList.removeAllElements();
								friendList.addElement(jmatch);
								for (int j = i + 1; j < isz; j++) {
									JmatchNotable match = (JmatchNotable) mlist
											.elementAt(j);
									if (match != null) {

										// The window is measured on the card's own order times
										// (sell), even though the trace prints buy times.
										diff = Math.abs(jmatch.sell.ordertime
												.getTime()
												- match.sell.ordertime.getTime());
										Trace.debug(this, "periodMins =" + diff
												+ ", ("
												+ jmatch.buy.ordertime + " - "
												+ match.buy.ordertime + "), ("
												+ jmatch.buy.confirmno
												+ " - " + match.buy.confirmno
												+ "), bu=" + match.buy.recno
												+ ", se=" + match.sell.recno
												);

										// friendList collects the later matches inside the
										// window, so references are added for those alone.
										if (diff <= periodMins) {
											friendList.addElement(match);
											++counter;
											Trace.info(this, " count " + counter );
										}
									}
								}

								Trace.info(this, "match count <= counter ? "
										+ matchCount + " <= " + counter );
								// The first date and index to reach the threshold returns at once.
								// Hashtable key order is unspecified, so which date produces the
								// references can vary.
								if (counter >= matchCount) {

									if (per != null ) {
										flen = friendList.size();
										for (int k=0;k<flen;k++) {
											jmatch = (JmatchNotable) friendList.elementAt(k);
											if (jmatch != null) {
												// The reference points at the record that belongs to
												// this person and names the other card.
												if (per.getIdentity().equals(jmatch.buy.cardid)) {
													ReferenceInterface ref = per.addReference(cmd,
															new Reference(jmatch.buy.recno, getTable(), null, jmatch.sell.cardid));
													// These stored references are what a cached hit
													// returns through getAccordingReferences.
													if (!isAlwaysEvaluated())
														per.addAccordingReference(commandWithParams,ref);
												} else {
													ReferenceInterface ref = per.addReference(cmd,
															new Reference(jmatch.sell.recno, getTable(), null, jmatch.buy.cardid));
													if (!isAlwaysEvaluated())
														per.addAccordingReference(commandWithParams,ref);
												}
											}
										}
									}

									friendList.removeAllElements();
									friendList = null;

									if (!isAlwaysEvaluated() && per!=null)
										per.setAccordingTo(commandWithParams, Boolean.TRUE );
									return Boolean.TRUE;

								}
							}
						}
						friendList.removeAllElements();
						friendList = null;
					}
				}

			} finally {
				// This runs on the early TRUE return as well.
				refTable.clear();
				refTable = null;
				trade.clear();
				trade = null;
			}

			if (!isAlwaysEvaluated() && per!=null)
				per.setAccordingTo(commandWithParams, Boolean.FALSE);
			return Boolean.FALSE;
		}
		// Reached when any of the three parameters did not unify.
		throw new MonitorException(cmd + "(" + params
				+ ") null error, parameter name could not be found");
	}

  /**
   * Checks whether, on some trade date in the VerifyDays period ending today, the person's sells
   * matched by confirm number and team to buys satisfy Operator against MatchCount. Throws
   * MonitorException when there is no card or structure, or a parameter is unresolved.
   */
  public Boolean getMATCHEDTEAMCOUNT(Map args
                                    ,Map transientVar)
  throws Exception
  {
    final String command = "MATCHEDTEAMCOUNT";
    
    Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null : transientVar.get("person")));
    
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    // The person's identity takes precedence over the card in transientVar.
    if( person != null ) card = person.getIdentity();
    
    if( card == null )
    {
      throw new MonitorException("Card id not specified");
    }
    
    /*
     * MATCHEDTEAMCOUNT (Operator,VerifyDays,MatchCount).
     */
    Structure struct = StructureManager.get(command);
    if( struct == null )
    {
      throw new MonitorException(command+" structure not found");
    }
    
    String enddate = null;
    String startdate = "";
    Variable Operator = new Variable("Operator");
    Variable VerifyDays = new Variable("VerifyDays");
    Variable MatchCount = new Variable("MatchCount");
    
    String params = Operator.toString()+","
                   +VerifyDays.toString()+","
                   +MatchCount.toString()+"";
    
    /*
     * unify parameters to resolve operator, days and count.
     */
    struct.unify(args,new Variable[]{Operator,VerifyDays,MatchCount});
    
    if( Operator.getObject() != null
        &&
        VerifyDays.getObject() != null
        &&
        MatchCount.getObject() != null )
    {
      // The cache key includes all three resolved parameters, so different thresholds or periods
      // are cached separately.
      String commandWithParams = (new StringBuffer()).append(command).append("(")
                                                      .append(Operator.toString()).append(",")
                                                      .append(VerifyDays.toString()).append(",")
                                                      .append(MatchCount.toString())
                                                      .append(")").toString();
                                                      
      
      /*
       * speed up this calculation.
       */
      if( !isAlwaysEvaluated() && person != null )
      {
        // A cached result for the same command text and parameters skips the journal scan. Its
        // saved references are replayed so callers still see them.
        Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
        if( avalue != null )
        {
          person.addReference(command,person.getAccordingReferences(commandWithParams));
          return(avalue);
        }
      }
      
      /*
       * start of period by 'D' calendar.
       */
      java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString()
                                                    ,"D"
                                                    ,getDate());
        
      // When PERIOD_OF gives null, startdate stays empty and the period has no lower bound.
      if( date != null )
      {
        startdate = date.toString();
      }  
      
      String operate = Operator.toString();
      // MatchCount must be an integer, or parseInt throws NumberFormatException before any journal
      // is read.
      int matchCount = Integer.parseInt(MatchCount.toString());//for comparasion.
      
      String kyctype = (String)transientVar.get("kyctype");  
      String xchgmkt = (String)transientVar.get("xchgmkt");
      String custtype = (String)transientVar.get("custtype");
      
      /*
       * override variables for filtering.
       */
      ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    
      if( exp != null )
      {
        // When a filter map exists, it replaces all three values, including with null for absent
        // keys. A null disables that filter.
        Map map = exp.getFilter(command);
        if( map != null )
        {
          xchgmkt = (String)map.get("xchgmkt");
          kyctype = (String)map.get("kyctype");
          custtype = (String)map.get("custtype");
        }
      }

      /*
       * resolve kyc types from properties, fall back to the kyc type itself.
       */
      String KYCTYPES = (getProperties() == null ? null : 
                          (kyctype == null ? null : (String)getProperties().get(kyctype)));
      
      // A kyc type with no property entry is used as the filter set itself.
      KYCTYPES = KYCTYPES == null ? kyctype : KYCTYPES;
        
      /*
       * end of period is the current date.
       */
      enddate = getDate().toString();
      
      // Keyed by trade date as yyyy-mm-dd, the same text used to open the per-date reader below.
      Map<String,JlistNotable> trxmap = new HashMap<String,JlistNotable>();
      
      /*
       * reused parse buffer.
       */
      JtradeContent jc = new JtradeContent();
      
      /*
       * collect this person's sell deals within scheduled period,
       * grouped by trade date.
       */
      BufferedReader br = getBufferedReader(card);
      try
      {
        /*
         * prepare reader for reading.
         */
        if( br != null )
        {
          if( startdate == null ) startdate = "";//at least an empty to prevent comparasion.
          Trace.info(this,"MATCHEDTEAMCOUNT, current="+getDate()+", start="+startdate+", end="+enddate
                           +", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
          
          // The card is converted before comparison so it matches the form of jc.cardid in the
          // journal lines.
          card = convert(card);
          
          String line = null;
          while( (line=br.readLine()) != null )
          {
            /*
             *  ignore if content is empty.
             */
            if( line.trim().length() <= 0 ) continue;
            jc.parse(line);
            // Lines with confirm number zero are skipped, and only this card's lines are kept.
            if( jc.confirmno != 0 && card.equals(jc.cardid) )
            {
              /*
               * filter by exchanged market when given.
               */
              if( xchgmkt != null )
              {
                // Market, customer type and kyc type must all pass. Empty customer type or kyc
                // type strings mean no filter.
                boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
                
                /*
                 * cust type filter.
                 */
                if( custtype != null 
                    && custtype.length() > 0 )
                {
                  valid = valid && util.isInset(jc.custtype,custtype);
                }
                
                /*
                 * kyc type filter.
                 */
                if( KYCTYPES != null 
                    && KYCTYPES.length() > 0 )
                {
                  valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                }
                
                if( valid )
                {
                  /*
                   * sell trades only.
                   */
                  String reftype = jc.referno.substring(0,2);
                  if( "SE".equals(reftype) )
                  {
                    String transdate = jc.transdate.toString();
                    // Dates compare as strings because java.sql.Date.toString gives yyyy-mm-dd,
                    // where text order equals date order. For example, "2023-01-09" sorts before
                    // "2023-01-10". An empty startdate sorts before every date, which leaves only
                    // the upper bound.
                    if( transdate.compareTo(startdate) >= 0
                        &&
                        transdate.compareTo(enddate) <= 0 )
                    {
                      // Sells without an order time are dropped and can never be matched.
                      if( jc.ordertime != null )
                      {
                        JlistNotable jlist = trxmap.get(transdate);
                        if( jlist == null )
                        {
                          jlist = new JlistNotable();
                          trxmap.put(transdate,jlist);
                        }
                        jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                      }
                    }
                  }
                }
                // Skips the unfiltered-market branch below, which repeats the same checks without
                // the market test.
                continue;
              }
                
                
              /*
               * no exchanged market filter.
               */
              boolean valid = true;
              
              /*
               * cust type filter.
               */
              if( custtype != null 
                  && custtype.length() > 0 )
              {
                valid = valid && util.isInset(jc.custtype,custtype);
              }
              
              /*
               * kyc type filter.
               */
              if( KYCTYPES != null 
                  && KYCTYPES.length() > 0 )
              {
                valid = valid && util.isInset(jc.kyctype,KYCTYPES);
              }
              
              if( valid )
              {
                /*
                 * sell trades only.
                 */
                String reftype = jc.referno.substring(0,2);
                if( "SE".equals(reftype) )
                {
                  String transdate = jc.transdate.toString();
                  if( transdate.compareTo(startdate) >= 0
                      &&
                      transdate.compareTo(enddate) <= 0 )
                  {
                    if( jc.ordertime != null )
                    {
                      JlistNotable jlist = trxmap.get(transdate);
                      if( jlist == null )
                      {
                        jlist = new JlistNotable();
                        trxmap.put(transdate,jlist);
                      }
                      jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                    }
                  }
                }
              }
            }
          }
        }
        else
        {
          Trace.info(this,"MATCHEDTEAMCOUNT Stream reader null '"+getTable()+"' : "+card);
        }
      }
      finally
      {
        try
        {
          // Close errors are ignored so they do not replace the result or an exception from the
          // read loop.
          if( br != null ) br.close();
        }
        catch(Exception e){}
      }
      
      /*
       * match buy trades of each trade date against the collected
       * sell trades with the same confirm number and team.
       */
      Map<String,List<JmatchNotable>> match = new HashMap<String,List<JmatchNotable>>();
      
      Iterator<String> it = trxmap.keySet().iterator();
      while( it.hasNext() )
      {
        String trxdate = it.next();
        JlistNotable jlist = trxmap.get(trxdate);         

        if( jlist != null )
        {
          Trace.info(this,"List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
          
          // The second pass reads the journal keyed by trade date, not by card. Buy lines are not
          // filtered by card, so a buy from any card that day can pair with this person's sell.
          BufferedReader br1 = getBufferedReader(trxdate);
          try
          {
            /*
             * prepare reader for reading.
             */
            if( br1 != null )
            {
              String line = null;
              while( (line=br1.readLine()) != null )
              {
                /*
                 *  ignore if content is empty.
                 */
                if( line.trim().length() <= 0 ) continue;
                
                jc.parse(line);
                if( jc.confirmno != 0 )
                {
                  boolean valid = true;

                  if( valid )
                  {
                    /*
                     * filter by exchanged market when given.
                     */
                    if( xchgmkt != null )
                    {
                      valid = util.isInset(jc.xchgmkt,xchgmkt);
                      
                      /*
                       * cust type filter.
                       */
                      if( custtype != null 
                          && custtype.length() > 0 )
                      {
                        valid = valid && util.isInset(jc.custtype,custtype);
                      }
                      
                      /*
                       * kyc type filter.
                       */
                      if( KYCTYPES != null 
                          && KYCTYPES.length() > 0 )
                      {
                        valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                      }
                      
                      if( valid )
                      {
                        /*
                         * buy trades only.
                         */
                        String reftype = jc.referno.substring(0,2);
                        if( "BU".equals(reftype) )
                        {
                          String transdate = jc.transdate.toString();
                          if( transdate.compareTo(startdate) >= 0
                              &&
                              transdate.compareTo(enddate) <= 0 )
                          {
                            // A buy needs both an order time and a team id. The team is compared
                            // with equals below, so a null team could never match.
                            if( jc.ordertime != null
                                &&
                                jc.teamid != null )
                            {
                              // This scans every sell of the date for each buy line, so cost grows
                              // with buys times sells.
                              int jsz = jlist.sell.size();
                              for( int j=0;j<jsz;j++ )
                              {
                                JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                
                                // Each buy is paired with every collected sell that has the same
                                // confirm number and team. One buy matching two sells adds two
                                // pairs, and the count below is pairs per date, not distinct
                                // trades.
                                if( js != null
                                    &&
                                    js.teamid != null
                                    &&
                                    js.confirmno == jc.confirmno
                                    &&
                                    js.teamid.equals(jc.teamid) )
                                {
                                  List<JmatchNotable> mlist = match.get(trxdate);
                                  if( mlist == null )
                                  {
                                    mlist = new ArrayList<JmatchNotable>();
                                    match.put(trxdate,mlist);
                                  }
                                  
                                  mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid)
                                                             ,js));
                        
                                }
                              }
                            }
                          }
                        }
                      }
                      // Skips the unfiltered-market branch below, which repeats the same checks
                      // without the market test.
                      continue;
                    }
                    
                    /*
                     * no exchanged market filter.
                     */
                    valid = true;
                    
                    /*
                     * cust type filter.
                     */
                    if( custtype != null 
                        && custtype.length() > 0 )
                    {
                      valid = valid && util.isInset(jc.custtype,custtype);
                    }
                    
                    /*
                     * kyc type filter.
                     */
                    if( KYCTYPES != null 
                        && KYCTYPES.length() > 0 )
                    {
                      valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                    }
                    
                    if( valid )
                    {
                      /*
                       * buy trades only.
                       */
                      String reftype = jc.referno.substring(0,2);
                      if( "BU".equals(reftype) )
                      {
                        String transdate = jc.transdate.toString();
                        if( transdate.compareTo(startdate) >= 0
                            &&
                            transdate.compareTo(enddate) <= 0 )
                        {
                          if( jc.ordertime != null
                              &&
                              jc.teamid != null )
                          {
                            int jsz = jlist.sell.size();
                            for( int j=0;j<jsz;j++ )
                            {
                              JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                              
                              if( js != null
                                  &&
                                  js.teamid != null
                                  &&
                                  js.confirmno == jc.confirmno
                                  &&
                                  js.teamid.equals(jc.teamid) )
                              {
                                // Lists here are always Vectors. Xchgmkt does not change during a
                                // call, so a date's list is only ever created by this branch and
                                // never by the ArrayList branch above.
                                Vector mlist = (Vector)match.get(trxdate);
                                if( mlist == null )
                                {
                                  mlist = new Vector();
                                  match.put(trxdate,mlist);
                                }
                                
                                mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid)
                                                           ,js));
                      
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          finally
          {
            try
            {
              if( br1 != null ) br1.close();
            }
            catch(Exception e)
            {
            }
          }
          
        }
      }

      /*
       * release memory.
       */
      trxmap.clear();
      trxmap = null;
      
      try
      {
        /*
         * get statistics.
         */
        Trace.info(this,"match set : "+match.size());
        
        Iterator<String> it1 = match.keySet().iterator();
        while( it1.hasNext() )
        {
          String transdate = it1.next();
          List<JmatchNotable> mlist = match.get(transdate);
          
          if( mlist != null )
          {
            dumpMatch(mlist);
            
            Trace.info(this,"match list size = "+mlist.size());
            
            int counter = mlist.size();

            Trace.info(this,"match count <= counter ? "+matchCount+" <= "+counter);
            
            // The arguments are the configured count first, then the observed pair count for one
            // date, as the trace above shows. Each date is tested on its own; counts are never
            // summed across dates.
            if( compareDecimal(operate
                              ,new BigDecimal(matchCount)
                              ,new BigDecimal(counter)) )
            {
              /*
               * set reference.
               * add reference for all data matched.
               */
              for( JmatchNotable jmat : mlist )
              {
                if( jmat != null )
                {
                  if( person != null )
                  {
                    // When the person made the buy, the buy record is referenced with the seller's
                    // card. Otherwise the sell record is referenced with the buyer's card. Either
                    // way the stored record is the person's side of the pair.
                    if( person.getIdentity().equals(jmat.buy.cardid) )
                    {
                      ReferenceInterface ref = person.addReference(command,new Reference(jmat.buy.recno,getTable(),null,jmat.sell.cardid));
                      if( !isAlwaysEvaluated() ) 
                      {
                        /*
                         * map every reference corresponds to MATCHEDTEAMCOUNT 
                         * calculation result that returning true/false.
                         */
                        person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                    else
                    {
                      ReferenceInterface ref = person.addReference(command,new Reference(jmat.sell.recno,getTable(),null,jmat.buy.cardid));
                      if( !isAlwaysEvaluated() ) 
                      {
                        /*
                         * map every reference corresponds to MATCHEDTEAMCOUNT 
                         * calculation result that returning true/false.
                         */
                        person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                  }
                }
              }
              
              /*
               * set flag that account is already evaluated.
               */
              if( !isAlwaysEvaluated() && person != null ) person.setAccordingTo(commandWithParams,Boolean.TRUE);
              
              // Returns on the first date that passes, so only that date's pairs get references.
              // HashMap iteration order decides which date that is.
              return Boolean.TRUE;
            }
          }
        }
      }
      finally
      {
        // Runs on every exit, including the TRUE return, so the match map and parse buffer are
        // cleared once matching ends.
        match.clear();
        match = null;
        
        jc.clear();
        jc = null;
      }
      
      /*
       * set flag that account is already evaluated.
       */
      if( !isAlwaysEvaluated() && person != null ) person.setAccordingTo(commandWithParams,Boolean.FALSE);     
      
      return Boolean.FALSE;
    }
    
    // Thrown when any of Operator, VerifyDays or MatchCount could not be unified from args.
    throw new MonitorException(command+"("+params+") null error"+", parameter name could not be found");    
  }

    /**
     * Returns TRUE if on some date in the window the number of matched pairs satisfies Operator
     * against MatchCount. Unless isAlwaysEvaluated() is set, both TRUE and FALSE are cached on the
     * person.
     */
    public Boolean getMATCHEDTRADERCOUNT(Map args, Map transientVar) throws Exception {
        String command = "MATCHEDTRADERCOUNT";
        Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        /** variable */
        String card = (String)transientVar.get("card");
        // A person's identity takes precedence over the card given in transientVar.
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        /** structure */
        Structure struct = StructureManager.get("MATCHEDTRADERCOUNT");
        if (struct == null) {
            throw new MonitorException(command + " structure not found");
        }
        String startdate = "";
        Variable Operator = new Variable("Operator");
        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");
        String params = Operator.toString() + "," + VerifyDays.toString() + "," + MatchCount.toString();
        struct.unify(args, new Variable[]{Operator, VerifyDays, MatchCount});
        if (Operator.getObject() == null || VerifyDays.getObject() == null || MatchCount.getObject() == null) {
            throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
        }
        // This is the cache key. It includes the parameter values, so different operators, windows
        // or counts are cached separately.
        String commandWithParams = command + "(" + Operator.toString() + "," + VerifyDays.toString()  + "," +
                                    MatchCount.toString() + ")";
        /** evaluate */
        if (!isAlwaysEvaluated() && person != null) {
            // A cached result is returned only together with the references recorded when it was
            // first computed, so the person's reference list is the same as after a full
            // evaluation.
            Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        /** fixed argument */
        java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
        if (date != null) startdate = date.toString();
        String operate = Operator.toString();
        // MatchCount must be an integer string, otherwise NumberFormatException is thrown.
        int matchCount = Integer.parseInt(MatchCount.toString());
        /** transient variable */
        String kyctype = (String)transientVar.get("kyctype");
        String xchgmkt = (String)transientVar.get("xchgmkt");
        String custtype = (String)transientVar.get("custtype");
        /** filter */
        ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
        // A filter for this command replaces all three values. A key missing from the map sets
        // that value to null and so drops that restriction.
        if (exp != null) {
            Map map = exp.getFilter(command);
            if (map != null) {
                xchgmkt = (String)map.get("xchgmkt");
                kyctype = (String)map.get("kyctype");
                custtype = (String)map.get("custtype");
            }
        }
        /** Get KYCTYPE List */
        String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
        if (KYCTYPES == null) KYCTYPES = kyctype;
        /** end date */
        String enddate = getDate().toString();

        /** sell records of the card grouped by transaction date */
        Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();

        /** select */
        JtradeContent jc = new JtradeContent();
        BufferedReader br = getBufferedReader(card);
        try {
            if (br != null) {
                /** parse for record */
                if (startdate == null) startdate = "";
                Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate  + ", end=" + enddate +
                                 ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
                // The reader is opened with the card as given, but records are compared against
                // the converted form.
                card = convert(card);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.trim().length() <= 0) continue;
                    jc.parse(line);
                    // Lines whose confirm number is zero are skipped.
                    if (jc.confirmno != 0L) {
                        if (card.equals(jc.cardid)) {
                            // With xchgmkt set, records must also be in that market set. Empty
                            // custtype or KYCTYPES apply no restriction.
                            if (xchgmkt != null) {
                                boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                                if (custtype != null && custtype.length() > 0)
                                    valid = valid &&  util.isInset(jc.custtype, custtype);
                                if (KYCTYPES != null && KYCTYPES.length() > 0)
                                    valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                if (valid) {
                                    // The first two characters of referno give the side. A referno
                                    // shorter than two characters throws here.
                                    String reftype = jc.referno.substring(0, 2);
                                    /** SE */
                                    if ("SE".equals(reftype)) {
                                        String transdate = jc.transdate.toString();
                                        // Dates are compared as yyyy-mm-dd strings, where text
                                        // order equals date order. The window is inclusive at both
                                        // ends. When startdate is empty, every date passes the
                                        // lower bound.
                                        if (transdate.compareTo(startdate) >= 0 &&
                                            transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                                            JlistNotable jlist = trxmap.get(transdate);
                                            if (jlist == null) {
                                                jlist = new JlistNotable();
                                                trxmap.put(transdate, jlist);
                                            }
                                            jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                        }
                                    }
                                }
                            } else {
                                boolean valid = true;
                                if (custtype != null && custtype.length() > 0)
                                    valid = valid &&  util.isInset(jc.custtype, custtype);
                                if (KYCTYPES != null && KYCTYPES.length() > 0)
                                    valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                if (valid) {
                                    String reftype = jc.referno.substring(0, 2);
                                    /** SE */
                                    if ("SE".equals(reftype)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 &&
                                            transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                                            JlistNotable jlist = trxmap.get(transdate);
                                            if (jlist == null) {
                                                jlist = new JlistNotable();
                                                trxmap.put(transdate, jlist);
                                            }
                                            jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
            }
        } finally {
            try { if (br != null) br.close(); } catch (Exception e) {}
        }

        /** match */
        Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();
        // Second pass. For each date holding sells of the card, read that date's journal and pair
        // each BU record with a sell that has the same confirm number and market id. Buy records
        // are not restricted to the card, so the counterpart can be anyone.
        for (Iterator<String> it = trxmap.keySet().iterator(); it.hasNext(); ) {
            String trxdate = it.next();
            JlistNotable jlist = trxmap.get(trxdate);
            /** only check with buy */
            if (jlist != null) {
                Trace.info(this, "List size buy=" + jlist.buy.size() + ", sell=" + jlist.sell.size() +
                                 ", trxdate=" + trxdate + ", enddate=" + enddate);
                BufferedReader br1 = getBufferedReader(trxdate);
                try {
                    if (br1 != null) {
                        String line = null;
                        while ((line = br1.readLine()) != null) {
                            if (line.trim().length() <= 0) continue;
                            // jc is reused across both passes, and each parse overwrites the
                            // previous record.
                            jc.parse(line);
                            if (jc.confirmno != 0L) {
                                {
                                    boolean valid = true;
                                    if (valid) {
                                        if (xchgmkt != null) {
                                            valid = util.isInset(jc.xchgmkt, xchgmkt);
                                            if (custtype != null && custtype.length() > 0)
                                                valid = valid &&  util.isInset(jc.custtype, custtype);
                                            if (KYCTYPES != null && KYCTYPES.length() > 0)
                                                valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                            if (valid) {
                                                String reftype = jc.referno.substring(0, 2);
                                                /** BUY */
                                                if ("BU".equals(reftype)) {
                                                    String transdate = jc.transdate.toString();
                                                    if (transdate.compareTo(startdate) >= 0 &&
                                                        transdate.compareTo(enddate) <= 0 &&
                                                        jc.ordertime != null &&
                                                        jc.mktid != null) {
                                                        // Every buy is tried against every sell of the date,
                                                        // so the cost is buys times sells. One buy that
                                                        // shares confirm number and market id with two sells
                                                        // yields two pairs.
                                                        int jsz = jlist.sell.size();
                                                        for (int j = 0; j < jsz; j++) {
                                                            JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                                            /** buy and sell with the same confirm number and market id */
                                                            if (js != null && js.mktid != null &&
                                                                js.confirmno == jc.confirmno &&
                                                                js.mktid.equals(jc.mktid)) {
                                                                List<JmatchNotable> mlist = match.get(trxdate);
                                                                if (mlist == null) {
                                                                    mlist = new ArrayList<JmatchNotable>();
                                                                    match.put(trxdate, mlist);
                                                                }
                                                                mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            valid = true;
                                            if (custtype != null && custtype.length() > 0)
                                                valid = valid &&  util.isInset(jc.custtype, custtype);
                                            if (KYCTYPES != null && KYCTYPES.length() > 0)
                                                valid = valid &&  util.isInset(jc .kyctype, KYCTYPES);
                                            if (valid) {
                                                String reftype = jc.referno.substring(0, 2);
                                                /** BUY */
                                                if ("BU".equals(reftype)) {
                                                    String transdate = jc.transdate.toString();
                                                    if (transdate.compareTo(startdate) >= 0 &&
                                                        transdate.compareTo(enddate) <= 0 &&
                                                        jc.ordertime != null &&
                                                        jc.mktid != null) {
                                                        int jsz = jlist.sell.size();
                                                        for (int j = 0; j < jsz; j++) {
                                                            JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                                            /** buy and sell with the same confirm number and market id */
                                                            if (js != null && js.mktid != null &&
                                                                js.confirmno == jc.confirmno &&
                                                                js.mktid.equals(jc.mktid)) {
                                                                // Within one call xchgmkt never changes, so every
                                                                // list reaching this cast was created as a Vector
                                                                // just below. Lists from the ArrayList branch never
                                                                // meet it, and mixing the two would make this cast
                                                                // fail.
                                                                Vector mlist = (Vector)match.get(trxdate);
                                                                if (mlist == null) {
                                                                    mlist = new Vector();
                                                                    match.put(trxdate, mlist);
                                                                }
                                                                mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    try { if (br1 != null) br1.close(); } catch (Exception e) {}
                }
            }
        }
        // The sell lists are no longer needed once pairs are built.
        trxmap.clear();
        trxmap = null;

        try {
            Trace.info(this, "match set = " + match.size());
            /** all matched */
            for (Iterator<String> it = match.keySet().iterator(); it.hasNext(); ) {
                String transdate = it.next();
                List<JmatchNotable> mlist = match.get(transdate);
                if (mlist != null) {
                    dumpMatch(mlist);
                    Trace.info(this, "match list size = " + mlist.size());
                    int counter = mlist.size();
                    Trace.info(this, "match count <= counter ? " + matchCount + " <= " + counter);
                    /** true */
                    if (compareDecimal(operate, new BigDecimal(matchCount), new BigDecimal(counter))) {
                        /** add references */
                        for (JmatchNotable jmat : mlist) {
                            if (jmat != null && person != null) {
                                /** reference the person's own record with the counterpart card */
                                if (person.getIdentity().equals(jmat.buy.cardid)) {
                                    ReferenceInterface ref = person.addReference(command,
                                                        new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
                                    // This is stored under the cache key so that a later cached
                                    // hit can replay it.
                                    if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                } else {
                                    ReferenceInterface ref = person.addReference(command,
                                                        new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
                                    if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
                            }
                        }
                        /** set result */
                        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        /** return */
                        return Boolean.TRUE;
                    }
                }
            }
        } finally {
            // This also runs on the early TRUE return.
            match.clear();
            match = null;
            jc.clear();
            jc = null;
        }
        // FALSE is cached as well, so the journals are not read again for the same parameters.
        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.FALSE);
        return Boolean.FALSE;
    }

	public Boolean getPTLOSSPERDAY(Map args, Map transientVar) throws Exception {
		String command = "PTLOSSPERDAY";
		Trace.info(this, "PTLOSSPERDAY args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    	// transientVar must not be null here. The null check above only guards the log line.
    	String card = (String)transientVar.get("card");
    	PersonalInterface person = (PersonalInterface)transientVar.get("person");
    	// The person's identity takes precedence over the "card" entry.
    	if(person != null) card = person.getIdentity();
    	if(card == null) throw new MonitorException("Card id not specified");
    	Structure struct = StructureManager.get(command);
    	if(struct==null) throw new MonitorException("PTLOSSPERDAY structure not found");
    	BigDecimal sumvalue = null;
    	String startdate = "";

    	Variable Period = new Variable("Period");
    	Variable TimeID = new Variable("TimeID");
    	Variable VolumeLoss = new Variable("VolumeLoss");
    	
    	// This is captured before unify and is used only in the error message below.
    	String params = Period.toString()+","+TimeID.toString()+","+VolumeLoss.toString();
    	
    	struct.unify(args, new Variable[]{Period, TimeID, VolumeLoss});
    	
    	if(Period.getObject()==null || TimeID.getObject()==null) {
    		throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    	}
			
		// The key is built after unify, so it holds the bound values. Different Period, TimeID or
		// VolumeLoss values get separate cache entries.
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+","+VolumeLoss.toString()+")";
		
		// Get cache value
		if(!isAlwaysEvaluated() && person != null){
			// On a cache hit the stored references are re-attached, so a hit leaves the same
			// references on person as a full evaluation.
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
    		if(avalue != null){
    			person.addReference("PTLOSSPERDAY", person.getAccordingReferences(commandWithParams));
    			return avalue;
    		}
		}
		
    	// use current date to calculate start date
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date!=null) startdate = date.toString();
			
		BigDecimal volumeLoss = util.parseBigDecimal(VolumeLoss.toString());
		// When VolumeLoss gives no number the threshold is zero, so any positive summed loss
		// returns true.
		if(volumeLoss==null) volumeLoss = ZERO;
		
		// Prepare parameters
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			// A filter map replaces all three values. A key absent from the map sets that value to
			// null rather than keeping the transientVar value.
			Map map = exp.getFilter("PTLOSSPERDAY");
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		
		// A kyctype may name a property that expands to a set of KYC types. Otherwise the raw
		// value is used as the set.
		String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
    	// cache references
    	Vector vector = new Vector();
    	JtradeContent jc = new JtradeContent();
    	BufferedReader br = getBufferedReader(card);
    	if(br != null) {
    		try {
    			String SELL = getProperties()==null?null:(String)getProperties().get("SELL");
    			// The default sell set is "SE" when no SELL property is configured.
    			if(SELL == null) SELL = "SE";

    			if(startdate == null) startdate = "";
    			String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
    			Trace.info(this, "PTLOSSPERDAY, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", set="+SELL+", kyctypes="+KYCTYPES);

    			// The reader is opened with the unconverted card, but rows are matched against the
    			// converted form.
    			card = convert(card);
    			String line = null;
		        while((line=br.readLine()) != null) {
		        	if(line.trim().length() <= 0) continue;
		        	jc.parse(line);
		    		if(card.equals(jc.cardid)){
		    			// With no exchange-market filter, only custtype and the KYC filter
		    			// apply.
		    			if(xchgmkt != null) {
		    				boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					// Only the first two characters of referno decide whether a row
		    					// counts as a sell.
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					// java.sql.Date.toString gives yyyy-mm-dd, so string order
			    					// matches date order. Both bounds are inclusive. An empty
			    					// startdate sorts before every date, so there is then no lower
			    					// bound.
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						// The running loss is costliness minus netvalue. For
			    						// example, costliness 1000 and netvalue 900 add 100, and a
			    						// missing value counts as zero.
			    						sumvalue = ((sumvalue==null)?ZERO:sumvalue).add(costliness.subtract(netvalue));
			    						// Each reference carries the running total reached at that
			    						// row. References are attached to person only if the
			    						// threshold is exceeded.
			    						vector.addElement(new Reference(jc.recno, this.getTable(), sumvalue));
			    					}
		    					}
		    				}
		    			}else{
		    				boolean valid = true;
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						sumvalue = ((sumvalue==null)?ZERO:sumvalue).add(costliness.subtract(netvalue));
			    						vector.addElement(new Reference(jc.recno, this.getTable(), sumvalue));
			    					}
		    					}
		    				}
		    			}
		    		}
		        }
    		}finally{
    			// The reader is closed even if a line fails to parse.
    			br.close();
    		}
    	}else Trace.info(this, "PTLOSSPERDAY Stream reader null '"+this.getTable()+"' : "+card);
		jc.clear();
		jc = null;
    	
    	Trace.info(this, card+", summary value = "+sumvalue+" , volumeLoss = "+volumeLoss);
    	
    	// The test is strictly greater. With no matching rows sumvalue stays null and the result
    	// is false, even when volumeLoss is zero.
    	if(sumvalue!=null && (sumvalue.compareTo(volumeLoss))>0){
    		// cache references
    		if(person != null){
    			int isz = vector.size();
    			for(int i=0;i<isz;i++){
    				Reference ref = (Reference)vector.elementAt(i);
    				if(ref != null){
    					ReferenceInterface refi = person.addReference("PTLOSSPERDAY", ref);
    					// According references are recorded only when results are cached.
    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, refi);
    				}
    			}
    		}
			vector.clear();
			vector = null;
    		
    		// Cache value
    		if(!isAlwaysEvaluated() && person != null){
    			person.setAccordingTo(commandWithParams, Boolean.TRUE);
    		}
    		
    		return Boolean.TRUE;
    	}else{
    		// Cache value
    		if(!isAlwaysEvaluated() && person != null){
    			person.setAccordingTo(commandWithParams, Boolean.FALSE);
    		}
			
    		return Boolean.FALSE;
    	}
    }
	
	/**
	 * Same scan and filters as getPTLOSSPERDAY, but it returns the summed amount instead of a
	 * threshold test.
	 */
	public BigDecimal getPTLOSSPERDAY1(Map args, Map transientVar) throws Exception {
		String command = "PTLOSSPERDAY";
		Trace.info(this, "PTLOSSPERDAY args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    	String card = (String)transientVar.get("card");
    	PersonalInterface person = (PersonalInterface)transientVar.get("person");
    	if(person != null) card = person.getIdentity();
    	if(card == null) throw new MonitorException("Card id not specified");
    	Structure struct = StructureManager.get(command);
    	if(struct==null) throw new MonitorException("PTLOSSPERDAY structure not found");
    	BigDecimal result = null;
    	String startdate = "";

    	Variable Period = new Variable("Period");
    	Variable TimeID = new Variable("TimeID");
    	
    	String params = Period.toString()+","+TimeID.toString();
    	
    	struct.unify(args, new Variable[]{Period, TimeID});
    	
    	if(Period.getObject()==null || TimeID.getObject()==null) {
    		throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    	}
			
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
		
		// Get cache value
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
    		if(avalue != null){
    			person.addReference("PTLOSSPERDAY", person.getAccordingReferences(commandWithParams));
    			return avalue;
    		}
		}
		
    	// use current date to calculate start date
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date!=null) startdate = date.toString();
			
		// Prepare parameters
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = exp.getFilter("PTLOSSPERDAY");
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		
		String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
    	JtradeContent jc = new JtradeContent();
    	BufferedReader br = getBufferedReader(card);
    	if(br != null) {
    		try {
    			String SELL = getProperties()==null?null:(String)getProperties().get("SELL");
    			if(SELL == null) SELL = "SE";

    			if(startdate == null) startdate = "";
    			String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
    			Trace.info(this, "PTLOSSPERDAY, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", set="+SELL+", kyctypes="+KYCTYPES);

    			card = convert(card);
    			String line = null;
		        while((line=br.readLine()) != null) {
		        	if(line.trim().length() <= 0) continue;
		        	jc.parse(line);
		    		if(card.equals(jc.cardid)){
		    			if(xchgmkt != null) {
		    				boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						// This sums costliness minus netvalue, as getPTLOSSPERDAY
			    						// does. For example, costliness 1000 and netvalue 900 add 100.
			    						result = ((result==null)?ZERO:result).add(costliness.subtract(netvalue));
			    						if(person != null){
			    							// References are attached while scanning, whatever the
			    							// final total is.
			    							ReferenceInterface ref = person.addReference("PTLOSSPERDAY", new Reference(jc.recno, this.getTable(), result));
					    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			    	    				}
			    					}
		    					}
		    				}
		    			}else{
		    				boolean valid = true;
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						result = ((result==null)?ZERO:result).add(costliness.subtract(netvalue));
			    						if(person != null){
			    							ReferenceInterface ref = person.addReference("PTLOSSPERDAY", new Reference(jc.recno, this.getTable(), result));
					    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			    	    				}
			    					}
		    					}
		    				}
		    			}
		    		}
		        }
    		}finally{
    			br.close();
    		}
    	}else Trace.info(this, "PTLOSSPERDAY Stream reader null '"+this.getTable()+"' : "+card);
		jc.clear();
		jc = null;
    	
    	if(!isAlwaysEvaluated() && person != null){
			// result is null when no row matched. Only a non-null cached value skips the scan at
			// the top.
			person.setAccordingTo(commandWithParams, result);
		}
    	
    	return result;
    }

	// Percentage of loss (average price minus price) on put-through trades priced below their average price.
	public java.math.BigDecimal getPTPERCENTLOSS(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PTPERCENTLOSS";
		Trace.info(this, "PTPERCENTLOSS args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		java.math.BigDecimal result = null;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		// Captured before unify, so the error message shows the variables as they were before
		// binding.
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		// The cache key carries the bound period arguments, so each Period/TimeID pair is cached
		// separately.
		command += "(" + Period.toString() + "," + TimeID.toString()+")";
		// Caching applies only when a person is present and evaluation is not forced. A null from
		// the cache counts as not cached, so a card with no match is scanned again.
		if(!isAlwaysEvaluated()&& person != null) {
			java.math.BigDecimal avalue = (java.math.BigDecimal)person.getAccordingWith(command);
			if(avalue != null) {
				// On a cache hit the stored references are added again, so the caller still sees
				// the records behind the cached value.
				person.addReference("PTPERCENTLOSS", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			// A filter from the expression replaces all three transient values, including with
			// null for keys it lacks.
			java.util.Map map = exp.getFilter("PTPERCENTLOSS");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}	
		
		
		// kyctype may be a property key naming a set of KYC types. When there is no such entry it
		// is used as given.
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {	
			try {				
				java.math.BigDecimal sumprice = ZERO;
				java.math.BigDecimal sumavgprice = ZERO;
				// An empty start date sorts before every date string, so it means no lower bound.
				if(startdate == null) startdate = "";				
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PTPERCENTLOSS, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", kyctypes="+KYCTYPES);
				// The card is converted only here, after the cache lookup and before matching
				// against parsed records.
				card = convert(card);
				boolean valid = true;		
				// One JtradeContent is reused: each parse overwrites the previous record's fields.
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);	
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);							
							// This assigns and tests valid in one step. Trades must be flagged
							// exactly "YES".
							if(valid = valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								// A null price or average counts as zero, so a record with a null
								// average never qualifies.
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									// Dates compare as strings; java.sql.Date.toString gives
									// yyyy-mm-dd, so text order matches date order. Both bounds
									// are inclusive.
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(avgprice.subtract(price));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										// Each qualifying record is referenced on the person. It
										// is also tied to the cache key so a later cache hit can
										// restore it.
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}
						} else {
							// With no market filter only the customer type and the KYC filter
							// are checked.
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							if(valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(avgprice.subtract(price));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}						
						}
					}
				}
				// The zero check avoids division by zero. Scale is 16 and rounding mode 4 is
				// ROUND_HALF_UP.
				if( sumavgprice.compareTo(ZERO) > 0) result = sumprice.multiply(ONE_HUNDRED).divide(sumavgprice, 16, BigDecimal.ROUND_HALF_UP);
			} finally {br.close();}
		} else {
			Trace.info(this, "PTPERCENTLOSS Stream reader null '" + getTable() + "' : " + card);
		}
		// Runs after the reader is closed in finally. If reading throws, the exception propagates
		// and nothing is cached.
		jc.clear();jc = null;
		// Stores the result, including null, under the parameterised key.
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}
	
	
	
	/**
	 * Same steps as getPTPERCENTLOSS, but it adds price minus average, so any matching trade gives
	 * a result below zero.
	 */
	public java.math.BigDecimal getPTPERCENTLOSS1(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PTPERCENTLOSS";
		Trace.info(this, "PTPERCENTLOSS args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		java.math.BigDecimal result = null;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		// The key differs from getPTPERCENTLOSS's, whose result has the other sign.
		command += "1(" + Period.toString() + "," + TimeID.toString()+")";
		if(!isAlwaysEvaluated()&& person != null) {
			java.math.BigDecimal avalue = (java.math.BigDecimal)person.getAccordingWith(command);
			if(avalue != null) {
				person.addReference("PTPERCENTLOSS", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			java.util.Map map = exp.getFilter("PTPERCENTLOSS");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}	
		
		
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {	
			try {				
				java.math.BigDecimal sumprice = ZERO;
				java.math.BigDecimal sumavgprice = ZERO;
				if(startdate == null) startdate = "";				
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PTPERCENTLOSS, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", kyctypes="+KYCTYPES);
				card = convert(card);
				boolean valid = true;		
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);	
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);							
							if(valid = valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									// Price is below average here, so each term is negative.
									sumprice = sumprice.add(price.subtract(avgprice));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}
						} else {
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							if(valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(price.subtract(avgprice));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}						
						}
					}
				}
				if( sumavgprice.compareTo(ZERO) > 0) result = sumprice.multiply(ONE_HUNDRED).divide(sumavgprice, 16, BigDecimal.ROUND_HALF_UP);
			} finally {br.close();}
		} else {
			Trace.info(this, "PTPERCENTLOSS Stream reader null '" + getTable() + "' : " + card);
		}
		jc.clear();jc = null;
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}
	
	// TRUE when the card has at least one matching put-through trade.
	public Boolean getPUTTHROUGH(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PUTTHROUGH";
		Trace.info(this, "PUTTHROUGH args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		// Starts FALSE and only ever changes to TRUE. The scan does not stop at the first match,
		// so every matching record gets a reference.
		Boolean result = Boolean.FALSE;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		command += "(" + Period.toString() + "," + TimeID.toString()+")";
		if(!isAlwaysEvaluated()&& person != null) {
			Boolean avalue = (Boolean)person.getAccordingWith(command);
			if(avalue != null) {
				person.addReference("PUTTHROUGH", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();

		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			java.util.Map map = exp.getFilter("PUTTHROUGH");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}		
		
		// kyctype is mapped through the properties the same way as in getPTPERCENTLOSS.
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {		
			try {				
				String SELL = getProperties() == null ? null:(String)getProperties().get("SELL");
				// SELL defaults to "SE" when no property is set. Here it is used only in the log
				// line.
				if(SELL == null) SELL = "SE";
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PUTTHROUGH, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", set=" + SELL+", kyctypes="+KYCTYPES);
				card = convert(card);
				boolean valid = true;		
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							// Put-through match within the market, customer type and KYC filters.
							// Unlike the loss methods, there is no date-range or price check.
							if(valid = valid && "YES".equals(jc.putthrough)) {
								result = Boolean.TRUE;
								if(person != null) {
									ReferenceInterface ref = person.addReference("PUTTHROUGH", new Reference(jc.recno, getTable(), result));
									if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
								}
							}
						} else {
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							// Without a market filter any put-through record for the card counts,
							// whatever its date.
							if(valid && "YES".equals(jc.putthrough)) {
								result = Boolean.TRUE;
								if(person != null) {
									ReferenceInterface ref = person.addReference("PUTTHROUGH", new Reference(jc.recno, getTable(), result));
									if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
								}
							}
						}
					}
				}						
			} finally {br.close();}
		} else {
			Trace.info(this, "PUTTHROUGH Stream reader null '" + getTable() + "' : " + card);
		}
		jc.clear();jc = null;
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}

	/**
	 * Sums netvalue over matching sell rows of the card in the period. Rows with a null netvalue
	 * are skipped. Returns null, not zero, when no row matches.
	 */
	public BigDecimal getSELLAMT(Map args, Map transientVar) throws Exception {
		String command = "SELLAMT";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		// The person's identity wins over the "card" entry. "card" is only used when no person is
		// given.
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		// Binds Period and TimeID from args. Both must be bound or the method ends in the
		// MonitorException at the bottom.
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			// Cached per command and parameters, e.g. "SELLAMT(Period,TimeID)" with the bound
			// values. On a hit the stored references are re-added under the plain command so
			// callers still see which records made up the value.
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			// If PERIOD_OF gives null, startdate stays "". An empty string compares below every
			// transdate, so the period then has no lower bound.
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				// A filter map replaces all three values, even with null. A key missing from the
				// map turns that filter off instead of keeping the transientVar value.
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			// The kyctype may name a property that holds the real set of KYC types. Without such a
			// property the kyctype itself is used as the set.
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					// SELL is the set of two-character referno prefixes that count as sells.
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					// The reader was opened with the raw card. Journal lines are matched against
					// the converted form.
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							// The KYC type filter only applies when an exchange market filter is
							// present. The else branch checks the customer type alone.
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.netvalue != null)) {
									// referno must have at least two characters, or substring
									// throws and the whole evaluation fails.
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										// Dates are compared as strings, so transdate, startdate
										// and enddate must share one sortable format. Both ends
										// are inclusive.
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											// result stays null until the first matching row. This
											// lets callers tell "no rows" from a real zero sum.
											result = (result == null ? ZERO
													: result).add(jc.netvalue);
											if (person != null) {
												// The reference stores the running total after this
												// row, not the row's own amount. For example, rows
												// of 100 and 250 give references carrying 100 and
												// 350.
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null) && (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.netvalue != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.netvalue);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							}
						}
					}
				} finally {
					// Closed in finally so a parse or reference failure does not leave the reader
					// open.
					br.close();
				}
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			// The result is cached even when it is null, so a later call with the same parameters
			// skips the file scan. A cached null, though, fails the avalue check above and is
			// recomputed.
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		// Reached only when Period or TimeID could not be bound from args.
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

	/**
	 * Same flow as getSELLAMT, but sums jc.value instead of netvalue. Rows with a null value are
	 * skipped.
	 */
	public BigDecimal getSELLVOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SELLVOLUME";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.value != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null) && (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.value != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							}
						}
					}
				} finally {
					br.close();
				}
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

	/**
	 * Sums per-row losses on matching sell rows. A loss is costliness minus value, taken only
	 * where value is below costliness. Returns null when no row shows a loss.
	 */
	public BigDecimal getSELOSSPERDAY(Map args, Map transientVar)
			throws Exception {
		String command = "SELOSSPERDAY";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								// Unlike the other two getters, rows are not skipped on a null
								// amount. The nulls are treated as zero below.
								if (valid) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										// A null value or costliness counts as zero. A row with
										// only a costliness therefore counts its full costliness
										// as a loss.
										BigDecimal value = jc.value == null ? ZERO
												: jc.value;
										BigDecimal costliness = jc.costliness == null ? ZERO
												: jc.costliness;
										// Only losses are added. For example, costliness 1000 and
										// value 850 add 150, while value 1000 and costliness 850
										// add nothing. The date check follows the loss check, so
										// out-of-period rows are dropped either way.
										if (value.compareTo(costliness) < 0) {
											String transdate = jc.transdate
													.toString();
											if ((transdate.compareTo(startdate) >= 0)
													&& (transdate
															.compareTo(enddate) <= 0)) {
												// Each addend is positive, so the total only grows.
												// The reference below again carries this running
												// total.
												result = (result == null ? ZERO
														: result)
														.add(costliness
																.subtract(value));
												if (person != null) {
													ReferenceInterface ref = person
															.addReference(
																	command,
																	new Reference(
																			jc.recno,
																			getTable(),
																			result));
													if (!isAlwaysEvaluated())
														person
																.addAccordingReference(
																		commandWithParams,
																		ref);
												}
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null) && (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if (valid) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										BigDecimal value = jc.value == null ? ZERO
												: jc.value;
										BigDecimal costliness = jc.costliness == null ? ZERO
												: jc.costliness;
										if (value.compareTo(costliness) < 0) {
											String transdate = jc.transdate
													.toString();
											if ((transdate.compareTo(startdate) >= 0)
													&& (transdate
															.compareTo(enddate) <= 0)) {
												result = (result == null ? ZERO
														: result)
														.add(costliness
																.subtract(value));
												if (person != null) {
													ReferenceInterface ref = person
															.addReference(
																	command,
																	new Reference(
																			jc.recno,
																			getTable(),
																			result));
													if (!isAlwaysEvaluated())
														person
																.addAccordingReference(
																		commandWithParams,
																		ref);
												}
											}
										}
									}
								}
							}
						}
					}
				} finally {
					br.close();
				}
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

	/**
	 * Sum of cost minus sale value over the card's losing sell trades in the period. Returns null
	 * when none qualify, and throws when the card, structure or arguments are missing.
	 */
	public BigDecimal getSELOSSPERDAYS(Map args, Map transientVar) throws Exception {
		String command = "SELOSSPERDAYS";
		Trace.info(this, new StringBuilder().append(command).append(" args : ").append(args).append(", person=").append(transientVar == null? null: transientVar.get("person")).toString());
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) {
			card = person.getIdentity();
		}
		if(card == null) throw new MonitorException("Card id not specified"); 
		Structure struct = StructureManager.get("SELOSSPERDAYS");
		if(struct == null) throw new MonitorException("SELOSSPERDAYS structure not found");
		BigDecimal result = null; 
		String startdate = "";
				
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder(Period.toString()).append(",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[]{ Period, TimeID });
		if(Period.getObject() != null && TimeID.getObject() != null) {
			String commandWithParams = new StringBuilder(command).append("(").append(Period.toString()).append(",").append(TimeID.toString()).append(")").toString();	
			// Cached results are keyed by the command plus its arguments. On a hit, the cached
			// references are also added under the plain command, so callers still see the
			// supporting rows.
			if(!this.isAlwaysEvaluated() && person != null) {
				BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
				if(avalue != null) {
					person.addReference(command, (person.getAccordingReferences(commandWithParams)));
					return avalue;
				}
			}
			
			// The start date is counted back from the current date using Period and TimeID. A null
			// date leaves startdate empty.
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			if(date != null) {
				startdate = date.toString();
			}
		
			String kyctype = (String)transientVar.get("kyctype");
			String xchgmkt = (String)transientVar.get("xchgmkt");		
			String custtype = (String)transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
			// A filter map replaces all three values. A key it lacks sets that value to null, and
			// a null xchgmkt moves rows into the branch without market checks.
			if(exp != null) {
				Map map = exp.getFilter(command);
				if(map != null) {
					xchgmkt = (String)map.get("xchgmkt");
					kyctype = (String)map.get("kyctype");
					custtype = (String)map.get("custtype");
				}
			}
			
			// A kyc type may name a property whose value is the set to match. When no such
			// property exists, the kyc type itself is used as the set.
			String KYCTYPES = getProperties() == null? null: kyctype == null? null: (String)getProperties().get(kyctype);
			if(KYCTYPES == null) KYCTYPES = kyctype;
			
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if(br != null) {
				try {
					String SELL = getProperties() == null? null: (String)getProperties().get("SELL");
					// SELL holds the reference prefixes that count as sells. It falls back to "SE"
					// when the properties do not define it.
					if(SELL == null) SELL = "SE";
					if(startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder(command).append(", current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", set=").append(SELL).append(", kyctypes=").append(KYCTYPES).toString());
					// The card is converted only after the reader was opened with the unconverted
					// value. Rows are compared against the converted form.
					card = convert(card);
					String line = null;	
					boolean valid = false;
					while((line = br.readLine()) != null) {
						if(line.trim().length() > 0) {							
							jc.parse(line);
							if(card.equals(jc.cardid) == false) continue;
							if(xchgmkt != null) {
								valid = util.isInset(jc.xchgmkt, xchgmkt);
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.custtype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.kyctype, KYCTYPES);
								}
								if(valid) {
									// referno must have at least two characters, or substring
									// throws and ends the scan.
									String reftype = jc.referno.substring(0, 2);
									if(util.isInset(reftype, SELL)) {	
										BigDecimal value = jc.value == null? ZERO: jc.value;
										BigDecimal costliness = jc.costliness == null? ZERO: jc.costliness;
										// a sell below its cost counts as a loss
										if(value.compareTo(costliness) < 0) {								
											String transdate = jc.transdate.toString();
											// Dates are compared as text with both bounds
											// inclusive. This depends on transdate having the same
											// zero-padded year-month-day form as startdate. An
											// empty startdate puts no lower bound on the range.
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
												result = (result == null? ZERO: result).add(costliness.subtract(value));	
												if(person != null) {
													// The reference stores the running total at this
													// row, not this row's own loss. For example, losses
													// of 10 then 5 give references carrying 10 and then
													// 15.
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if(!this.isAlwaysEvaluated()) {
														person.addAccordingReference(commandWithParams, ref);
													}
												}
											}
										}												
									}
								}
							}
							else {
								// Without a market filter only custtype and the kyc type set are
								// checked here.
								valid = true;
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.custtype, custtype);
								}						
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.kyctype, KYCTYPES);
								}
								if(valid) {
									String reftype = jc.referno.substring(0, 2);
									if(util.isInset(reftype, SELL)) {	
										BigDecimal value = jc.value == null? ZERO: jc.value;
										BigDecimal costliness = jc.costliness == null? ZERO: jc.costliness;
										if(value.compareTo(costliness) < 0) {								
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
												result = (result == null? ZERO: result).add(costliness.subtract(value));	
												if(person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if(!this.isAlwaysEvaluated()) {
														person.addAccordingReference(commandWithParams, ref);
													}													
												}
											}
										}												
									}
								}
							}					
						}				
					}			
				}
				finally {
					// An exception from close here propagates out of the method. TEAMMATCHEDCOUNT
					// swallows such exceptions instead.
					br.close();
				}		
			}
			else {
				Trace.info(this, new StringBuilder(command).append(" Stream reader null '").append(this.getTable()).append("' : ").append(card).toString());
			}
			jc.clear();
			jc = null;
			// A null result, meaning no qualifying loss, is stored as well. The lookup above skips
			// null values, so such a card is computed again on every call.
			if(!this.isAlwaysEvaluated() && person != null) {	
				person.setAccordingTo(commandWithParams, result);
			}
			return result;
		}
		// Reached when Period or TimeID could not be taken from the arguments.
		throw new MonitorException(new StringBuilder().append(command).append("(").append(params).append(") null error, parameter name could not be found").toString());		
	}
	
	public String getTable(){
		return this.table;
	}
	
	/**
	 * Number of buy/sell pairs sharing confirmation number and team on the same date, summed over
	 * the dates of the last VerifyDays days. The person's own side of each pair is referenced,
	 * naming the other card.
	 */
	public BigDecimal getTEAMMATCHEDCOUNT(Map args, Map transientVar) throws Exception {
		String command = "TEAMMATCHEDCOUNT";
		Trace.info(this, new StringBuilder().append(command).append(" args : ").append(args).append(", person=").append(transientVar == null? null: transientVar.get("person")).toString());
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) {
			card = person.getIdentity();
		}
		if(card == null) throw new MonitorException("Card id not specified"); 
		Structure struct = StructureManager.get("TEAMMATCHEDCOUNT");
		if(struct == null) throw new MonitorException("TEAMMATCHEDCOUNT structure not found");
		String startdate = "";		
		Variable VerifyDays = new Variable("VerifyDays");		
		String params = VerifyDays.toString();
		struct.unify(args, new Variable[]{ VerifyDays });
		if(VerifyDays.getObject() == null) throw new MonitorException(new StringBuilder().append(command).append("(").append(params).append(") null error, parameter name could not be found").toString());
		String commandWithParams = new StringBuilder(command).append("(").append(VerifyDays.toString()).append(")").toString();	
		if(!this.isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, (person.getAccordingReferences(commandWithParams)));
				return avalue;
			}
		}		
		
		// VerifyDays is counted back in days from the current date.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
		if(date != null) {
			startdate = date.toString();
		}
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");		
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = getProperties() == null? null: kyctype == null? null: (String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
		String enddate = getDate().toString();
		// sell trades of the card, grouped by trade date
		Map trxmap = new HashMap();
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try {
			if(br != null) {
				if(startdate == null) startdate = "";
				Trace.info(this, new StringBuilder(command).append(", current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").append(KYCTYPES).toString());
				card = convert(card);
				String line = null;	
				boolean valid = false;
				while((line = br.readLine()) != null) {
					if(line.trim().length() > 0) {							
						jc.parse(line);
						// Rows without a confirmation number cannot pair, so they are dropped
						// before any other check.
						if(jc.confirmno == 0) continue;
						if(card.equals(jc.cardid) == false) continue;
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid) {											
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype)) {	
									String transdate = jc.transdate.toString();
									// Sells without an order time are never bucketed and so never
									// pair.
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
										JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
					 					if(jlist == null) {
					 						jlist = new JlistNotable();
					 						trxmap.put(transdate, jlist);
					 					}
					 					jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
									}
								}	
							}
						}
						else {
							valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid) {											
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype)) {	
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
										JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
					 					if(jlist == null) {
					 						jlist = new JlistNotable();
					 						trxmap.put(transdate, jlist);
					 					}
					 					jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
									}
								}	
							}
						}
					}				
				}		
			}
			else {
				Trace.info(this, new StringBuilder(command).append(" Stream reader null '").append(this.getTable()).append("' : ").append(card).toString());
			}
		}
		finally {
			try {
				// Close failures are ignored so they cannot replace the count or an earlier
				// exception.
				if(br != null) br.close();
			}
			catch(Exception e) {}
		}
		// pair each sell with the buys of the same day sharing its confirmation number and team
		Map match = new HashMap();
		Iterator it = trxmap.keySet().iterator();
		while(it.hasNext()) {
			String trxdate = (String)it.next();
			JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
			if(jlist != null) {
				Trace.info(this, new StringBuilder("List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).append(", trxdate=").append(trxdate).append(", enddate=").append(enddate).toString());
				// This second reader is opened by trade date rather than by card, and its rows are
				// not filtered by card. A buy from any card can pair with this card's sells, which
				// is how the counterparty card is found.
				BufferedReader br1 = getBufferedReader(trxdate);
				try {
					if(br1 != null) {					
						String line = null;	
						boolean valid = false;
						while((line = br1.readLine()) != null) {
							if(line.trim().length() > 0) {							
								jc.parse(line);
								
								if(jc.confirmno == 0) continue;
								valid = true;
								if(valid) {													
									if(xchgmkt != null) {
										valid = util.isInset(jc.xchgmkt, xchgmkt);
										if(custtype != null && custtype.length() > 0) {
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if(KYCTYPES != null && KYCTYPES.length() > 0) {
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if(valid) {
											String reftype = jc.referno.substring(0, 2);
											if("BU".equals(reftype)) {	
												String transdate = jc.transdate.toString();
												if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null && jc.teamid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
														// A pair needs the same nonzero confirmation number
														// and the same team. One buy can pair with several
														// sells, and each pair is counted separately.
														if(js != null && js.teamid != null && js.confirmno == jc.confirmno && js.teamid.equals(jc.teamid)) {
															List mlist = (List)match.get(trxdate);						
															if(mlist == null) {
																mlist = new ArrayList();
																match.put(trxdate, mlist);
															}							
															mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));	
														}
													}
												}
											}
										}
									}
									else {
										valid = true;
										if(custtype != null && custtype.length() > 0) {
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if(KYCTYPES != null && KYCTYPES.length() > 0) {
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if(valid) {
											String reftype = jc.referno.substring(0, 2);
											if("BU".equals(reftype)) {
												String transdate = jc.transdate.toString();
												if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null && jc.teamid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
														if(js != null && js.teamid != null && js.confirmno == jc.confirmno && js.teamid.equals(jc.teamid)) {
															Vector mlist = (Vector)match.get(trxdate);						
															if(mlist == null) {
																mlist = new Vector();
																match.put(trxdate, mlist);
															}							
															mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));	
														}
													}
												}
											}
										}
									}
								}
							}				
						}		
					}
				}
				finally {
					try {
						if(br1 != null) br1.close();
					}
					catch(Exception e) {}
				}
			}
		}		
		trxmap.clear();
		trxmap = null;
		BigDecimal result = ZERO;
		try {
			Trace.info(this, new StringBuilder("match set : ").append(match.size()).toString());
			Iterator it1 = match.keySet().iterator();
			while(it1.hasNext()) {
				String transdate = (String)it1.next();
				List mlist = (List)match.get(transdate);			
				if(mlist != null) {									
					dumpMatch(mlist);
					Trace.info(this, new StringBuilder("match list size = ").append(mlist.size()).toString());	
					int counter = mlist.size();		
					Trace.info(this, new StringBuilder("match count = ").append(counter).toString());
					if(counter > 0) {					
						// The result adds the number of buy/sell pairs on that date, not the
						// number of distinct trades.
						result = result.add(new BigDecimal(counter));
						Iterator<JmatchNotable> it2 = mlist.iterator();
						while(it2.hasNext()) {
							JmatchNotable jmat = it2.next();
							if(jmat != null) {		
								if(person != null) {	
									// reference the person's own trade, naming the counterparty card
									if(person.getIdentity().equals(jmat.buy.cardid)) {
										ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));	
										if(!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
									else {
										ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
										if(!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);	
									}
								}
							}
						}
					}	
				}
			}
		}
		finally {
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// The pairs of every date in the window are summed. No matches on any date gives ZERO,
		// which is cached and returned. SELOSSPERDAYS returns null in the matching case.
		if(!this.isAlwaysEvaluated() && person != null) {	
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	/**
	 * Counts the sell trades of the card that are matched by buy trades with
	 * the same confirm number and market id within the verify period.
	 */
	public BigDecimal getTRADERMATCHEDCOUNT(Map args, Map transientVar)
	throws Exception {
		String command = "TRADERMATCHEDCOUNT";
		Trace.info(this, "TRADERMATCHEDCOUNT args : " + args +
				", person=" + (transientVar == null ? null :
					transientVar.get("person")));

		String card = (String)transientVar.get("card");
		PersonalInterface person = 
		(PersonalInterface)transientVar.get("person");
		// A given person's identity takes precedence over the card value.
		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		Structure struct = StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		String startdate = "";
		Variable VerifyDays = new Variable("VerifyDays");
		String params = VerifyDays.toString();
		// VerifyDays is bound from args, and a null value means the argument was not supplied.
		struct.unify(args, new Variable[]{VerifyDays});
		if (VerifyDays.getObject() == null) {
			throw new MonitorException(command+"("+params+") null error" +
			", parameter name could not be found");
		}
		// The cache key includes the VerifyDays value, so each verify period is cached separately.
		String commandWithParams = command + "("+VerifyDays.toString()+")";
		// The cache is used only when a person is given and isAlwaysEvaluated() is false. A cached
		// value also restores its saved references under the plain command name.
		if (isAlwaysEvaluated() || person == null) {
		} else {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(
				commandWithParams);
			if (avalue != null) {
				person.addReference(command, 
					person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(
			VerifyDays.toString(), "D", getDate());
		if (date != null ) {
			startdate = date.toString();
		}

		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = 
		(ExpressionInterface)transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			// A filter map from the expression replaces all three values, including with null when
			// the map has no entry for a key.
			if (map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = null;
		if (getProperties() == null) {
			KYCTYPES = null;
		} else if (kyctype == null) {
			KYCTYPES = null;
		} else {
			KYCTYPES = (String)getProperties().get(kyctype);
		}
		// When no property maps the kyc type, the raw kyctype value is used as the set.
		if (KYCTYPES == null) {
			KYCTYPES = kyctype;
		}
		String enddate = getDate().toString();
		Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();
		// One parser is reused for every line, and each parse overwrites its fields.
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try {
			if (br != null) {//判断是否有这个文件。
				if(startdate == null) {
					startdate = "";
				}
				Trace.info(this, "TRADERMATCHEDCOUNT, current="+
					getDate() +
					", start="+startdate+", end="+enddate+
					", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// Only the lookup uses the converted id. The reader above was opened with the
				// unconverted card.
				card = convert(card);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().length() <= 0) {
						continue;
					} else {
						jc.parse(line);
					}
					// Lines with a zero confirm number cannot be matched and are skipped.
					if (jc.confirmno == 0) {
						continue;
					}
					if (!card.equals(jc.cardid)) {
						continue;
					}
					// With no market filter, the market check is skipped and only customer type
					// and kyc type are checked.
					if(xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype,custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
							// The reference number must have at least two characters, or substring
							// throws. Its prefix tells sells from buys.
							String reftype = jc.referno.substring(0, 2);
							if ("SE".equals(reftype)) {//sell
								String transdate = jc.transdate.toString();
								// These are yyyy-mm-dd strings, so string order equals date order.
								// When PERIOD_OF gives null, startdate stays "", every date
								// compares at or above it, and there is no lower bound.
								if(transdate.compareTo(startdate) >=0 && 
								transdate.compareTo(enddate)<=0) {
									// Sells without an order time are not collected.
									if (jc.ordertime!=null) {
										JlistNotable jlist = trxmap.get(transdate);
										if (jlist == null) {
											jlist = new JlistNotable();
											trxmap.put(transdate, jlist);
										}
										jlist.sell.addElement(new JtradeNotable(
										jc.cardid, jc.confirmno, 
										jc.ordertime, jc.recno, 
										jc.teamid, jc.mktid));
									}
								}
							}
						}
					} else {
					boolean valid = true;
					if (custtype != null && custtype.length() > 0) {
						valid = valid && util.isInset(jc.custtype,custtype);
					}
					if (KYCTYPES != null && KYCTYPES.length() > 0) {
						valid = valid && util.isInset(jc.kyctype,KYCTYPES);
					}
					if (valid) {
						String reftype = jc.referno.substring(0, 2);
						if ("SE".equals(reftype)) {//sell
							String transdate = jc.transdate.toString();
							if(transdate.compareTo(startdate) >=0 && 
							transdate.compareTo(enddate)<=0) {
								if (jc.ordertime!=null) {
									JlistNotable jlist = trxmap.get(transdate);
									if (jlist == null) {
										jlist = new JlistNotable();
										trxmap.put(transdate, jlist);
									}
									jlist.sell.addElement(new JtradeNotable(
									jc.cardid, jc.confirmno, 
									jc.ordertime, jc.recno, 
									jc.teamid, jc.mktid));
								}
							}
						}
					}
				}
				}
			} else {
				Trace.info(this, "TRADERMATCHEDCOUNT Stream reader null '" + 
				getTable() + "' : " + card);
			}
		} finally {
			// Close errors are swallowed so they cannot hide the result or an earlier exception.
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}
			
		Map<String, List<JmatchNotable>> match = 
			new HashMap<String, List<JmatchNotable>>();
		Iterator<String> it = trxmap.keySet().iterator();
		while(it.hasNext()) {
			String trxdate = it.next();
			JlistNotable jlist = trxmap.get(trxdate);
			if (jlist != null) {
				Trace.info(this, "List size buy=" + jlist.buy.size() + 
					", sell=" + jlist.sell.size() + ", trxdate=" + 
					trxdate + ", enddate=" + enddate);
				// The second pass reads the journal keyed by the trade date, not by the card, so
				// buy trades from any card can match this card's sells.
				BufferedReader br1 = getBufferedReader(trxdate);
				try {
					if (br1 != null) {
						String line = null;
						while ((line = br1.readLine()) != null) {
							if (line.trim().length() <= 0) {
								continue;
							} else {
								jc.parse(line);
							}
							if (jc.confirmno == 0) {
								continue;
							}
							boolean valid = true;
							if (valid) {
								if(xchgmkt != null) {
									valid = util.isInset(jc.xchgmkt,xchgmkt);
									if (custtype != null && custtype.length() > 0) {
										valid = valid && util.isInset(jc.custtype,custtype);
									}
									if (KYCTYPES != null && KYCTYPES.length() > 0) {
										valid = valid && util.isInset(jc.kyctype,KYCTYPES);
									}
									if (valid) {
										String reftype = jc.referno.substring(0, 2);
										if ("BU".equals(reftype)) {//buy
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >=0 && 
											transdate.compareTo(enddate)<=0) {
												// Buys need both an order time and a market id.
												if (jc.ordertime!=null && jc.mktid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)
														jlist.sell.elementAt(j);
														// A buy matches a sell only when the confirm numbers
														// are equal and both market ids are non-null and
														// equal. A buy that matches several sells adds one
														// pair for each.
														if (js != null && js.mktid!=null
														&& js.confirmno == jc.confirmno
														&& js.mktid.equals(jc.mktid)) {
															List<JmatchNotable> mlist = match.get(trxdate);
															if (mlist == null) {
																mlist = new ArrayList<JmatchNotable>();
																match.put(trxdate, mlist);
															}
															mlist.add(new JmatchNotable(
															new JtradeNotable(
															jc.cardid, jc.confirmno, 
															jc.ordertime, jc.recno, 
															jc.teamid, jc.mktid), js));
														}
													}
												}
											}
										}
									}
								} else {
								valid = true;
									if (custtype != null && custtype.length() > 0) {
										valid = valid && util.isInset(jc.custtype,custtype);
									}
									if (KYCTYPES != null && KYCTYPES.length() > 0) {
										valid = valid && util.isInset(jc.kyctype,KYCTYPES);
									}
									if (valid) {
										String reftype = jc.referno.substring(0, 2);
										if ("BU".equals(reftype)) {//buy
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >=0 && 
											transdate.compareTo(enddate)<=0) {
												if (jc.ordertime!=null && jc.mktid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)
														jlist.sell.elementAt(j);
														if (js != null && js.mktid!=null
														&& js.confirmno == jc.confirmno
														&& js.mktid.equals(jc.mktid)) {
															Vector mlist = (Vector)match.get(trxdate);
															if (mlist == null) {
																mlist = new Vector();
																match.put(trxdate, mlist);
															}
															mlist.addElement(new JmatchNotable(
															new JtradeNotable(
															jc.cardid, jc.confirmno, 
															jc.ordertime, jc.recno, 
															jc.teamid, jc.mktid), js));
														}
													}
												}
											}
										}
									}
								
								}
							}
						}
					}
				} finally {
					try {
						if (br1 != null) {
							br1.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		trxmap.clear();
		trxmap = null;
		BigDecimal result = ZERO;
		try {
			Trace.info(this, "match set = " + match.size());
			Iterator<String> it1 = match.keySet().iterator();
			while(it1.hasNext()) {
				String transdate = it1.next();
				List<JmatchNotable> mlist = match.get(transdate);
				if (mlist != null) {
					dumpMatch(mlist);
					Trace.info(this, "match list size = " + mlist.size());
					// This counts matched pairs, not distinct sells.
					int counter = mlist.size();
					Trace.info(this, "match count = " + counter);
					if (counter > 0) {
						result = result.add(new BigDecimal(counter));
						for(JmatchNotable jmat : mlist) {
							if (jmat != null && person != null) {
								// The reference keeps the other trade's card as the counterparty:
								// the buy record for the buyer's own card, otherwise the sell
								// record.
								if (person.getIdentity().equals(jmat.buy.cardid)) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									// According-references are kept only when results are cached,
									// so a later cache hit can restore them.
									if (!isAlwaysEvaluated()) {
										person.addAccordingReference(commandWithParams, ref);
									}
								} else {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if (!isAlwaysEvaluated()) {
										person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
					}
				}
			}

		} finally {
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// The pairs of every date in the window are summed. Zero is cached as well, so a card
		// with no matches is not read again.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setLogFile(String logfile) {
		this.logfile = logfile;
	}
}
