/*
 * Drives FunctionMonitor.main with command-line flags and reads the result from its printed
 * output. The arithmetic functions take their operands as flags, PERIOD_OF steps back from a given
 * run date, and an unknown name is reported on stdout and stderr without a result.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.risk.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FunctionMonitorTest
{
	/**
	 * Runs the main on the test database with the given flags and returns what follows
	 * "evaluate result = ", or the whole output when no result was logged.
	 */
	private static String evaluate(String... flags) throws Exception
	{
		// Opens the test database before the main connects to it with the same URL and user root.
		TestDatabase.connect();
		String[] args = new String[flags.length + 4];
		System.arraycopy(new String[] {"-url", TestDatabase.URL, "-u", "root"}, 0, args, 0, 4);
		System.arraycopy(flags, 0, args, 4, flags.length);
		String out = TestDatabase.output(() -> FunctionMonitor.main(args));
		int index = out.indexOf("evaluate result = ");
		// 18 is the length of "evaluate result = ", so the substring starts right after it.
		return index < 0 ? out : out.substring(index + 18).trim();
	}

	@Test
	void strPrintsTheTrimmedText() throws Exception
	{
		// -str needs no database and prints the text with its quotes trimmed off.
		assertEquals("trims('10') = 10", TestDatabase.output(() -> FunctionMonitor.main(new String[] {"-str", "'10'"})).trim());
	}

	@Test
	void percentOf() throws Exception
	{
		// PERCENT_OF gives percent / 100 × amount with two decimals: 10 of 2500 is 250.00, and
		// 12.5 of 1000 is 125.00.
		assertEquals("250.00", evaluate("-fn", "PERCENT_OF", "-percent", "10", "-amount", "2500"));
		assertEquals("125.00", evaluate("-fn", "PERCENT_OF", "-percent", "12.5", "-amount", "1000"));
	}

	@Test
	void timesOf() throws Exception
	{
		// The lower-case name still matches, and 3 × 2500 gives 7500.
		assertEquals("7500", evaluate("-fn", "times_of", "-multiplier", "3", "-amount", "2500"));
	}

	@Test
	void periodOfMovesBackFromTheDate() throws Exception
	{
		// 2026-12-01 is a Tuesday; 2026-02-01 and 2024-12-01 are Sundays, so M and Y step back to Friday
		String[][] cases = {{"d", "10", "2026-11-22"}, {"D", "10", "2026-11-18"}, {"m", "10", "2026-02-01"},
			{"M", "10", "2026-01-30"}, {"y", "2", "2024-12-01"}, {"Y", "2", "2024-11-29"}};
		// d and D count the run date as the first day of the period, so d 10 goes nine calendar
		// days back and D 10 reaches the tenth weekday. m and y go back whole months or years, and
		// M and Y then step off the weekend.
		for (String[] c : cases)
			assertEquals(c[2], evaluate("-fn", "PERIOD_OF", "-pr", c[1], "-tm", c[0], "-date", "2026-12-01"), c[0]);
	}

	@Test
	void unknownNameHasNoStructure() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// stderr is redirected to a buffer to read the exception, and it is restored in finally.
		System.setErr(new PrintStream(buffer, true, "UTF-8"));
		String out;
		try
		{
			out = evaluate("-fn", "NO_SUCH_FN");
		}
		finally
		{
			System.setErr(err);
		}
		// stdout carries the error line and no result.
		assertTrue(out.contains("Error function monitor function : NO_SUCH_FN") && !out.contains("evaluate result"), out);
		assertTrue(buffer.toString("UTF-8").contains("MonitorException: NO_SUCH_FN structure not found"));
	}
}
