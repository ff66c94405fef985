/*
 * Checks JtradeMonitor on rows put into jtrade, with the run date 2024-03-15 and the jtrade and
 * card tables cleared before each test. Rows go in through insert, which fixes the market SET and
 * the customer and KYC types. They are read back in one of two ways. The first is the main's
 * printed output (run, main). The second is evaluate, which builds the monitor and RiskMonitor in
 * the main's order but sets no card, so the matching functions see every card's rows. Tests put
 * entries into vars to override the transientVar that evaluate builds, and evaluate sends the
 * matching pairs to match.log.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JtradeMonitor jobs on rows put into jtrade: collect and -o T through the main, the per-card
 * function groups through the main with -fn/-cid, the matching groups through a RiskMonitor built
 * as the main builds it, with no card filter on the collect, so the per-date files hold the
 * counterpart cards.
 */
public class JtradeMonitorTest
{
	private static final String DATE = "2024-03-15"; // a Friday; Period 10 D starts on 2024-03-04
	/**
	 * Column lists for deal rows and for confirm rows; insert pairs each list with one value per
	 * column.
	 */
	private static final String DEAL = "recno,cardid,transdate,referno,value,netvalue,costliness";
	private static final String CONFIRM = "recno,cardid,transdate,referno,confirmno,confirmtime,teamid,mktid";

	@TempDir
	Path dir;

	/**
	 * transientVar entries a test puts over those of evaluate (a null value takes one out).
	 */
	private final Map<String, Object> vars = new HashMap<>();

	@BeforeEach
	void clear() throws Exception
	{
		TestDatabase.clear("jtrade", "card");
	}

	private static void insert(String columns, Object... values) throws Exception
	{
		// For DEAL with seven values, the statement lists three fixed columns and then seven
		// placeholders, after the literals 'SET','1','01'.
		TestDatabase.update("insert into jtrade(xchgmkt,custtype,kyctype," + columns + ") values('SET','1','01'"
			+ ",?".repeat(values.length) + ")", values);
	}

	private String run(Path into, String... flags) throws Exception
	{
		// The flags are appended after the fixed -ms, -date and -dir arguments.
		String[] args = concat(new String[] {"-ms", "PRIVATE", "-date", DATE, "-dir", into.toString()}, flags);
		return TestDatabase.output(() -> JtradeMonitor.main(args));
	}

