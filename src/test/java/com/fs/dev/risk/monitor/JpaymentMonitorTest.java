/*
 * Checks JpaymentMonitor against rows written into jpayment through TestDatabase, with the run
 * date 2026-12-01 of JournalRun. Collect and -o T go through the main. Payment, debit-note and
 * settlement functions also go through the main, with -fn and -cid on card C1. The paid-by-other
 * functions go through a JpaymentMonitor wired to a RiskMonitor by hand, so that a TcustpsnMonitor
 * can supply C3's related persons. Each test first clears the tables it fills.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JpaymentMonitorTest
{
	@TempDir
	Path dir;

	/**
	 * Inserts one jpayment row with custtype 1 and kyctype 01 fixed; the other ten arguments fill
	 * the columns in list order, recno first and cheqowner last.
	 */
	private static void pay(int recno, String card, String mkt, String date, String paytype, int pay, int dn, String dnreferno, String transtype, String owner) throws Exception
	{
		TestDatabase.update("insert into jpayment(recno,cardid,custtype,kyctype,xchgmkt,transdate,paytype,payvalue,dnvalue,dnreferno,transtype,cheqowner)"
			+ " values(?,?,'1','01',?,?,?,?,?,?,?,?)", recno, card, mkt, date, paytype, pay, dn, dnreferno, transtype, owner);
	}

	/**
	 * Card C1: the window of Period 10, TimeID D is 2026-11-18 .. 2026-12-01; row 4 lies before it,
	 * row 3 is in market B and not a trade (71), row 6 is no debit note (PV).
	 */
	private static void payments() throws Exception
	{
		TestDatabase.clear("jpayment");
		pay(1, "C1", "A", "2026-12-01", "01", 100, 150, "DN001", "11", "Own");
		pay(2, "C1", "A", "2026-11-25", "02", 50, 60, "DN002", "12", "Own");
		pay(3, "C1", "B", "2026-11-20", "06", 30, 40, "DN003", "71", "Own");
		pay(4, "C1", "A", "2026-11-10", "01", 1000, 1000, "DN004", "11", "Own");
		pay(5, "C1", "A", "2026-11-30", "05", 20, 25, "DN005", "82", "Own");
		pay(6, "C1", "A", "2026-11-27", "01", 10, 5, "PV006", "13", "Own");
	}

	private String eval(String fn, String... flags) throws Exception
	{
		return JournalRun.eval(JpaymentMonitor::main, dir, fn, "C1", flags);
	}

	@Test
	void collectsInOneQueryAndInWindowsAndReadsTheFilesBack() throws Exception
	{
		// The card table is cleared too, so the -o T run below reads only the cards inserted for
		// it.
		TestDatabase.clear("jpayment", "card");
		pay(1, "C1", "A", "2026-11-03", "01", 1, 1, "DN001", "11", "Own");
		pay(2, "C2", "A", "2026-11-05", "01", 2, 2, "DN002", "11", "Own");
		pay(3, "C1", "A", "2026-11-20", "01", 3, 3, "DN003", "11", "Own");
		pay(4, "C2", "A", "2026-12-01", "01", 4, 4, "DN004", "11", "Own");
		pay(5, "C3", "A", "2026-11-30", "01", 5, 5, "DN005", "11", "Own");
		pay(6, "C3", "A", "2026-12-02", "01", 6, 6, "DN006", "11", "Own");
		Path windows = Files.createDirectory(dir.resolve("windows"));
		// Only row 4, of C2, falls on the run date, and the run reports one record.
		assertTrue(JournalRun.run(JpaymentMonitor::main, dir).contains("Total records : 1"));
		// The windowed run writes into its own directory, so each card file can be compared line
		// by line with the single-query run's file.
		assertTrue(JournalRun.run(JpaymentMonitor::main, windows, "-begin", "2026-11-01", "-days", "5").contains("Total records : 1"));
		for (String card : new String[] {"C1", "C2", "C3"})
			assertEquals(Files.readAllLines(dir.resolve("JPAYMENT." + card)), Files.readAllLines(windows.resolve("JPAYMENT." + card)));
		// C2's file holds rows 2 and 4, and its second line is row 4, with amounts at four
		// decimals.
		assertEquals(2, Files.readAllLines(dir.resolve("JPAYMENT.C2")).size());
		assertTrue(Files.readAllLines(dir.resolve("JPAYMENT.C2")).get(1).startsWith("cardid=C2, xchgmkt=A, kyctype=01, custtype=1, transdate=2026-12-01, paytype=01, payvalue=4.0000, dnvalue=4.0000, recno=4"));
		// C3 keeps only row 5, because row 6 of 2026-12-02 lies after the run date.
		assertEquals(1, Files.readAllLines(dir.resolve("JPAYMENT.C3")).size());

		TestDatabase.update("insert into card(cardid) values('C1'),('C2'),('C9')");
		String out = JournalRun.run(JpaymentMonitor::main, dir, "-o", "T");
		// With C1, C2 and C9 in the card table, -o T finds four rows, two each from the files of
		// C1 and C2; C9 has no file.
		assertEquals(4, out.split("found : ").length - 1);
		assertTrue(out.contains("found : cardid=C2, xchgmkt=A, kyctype=01, custtype=1, transdate=2026-12-01"));

		// A later -begin of 2026-11-04 rewrites C1's file without row 1 of 2026-11-03, leaving one
		// line.
		JournalRun.run(JpaymentMonitor::main, dir, "-begin", "2026-11-04");
		assertEquals(1, Files.readAllLines(dir.resolve("JPAYMENT.C1")).size());
	}

	@Test
	void paymentAmountsAndCounts() throws Exception
	{
		payments();
		// Rows 1, 2, 3, 5 and 6 lie in the window: 100+50+30+20+10 = 210.
		assertEquals("210.0000", eval("PAYAMT"));
		// -mkt A drops row 3 of market B: 210 − 30 = 180.
		assertEquals("180.0000", eval("PAYAMT", "-mkt", "A"));
		assertEquals("1110.0000", eval("PAYAMT", "-pr", "Period=1", "-tm", "M"));
		// A period of 3 keeps rows 1, 5 and 6, dated 12-01, 11-30 and 11-27: 100+20+10 = 130.
		assertEquals("130.0000", eval("PAYAMT", "-pr", "3"));
		// PAYTRADEAMT leaves out row 3, whose transtype is 71: 210 − 30 = 180.
		assertEquals("180.0000", eval("PAYTRADEAMT"));
		// Of the five window rows, row 3 alone has paytype 06, and four are counted; with -pp
		// 02,05 only rows 2 and 5 remain.
		assertEquals("4", eval("PAYNOTATSCOUNT"));
		assertEquals("3", eval("PAYTRADENOTATSCOUNT"));
		assertEquals("2", eval("PAYNOTATSCOUNT", "-pp", "PAYNOTATSCOUNT=02,05"));
		assertEquals("2", eval("PAYTRADENOTATSCOUNT", "-pp", "PAYNOTATSCOUNT=02,05"));
		// The references list the rows in date order with a running total: 50, then +10 from row 6
		// gives 60, +20 gives 80, +100 gives 180.
		assertTrue(JournalRun.run(JpaymentMonitor::main, dir, "-fn", "PAYTRADEAMT", "-cid", "C1")
			.contains("{PAYTRADEAMT=[Reference[JPAYMENT:2=50.0000], Reference[JPAYMENT:6=60.0000], Reference[JPAYMENT:5=80.0000], Reference[JPAYMENT:1=180.0000]]}"));
	}

	@Test
	void debitNotesAndSettlement() throws Exception
	{
		payments();
		// The dnvalues of the window rows add up as 150+60+40+25+5 = 280.
		assertEquals("280.0000", eval("DNVALUE"));
		// 215 is 150+60+5 from rows 1, 2 and 6; DNREFTYPES=PV keeps only row 6, whose reference is
		// PV006, so the sum is 5.
		assertEquals("215.0000", eval("DNVALUENOTATS"));
		assertEquals("5.0000", eval("DNVALUENOTATS", "-pp", "DNREFTYPES=PV"));
		assertEquals("175.0000", eval("DNTRADEVALUENOTATS"));
		// 150 is the payvalue of rows 1 and 2, 100+50.
		assertEquals("150.0000", eval("DNPAYAMTNOTATS"));
		assertEquals("120.0000", eval("DNTRADEPAYAMTNOTATS"));
		// TRADEVALUE is DNVALUE less row 3's 40: 280 − 40 = 240.
		assertEquals("240.0000", eval("TRADEVALUE"));
		// The outstanding amount is DNVALUE less PAYAMT, 280 − 210 = 70; the trade variant is 240
		// − 180 = 60.
		assertEquals("70.0000", eval("OSTDSETTLEAMT"));
		assertEquals("60.0000", eval("OSTDTRADESETTLEAMT"));
	}

	/**
	 * The monitor built as the main builds it, with other monitors obtained by the same RiskMonitor.
	 */
	private Map evaluation(JpaymentMonitor jm, String card, MonitorTable... others) throws Exception
	{
		// Arguments are read and the card set before the connections and dates; one connection
		// serves as the monitor's connection, center connection and global connection alike.
		jm.readArguments(new String[] {"-ms", "PRIVATE", "-date", JournalRun.DATE, "-dir", dir.toString()});
		Connection c = MonitorTable.getNewConnection("PRIVATE");
		jm.setCardid(card);
		jm.setProperties(new HashMap());
		jm.setConnection(c);
		jm.setCenterConnection(c);
		jm.setGlobalConnection(c);
		jm.parsingDates();
		// The RiskMonitor obtains every monitor before reading and building, so the others are
		// known when evaluate runs.
		RiskMonitor monitor = new RiskMonitor();
		monitor.obtain(jm);
		for (MonitorTable other : others)
			monitor.obtain(other);
		monitor.reading();
		monitor.building();
		// xchgmkt is put as null, and evaluate runs without a market filter.
		Map transientVar = new HashMap();
		transientVar.put("properties", monitor.getProperties());
		transientVar.put("person", new RiskPerson(card));
		transientVar.put("xchgmkt", null);
		transientVar.put("RiskMonitor", monitor);
		return transientVar;
	}

	@Test
	void paidByOthersLeavesOutRelatedPersons() throws Exception
	{
		TestDatabase.clear("jpayment", "tcustpsn");
		// Rows 1 to 3 have paytype 06 and lie in the window; row 4 has paytype 01 and row 5 lies
		// before the window.
		pay(1, "C3", "A", "2026-12-01", "06", 100, 110, "DN001", "11", "AnnLee");
		pay(2, "C3", "A", "2026-11-30", "06", 40, 45, "DN002", "11", "Stranger");
		pay(3, "C3", "A", "2026-11-27", "06", 20, 22, "DN003", "71", "CarlDoe");
		pay(4, "C3", "A", "2026-11-26", "01", 500, 500, "DN004", "11", "Stranger");
		pay(5, "C3", "A", "2026-11-10", "06", 900, 900, "DN005", "11", "Stranger");
		TestDatabase.update("insert into tcustpsn(cardid,psncardid,persontype,ttitle,tname,tsurname) values('C3','P1','B','Ms','Ann','Lee'),('C3','P2','X','Mr','Carl','Doe')");
		// Through the main all three paytype 06 rows count: 100+40+20 = 160.
		assertEquals("160.0000", JournalRun.eval(JpaymentMonitor::main, dir, "PAYBYOTHER", "C3"));

		JpaymentMonitor jm = new JpaymentMonitor();
		TcustpsnMonitor psn = new TcustpsnMonitor();
		Connection c = TestDatabase.connect();
		psn.setConnection(c);
		psn.setCenterConnection(c);
		psn.setGlobalConnection(c);
		Map transientVar = evaluation(jm, "C3", psn);
		// Collecting the TcustpsnMonitor into the same transientVar lets evaluate leave out owner
		// AnnLee, who matches C3's type B person Ms Ann Lee.
		psn.collect(c, c, c, transientVar);
		Map args = new HashMap();
		args.put("Period", "10");
		args.put("TimeID", "D");
		// Only row 1 drops out, while CarlDoe, of person type X, still counts: 40+20 = 60.
		assertEquals("60.0000", "" + jm.evaluate(new Function("PAYBYOTHER"), args, transientVar));
		// The running total goes from row 3's 20 to 60 with row 2.
		assertEquals("[Reference[JPAYMENT:3=20.0000], Reference[JPAYMENT:2=60.0000]]", "" + ((RiskPerson)transientVar.get("person")).getReferences().get("PAYBYOTHER"));
		// Row 3's transtype 71 leaves 40 for the trade variant; the value functions sum dnvalue,
		// 45+22 = 67, or 45 without row 3.
		assertEquals("40.0000", "" + jm.evaluate(new Function("PAYTRADEBYOTHER"), args, transientVar));
		assertEquals("67.0000", "" + jm.evaluate(new Function("VALUEBYOTHER"), args, transientVar));
		assertEquals("45.0000", "" + jm.evaluate(new Function("TRADEVALUEBYOTHER"), args, transientVar));

		// each evaluate collects again, but the person keeps the value it was given first
		TestDatabase.update("update jpayment set payvalue = 1000 where recno = 2");
		assertEquals("60.0000", "" + jm.evaluate(new Function("PAYBYOTHER"), args, transientVar));
		// A fresh RiskPerson picks up the changed row: 1000+20 = 1020.
		transientVar.put("person", new RiskPerson("C3"));
		assertEquals("1020.0000", "" + jm.evaluate(new Function("PAYBYOTHER"), args, transientVar));
		// a related person's Thai name matches the cheque owner as the working file holds it
		TestDatabase.update("insert into tcustpsn(cardid,psncardid,persontype,ttitle,tname,tsurname) values('C3','P3','B','นาง','สมศรี','ใจดี')");
		pay(6, "C3", "A", "2026-12-01", "06", 5, 5, "DN006", "11", "สมศรีใจดี");
		// The persons are collected again so that P3 is known; row 6's owner is P3's name parts
		// joined, so the total stays 1020.
		psn.collect(c, c, c, transientVar);
		transientVar.put("person", new RiskPerson("C3"));
		assertEquals("1020.0000", "" + jm.evaluate(new Function("PAYBYOTHER"), args, transientVar));
	}

	@Test
	void missingArgumentAndUnknownFunctionFail() throws Exception
	{
		payments();
		JpaymentMonitor jm = new JpaymentMonitor();
		Map transientVar = evaluation(jm, "C1");
		Map args = new HashMap();
		args.put("Period", "10");
		// Without TimeID, PAYAMT fails with a MonitorException naming both of its parameters; once
		// TimeID is set, the unknown function fails with its own message.
		assertEquals("PAYAMT(Period,TimeID) null error, parameter name could not be found",
			assertThrows(MonitorException.class, () -> jm.evaluate(new Function("PAYAMT"), args, transientVar)).getMessage());
		args.put("TimeID", "D");
		assertEquals("NOSUCH function not supported on JpaymentMonitor",
			assertThrows(MonitorException.class, () -> jm.evaluate(new Function("NOSUCH"), args, transientVar)).getMessage());
	}
}
