/*
 * Builds the qpayment rows for one date on the private connection. An insert-select joins each smt
 * finding of transtype JPAYMENT to its jpayment record by recno and to its smd description row by
 * seqdate, itemno and subno. When that insert adds rows, two updates fill the target and
 * card-holder names from customer tables. The SQL wording is picked per database kind reported by
 * the DataProvider, and the customer table names get a prefix read from the global variable named
 * after the center section plus _ONLINE. main turns command-line flags into the cube's settings,
 * opens the connections and passes them to execute.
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

public class QpaymentCubical extends CubicalMonitor {
	private String table = "qpayment";
	public QpaymentCubical() {
		super("QpaymentCubical");
	}
	public String getTable() {
		return table;
	}
	
	/**
	 * Returns at once without a private connection; the center and global connections and
	 * transientVar are not read here. Every statement binds getDate() as its only parameter, so
	 * all three work on rows of that one seqdate.
	 */
	public void insertCubic(Map transientVar, Connection privateConnection,
			Connection centerConnection, Connection globalConnection)
			throws Exception {
		if (privateConnection == null) return;
		DataProvider prov = this.getDataProvider(privateConnection, getSection());
		this.verifyDataProvider(prov);

		// The prefix is put in front of tcust and tcustcode below; when the variable is unset it
		// becomes empty and the plain table names are used.
		String prefix = GlobalVariable.getVariable(getCenterSection()+"_ONLINE");
		if (prefix == null) prefix = "";

		int rows = 0;
		StringBuffer sql = new StringBuffer();

		PreparedStatement ps = null;

		//insert matched payment records of the date
		sql.append("insert into qpayment (recno,seqdate,command,itemno,subno,suspectflag,");
		sql.append("resultitemdata,targetcardid,");
		sql.append("cardid,custcode,custtype,account,accttype,kyctype,");
		sql.append("custbranch,mktid,teamid,payreferno,payvalue,paytype,");
		sql.append("paytypedesc,paydate,dnreferno,dnvalue,transtype,tradedate,");
		sql.append("bankcheqcode,xchgmkt,market,product,source,transdate,");
		sql.append("transtime,opendate,bankcode,bankbranchcode,cheqno,cheqowner,itemdesc,subdesc)  ");
		sql.append("select smt.recno,smt.seqdate,smt.command,smt.itemno,smt.subno,smt.suspectflag,");
		sql.append("smt.resultitemdata,smt.targetcardid,");
		sql.append("jpayment.cardid,jpayment.custcode,jpayment.custtype,jpayment.account,jpayment.accttype,jpayment.kyctype,");
		sql.append("jpayment.custbranch,jpayment.mktid,jpayment.teamid,jpayment.payreferno,jpayment.payvalue,jpayment.paytype,");
		sql.append("jpayment.paytypedesc,jpayment.paydate,jpayment.dnreferno,jpayment.dnvalue,jpayment.transtype,jpayment.tradedate,");
		sql.append("jpayment.bankcheqcode,jpayment.xchgmkt,jpayment.market,jpayment.product,jpayment.source,jpayment.transdate,");
		sql.append("jpayment.transtime,jpayment.opendate,jpayment.bankcode,jpayment.bankbranchcode,jpayment.cheqno,jpayment.cheqowner,smd.itemdesc,smd.subdesc ");
		// These are inner joins, so an smt row reaches qpayment only if smd already has a row with
		// the same seqdate, itemno and subno. smd must therefore be filled for the date first, as
		// QsmdCubical does; otherwise zero rows are inserted and the name updates are skipped.
		sql.append("from smt,smd,jpayment ");
		sql.append("where smt.transtype='JPAYMENT' ");
		sql.append("and smt.seqdate = ? ");
		sql.append("and smt.recno is not null and jpayment.recno is not null "); 
		sql.append("and smt.recno = jpayment.recno ");
		sql.append("and smt.seqdate = smd.seqdate ");
		sql.append("and smt.itemno  = smd.itemno ");
		sql.append("and smt.subno   = smd.subno ");

		Trace.info(this,sql+" ("+this.getDate()+")");
		ps = privateConnection.prepareStatement(sql.toString());
		try {
			ps.setDate(1, this.getDate());
			rows = ps.executeUpdate();
			Trace.info(this,"effected "+rows+" records.");
		
			// The updates run only after a non-empty insert, but they cover every qpayment row of
			// that seqdate, including rows left by an earlier run for the same date.
			if (rows > 0) {
				sql = new StringBuffer();
				// The MySQL multi-table update joins tcust on cardid; rows with no matching tcust
				// row keep their current values.
				if (prov.mysql) {
					//update target title,name,surname
					sql.append("update qpayment,"+prefix+"tcust tc ");
					sql.append("set qpayment.targettitle = tc.ttitle, ");
					sql.append("qpayment.targetname = tc.tname, ");
					sql.append("qpayment.targetsurname = tc.tsurname ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.targetcardid is not null and qpayment.targetcardid = tc.cardid  ");
				}
				else if (prov.informix || prov.db2 || prov.oracle) {
					// These databases fill only targetname, from max(lfullname) in tcustcode. max
					// turns several rows of one cardid into one value, and a cardid with no
					// tcustcode row sets targetname to null. Title and surname are left unchanged.
					sql.append("update qpayment set (targetname) = ((select max(lfullname) from "+prefix+"tcustcode tc where tc.cardid = qpayment.targetcardid )) ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.targetcardid is not null ");
				}
				else if (prov.mssql) {
					//update target title,name,surname
					sql.append("update qpayment ");
					sql.append("set qpayment.targettitle = tc.ttitle, ");
					sql.append("qpayment.targetname = tc.tname, ");
					sql.append("qpayment.targetsurname = tc.tsurname ");
					sql.append("from qpayment,"+prefix+"tcust tc ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.targetcardid is not null and qpayment.targetcardid = tc.cardid  ");
				}
				Trace.info(this,sql+" ("+this.getDate()+")");
				// The previous statement is closed before the variable is reassigned, because the
				// finally block can close only the statement the variable holds last.
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1, this.getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");
			
				// Same three database forms as above, now keyed on the holder's own cardid and
				// filling title, name and surname instead of the target columns.
				sql = new StringBuffer();
				if (prov.mysql) {
					//update cardid title,name,surname
					sql.append("update qpayment,"+prefix+"tcust tc ");
					sql.append("set qpayment.title = tc.ttitle, ");
					sql.append("qpayment.name = tc.tname, ");
					sql.append("qpayment.surname = tc.tsurname ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.cardid is not null and qpayment.cardid = tc.cardid  ");
				}
				else if (prov.informix || prov.db2 || prov.oracle) {
					sql.append("update qpayment set (name) = ((select max(lfullname) from "+prefix+"tcustcode tc where tc.cardid = qpayment.cardid )) ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.cardid is not null ");
				}
				else if (prov.mssql) {
					//update cardid title,name,surname
					sql.append("update qpayment ");
					sql.append("set qpayment.title = tc.ttitle, ");
					sql.append("qpayment.name = tc.tname, ");
					sql.append("qpayment.surname = tc.tsurname ");
					sql.append("from qpayment,"+prefix+"tcust tc ");
					sql.append("where qpayment.seqdate = ? ");
					sql.append("and qpayment.cardid is not null and qpayment.cardid = tc.cardid  ");
				}
				Trace.info(this,sql+" ("+this.getDate()+")");
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1, this.getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");
			}
		} finally {
			// Runs on success and on failure, closing whichever statement was prepared last.
			ps.close();
		}
	}

	/**
	 * Reads flags left to right. A value flag takes the next argument when one exists. Settings go
	 * to the cube, and -pp pairs go to a map handed over by setProperties.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				QpaymentCubical cube = new QpaymentCubical();
				Map prop = new HashMap();
				for (int i=0,isz=args.length;i<isz;i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length > i+1) {
							cube.setUrl(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-u")) {
						if (args.length > i+1) {
							cube.setUser(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-p")) {
						if (args.length > i+1) {
							cube.setPassword(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-d")) {
						if (args.length > i+1) {
							cube.setDriver(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-ms")) {
						if (args.length > i+1) {
							cube.setSection(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-cs")) {
						if (args.length > i+1) {
							cube.setCenterSection(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-gs")) {
						if (args.length > i+1) {
							cube.setGlobalSection(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-date")) {
						if (args.length > i+1) {
							cube.setDate(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-pp")) {
						if (args.length > i+1) {
							String paramName = args[i+1];
							// Only text with a key before '=' is kept. For example "a=b" stores
							// key a with value b, while "=b" (idx 0) and "ab" (idx -1) are
							// dropped.
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name  = paramName.substring(0,idx);
								String value = paramName.substring(idx+1);
	
								prop.put(name, value);
							}
						}
					}
					else if (para.equalsIgnoreCase("-dir")) {
						if (args.length > i+1) {
							cube.setDirectory(args[i+1]);
						}
					}
					else if (para.equalsIgnoreCase("-thread")) {
						cube.setThreading(true);
						// -thread alone means true. A following argument that does not start with
						// '-' replaces that through Boolean.valueOf, so "false", or any word other
						// than "true" in any case, gives false.
						if (args.length > i+1 && args[i+1].charAt(0) != '-') {
							cube.setThreading(Boolean.valueOf(args[i+1]));
						}
					}
					else if (para.equalsIgnoreCase("-commit")) {
						cube.setAutoCommit(true);
						if (args.length > i+1 && args[i+1].charAt(0) != '-') {
							cube.setAutoCommit(Boolean.valueOf(args[i+1]));
						}
					}
					else if (para.equals("-?")) {
						usage();
						System.exit(0);
					}
				}
				
				Connection conn1 = null;
				Connection conn2 = null;
				Connection conn3 = null;

				// A main section gives a new connection for that section; without one, the cube's
				// own getPrivateConnection is used.
				if (cube.getSection() != null) {
					conn1 = getNewConnection(cube.getSection());
				}
				else {
					conn1 = cube.getPrivateConnection();
				}

				if (cube.getCenterSection() != null) {
					conn2 = getNewConnection(cube.getCenterSection());
				}
				if (cube.getGlobalSection() != null) {
					conn3 = getNewConnection(cube.getGlobalSection());
				}
				
				// Nothing is executed without a main connection; the center and global connections
				// may stay null.
				if (conn1 != null) {
					Map transientVar = new HashMap();
					cube.setProperties(prop);
					cube.setConnection(conn1);
					cube.setCenterConnection(conn2);
					cube.setGlobalConnection(conn3);
					try {
						cube.execute(transientVar);
					} finally {
						// Connections are closed also when execute throws. Errors from close are
						// ignored.
						try {if (conn1 != null) conn1.close();} catch (Exception ignore) {}
						try {if (conn2 != null) conn2.close();} catch (Exception ignore) {}
						try {if (conn3 != null) conn3.close();} catch (Exception ignore) {}
					}
				}
				else {
					Trace.info("Connection is undefined");
				}
			}
			else {
				usage();
			}
		}
		catch(SQLException ex) {
			ex.printStackTrace();
			System.out.println("ERROR CODE : "+ex.getErrorCode());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void usage() {
		System.out.println("USAGE : "+QpaymentCubical.class);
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
