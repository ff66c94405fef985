package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JstockMonitor run as users run it, on the run date 2024-03-10 (Period 10, TimeID D: from
 * 2024-02-27). Row n has value 2^(n-1), so each total names the rows it counted.
 */
class JstockMonitorTest
{
	static final String DATE = "2024-03-10";

	// recno referno outcardid incardid date innationcode outnationcode xchgmkt,transferername
	static final String[] ROWS = {
		"1 TI01 C2 C1 03-05 TH US TFX,Mr Far Away",
		"2 TC02 C3 C1 03-10 TH MY SET,Three Card",
		"3 DE03 C2 C1 02-01 TH JP SET,Mr Far Away",
		"4 BU04 C2 C1 03-06 TH US SET,",
		"5 TI05 C2 C1 03-11 TH US SET,",
		"6 TC06 C1 C1 03-07 TH TH SET,",
		"7 TI07 C2 C1 03-08 TH - SET,Own Self",
		"8 TI08 C2 C1 03-09 TH TH SET,Mr Rel Ative",
		"9 TI09 C2 C1 03-09 TH TH SET,RelAtive",
		"10 DE10 C2 C1 03-09 TH TH SET,Mr Own Self",
		"11 TI11 C2 C1 03-09 TH TH SET,MrRel Ative",
		"12 TO12 C1 C2 03-08 SG TH SET,Mr Far Away",
		"13 TC13 C1 C3 03-09 MY TH SET,Mr Own Self",
		"14 WD14 C1 C2 02-01 SG TH SET,",
		"15 TO15 C1 C2 03-07 TH TH SET,Own Self",
		"16 TO16 C1 C2 03-08 TH TH SET,Mr Rel Ative",
		"17 TO17 C1 C2 03-08 TH TH SET,RelAtive",
		"18 DE18 C1 C2 03-08 US TH SET,",
		"19 TO19 C1 C2 03-08 TH TH SET,MrRel Ative",
		"20 TI20 C0 C7 02-25 TH TH SET,",
		"21 TI21 C8 C0 02-27 TH TH SET,",
	};

	@BeforeAll
	static void rows() throws Exception
	{
		TestDatabase.clear("jstock", "tcust", "tcustpsn", "card");
		for (String row : ROWS)
		{
			String[] r = row.split(",", 2), a = r[0].split(" ");
			TestDatabase.update("insert into jstock(recno,value,referno,outcardid,outcustcode,incardid,incustcode,transdate,"
				+ "innationcode,outnationcode,xchgmkt,transferername) values (?,?,?,?,?,?,?,?,?,?,?,?)", Integer.valueOf(a[0]),
				Long.valueOf(1L << (Integer.parseInt(a[0]) - 1)), a[1], a[2], "K" + a[2], a[3], "K" + a[3], "2024-" + a[4], a[5],
				"-".equals(a[6]) ? null : a[6], a[7], r[1]);
		}
		TestDatabase.update("insert into tcust(cardid,ttitle,tname,tsurname) values ('C1','Mr','Own','Self'),('C3','Mr','Three','Card')");
		TestDatabase.update("insert into tcustpsn(cardid,psncardid,persontype,ttitle,tname,tsurname) values "
			+ "('C1','P1','B','Mr','Rel','Ative'),('C1','P2','X','Mr','Far','Away')");
		TestDatabase.update("insert into card(cardid) values ('C1'),('C9')");
	}

	static String run(Path dir, String... flags) throws Exception
	{
		List<String> args = new ArrayList<>(Arrays.asList("-ms", "PRIVATE", "-date", DATE, "-dir", dir.toString()));
		args.addAll(Arrays.asList(flags));
		return TestDatabase.output(() -> JstockMonitor.main(args.toArray(new String[0])));
	}

