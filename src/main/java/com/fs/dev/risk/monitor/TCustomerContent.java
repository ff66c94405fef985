package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.sql.ResultSet;

/**
 * TCustomer content parsing class<br>
 * <br>
 * <b>[parameters]</b><br>
 * cardid=0001<br>
 * <br>
 */
public class TCustomerContent extends ContentTable implements CardInterface {
	/**
	 * identity
	 */
	public String cardid = null; 
	/**
	 * customer code
	 */
	public String custcode = null; 
	/**
	 * customer
	 */
	public String customer = null; 
	/**
	 * branch
	 */
	public String branch = null; 
	
	/**
	 * clear
	 */
	public void clear() {
		// parse calls this first, so a field absent from a line stays null instead of keeping the
		// previous line's value. One instance is reused across rows and lines.
		this.cardid = null;
		this.custcode = null;
		this.customer = null;
		this.branch = null;
	}
	
	public String fetchDefinition() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TCustomerContent.class+"\n");
		buffer.append("FS-20121122 : Initialize class\n");
		return super.fetchDefinition()+buffer.toString();
	}
	
	
	public void fetchResult(ResultSet rs) throws Exception {
		this.cardid = rs.getString("cardid"); //$NON-NLS-1$
		this.custcode = rs.getString("custcode"); //$NON-NLS-1$
		this.customer = rs.getString("customer"); //$NON-NLS-1$
		this.branch = rs.getString("branch"); //$NON-NLS-1$
		
		// Trimmed so padded column values match the card ids later read back by parse and compared
		// with equals.
		if ( this.cardid != null ) this.cardid = this.cardid.trim();
		if ( this.custcode != null ) this.custcode = this.custcode.trim();
		if ( this.customer != null ) this.customer = this.customer.trim();
		if ( this.branch != null ) this.branch = this.branch.trim();
	}

	public String fetchVersion() {
		return super.fetchVersion() + TCustomerContent.class+"=$Revision$\n";
	}

	/**
	 * get identity
	 * @return identity
	 */
	public String getIdentity() {
		return this.cardid;
	}

	/**
	 * parse
	 * @param line encoding string or string
	 * @throws Exception
	 */
	public void parse(String line) throws Exception {
		this.clear();
		if ( line == null ) return;
		
		if ( this.isEncoding() ) {
			line = StringEncrypter.xorString(line, DEFAULT_KEY);
		}
		
		int index = 0;
		// Splits on a comma only when it is past position 0. The last segment, or a line starting
		// with a comma, is taken whole and ends the loop. Example: "cardid=0001, custcode=A1"
		// gives "cardid=0001", then "custcode=A1" after trim. A comma inside a value, one not
		// followed by name=, stays in the value.
		do {
			index = nextField(line);
			String param = line;
			if ( index > 0 ) {
				param = line.substring(0, index);
				line = line.substring(index+1);
			}
			
			param = param.trim();
			int idx = param.indexOf("=");
			// Unknown names, segments without '=' and segments starting with '=' are skipped.
			// "cardid=" sets an empty string, not null.
			if ( idx > 0 ) {
				String aname = param.substring(0, idx);
				String avalue = param.substring(idx+1);
				if ( "cardid".equals(aname) ) {
					this.cardid = avalue;
				} else if ( "custcode".equals(aname) ) {
					this.custcode = avalue;
				} else if ( "customer".equals(aname) ) {
					this.customer = avalue;
				} else if ( "branch".equals(aname) ) {
					this.branch = avalue;
				}
			}
			
		} while (index>0);
	}

	/**
	 * string form, xor encoded when encoding is enabled
	 * @return encoded string or string
	 */
	public String toEncodeString() {
		// Uses the same isEncoding flag and DEFAULT_KEY that parse uses to read the line back.
		return this.isEncoding() ? StringEncrypter.xorString(this.toString(), DEFAULT_KEY) : this.toString();
	}

	public String toString() {
		return ""
			+ "cardid="+ (this.cardid == null ? "" : BeanUtility.unicodeToNative(this.cardid) )
			+ ", custcode="+ (this.custcode == null ? "" : BeanUtility.unicodeToNative(this.custcode) )
			+ ", customer="+ (this.customer == null ? "" : this.customer)
			+ ", branch="+ (this.branch == null ? "" : BeanUtility.unicodeToNative(this.branch) )
			;
	}

}
