package com.fs.dev.risk.monitor;

import com.fs.dev.risk.TestDatabase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a journal monitor's main the way users do: -ms PRIVATE -date 2026-12-01 -dir DIR and the
 * flags given.
 */
class JournalRun
{
	static final String DATE = "2026-12-01";

	interface Main
	{
		void main(String[] args) throws Exception;
	}

	/**
	 * What the main prints.
	 */
	static String run(Main main, Path dir, String... flags) throws Exception
	{
		TestDatabase.connect();
		List<String> args = new ArrayList<>(Arrays.asList("-ms", "PRIVATE", "-date", DATE, "-dir", dir.toString()));
		args.addAll(Arrays.asList(flags));
		return TestDatabase.output(() -> main.main(args.toArray(new String[0])));
	}

	/**
	 * The value the main logs for -fn NAME -cid CARD, or "no result" when it logs none.
	 */
	static String eval(Main main, Path dir, String fn, String card, String... flags) throws Exception
	{
		List<String> args = new ArrayList<>(Arrays.asList("-fn", fn, "-cid", card));
		args.addAll(Arrays.asList(flags));
		Matcher m = Pattern.compile("evaluate result = (.*)").matcher(run(main, dir, args.toArray(new String[0])));
		return m.find() ? m.group(1).trim() : "no result";
	}
}
