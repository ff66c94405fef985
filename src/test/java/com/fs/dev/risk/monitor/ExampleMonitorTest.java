/*
 * Exercises ExampleMonitor through one RiskMonitor set up as the mains do, checking the values of
 * its EX_ functions, the references they record on the person, its value cache, and where the card
 * id comes from. Each test builds its transientVar after the monitor has been obtained, read and
 * built.
 */
package com.fs.dev.risk.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.parse.Function;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExampleMonitorTest
{
	/**
	 * JUnit creates a new instance per test, so each test obtains a fresh ExampleMonitor into a
	 * fresh RiskMonitor exactly once.
	 */
	private final ExampleMonitor em = new ExampleMonitor();
	private final RiskMonitor monitor = new RiskMonitor();

	/**
	 * The transientVar the mains build, after the RiskMonitor obtained, read and built the monitor.
	 */
	private Map transientVar(RiskPerson person)
	{
		monitor.obtain(em);
		monitor.reading();
		monitor.building();
		Map transientVar = new HashMap();
		transientVar.put("properties", monitor.getProperties());
		transientVar.put("person", person);
		transientVar.put("RiskMonitor", monitor);
		return transientVar;
	}

	@Test
	void valuesReferencesAndCache() throws Exception
	{
		RiskPerson person = new RiskPerson("C1");
		Map transientVar = transientVar(person);
		// Names match regardless of case, as ex_cost shows, and EX_LOST gives null.
		Object[][] cases = {{"EX_CREDIT", "1500"}, {"EX_BALANCE", "2500"}, {"ex_cost", "200000"}, {"EX_LOST", null}};
		for (Object[] c : cases)
		{
			String name = ((String)c[0]).toUpperCase();
			BigDecimal expected = c[1] == null ? null : new BigDecimal((String)c[1]);
			assertEquals(expected, em.evaluate(new Function((String)c[0]), new HashMap(), transientVar), name);
			// References are stored under the upper-case name, one per evaluation.
			List references = (List)person.getReferences().get(name);
			assertEquals(1, references.size(), name);
			String text = references.get(0).toString();
			// The reference text names the EXAMPLE source and ends with the value, for example
			// =1500 for EX_CREDIT.
			assertTrue(text.startsWith("Reference[EXAMPLE:") && text.endsWith("=" + expected + "]"), text);
			assertEquals(expected, em.evaluate(new Function(name), new HashMap(), transientVar), name);
			assertEquals(2, references.size(), name);
			// a cached value brings back its reference; EX_LOST's null is never cached, so it computes again
			if (expected != null)
				assertSame(references.get(0), references.get(1), name);
			else
				assertNotSame(references.get(0), references.get(1), name);
		}
	}

	@Test
	void cardFromTransientOrNone() throws Exception
	{
		// With no person, the card id is taken from the card entry of transientVar; with neither
		// present, evaluation fails with the message checked below.
		Map transientVar = transientVar(null);
		transientVar.put("card", "C1");
		assertEquals(new BigDecimal(2500), em.evaluate(new Function("EX_BALANCE"), new HashMap(), transientVar));
		transientVar.remove("card");
		MonitorException ex = assertThrows(MonitorException.class, () -> em.evaluate(new Function("EX_BALANCE"), new HashMap(), transientVar));
		assertEquals("Card id not specified", ex.getMessage());
	}
}
