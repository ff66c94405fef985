package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.risk.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmovementMonitorTest
{
	@TempDir
	Path dir;

	/**
	 * With Period 10 and MthNotTrans 1 the movement must lie in 2026-10-15 .. 2026-11-18: C1 has one
	 * there, C2 only one too late, one too early and one of another flag.
	 */
	@Test
	void lastMovement() throws Exception
	{
		TestDatabase.clear("jmovement");
		TestDatabase.update("insert into jmovement(cardid,trxdate,volume,movementflag) values('C1','2026-11-10',1,'M'),"
			+ "('C2','2026-11-25',1,'M'),('C2','2026-10-14',1,'M'),('C2','2026-11-10',1,'X')");
		assertEquals("true", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C1"));
		assertEquals("false", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C2"));
		assertEquals("true", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C2", "-move", "X"));
		assertEquals("true", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C2", "-pr", "Period=5"));
		assertEquals("true", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C2", "-pr", "5"));
		assertEquals("false", JournalRun.eval(JmovementMonitor::main, dir, "LASTMOVEMENT", "C1", "-month", "0", "-pr", "Period=20"));
	}

	/**
	 * -o T reads the file of each card in the card table and leaves none of them open.
	 */
	@Test
	void testOption() throws Exception
	{
		TestDatabase.clear("jmovement", "card");
		TestDatabase.update("insert into jmovement(cardid,trxdate,volume,movementflag) values('C1','2026-11-10',1,'M'),('C2','2026-11-25',1,'M')");
		TestDatabase.update("insert into card(cardid) values('C1'),('C2'),('C9')");
		JournalRun.run(JmovementMonitor::main, dir);
		assertTrue(JournalRun.run(JmovementMonitor::main, dir, "-o", "T").contains("found : cardid=C2, trxdate=2026-11-25"));
		Path real = dir.toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			assertEquals(0, fds.filter(fd -> {
				try
				{
					return Files.readSymbolicLink(fd).startsWith(real);
				}
				catch (Exception e)
				{
					return false;
				}
			}).count());
		}
	}
}
