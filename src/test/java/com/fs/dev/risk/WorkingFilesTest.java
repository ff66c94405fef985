/*
 * Checks the working-file rules of MonitorTable through JclineMonitor on the test database: within
 * a run a key's file gathers lines from every window in order, and each new run, by main or by
 * execute, rewrites it. It also checks the file path and the null reader for a key without a file.
 */
package com.fs.dev.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fs.dev.risk.monitor.JclineContent;
import com.fs.dev.risk.monitor.JclineMonitor;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkingFilesTest
{
	@TempDir
	Path dir;

	/**
	 * The recno of each line the key's file holds.
	 */
	private static List lines(MonitorTable monitor, String key) throws Exception
	{
		List list = new ArrayList();
		JclineContent jc = new JclineContent();
		try (BufferedReader br = monitor.getBufferedReader(key))
		{
			for (String line = br.readLine(); line != null; line = br.readLine())
			{
				// One JclineContent is reused, its recno read after each parse.
				jc.parse(line);
				list.add(jc.recno.intValue());
			}
		}
		return list;
	}

	@Test
	void collectedFilesAppendWithinARunAndStartAfreshPerRun() throws Exception
	{
		TestDatabase.clear("jcline");
		String[][] rows = {{"1", "C1", "2026-11-25"}, {"2", "C2", "2026-11-29"}, {"3", "C1", "2026-11-30"}};
		for (String[] row : rows)
			TestDatabase.update("insert into jcline(recno,cardid,transdate,approveline) values(?,?,?,100)", (Object[])row);
		// windows 11-28..12-01 and 11-24..11-27: the second reopens C1 after C2
		String[] args = {"-ms", "PRIVATE", "-date", "2026-12-01", "-begin", "2026-11-24", "-days", "3", "-dir", dir.toString()};
		JclineMonitor jm = new JclineMonitor();
		jm.readArguments(args);
		// jm reads the same arguments so its folder and table give the paths main writes to.
		jm.parsingDates();
		for (int run = 0; run < 2; run++)
		{
			TestDatabase.output(() -> JclineMonitor.main(args));
			// Same content after the second main shows a run truncates rather than appends.
			assertEquals(List.of(3, 1), lines(jm, "C1"));
			assertEquals(List.of(2), lines(jm, "C2"));
		}
		try (Connection c = TestDatabase.connect())
		{
			for (int run = 0; run < 2; run++)
				jm.execute(c, c, c, null);
		}
		assertEquals(List.of(3, 1), lines(jm, "C1"));
		assertEquals(dir.resolve("JCLINE.C1").toString(), jm.getFullFileName("C1"));
		// C9 was never written, so there is no file to read.
		assertNull(jm.getBufferedReader("C9"));
	}
}
