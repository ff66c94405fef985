/*
 * Builds the qcline rows for one sequence date from matched smt and jcline rows, then fills in
 * names from customer tables in the reference database. insertCubic runs up to three statements on
 * the main connection in order: an insert-select, then two name updates that run only when the
 * insert added rows. Each update's SQL depends on the database kind that getDataProvider reports.
 * main is a command-line entry that configures a new instance from flags, opens the connections
 * and passes them to the inherited execute.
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

public class QclineCubical extends CubicalMonitor {

	/**
	 * Value returned by getTable; the SQL below names qcline literally, so changing this field
	 * alone does not redirect the statements.
	 */
	private String table = "qcline";

	public QclineCubical() {
		super("QclineCubical");
	}

	public String getTable() {
		return table;
	}

	/**
	 * Returns without work when conn is null. Each statement has exactly one placeholder, the
	 * sequence date from getDate, bound as parameter 1.
	 */
	public void insertCubic(Map transientVar, Connection conn, Connection cconn, Connection gconn) throws Exception {
		if (conn == null)
			return;

		DataProvider prov = getDataProvider(conn, getSection());
		verifyDataProvider(prov);
		
		// The value stored under the center section name plus _ONLINE is pasted verbatim before
		// tcust and tcustcode, so it must carry any separator itself; when it is missing the table
		// names stay unqualified.
		String prefix = GlobalVariable.getVariable(getCenterSection() + "_ONLINE");
		if (prefix == null) {
			prefix = "";
		}

		int cnt = 0;

		StringBuffer sbf = new StringBuffer();

		// Copies each smt row of transtype JCLINE for the date together with the jcline row
		// sharing its recno; the not-null checks keep null recnos out of the join, and unmatched
		// rows on either side are not inserted.
		sbf.append("insert into qcline (recno,seqdate,command,itemno,subno,suspectflag,");
		sbf.append("resultitemdata,targetcardid,");
		sbf.append("cardid,custcode,custtype,account,accttype,kyctype,opendate,");
		sbf.append("approveline,effectivedate,mktid,custbranch,teamid,xchgmkt,");
		sbf.append("market,product,source,transdate,transtime) ");
		sbf.append("select smt.recno,smt.seqdate,smt.command,smt.itemno,smt.subno,smt.suspectflag,");
		sbf.append("smt.resultitemdata,smt.targetcardid,");
		sbf.append("jcline.cardid,jcline.custcode,jcline.custtype,jcline.account,jcline.accttype,jcline.kyctype,jcline.opendate,");
		sbf.append("jcline.approveline,jcline.effectivedate,jcline.mktid,jcline.custbranch,jcline.teamid,jcline.xchgmkt,");
		sbf.append("jcline.market,jcline.product,jcline.source,jcline.transdate,jcline.transtime ");
		sbf.append("from smt,jcline ");
		sbf.append("where smt.transtype='JCLINE' ");
		sbf.append("and smt.seqdate = ? ");
		sbf.append("and smt.recno is not null and jcline.recno is not null ");
		sbf.append("and smt.recno = jcline.recno ");

		Trace.info(this, sbf + " (" + getDate() + ")");
		PreparedStatement pt = conn.prepareStatement(sbf.toString());
		// One statement variable serves all three steps: each step closes the previous statement
		// before preparing the next, and the finally closes the current one, even on failure.
		try {
			pt.setDate(1, getDate());

			cnt = pt.executeUpdate();
			Trace.info(this, "effected " + cnt + " records.");

			// The name updates run only when the insert added rows. They filter on seqdate alone,
			// so they also rewrite rows of that date inserted by an earlier run.
			if (cnt > 0) {
				sbf = new StringBuffer();

				// MySQL and SQL Server join tcust and copy title, name and surname, leaving rows
				// without a matching cardid unchanged. Informix, DB2 and Oracle set only
				// targetname from tcustcode; the scalar subquery gives null when no row matches,
				// and max picks one name when several rows share the cardid.
				if (prov.mysql) {
					sbf.append("update qcline," + prefix + "tcust tc ");				
					sbf.append("set qcline.targettitle = tc.ttitle, ");
					sbf.append("qcline.targetname = tc.tname, ");
					sbf.append("qcline.targetsurname = tc.tsurname ");
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.targetcardid is not null ");
					sbf.append("and qcline.targetcardid = tc.cardid ");
					sbf.append(" ");
				} else if (prov.informix || prov.db2 || prov.oracle) {
					sbf.append("update qcline set (targetname) = ((select max(lfullname) from " + prefix
							+ "tcustcode tc where tc.cardid = qcline.targetcardid)) ");
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.targetcardid is not null ");
				} else if (prov.mssql) {
					sbf.append("update qcline ");				
					sbf.append("set qcline.targettitle = tc.ttitle, ");
					sbf.append("qcline.targetname = tc.tname, ");
					sbf.append("qcline.targetsurname = tc.tsurname ");
					sbf.append("from qcline," + prefix + "tcust tc ");				
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.targetcardid is not null ");
					sbf.append("and qcline.targetcardid = tc.cardid  "); 
				}

				Trace.info(this, sbf + " (" + getDate() + ")");
				pt.close();
				pt = conn.prepareStatement(sbf.toString());
				pt.setDate(1, getDate());
				cnt = pt.executeUpdate();
				Trace.info(this, "effected " + cnt + " records.");

				// Same per-database pattern as the target step, keyed on cardid instead of
				// targetcardid and writing title, name and surname.
				sbf = new StringBuffer();

				if (prov.mysql) {
					sbf.append("update qcline," + prefix + "tcust tc ");				
					sbf.append("set qcline.title = tc.ttitle, ");
					sbf.append("qcline.name = tc.tname, ");
					sbf.append("qcline.surname = tc.tsurname ");
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.cardid is not null and qcline.cardid = tc.cardid  ");
				} else if (prov.informix || prov.db2 || prov.oracle) {
					sbf.append("update qcline set (name) = ((select max(lfullname) from " + prefix
							+ "tcustcode tc where tc.cardid = qcline.cardid)) ");
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.cardid is not null ");
				} else if (prov.mssql) {
					sbf.append("update qcline ");				
					sbf.append("set qcline.title = tc.ttitle, ");
					sbf.append("qcline.name = tc.tname, ");
					sbf.append("qcline.surname = tc.tsurname ");
					sbf.append("from qcline," + prefix + "tcust tc ");				
					sbf.append("where qcline.seqdate = ? ");
					sbf.append("and qcline.cardid is not null and qcline.cardid = tc.cardid  ");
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
	 * Each flag takes the following argument as its value when one exists; the loop does not skip
	 * that value, so it is checked again as a flag and ignored unless it matches one.
	 */
	public static void main(String args[]) {
		try {

			if (args.length > 0) {
				QclineCubical cube = new QclineCubical();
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
						// Splits at the first equals sign, so a=b=c stores key a with value b=c;
						// an argument without an equals sign, or starting with one, is dropped.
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
						// The flag alone switches the option on; a following argument not starting
						// with a dash goes through Boolean.valueOf, so anything but a
						// case-insensitive true turns it off.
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
						// Unlike the other flags, -? is matched case-sensitively; it prints usage
						// and ends the process before any connection opens.
						usage();
						System.exit(0);
					}
				}

				Connection prim = null;
				Connection cent = null;
				Connection glb = null;

				// A named main section gets a fresh connection; otherwise getPrivateConnection on
				// the instance supplies it.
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

				if (prim != null) {
					Map transientVar = new HashMap();

					cube.setProperties(prop);
					cube.setConnection(prim);
					cube.setCenterConnection(cent);
					cube.setGlobalConnection(glb);
					try {
						cube.execute(transientVar);
					} finally {
						// Close errors are swallowed so that a failing close does not stop the
						// remaining ones.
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
			// SQL failures also print the vendor error code.
			System.out.println("ERROR CODE : " + e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void usage() {
		System.out.println("USAGE : " + QclineCubical.class);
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
