/*
 * Runs the customer and KYC monitors against rows inserted before each test, both through their
 * mains with one common argument set and as monitors obtained by a single RiskMonitor. Each test
 * clears and refills the same tables, so tests do not depend on their order. One JDBC connection
 * is opened lazily by build, shared as every monitor's main, center and global connection, and
 * closed after each test. Evaluations receive a map with the properties, a fresh RiskPerson and
 * the RiskMonitor, and the tests check both the returned value and what the evaluation recorded on
 * that person.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.parse.Expression;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;
import com.fs.dev.risk.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The customer and KYC monitors (MkycMonitor, TcustMonitor, TcustpsnMonitor, TcustinfoMonitor,
 * TCustomerMonitor) run as users run them, on rows of mkyc, tcust, tcustpsn, tcustinfo, taccstatus
 * and tct.
 */
public class CustomerMonitorTest
{
	@TempDir
	Path dir;
	Connection conn;

	@BeforeEach
	void rows() throws Exception
	{
		// card is cleared as well, because the card-table tests insert into it.
		TestDatabase.clear("mkyc", "tcust", "tcustpsn", "tcustinfo", "taccstatus", "tct", "card");
		String mkyc = "mkyc(cardid,kycstatus,kyctype,launderflag,avoidfaceflag)";
		// The flag values differ on purpose: in mkycFlagFunctions, 1 and T count as set while Y, 0
		// and null do not, and C3 with kycstatus 90 counts as not set even with LAUNDERFLAG 1.
		insert(mkyc, "C1", "00", "01", "1", "T");
		insert(mkyc, "C2", "00", "03", "T", "0");
		insert(mkyc, "C3", "90", "01", "1", "1");
		insert(mkyc, "C4", "00", "02", "Y", null);
		// C1 has two tcust rows, yet getListResults returns one entry for it; C5 has no mkyc row,
		// so it drops out whenever the MKYC card list is used.
		insert("tcust", "C1", "K1", "B1", "01", "M1", "Mr", "Ann", "Lee");
		insert("tcust", "C1", "K2", "B1", "01", "M1", "Mr", "Ann", "Lee");
		insert("tcust", "C2", "K3", "B2", "02", "M2", "Ms", "Bo", "Kim");
		insert("tcust", "C5", "K5", "B5", "01", "M5", "Mr", "Cy", "Ng");
		// NOTRELATED holds for C1, which has a B row, and for C4, which has a C row, but not for
		// C2, whose only row is A.
		insert("tcustpsn", "C1", "P1", "B", "Mr", "Dan", "Oh");
		insert("tcustpsn", "C1", "P2", "A", "Ms", "Eve", "Oh");
		insert("tcustpsn", "C2", "P3", "A", "Mr", "Fa", "Li");
		insert("tcustpsn", "C4", "P4", "C", "Mr", "Gu", "Wu");
		insert("tcustinfo", "C1", "G1", "S1", "CT1", "OC1", "TH", "PC1", "IT1", "CL1", "CO1");
		insert("tcustinfo", "C2", "G2", "S2", "CT2", "OC2", "US", "PC2", "IT2", "CL2", "CO2");
		insert("tcustinfo", "C3", "G3", "S3", "CT3", "OC3", "JP", "PC3", "IT3", "CL3", "CO3");
		// C3 has no taccstatus row, so its tcustinfo row is not collected.
		insert("taccstatus", "C1", "A");
		insert("taccstatus", "C2", "C");
		// C1 has three tct rows but only two distinct customer codes, which CUSTOMERCOUNT reports
		// as 2.
		insert("tct", "C1", "K1", "CUST1", "B1");
		insert("tct", "C1", "K2", "CUST2", "B1");
		insert("tct", "C1", "K3", "CUST1", "B2");
		insert("tct", "C2", "K4", "CUST9", "B1");
	}

	@AfterEach
	void close() throws Exception
	{
		if (conn != null)
			conn.close();
	}

	/**
	 * Builds one insert with a ? placeholder per value, and table may carry a column list. values
	 * must not be empty, because repeat would get -1 and throw.
	 */
	static void insert(String table, Object... values) throws Exception
	{
		TestDatabase.update("insert into " + table + " values (?" + ",?".repeat(values.length - 1) + ")", values);
	}

