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

import java.math.BigDecimal;
import java.util.Map;
import java.util.Vector;

/**
 * Each get method below scans trade journal lines through JtradeContent. It caches its result on
 * the person under a key built from the command name and its bound parameters.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

  // ----------------------------- Notable Class --------------------------------------

  class JlistNotable {
    /**
     * Trades of one transaction date, grouped by side. The elements are JtradeNotable.
     */
    public java.util.Vector buy = new java.util.Vector();
    public java.util.Vector sell = new java.util.Vector();

    public String toString() {
      return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
    }
  }

  /**
   * Pairs a buy with a sell that has the same confirmation number.
   */
  class JmatchNotable {
    public JtradeNotable buy = null;
    public JtradeNotable sell = null;

    public JmatchNotable(JtradeNotable buy,JtradeNotable sell) {
      this.buy = buy;
      this.sell = sell;
    }

    public String serialize() {
      // A null side serializes as an empty value, as in "buy=,sell=...".
      return "buy=" + (buy == null ? "" : buy.serialize()) + ",sell=" + (sell == null ? "" : sell.serialize());
    }

    public String toString() {
      return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
    }
  }

  // --------------------------- end of Notable Class ------------------------------------
  // ------------------------- logical fetch functions  ---------------------------


  /**
   * Sums the costliness of the card's sell trades within the period
   * whose value is below their costliness.
   */
  public BigDecimal getCAPITALPERDAY(Map args,Map transientVar) throws Exception {
    String command = "CAPITALPERDAY";
    Trace.info(this,new StringBuilder("CAPITALPERDAY args : ").append(args).append(", person=").append(transientVar == null ? null : transientVar.get("person")).toString());
    // A person in transientVar takes precedence, since its identity replaces this card below.
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");

    if(person != null) {
      card = person.getIdentity();
    }

    if ( card == null ) {
      throw new MonitorException("Card id not specified");
    }

    Structure struct = StructureManager.get("CAPITALPERDAY");
    if(struct == null) {
      throw new MonitorException("CAPITALPERDAY structure not found");
    }

    java.math.BigDecimal result = null;

    // Unless both Period and TimeID are bound, the window starts at the current date.
    String startdate = getDate().toString();
    String enddate = null;

    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");

    struct.unify(args,new Variable[]{Period,TimeID});

    // cache lookup
    String commandWithParams = new StringBuilder("CAPITALPERDAY(").append(Period.toString()).append(",").append(TimeID.toString()).append(")").toString();

    // On a cache hit, the references stored with the cached value are re-added, so the person
    // still gets the supporting records.
    if (!isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        person.addReference("CAPITALPERDAY",person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    // end of cache logic

    if ( Period.getObject() != null && TimeID.getObject() != null ) {
      // PERIOD_OF may return null, and the start then stays at the current date.
      java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());

      if (date != null) {
        startdate = date.toString();
      }
    }
    // filter based on expression
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if ( exp != null ) {
      // A filter from the expression replaces all three values, and any key absent from it becomes
      // null.
      Map map = exp.getFilter("CAPITALPERDAY");
      if ( map != null ) {
        xchgmkt = (String)map.get("xchgmkt");
        kyctype = (String)map.get("kyctype");
        custtype = (String)map.get("custtype");
      }
    }

    // The kyctype may name a property that holds the actual set of KYC types. If no such property
    // exists, the name itself is used as the set.
    String KYCTYPES = (getProperties() == null) ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }

    JtradeContent jc = new JtradeContent();

    java.io.BufferedReader br = getBufferedReader(card);
    if(br != null) {
      try {
        // These are the sell reference prefixes, "SE" by default. They are tested against the
        // first two characters of referno.
        String SELL = (getProperties() == null) ? null : (String)getProperties().get("SELL");
        if(SELL == null) {
          SELL = "SE";
        }

        String line = null;

        enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();

        Trace.info(this,new StringBuilder("CAPITALPERDAY, current=").append(getDate()).append(", start=").append(startdate).append(", enddate=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", set=").append(SELL).append(", kyctypes=").append(KYCTYPES).toString());

        // The card is converted once before the loop so that it compares against jc.cardid as
        // parsed from the journal.
        card = convert(card);

        while((line = br.readLine()) != null) {
          if(line.trim().length() <= 0) {
            continue;
          }
          // One JtradeContent instance is reused, and parse overwrites it for every line.
          jc.parse(line);

          if(!card.equals(jc.cardid)) {
            continue;
          }

          if(xchgmkt != null) {
            boolean valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid && jc.costliness != null) {
              // referno must have at least two characters, or substring throws.
              String reftype = jc.referno.substring(0,2);

              if(util.isInset(reftype,SELL)) {
                String transdate = jc.transdate.toString();
                // java.sql.Date.toString gives yyyy-mm-dd, so string order is date order and both
                // bounds are inclusive. Only sells whose value is below their costliness count;
                // for example, value 90 with costliness 100 adds 100 to the total.
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.value.compareTo(jc.costliness) < 0) {
                  result = (result == null ? ZERO : result).add(jc.costliness);

                  if(person != null) {
                    // The reference carries the running total up to this trade, not this trade's
                    // own costliness.
                    ReferenceInterface ref = person.addReference("CAPITALPERDAY",new Reference(jc.recno,getTable(),result));

                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }

                  }
                } // transdate range
              } // SELL
            } // valid
            continue;
          }

            boolean valid = true;
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(valid && jc.costliness != null) {
              String reftype = jc.referno.substring(0,2);

              if(util.isInset(reftype,SELL)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.value.compareTo(jc.costliness) < 0) {
                  result = (result == null ? ZERO : result).add(jc.costliness);
                  if(person != null) {
                    ReferenceInterface ref = person.addReference("CAPITALPERDAY",new Reference(jc.recno,getTable(),result));

                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }

                  }
                } // transdate range
              } // SELL
            } // valid

        } // while
      }
      finally {
        // A failing close propagates from here and replaces any result.
        br.close();
      }
    }
    else {
      Trace.info(this,new StringBuilder("CAPITALPERDAY Stream reader null '").append(getTable()).append("' : ").append(card).toString());
    }

    jc.clear();
    jc = null;

    // A null result, meaning no qualifying trade, is stored as well. The lookup above ignores null
    // values, so an empty period is rescanned on every call.
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams,result);
    }

    return result;
  }


  /**
   * Counts the card's sell trades within the verify days that are matched
   * by a buy trade with the same confirmation number.
   */
  public BigDecimal getCARDMATCHEDCOUNT(Map args,Map transientVar) throws Exception {
    String command = "CARDMATCHEDCOUNT";
    Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT args : ").append(args).append(", person=").append(transientVar == null ? null : transientVar.get("person")).toString());
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");

    if(person != null) {
      card = person.getIdentity();
    }

    if(card == null) {
      throw new MonitorException("Card id not specified");
    }

    Structure struct = StructureManager.get("CARDMATCHEDCOUNT");
    if(struct == null) {
      throw new MonitorException("CARDMATCHEDCOUNT structure not found");
    }

    // This stays empty if PERIOD_OF returns null. An empty string sorts before every date, so then
    // no lower bound applies.
    String startdate = "";
    String enddate = null;
    Variable VerifyDays = new Variable("VerifyDays");

    String params = VerifyDays.toString();
    struct.unify(args,new Variable[]{VerifyDays});
    // VerifyDays is mandatory here, whereas CAPITALPERDAY works without its parameters.
    if(VerifyDays.getObject() == null) {
      throw new MonitorException(new StringBuilder("CARDMATCHEDCOUNT(").append(params).append(") null error, parameter name could not be found").toString());
    }

    // cache lookup
    String commandWithParams = new StringBuilder("CARDMATCHEDCOUNT(").append(VerifyDays.toString()).append(")").toString();

    if (!isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        person.addReference("CARDMATCHEDCOUNT",person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    // end cache logic

    java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),"D",getDate());
    if (date != null) {
      startdate = date.toString();
    }

    // get XCHGMKT from filter
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if ( exp != null ) {
      Map map = exp.getFilter("CARDMATCHEDCOUNT");
      if ( map != null ) {
        xchgmkt = (String)map.get("xchgmkt");
        kyctype = (String)map.get("kyctype");
        custtype = (String)map.get("custtype");
      }
    }

    String KYCTYPES = (getProperties() == null) ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }

    // The window ends today, inclusive.
    enddate = getDate().toString();

    java.util.Map trxmap = new java.util.HashMap();
    JtradeContent jc = new JtradeContent();

    // first pass: collect the card's sell trades per transaction date
    java.io.BufferedReader br = getBufferedReader(card);
    try {
      if(br != null) {
        String line = null;

        if(startdate == null) {
          startdate = "";
        }

        Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT, current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").append(KYCTYPES).toString());

        card = convert(card);

        while((line = br.readLine()) != null) {
          if(line.trim().length() <= 0) {
            continue;
          }
          jc.parse(line);

          // Trades without a confirmation number cannot be paired, so both passes drop them.
          if(jc.confirmno == 0L) {
            continue;
          }

          if(!card.equals(jc.cardid)) {
            continue;
          }

          if(xchgmkt != null) {
            boolean valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid) {
              String reftype = jc.referno.substring(0,2);

              if("SE".equals(reftype)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                  // Sells are bucketed by transaction date. That date key later selects the
                  // journal read in the second pass.
                  JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                  if(jlist == null) {
                    jlist = new JlistNotable();
                    trxmap.put(transdate,jlist);
                  }
                  jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                }
              } // SELL
            } // valid
            continue;
          }

          // ALL FILTER, filter based on KYCTYPES and CUSTTYPE only
          boolean valid = true;
          if(custtype != null && custtype.length() > 0) {
            valid = valid && util.isInset(jc.custtype,custtype);
          }

          if(KYCTYPES != null && KYCTYPES.length() > 0) {
            valid = valid && util.isInset(jc.kyctype,KYCTYPES);
          }

          if(valid) {
            String reftype = jc.referno.substring(0,2);

            if("SE".equals(reftype)) {
              String transdate = jc.transdate.toString();
              if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
                if(jlist == null) {
                  jlist = new JlistNotable();
                  trxmap.put(transdate,jlist);
                }
                jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
              }
            } // SELL
          } // valid
        } // while
      }
      else {
        Trace.info(this,new StringBuilder("CARDMATCHEDCOUNT Stream reader null '").append(getTable()).append("' : ").append(card).toString());
      }
    }
    finally {
      // Close failures are swallowed so they cannot hide the result or an earlier exception.
      try {
        if(br != null) {
          br.close();
        }
      }
      catch(Exception e) {}
    }

    java.util.Map match = new java.util.HashMap();

    // second pass: match buy trades of each date against the collected sell trades
    for(java.util.Iterator it = trxmap.keySet().iterator();it.hasNext();) {
      String trxdate = (String)it.next();
      JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
      if(jlist != null) {
        Trace.info(this,new StringBuilder("List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).append(", trxdate=").append(trxdate).append(", enddate=").append(enddate).toString());

    // This stream is opened by trade date rather than by card, so each buy line is checked against
    // the card again below.
    java.io.BufferedReader br1 = getBufferedReader(trxdate);
    try {
    if(br1 != null) {
      String line = null;
      while((line = br1.readLine()) != null) {
        if(line.trim().length() <= 0) {
          continue;
        }
        jc.parse(line);

        if(jc.confirmno == 0L) {
          continue;
        }

        // Only buys of the same card as the collected sells are considered.
        boolean valid = card.equals(jc.cardid);
        if(valid) {
          if(xchgmkt != null) {
            valid =  util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype != null && custtype.length() > 0) {
             valid = valid && util.isInset(jc.custtype,custtype);
            }

            if(KYCTYPES != null && KYCTYPES.length() >0 ) {
              valid = valid && util.isInset(jc.kyctype,KYCTYPES);
            }

            if(valid) {
              String reftype = jc.referno.substring(0,2);

              if("BU".equals(reftype)) {
                String transdate = jc.transdate.toString();
                if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                  // A buy is paired with every sell of that date that shares its confirmation
                  // number, so repeated numbers give several matches.
                  int jsz = jlist.sell.size();
                  for(int j=0;j<jsz;j++) {
                    JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                    if(js != null && js.confirmno == jc.confirmno) {
                      java.util.List mlist = (java.util.List)match.get(trxdate);
                      if(mlist == null) {
                        mlist = new java.util.ArrayList();
                        match.put(trxdate,mlist);
                      }
                      mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid),js));
                    }
                  }
                }
              } // BUY
            } // valid
            continue;
          }

          // ALL FILTER, filter based on KYCTYPES and CUSTTYPE only
          valid = true;
          if(custtype != null && custtype.length() > 0) {
            valid = valid && util.isInset(jc.custtype,custtype);
          }

          if(KYCTYPES != null && KYCTYPES.length() > 0) {
            valid = valid && util.isInset(jc.kyctype,KYCTYPES);
          }

          if(valid) {
            String reftype = jc.referno.substring(0,2);

            if("BU".equals(reftype)) {
              String transdate = jc.transdate.toString();
              if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                int jsz = jlist.sell.size();
                for(int j=0;j<jsz;j++) {
                  JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                  if(js != null && js.confirmno == jc.confirmno) {
                    // This list is a Vector here but an ArrayList in the other branch. Both are
                    // read back as java.util.List below.
                    Vector mlist = (Vector)match.get(trxdate);
                    if(mlist == null) {
                      mlist = new Vector();
                      match.put(trxdate,mlist);
                    }
                    mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid),js));
                  }
                }
              }
            } // BUY
          } // valid
        } // card
      } // while
    } // br1 != null
    }
    finally {
        try {
          if(br1 != null) {
            br1.close();
          }
        }
        catch(Exception e) {}
    }
      }
    }

    trxmap.clear();
    trxmap = null;

    try {
      for(java.util.Iterator it = match.keySet().iterator();it.hasNext();) {
        String transdate = (String)it.next();
        java.util.List mlist = (java.util.List)match.get(transdate);
        if(mlist != null) {
          dumpMatch(mlist);
          Trace.info(this,new StringBuilder("match list size = ").append(mlist.size()).toString());
            int counter = mlist.size();
            if(counter > 0) {
              Trace.info(this,new StringBuilder("match count = ").append(counter).toString());
              BigDecimal result = new BigDecimal(counter);
              for(java.util.Iterator it1 = mlist.iterator();it1.hasNext();) {
                JmatchNotable jmat = (JmatchNotable)it1.next();
                if(jmat != null && person != null) {
                  // When the person owns the buy, the buy record is referenced with the sell's
                  // card as counterparty. Otherwise the sell record is referenced with the buy's
                  // card.
                  if(person.getIdentity().equals(jmat.buy.cardid)) {
                    ReferenceInterface ref = person.addReference("CARDMATCHEDCOUNT",new Reference(jmat.buy.recno,getTable(),null,jmat.sell.cardid));
                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                  else {
                    ReferenceInterface ref = person.addReference("CARDMATCHEDCOUNT",new Reference(jmat.sell.recno,getTable(),null,jmat.buy.cardid));
                    if(!isAlwaysEvaluated()) {
                      person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                }
              }

              // cache logic
              if(!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams,result);
              }
              // end cache logic
              return result;
            }
          }
        }
    }
    finally {
    // This also runs on the early return above, so the maps and the parser are released on every
    // path.
    match.clear();
    match = null;

    jc.clear();
    jc = null;
    }

    // Zero is cached when nothing matched, so later calls return it from the cache instead of
    // rescanning.
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams,ZERO);
    }

    return ZERO;
  }

}
