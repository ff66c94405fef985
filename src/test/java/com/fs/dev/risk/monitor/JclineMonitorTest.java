/*
 * Evaluates JclineMonitor functions for card C1 over six jcline rows, with each test running the
 * main through JournalRun and optional flags. The rows differ in market, date, customer code,
 * approved line, market value and open date, so each result can be traced by hand within the
 * ten-weekday window described below. Results come back as printed text, with null when no row
 * matches.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fs.dev.risk.TestDatabase;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JclineMonitorTest
{
	@TempDir
	Path dir;

	/**
	 * Inserts one jcline row for C1 with fixed custtype, kyctype and account; a null approveline
	 * or opendate is stored as SQL null.
	 */
	private static void cline(int recno, String mkt, String date, String custcode, Integer approveline, int mktval, String opendate) throws Exception
	{
		TestDatabase.update("insert into jcline(recno,cardid,custtype,kyctype,account,xchgmkt,transdate,custcode,approveline,mktval,opendate)"
			+ " values(?,'C1','1','01','AC',?,?,?,?,?,?)", recno, mkt, date, custcode, approveline, mktval, opendate);
	}

	/**
	 * Card C1, latest date 2026-12-01 (rows 1 and 2); the window of Period 10, TimeID D is
	 * 2026-11-18 .. 2026-12-01, row 5 lies before it.
	 */
	@BeforeEach
	void lines() throws Exception
	{
		TestDatabase.clear("jcline");
		cline(1, "A", "2026-12-01", "K1", 1000, 600, "2026-11-02");
		cline(2, "A", "2026-12-01", "K2", 1200, 100, null);
		cline(3, "A", "2026-11-20", "K1", 800, 500, null);
		cline(4, "B", "2026-11-25", "K3", 300, 200, "2026-11-25");
		cline(5, "A", "2026-11-10", "K1", 400, 400, null);
		cline(6, "A", "2026-11-24", "K4", 900, 100, null);
	}

	private String eval(String fn, String... flags) throws Exception
	{
		return JournalRun.eval(JclineMonitor::main, dir, fn, "C1", flags);
	}

	@Test
	void creditLineLevel() throws Exception
	{
		// The approved lines of the latest date are summed, 1000 + 1200 = 2200, while market B has
		// only row 4, giving 300.
		assertEquals("2200.0000", eval("APPRCLINE"));
		assertEquals("300.0000", eval("APPRCLINE", "-mkt", "B"));
		assertEquals("2200.0000", eval("APPRCLINE_EQ"));
		assertEquals("true", eval("OVERAPPRCLINE"));
		// OVERAPPRCLINE is true at -cr 1200 and false at 1201, so the check reaches 1200 and is
		// not made against the 2200 sum.
		assertEquals("true", eval("OVERAPPRCLINE", "-cr", "1200"));
		assertEquals("false", eval("OVERAPPRCLINE", "-cr", "1201"));
		assertEquals("false", eval("OVERAPPRCLINE", "-cr", "400", "-mkt", "B"));
		// windows read from the run date back keep market A newest first in the file
		assertEquals("2200.0000", eval("APPRCLINE", "-mkt", "A", "-begin", "2026-11-01", "-days", "10"));
		// a missing approved line counts as zero
		cline(7, "C", "2026-12-01", "K5", null, 0, null);
		// With no -cr, the zero line of row 7 passes; with -cr 1 it fails.
		assertEquals("true", eval("OVERAPPRCLINE", "-mkt", "C"));
		assertEquals("false", eval("OVERAPPRCLINE", "-mkt", "C", "-cr", "1"));
	}

	@Test
	void creditLineGrowth() throws Exception
	{
		assertEquals("2", eval("INCCLINECOUNT"));
		// Period=7 shortens the window so fewer increases fall inside it, and market B, with its
		// single row, gives null.
		assertEquals("1", eval("INCCLINECOUNT", "-pr", "Period=7"));
		assertEquals("null", eval("INCCLINECOUNT", "-mkt", "B"));
		assertEquals("1", eval("INCCREDITLINE"));
		assertEquals("2", eval("INCCREDITLINE", "-pct", "10"));
		assertEquals("2", eval("PORTPERMKTVAL"));
		assertEquals("3", eval("PORTPERMKTVAL", "-pct", "10"));
	}

	@Test
	void accountOpening() throws Exception
	{
		assertEquals("2", eval("ACCTCOUNT"));
		assertEquals("null", eval("ACCTCOUNT", "-mkt", "B"));
		assertEquals("3", eval("OPENMORECUSTOMER"));
		assertEquals("2", eval("OPENMORECUSTOMER", "-mkt", "A"));
		// This counts weekdays after the open date up to the run date: 21 for row 1's opening, and
		// 4 for row 4's opening, which falls inside the window.
		assertEquals("21", eval("DAYSAFOPENACCT"));
		assertEquals("4", eval("DAYSAFOPENACCT", "-mkt", "B"));
		// a row before the one-month window, last in the file, is skipped
		cline(7, "B", "2026-10-15", "K5", 500, 0, null);
		assertEquals("3", eval("OPENMORECUSTOMER"));
	}
}