	String[] args(String... flags)
	{
		// Every run uses the same three connection names, run date and output directory, so each
		// card file lands in the temporary directory and file() can read it back.
		String[] common = { "-ms", "PRIVATE", "-cs", "CENTER", "-gs", "GLOBAL", "-date", "2026-12-01", "-dir", dir.toString() };
		String[] all = Arrays.copyOf(common, common.length + flags.length);
		System.arraycopy(flags, 0, all, common.length, flags.length);
		return all;
	}

	String file(String name) throws Exception
	{
		Path path = dir.resolve(name);
		// Null means the monitor wrote no file under that name, which the tests use to see which
		// cards were left out.
		return Files.exists(path) ? new String(Files.readAllBytes(path), "UTF-8") : null;
	}

	/**
	 * The monitors set up as their mains do, obtained, read and built by one RiskMonitor.
	 */
	RiskMonitor build(Map props, JournalMonitor... monitors) throws Exception
	{
		if (conn == null)
			conn = TestDatabase.connect();
		RiskMonitor risk = new RiskMonitor();
		for (JournalMonitor m : monitors)
		{
			// The steps follow the order the mains use: arguments, properties, connections, dates,
			// then obtain. reading and building run only once, after every monitor has been
			// obtained.
			m.readArguments(args());
			// A null props becomes an empty map, so each monitor receives a map.
			m.setProperties(props == null ? new HashMap() : props);
			m.setConnection(conn);
			m.setCenterConnection(conn);
			m.setGlobalConnection(conn);
			m.parsingDates();
			risk.obtain(m);
		}
		risk.reading();
		risk.building();
		return risk;
	}

	/**
	 * Runs the job with system property mkyc.dbcard set (card collection into the card table).
	 */
	static void dbcard(TestDatabase.Job job) throws Exception
	{
		// The property is set with an empty value and cleared in finally, so later runs collect
		// into the cards file again.
		System.setProperty("mkyc.dbcard", "");
		try
		{
			job.run();
		}
		finally
		{
			System.clearProperty("mkyc.dbcard");
		}
	}

	static Map vars(RiskMonitor risk, String card)
	{
		// These are the three entries the monitors read from the evaluation variables, and the new
		// RiskPerson for the card collects the references and values that evaluations record.
		Map vars = new HashMap();
		vars.put("properties", risk.getProperties());
		vars.put("person", new RiskPerson(card));
		vars.put("RiskMonitor", risk);
		return vars;
	}

	static RiskPerson person(Map vars)
	{
		return (RiskPerson)vars.get("person");
	}

	@Test
	void mkycCollectWritesCardFiles() throws Exception
	{
		String out = TestDatabase.output(() -> MkycMonitor.main(args()));
		// Of the four mkyc rows, three are collected, because kycstatus 90 keeps C3 out.
		assertTrue(out.contains("Total records : 3"), out);
		assertTrue(file("MKYC.C1").contains("LAUNDERFLAG=1"));
		assertTrue(file("MKYC.C1").contains("KYCTYPE=01"));
		assertTrue(file("MKYC.C2").contains("AVOIDFACEFLAG=0"));
		assertNotNull(file("MKYC.C4"));
		assertNull(file("MKYC.C3"), "kycstatus 90 is left out");
	}

	@Test
	void mkycCardCollectionToCardsFile() throws Exception
	{
		// With -o C, only card ids are collected, and -max 2 stops after the first two cards.
		assertTrue(TestDatabase.output(() -> MkycMonitor.main(args("-o", "C", "-max", "2"))).contains("[C1, C2]"));
		assertEquals("C1\nC2\n", file("MKYC.cards"));
		// a positive shift keeps the file, skips the first row and the cards already in it
		assertTrue(TestDatabase.output(() -> MkycMonitor.main(args("-o", "C", "-shift", "1"))).contains("Total records : 1"));
		// The shifted run adds only C4: C1 is the skipped first row, C2 is already in the file,
		// and C3 is never collected.
		assertEquals("C1\nC2\nC4\n", file("MKYC.cards"));
		// -clear with the same shift empties the file first, so only the cards after the first row
		// remain: C2 and C4.
		MkycMonitor.main(args("-o", "C", "-shift", "1", "-clear"));
		assertEquals("C2\nC4\n", file("MKYC.cards"));
	}

