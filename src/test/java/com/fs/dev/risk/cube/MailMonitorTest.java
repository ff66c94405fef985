/*
 * Runs MailMonitor against a GreenMail SMTP server on a free port, with a config file written per
 * test: RISKMAIL sends mail there and writes reports in a temp folder, NOHOST sets only the prefix
 * and folder. Each test expects the report rk<today>_risk.html, named by the current day, not the
 * run date. Link mode mails one part holding MAIL_URL joined to the file name; attach mode,
 * switched on by the RISK_MAIL_ATTACH system property, mails a short text part plus the file.
 */
package com.fs.dev.risk.cube;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.risk.TestDatabase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * MailMonitor as users start it: the day's suspects as an HTML table in the mail folder, mailed to
 * a GreenMail server as a link or attached; old report files cleared; no mail host fails clearly.
 */
public class MailMonitorTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;
	String config;
	File report;

	@BeforeEach
	public void rows() throws Exception
	{
		// connect first, so the database and the shared risk.config exist; that setting is saved
		// for restore.
		TestDatabase.connect();
		config = System.getProperty("risk.config");
		TestDatabase.clear("smt", "tcust", "tcddm");
		TestDatabase.update("insert into tcust(cardid,ttitle,tname,tsurname,mktid) values ('T1','Mr','Tom','Target','M1'),"
			+ "('T2','Ms','Ann','Other','M2'),('T3','Dr','Not','Suspect','M3')");
		TestDatabase.update("insert into tcddm values ('I1','Item one'),('I2','Item two')");
		// Four rows are run-date suspects: T1 under I2 once and I1 twice, and T2 under I2; T3's
		// rows are unflagged or dated the day before.
		TestDatabase.update("insert into smt(recno,seqdate,itemno,suspectflag,targetcardid) values (1,'2026-12-01','I2','1','T1'),"
			+ "(2,'2026-12-01','I1','1','T1'),(3,'2026-12-01','I1','1','T1'),(4,'2026-12-01','I2','1','T2'),"
			+ "(5,'2026-12-01','I1','0','T3'),(6,'2026-11-30','I2','1','T3')");
		String db = "<entry key=\"URL\">" + TestDatabase.URL + "</entry><entry key=\"USER\">root</entry><entry key=\"PASSWORD\"></entry>";
		File file = dir.resolve("mail.xml").toFile();
		Files.write(file.toPath(), ("<config><section name=\"PRIVATE\">" + db + "</section><section name=\"CENTER\">" + db
			+ "</section><section name=\"RISKMAIL\"><entry key=\"MAIL_HOST\">127.0.0.1</entry><entry key=\"MAIL_PORT\">"
			+ greenMail.getSmtp().getPort() + "</entry><entry key=\"MAIL_FROM\">risk@test.local</entry><entry key=\"MAIL_TO\">"
			+ "audit@test.local</entry><entry key=\"MAIL_SUBJECT\">Risk suspects</entry><entry key=\"MAIL_ATTACH\">false</entry>"
			+ "<entry key=\"MAIL_DAYS\">3</entry><entry key=\"MAIL_PREFIX\">rk</entry><entry key=\"MAIL_URL\">http://risk/reports</entry>"
			+ "<entry key=\"MAIL_FOLDER\">" + dir + "</entry></section><section name=\"NOHOST\"><entry key=\"MAIL_PREFIX\">rk</entry><entry key=\"MAIL_FOLDER\">" + dir
			+ "</entry></section></config>").getBytes("UTF-8"));
		// Replaced for this test and restored afterwards so other tests keep the shared config.
		System.setProperty("risk.config", file.getPath());
		// E.g. a run on a day written yyyyMMdd as D gives rkD_risk.html, prefix rk from
		// MAIL_PREFIX.
		report = dir.resolve("rk" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_risk.html").toFile();
	}

	@AfterEach
	public void restore()
	{
		System.setProperty("risk.config", config);
		// Cleared so attach mode does not carry into the next test.
		System.clearProperty("RISK_MAIL_ATTACH");
	}

	/** The suspects of the run date: T1 with items I1 and I2 once each, T2 with I2; not T3. */
	static void assertTable(String html)
	{
		assertTrue(html.startsWith("<TABLE") && html.contains("<B>Item description</B>"), html);
		StringBuilder rows = new StringBuilder();
		// Each <TR> adds ";" and each cell its text plus "|", flattening the table; T1's two I1
		// rows appear as one line.
		Matcher m = Pattern.compile("<TR>|<TD><font size='1'>(.*?)</font></TD>").matcher(html);
		while (m.find())
			rows.append(m.group(1) == null ? ";" : m.group(1) + "|");
		assertEquals(";T1|Mr Tom Target|M1|I1|Item one|;T1|Mr Tom Target|M1|I2|Item two|;T2|Ms Ann Other|M2|I2|Item two|", rows.toString());
	}

	static MimeMessage mail() throws Exception
	{
		MimeMessage[] messages = greenMail.getReceivedMessages();
		// Exactly one mail per run.
		assertEquals(1, messages.length);
		assertEquals("Risk suspects", messages[0].getSubject());
		assertEquals("audit@test.local", messages[0].getAllRecipients()[0].toString());
		return messages[0];
	}

	@Test
	public void linkMailAndOldReportsCleared() throws Exception
	{
		// Both files are backdated ten days, beyond MAIL_DAYS 3; only the one named like a report
		// is expected gone.
		File old = dir.resolve("rk20200101_risk.html").toFile();
		File other = dir.resolve("old.txt").toFile();
		for (File f : new File[] { old, other })
		{
			Files.write(f.toPath(), "old".getBytes());
			f.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		}
		MailMonitor.main(new String[] { "-ms", "PRIVATE", "-cs", "CENTER", "-date", "2026-12-01" });
		assertTable(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
		MimeMultipart content = (MimeMultipart)mail().getContent();
		assertEquals(1, content.getCount());
		assertEquals("http://risk/reports/" + report.getName(), GreenMailUtil.getBody(content.getBodyPart(0)).trim());
		// Waits up to five seconds, 50 polls of 100 ms, since the old report may be removed after
		// main returns.
		for (int i = 0; i < 50 && old.exists(); i++)
			Thread.sleep(100);
		assertFalse(old.exists());
		assertTrue(other.exists());
	}

	@Test
	public void attachedMailHoldsTheTable() throws Exception
	{
		System.setProperty("RISK_MAIL_ATTACH", "true");
		MailMonitor.main(new String[] { "-ms", "PRIVATE", "-cs", "CENTER", "-date", "2026-12-01" });
		MimeMultipart content = (MimeMultipart)mail().getContent();
		assertEquals(2, content.getCount());
		// The first part is fixed text; the second carries the report under its own file name.
		assertEquals("See link file", GreenMailUtil.getBody(content.getBodyPart(0)).trim());
		assertEquals(report.getName(), content.getBodyPart(1).getFileName());
		assertTable(new String(content.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void missingMailHostFailsClearly() throws Exception
	{
		// Built directly with NOHOST, so execute has no host or recipient; the report is still
		// written before it throws and no mail arrives.
		MailMonitor monitor = new MailMonitor();
		monitor.setMailSection("NOHOST");
		monitor.setDate("2026-12-01");
		monitor.setConnection(TestDatabase.connect());
		Exception ex = assertThrows(IllegalStateException.class, () -> monitor.execute(new HashMap()));
		assertEquals("mail host and recipient (MAIL_HOST, MAIL_TO) are not set", ex.getMessage());
		assertTrue(report.exists());
		assertEquals(0, greenMail.getReceivedMessages().length);
		// The test closes the connection it handed over.
		monitor.getConnection().close();
	}
}
