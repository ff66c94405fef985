/*
 * Holds one card record (card ID, market, KYC type, customer and account codes, two dates,
 * approval line, market value and record number), filled from a database row by fetchResult or
 * from a text line by parse. toString writes name=value pairs that parse reads back. When
 * isEncoding is on, parse and toEncodeString both apply xorString with DEFAULT_KEY.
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

public class JclineContent extends ContentTable implements CardInterface {
	public String cardid=null;
	public String xchgmkt=null;
	public String kyctype=null;
	public Date opendate=null;
	public Date transdate=null;
	public BigDecimal approveline=null;
	/**
	 * Record number; fetchResult never leaves it null, because getDouble turns SQL NULL into 0.
	 */
	public BigDecimal recno=null;
	public String account=null;
	public String custcode=null;
	public String custtype=null;
	public BigDecimal mktval=null;

	/**
	 * Clear all field before reading.
	 */
	public void clear() {
		cardid=null;
		xchgmkt=null;
		kyctype=null;
		opendate=null;
		transdate=null;
		approveline=null;
		recno=null;
		account=null;
		custcode=null;
		custtype=null;
		mktval=null;
	}
	/**
	 * Returns a field definition of this content.
	 */
	public String fetchDefinition() {
		StringBuffer buffer=new StringBuffer();
		
		buffer.append(JclineContent.class+"\n");
		buffer.append("FS-20111007-120000 : support encoding contents.\n");
		buffer.append("FS-20111201-142020 : add field account and custcode.\n");
		buffer.append("FS-20161110-111500 : add field mktval.\n");
				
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
		opendate=rs.getDate("opendate");
		transdate=rs.getDate("transdate");
		account=rs.getString("account");
		custcode=rs.getString("custcode");
		custtype=rs.getString("custtype");
		
		// Amounts are read as strings so the BigDecimal keeps the column's decimal digits, and SQL
		// NULL leaves the field null.
		avalue=rs.getString("approveline");
		if(avalue!=null) approveline=new BigDecimal(avalue);
		
		avalue=rs.getString("mktval");
		if(avalue!=null) mktval=new BigDecimal(avalue);
		
		// new BigDecimal(double) takes the exact binary value, so a stored 0.1 becomes a long
		// expansion rather than 0.1.
		recno=new BigDecimal(rs.getDouble("recno"));
		
		if(cardid!=null) cardid=cardid.trim();
		if(xchgmkt!=null) xchgmkt=xchgmkt.trim();
		if(kyctype!=null) kyctype=kyctype.trim();
		if(account!=null) account=account.trim();
		if(custcode!=null) custcode=custcode.trim();
		if(custtype!=null) custtype=custtype.trim();
	}
	/**
	 * Returns versions of the content.
	 */
	public String fetchVersion() {
		return super.fetchVersion()+JclineContent.class+"=$Revision$\n";
	}
	/**
	 * Returns the identity field.
	 */
	public String getIdentity() { return cardid; }
	
	/**
	 * main entry.
	 */
	public static void main(String[] args) {
		try {
			JclineContent jc=new JclineContent();
			jc.approveline=new BigDecimal("1000");
			jc.cardid="00001";
			jc.xchgmkt="1";
			jc.opendate=new Date(System.currentTimeMillis());
			jc.transdate=new Date(System.currentTimeMillis());
			jc.mktval=new BigDecimal("1000");
			System.out.println(jc);
			JclineContent jcl=new JclineContent();
			// Round trip: the text from toString is parsed into a second object, and both are
			// printed for comparison.
			jcl.parse(jc.toString());
			System.out.println(jcl);
			System.out.println(jc.getClass().getName());
			
			if(args.length>0) {
				// Card ID to look for by default, replaced by the second argument when one is
				// given.
				String key="\u0e1a\u0e2d\u0e08.\u0e2a\u0e02.4";
				File file=new File(BeanUtility.nativeToUnicode(args[0]));
				if(args.length>1) { key=args[1]; }
				
				System.out.println(file);
				System.out.println("exist : "+file.exists());
				// When the named file is missing, a fixed working path whose extension is the key
				// is tried instead.
				if(!file.exists()) {
					file=new File("D:\\working\\jcline."+key);
				}
				if(file.exists()) {					
					key=BeanUtility.unicodeToNative(key);
					FileInputStream fis=new FileInputStream(file);
					BufferedReader br=new BufferedReader(new InputStreamReader(fis));
					String line=br.readLine();
					
					while(line!=null) {
						System.out.println(line);
						// The same object is reused for every line; parse clears it first, so no
						// field carries over between lines.
						jcl.parse(line);
						System.out.println(jcl.toString());
						System.out.println("key = "+key+" card = "+jcl.cardid+" equals = "+key.equals(jcl.cardid));
						if(key.equals(jcl.cardid)) { System.out.println("found : "+jcl.toString()); }
						line=br.readLine();
					}
					br.close();
					return;
				}
			}
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	/**
	 * to parse the text & assign to the fields if the field had found.
	 * @param text to be parsed.
	 * @throws Exception if any exception raised.
	 * @see com.fs.dev.parse.CardInterface#parse
	 */
	public void parse(String text) throws Exception {
		String param;
		String aname;
		String avalue;
		int index,idx;
		
		// Clearing first means any field absent from the text stays null, and a null text yields
		// an all-null record.
		clear();
		if(text==null) return;
		
		if(isEncoding()) {
			text=StringEncrypter.xorString(text, DEFAULT_KEY);
		}
		index=0;
		do {
			param=text;
			
			// nextField is inherited. A positive result is taken as the position of a
			// one-character separator: the text before it is this pair and the rest is kept for
			// the next pass. Zero or less makes the remaining text the last pair and ends the
			// loop.
			index=nextField(text);
			if(index>0) {
				param=text.substring(0,index);
				text=text.substring(index+1);
			}
			param=param.trim();
			// Pairs with no '=' or starting with '=' are skipped. The value is everything after
			// the first '=', names match case-sensitively, and unknown names are ignored.
			idx=param.indexOf("=");
			if(idx>0) {
				aname=param.substring(0,idx);
				avalue=param.substring(idx+1);
				// Text fields keep the value as is, so "custcode=" gives an empty string, not
				// null. Dates and numbers are set only when non-blank, and "opendate=abc" throws
				// from Date.valueOf.
				if("cardid".equals(aname)) { cardid=avalue; }
				else if("xchgmkt".equals(aname)) { xchgmkt=avalue; }
				else if("kyctype".equals(aname)) { kyctype=avalue; }
				else if("custcode".equals(aname)) { custcode=avalue; }
				else if("custtype".equals(aname)) { custtype=avalue; }
				else if("account".equals(aname)) { account=avalue; }
				else if("opendate".equals(aname)) { if(avalue.trim().length()>0) opendate=Date.valueOf(avalue); }
				else if("transdate".equals(aname)) { if(avalue.trim().length()>0) transdate=Date.valueOf(avalue); }
				else if("approveline".equals(aname)) { if(avalue.trim().length()>0) approveline=new BigDecimal(avalue); }
				else if("mktval".equals(aname)) { if(avalue.trim().length()>0) mktval=new BigDecimal(avalue); }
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
		// Null fields are written as empty values, which parse skips for dates and numbers. Only
		// cardid goes through unicodeToNative.
		return "cardid="+(cardid==null?"":BeanUtility.unicodeToNative(cardid))
			+", xchgmkt="+(xchgmkt==null?"":xchgmkt)
			+", kyctype="+(kyctype==null?"":kyctype)
			+", custcode="+(custcode==null?"":custcode)
			+", custtype="+(custtype==null?"":custtype)
			+", account="+(account==null?"":account)
			+", opendate="+(opendate==null?"":""+opendate)
			+", transdate="+(transdate==null?"":""+transdate)
			+", approveline="+(approveline==null?"":""+approveline)
			+", mktval="+(mktval==null?"":""+mktval)
			+", recno="+(recno==null?"":""+recno);
	}
}
