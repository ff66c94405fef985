/*
 * Holds one collateral-style card record keyed by card ID, filled from a database row by
 * fetchResult or from name=value text by parse. toString produces the text that parse reads.
 * Encoding with xorString and DEFAULT_KEY is applied on parse and toEncodeString when isEncoding
 * is on.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class JcollatContent extends ContentTable implements CardInterface {
	public String cardid=null;
	public String xchgmkt=null;
	public String kyctype=null;
	public Date transdate=null;
	public Date opendate=null;
	public BigDecimal value=null;
	public String transtypecode=null;
	public String cbreferno=null;
	public BigDecimal recno=null;
	public String custtype=null;
	
	/**
	 * Clear all field before reading.
	 */
	public void clear() {
		cardid=null;
		xchgmkt=null;
		kyctype=null;
		transdate=null;
		opendate=null;
		value=null;
		transtypecode=null;
		cbreferno=null;
		recno=null;
		custtype=null;
	}
	/**
	 * Returns a field definition of this content.
	 */
	public String fetchDefinition() {
		StringBuffer buffer=new StringBuffer();
		
		buffer.append(JcollatContent.class+"\n");
		buffer.append("FS-20111007-120000 : support encoding contents\n");
				
        return super.fetchDefinition()+buffer.toString();
	}
	/**
	 * Obtain content's fields from a result set.
	 */
	public void fetchResult(ResultSet rs) throws Exception {
		String avalue;
		cardid=rs.getString("cardid");
		xchgmkt=rs.getString("xchgmkt");
		kyctype=rs.getString("kyctype");
		transdate=rs.getDate("transdate");
		opendate=rs.getDate("opendate");
		// Read as a string so SQL NULL leaves value null and the column's decimal digits are kept
		// exactly.
		avalue=rs.getString("value");
		if(avalue!=null) value=new BigDecimal(avalue);
		transtypecode=rs.getString("transtypecode");
		cbreferno=rs.getString("cbreferno");
		// getDouble maps SQL NULL to 0, so recno is never null after fetchResult.
		recno=new BigDecimal(rs.getDouble("recno"));
		custtype=rs.getString("custtype");
		
		// cbreferno is the only text column left untrimmed here.
		if(cardid!=null) cardid=cardid.trim();
		if(xchgmkt!=null) xchgmkt=xchgmkt.trim();
		if(kyctype!=null) kyctype=kyctype.trim();
		if(transtypecode!=null) transtypecode=transtypecode.trim();
		if(custtype!=null) custtype=custtype.trim();
	}
	/**
	 * Returns versions of the content.
	 */
	public String fetchVersion() { return super.fetchVersion()+JcollatContent.class+"=$Revision$\n"; }
	/**
	 * Returns the identity field.
	 * @return the identity field of this object.
	 */
	public String getIdentity() { return cardid; }
	/**
	 * to parse the text & assign the values for fields found.
	 * @param text to be parsed.
	 * @throws Exception if any exception raised.
	 * @see com.fs.dev.parse.CardInterface#parse
	 */
	public void parse(String text) throws Exception {
		String param;
		String aname;
		String avalue;
		int index,idx;
		// Every field is reset, so fields missing from the text end up null.
		clear();
		if(text==null) return;
		
		if(isEncoding()) {
			text=StringEncrypter.xorString(text, DEFAULT_KEY);
		}
		index=0;
		
		do{
			param=text;
			
			// A positive index splits off one pair and drops the one-character separator.
			// Otherwise the remaining text is the final pair and the loop stops.
			index=nextField(text);
			if(index>0) {
				param=text.substring(0,index);
				text=text.substring(index+1);
			}
			param=param.trim();
			idx=param.indexOf("=");
			// The value is everything after the first '='. A pair like "=5" or one without '=' is
			// ignored.
			if(idx>0) {
				aname=param.substring(0,idx);
				avalue=param.substring(idx+1);
				// Text fields keep empty values as "", while blank dates and numbers stay null. A
				// malformed date or number throws out of parse.
				if("cardid".equals(aname)) { cardid=avalue; }
				else if("xchgmkt".equals(aname)) { xchgmkt=avalue; }
				else if("kyctype".equals(aname)) { kyctype=avalue; }
				else if("custtype".equals(aname)) { custtype=avalue; }
				else if("transdate".equals(aname)) { if(avalue.trim().length()>0) transdate=Date.valueOf(avalue); }
				else if("opendate".equals(aname)) { if(avalue.trim().length()>0) opendate=Date.valueOf(avalue); }
				else if("value".equals(aname)) { if(avalue.trim().length()>0) value=new BigDecimal(avalue); }
				else if("transtypecode".equals(aname)) { transtypecode=avalue; }
				else if("cbreferno".equals(aname)) { cbreferno=avalue; }
				else if("recno".equals(aname)) { if(avalue.trim().length()>0) recno=new BigDecimal(avalue); }
			}
		} while(index>0);
	}
	/**
	 * to string with encoding if needed.
	 * @return string of toString() with encrypted if encoding is enabled.
	 */
	public String toEncodeString() { return isEncoding()?StringEncrypter.xorString(toString(), DEFAULT_KEY):toString(); }
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Field order here differs from the order of the fields, but parse matches by name, so
		// order does not matter.
		return "cardid="+(cardid==null?"":BeanUtility.unicodeToNative(cardid))
			+", xchgmkt="+(xchgmkt==null?"":xchgmkt)
			+", kyctype="+(kyctype==null?"":kyctype)
			+", custtype="+(custtype==null?"":custtype)
			+", transdate="+(transdate==null?"":""+transdate)
			+", opendate="+(opendate==null?"":""+opendate)
			+", value="+(value==null?"":""+value)
			+", transtypecode="+(transtypecode==null?"":transtypecode)
			+", cbreferno="+(cbreferno==null?"":cbreferno)
			+", recno="+(recno==null?"":""+recno);
	}
}
