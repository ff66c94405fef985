/*
 * Copies one day's JTRADE entries from smt into qtrade by joining smt to jtrade on recno, then
 * fills in customer names for the target, own and match card ids, using SQL written for each
 * database type. insertCubic runs the insert first and runs the three name updates only when the
 * insert affected rows. Each step reuses a single PreparedStatement variable: it closes the
 * previous statement before preparing the next, and the finally block closes the last one. main
 * turns command-line options into the monitor's settings, opens a connection per configured
 * section, runs execute and closes every connection on its own.
 */
package com.fs.dev.risk.cube;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.risk.DataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class QtradeCubical extends CubicalMonitor {

	/**
	 * Returned by getTable, but the SQL in insertCubic names qtrade directly, so changing this
	 * value does not redirect the inserts or updates.
	 */
	private String table = "qtrade";

	public QtradeCubical() {
		super("QtradeCubical");
	}

	public String getTable() {
		return table;
	}

	public void insertCubic(Map transientVar, 
			Connection privateConnection,
			Connection centerConnection,
			Connection globalConnection) throws Exception {

		// Without a private connection the method returns quietly; the center and global
		// connections are never used here.
		if (privateConnection==null) return;
		// The provider's flags (mysql, informix, db2, oracle, mssql) choose which SQL dialect each
		// update below is built in.
		DataProvider prov = getDataProvider(privateConnection,getSection());
		verifyDataProvider(prov);
		// schema prefix of the online customer tables for the center section
		String prefix  = GlobalVariable.getVariable(getCenterSection()+"_ONLINE");
		// A missing variable becomes an empty prefix, so the customer tables are then named
		// without qualification; a prefix such as "X." yields "X.tcust".
		if (prefix==null) prefix="";
		int rows=0;		
			
		// The insert maps its columns by position, so the target list and the select list must
		// stay in the same order; note that smt.matchcard feeds qtrade.matchcardid.
		StringBuffer sql = new StringBuffer();
		sql.append("insert into qtrade (recno,seqdate,command,itemno,subno,suspectflag,");
		sql.append("resultitemdata,targetcardid,");
		sql.append("cardid,custcode,custtype,account,accttype,kyctype,");
		sql.append("referno,orderno,sharecode,openunit,confirmunit,price,");
		sql.append("value,netvalue,avgprice,costliness,ordertime,confirmno,");
		sql.append("confirmtime,putthrough,mktid,custbranch,teamid,xchgmkt,");
		sql.append("market,product,source,transdate,transtime,matchcardid) ");
		sql.append("select smt.recno,smt.seqdate,smt.command,smt.itemno,smt.subno,smt.suspectflag,");
		sql.append("smt.resultitemdata,smt.targetcardid,");
		sql.append("jtrade.cardid,jtrade.custcode,jtrade.custtype,jtrade.account,jtrade.accttype,jtrade.kyctype, ");
		sql.append("jtrade.referno,jtrade.orderno,jtrade.sharecode,jtrade.openunit,jtrade.confirmunit,jtrade.price,");
		sql.append("jtrade.value,jtrade.netvalue,jtrade.avgprice,jtrade.costliness,jtrade.ordertime,jtrade.confirmno,");
		sql.append("jtrade.confirmtime,jtrade.putthrough,jtrade.mktid,jtrade.custbranch,jtrade.teamid,jtrade.xchgmkt,");
		sql.append("jtrade.market,jtrade.product,jtrade.source,jtrade.transdate,jtrade.transtime,smt.matchcard ");
		sql.append("from smt,jtrade ");
		sql.append("where smt.transtype='JTRADE' ");
		sql.append("and smt.seqdate = ? ");
		// Rows with a null recno on either side are excluded explicitly before the equality join.
		sql.append("and smt.recno is not null and jtrade.recno is not null ");
		sql.append("and smt.recno = jtrade.recno ");
		Trace.info(this,sql+" ("+getDate()+")");
		PreparedStatement ps = privateConnection.prepareStatement(sql.toString());
		try {
			// The only placeholder is smt.seqdate, bound to the monitor's date.
			ps.setDate(1,getDate());
			rows = ps.executeUpdate();
			Trace.info(this,"effected "+rows+" records.");
			// The updates run only when the insert added rows, yet each update touches every
			// qtrade row with that seqdate, including rows stored by earlier runs for the same
			// date.
			if (rows > 0) {
				sql = new StringBuffer();
				if (prov.mysql) {

					sql.append("update qtrade,"+prefix+"tcust tc ");
					sql.append("set qtrade.targettitle = tc.ttitle, ");
					sql.append("qtrade.targetname = tc.tname, ");
					sql.append("qtrade.targetsurname = tc.tsurname ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.targetcardid is not null and "+
							"qtrade.targetcardid = tc.cardid  ");

				} else if (prov.informix||prov.db2||prov.oracle) {

					// These databases set only targetname, using max(lfullname) so that one value
					// is chosen when a card id has several tcustcode rows; a card id with no match
					// gets null from the subquery.
					sql.append("update qtrade set (targetname) = ((select max(lfullname) from ");
					sql.append(prefix+"tcustcode tc where tc.cardid = qtrade.targetcardid)) ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.targetcardid is not null ");

				} else if (prov.mssql) {

					sql.append("update qtrade ");
					sql.append("set qtrade.targettitle = tc.ttitle, ");
					sql.append("qtrade.targetname = tc.tname, ");
					sql.append("qtrade.targetsurname = tc.tsurname ");
					sql.append("from qtrade,"+prefix+"tcust tc ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.targetcardid is not null and "+
							"qtrade.targetcardid = tc.cardid   ");

				}
				Trace.info(this,sql+" ("+getDate()+")");
				// The earlier statement is closed before the variable is reassigned, because the
				// finally block can only close the statement the variable holds last.
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1,getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");
			
				sql = new StringBuffer();
				if (prov.mysql) {

					sql.append("update qtrade,"+prefix+"tcust tc ");
					sql.append("set qtrade.title = tc.ttitle, ");
					sql.append("qtrade.name = tc.tname, ");
					sql.append("qtrade.surname = tc.tsurname ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.cardid is not null and "+
							"qtrade.cardid = tc.cardid   ");

				} else if (prov.informix||prov.db2||prov.oracle) {

					// Same pattern as the target update, but it keys on qtrade.cardid and fills
					// name.
					sql.append("update qtrade set (name) = ((select max(lfullname) from ");
					sql.append(prefix+"tcustcode tc where tc.cardid = qtrade.cardid )) ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.cardid is not null ");

				} else if (prov.mssql) {

					sql.append("update qtrade ");
					sql.append("set qtrade.title = tc.ttitle, ");
					sql.append("qtrade.name = tc.tname, ");
					sql.append("qtrade.surname = tc.tsurname ");
					sql.append("from qtrade,"+prefix+"tcust tc ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.cardid is not null and "+
							"qtrade.cardid = tc.cardid   ");

				}
				Trace.info(this,sql+" ("+getDate()+")");
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1,getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");
	
				sql = new StringBuffer();
				if (prov.mysql) {

					sql.append("update qtrade,"+prefix+"tcust tc ");
					sql.append("set qtrade.matchtitle = tc.ttitle, ");
					sql.append("qtrade.matchname = tc.tname, ");
					sql.append("qtrade.matchsurname = tc.tsurname ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.matchcardid is not null and "+
							"qtrade.matchcardid = tc.cardid ");

				} else if (prov.informix||prov.db2||prov.oracle) {

					// Builds the match name from trimmed title, name and surname joined by spaces,
					// with each null part replaced by a space. For example, a null title with name
					// A and surname B gives two spaces followed by "A B".
					sql.append("update qtrade set (matchname) = ((select max( "+
							" (case when ttitle is null then ' ' else trim(ttitle) end)"+
							"|| ' '"+
							"|| (case when tname is null then ' ' else trim(tname) end)"+
							"|| ' '"+
					"|| (case when tsurname is null then ' ' else trim(tsurname) end)"+
					") from ");
					sql.append(prefix+"tcustcode tc where tc.cardid = qtrade.matchcardid )), ");
					// Also overwrites source with the concatenated key fields of the counterpart
					// jtrade row. That row has cardid equal to matchcardid, the same confirmno and
					// transdate, and a reftype that differs from the first two characters of
					// referno. As a scalar subquery it must return at most one row.
					sql.append(" (source) = ((select custcode||account||mktid||teamid||ordertime||referno||confirmtime||confirmno ");
					sql.append("                from jtrade ");
					sql.append("               where qtrade.matchcardid = jtrade.cardid ");
					sql.append("                 and qtrade.confirmno   = jtrade.confirmno  ");
					sql.append("                 and qtrade.transdate   = jtrade.transdate  ");
					// Informix takes its bracket substring syntax; db2 and oracle use substr.
					sql.append("                 and "+(prov.informix ? "qtrade.referno[1,2]" : "substr(qtrade.referno,1,2)")+" <> jtrade.reftype )) ");
					// This statement also has a single placeholder, so the common setDate(1, …)
					// binding below still fits it.
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.matchcardid is not null ");

				} else if (prov.mssql) {

					sql.append("update qtrade ");
					sql.append("set qtrade.matchtitle = tc.ttitle, ");
					sql.append("qtrade.matchname = tc.tname, ");
					sql.append("qtrade.matchsurname = tc.tsurname ");
					sql.append("from qtrade,"+prefix+"tcust tc ");
					sql.append("where qtrade.seqdate = ? ");
					sql.append("and qtrade.matchcardid is not null and "+
							"qtrade.matchcardid = tc.cardid   ");

				}
				Trace.info(this,sql+" ("+getDate()+")");
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1,getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");
	
			}
		} finally {
			ps.close();
		}
	}
	

	/**
	 * Options that take a value read the following argument but do not skip it, so the loop then
	 * checks that value against the option names as well.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				QtradeCubical cube = new QtradeCubical();
				Map prop = new HashMap();
				for (int i=0,isz=args.length; i<isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length > i+1) cube.setUrl( args[i+1] );
					} else if (para.equalsIgnoreCase("-u")) {
						if (args.length > i+1) cube.setUser( args[i+1] );
					} else if (para.equalsIgnoreCase("-p")) {
						if (args.length > i+1) cube.setPassword( args[i+1] );
					} else if (para.equalsIgnoreCase("-d")) {
						if (args.length > i+1) cube.setDriver( args[i+1] );
					} else if (para.equalsIgnoreCase("-ms")) {
						if (args.length > i+1) cube.setSection( args[i+1] );
					} else if (para.equalsIgnoreCase("-cs")) {
						if (args.length > i+1) cube.setCenterSection( args[i+1] );
					} else if (para.equalsIgnoreCase("-gs")) {
						if (args.length > i+1) cube.setGlobalSection( args[i+1] );
					} else if (para.equalsIgnoreCase("-date")) {
						if (args.length > i+1) cube.setDate( args[i+1] );
					} else if (para.equalsIgnoreCase("-pp")) {
						// -pp expects key=value; an argument with no '=' or with an empty key (idx
						// 0) is dropped without notice.
						if (args.length > i+1) {
							String paramName = args[i+1];
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name = paramName.substring(0,idx);
								String value = paramName.substring(idx+1);
								prop.put(name,value);
							}	
						}
					} else if (para.equalsIgnoreCase("-dir")) {
						if (args.length > i+1) cube.setDirectory( args[i+1] );
					} else if (para.equalsIgnoreCase("-thread")) {
						// A bare -thread turns threading on. A following argument that does not
						// start with '-' is parsed with Boolean.valueOf, so any word other than
						// "true" in any case turns it off again; -commit works the same way.
						cube.setThreading( true );
					    if (args.length > i+1 && args[i+1].charAt(0) != '-') cube.setThreading( Boolean.valueOf(args[i+1]).booleanValue() );					    
					} else if (para.equalsIgnoreCase("-commit")) {
						cube.setAutoCommit( true );
					    if (args.length > i+1 && args[i+1].charAt(0) != '-') cube.setAutoCommit( Boolean.valueOf(args[i+1]).booleanValue() );					    
					} else if (para.equals("-?")){
						usage();
						System.exit(0);
					}
				}
				// prepare connection
				Connection conn1=null;
				Connection conn2=null;
				Connection conn3=null;
				
				// A named section takes priority over the connection built from the -url, -u, -p
				// and -d settings.
				if (cube.getSection()!=null) {
					conn1 = getNewConnection( cube.getSection() );
				} else {
					conn1 = cube.getPrivateConnection();
				}	
				if (cube.getCenterSection()!=null) {
					conn2 = getNewConnection( cube.getCenterSection() );
				}
				if (cube.getGlobalSection()!=null) {
					conn3 = getNewConnection( cube.getGlobalSection() );
				}	
				// Only the main connection is required; the center and global connections may stay
				// null and are passed on as null.
				if (conn1 != null) {
					Map transientVar = new HashMap();
					cube.setProperties(prop);
					cube.setConnection(conn1);
					cube.setCenterConnection(conn2);
					cube.setGlobalConnection(conn3);
					try {
						cube.execute(transientVar);
					} finally {
						// Each close sits in its own try, so a failure closing one connection
						// still lets the others close.
						try {
							if (conn1!=null) conn1.close();
						} catch (Exception ignore) {}
						try {
							if (conn2!=null) conn2.close();
						} catch (Exception ignore) {}
						try {
							if (conn3!=null) conn3.close();
						} catch (Exception ignore) {}
					}
				} else {
					Trace.info("Connection is undefined");
				}
			} else {
				usage();
			}	
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.out.println("ERROR CODE : "+ex.getErrorCode());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Prints the accepted options; -commit and -? are handled by main but are not listed here.
	 */
	public static void usage() {
		System.out.println("USAGE : "+QtradeCubical.class);
		System.out.println("\t-url\turl to data base connection");
		System.out.println("\t-d\tdata base driver");
		System.out.println("\t-u\tuser id");
		System.out.println("\t-p\tpassword");
		System.out.println("\t-ms\tmain data base section (cdd database)");
		System.out.println("\t-cs\tcenter data base section (reference database)");
		System.out.println("\t-gs\tglobal data base section (kyc database)");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-dir\tworking directory");
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-thread\texecute in threading mode (true/false)");
	}	

}
