/*
 * Runs each cube job's main with run date 2026-12-01 and reads one group_concat line back from its
 * output table, so a single string compare checks every column. rows gives each journal one smt
 * row that should come out plus two that should not: recno 2 dated the day before, and recno 2 on
 * the run date under another transtype. The last test checks that a clearing run replaces only the
 * run date's rows and that a failing insert leaves them as they were.
 */
package com.fs.dev.risk.cube;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.risk.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The cube jobs run as users start them, on rows of the run date, of another date and of another
 * transtype, and CubicalMonitor's clearing delete and insert as one unit of work.
 */
public class CubicalTest
{
	/**
	 * -date fixes seqdate, so the expected strings can spell 2026-12-01.
	 */
	static final String[] FLAGS = { "-ms", "PRIVATE", "-cs", "CENTER", "-date", "2026-12-01" };

	/**
	 * Customers, and smt rows for every journal: recno 1 on the run date (the one that must come
	 * out), recno 2 on the day before, and recno 2 on the run date under another transtype.
	 * The journal itself gets recno 1 and 2 (the given insert, values for both).
	 */
	static void rows(String journal, String insert) throws Exception
	{
		// The q table is "q" plus the journal name after its first letter, e.g. jtrade gives
		// qtrade.
		TestDatabase.clear("smt", "smd", "tcust", "tnat", journal, "q" + journal.substring(1));
		TestDatabase.update("insert into tcust(cardid,ttitle,tname,tsurname) values ('T1','Mr','Tom','Target'),"
			+ "('C1','Ms','Own','Card'),('X1','Dr','Match','Er'),('C2','Mr','Other','Side')");
		TestDatabase.update("insert into tnat values ('TH','Thai'),('US','American')");
		// The last value is the transtype: the journal name upper-cased, e.g. JTRADE, or XOTHER.
		TestDatabase.update("insert into smt values (1,'2026-12-01','cmd','I1','S1','1','r1','T1','X1',?),"
			+ "(2,'2026-11-30','cmd','I1','S1','1','r2','T1','X1',?),(2,'2026-12-01','cmd','I1','S1','1','r3','T1','X1','XOTHER')",
			journal.toUpperCase(), journal.toUpperCase());
		TestDatabase.update(insert);
	}

	static String run(String job, String select) throws Exception
	{
		String out = TestDatabase.output(() -> {
			// Only the matching branch runs; an unknown name runs none and fails the commit
			// assertion.
			if (job.equals("QsmdCubical")) QsmdCubical.main(FLAGS);
			if (job.equals("QtradeCubical")) QtradeCubical.main(FLAGS);
			if (job.equals("QpaymentCubical")) QpaymentCubical.main(FLAGS);
			if (job.equals("QstockCubical")) QstockCubical.main(FLAGS);
			if (job.equals("QclineCubical")) QclineCubical.main(FLAGS);
			if (job.equals("QcollatCubical")) QcollatCubical.main(FLAGS);
		});
		// The output is the failure message, so a job that failed without throwing shows what it
		// printed.
		assertTrue(out.contains("commit work 'com.fs.dev.risk.cube." + job + "' on 2026-12-01"), out);
		// group_concat over an empty table yields null, which then fails the equality.
		return (String)TestDatabase.value(select);
	}

	@Test
	public void qsmdFromRcdWithDescriptions() throws Exception
	{
		// I1/S1 appears twice on the run date but once in the result, and I9 from the day before
		// not at all. I3 has no description rows, and concat_ws skips nulls, giving
		// 2026-12-01|I3|S3. The tcddd row I1/S2 must not attach to I1/S1.
		TestDatabase.clear("smd", "rcd", "tcddm", "tcddd");
		TestDatabase.update("insert into rcd values ('2026-12-01','I1','S1'),('2026-12-01','I1','S1'),('2026-12-01','I2','S2'),"
			+ "('2026-12-01','I3','S3'),('2026-11-30','I9','S9')");
		TestDatabase.update("insert into tcddm values ('I1','Item one'),('I2','Item two'),('I9','Item nine')");
		TestDatabase.update("insert into tcddd values ('I1','S1','Sub one'),('I1','S2','Not this'),('I2','S2','Sub two')");
		assertEquals("2026-12-01|I1|S1|Item one|Sub one;2026-12-01|I2|S2|Item two|Sub two;2026-12-01|I3|S3", run("QsmdCubical",
			"select group_concat(concat_ws('|',seqdate,itemno,subno,itemdesc,subdesc) order by itemno separator ';') from smd"));
	}

	@Test
	public void qtradeWithTargetOwnAndMatchNames() throws Exception
	{
		// Only recno 1 comes out: recno 2 on the run date has transtype XOTHER and the JTRADE
		// recno 2 is dated the day before. 1500.5 reads back with four decimals.
		rows("jtrade", "insert into jtrade(recno,cardid,sharecode,value,confirmno,transdate) values "
			+ "(1,'C1','PTT',1500.5,7,'2026-12-01'),(2,'C2','AOT',10,8,'2026-12-01')");
		assertEquals("1|2026-12-01|I1|r1|Mr|Tom|Target|C1|Ms|Own|Card|PTT|1500.5000|7|2026-12-01|X1|Dr|Match|Er", run("QtradeCubical",
			"select group_concat(concat_ws('|',recno,seqdate,itemno,resultitemdata,targettitle,targetname,targetsurname,cardid,title,name,"
			+ "surname,sharecode,value,confirmno,transdate,matchcardid,matchtitle,matchname,matchsurname)) from qtrade"));
	}

