/*
 * Holds one payment record and converts it between a JDBC row (fetchResult), a flat "name=value,
 * name=value" text (toString, toEncodeString), and an object again (parse). When isEncoding() is
 * true, toEncodeString and parse both pass the text through StringEncrypter.xorString with
 * DEFAULT_KEY, so the writer and the reader must use the same setting. Null fields are written as
 * empty values. parse turns empty numeric or date values back into null, but it leaves empty
 * string fields as "". getIdentity returns cardid as the record's key.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class JpaymentContent extends ContentTable implements CardInterface {
   public String cardid = null;
   public String xchgmkt = null;
   public String kyctype = null;
   public Date transdate = null;
   public String paytype = null;
   public BigDecimal payvalue = null;
   public BigDecimal dnvalue = null;
   public String cheqowner = null;
   public BigDecimal recno = null;
   public String dnreferno = null;
   public String custtype = null;
   public String transtype = null;
   /**
    * Resets every field to null. parse calls it first, so fields missing from the text do not keep
    * an earlier record's values.
    */
   public void clear() {
      this.cardid = null;
      this.xchgmkt = null;
      this.kyctype = null;
      this.transdate = null;
      this.paytype = null;
      this.payvalue = null;
      this.dnvalue = null;
      this.cheqowner = null;
      this.recno = null;
      this.dnreferno = null;
      this.custtype = null;
      this.transtype = null;
   }
   /**
    * Adds this class name and its change notes, one per line, after the definition text from
    * ContentTable.
    */
   public String fetchDefinition() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(JpaymentContent.class+"\n");
      buffer.append("FS-20111007-120000 : support encoding contents\n");
      buffer.append("FS-20130110-101010 : support transtype.\n");
      return super.fetchDefinition() + buffer.toString();
   }
   /**
    * Reads columns by name, then trims the string fields. It does not call clear, so a SQL NULL in
    * payvalue, dnvalue or recno leaves that field's previous value when an instance is reused.
    */
   public void fetchResult(ResultSet rs) throws Exception {
      this.cardid = rs.getString("cardid");
      this.xchgmkt = rs.getString("xchgmkt");
      this.kyctype = rs.getString("kyctype");
      this.transdate = rs.getDate("transdate");
      this.paytype = rs.getString("paytype");
      // Decimals are read as text so BigDecimal keeps the driver's digits. The null test is needed
      // because new BigDecimal on a null String throws NullPointerException.
      String avalue = null;
      if ((avalue=rs.getString("payvalue"))!=null) {
         this.payvalue = new BigDecimal(avalue);
      }
      if ((avalue=rs.getString("dnvalue"))!=null) {
         this.dnvalue = new BigDecimal(avalue);
      }
      this.cheqowner = rs.getString("cheqowner");
      // The text read here only tests for NULL. The value itself comes from getDouble, so recno
      // holds that double exactly; for example, 42 becomes BigDecimal 42.
      if ((avalue=rs.getString("recno"))!=null) {
         this.recno = new BigDecimal(rs.getDouble("recno"));
      }
      this.dnreferno = rs.getString("dnreferno");
      this.custtype = rs.getString("custtype");
      this.transtype = rs.getString("transtype");
      if (this.cardid!=null) this.cardid = this.cardid.trim();
      if (this.xchgmkt!=null) this.xchgmkt = this.xchgmkt.trim();
      if (this.kyctype!=null) this.kyctype = this.kyctype.trim();
      if (this.paytype!=null) this.paytype = this.paytype.trim();
      if (this.cheqowner!=null) this.cheqowner = this.cheqowner.trim();
      if (this.dnreferno!=null) this.dnreferno = this.dnreferno.trim();
      if (this.custtype!=null) this.custtype = this.custtype.trim();
      if (this.transtype!=null) this.transtype = this.transtype.trim();
   }
   public String fetchVersion() {
      return super.fetchVersion() + JpaymentContent.class + "=$Revision$\n";
   }
   public String getIdentity() {
      return this.cardid;
   }
   /**
    * Each piece returned by nextField is split at its first '='. Pieces with no name before '='
    * and unknown names are skipped, and a repeated name keeps its last value.
    */
   public void parse(String text) throws Exception {
      this.clear();
      if (text==null) return;

      // Applies the same xorString call and key that toEncodeString uses, before the text is split
      // into pieces.
      if (this.isEncoding()) {
         text = StringEncrypter.xorString(text, DEFAULT_KEY);
      }
      int index = 0;
      do {
         String param = text;
         // A result of 0 or less means no further separator, so the remaining text is the last
         // piece and the loop stops. Otherwise the separator character at index is dropped.
         index = nextField(text);
         if (index>0) {
            param = text.substring(0, index);
            text = text.substring(index+1);
         }
         // Trimming removes the space toString puts after each comma, so "cardid=1, xchgmkt=A"
         // yields the names cardid and xchgmkt.
         param = param.trim();
         int idx = param.indexOf("=");
         if (idx>0) {
            String aname = param.substring(0, idx);
            String avalue = param.substring(idx+1);
            if ("cardid".equals(aname)) {
               this.cardid = avalue;
            } else if ("xchgmkt".equals(aname)) {
               this.xchgmkt = avalue;
            } else if ("kyctype".equals(aname)) {
               this.kyctype = avalue;
            } else if ("custtype".equals(aname)) {
               this.custtype = avalue;
            } else if ("transdate".equals(aname)) {
               // An empty value means null here, matching toString. Otherwise the text must be
               // yyyy-mm-dd, or Date.valueOf throws IllegalArgumentException.
               if (avalue.trim().length()>0) {
                  this.transdate = Date.valueOf(avalue);
               }
            } else if ("paytype".equals(aname)) {
               this.paytype = avalue;
            } else if ("payvalue".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.payvalue = new BigDecimal(avalue);
               }
            } else if ("dnvalue".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.dnvalue = new BigDecimal(avalue);
               }
            } else if ("recno".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.recno = new BigDecimal(avalue);
               }
            } else if ("cheqowner".equals(aname)) {
               this.cheqowner = avalue;
            } else if ("dnreferno".equals(aname)) {
               this.dnreferno = avalue;
            } else if ("transtype".equals(aname)) {
               this.transtype = avalue;
            }
         }
      } while (index>0);
   }
   public String toEncodeString() {
      if (this.isEncoding()) {
         return StringEncrypter.xorString(this.toString(), DEFAULT_KEY);
      } else {
         return this.toString();
      }
   }
   /**
    * Fields appear in a fixed order joined by ", ". Only cardid and cheqowner go through
    * BeanUtility.unicodeToNative, and parse stores them as read, so that conversion happens on
    * output only.
    */
   public String toString() {
      return "cardid=" + (this.cardid==null?"":BeanUtility.unicodeToNative(this.cardid)) +
             ", xchgmkt=" + (this.xchgmkt==null?"":this.xchgmkt) +
             ", kyctype=" + (this.kyctype==null?"":this.kyctype) +
			 ", custtype=" + (this.custtype==null?"":this.custtype) +
             ", transdate=" + (this.transdate==null?"":this.transdate.toString()) +
             ", paytype=" + (this.paytype==null?"":this.paytype) +
             ", payvalue=" + (this.payvalue==null?"":this.payvalue.toString()) +
             ", dnvalue=" + (this.dnvalue==null?"":this.dnvalue.toString()) +
             ", recno=" + (this.recno==null?"":this.recno.toString()) +
             ", cheqowner=" + (this.cheqowner==null?"":BeanUtility.unicodeToNative(this.cheqowner)) +
             ", dnreferno=" + (this.dnreferno==null?"":this.dnreferno) +
             ", transtype=" + (this.transtype==null?"":this.transtype);
   }
}
