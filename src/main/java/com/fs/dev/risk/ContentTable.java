package com.fs.dev.risk;

import com.fs.bean.util.GlobalVariable;
import com.fs.interfaces.VersionDefinitionInterface;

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