	static String result(Path dir, String fn, String... flags) throws Exception
	{
		List<String> args = new ArrayList<>(Arrays.asList("-fn", fn, "-cid", "C1"));
		args.addAll(Arrays.asList(flags));
		Matcher m = Pattern.compile("evaluate result = (\\S+)").matcher(run(dir, args.toArray(new String[0])));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The recnos written to JSTOCK.key, ascending.
	 */
	static String recnos(Path dir, String key) throws Exception
	{
		TreeSet<Integer> set = new TreeSet<>();
		Matcher m = Pattern.compile("recno=(\\d+)").matcher(Files.readString(dir.resolve("JSTOCK." + key)));
		while (m.find())
			set.add(Integer.valueOf(m.group(1)));
		return set.toString();
	}

	@Test
	void collectWritesInAndOutFilesInOneQueryAndInWindows(@TempDir Path one, @TempDir Path windowed) throws Exception
	{
		// Cards with a row on the run date: C1 (in) and C3 (out) of row 2; row 5 lies after it.
		assertTrue(run(one).contains("Total records : 2"));
		assertEquals("[1, 2, 3, 4, 6, 7, 8, 9, 10, 11]", recnos(one, "in_C1"));
		assertEquals("[6, 12, 13, 14, 15, 16, 17, 18, 19]", recnos(one, "out_C1"));
		assertEquals("[2]", recnos(one, "out_C3"));
		assertTrue(Files.readString(one.resolve("JSTOCK.in_C3")).contains("incustcode=KC3, outcustcode=KC1"));

		// Windows of 3 days from 03-01: rows 3 and 14 (02-01) fall before the beginning.
		assertTrue(run(windowed, "-begin", "2024-03-01", "-days", "3").contains("Total records : 2"));
		assertEquals("[1, 2, 4, 6, 7, 8, 9, 10, 11]", recnos(windowed, "in_C1"));
		assertEquals("[6, 12, 13, 15, 16, 17, 18, 19]", recnos(windowed, "out_C1"));
		assertTrue(Files.readString(windowed.resolve("JSTOCK.in_C3")).contains("incustcode=KC3, outcustcode=KC1"));
		// C0, the last outbound card of 02-25 .. 02-26, is the first inbound card of the next window
		run(windowed, "-begin", "2024-02-25", "-days", "1");
		assertEquals("[21]", recnos(windowed, "in_C0"));
		assertEquals("[20]", recnos(windowed, "out_C0"));
	}

	@Test
	void testOptionReadsTheInFileOfEachCardOfTheCardTable(@TempDir Path dir) throws Exception
	{
		run(dir);
		String out = run(dir, "-o", "T");
		// C1's ten in_ rows are found; C9 has no file and is skipped.
		assertEquals(10, out.split("found : incardid=C1,", -1).length - 1);
		assertEquals(10, out.split("found : ", -1).length - 1);
	}

	@Test
	void stockValues(@TempDir Path dir) throws Exception
	{
		// INSTOCKVAL: TI,TC,DE of in_C1 in the period; row 3 is too early, row 4 is BU.
		assertEquals("2019.0000", result(dir, "INSTOCKVAL"));
		// -mkt SET leaves out row 1 (TFX).
		assertEquals("2018.0000", result(dir, "INSTOCKVAL", "-mkt", "SET"));
		// OUTSTOCKVAL: TO,TC,WD of out_C1; row 14 is too early, row 18 is DE.
		assertEquals("383008.0000", result(dir, "OUTSTOCKVAL"));
		// TCSTOCKVAL: TC rows both ways with another card: 2 (in) and 13 (out), not 6 (C1 to C1).
		assertEquals("4098.0000", result(dir, "TCSTOCKVAL"));
	}

	static MonitorTable prepared(MonitorTable m, Path dir, Connection c)
	{
		m.readArguments(new String[] { "-ms", "PRIVATE", "-date", DATE, "-dir", dir.toString() });
		m.setProperties(new HashMap());
		m.setConnection(c);
		m.setCenterConnection(c);
		m.setGlobalConnection(c);
		m.parsingDates();
		return m;
	}

	@Test
	void transfersWithOtherPersonsOrBrokersLeaveOutTheCustomerAndRelatedPersons(@TempDir Path dir) throws Exception
	{
		Connection c = MonitorTable.getNewConnection("PRIVATE");
		JstockMonitor jm = (JstockMonitor)prepared(new JstockMonitor(), dir, c);
		jm.setCardid("C1");
		TcustMonitor tcust = (TcustMonitor)prepared(new TcustMonitor(), dir, c);
		TcustpsnMonitor tcustpsn = (TcustpsnMonitor)prepared(new TcustpsnMonitor(), dir, c);
		RiskMonitor monitor = new RiskMonitor();
		monitor.obtain(jm);
		monitor.obtain(tcust);
		monitor.obtain(tcustpsn);
		monitor.reading();
		monitor.building();
		Map transientVar = new HashMap();
		transientVar.put("properties", monitor.getProperties());
		transientVar.put("person", new RiskPerson("C1"));
		transientVar.put("RiskMonitor", monitor);
		tcust.collect(c, c, c, transientVar);
		tcustpsn.collect(c, c, c, transientVar);
		Map args = new HashMap();
		args.put("Period", "10");
		args.put("TimeID", "D");
		String[][] expected = {
			// "Mr Rel Ative"/"MrRel Ative" (person of type B) and "Mr Own Self" (customer) are left out
			{ "INSTOCKFRMOTH", "355.0000" }, { "OUTSTOCKTOOTH", "84000.0000" },
			// only "Mr Rel Ative" and "Mr Own Self": rows 11 and 19 count
			{ "TISTOCKFRMOTH", "1379.0000" }, { "TOSTOCKTOOTH", "346144.0000" },
			// TI or TO only; "RelAtive" and "Own Self" are left out
			{ "TISTOCKFRMBRK", "1153.0000" }, { "TOSTOCKTOBRK", "296960.0000" },
			// the counterparty's name: row 2 from C3 by "Three Card" is left out
			{ "TCSTOCKVAL", "4096.0000" } };
		for (String[] e : expected)
			assertEquals(e[1], String.valueOf(jm.evaluate(new Function(e[0]), args, transientVar)), e[0]);
		c.close();
	}

	@Test
	void foreignTransfers(@TempDir Path dir) throws Exception
	{
		// both nation codes present and different: rows 1, 2 in (not 7: no out code; not 4: BU)
		assertEquals("3.0000", result(dir, "TISTOCKFRMFGN"));
		// rows 12, 13 out (not 18: DE; not 14: too early)
		assertEquals("6144.0000", result(dir, "TOSTOCKTOFGN"));
	}
}
