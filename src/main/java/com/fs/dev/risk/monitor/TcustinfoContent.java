/*
 * Holds one customer info record as a card id plus a map of upper-cased field names to string
 * values. fetchResult fills it from a result set row, and parse fills it from name=value text.
 * toString writes the same text form back, and toEncodeString XOR-encodes it with DEFAULT_KEY when
 * encoding is on, as parse decodes it.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tcustinfo
 * 
 */
public class TcustinfoContent extends ContentTable implements CardInterface
{
	public String cardid = null;
	
	public Map fields = null;
	
	/**
	 * Empties the map before dropping it, so any other holder of the same map also sees it empty.
	 */
	public void clear()
	{
		cardid = null;
		if(fields != null)
		{
			fields.clear();
		}
		fields = null;
	}
	
    @Override
    public String fetchDefinition()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TcustinfoContent.class+"\n");
        buffer.append("FS-20161003-151515 : initial class\n");
        return super.fetchDefinition()+buffer.toString();
    }
	
	/**
	 * Copies every column except cardid, keyed by upper-cased column name; null values become ""
	 * and the others are trimmed.
	 */
	public void fetchResult(ResultSet rs, ResultSetMetaData met)
		throws Exception
	{
		cardid = rs.getString("cardid");
		if(cardid != null)
		{
			cardid = cardid.trim();
		}
		if(fields == null)
		{
			fields = new HashMap();
		}
		int isz = met.getColumnCount();
        for(int i=1; i<=isz; i++)
        {
        	String colname = met.getColumnName(i);
        	if(colname.equalsIgnoreCase("cardid"))
        	{
        		continue;
        	}
    		String value = rs.getString(colname);
    		fields.put(colname.toUpperCase(),(value == null ? "" : value.trim()));
        }
	}

    @Override
    public String fetchVersion()
    {
        return super.fetchVersion()+TcustinfoContent.class+"="+"$Revision$\n";
    }

	public String getIdentity()
	{
		return cardid;
	}
	
	/**
	 * <br> decodes the text with StringEncrypter.xorString(text, DEFAULT_KEY) if encoding
	 * @param text 
	 * @exception Exception
	 */
	public void parse(String text)
		throws Exception
	{
		// After clear, null text leaves cardid and fields both null.
		clear();
		if(text == null)
		{
			return;
		}
		if(isEncoding())
		{
			text = StringEncrypter.xorString(text, DEFAULT_KEY);
		}
		int index = 0;
		fields = new HashMap();
		do
		{
			// Each pass takes text up to the comma that starts the next name=value pair; the loop
			// ends when no such comma remains after position 0.
			index = nextField(text);
			String param = text;
			if(index > 0)
			{
				param = text.substring(0,index);
				text = text.substring(index+1);
			}
			param = param.trim();
			// Pairs with no '=' or an empty name are dropped; the split is at the first '=', so
			// "branch=01=x" stores BRANCH as "01=x". The name cardid is matched case-sensitively
			// and kept outside the map.
			int idx = param.indexOf("=");
			if(idx > 0)
			{
				String name = param.substring(0,idx);
				String value = param.substring(idx+1);
				if("cardid".equals(name))
				{
					cardid = value;
				}
				else
				{
					fields.put(name.toUpperCase(),value);
				}
			}
		}
		while(index > 0);
	}

	/**
	 * @return StringEncrypter.xorString(toString(), DEFAULT_KEY) if encoding, else return toString()
	 * @see #toString
	 * @see com.fs.dev.encrypt.StringEncrypter
	 */		
	public String toEncodeString()
	{
		return isEncoding() ? StringEncrypter.xorString(toString(), DEFAULT_KEY) : toString();
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// cardid is always written first, as an empty value when null; the other fields follow in
		// the map's iteration order.
		buf.append("cardid="+(cardid == null ? "" : BeanUtility.unicodeToNative(cardid)));
		if(fields != null)
		{
			Iterator it = fields.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				String value = (String)fields.get(key);
				buf.append(", "+key+"="+value);
			}
		}
		return buf.toString();
	}
}
