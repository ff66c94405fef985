/*
 * Holds one customer-person row (card id, person card id, type, title, name and surname) and moves
 * it between a JDBC row, a text line of name=value pairs, and that line XOR-encoded with
 * DEFAULT_KEY when encoding is on. toString builds the line and toEncodeString encodes it, while
 * parse undoes the encoding and splits the fields with nextField.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.sql.ResultSet;

public class TcustpsnContent extends ContentTable implements CardInterface
{
   public String cardid = null;
   public String psncardid = null;
   public String persontype = null;
   public String ttitle = null;
   public String tname = null;
   public String tsurname = null;
   public void clear()
   {
      cardid = null;
      psncardid = null;
      persontype = null;
      ttitle = null;
      tname = null;
      tsurname = null;
   }
   public String fetchDefinition()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(TcustpsnContent.class+"\n");
      buffer.append("FS-20111007-120000 : support encoding contents\n");
      return super.fetchDefinition()+buffer.toString();
   }
   /**
    * Columns are read by label, and every non-null value is trimmed; null columns stay null.
    */
   public void fetchResult(ResultSet rs) throws Exception
   {
      cardid = rs.getString("cardid");
      psncardid = rs.getString("psncardid");
      persontype = rs.getString("persontype");
      ttitle = rs.getString("ttitle");
      tname = rs.getString("tname");
      tsurname = rs.getString("tsurname");
      if (cardid != null)
         cardid = cardid.trim();
      if (psncardid != null)
         psncardid = psncardid.trim();
      if (persontype != null)
         persontype = persontype.trim();
      if (ttitle != null)
         ttitle = ttitle.trim();
      if (tname != null)
         tname = tname.trim();
      if (tsurname != null)
         tsurname = tsurname.trim();
   }
   public String fetchVersion()
   {
      return super.fetchVersion()+TcustpsnContent.class+"=$Revision$\n";
   }
   public String getIdentity()
   {
      return cardid;
   }
   /**
    * Clears first so fields absent from the text stay null; null text leaves every field null.
    */
   public void parse(String text) throws Exception
   {
      clear();
      if (text == null)
         return;
      if (isEncoding())
         text = StringEncrypter.xorString(text,DEFAULT_KEY);
      int index = 0;
      // nextField gives the separator position; at zero or below, the remaining text is taken as
      // the last piece and the loop ends.
      do
      {
         index = nextField(text);
         String param = text;
         if (index > 0)
         {
            param = text.substring(0,index);
            text = text.substring(index+1);
         }
         param = param.trim();
         int idx = param.indexOf("=");
         // Unknown names are ignored; the value is everything after the first '=', so "tname=A=B"
         // gives "A=B".
         if (idx > 0)
         {
            String aname = param.substring(0,idx);
            String avalue = param.substring(idx+1);
            if ("cardid".equals(aname))
               cardid = avalue;
            else if ("psncardid".equals(aname))
               psncardid = avalue;
            else if ("persontype".equals(aname))
               persontype = avalue;
            else if ("ttitle".equals(aname))
               ttitle = avalue;
            else if ("tname".equals(aname))
               tname = avalue;
            else if ("tsurname".equals(aname))
               tsurname = avalue;
         }
      }
      while (index > 0);
   }
   public String toEncodeString()
   {
      return isEncoding() ? StringEncrypter.xorString(toString(),DEFAULT_KEY) : toString();
   }
   public String toString()
   {
      // Null fields are written as empty values, so after parse they come back as empty strings
      // rather than null; persontype is the only field not passed through unicodeToNative.
      return "cardid="+((cardid == null) ? "" : BeanUtility.unicodeToNative(cardid))+
             ", psncardid="+((psncardid == null) ? "" : BeanUtility.unicodeToNative(psncardid))+
             ", persontype="+((persontype == null) ? "" : persontype)+
             ", ttitle="+((ttitle == null) ? "" : BeanUtility.unicodeToNative(ttitle))+
             ", tname="+((tname == null) ? "" : BeanUtility.unicodeToNative(tname))+
             ", tsurname="+((tsurname == null) ? "" : BeanUtility.unicodeToNative(tsurname));
   }
}