	private static String[] concat(String[] a, String... b)
	{
		// copyOf pads a with nulls up to the full length, and arraycopy then fills those slots
		// from b.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * The "evaluate result = ..." of the main run with -fn and -cid, or null when it printed none.
	 */
	private String main(String fn, String card, String... flags) throws Exception
	{
		// Only the first "evaluate result =" line is read, and it is trimmed, so a null result
		// comes back as the string "null".
		Matcher m = Pattern.compile("evaluate result = (.*)").matcher(run(dir, concat(new String[] {"-fn", fn, "-cid", card}, flags)));
		return m.find() ? m.group(1).trim() : null;
	}

	/**
	 * Evaluates as the main's -fn mode does (monitor settings from the flags, RiskMonitor obtain,
	 * reading, building, RiskPerson, transientVar, the main's default arguments, the log file of
	 * -log), but with no card set on the monitor, as a rule engine evaluating many cards uses it.
	 */
	private Object evaluate(String fn, String card, String... params) throws Exception
	{
		JtradeMonitor jm = new JtradeMonitor();
		jm.readArguments(new String[] {"-ms", "PRIVATE", "-date", DATE, "-dir", dir.toString()});
		// The connection belongs to the section read from -ms and is closed when evaluate returns,
		// so the result has to be computed inside the block.
		try (Connection connection = MonitorTable.getNewConnection(jm.getSection()))
		{
			jm.setLogFile(dir.resolve("match.log").toString());
			jm.setProperties(new HashMap());
			jm.setConnection(connection);
			jm.setCenterConnection(connection);
			jm.setGlobalConnection(connection);
			jm.parsingDates();
			RiskMonitor monitor = new RiskMonitor();
			monitor.obtain(jm);
			monitor.reading();
			monitor.building();
			// Default arguments: Period 10 of TimeID D, PeriodMins 15, VerifyDays 1 and MatchCount
			// 8.
			Map args = new HashMap();
			args.put("Period", "10");
			args.put("TimeID", "D");
			args.put("PeriodMins", "15");
			args.put("VerifyDays", "1");
			args.put("MatchCount", "8");
			// Each param is split at its first '=', so "MatchCount=2" replaces the default 8; a
			// param without '=' makes substring throw.
			for (String param : params)
				args.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
			Map transientVar = new HashMap();
			transientVar.put("properties", monitor.getProperties());
			transientVar.put("person", new RiskPerson(card));
			transientVar.put("xchgmkt", null);
			transientVar.put("kyctype", "");
			transientVar.put("RiskMonitor", monitor);
			// putAll runs last, so entries in vars override those set above.
			transientVar.putAll(vars);
			return jm.evaluate(new Function(fn), args, transientVar);
		}
	}

	private static List<String> lines(Path file) throws Exception
	{
		return Files.readAllLines(file);
	}

	/**
	 * Row 5 lies after the run date and row 6 lies before the -begin that the windowed run uses.
	 */
	private static void collectRows() throws Exception
	{
		insert(DEAL, 1, "A", "2024-03-11", "BU01", 100, 101, null);
		insert(DEAL, 2, "A", DATE, "SE01", 200, 198, 150);
		insert(DEAL, 3, "B", DATE, "BU02", 300, 303, null);
		insert(DEAL, 4, "C", "2024-03-13", "BU03", 400, 404, null);
		insert(DEAL, 5, "A", "2024-03-18", "BU04", 500, 505, null); // after the run date
		insert(DEAL, 6, "B", "2024-03-08", "BU05", 600, 606, null); // before -begin
	}

	@Test
	void collectWritesCardAndDateFilesInOneQueryAndInWindows() throws Exception
	{
		collectRows();
		String out = run(dir);
		// Cards A and B have a row on the run date, which makes two records.
		assertTrue(out.contains("Total records : 2"), out);
		// A's file holds rows 1 and 2 but not row 5; its second line is row 2, and confirmno is 0
		// because the row sets none.
		assertEquals(2, lines(dir.resolve("JTRADE.A")).size());
		assertTrue(lines(dir.resolve("JTRADE.A")).get(1).startsWith("cardid=A, xchgmkt=SET, kyctype=01, custtype=1, transdate=2024-03-15, referno=SE01, confirmno=0"));
		// B's lines come in date order, row 6 of 03-08 before row 3 of 03-15; each date file holds
		// that date's rows from every card.
		assertEquals(List.of("recno=6", "recno=3"), recnos(dir.resolve("JTRADE.B")));
		assertEquals(List.of("recno=2", "recno=3"), recnos(dir.resolve("JTRADE.2024-03-15")));
		assertEquals(List.of("recno=6"), recnos(dir.resolve("JTRADE.2024-03-08")));
		assertFalse(Files.exists(dir.resolve("JTRADE.2024-03-18")));

		// windows [03-11,03-12], [03-13,03-14], [03-15]: A's stream is opened again in the third,
		// C's in the second, which starts with the card the first ended with
		insert(DEAL, 7, "C", "2024-03-12", "BU06", 700, 707, null);
		Path windows = Files.createDirectory(dir.resolve("windows"));
		// Row 6 of 03-08 lies before -begin, so neither B's file nor a file for 03-08 carries it.
		out = run(windows, "-begin", "2024-03-11", "-days", "1");
		assertTrue(out.contains("Total records : 2"), out);
		assertEquals(List.of("recno=1", "recno=2"), recnos(windows.resolve("JTRADE.A")));
		assertEquals(List.of("recno=3"), recnos(windows.resolve("JTRADE.B")));
		// C's file keeps date order across the window boundary: row 7 of 03-12 comes from the
		// first window and row 4 of 03-13 from the second.
		assertEquals(List.of("recno=7", "recno=4"), recnos(windows.resolve("JTRADE.C")));
		assertEquals(List.of("recno=7"), recnos(windows.resolve("JTRADE.2024-03-12")));
		assertEquals(List.of("recno=2", "recno=3"), recnos(windows.resolve("JTRADE.2024-03-15")));
		assertEquals(List.of("recno=1"), recnos(windows.resolve("JTRADE.2024-03-11")));
		assertFalse(Files.exists(windows.resolve("JTRADE.2024-03-08")));
	}

	private static List<String> recnos(Path file) throws Exception
	{
		// Each line is cut down to its recno=N part; a line with no recno is kept whole.
		return lines(file).stream().map(l -> l.replaceAll(".*(recno=\\d+).*", "$1")).toList();
	}

	@Test
	void testOptionReadsBackTheCardFiles() throws Exception
	{
		collectRows();
		TestDatabase.update("insert into card(cardid) values ('A'),('Z')");
		run(dir);
		String out = run(dir, "-o", "T");
		// A's file has rows 1 and 2, so -o T finds two lines for A; Z has no file and B is not in
		// the card table.
		assertEquals(2, out.split("found : cardid=A, ", -1).length - 1, out);
		assertTrue(out.contains("key = A card = A equals = true"), out);
		assertFalse(out.contains("cardid=Z") || out.contains("cardid=B"), out);
	}

	@Test
	void amountsAndVolumes() throws Exception
	{
		insert(DEAL, 1, "A", DATE, "BU01", 100, 101, null);
		insert(DEAL, 2, "A", "2024-03-11", "BU02", 200, 202, null);
		insert(DEAL, 3, "A", "2024-03-01", "BU03", 1000, 1000, null); // before the period
		insert(DEAL, 4, "A", "2024-03-12", "SE01", 400, 397, null);
		insert(DEAL, 5, "A", "2024-03-13", "XX01", 5000, 4999, null);
		insert(DEAL, 6, "B", "2024-03-14", "BU04", 7000, 7000, null);
		// Period 10 D covers 03-04 to 03-15 and leaves out row 3; the buys add netvalue 101+202 =
		// 303 and value 100+200 = 300.
		assertEquals("303.0000", main("BUYAMT", "A"));
		assertEquals("300.0000", main("BUYVOLUME", "A"));
		// Only row 4 has an SE referno, giving netvalue 397 and value 400; row 5's XX01 counts
		// only under -pp SELL=XX, which gives 4999.
		assertEquals("397.0000", main("SELLAMT", "A"));
		assertEquals("400.0000", main("SELLVOLUME", "A"));
		// A period of 3 reaches back to 03-13, so only row 1 is left: 101.
		assertEquals("101.0000", main("BUYAMT", "A", "-pr", "Period=3"));
		assertEquals("101.0000", main("BUYAMT", "A", "-pr", "3"));
		// Every row has kyctype 01, so -kyc 02 matches nothing and prints null; B's only row is a
		// buy, so its SELLVOLUME is null too.
		assertEquals("null", main("BUYAMT", "A", "-kyc", "02"));
		assertEquals("4999.0000", main("SELLAMT", "A", "-pp", "SELL=XX"));
		assertEquals("null", main("SELLVOLUME", "B"));
	}

	@Test
	void sellLossesAndCapital() throws Exception
	{
		insert(DEAL, 1, "A", DATE, "SE01", 80, 79, 100);
		insert(DEAL, 2, "A", DATE, "SE02", 90, 88, 95);
		insert(DEAL, 3, "A", "2024-03-12", "SE03", 120, 118, 100);
		insert(DEAL, 4, "A", "2024-03-11", "SE04", 50, 49, 70);
		insert(DEAL, 5, "A", "2024-03-01", "SE05", 10, 10, 100); // before the period
		insert(DEAL, 6, "A", "2024-03-14", "SE06", 100, 99, 100); // loss on netvalue only
		insert(DEAL, 7, "A", "2024-03-13", "BU01", 10, 11, 100);
		// 45 is 20+5+20, the amount by which value falls short of costliness on rows 1, 2 and 4;
		// row 6's value equals its costliness.
		assertEquals("45.0000", main("SELOSSPERDAY", "A"));
		assertEquals("265.0000", main("CAPITALPERDAY", "A"));
		assertEquals("265.0000", main("CAPITALPERDAY", "A", "-kyc", "01"));
		assertEquals("null", main("CAPITALPERDAY", "A", "-kyc", "02"));
		// netvalue less costliness over the sells in the period: −21 −7 +18 −21 −1 = −32.
		assertEquals("-32.0000", main("COSTLOSSDAY", "A"));
		// Rows 1, 2, 4 and 6 lose on netvalue: four trades on three dates, 03-15, 03-11 and 03-14.
		assertEquals("4", main("COUNTLOSSTRX", "A"));
		assertEquals("3", main("COUNTLOSSDAY", "A"));
	}

	@Test
	void tradingDayCounts() throws Exception
	{
		insert(DEAL, 1, "A", DATE, "BU01", 1, 1, 1);
		insert(DEAL, 2, "A", DATE, "SE01", 1, 1, 1);
		insert(DEAL, 3, "A", "2024-03-14", "BU02", 1, 1, 1);
		insert(DEAL, 4, "A", "2024-03-13", "SE02", 1, 1, 1);
		insert(DEAL, 5, "A", "2024-03-12", "SE03", 1, 1, 1);
		insert(DEAL, 6, "A", "2024-03-11", "XX01", 1, 1, 1);
		insert(DEAL, 7, "A", "2024-03-01", "BU03", 1, 1, 1); // before the period
		insert(DEAL, 8, "B", "2024-03-08", "BU04", 1, 1, 1);
		// Row 6's XX01 still makes 03-11 a trading day, so 03-11 to 03-15 gives 5; the buy days
		// are 03-15 and 03-14, and the sell days 03-15, 03-13 and 03-12.
		assertEquals("5", main("COUNTTRADEDAY", "A"));
		assertEquals("2", main("COUNTBUYDAY", "A"));
		assertEquals("3", main("COUNTSELLDAY", "A"));
	}

	@Test
	void putThroughChecks() throws Exception
	{
		String columns = "recno,cardid,transdate,referno,putthrough,price,avgprice,netvalue,costliness";
		insert(columns, 1, "A", DATE, "SE01", "YES", 9, 10, 900, 1000);
		insert(columns, 2, "A", "2024-03-14", "SE02", "YES", 18, 20, 1900, 2000);
		insert(columns, 3, "A", "2024-03-13", "BU01", "YES", 12, 10, 1200, 1000);
		insert(columns, 4, "A", "2024-03-12", "SE03", "NO", 5, 10, 500, 1000);
		insert(columns, 5, "A", "2024-03-01", "SE04", "YES", 1, 10, 0, 1000); // before the period
		insert(columns, 6, "C", DATE, "SE05", "NO", 1, 10, 0, 1000);
		// A has putthrough YES rows in the period; C's only row is NO.
		assertEquals("true", main("PUTTHROUGH", "A"));
		assertEquals("false", main("PUTTHROUGH", "C"));
		// The result turns from true to false between -volume 199 and 200, and it is false with no
		// -volume.
		assertEquals("true", main("PTLOSSPERDAY", "A", "-volume", "199"));
		assertEquals("false", main("PTLOSSPERDAY", "A", "-volume", "200"));
		assertEquals("false", main("PTLOSSPERDAY", "A"));
		assertEquals("10.0000000000000000", main("PTPERCENTLOSS", "A"));
		// a rule engine's call with a card and no person
		vars.put("person", null);
		vars.put("card", "A");
		vars.put("xchgmkt", "SET");
		assertEquals(Boolean.TRUE, evaluate("PUTTHROUGH", "A"));
	}

	@Test
	void matchedConfirmTiming() throws Exception
	{
		insert(CONFIRM, 1, "A", DATE, "SE01", 11, "10:00:00", "T1", "M1");
		insert(CONFIRM, 2, "A", DATE, "SE02", 12, "10:05:00", "T1", "M1");
		insert(CONFIRM, 3, "A", DATE, "SE03", 13, "10:10:00", "T1", "M1");
		insert(CONFIRM, 4, "B", DATE, "BU01", 11, "10:00:00", "T1", "M1");
		insert(CONFIRM, 5, "B", DATE, "BU02", 12, "10:05:00", "T1", "M1");
		insert(CONFIRM, 6, "C", DATE, "BU03", 13, "10:10:00", "T2", "M1"); // another team
		// B's buys on confirms 11 and 12 carry the same times as A's sells, two pairs; PeriodMins
		// 4 turns the check false.
		assertEquals(Boolean.TRUE, evaluate("MATCHEDCONFIRM", "A", "MatchCount=2"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDCONFIRM", "A", "MatchCount=2", "PeriodMins=4"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDCONFIRMTEAM", "A", "MatchCount=2"));
		assertEquals(Boolean.TRUE, evaluate("MATCHEDCONFIRMTEAM", "A", "MatchCount=1"));
		// Each log line pairs a buy and a sell, each given as card, confirmno, confirmtime and
		// recno; here B's rows 4 and 5 pair with A's rows 1 and 2.
		assertEquals(List.of("buy={B,11,10:00:00,4},sell={A,11,10:00:00,1}", "buy={B,12,10:05:00,5},sell={A,12,10:05:00,2}"),
			lines(dir.resolve("match.log")));

		// with a market filter A's rows do not pair with themselves, and TEAM keeps to team T1
		vars.put("xchgmkt", "SET");
		assertEquals(Boolean.TRUE, evaluate("MATCHEDCONFIRM", "A", "MatchCount=2"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDCONFIRM", "A", "MatchCount=3"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDCONFIRMTEAM", "A", "MatchCount=2"));
		assertEquals(Boolean.TRUE, evaluate("MATCHEDCONFIRMTEAM", "A", "MatchCount=1"));
	}

	/**
	 * A sells on confirms 21 and 22; buys on them by A itself, by B of A's team T1, by C of A's
	 * trader M1, by D of neither and by E of T1.
	 */
	private static void matchedRows() throws Exception
	{
		// Sells are rows 1 and 2; every other row is a buy on confirm 21 or 22, and D, of T2 and
		// M3, shares neither team nor trader with A.
		insert(CONFIRM, 1, "A", DATE, "SE01", 21, "10:00:00", "T1", "M1");
		insert(CONFIRM, 2, "A", DATE, "SE02", 22, "10:01:00", "T1", "M1");
		insert(CONFIRM, 3, "A", DATE, "BU01", 21, "10:00:00", "T1", "M1");
		insert(CONFIRM, 4, "B", DATE, "BU02", 22, "10:01:00", "T1", "M2");
		insert(CONFIRM, 5, "C", DATE, "BU03", 22, "10:01:00", "T2", "M1");
		insert(CONFIRM, 6, "D", DATE, "BU04", 22, "10:01:00", "T2", "M3");
		insert(CONFIRM, 7, "E", DATE, "BU05", 21, "10:00:00", "T1", "M9");
	}

	@Test
	void dealConfirmChecks() throws Exception
	{
		matchedRows();
		// On A's confirms, A's own buy alone gives one card match; team T1 adds B and E for three;
		// trader M1 adds C for two.
		assertEquals(Boolean.TRUE, evaluate("DEALCONFIRMINCARD", "A", "MatchCount=1"));
		assertEquals(Boolean.FALSE, evaluate("DEALCONFIRMINCARD", "A", "MatchCount=2"));
		assertEquals(Boolean.TRUE, evaluate("DEALCONFIRMINTEAM", "A", "MatchCount=3"));
		assertEquals(Boolean.FALSE, evaluate("DEALCONFIRMINTEAM", "A", "MatchCount=4"));
		assertEquals(Boolean.TRUE, evaluate("DEALCONFIRMINTRADER", "A", "MatchCount=2"));
		assertEquals(Boolean.FALSE, evaluate("DEALCONFIRMINTRADER", "A", "MatchCount=3"));
	}

	@Test
	void matchedCounts() throws Exception
	{
		matchedRows();
		assertEquals("1", evaluate("CARDMATCHEDCOUNT", "A").toString());
		assertEquals("3", evaluate("TEAMMATCHEDCOUNT", "A").toString());
		assertEquals("2", evaluate("TRADERMATCHEDCOUNT", "A").toString());
		// D sells nothing, so its team count is 0.
		assertEquals("0", evaluate("TEAMMATCHEDCOUNT", "D").toString());

		// one more pair of A on 2024-03-14: the counts over two days add both dates
		insert(CONFIRM, 8, "A", "2024-03-14", "SE03", 23, "10:00:00", "T1", "M1");
		insert(CONFIRM, 9, "A", "2024-03-14", "BU06", 23, "10:00:00", "T1", "M1");
		// VerifyDays 2 reaches 03-14, where A's rows 8 and 9 pair on confirm 23 and add one to
		// each count.
		assertEquals("2", evaluate("CARDMATCHEDCOUNT", "A", "VerifyDays=2").toString());
		assertEquals("4", evaluate("TEAMMATCHEDCOUNT", "A", "VerifyDays=2").toString());
		assertEquals("3", evaluate("TRADERMATCHEDCOUNT", "A", "VerifyDays=2").toString());
	}

	@Test
	void matchedCountComparisons() throws Exception
	{
		matchedRows();
		// With Operator=GE, the card count of 1 passes -match 1 and fails -match 2, as the team
		// count of 3 and the trader count of 2 do below.
		assertEquals("true", main("MATCHEDCARDCOUNT", "A", "-pr", "Operator=GE", "-match", "1"));
		assertEquals("false", main("MATCHEDCARDCOUNT", "A", "-pr", "Operator=GE", "-match", "2"));
		assertEquals(Boolean.TRUE, evaluate("MATCHEDTEAMCOUNT", "A", "Operator=GE", "MatchCount=3"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDTEAMCOUNT", "A", "Operator=GE", "MatchCount=4"));
		assertEquals(Boolean.TRUE, evaluate("MATCHEDTRADERCOUNT", "A", "Operator=GE", "MatchCount=2"));
		assertEquals(Boolean.FALSE, evaluate("MATCHEDTRADERCOUNT", "A", "Operator=GE", "MatchCount=3"));
	}
}
