/*
 * Base for journal monitors. It keeps an optional card id that subclasses such as the movement
 * monitor use to narrow queries, and adds helpers to compare decimals by operator name and to
 * shift a date by a period code.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.risk.MonitorTable;

import java.math.BigDecimal;
import java.sql.Date;

public class JournalMonitor extends MonitorTable
{
	private String cardid = null;
	
	public JournalMonitor()
	{
		super("JournalMonitor");
	}

	public JournalMonitor(final String name)
	{
		super(name);
	}

	/**
	 * Tests value against amount: LT with amount 100 and value 50 is true. compareTo ignores
	 * scale, so 1.0 EQ 1.00 is true; a null operand or unknown operator gives false.
	 */
	public boolean compareDecimal(String operator, BigDecimal amount, BigDecimal value)
	{
		if (amount == null || value == null)
			return false;

		if ("EQ".equalsIgnoreCase(operator))
			return (value.compareTo(amount) == 0) ? true : false;
		else if ("LT".equalsIgnoreCase(operator))
			return (value.compareTo(amount) < 0) ? true : false;
	    else if ("LE".equalsIgnoreCase(operator))
	        return (value.compareTo(amount) <= 0) ? true : false;
	    else if ("GT".equalsIgnoreCase(operator))
	        return (value.compareTo(amount) > 0) ? true : false;
	    else if ("GE".equalsIgnoreCase(operator))
	        return (value.compareTo(amount) >= 0) ? true : false;
	    else if ("NE".equalsIgnoreCase(operator))
	        return (value.compareTo(amount) != 0) ? true : false;

	    return false;
	}

	public String getCardid()
	{
		return cardid;
	}

	public java.sql.Date parsePeriodDate(Date doDate, String timing)
	{
		return parsePeriodDate(doDate, timing, 1);
	}

	public java.sql.Date parsePeriodDate(Date doDate, String timing, int num)
	{
		timing = FunctionMonitor.trims(timing, "'");

		BeanUtility butil = new BeanUtility();

		// After quotes are trimmed, only the first character matters. D or any unlisted letter
		// keeps the date, while M and Y both pass -num to plusDate. An empty timing throws
		// StringIndexOutOfBoundsException.
		switch(timing.charAt(0))
		{
			case 'D':
			case 'd':
				return doDate;
			case 'M':
			case 'm':
				return new java.sql.Date(butil.plusDate(doDate, -num).getTime());
			case 'Y':
			case 'y':
				return new java.sql.Date(butil.plusDate(doDate, -num).getTime());
		}

		return doDate;
	}

	public void setCardid(String cardid)
	{
		this.cardid = cardid;
	}
}
