/*
 * Holds one record of card, order time, confirmno, value and price fields, plus related codes. It
 * converts the record between a JDBC row, a flat "name=value, name=value" text, and an object
 * again. toEncodeString and parse run the text through StringEncrypter.xorString with DEFAULT_KEY
 * when isEncoding() is true, so both ends need the same setting. Unlike the other fields,
 * confirmno is a primitive long: it is 0 rather than null when absent, and it is always written as
 * a number. getIdentity returns cardid.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;

public class JtradeContent extends ContentTable implements CardInterface {
   public String cardid = null;
   public String xchgmkt = null;
   public String kyctype = null;
   public Date transdate = null;
   public BigDecimal recno = null;
   public String referno = null;
   public long confirmno = 0;
   public Time ordertime = null;
   public String putthrough = null;
   public BigDecimal value = null;
   public BigDecimal netvalue = null;
   public BigDecimal price = null;
   public BigDecimal avgprice = null;
   public BigDecimal costliness = null;
   public String custtype = null;
   public String teamid = null;
   public String mktid = null;
   /**
    * Returns every field to its empty state: null, or 0 for confirmno. parse relies on this so
    * that names missing from the text do not carry over.
    */
   public void clear() {
      this.cardid = null;
      this.xchgmkt = null;
      this.kyctype = null;
      this.transdate = null;
      this.recno = null;
      this.referno = null;
      this.confirmno = 0;
      this.ordertime = null;
      this.putthrough = null;
      this.value = null;
      this.netvalue = null;
      this.price = null;
      this.avgprice = null;
      this.costliness = null;
      this.custtype = null;
      this.teamid = null;
      this.mktid = null;
   }
   /**
    * Adds the class name and its change notes, one per line, after ContentTable's definition text.
    */
   public String fetchDefinition() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(JtradeContent.class+"\n");
      buffer.append("FS-20111007-120000 : support encoding contents\n");
      buffer.append("FS-20161108-151500 : add field mktid.\n");
      return super.fetchDefinition() + buffer.toString();
   }
   /**
    * Reads columns by name, converts decimals from text, then trims the string fields. ordertime
    * and transdate come typed from the driver and are not trimmed. Fields skipped for NULL keep
    * their previous value, since clear is not called.
    */
   public void fetchResult(ResultSet rs) throws Exception {
      this.cardid = rs.getString("cardid");
      this.xchgmkt = rs.getString("xchgmkt");
      this.kyctype = rs.getString("kyctype");
      this.custtype = rs.getString("custtype");
      this.transdate = rs.getDate("transdate");
      this.referno = rs.getString("referno");
      // getLong returns 0 for a SQL NULL, so a missing confirmno and a real 0 look the same.
      this.confirmno = rs.getLong("confirmno");
      this.ordertime = rs.getTime("ordertime");
      this.putthrough = rs.getString("putthrough");
      this.teamid = rs.getString("teamid");
      this.mktid = rs.getString("mktid");
      String avalue;
      // Each decimal is read as text so the BigDecimal keeps the driver's digits. A NULL column
      // leaves the field untouched instead of making new BigDecimal throw.
      if ((avalue=rs.getString("value"))!=null) {
         this.value = new BigDecimal(avalue);
      }
      if ((avalue=rs.getString("netvalue"))!=null) {
         this.netvalue = new BigDecimal(avalue);
      }
      if ((avalue=rs.getString("price"))!=null) {
         this.price = new BigDecimal(avalue);
      }
      if ((avalue=rs.getString("avgprice"))!=null) {
         this.avgprice = new BigDecimal(avalue);
      }
      if ((avalue=rs.getString("costliness"))!=null) {
         this.costliness = new BigDecimal(avalue);
      }
      // getDouble returns 0 for NULL, so a NULL recno becomes BigDecimal 0 rather than null, while
      // a stored 15 becomes 15.
      this.recno = new BigDecimal(rs.getDouble("recno"));
      if (this.cardid!=null) this.cardid = this.cardid.trim();
      if (this.xchgmkt!=null) this.xchgmkt = this.xchgmkt.trim();
      if (this.kyctype!=null) this.kyctype = this.kyctype.trim();
      if (this.referno!=null) this.referno = this.referno.trim();
      if (this.putthrough!=null) this.putthrough = this.putthrough.trim();
      if (this.teamid!=null) this.teamid = this.teamid.trim();
      if (this.custtype!=null) this.custtype = this.custtype.trim();
      if (this.mktid!=null) this.mktid = this.mktid.trim();
   }
   public String fetchVersion() {
      return super.fetchVersion() + JtradeContent.class + "=$Revision$\n";
   }
   public String getIdentity() {
      return this.cardid;
   }
   /**
    * Starts from clear() and assigns each name=value piece by exact, case-sensitive name. Pieces
    * without a non-empty name before '=' are skipped, and a name given twice keeps its last value.
    */
   public void parse(String text) throws Exception {
      this.clear();
      if (text==null) return;

      // Uses the same xorString call and key as toEncodeString, applied before nextField scans the
      // text.
      if (this.isEncoding()) {
         text = StringEncrypter.xorString(text, DEFAULT_KEY);
      }
      int index = 0;
      do {
         String param = text;
         // An index of 0 or less means the remaining text is the final piece, and the loop stops
         // after it. A positive index consumes one separator character.
         index = nextField(text);
         if (index>0) {
            param = text.substring(0, index);
            text = text.substring(index+1);
         }
         // Trim removes the space written after each comma; for example, " price=12.5" becomes
         // "price=12.5".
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
               if (avalue.trim().length()>0) {
                  this.transdate = Date.valueOf(avalue);
               }
            } else if ("referno".equals(aname)) {
               this.referno = avalue;
            } else if ("confirmno".equals(aname)) {
               // An empty confirmno value reaches Long.parseLong, which throws
               // NumberFormatException out of parse. toString always writes a number here, so this
               // class's own output parses.
               this.confirmno = Long.parseLong(avalue);
            } else if ("putthrough".equals(aname)) {
               this.putthrough = avalue;
            } else if ("teamid".equals(aname)) {
               this.teamid = avalue;
            } else if ("mktid".equals(aname)) {
               this.mktid = avalue;
            } else if ("ordertime".equals(aname)) {
               // An empty value leaves ordertime null. Otherwise Time.valueOf needs hh:mm:ss, the
               // form Time.toString writes, and throws IllegalArgumentException for anything else.
               if (avalue.trim().length()>0) {
                  this.ordertime = Time.valueOf(avalue);
               }
            } else if ("value".equals(aname)) {
               // Empty text keeps the decimal null, matching how toString writes a null.
               // Non-numeric text makes new BigDecimal throw NumberFormatException.
               if (avalue.trim().length()>0) {
                  this.value = new BigDecimal(avalue);
               }
            } else if ("netvalue".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.netvalue = new BigDecimal(avalue);
               }
            } else if ("price".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.price = new BigDecimal(avalue);
               }
            } else if ("avgprice".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.avgprice = new BigDecimal(avalue);
               }
            } else if ("costliness".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.costliness = new BigDecimal(avalue);
               }
            } else if ("recno".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.recno = new BigDecimal(avalue);
               }
            }
         }
      } while (index>0);
   }
   /**
    * Returns toString output, converted by xorString with DEFAULT_KEY when isEncoding() is true,
    * in the form parse expects under the same setting.
    */
   public String toEncodeString() {
      if (this.isEncoding()) {
         return StringEncrypter.xorString(this.toString(), DEFAULT_KEY);
      } else {
         return this.toString();
      }
   }
   /**
    * Builds a fixed-order name=value list joined by ", ", with nulls written as empty values. Only
    * cardid goes through BeanUtility.unicodeToNative, a step parse does not reverse.
    */
   public String toString() {
      return "cardid=" + (this.cardid==null?"":BeanUtility.unicodeToNative(this.cardid)) +
             ", xchgmkt=" + (this.xchgmkt==null?"":this.xchgmkt) +
             ", kyctype=" + (this.kyctype==null?"":this.kyctype) +
             ", custtype=" + (this.custtype==null?"":this.custtype) +
             ", transdate=" + (this.transdate==null?"":this.transdate.toString()) +
             ", referno=" + (this.referno==null?"":this.referno) +
             ", confirmno=" + this.confirmno +
             ", ordertime=" + (this.ordertime==null?"":this.ordertime.toString()) +
             ", putthrough=" + (this.putthrough==null?"":this.putthrough) +
             ", value=" + (this.value==null?"":this.value.toString()) +
             ", netvalue=" + (this.netvalue==null?"":this.netvalue.toString()) +
             ", price=" + (this.price==null?"":this.price.toString()) +
             ", avgprice=" + (this.avgprice==null?"":this.avgprice.toString()) +
             ", costliness=" + (this.costliness==null?"":this.costliness.toString()) +
             ", recno=" + (this.recno==null?"":this.recno.toString()) +
             ", teamid=" + (this.teamid==null?"":this.teamid) +
             ", mktid=" + (this.mktid==null?"":this.mktid);
   }
}
