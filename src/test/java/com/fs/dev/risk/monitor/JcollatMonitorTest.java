/*
 * Evaluates JcollatMonitor collateral functions for card C1 over nine jcollat rows, mostly through
 * the main via JournalRun and once by hand to add a customer type filter. The rows vary market,
 * date, value, reference number, transaction type code and open date, so each total or count can
 * be traced to particular rows inside the default window. Each test starts from the same rows, and
 * some add rows to show which ones a function counts.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.TestDatabase;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JcollatMonitorTest
{
	@TempDir
	Path dir;

	private static void collat(int recno, String mkt, String date, int value, String cbreferno, String transtypecode, String opendate) throws Exception
	{
		TestDatabase.update("insert into jcollat(recno,cardid,custtype,kyctype,xchgmkt,transdate,value,cbreferno,transtypecode,opendate)"
			+ " values(?,'C1','1','01',?,?,?,?,?,?)", recno, mkt, date, value, cbreferno, transtypecode, opendate);
	}

	/**
	 * Card C1; the window of Period 10, TimeID D is 2026-11-18 .. 2026-12-01, row 6 lies before it.
	 * transtypecode is type, sub-code, rule.
	 */
	@BeforeEach
	void collaterals() throws Exception
	{
		TestDatabase.clear("jcollat");
		collat(1, "A", "2026-12-01", 100, "DH001", "1I+", "2026-12-01");
		collat(2, "A", "2026-11-30", 200, "DZ002", "6Z+", "2026-10-01");
		collat(3, "A", "2026-11-27", 50, "BU003", "7P-", null);
		collat(4, "A", "2026-11-26", 70, "CB004", "8Q-", "2026-12-01");
		collat(5, "B", "2026-11-25", 30, "DH005", "1R+", "2026-11-25");
		collat(6, "A", "2026-11-10", 999, "DH006", "1I+", null);
		collat(7, "A", "2026-11-24", 40, "XX007", "2Y+", null);
		collat(8, "A", "2026-11-30", 500, "TR008", "13+", "2026-12-01");
		collat(9, "A", "2026-11-27", 600, "TR009", "62-", "2026-11-02");
	}

	private String eval(String fn, String... flags) throws Exception
	{
		return JournalRun.eval(JcollatMonitor::main, dir, fn, "C1", flags);
	}

	/**
	 * Evaluates fn for C1 as the main does, with a customer type filter, which no flag sets.
	 */
	private String evalCusttype(String fn, String custtype) throws Exception
	{
		// Builds the monitor as the main does, but places custtype in the evaluation variables,
		// which limits the rows to that customer type.
		try (Connection conn = TestDatabase.connect())
		{
			JcollatMonitor jm = new JcollatMonitor();
			jm.readArguments(new String[] {"-date", JournalRun.DATE, "-dir", dir.toString()});
			jm.setCardid("C1");
			jm.setProperties(new HashMap());
			jm.setConnection(conn);
			jm.setCenterConnection(conn);
			jm.setGlobalConnection(conn);
			jm.parsingDates();
			RiskMonitor monitor = new RiskMonitor();
			monitor.obtain(jm);
			monitor.reading();
			monitor.building();
			Map vars = new HashMap();
			vars.put("person", new RiskPerson("C1"));
			vars.put("custtype", custtype);
			// The Period and TimeID arguments give the same ten-weekday window the other tests
			// use.
			return String.valueOf(jm.evaluate(new Function(fn), new HashMap(Map.of("Period", "10", "TimeID", "D")), vars));
		}
	}

	@Test
	void depositsAndWithdrawals() throws Exception
	{
		// Rows 1 and 2 of market A give 100 + 200 = 300.
		assertEquals("300.0000", eval("TOTALDEPOSIT"));
		assertEquals("null", eval("TOTALDEPOSIT", "-mkt", "B"));
		assertEquals("1199.0000", eval("TOTALDEPOSIT", "-pr", "Period=1", "-tm", "M"));
		assertEquals("160.0000", eval("TOTALWITHDRAW"));
		// -pp TOTALWITHDRAW=Y keeps only row 7, whose sub-code is Y, giving 40.
		assertEquals("40.0000", eval("TOTALWITHDRAW", "-pp", "TOTALWITHDRAW=Y"));
		assertEquals("100.0000", eval("TOTALDEPAFACCT"));
		// Row 1, opened on the run date, gives 100; widening to 10 days adds row 5's 30.
		assertEquals("130.0000", eval("TOTALDEPAFACCT", "-day", "10"));
		assertEquals("2", eval("DEPOSITCOUNT"));
		assertEquals("1", eval("DEPOSITCOUNT", "-mkt", "B"));
		assertEquals("3", eval("OUTCOLLATCOUNT"));
		assertEquals("2", eval("OUTCOLLATCOUNT", "-pp", "OUTCOLLATCOUNT=Q"));
		// With Operator GE and Value 100, rows 1 and 2 count; without an Operator the result is
		// null.
		assertEquals("2", eval("DEPOSITAMTCOUNT", "-pr", "Operator=GE", "-pr", "Value=100"));
		assertEquals("null", eval("DEPOSITAMTCOUNT", "-pr", "Value=100"));
		// reference numbers shorter than two characters
		collat(10, "A", "2026-11-29", 10, "B", "1P-", null);
		collat(11, "A", "2026-11-29", 10, "", "62+", null);
		// Each short reference adds one to a count instead of failing, taking OUTCOLLATCOUNT and
		// OUTTRADECOLLATCOUNT from 3 to 4.
		assertEquals("4", eval("OUTCOLLATCOUNT"));
		assertEquals("4", eval("OUTTRADECOLLATCOUNT"));
	}

	@Test
	void tradeTypeCollateral() throws Exception
	{
		assertEquals("280.0000", eval("TOTALTRADEDEPOSIT"));
		assertEquals("70.0000", eval("TOTALTRADEWITHDRAW"));
		// Row 8's 500 counts alone; with -day 30, row 9, opened within those 30 days, adds 600.
		assertEquals("500.0000", eval("TOTALTRADEDEPAFACCT"));
		assertEquals("1100.0000", eval("TOTALTRADEDEPAFACCT", "-day", "30"));
		assertEquals("2", eval("DEPOSITTRADECOUNT"));
		assertEquals("3", eval("OUTTRADECOLLATCOUNT"));
		// rows of customer type 2 count only without the customer type filter
		TestDatabase.update("insert into jcollat(recno,cardid,custtype,kyctype,xchgmkt,transdate,value,cbreferno,transtypecode)"
			+ " values(10,'C1','2','01','A','2026-11-29',1000,'DH010','1I+'),(11,'C1','2','01','A','2026-11-29',1000,'DH011','6P-')");
		// Row 10's 1000 deposit lifts the unfiltered total from 280 to 1280. With custtype 1, both
		// new rows drop out and the totals match those before the insert.
		assertEquals("1280.0000", eval("TOTALTRADEDEPOSIT"));
		assertEquals("280.0000", evalCusttype("TOTALTRADEDEPOSIT", "1"));
		assertEquals("70.0000", evalCusttype("TOTALTRADEWITHDRAW", "1"));
	}
}