	@Test
	void mkycCardCollectionToCardTable() throws Exception
	{
		insert("card", "OLD");
		String sql = "select group_concat(cardid order by cardid) from card";
		// With mkyc.dbcard set, cards go into the card table and the existing OLD row is gone,
		// leaving only C1 after -max 1.
		dbcard(() -> MkycMonitor.main(args("-o", "C", "-max", "1")));
		assertEquals("C1", TestDatabase.value(sql));
		// A positive shift keeps the table rows and adds the remaining cards, and in this mode no
		// cards file is written.
		dbcard(() -> MkycMonitor.main(args("-o", "C", "-shift", "1")));
		assertEquals("C1,C2,C4", TestDatabase.value(sql));
		assertNull(file("MKYC.cards"));
	}

	@Test
	void mkycFlagFunctions() throws Exception
	{
		MkycMonitor mkyc = new MkycMonitor();
		RiskMonitor risk = build(null, mkyc);
		String[][] cases = { { "LAUNDERFLAG", "C1", "true" }, { "LAUNDERFLAG", "C2", "true" }, { "LAUNDERFLAG", "C4", "false" },
			{ "LAUNDERFLAG", "C3", "false" }, { "AVOIDFACEFLAG", "C1", "true" }, { "AVOIDFACEFLAG", "C2", "false" },
			{ "AVOIDFACEFLAG", "C4", "false" }, { "ASKNOSTR", "C1", "false" } };
		for (String[] c : cases)
		{
			Map vars = vars(risk, c[1]);
			// Each case is checked twice, once through the returned Boolean and once through
			// whether a reference under the function name was recorded on the person; a false
			// result records none.
			assertEquals(Boolean.valueOf(c[2]), mkyc.evaluate(new Function(c[0]), new HashMap(), vars), c[0] + " " + c[1]);
			assertEquals(Boolean.valueOf(c[2]), person(vars).getReference(c[0]) != null, c[0] + " " + c[1]);
		}
	}

	@Test
	void mkycPersonTypeAgainstProperty() throws Exception
	{
		MkycMonitor mkyc = new MkycMonitor();
		RiskMonitor risk = build(null, mkyc);
		// Without a PERSONTYPE property, C1 (kyctype 01) passes PERSONTYPE, C4 (02) passes
		// KYCTYPE, and C2 (03) fails PERSONTYPE.
		assertEquals(Boolean.TRUE, mkyc.evaluate(new Function("PERSONTYPE"), null, vars(risk, "C1")));
		assertEquals(Boolean.TRUE, mkyc.evaluate(new Function("KYCTYPE"), null, vars(risk, "C4")));
		assertEquals(Boolean.FALSE, mkyc.evaluate(new Function("PERSONTYPE"), null, vars(risk, "C2")));
		Map vars = vars(risk, "C2");
		Expression exp = new Expression(null, false);
		// A filter for PERSONTYPE on the expression under "expression" supplies kyctype 03, so C2
		// now passes.
		exp.setFilter("PERSONTYPE", Map.of("kyctype", "03"));
		vars.put("expression", exp);
		assertEquals(Boolean.TRUE, mkyc.evaluate(new Function("PERSONTYPE"), null, vars));
		// With the property set to 03, the outcome reverses: C2 passes, C1 fails, and C6, inserted
		// with a null kyctype, fails as well.
		Map props = new HashMap();
		props.put("PERSONTYPE", "03");
		insert("mkyc(cardid,kycstatus,kyctype)", "C6", "00", null);
		mkyc = new MkycMonitor();
		risk = build(props, mkyc);
		assertEquals(Boolean.TRUE, mkyc.evaluate(new Function("KYCTYPE"), null, vars(risk, "C2")));
		assertEquals(Boolean.FALSE, mkyc.evaluate(new Function("PERSONTYPE"), null, vars(risk, "C1")));
		assertEquals(Boolean.FALSE, mkyc.evaluate(new Function("PERSONTYPE"), null, vars(risk, "C6")));
	}

