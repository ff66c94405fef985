package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.sql.ResultSet;

/**
 * TCust content parsing class<br>
 * <br>
 * <b>[parameters]</b><br>
 * cardid=0001<br>
 * <br>
 */
public class TcustContent extends ContentTable implements CardInterface {
	/**
	 * identity
	 */
	public String cardid = null; 
	/**
	 * customer code
	 */
	public String custcode = null; 
	/**
	 * customer type
	 */
	public String custtype = null; 
	/**
	 * branch
	 */
	public String branch = null; 
	/**
	 * market id
	 */
	public String mktid = null;
	/**
	 * title
	 */
	public String ttitle = null;
	/**
	 * name
	 */
	public String tname = null;
	/**
	 * surname
	 */
	public String tsurname = null;
	
	/**
	 * clear
	 */
	public void clear() {
		// parse calls this first, so fields absent from a line stay null rather than keep the
		// previous line's values. One instance is reused across rows and lines.
		this.cardid = null;
		this.custcode = null;
		this.custtype = null;
		this.branch = null;
		this.mktid = null;
		this.ttitle = null;
		this.tname = null;
		this.tsurname = null;
	}
	
	public String fetchDefinition() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TcustContent.class+"\n");
		buffer.append("FS-20111007-120000 : support encoding contents\n");
		return super.fetchDefinition()+buffer.toString();
	}
	
	/**
	 * fetch result from result set
	 * @param rs result set
	 * @throws Exception
	 */
	public void fetchResult(ResultSet rs) throws Exception {
		this.cardid = rs.getString("cardid"); //$NON-NLS-1$
		this.custcode = rs.getString("custcode"); //$NON-NLS-1$
		this.custtype = rs.getString("custtype"); //$NON-NLS-1$
		this.branch = rs.getString("branch"); //$NON-NLS-1$
		this.mktid = rs.getString("mktid"); //$NON-NLS-1$
		this.ttitle = rs.getString("ttitle"); //$NON-NLS-1$
		this.tname = rs.getString("tname"); //$NON-NLS-1$
		this.tsurname = rs.getString("tsurname"); //$NON-NLS-1$
		
		// Trimmed so padded column values compare equal to values parsed back from written lines.
		if ( this.cardid != null ) this.cardid = this.cardid.trim();
		if ( this.custcode != null ) this.custcode = this.custcode.trim();
		if ( this.custtype != null ) this.custtype = this.custtype.trim();
		if ( this.branch != null ) this.branch = this.branch.trim();
		if ( this.mktid != null ) this.mktid = this.mktid.trim();
		if ( this.ttitle != null ) this.ttitle = this.ttitle.trim();
		if ( this.tname != null ) this.tname = this.tname.trim();
		if ( this.tsurname != null ) this.tsurname = this.tsurname.trim();
	}

	public String fetchVersion() {
		return super.fetchVersion() + TcustContent.class+"=$Revision$\n";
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
		
		// Decodes with the same flag and key toEncodeString uses to write the line.
		if ( this.isEncoding() ) {
			line = StringEncrypter.xorString(line, DEFAULT_KEY);
		}
		
		int index = 0;
		// Splits on a comma only when it is past position 0. The final segment is taken whole and
		// ends the loop. Example: "cardid=0001, tname=Ann" gives "cardid=0001", then "tname=Ann"
		// after trim. A comma inside a value, one not followed by name=, stays in the value.
		do {
			index = nextField(line);
			String param = line;
			if ( index > 0 ) {
				param = line.substring(0, index);
				line = line.substring(index+1);
			}
			
			param = param.trim();
			int idx = param.indexOf("=");
			// Unknown names and segments without '=' or starting with it are ignored. An empty
			// value becomes "", not null.
			if ( idx > 0 ) {
				String aname = param.substring(0, idx);
				String avalue = param.substring(idx+1); 
				if ( "cardid".equals(aname) ) {
					this.cardid = avalue;
				} else if ( "custcode".equals(aname) ) {
					this.custcode = avalue;
				} else if ( "custtype".equals(aname) ) {
					this.custtype = avalue;
				} else if ( "branch".equals(aname) ) {
					this.branch = avalue;
				} else if ( "mktid".equals(aname) ) {
					this.mktid = avalue;
				} else if ( "ttitle".equals(aname) ) {
					this.ttitle = avalue;
				} else if ( "tname".equals(aname) ) {
					this.tname = avalue;
				} else if ( "tsurname".equals(aname) ) {
					this.tsurname = avalue;
				}
			}
			
		} while (index>0);
	}

	/**
	 * string form, xor encoded when encoding is enabled
	 * @return encoded string or string
	 */
	public String toEncodeString() {
		// With encoding on, the whole line is xor-encoded with DEFAULT_KEY, matching what parse
		// expects.
		return this.isEncoding() ? StringEncrypter.xorString(this.toString(), DEFAULT_KEY) : this.toString();
	}

	public String toString() {
		return ""
			+ "cardid="+ (this.cardid == null ? "" : BeanUtility.unicodeToNative(this.cardid) )
			+ ", custcode="+ (this.custcode == null ? "" : BeanUtility.unicodeToNative(this.custcode) )
			+ ", custtype="+ (this.custtype == null ? "" : this.custtype)
			+ ", branch="+ (this.branch == null ? "" : this.branch)
			+ ", mktid="+ (this.mktid == null ? "" : this.mktid)
			+ ", ttitle="+ (this.ttitle == null ? "" : BeanUtility.unicodeToNative(this.ttitle) )
			+ ", tname="+ (this.tname == null ? "" : BeanUtility.unicodeToNative(this.tname) )
			+ ", tsurname="+ (this.tsurname == null ? "" : BeanUtility.unicodeToNative(this.tsurname) )
			;
	}

}
