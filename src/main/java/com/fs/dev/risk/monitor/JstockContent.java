/*
 * Holds one record with paired in and out fields (card id, kyctype, custtype, nation code and
 * customer code for each side). It converts the record between a JDBC row, a flat "name=value,
 * name=value" text, and an object again. parse and toEncodeString pass the text through
 * StringEncrypter.xorString with DEFAULT_KEY whenever isEncoding() is true, so both ends need the
 * same setting. The inside flag is set at construction or by setInside. It only decides which card
 * id getIdentity returns, and clear and parse leave it unchanged.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class JstockContent extends ContentTable implements CardInterface {
   private boolean inside = true;
   public String incardid = null;
   public String outcardid = null;
   public String xchgmkt = null;
   public String inkyctype = null;
   public String outkyctype = null;
   public Date transdate = null;
   public BigDecimal value = null;
   public String referno = null;
   public String innationcode = null;
   public String outnationcode = null;
   public String transferername = null;
   public BigDecimal recno = null;
   public String incusttype = null;
   public String outcusttype = null;
   public String incustcode = null;
   public String outcustcode = null;
   public JstockContent() { }
   /**
    * Lets a caller choose the side up front; the no-argument constructor keeps inside true.
    */
   public JstockContent(boolean inside) {
      this.inside = inside;
   }
   /**
    * Resets all data fields to null but not inside, so the chosen side survives each parse.
    */
   public void clear() {
      this.incardid = null;
      this.outcardid = null;
      this.xchgmkt = null;
      this.inkyctype = null;
      this.outkyctype = null;
      this.transdate = null;
      this.value = null;
      this.referno = null;
      this.innationcode = null;
      this.outnationcode = null;
      this.transferername = null;
      this.recno = null;
      this.incusttype = null;
      this.outcusttype = null;
      this.incustcode = null;
      this.outcustcode = null;
   }
   public String fetchDefinition() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(JstockContent.class+"\n");
      buffer.append("FS-20111007-120000 : support encoding contents\n");
      return super.fetchDefinition() + buffer.toString();
   }
   /**
    * Reads each column by name and trims the string fields afterwards. Nothing is reset first, so
    * a SQL NULL in value or recno leaves the previous value when an instance is reused.
    */
   public void fetchResult(ResultSet rs) throws Exception {
      this.incardid = rs.getString("incardid");
      this.outcardid = rs.getString("outcardid");
      this.xchgmkt = rs.getString("xchgmkt");
      this.inkyctype = rs.getString("inkyctype");
      this.outkyctype = rs.getString("outkyctype");
      this.incusttype = rs.getString("incusttype");
      this.outcusttype = rs.getString("outcusttype");
      this.transdate = rs.getDate("transdate");
      String avalue = null;
      // Reading the decimal as text keeps the driver's digits in the BigDecimal. A NULL column is
      // skipped, since new BigDecimal on a null String throws.
      if ((avalue=rs.getString("value"))!=null) {
         this.value = new BigDecimal(avalue);
      }
      this.referno = rs.getString("referno");
      this.innationcode = rs.getString("innationcode");
      this.outnationcode = rs.getString("outnationcode");
      this.transferername = rs.getString("transferername");
      // avalue only detects NULL here. The number itself is taken from getDouble, so, for example,
      // recno 7 becomes BigDecimal 7.
      if ((avalue=rs.getString("recno"))!=null) {
         this.recno = new BigDecimal(rs.getDouble("recno"));
      }
      this.incustcode = rs.getString("incustcode");
      this.outcustcode = rs.getString("outcustcode");
      // Trimming after all reads turns padded values such as "AB  " into "AB". Null columns stay
      // null.
      if (this.incardid!=null) this.incardid = this.incardid.trim();
      if (this.outcardid!=null) this.outcardid = this.outcardid.trim();
      if (this.xchgmkt!=null) this.xchgmkt = this.xchgmkt.trim();
      if (this.inkyctype!=null) this.inkyctype = this.inkyctype.trim();
      if (this.outkyctype!=null) this.outkyctype = this.outkyctype.trim();
      if (this.referno!=null) this.referno = this.referno.trim();
      if (this.innationcode!=null) this.innationcode = this.innationcode.trim();
      if (this.outnationcode!=null) this.outnationcode = this.outnationcode.trim();
      if (this.transferername!=null) this.transferername = this.transferername.trim();
      if (this.incusttype!=null) this.incusttype = this.incusttype.trim();
      if (this.outcusttype!=null) this.outcusttype = this.outcusttype.trim();
      if (this.incustcode!=null) this.incustcode = this.incustcode.trim();
      if (this.outcustcode!=null) this.outcustcode = this.outcustcode.trim();
   }
   public String fetchVersion() {
      return super.fetchVersion() + JstockContent.class + "=$Revision$\n";
   }
   /**
    * Returns incardid when inside is true and outcardid otherwise. A null card id is returned as
    * is.
    */
   public String getIdentity() {
      return(this.inside)?this.incardid:this.outcardid;
   }
   /**
    * Starts from clear(), so fields not named in the text end up null. Each piece from nextField
    * is split at its first '='. Names not matched below, and pieces that start with '=', are
    * ignored, and when a name appears twice the last value wins.
    */
   public void parse(String text) throws Exception {
      this.clear();
      if (text==null) return;

      // Uses the same xorString call and key as toEncodeString. It runs before splitting, so
      // nextField sees the converted text.
      if (this.isEncoding()) {
         text = StringEncrypter.xorString(text, DEFAULT_KEY);
      }
      int index = 0;
      do {
         String param = text;
         // An index of 0 or below ends the loop, with the whole remaining text as the final piece.
         // A positive index drops that one separator character and keeps what follows for the next
         // pass.
         index = nextField(text);
         if (index>0) {
            param = text.substring(0, index);
            text = text.substring(index+1);
         }
         // Trim strips the space that toString writes after each comma; for example, "
         // value=10.50" becomes "value=10.50".
         param = param.trim();
         int idx = param.indexOf("=");
         if (idx>0) {
            String aname = param.substring(0, idx);
            String avalue = param.substring(idx+1);
            if ("incardid".equals(aname)) {
               this.incardid = avalue;
            } else if ("outcardid".equals(aname)) {
               this.outcardid = avalue;
            } else if ("xchgmkt".equals(aname)) {
               this.xchgmkt = avalue;
            } else if ("inkyctype".equals(aname)) {
               this.inkyctype = avalue;
            } else if ("outkyctype".equals(aname)) {
               this.outkyctype = avalue;
            } else if ("incusttype".equals(aname)) {
               this.incusttype = avalue;
            } else if ("outcusttype".equals(aname)) {
               this.outcusttype = avalue;
            } else if ("transdate".equals(aname)) {
               // An empty value keeps the field null, matching how toString writes nulls. A
               // non-empty transdate must be yyyy-mm-dd, or Date.valueOf throws
               // IllegalArgumentException. A non-numeric value or recno makes new BigDecimal throw
               // NumberFormatException.
               if (avalue.trim().length()>0) {
                  this.transdate = Date.valueOf(avalue);
               }
            } else if ("value".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.value = new BigDecimal(avalue);
               }
            } else if ("referno".equals(aname)) {
               this.referno = avalue;
            } else if ("innationcode".equals(aname)) {
               this.innationcode = avalue;
            } else if ("outnationcode".equals(aname)) {
               this.outnationcode = avalue;
            } else if ("recno".equals(aname)) {
               if (avalue.trim().length()>0) {
                  this.recno = new BigDecimal(avalue);
               }
            } else if ("transferername".equals(aname)) {
               this.transferername = avalue;
            } else if ("incustcode".equals(aname)) {
               this.incustcode = avalue;
            } else if ("outcustcode".equals(aname)) {
               this.outcustcode = avalue;
            }
         }
      } while (index>0);
   }
   /**
    * Changes only which side getIdentity reports; no data field is touched.
    */
   public void setInside(boolean inside) {
      this.inside = inside;
   }
   /**
    * Returns toString output, converted by xorString with DEFAULT_KEY when isEncoding() is true,
    * so parse on an instance with the same setting can read it back.
    */
   public String toEncodeString() {
      if (this.isEncoding()) {
         return StringEncrypter.xorString(this.toString(), DEFAULT_KEY);
      } else {
         return this.toString();
      }
   }
   /**
    * Nulls print as empty values, and fields keep a fixed order joined by ", ". incardid,
    * outcardid and transferername pass through BeanUtility.unicodeToNative. parse stores values as
    * read, so that step runs only on output.
    */
   public String toString() {
      return "incardid=" + (this.incardid==null?"":BeanUtility.unicodeToNative(this.incardid)) +
             ", outcardid=" + (this.outcardid==null?"":BeanUtility.unicodeToNative(this.outcardid)) +
             ", xchgmkt=" + (this.xchgmkt==null?"":this.xchgmkt) +
             ", inkyctype=" + (this.inkyctype==null?"":this.inkyctype) +
             ", outkyctype=" + (this.outkyctype==null?"":this.outkyctype) +
             ", incusttype=" + (this.incusttype==null?"":this.incusttype) +
             ", outcusttype=" + (this.outcusttype==null?"":this.outcusttype) +
             ", transdate=" + (this.transdate==null?"":this.transdate.toString()) +
             ", value=" + (this.value==null?"":this.value.toString()) +
             ", referno=" + (this.referno==null?"":this.referno) +
             ", innationcode=" + (this.innationcode==null?"":this.innationcode) +
             ", outnationcode=" + (this.outnationcode==null?"":this.outnationcode) +
             ", recno=" + (this.recno==null?"":this.recno.toString()) +
             ", transferername=" + (this.transferername==null?"":BeanUtility.unicodeToNative(this.transferername))+
			 ", incustcode=" + (this.incustcode==null?"":this.incustcode) +
             ", outcustcode=" + (this.outcustcode==null?"":this.outcustcode);
   }
}
