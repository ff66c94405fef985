/*
 * Runs ExerciseMonitor through JournalRun on two exercise rows: a collect run counts both
 * accounts, then each evaluation asks one function for one account. EXC_AMOUNT is unit times
 * price, so 1000 × 100 gives 100000 and 5 × 3 gives 15, printed with eight decimals. EXC_UNIT
 * prints the unit with four decimals, and an account with no row gives null.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.risk.TestDatabase;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExerciseMonitorTest
{
	@TempDir
	Path dir;

	@Test
	void exerciseAmountAndUnitOfAnAccount() throws Exception
	{
		TestDatabase.clear("exercise");
		TestDatabase.update("insert into exercise(recno,account,unit,price) values(1,'1-100',1000,100),(2,'1-200',5,3)");
		assertTrue(JournalRun.run(ExerciseMonitor::main, dir).contains("Total records : 2"));
		assertEquals("100000.00000000", JournalRun.eval(ExerciseMonitor::main, dir, "EXC_AMOUNT", "1-100"));
		assertEquals("15.00000000", JournalRun.eval(ExerciseMonitor::main, dir, "EXC_AMOUNT", "1-200"));
		assertEquals("5.0000", JournalRun.eval(ExerciseMonitor::main, dir, "EXC_UNIT", "1-200"));
		assertEquals("null", JournalRun.eval(ExerciseMonitor::main, dir, "EXC_UNIT", "1-999"));
	}
}
