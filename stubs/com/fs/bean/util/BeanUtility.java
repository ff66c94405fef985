/*
 * Stand-in for the maker's bean utility library: a small working replacement with the calendar,
 * set and Thai text helpers the monitors call.
 */
package com.fs.bean.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BeanUtility
{
	public BeanUtility()
	{
	}

	/**
	 * Thai Unicode (U+0E01..U+0E5B) to TIS-620 held as chars (U+00A1..U+00FB).
	 */
	public static String unicodeToNative(String text)
	{
		return shift(text, 0x0E01, 0x0E5B, 0x00A1 - 0x0E01);
	}

	public static String nativeToUnicode(String text)
	{
		return shift(text, 0x00A1, 0x00FB, 0x0E01 - 0x00A1);
	}

	private static String shift(String text, int low, int high, int offset)
	{
		if (text == null)
			return null;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] >= low && chars[i] <= high)
				chars[i] = (char)(chars[i] + offset);
		return new String(chars);
	}

	public static String getNaming(String prefix, String suffix, boolean date, boolean time, boolean millis)
	{
		Date now = new Date();
		StringBuilder name = new StringBuilder(prefix == null ? "" : prefix);
		if (date)
			name.append(new SimpleDateFormat("yyyyMMdd").format(now));
		if (time)
			name.append(new SimpleDateFormat("HHmmss").format(now));
		if (millis)
			name.append(new SimpleDateFormat("SSS").format(now));
		return name.append(suffix == null ? "" : suffix).toString();
	}

	public boolean isInset(String value, String list)
	{
		if (value == null || list == null || list.isEmpty())
			return false;
		String[] items = list.split(",", -1);
		for (int i = 0; i < items.length; i++)
			if (value.equals(items[i]))
				return true;
		return false;
	}

	private Date add(Date date, int field, int amount)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	public Date plusDate(Date date, int days)
	{
		return add(date, Calendar.DATE, days);
	}

	public Date plusMonth(Date date, int months)
	{
		return add(date, Calendar.MONTH, months);
	}

	public Date plusYear(Date date, int years)
	{
		return add(date, Calendar.YEAR, years);
	}

	private static long day(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100L + cal.get(Calendar.DAY_OF_MONTH);
	}

	public int compareDate(Date a, Date b)
	{
		return Long.compare(day(a), day(b));
	}

	private static boolean weekend(Calendar cal)
	{
		int d = cal.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
	}

	public Date getBankDate(Date date, int n, String unit)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if ("DATE".equalsIgnoreCase(unit))
		{
			int step = n < 0 ? -1 : 1;
			for (int left = Math.abs(n); left > 0; )
			{
				cal.add(Calendar.DATE, step);
				if (!weekend(cal))
					left--;
			}
			return cal.getTime();
		}
		cal.add("MONTH".equalsIgnoreCase(unit) ? Calendar.MONTH : Calendar.YEAR, n);
		while (weekend(cal))
			cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	public int getBankDay(Date from, Date to, boolean withFrom)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		int days = (withFrom && !weekend(cal)) ? 1 : 0;
		while (compareDate(cal.getTime(), to) < 0)
		{
			cal.add(Calendar.DATE, 1);
			if (!weekend(cal))
				days++;
		}
		return days;
	}

	public BigDecimal parseBigDecimal(String text)
	{
		try
		{
			return text == null ? null : new BigDecimal(text.trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}
}
