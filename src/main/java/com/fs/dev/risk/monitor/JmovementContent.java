/*
 * Holds one movement row of a card: card id, transaction date, volume and movement flag. A row is
 * filled from a JDBC result set by fetchResult or from a text line by parse. toString writes it
 * back as name=value pairs joined with ", ". When encoding is on, toEncodeString XORs that text
 * with DEFAULT_KEY and parse undoes the same XOR before splitting, so stored lines can be read
 * back. main parses each line of the file named by its first argument and prints the result.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class JmovementContent extends ContentTable implements CardInterface
{
	public String cardid = null;
	public Date trxdate = null;
	public BigDecimal volume = null;
	public String movementflag = null;
	
	/**
	 * Nulls every field. parse and the monitor's row loops call it so that a field missing from
	 * the next line or row does not keep the previous value.
	 */
	public void clear()
	{
		cardid = null;
		trxdate = null;
		volume = null;
		movementflag = null;
	}

	public String fetchDefinition()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(JmovementContent.class + "\n");
		buffer.append("FS-20111007-120000 : support encoding contents\n");
		return super.fetchDefinition() + buffer.toString();
	}

	public void fetchResult(ResultSet rs) throws Exception
	{
		cardid = rs.getString("cardid");
		trxdate = rs.getDate("trxdate");

		// Volume is built only when the column is non-null, so a null column leaves whatever value
		// was there; callers clear first. Reading the column as a string keeps its exact decimal
		// digits.
		String value = rs.getString("volume");
		if (value != null)
			volume = new BigDecimal(value);

		movementflag = rs.getString("movementflag");

		// Trimmed so that equals checks against card ids and movement flags are not spoiled by
		// padding spaces.
		if (cardid != null)
			cardid = cardid.trim();

		if (movementflag != null)
			movementflag = movementflag.trim();
	}
	
	public String fetchVersion()
	{
		return super.fetchVersion() + JmovementContent.class + "=$Revision$\n";
	}

	public String getIdentity()
	{
		return cardid;
	}

	public static void main(String[] args)
	{
		try
		{
			if (args.length > 0)
			{
				String filename = args[0];
				File file = new File(BeanUtility.nativeToUnicode(filename));

				System.out.println("file " + file + " exist ? " + file.exists());

				if (file.exists())
				{
					JmovementContent jc = new JmovementContent();
					FileInputStream fis = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));

					String line = br.readLine();
					while (line != null)
					{
						System.out.println(line);
						jc.parse(line);
						System.out.println(jc.toString());
						line = br.readLine();
					}

					br.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void parse(final String text) throws Exception
	{
		// Clearing first means a null text, or a line lacking some names, leaves those fields
		// null.
		clear();

		if (text == null)
			return;

		String string = text;
		if (isEncoding())
			string = StringEncrypter.xorString(string, DEFAULT_KEY);

		int index = 0;
		// Each pass cuts one pair off the front at the position nextField returns. When nextField
		// returns 0 or less, the remaining text is the last pair and the loop ends. Example:
		// "cardid=C1, volume=12.50" gives cardid C1 and volume 12.50, with the other fields null.
		// Pairs with no '=' after the first character are ignored, as are unknown names.
		do
		{
			index = nextField(string);

			String param = string;
			if (index > 0)
			{
				param = string.substring(0, index);
				string = string.substring(index + 1);
			}

			param = param.trim();
			int idx = param.indexOf("=");
			if (idx > 0)
			{
				String aname = param.substring(0, idx);
				String avalue = param.substring(idx + 1);

				if ("cardid".equals(aname))
					cardid = avalue;
				else if ("trxdate".equals(aname))
				{
					// An empty value, which toString writes for a null date, leaves the field
					// null. Otherwise Date.valueOf needs the yyyy-mm-dd form and throws on
					// anything else.
					if (avalue.trim().length() > 0)
						trxdate = Date.valueOf(avalue);
				}
				else if ("volume".equals(aname))
				{
					if (avalue.trim().length() > 0)
						volume = new BigDecimal(avalue);
				}
				else if ("movementflag".equals(aname))
					movementflag = avalue;
			}
		}
		while (index > 0);
	}

	public String toEncodeString()
	{
		return (isEncoding()) ? StringEncrypter.xorString(toString(), DEFAULT_KEY) : toString();
	}

	public String toString()
	{
		return 	"cardid="+ ((cardid == null) ? "" : BeanUtility.unicodeToNative(cardid)) +
				", trxdate=" + ((trxdate == null) ? "" : "" + trxdate) +
				", volume=" + ((volume == null) ? "" : "" + volume) +
				", movementflag=" + ((movementflag == null) ? "" : movementflag);
	}
}
