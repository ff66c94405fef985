/*
 * Checks the text form of the journal content classes, where each record prints as comma-separated
 * name=value pairs and can be parsed back from such a line. Some tests build content objects in
 * memory and round-trip them through toString or toEncodeString and parse. The rest write lines to
 * a temporary file, run a class's main with stdout captured by TestDatabase.output, and compare
 * the printed text.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.risk.TestDatabase;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the lines to content.txt in the per-test temporary directory, replacing any earlier
	 * content, and returns the path for use as a main's first argument.
	 */
	private String file(String... lines) throws Exception
	{
		return Files.write(dir.resolve("content.txt"), Arrays.asList(lines)).toString();
	}

	@Test
	void encodedLineParsesBackOnlyWithEncoding() throws Exception
	{
		JclineContent jc = new JclineContent();
		jc.cardid = "C1";
		jc.transdate = Date.valueOf("2026-11-30");
		jc.approveline = new BigDecimal("1000.50");
		jc.recno = new BigDecimal(7);
		JclineContent back = new JclineContent();
		try
		{
			// The encoding switch is read at each call, because toggling it changes the output of
			// the same object, so it is cleared in finally to keep other tests unaffected.
			System.setProperty("RISK_ENCODING", "true");
			String line = jc.toEncodeString();
			assertNotEquals(jc.toString(), line);
			// The encoded form must stay on one line so it can sit in a line-per-record file.
			assertTrue(line.indexOf('\n') < 0 && line.indexOf('\r') < 0);
			back.parse(line);
			assertEquals(jc.toString(), back.toString());
			System.setProperty("RISK_ENCODING", "false");
			assertEquals(jc.toString(), jc.toEncodeString());
			back.parse(jc.toEncodeString());
			assertEquals(jc.toString(), back.toString());
			// Parsing the encoded line with encoding off leaves cardid null even though the
			// previous parse had set it to C1.
			back.parse(line);
			assertNull(back.cardid);
		}
		finally
		{
			System.clearProperty("RISK_ENCODING");
		}
	}

	@Test
	void aCommaInsideAValueStaysInIt() throws Exception
	{
		MkycContent mc = new MkycContent();
		// A comma that is not followed by another name=value pair stays in the value: ADDRESS
		// keeps both of its parts, and KYCTYPE is still found after it.
		mc.parse("cardid=C1, ADDRESS=1 Main Rd, Bangkok, KYCTYPE=01");
		assertEquals("1 Main Rd, Bangkok", mc.fields.get("ADDRESS"));
		assertEquals("01", mc.fields.get("KYCTYPE"));
		JstockContent js = new JstockContent();
		js.transferername = "Lee, Ann";
		js.recno = new BigDecimal(3);
		JstockContent back = new JstockContent();
		// The same holds for output: a value holding a comma prints and parses back to identical
		// text.
		back.parse(js.toString());
		assertEquals(js.toString(), back.toString());
	}

	@Test
	void jclineMainFindsTheKey() throws Exception
	{
		String file = file("cardid=C1, approveline=1000, transdate=2026-11-30", "cardid=C2, recno=7, approveline=2000.50");
		// The main takes the file and a key; its first two output lines must match, it compares
		// the key with the first record's card, and it prints exactly one found line.
		String out = TestDatabase.output(() -> JclineContent.main(new String[] {file, "C2"}));
		String[] lines = out.split("\n");
		assertEquals(lines[0], lines[1]);
		assertTrue(out.contains("key = C2 card = C1 equals = false"));
		// Fields absent from the input line print empty and in a fixed order, so the found line
		// lists every field with the second line's values.
		String found = "found : cardid=C2, xchgmkt=, kyctype=, custcode=, custtype=, account=, opendate=, transdate=, approveline=2000.50, mktval=, recno=7";
		assertTrue(out.contains(found) && out.indexOf("found : ") == out.lastIndexOf("found : "), out);
	}

	@Test
	void exerciseMainFindsTheKey() throws Exception
	{
		String file = file("account=1-100, unit=10, price=5", "unit=3, account=2-200");
		String out = TestDatabase.output(() -> ExerciseContent.main(new String[] {file, "2-200"}));
		String[] lines = out.split("\n");
		assertEquals(lines[0], lines[1]);
		assertTrue(out.contains("key = 2-200 account = 1-100 equals = false"));
		assertTrue(out.contains("found : account=2-200, unit=3, price=, recno=") && out.indexOf("found : ") == out.lastIndexOf("found : "), out);
	}

	@Test
	void jmovementMainParsesEachLine() throws Exception
	{
		String file = file("movementflag=M, cardid=C1, volume=5.50, trxdate=2026-11-30");
		// The expected output is the existence check, then the line as read, then the record
		// reprinted in its own field order.
		String out = TestDatabase.output(() -> JmovementContent.main(new String[] {file}));
		assertEquals("file " + file + " exist ? true\nmovementflag=M, cardid=C1, volume=5.50, trxdate=2026-11-30\n"
			+ "cardid=C1, trxdate=2026-11-30, volume=5.50, movementflag=M\n", out);
	}
}
