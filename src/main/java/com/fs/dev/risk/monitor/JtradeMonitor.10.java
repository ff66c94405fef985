package com.fs.dev.risk.monitor;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

// 交易監控(Jtrade)
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

   /**
    * Trade entries collected for one trade date.
    */
   class JlistNotable {
      public Vector buy  = new Vector();
      public Vector sell = new Vector();

      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append(super.toString()).append("{").
            append("buy=").append(buy).append(",").
            append("sell=").append(sell).
            append("}");
         return sb.toString();
      }
   }// class JlistNotable

   /**
    * A matched pair: buy holds the row from the per-date journal, sell the monitored card's own
    * row.
    */
   class JmatchNotable {
      public JtradeNotable buy = null;
      public JtradeNotable sell = null;

      public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
         this.buy  = buy;
         this.sell = sell;
      }

      /**
       * A missing side is written as an empty string.
       */
      public String serialize() {
         StringBuilder sb = new StringBuilder();
         sb.append("buy=").append(buy==null?"":buy.serialize()).append(",").
            append("sell=").append(sell==null?"":sell.serialize());
         return sb.toString();
      }

      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append(super.toString()).append("{").
            append("buy=").append(buy).append(",").
            append("sell=").append(sell).
            append("}");
         return sb.toString();
      }
   }// class JmatchNotable

   //
   // Functional of Jtrade 
   //
   public Boolean getMATCHEDCONFIRM(Map args, Map transientVar)
      throws Exception {
      String command = "MATCHEDCONFIRM";
      Trace.info(this, command + " args : " + args + ", person=" + (transientVar==null?null:transientVar.get("person")));
      // transientVar must not be null here; an identity from the person replaces the card given in
      // transientVar.
      String card = (String)transientVar.get("card");
      PersonalInterface person = (PersonalInterface)transientVar.get("person");
      if (person != null) card = person.getIdentity();
      if (card == null) {
         throw new MonitorException("Card id not specified");
      }
      Structure struct = StructureManager.get(command);
      if (struct == null) {
         throw new MonitorException(command + " structure not found");
      }
      String startdate = "";
      Variable PeriodMins = new Variable("PeriodMins");
      Variable VerifyDays = new Variable("VerifyDays");
      Variable MatchCount = new Variable("MatchCount");
      String params = PeriodMins.toString() + "," +
                      VerifyDays.toString() + "," +
                      MatchCount.toString();
      // unify fills the three variables from args; any left unset stops the check with an
      // exception.
      struct.unify(args, new Variable[]{PeriodMins, VerifyDays, MatchCount});
      if (PeriodMins.getObject() == null || VerifyDays.getObject() ==  null || MatchCount.getObject() == null) {
         throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
      }
      String commandWithParams = command + "(" + PeriodMins.toString() + "," +
                                                 VerifyDays.toString() + "," + 
                                                 MatchCount.toString() + ")";
      //!! According to
      if (!isAlwaysEvaluated() && person != null) {
         Boolean avalue =(Boolean)person.getAccordingWith(commandWithParams);
         if (avalue != null) {
            person.addReference("MATCHEDCONFIRM", person.getAccordingReferences(commandWithParams));
            return avalue;
         }
      }
      // The start date lies VerifyDays days before the monitor date; when no date comes back the
      // start stays empty and there is no lower bound.
      java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "d", getDate());
      if (date != null) {
         startdate = date.toString();
      }
      // Non-numeric PeriodMins or MatchCount throw NumberFormatException here.
      long periodMins = Long.parseLong(PeriodMins.toString());
      int  matchCount = Integer.parseInt(MatchCount.toString());
      String kyctype  = (String)transientVar.get("kyctype");
      String xchgmkt  = (String)transientVar.get("xchgmkt");
      String custtype = (String)transientVar.get("custtype");
      //!! Get from annotation
      ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
      // A filter from the expression replaces all three values, and a key missing from it leaves
      // that value null.
      if (exp != null) {
         Map map = exp.getFilter(command);
         if (map != null) {
            xchgmkt  = (String)map.get("xchgmkt");
            kyctype  = (String)map.get("kyctype");
            custtype = (String)map.get("custtype");
         }
      }
      // The KYC type is looked up in the properties to get its set of types and is used as it
      // stands when there is no entry.
      String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
      if (KYCTYPES == null) KYCTYPES = kyctype;
      String enddate = getDate().toString();
      Hashtable trxmap = new Hashtable();
      // One JtradeContent is reused for every line; each parse overwrites the previous row.
      JtradeContent jc = new JtradeContent();
      BufferedReader br = this.getBufferedReader(card);
      try {
         if (br != null) {
            if (startdate == null) startdate = "";
            Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
            String line = null;
            // The card is converted before it is compared with the parsed card ids.
            card = convert(card);
            while ((line = br.readLine()) != null) {
               if (line.trim().length() <= 0) continue;
               jc.parse(line);
               // Rows with confirmation number 0 are not confirmations and are ignored in both
               // passes.
               if (jc.confirmno == 0) continue;
               if (!card.equals(jc.cardid)) continue;
               // A market filter applies the exchange-market test as well; otherwise only customer
               // and KYC types are tested.
               if (xchgmkt != null) {
                  boolean valid = this.util.isInset(jc.xchgmkt, xchgmkt);
                  if (custtype != null && custtype.length() > 0) {
                     valid = valid && this.util.isInset(jc.custtype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) {
                     valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                  }
                  if (!valid) continue;
                  String transdate = jc.transdate.toString();
                  // The dates are compared as strings; java.sql.Date prints yyyy-mm-dd, so string
                  // order is date order, and an empty start date lets every earlier date through.
                  if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                  if (jc.ordertime == null) continue;
                  // Rows are grouped by trade date so the second pass can work one date at a time.
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if (jlist == null) {
                     jlist = new JlistNotable();
                     trxmap.put(transdate, jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno));
               } else {
                  boolean valid = true;
                  if (custtype != null && custtype.length() > 0) {
                     valid = valid && this.util.isInset(jc.custtype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) {
                     valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                  }
                  if (!valid) continue;
                  String transdate = jc.transdate.toString();
                  if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                  if (jc.ordertime == null) continue;
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if (jlist == null) {
                     jlist = new JlistNotable();
                     trxmap.put(transdate, jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno));
               }
               
            }// while read line
         } else {
            Trace.info(this, "MATCHEDCONFIRM Stream reader null '" + getTable() + "' : " + card);
         }
      } finally {
         // Errors on close are ignored so they cannot hide the result or an earlier exception.
         try {if (br != null) br.close();} catch (Exception e) {}
      }
      Hashtable match = new Hashtable();
      // Hashtable gives no date order, so which date trips the alert first, and which references
      // are added, can vary between runs.
      Iterator it = trxmap.keySet().iterator();
      while (it.hasNext()) {
         String trxdate = (String)it.next();
         JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
         if (jlist != null) {
            Trace.info(this, "List size buy=" + jlist.buy.size() + ", sell=" + jlist.sell.size() + ", trxdate=" + trxdate + ", enddate=" + enddate);
            // The second pass reads the journal keyed by the trade date, so each date collected in
            // the first pass is opened once.
            BufferedReader br1 = this.getBufferedReader(trxdate);
            try {
               if (br1 != null) {
                  String line = null;
                  while ((line = br1.readLine()) != null) {
                     if (line.trim().length() <= 0) continue;
                     jc.parse(line);
                     if (jc.confirmno == 0) continue;
                     boolean valid = true;
                     // With the jtrade.difcard system property set, rows of the monitored card are
                     // skipped in the market-filtered branch.
                     if (System.getProperty("jtrade.difcard") != null) {
                        valid = !card.equals(jc.cardid);
                     }
                     if (!valid) continue;
                     if (xchgmkt != null) {
                        valid = this.util.isInset(jc.xchgmkt, xchgmkt);
                        if (custtype != null && custtype.length() > 0) {
                           valid = valid && this.util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null && KYCTYPES.length() > 0) {
                           valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                        }
                        if (!valid) continue;
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                        if (jc.ordertime == null) continue;
                        int jsz = jlist.sell.size();
                        for (int j = 0; j < jsz; j++) {
                           JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                           // Pairing is by confirmation number alone, so one journal row can match
                           // several own rows.
                           if (js == null || js.confirmno != jc.confirmno) continue;
                           Vector mlist = (Vector)match.get(trxdate);
                           if (mlist == null) {
                              mlist = new Vector();
                              match.put(trxdate, mlist);
                           }
                           mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno), js));
                        }
                     } else {
                        valid = true;
                        if (custtype != null && custtype.length() > 0) {
                           valid = valid && this.util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null && KYCTYPES.length() > 0) {
                           valid = valid && this.util.isInset(jc.kyctype, KYCTYPES);
                        }
                        if (!valid) continue;
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
                        if (jc.ordertime == null) continue;
                        int jsz = jlist.sell.size();
                        for (int j = 0; j < jsz; j++) {
                           JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                           // Without a market filter, a row is paired only with a row of the same
                           // confirmation number from a different card.
                           if (js == null || js.confirmno != jc.confirmno || js.cardid.equals(jc.cardid)) continue;
                           Trace.info(this, "--------js.confirmno=" + js.confirmno + "--" + js.cardid + " jc.confirmno " +jc.confirmno + "-----------" + jc.cardid);
                           Vector mlist = (Vector)match.get(trxdate);
                           if (mlist == null) {
                              mlist = new Vector();
                              match.put(trxdate, mlist);
                           }
                           mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno), js));
                        }
                     }
                  }// while read line
               }
            } finally {
               try {if (br1 != null) br1.close();} catch (Exception e) {}
            }
         }
      }// while it.hasNext
      trxmap.clear();
      trxmap = null;
      try {
         // 如果任兩交易間差距為小於等於訂定期間時, 記警示
         periodMins *= 60000;
         it = match.keySet().iterator();
         while (it.hasNext()) {
            String transdate = (String)it.next();
            Vector mlist = (Vector)match.get(transdate);
            if (mlist != null) {
               dumpMatch(mlist);
               int isz = mlist.size();
               Vector flist = new Vector(); 
               for (int i = 0; i < isz; i++) {
                  JmatchNotable jm = (JmatchNotable)mlist.elementAt(i);
                  if (jm != null) {
                     int counter = 0;
                     flist.removeAllElements();
                     flist.addElement(jm);
                     // Only entries after i are compared with jm, so each pair is counted once;
                     // counter counts those whose own-side order time lies within the period of
                     // jm's.
                     for (int j = i + 1; j < isz; j++) {
                        JmatchNotable jn = (JmatchNotable)mlist.elementAt(j);
                        if (jn != null) {
                           long diff = Math.abs(jm.sell.ordertime.getTime() - jn.sell.ordertime.getTime());
                           // flist takes every later entry, inside the period or not, and these
                           // are the entries referenced when the threshold is hit.
                           flist.addElement(jn);
                           if (diff <= periodMins) {
                              counter++;
                           }
                        }
                     }
                     Trace.info(this, "match count <= counter ? " + matchCount + " <= " + counter);
                     // With MatchCount 2, jm needs at least two later matches within the period
                     // before the day raises the alert.
                     if (counter >= matchCount) {
                        if (person != null) { // 明細資料
                           int ksz = flist.size();
                           for (int k = 0; k < ksz; k++) {
                              JmatchNotable jmat = (JmatchNotable)flist.elementAt(k);
                              if (jmat != null) {
                                 ReferenceInterface ref = null;
                                 // The reference points at the row that belongs to the person and
                                 // records the other side's card id.
                                 if (person.getIdentity().equals(jmat.buy.cardid)) {
                                    ref = person.addReference("MATCHEDCONFIRM", new Reference(jmat.buy.recno, this.getTable(), null, jmat.sell.cardid));
                                    //!! According to
                                    if (!isAlwaysEvaluated()) {
                                       person.addAccordingReference(commandWithParams, ref);
                                    }
                                 } else {
                                    ref = person.addReference("MATCHEDCONFIRM", new Reference(jmat.sell.recno, this.getTable(), null, jmat.buy.cardid));
                                    //!! According to
                                    if (!isAlwaysEvaluated()) {
                                       person.addAccordingReference(commandWithParams, ref);
                                    }
                                 }
                              }
                           }
                        }
                        flist.removeAllElements();
                        flist = null;
                        //!! According to
                        if (!isAlwaysEvaluated() && person != null) {
                           person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        }
                        // The first entry that reaches the threshold ends the search with TRUE, so
                        // remaining dates are not examined.
                        return Boolean.TRUE;
                     }
                  }
               }
               flist.removeAllElements();
               flist = null;
            }
         }
      } finally {
         match.clear();
         match = null;
         jc.clear();
         jc = null;
      }
      //!! According to
      if (!isAlwaysEvaluated() && person != null) {
         // FALSE is cached for these parameters only after every date has been checked without
         // reaching the threshold.
         person.setAccordingTo(commandWithParams, Boolean.FALSE);
      }

      return Boolean.FALSE;
   }//getMATCHEDCONFIRM

} // End of JtradeMonitor
