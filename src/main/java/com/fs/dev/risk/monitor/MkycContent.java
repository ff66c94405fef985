/*
 * Holds one card record as a card id plus a map of upper-cased field names to values. The map is
 * filled either from a database row by fetchResult or from comma-separated name=value text by
 * parse. toString writes the record in that text shape, and toEncodeString XOR-encodes it with
 * DEFAULT_KEY when encoding is enabled.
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

public class MkycContent 
	extends ContentTable 
	implements CardInterface {
	
	public String cardid = null;
	/**
	 * Keys are upper-cased names. Values read by fetchResult are trimmed, and a null column
	 * becomes "".
	 */
	public Map fields = null;
	
	/**
	 * Constructor
	 */
	public MkycContent() {}
	
	public void clear() {
		cardid = null;
		if(fields != null) {
			fields.clear();
		}
		fields = null;
		return;
	}
	
	public String fetchDefinition() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(MkycContent.class + "\n");
		buffer.append("FS-20111007-120000 : support encoding contents\n");
		
		return super.fetchDefinition() + buffer.toString();
	}

	/**
	 * Reads the card id and every other column, keyed by upper-case column name.
	 */
	public void fetchResult(ResultSet rs, ResultSetMetaData met) throws Exception {
		cardid = rs.getString("cardid");
		if(cardid != null) {
			cardid = cardid.trim();
		}
		if(this.fields == null) {
			this.fields = new HashMap();
		}
		int isz = met.getColumnCount();
		for(int i = 1; i <= isz; i++) {
			String colname = met.getColumnName(i);
			
			// The cardid column is matched case-insensitively and kept only in cardid, never in
			// the map.
			if(colname.equalsIgnoreCase("cardid") == false) {
				String value = rs.getString(colname);
				this.fields.put(colname.toUpperCase(), value != null ? value.trim() : "");
			}
		}
		return;
	}
	
	public String fetchVersion() {
		return super.fetchVersion() + MkycContent.class + "=$Revision$\n";
	}
	
	public String getIdentity() {
		return this.cardid;
	}
	
	/**
	 * Parses comma-separated name=value pairs, decoding the text first when encoding is enabled.
	 */
	public void parse(String text) throws Exception {
		this.clear();
		if(text == null) {
			return;
		}
		
		if(this.isEncoding()) {
			// The same XOR with DEFAULT_KEY that toEncodeString applies, so encoded text is
			// restored before splitting.
			text = StringEncrypter.xorString(text, DEFAULT_KEY);
		}
		
		int index = 0;
		this.fields = new HashMap();
		do {
			index = nextField(text);
			String param = text;
			// A positive index splits off one pair and keeps the text after the separator for the
			// next pass. Otherwise the whole remainder is the last pair and the loop ends.
			if(index > 0) {
				param = text.substring(0, index);
				text = text.substring(index + 1);
			}
			
			param = param.trim();
			
			int idx = param.indexOf("=");
			// A pair with no '=' or an empty name is dropped. For "x=1=2" the name is x and the
			// value is "1=2".
			if(idx > 0) {
				String name = param.substring(0, idx);
				String value = param.substring(idx + 1);
				// Unlike fetchResult, this match is case-sensitive, so "CARDID=5" goes into the
				// map.
				if("cardid".equals(name)) {
					cardid = value;
					
				} else {
					fields.put(name.toUpperCase(), value);
				}
			}
		} while(index > 0);
		
		return;
	}
	
	public String toEncodeString() {
		return 	this.isEncoding() ?
				StringEncrypter.xorString(this.toString(), DEFAULT_KEY) :
				this.toString();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("cardid=" + (this.cardid != null ? BeanUtility.unicodeToNative(this.cardid) : ""));
		if(this.fields != null) {
			Iterator it = this.fields.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				String value = (String)this.fields.get(key);
				
				// Pairs follow HashMap iteration order, not the order they were read in.
				buf.append(", " + key + "=" + value);
			}
		}
		
		return buf.toString();
	}
}
