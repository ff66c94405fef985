/*
 * Fills smd for one date. The distinct postdate, itemno and subno combinations of rcd are inserted
 * as smd rows. When that insert adds rows, itemdesc is taken from tcddm by itemno and subdesc from
 * tcddd by itemno and subno. The update SQL is written per database kind reported by the
 * DataProvider. QpaymentCubical joins smt to smd on these keys, so this table must hold the date's
 * rows before qpayment is built. main takes the same flags as QpaymentCubical and passes the
 * opened connections to execute.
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

public class QsmdCubical extends CubicalMonitor {
	private String table = "smd";

	public QsmdCubical() {
		super("QsmdCubical");
	}

	public String getTable() {
		return table;
	}

	/**
	 * Returns at once without a private connection; only that connection is used here. Every
	 * statement binds getDate() as its one parameter.
	 */
	public void insertCubic(Map transientVar, Connection privateConnection,
			Connection centerConnection, Connection globalConnection)
			throws Exception {
		if (privateConnection == null) return;
		DataProvider prov = this.getDataProvider(privateConnection, getSection());
		this.verifyDataProvider(prov);

		String prefix = GlobalVariable.getVariable(getCenterSection()+"_ONLINE");
		if (prefix == null) prefix = "";

		int rows = 0;
		StringBuffer sql = new StringBuffer();

		PreparedStatement ps = null;
		//insert distinct date, item and sub numbers from rcd
		sql.append("insert into smd(seqdate,itemno,subno) ");
		sql.append("select rcd.postdate,rcd.itemno,rcd.subno ");
		sql.append("from rcd where postdate=? ");
		// Grouping removes repeats. For example rcd rows (d,5,2), (d,5,2) and (d,5,3) give two smd
		// rows, (d,5,2) and (d,5,3).
		sql.append("group by postdate,itemno,subno ");
		Trace.info(this,sql+" ("+this.getDate()+")");
		ps = privateConnection.prepareStatement(sql.toString());
		try {
			ps.setDate(1, this.getDate());
			rows = ps.executeUpdate();
			Trace.info(this,"effected "+rows+" records.");
		
			// The description updates run only when the insert added rows, and they then rewrite
			// every smd row of that seqdate.
			if (rows > 0) {
				sql = new StringBuffer();
				// Each form sets only itemdesc here, by itemno. subdesc is set by the next statement.
				if (prov.mysql) {
					//update description
					sql.append("update smd,tcddm ");
					sql.append("set smd.itemdesc = tcddm.description ");
					sql.append("where smd.seqdate = ? ");
					sql.append("and smd.itemno = tcddm.itemno ");
				}
				else if (prov.informix || prov.db2 || prov.oracle) {
					// The scalar subquery sets itemdesc to null where tcddm has no row for the
					// itemno, and the statement fails if tcddm has more than one row for it.
					sql.append("update smd set smd.itemdesc = ");
					sql.append("(select tcddm.description from tcddm where tcddm.itemno = smd.itemno) ");
					sql.append("where smd.seqdate = ? ");
				}
				else if (prov.mssql) {
					//update description
					sql.append("update smd ");
					sql.append("set smd.itemdesc = tcddm.description ");
					sql.append("from smd,tcddm ");
					sql.append("where smd.seqdate = ? ");
					sql.append("and smd.itemno = tcddm.itemno ");
				}
				Trace.info(this,sql+" ("+this.getDate()+")");
				ps.close();
				ps = privateConnection.prepareStatement(sql.toString());
				ps.setDate(1, this.getDate());
				rows = ps.executeUpdate();
				Trace.info(this,"effected "+rows+" records.");

				sql = new StringBuffer();
				if (prov.mysql) {
					//update subdesc
					sql.append("update smd,tcddd ");
					sql.append("set smd.subdesc = tcddd.description ");
					sql.append("where smd.seqdate = ? ");
					sql.append("and smd.itemno = tcddd.itemno ");
					sql.append("and smd.subno = tcddd.subno ");
				}
				else if (prov.informix || prov.db2 || prov.oracle) {
					sql.append("update smd ");
					sql.append("set smd.subdesc = (select description from tcddd where tcddd.itemno = smd.itemno and tcddd.subno = smd.subno) ");
					sql.append("where smd.seqdate = ? ");
					// The two extra conditions hold only when tcddd has the (itemno, subno) pair,
					// because a comparison with a null subquery result is never true. For example,
					// a row (5,2) with no tcddd (5,2) entry is left out and keeps its subdesc.
					sql.append("and smd.itemno = (select itemno from tcddd where tcddd.itemno = smd.itemno and tcddd.subno = smd.subno) ");
					sql.append("and smd.subno = (select subno from tcddd where tcddd.itemno = smd.itemno and tcddd.subno = smd.subno) ");
				}
				else if (prov.mssql) {
					//update subdesc
					sql.append("update smd ");
					// SQL Server uses UPDATE ... FROM to join tcddd on both itemno and subno.
					sql.append("set smd.subdesc = tcddd.description ");
					sql.append("from smd,tcddd ");
					sql.append("where smd.seqdate = ? ");
					sql.append("and smd.itemno = tcddd.itemno ");
					sql.append("and smd.subno = tcddd.subno ");
				}
				Trace.info(this,sql+" ("+this.getDate()+")");
				// The previous statement is closed before reassignment, so the finally block only
				// has to close the last one.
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
	 * Flags are read in order, and each value flag takes the following argument when present.
	 * -thread and -commit default to true unless followed by a word not starting with '-', which
	 * Boolean.valueOf turns into the setting.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				QsmdCubical cube = new QsmdCubical();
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
							int idx = paramName.indexOf("=");
							// Keeps only text with a key before '='. For example "k=v" maps k to
							// v, while "=v" and "kv" are skipped.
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

				// A main section opens a new connection; otherwise the cube's own private
				// connection is used.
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
				
				// Execution needs the main connection; the center and global connections may be
				// null.
				if (conn1 != null) {
					Map transientVar = new HashMap();
					cube.setProperties(prop);
					cube.setConnection(conn1);
					cube.setCenterConnection(conn2);
					cube.setGlobalConnection(conn3);
					try {
						cube.execute(transientVar);
					} finally {
						// Reached also when execute throws. Close errors are ignored.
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
		System.out.println("USAGE : "+QsmdCubical.class);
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