	@Test
	public void qpaymentWithNamesAndItemDescriptions() throws Exception
	{
		rows("jpayment", "insert into jpayment(recno,cardid,payreferno,payvalue,transdate) values "
			+ "(1,'C1','PR1',200,'2026-12-01'),(2,'C2','PR2',300,'2026-12-01')");
		// smd holds I1/S1 on two dates; Item one and Sub one show the run date's descriptions were
		// taken, not the Old ones.
		TestDatabase.update("insert into smd values ('2026-12-01','I1','S1','Item one','Sub one'),('2026-11-30','I1','S1','Old','Old')");
		assertEquals("1|2026-12-01|Mr|Tom|Target|C1|Ms|Own|Card|PR1|200.0000|Item one|Sub one", run("QpaymentCubical",
			"select group_concat(concat_ws('|',recno,seqdate,targettitle,targetname,targetsurname,cardid,title,name,surname,"
			+ "payreferno,payvalue,itemdesc,subdesc)) from qpayment"));
	}

	@Test
	public void qstockWithInOutNamesAndNationalities() throws Exception
	{
		// recno 2 swaps the cards, C2 in and C1 out, and is still excluded; nation codes TH and US
		// become Thai and American.
		rows("jstock", "insert into jstock(recno,incardid,innationcode,outcardid,outnationcode,unit,transdate) values "
			+ "(1,'C1','TH','X1','US',100,'2026-12-01'),(2,'C2','US','C1','TH',5,'2026-12-01')");
		assertEquals("1|2026-12-01|Tom|C1|Ms|Own|Card|TH|Thai|X1|Dr|Match|Er|US|American|100.0000", run("QstockCubical",
			"select group_concat(concat_ws('|',recno,seqdate,targetname,incardid,intitle,inname,insurname,innationcode,innationdesc,"
			+ "outcardid,outtitle,outname,outsurname,outnationcode,outnationdesc,unit)) from qstock"));
	}

	@Test
	public void qclineWithTargetAndOwnNames() throws Exception
	{
		// approveline 5000 reads back as 5000.0000; recno 2 with 9 must not appear.
		rows("jcline", "insert into jcline(recno,cardid,approveline,transdate) values (1,'C1',5000,'2026-12-01'),(2,'C2',9,'2026-12-01')");
		assertEquals("1|2026-12-01|Mr|Tom|Target|C1|Ms|Own|Card|5000.0000", run("QclineCubical",
			"select group_concat(concat_ws('|',recno,seqdate,targettitle,targetname,targetsurname,cardid,title,name,surname,approveline)) from qcline"));
	}

	@Test
	public void qcollatWithTargetAndOwnNames() throws Exception
	{
		rows("jcollat", "insert into jcollat(recno,cardid,cbreferno,value,transdate) values (1,'C1','CB1',750,'2026-12-01'),"
			+ "(2,'C2','CB2',9,'2026-12-01')");
		assertEquals("1|2026-12-01|Mr|Tom|Target|C1|Ms|Own|Card|CB1|750.0000", run("QcollatCubical",
			"select group_concat(concat_ws('|',recno,seqdate,targettitle,targetname,targetsurname,cardid,title,name,surname,cbreferno,value)) from qcollat"));
	}

	@Test
	public void clearingDeleteAndInsertAreOneUnitOfWork() throws Exception
	{
		// These jcline rows have no approveline; qcline starts with recno 77 on the run date and
		// 88 on the day before.
		rows("jcline", "insert into jcline(recno,cardid,transdate) values (1,'C1','2026-12-01'),(2,'C2','2026-12-01')");
		TestDatabase.update("insert into qcline(recno,seqdate,transdate) values (77,'2026-12-01','2026-12-01'),(88,'2026-11-30','2026-11-30')");
		String select = "select group_concat(concat_ws('|',recno,seqdate,name) order by seqdate,recno) from qcline";
		try (Connection conn = TestDatabase.connect())
		{
			QclineCubical cube = new QclineCubical();
			cube.setClearing(true);
			cube.setDate("2026-12-01");
			cube.setConnection(conn);
			cube.execute(new HashMap());
			// 77 on the run date was replaced by the new row 1, while 88 from the day before
			// stays; concat_ws drops its null name.
			assertEquals("88|2026-11-30,1|2026-12-01|Own", TestDatabase.value(select));
		}
		try (Connection conn = TestDatabase.connect())
		{
			// If the clearing delete were committed on its own, row 1 would vanish after this
			// failure; it still reads the same, so the delete was undone with the failed insert.
			QclineCubical cube = new QclineCubical() {
				public void insertCubic(Map transientVar, Connection privateConnection, Connection centerConnection,
					Connection globalConnection) throws Exception
				{
					throw new SQLException("insert failed");
				}
			};
			cube.setClearing(true);
			cube.setDate("2026-12-01");
			cube.setConnection(conn);
			assertEquals("insert failed", assertThrows(SQLException.class, () -> cube.execute(new HashMap())).getMessage());
			assertEquals("88|2026-11-30,1|2026-12-01|Own", TestDatabase.value(select));
		}
	}
}
