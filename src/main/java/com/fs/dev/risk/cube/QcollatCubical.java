/*
 * Fills qcollat for one sequence date by joining smt rows with jcollat rows on recno, then copies
 * customer names into the new rows from tables in the reference database. insertCubic performs an
 * insert-select on the main connection and, only if it inserted anything, two updates: one for the
 * target card holder and one for cardid. The SQL of each update is picked from flags on the
 * DataProvider obtained for the main section. main turns command-line flags into settings on a
 * fresh instance, opens main, center and global connections and runs the inherited execute with
 * them.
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

public class QcollatCubical extends CubicalMonitor {

	/**
	 * Returned by getTable; the statements below hard-code qcollat, so they ignore this field.
	 */
	private String table = "qcollat";

	public QcollatCubical() {
		super("QcollatCubical");
	}

	public String getTable() {
		return table;
	}

	/**
	 * A null main connection makes this a no-op. The single placeholder in every statement is the
	 * getDate value, so all three steps work on the same date.
	 */
	public void insertCubic(Map transientVar, Connection conn, Connection cconn, Connection gconn) throws Exception {
		if (conn == null)
			return;

		DataProvider prov = getDataProvider(conn, getSection());
		verifyDataProvider(prov);
		
		// Looked up under the center section name followed by _ONLINE and prepended as-is to tcust
		// and tcustcode; a null lookup becomes an empty prefix, leaving the tables unqualified.
		String prefix = GlobalVariable.getVariable(getCenterSection() + "_ONLINE");
		if (prefix == null) {
			prefix = "";
		}

		int cnt = 0;

		StringBuffer sbf = new StringBuffer();

		// The transtype column inserted comes from jcollat, not from smt, whose transtype is fixed
		// to JCOLLAT by the filter. Rows pair only when both recnos are non-null and equal, and
		// only smt rows with seqdate equal to the bound date are taken.
		sbf.append("insert into qcollat (recno,seqdate,command,itemno,subno,suspectflag,");
		sbf.append("resultitemdata,targetcardid,");
		sbf.append("cardid,custcode,custtype,account,accttype,kyctype,");
		sbf.append("cbreferno,cdreferno,transtypecode,transtype,value,inflag,");
		sbf.append("mktid,custbranch,teamid,xchgmkt,market,product,");
		sbf.append("source,transdate,transtime,opendate)  ");
		sbf.append("select smt.recno,smt.seqdate,smt.command,smt.itemno,smt.subno,smt.suspectflag,");
		sbf.append("smt.resultitemdata,smt.targetcardid,");
		sbf.append("jcollat.cardid,jcollat.custcode,jcollat.custtype,jcollat.account,jcollat.accttype,jcollat.kyctype,");
		sbf.append("jcollat.cbreferno,jcollat.cdreferno,jcollat.transtypecode,jcollat.transtype,jcollat.value,jcollat.inflag,");
		sbf.append("jcollat.mktid,jcollat.custbranch,jcollat.teamid,jcollat.xchgmkt,jcollat.market,jcollat.product,");
		sbf.append("jcollat.source,jcollat.transdate,jcollat.transtime,jcollat.opendate ");
		sbf.append("from smt,jcollat ");
		sbf.append("where smt.transtype='JCOLLAT' ");
		sbf.append("and smt.seqdate = ? ");
		sbf.append("and smt.recno is not null and jcollat.recno is not null ");
		sbf.append("and smt.recno = jcollat.recno ");

		Trace.info(this, sbf + " (" + getDate() + ")");
		PreparedStatement pt = conn.prepareStatement(sbf.toString());
		// The same PreparedStatement variable is reassigned for each step after closing the
		// previous one; the finally closes whichever is current when the method ends or throws.
		try {
			pt.setDate(1, getDate());

			cnt = pt.executeUpdate();
			Trace.info(this, "effected " + cnt + " records.");

			// Skipped when the insert added no rows. Because the updates select by seqdate rather
			// than by the inserted recnos, a rerun for a date also refreshes rows inserted earlier
			// for it.
			if (cnt > 0) {
				sbf = new StringBuffer();

				// MySQL and SQL Server update through a join with tcust, copying title, name and
				// surname; rows with no matching cardid are left as they are. Informix, DB2 and
				// Oracle fill only targetname with max(lfullname) from tcustcode, which gives one
				// value for duplicated cardids and null when none match.
				if (prov.mysql) {
					sbf.append("update qcollat," + prefix + "tcust tc ");				
					sbf.append("set qcollat.targettitle = tc.ttitle, ");
					sbf.append("qcollat.targetname = tc.tname, ");
					sbf.append("qcollat.targetsurname = tc.tsurname ");
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.targetcardid is not null ");
					sbf.append("and qcollat.targetcardid = tc.cardid  ");
				} else if (prov.informix || prov.db2 || prov.oracle) {
					sbf.append("update qcollat set (targetname) = ((select max(lfullname) from " + prefix
							+ "tcustcode tc where tc.cardid = qcollat.targetcardid)) ");
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.targetcardid is not null ");
				} else if (prov.mssql) {
					sbf.append("update qcollat ");				
					sbf.append("set qcollat.targettitle = tc.ttitle, ");
					sbf.append("qcollat.targetname = tc.tname, ");
					sbf.append("qcollat.targetsurname = tc.tsurname ");
					sbf.append("from qcollat," + prefix + "tcust tc ");				
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.targetcardid is not null ");
					sbf.append("and qcollat.targetcardid = tc.cardid  "); 
				}

				Trace.info(this, sbf + " (" + getDate() + ")");
				pt.close();
				pt = conn.prepareStatement(sbf.toString());
				pt.setDate(1, getDate());
				cnt = pt.executeUpdate();
				Trace.info(this, "effected " + cnt + " records.");

				// Second pass with the same per-database choices, matching on cardid and writing
				// title, name and surname instead of the target columns.
				sbf = new StringBuffer();

				if (prov.mysql) {
					sbf.append("update qcollat," + prefix + "tcust tc ");				
					sbf.append("set qcollat.title = tc.ttitle, ");
					sbf.append("qcollat.name = tc.tname, ");
					sbf.append("qcollat.surname = tc.tsurname ");
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.cardid is not null and qcollat.cardid = tc.cardid ");
				} else if (prov.informix || prov.db2 || prov.oracle) {
					sbf.append("update qcollat set (name) = ((select max(lfullname) from " + prefix
							+ "tcustcode tc where tc.cardid = qcollat.cardid )) ");
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.cardid is not null  ");
				} else if (prov.mssql) {
					sbf.append("update qcollat ");				
					sbf.append("set qcollat.title = tc.ttitle, ");
					sbf.append("qcollat.name = tc.tname, ");
					sbf.append("qcollat.surname = tc.tsurname ");
					sbf.append("from qcollat," + prefix + "tcust tc ");				
					sbf.append("where qcollat.seqdate = ? ");
					sbf.append("and qcollat.cardid is not null and qcollat.cardid = tc.cardid  ");
				}

				Trace.info(this, sbf + " (" + getDate() + ")");
				pt.close();
				pt = conn.prepareStatement(sbf.toString());
				pt.setDate(1, getDate());
				cnt = pt.executeUpdate();
				Trace.info(this, "effected " + cnt + " records.");
			}
		} finally {
			pt.close();
		}

	}

	/**
	 * A flag that expects a value reads args[i + 1] only when it exists; that value is then
	 * visited by the loop like any other argument and is ignored unless it matches a flag.
	 */
	public static void main(String args[]) {
		try {

			if (args.length > 0) {
				QcollatCubical cube = new QcollatCubical();
				Map prop = new HashMap();
				int isz = args.length;
				for (int i = 0; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length > (i + 1))
							cube.setUrl(args[i + 1]);
					} else if (para.equalsIgnoreCase("-u")) {
						if (args.length > (i + 1))
							cube.setUser(args[i + 1]);
					} else if (para.equalsIgnoreCase("-p")) {
						if (args.length > (i + 1))
							cube.setPassword(args[i + 1]);
					} else if (para.equalsIgnoreCase("-d")) {
						if (args.length > (i + 1))
							cube.setDriver(args[i + 1]);
					} else if (para.equalsIgnoreCase("-ms")) {
						if (args.length > (i + 1))
							cube.setSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-cs")) {
						if (args.length > (i + 1))
							cube.setCenterSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-gs")) {
						if (args.length > (i + 1))
							cube.setGlobalSection(args[i + 1]);
					} else if (para.equalsIgnoreCase("-date")) {
						if (args.length > (i + 1))
							cube.setDate(args[i + 1]);
					} else if (para.equalsIgnoreCase("-pp")) {
						// key=value is split at the first equals sign, so x=1=2 gives key x and
						// value 1=2; arguments with no equals sign or with it in first position
						// are skipped.
						if (args.length > (i + 1)) {
							String paramName = args[i + 1];
							int idx = paramName.indexOf("=");
							if (idx > 0) {
								String name = paramName.substring(0, idx);
								String value = paramName.substring(idx + 1);
								prop.put(name, value);
							}
						}
					} else if (para.equalsIgnoreCase("-dir")) {
						if (args.length > (i + 1))
							cube.setDirectory(args[i + 1]);
					} else if (para.equalsIgnoreCase("-thread")) {
						// The option is first set to true; if the next argument does not begin
						// with a dash, Boolean.valueOf replaces it, giving true only for a
						// case-insensitive true.
						cube.setThreading(true);
						if (args.length > (i + 1)) {
							if (args[i + 1].charAt(0) != '-')
								cube.setThreading(Boolean.valueOf(args[i + 1]));
						}						
					} else if (para.equalsIgnoreCase("-commit")) {
						cube.setAutoCommit(true);
						if (args.length > (i + 1)) {
							if (args[i + 1].charAt(0) != '-')
								cube.setAutoCommit(Boolean.valueOf(args[i + 1]));
						}						
					} else if (para.equals("-?")) {
						// -? uses a case-sensitive match, prints the usage and exits with status 0
						// before any connection is made.
						usage();
						System.exit(0);
					}
				}

				Connection prim = null;
				Connection cent = null;
				Connection glb = null;

				// The main connection comes from its section when one is given, otherwise from
				// getPrivateConnection; center and global connections stay null without their
				// sections.
				if (cube.getSection() != null) {
					prim = getNewConnection(cube.getSection());
				} else {
					prim = cube.getPrivateConnection();
				}

				if (cube.getCenterSection() != null) {
					cent = getNewConnection(cube.getCenterSection());
				}
				
				if (cube.getGlobalSection() != null) {
					glb = getNewConnection(cube.getGlobalSection());
				}

				// Without a main connection nothing executes and only a message is logged.
				if (prim != null) {
					Map transientVar = new HashMap();

					cube.setProperties(prop);
					cube.setConnection(prim);
					cube.setCenterConnection(cent);
					cube.setGlobalConnection(glb);
					try {
						cube.execute(transientVar);
					} finally {
						// The main connection is closed in a finally so a failing execute still
						// releases it; close exceptions here and below are discarded.
						try {
							if (prim != null)
								prim.close();
						} catch (Exception e1) {
					}
					}
					try {
						if (cent != null)
							cent.close();
					} catch (Exception e1) {
					}
					try {
						if (glb != null)
							glb.close();
					} catch (Exception e1) {
					}
				} else {
					Trace.info("Connection is undefined");
				}

			} else {
				usage();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// For SQL failures the vendor error code is printed after the stack trace.
			System.out.println("ERROR CODE : " + e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void usage() {
		System.out.println("USAGE : " + QcollatCubical.class);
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

};
