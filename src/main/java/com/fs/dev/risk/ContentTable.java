package com.fs.dev.risk;

import com.fs.bean.util.GlobalVariable;
import com.fs.interfaces.VersionDefinitionInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the content classes, one line of a working file each. Lines are XOR-encoded with
 * DEFAULT_KEY when the global variable RISK_ENCODING is "true".
 */
public class ContentTable implements VersionDefinitionInterface
{
	/**
	 * Chars below 0x20 only, so encoded text never holds CR or LF.
	 */
	public static final String DEFAULT_KEY = "\u0013\u0005\u0017\u0019\u000b\u001d\u0007\u0011";

	private static final Pattern NEXT_FIELD = Pattern.compile(",\\s*\\w+=");

	/**
	 * The comma before the next name=value pair of a line, or -1; a comma inside a value, as in
	 * "addr=1 Main Rd, Bangkok", is no separator.
	 */
	protected static int nextField(String text)
	{
		Matcher m = NEXT_FIELD.matcher(text);
		return m.find() ? m.start() : -1;
	}

	public boolean isEncoding()
	{
		return "true".equalsIgnoreCase(GlobalVariable.getVariable("RISK_ENCODING"));
	}

	public String fetchVersion()
	{
		return ContentTable.class + "=$Revision$\n";
	}

	public String fetchDefinition()
	{
		return ContentTable.class + "\n";
	}
}