	@Test
	void mkycNegatedParentKeepsReference() throws Exception
	{
		MkycMonitor mkyc = new MkycMonitor();
		RiskMonitor risk = build(null, mkyc);
		for (String fn : new String[] { "LAUNDERFLAG", "PERSONTYPE" })
		{
			String card = fn.equals("LAUNDERFLAG") ? "C4" : "C2";
			Map vars = vars(risk, card);
			// A negated expression two levels above the evaluated one makes the false result still
			// leave a reference under the function name.
			vars.put("evaluate", new Expression(new Expression(new Expression(null, true), false), false));
			assertEquals(Boolean.FALSE, mkyc.evaluate(new Function(fn), null, vars));
			assertNotNull(person(vars).getReference(fn), fn);
			// only the enclosing expressions count, not the evaluated one itself
			vars = vars(risk, card);
			// Here only the evaluated expression itself is negated, so the false result records
			// nothing.
			vars.put("evaluate", new Expression(new Expression(null, false), true));
			assertEquals(Boolean.FALSE, mkyc.evaluate(new Function(fn), null, vars));
			assertNull(person(vars).getReference(fn), fn);
		}
	}

	@Test
	void tcustModes() throws Exception
	{
		// Each card with a tcust row is collected once, in order, even though C1 has two rows.
		assertTrue(TestDatabase.output(() -> TcustMonitor.main(args("-o", "C"))).contains("[C1, C2, C5]"));
		// the MKYC cards go to the card table, as the inner MkycMonitor writes its cards file in the current directory
		String[] out = new String[1];
		// out is an array so that the lambda can store the captured output, since a lambda may
		// only capture effectively final locals.
		dbcard(() -> out[0] = TestDatabase.output(() -> TcustMonitor.main(args("-o", "C", "-mkyc"))));
		assertTrue(out[0].contains("card list : [C1, C2, C4]"), out[0]);
		// With -mkyc, the tcust collection keeps only cards in the MKYC list, so C5 drops out of
		// the two records.
		assertTrue(out[0].contains("Total records : 2\n[C1, C2]"), out[0]);
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// stderr is redirected to a buffer so the exception text can be checked, and it is
		// restored in finally.
		System.setErr(new PrintStream(buffer, true, "UTF-8"));
		try
		{
			// An unsupported function name reports a MonitorException on stderr and prints no
			// evaluate result.
			assertFalse(TestDatabase.output(() -> TcustMonitor.main(args("-fn", "X", "-cid", "C1"))).contains("evaluate result"));
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(buffer.toString("UTF-8").contains("MonitorException: X function not supported on TcustMonitor"));
	}

	@Test
	void riskMonitorHandsListsByName() throws Exception
	{
		MkycMonitor mkyc = new MkycMonitor();
		TcustMonitor tcust = new TcustMonitor();
		TcustpsnMonitor psn = new TcustpsnMonitor();
		RiskMonitor risk = build(null, mkyc, tcust, psn);
		Map vars = vars(risk, "C1");
		// mkyc collects first so that its card list is in place for the two monitors that read it.
		mkyc.collect(conn, conn, conn, vars);
		// both take the MKYC card list through the RiskMonitor: C5 has no MKYC row
		assertEquals(Arrays.asList("C1", "C2"), List.copyOf(tcust.collect(conn, conn, conn, vars)));
		assertEquals(Arrays.asList("C1", "C2", "C4"), List.copyOf(psn.collect(conn, conn, conn, vars)));
		assertSame(tcust, risk.getMonitorByName("TcustMonitor"));
		assertSame(psn, risk.getMonitorByName("TcustpsnMonitor"));
		// Monitors are found by class name and give per-card lists: C1's two tcust rows yield one
		// entry whose custcode is empty, and C5 has no list at all.
		List names = ((ListResultInterface)risk.getMonitorByName("TcustMonitor")).getListResults("C1");
		assertEquals(1, names.size());
		assertEquals("Ann", ((TcustContent)names.get(0)).tname);
		assertEquals("", ((TcustContent)names.get(0)).custcode);
		assertNull(((ListResultInterface)risk.getMonitorByName("TcustMonitor")).getListResults("C5"));
		List persons = ((ListResultInterface)risk.getMonitorByName("TcustpsnMonitor")).getListResults("C1");
		// C1's rows come back in the order P1 then P2, so the B row is first and the A row second.
		assertEquals("B", ((TcustpsnContent)persons.get(0)).persontype);
		assertEquals("Eve", ((TcustpsnContent)persons.get(1)).tname);
	}

	@Test
	void tcustpsnCollectAndNotRelated() throws Exception
	{
		String out = TestDatabase.output(() -> TcustpsnMonitor.main(args("-o", "C")));
		assertTrue(out.contains("Total records : 3\n[C1, C2, C4]"), out);
		TcustpsnMonitor psn = new TcustpsnMonitor();
		RiskMonitor risk = build(null, psn);
		// C9 has no tcustpsn row and counts as false, like C2.
		String[][] cases = { { "C1", "true" }, { "C4", "true" }, { "C2", "false" }, { "C9", "false" } };
		for (String[] c : cases)
		{
			Map vars = vars(risk, c[0]);
			assertEquals(Boolean.valueOf(c[1]), psn.evaluate(new Function("NOTRELATED"), null, vars), c[0]);
			assertEquals(Boolean.valueOf(c[1]), person(vars).getReference("NOTRELATED") != null, c[0]);
		}
		// -max 1 keeps every row of the one card it counts
		TcustpsnMonitor first = new TcustpsnMonitor();
		RiskMonitor one = build(null, first);
		first.setMaxRecord(1);
		first.collect(conn, conn, conn, vars(one, "C1"));
		assertEquals(2, first.getListResults("C1").size());
	}

	@Test
	void tcustinfoCollectAndAttributes() throws Exception
	{
		// Only C1 and C2 have taccstatus rows, so two of the three tcustinfo rows are collected,
		// each into its own file with ACCTSTATUS added.
		assertTrue(TestDatabase.output(() -> TcustinfoMonitor.main(args())).contains("Total records : 2"));
		assertTrue(file("TCUSTINFO.C1").contains("ACCTSTATUS=A"));
		assertTrue(file("TCUSTINFO.C2").contains("NATIONCODE=US"));
		assertNull(file("TCUSTINFO.C3"), "no taccstatus row");
		TcustinfoMonitor info = new TcustinfoMonitor();
		RiskMonitor risk = build(null, info);
		// The Verifier values differ in case from the stored ones (g1 against G1, th against TH, a
		// against A), so the match ignores case; each holds for C1 and fails for C2.
		String[][] verifiers = { { "CUSTGRP", "g1" }, { "SUBTYPE", "S1" }, { "CARDIDTYPE", "ct1" }, { "OCCPCODE", "OC1" }, { "NATIONCODE", "th" },
			{ "PERSONCODE", "PC1" }, { "INSTITUTETYPE", "IT1" }, { "CLIENTTYPE", "cl1" }, { "CORPCODE", "CO1" }, { "ACCTSTATUS", "a" } };
		for (String[] v : verifiers)
		{
			Map args = new HashMap();
			args.put("Verifier", v[1]);
			assertEquals(Boolean.TRUE, info.evaluate(new Function(v[0]), args, vars(risk, "C1")), v[0]);
			assertEquals(Boolean.FALSE, info.evaluate(new Function(v[0]), args, vars(risk, "C2")), v[0]);
		}
		// Without a Verifier argument, the function throws instead of returning false.
		MonitorException e = assertThrows(MonitorException.class, () -> info.evaluate(new Function("CUSTGRP"), new HashMap(), vars(risk, "C1")));
		assertTrue(e.getMessage().contains("parameter name could not be found"));
	}

	@Test
	void tcustomerCollectAndCount() throws Exception
	{
		// collect writes the files but puts no card into records, as written
		assertTrue(TestDatabase.output(() -> TCustomerMonitor.main(args())).contains("Total records : 0"));
		// C1's three tct rows are written as three lines of its file.
		assertEquals(3, file("TCT.C1").split("\n").length);
		assertTrue(file("TCT.C2").contains("customer=CUST9"));
		TCustomerMonitor tct = new TCustomerMonitor();
		RiskMonitor risk = build(null, tct);
		Map vars = vars(risk, "C1");
		// C1 has CUST1 twice plus CUST2, so CUSTOMERCOUNT gives 2 and also stores it on the
		// person. C2 has one code, giving 1, and C9 has no rows, giving null.
		assertEquals(new java.math.BigDecimal(2), tct.evaluate(new Function("CUSTOMERCOUNT"), null, vars));
		assertEquals(new java.math.BigDecimal(2), person(vars).getAccordingWith("CUSTOMERCOUNT"));
		assertEquals(new java.math.BigDecimal(1), tct.evaluate(new Function("CUSTOMERCOUNT"), null, vars(risk, "C2")));
		assertNull(tct.evaluate(new Function("CUSTOMERCOUNT"), null, vars(risk, "C9")));
	}
}
