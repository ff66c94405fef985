package com.fs.dev.risk.monitor;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorDiscoverInterface;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Journal monitor that evaluates the TCSTOCKVAL function over a card's "out_" and "in_" journal
 * streams and exposes the records it counts as references on the person.
 */
public class JstockMonitor extends JournalMonitor implements RecordSetInterface
{
  /*
   * Computes the TCSTOCKVAL total by scanning the out and in journal streams
   * for a card, skipping transfers whose transferer matches a related person
   * or customer of the counterparty.
   */
  public BigDecimal getTCSTOCKVAL(Map args, Map transientVar)
  throws Exception
  {
    String function = "TCSTOCKVAL";
    Trace.info(this, function + " args : " + args + ", person=" +
               ((transientVar == null) ? null : transientVar.get("person")));
    // A person in transientVar takes precedence: its identity replaces any "card" value, so the
    // card entry only matters when no person is given.
    String card= (String)transientVar.get("card");
    PersonalInterface person = 
      (PersonalInterface)transientVar.get("person");
    if (person != null) card = person.getIdentity();
    if (card == null)
    {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = (Structure)StructureManager.get(function);
    if (struct == null) 
    {
      throw new MonitorException(function + " structure not found");
    }
    BigDecimal result = null;
    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    // Built before unify and used only in the exception message thrown when Period or TimeID stays
    // unbound.
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify(args, 
                 new Variable[] {Period, TimeID});
    // Both Period and TimeID must unify from args; if either is missing, the whole evaluation
    // fails with a MonitorException instead of returning null.
    if (Period.getObject() != null &&
        TimeID.getObject() != null)
    {
      // Cache key for this call, made from the bound values. The same key is used for the lookup
      // below, for every reference added, and for setAccordingTo at the end, so all four must stay
      // in step.
      String commandWithParams = function + "(" +
                                 Period.toString() + "," +
                                 TimeID.toString() + ")";
      // Shortcut: a previously stored total for the same key is returned without reading any
      // stream, and its references are re-attached under the function name. A stored null does not
      // count as a hit, so a call that matched nothing is scanned again next time.
      if (!isAlwaysEvaluated() && person != null)
      {
        BigDecimal avalue = (BigDecimal)
          person.getAccordingWith(commandWithParams);
        if (avalue != null)
        {
          person.addReference(function, 
            person.getAccordingReferences(commandWithParams));
          return avalue;
        }
      }
      java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
                                TimeID.toString(), getDate());
      if (date != null) startdate = date.toString();
      String kyctype= (String)transientVar.get("kyctype");
      String xchgmkt = (String)transientVar.get("xchgmkt");
      String custtype = (String)transientVar.get("custtype");
      ExpressionInterface exp =
          (ExpressionInterface) transientVar.get("expression");
      // When the expression supplies a filter map, it replaces all three filters at once. A key
      // absent from the map clears that filter to null rather than keeping the transientVar value.
      if (exp != null)
      {
        Map map = exp.getFilter(function);
        if (map != null)
        {
          xchgmkt = (String)map.get("xchgmkt");
          kyctype= (String)map.get("kyctype");
          custtype = (String)map.get("custtype");
        }
      }
      // The kyctype value is first looked up in the properties as a key for a set of KYC types. If
      // there is no such entry, the raw kyctype value is used as the set itself.
      String KYCTYPES = (getProperties() == null) ? null :
                        ((kyctype == null) ? null :
                        (String)getProperties().get(kyctype));
      if (KYCTYPES == null) KYCTYPES = kyctype;
      // Person types accepted when matching related persons; "B,C" is the default when the
      // property is absent.
      String BOCP = (getProperties() == null) ? null :
                    (String)getProperties().get("BOCP");
      if (BOCP == null) BOCP = "B,C";
      // Accepted two-character reference-number prefixes; "TC" is the default when the property is
      // absent.
      String TCSTOCKVAL = (getProperties() == null) ? null :
                          (String)getProperties().get("TCSTOCKVAL");
      if (TCSTOCKVAL == null) TCSTOCKVAL = "TC";
      ListResultInterface tcustmonitor = null;
      ListResultInterface monitor = null;
      // Both lookup monitors are optional. Without them no transfer is excluded by name, and every
      // record that passes the other filters is counted.
      MonitorDiscoverInterface discover = 
        (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
      if (discover != null)
      {
        monitor = (ListResultInterface)
          discover.getMonitorByName("TcustpsnMonitor");
        tcustmonitor = (ListResultInterface)
          discover.getMonitorByName("TcustMonitor");
      }
      if (startdate == null) startdate = "";
      // Both date bounds are inclusive and compared as strings. java.sql.Date.toString gives
      // yyyy-mm-dd, so lexical order equals date order, provided transdate prints in the same
      // form.
      String enddate = parsePeriodDate(getDate(),
                                       TimeID.toString()).toString();
      Trace.info(this, function + ", current=" + getDate() +
                 ", start=" + startdate + ", end=" + enddate +
                 ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
      // One content object is reused for every line of the out stream. The in stream below gets a
      // fresh one built with true.
      JstockContent jc = new JstockContent(false);
      // A missing stream is only logged; the other direction is still scanned and the total is
      // unaffected.
      BufferedReader br = getBufferedReader("out_" + card);
      if (br != null)
      {
        try 
        {
          // Record card ids are compared with the converted card, while the stream name uses the
          // raw card.
          String acard = convert(card);
          String line = null;
          while ((line = br.readLine()) != null)
          {
            if (line.trim().length() <= 0) continue;
            jc.parse(line);
            // out transfers
            if (acard.equals(jc.outcardid) &&
                jc.incardid != null && 
                jc.incardid.trim().length() > 0 &&
                !jc.outcardid.equals(jc.incardid))
            {
              // With a market filter, the record's market must be in the set. Without one (the
              // else branch), any market passes and only customer type and KYC type apply.
              if (xchgmkt != null)
              {
                // Only strictly positive values are counted; null, zero and negative values are
                // skipped.
                if (jc.value != null &&
                    jc.value.compareTo(ZERO) > 0)
                {
                  boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                  // The out stream filters on the sender's customer type and KYC type, because the
                  // card is the sending side here.
                  if (custtype != null && custtype.length() > 0)
                  {
                    valid = valid && 
                      util.isInset(jc.outcusttype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) 
                  {
                    valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
                  }
                  if (valid)
                  {
                    boolean found = false;
                    List list = null;
                    List tcustlist = null;
                    if (monitor != null)
                    {
                      // Related persons are looked up by the counterparty's card id (the receiver
                      // in this stream).
                      list = (List)monitor.getListResults(jc.incardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        // A related-person entry for the card itself is ignored, and only person
                        // types in BOCP can exclude a transfer. A blank transferer name never
                        // matches.
                        if (tc != null && !acard.equals(tc.cardid) &&
                            util.isInset(tc.persontype, BOCP) &&
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          // Null name parts become empty strings so the concatenation never
                          // contains "null".
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          // Related-person names are joined with no separator and compared as
                          // stored. This differs from the customer match below, which uses a space
                          // and unicodeToNative.
                          String name = tmp_tname + tmp_tsurname;
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (tcustmonitor != null)
                    {
                      tcustlist = (List)tcustmonitor.getListResults(jc.incardid);
                    }
                    // check if the transferer's name matches the counterparty customer's name
                    if (tcustlist != null)
                    {
                      int isz = tcustlist.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustContent tc = (TcustContent)tcustlist.get(i);
                        if (tc != null && 
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          // Customer names are joined with a single space and converted to native
                          // encoding before the exact, case-sensitive comparison.
                          String name = tmp_tname + " " + tmp_tsurname;
                          name = BeanUtility.unicodeToNative(name);
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    // Only a transfer whose transferer matches neither a related person nor the
                    // counterparty customer is counted.
                    if (!found)
                    {
                      // referno must have at least two characters; substring throws otherwise and
                      // aborts the scan through the finally block.
                      String reftype = jc.referno.substring(0, 2);
                      if (util.isInset(reftype, TCSTOCKVAL))
                      {
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) >= 0 &&
                            transdate.compareTo(enddate) <= 0)
                        {
                          // result stays null until the first counted record. A null return
                          // therefore means nothing qualified, which is distinct from a zero
                          // total.
                          result = (result == null) ? ZERO : result;
                          result = result.add(jc.value);
                          if (person != null)
                          {
                            // Each reference carries the running total, not the record's own
                            // value. For example, values 100 then 50 give references holding 100
                            // and 150.
                            ReferenceInterface ref = person.addReference(function,
                              new Reference(jc.recno, getTable(), result));
                            if (!isAlwaysEvaluated())
                            {
                              // Recording the reference under the cache key lets a later cache hit
                              // re-attach the same references.
                              person.addAccordingReference(commandWithParams, ref);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
              else
              {
                boolean valid = true;
                if (custtype != null && custtype.length() > 0) 
                {
                  valid = valid && util.isInset(jc.outcusttype, custtype);
                }
                if (KYCTYPES != null && KYCTYPES.length() > 0) 
                {
                  valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
                }
                if (valid)
                {
                  if (jc.value != null &&
                      jc.value.compareTo(ZERO) > 0)
                  {
                    boolean found = false;
                    List list = null;
                    List tcustlist = null;
                    if (monitor != null)
                    {
                      list = (List)monitor.getListResults(jc.incardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        if (tc != null && !acard.equals(tc.cardid) &&
                            util.isInset(tc.persontype, BOCP) &&
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + tmp_tsurname;
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (tcustmonitor != null)
                    {
                      tcustlist = (List)tcustmonitor.getListResults(jc.incardid);
                    }
                    // check if the transferer's name matches the counterparty customer's name
                    if (tcustlist != null)
                    {
                      int isz = tcustlist.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustContent tc = (TcustContent)tcustlist.get(i);
                        if (tc != null && 
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + " " + tmp_tsurname;
                          name = BeanUtility.unicodeToNative(name);
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (!found)
                    {
                      String reftype = jc.referno.substring(0, 2);
                      if (util.isInset(reftype, TCSTOCKVAL))
                      {
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) >= 0 &&
                            transdate.compareTo(enddate) <= 0)
                        {
                          result = (result == null) ? ZERO : result;
                          result = result.add(jc.value);
                          if (person != null)
                          {
                            ReferenceInterface ref = person.addReference(function,
                              new Reference(jc.recno, getTable(), result));
                            if (!isAlwaysEvaluated())
                            {
                              person.addAccordingReference(commandWithParams, ref);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        finally
        {
          // The reader is closed even when parsing or a substring call throws.
          br.close();
        }
      }
      else
      {
        Trace.info(this, function + " Stream reader null '" + 
                         getTable() + "' : out_" + card);
      }
      // The in stream reverses roles: the card must be the receiver, the counterparty is
      // outcardid, and the receiver's customer type and KYC type are filtered. Totals from both
      // streams add into the same result.
      jc = new JstockContent(true);
      br = getBufferedReader("in_" + card);
      if (br != null)
      {
        try 
        {
          String acard = convert(card);
          String line = null;
          while ((line = br.readLine()) != null)
          {
            if (line.trim().length() <= 0) continue;
            jc.parse(line);
            // in transfers
            if (acard.equals(jc.incardid) &&
                jc.outcardid != null && 
                jc.outcardid.trim().length() > 0 &&
                !jc.outcardid.equals(jc.incardid))
            {
              if (xchgmkt != null)
              {
                if (jc.value != null &&
                    jc.value.compareTo(ZERO) > 0)
                {
                  boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                  if (custtype != null && custtype.length() > 0) 
                  {
                    valid = valid && util.isInset(jc.incusttype, custtype);
                  }
                  if (KYCTYPES != null && KYCTYPES.length() > 0) 
                  {
                    valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
                  }
                  if (valid)
                  {
                    boolean found = false;
                    List list = null;
                    List tcustlist = null;
                    if (monitor != null)
                    {
                      // Counterparty lookups in the in stream use outcardid, the sender.
                      list = (List)monitor.getListResults(jc.outcardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        if (tc != null && !acard.equals(tc.cardid) &&
                            util.isInset(tc.persontype, BOCP) &&
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + tmp_tsurname;
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (tcustmonitor != null)
                    {
                      tcustlist = (List)tcustmonitor.getListResults(jc.outcardid);
                    }
                    // check if the transferer's name matches the counterparty customer's name
                    if (tcustlist != null)
                    {
                      int isz = tcustlist.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustContent tc = (TcustContent)tcustlist.get(i);
                        if (tc != null && 
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + " " + tmp_tsurname;
                          name = BeanUtility.unicodeToNative(name);
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (!found)
                    {
                      String reftype = jc.referno.substring(0, 2);
                      if (util.isInset(reftype, TCSTOCKVAL))
                      {
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) >= 0 &&
                            transdate.compareTo(enddate) <= 0)
                        {
                          result = (result == null) ? ZERO : result;
                          result = result.add(jc.value);
                          if (person != null)
                          {
                            ReferenceInterface ref = person.addReference(function,
                              new Reference(jc.recno, getTable(), result));
                            if (!isAlwaysEvaluated())
                            {
                              person.addAccordingReference(commandWithParams, ref);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
              else
              {
                boolean valid = true;
                if (custtype != null && custtype.length() > 0) 
                {
                  valid = valid && util.isInset(jc.incusttype, custtype);
                }
                if (KYCTYPES != null && KYCTYPES.length() > 0) 
                {
                  valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
                }
                if (valid)
                {
                  if (jc.value != null &&
                      jc.value.compareTo(ZERO) > 0)
                  {
                    boolean found = false;
                    List list = null;
                    List tcustlist = null;
                    if (monitor != null)
                    {
                      list = (List)monitor.getListResults(jc.outcardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        if (tc != null && !acard.equals(tc.cardid) &&
                            util.isInset(tc.persontype, BOCP) &&
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + tmp_tsurname;
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (tcustmonitor != null)
                    {
                      tcustlist = (List)tcustmonitor.getListResults(jc.outcardid);
                    }
                    // check if the transferer's name matches the counterparty customer's name
                    if (tcustlist != null)
                    {
                      int isz = tcustlist.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustContent tc = (TcustContent)tcustlist.get(i);
                        if (tc != null && 
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          String tmp_tname = tc.tname;
                          if (tmp_tname != null) tmp_tname = tc.tname;
                          else tmp_tname = "";
                          String tmp_tsurname = tc.tsurname;
                          if (tmp_tsurname != null) tmp_tsurname = tc.tsurname;
                          else tmp_tsurname = "";
                          String name = tmp_tname + " " + tmp_tsurname;
                          name = BeanUtility.unicodeToNative(name);
                          if (jc.transferername.equals(name))
                          {
                            found = true;
                            break;
                          }
                        }
                      }
                    }
                    if (!found)
                    {
                      String reftype = jc.referno.substring(0, 2);
                      if (util.isInset(reftype, TCSTOCKVAL))
                      {
                        String transdate = jc.transdate.toString();
                        if (transdate.compareTo(startdate) >= 0 &&
                            transdate.compareTo(enddate) <= 0)
                        {
                          result = (result == null) ? ZERO : result;
                          result = result.add(jc.value);
                          if (person != null)
                          {
                            ReferenceInterface ref = person.addReference(function,
                              new Reference(jc.recno, getTable(), result));
                            if (!isAlwaysEvaluated())
                            {
                              person.addAccordingReference(commandWithParams, ref);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        finally
        {
          br.close();
        }
      }
      else
      {
        Trace.info(this, function + " Stream reader null '" + 
                         getTable() + "' : in_" + card);
      }
      // The parse buffer is cleared before the total is returned, so it cannot be reused after
      // this point.
      jc.clear();
      jc = null; 
      // The total is stored even when null, but a null entry is never served from the cache above.
      if (!isAlwaysEvaluated() && person != null) 
        person.setAccordingTo(commandWithParams, result);
      return result;
    }
    else
    {
      throw new MonitorException(function + "(" + params +
                                 ") null error, parameter name could not be found");
    }
  }
}
