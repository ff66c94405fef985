package com.fs.dev.risk.monitor;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.util.Map;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

  /**
   * Runs execute with all three connections before every call, whatever the function name. Names
   * match case-insensitively, and an unknown name throws MonitorException rather than returning
   * null.
   */
  public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
    execute(this.getConnection(), this.getCenterConnection(), this.getGlobalConnection(), transientVar);
    if("BUYVOLUME".equalsIgnoreCase(function.getName())) {
      return getBUYVOLUME(args, transientVar);
    }
    if("BUYAMT".equalsIgnoreCase(function.getName())) {
      return getBUYAMT(args, transientVar);
    }
    if("SELLVOLUME".equalsIgnoreCase(function.getName())) {
      return getSELLVOLUME(args, transientVar);
    }
    if("SELLAMT".equalsIgnoreCase(function.getName())) {
      return getSELLAMT(args, transientVar);
    }
    if("MATCHEDCONFIRM".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCONFIRM(args, transientVar);
    }
    if("MATCHEDCONFIRMTEAM".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCONFIRMTEAM(args, transientVar);
    }
    if("PTPERCENTLOSS".equalsIgnoreCase(function.getName())) {
      return getPTPERCENTLOSS(args, transientVar);
    }
    if("PTLOSSPERDAY".equalsIgnoreCase(function.getName())) {
      return getPTLOSSPERDAY(args, transientVar);
    }
    if("COUNTTRADEDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTTRADEDAY(args, transientVar);
    }
    if("COUNTLOSSDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTLOSSDAY(args, transientVar);
    }
    if("COUNTLOSSTRX".equalsIgnoreCase(function.getName())) {
      return getCOUNTLOSSTRX(args, transientVar);
    }
    if("SELOSSPERDAY".equalsIgnoreCase(function.getName())) {
      return getSELOSSPERDAY(args, transientVar);
    }
    if("CAPITALPERDAY".equalsIgnoreCase(function.getName())) {
      return getCAPITALPERDAY(args, transientVar);
    }
    if("COSTLOSSDAY".equalsIgnoreCase(function.getName())) {
      return getCOSTLOSSDAY(args, transientVar);
    }
    if("COUNTBUYDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTBUYDAY(args, transientVar);
    }
    if("COUNTSELLDAY".equalsIgnoreCase(function.getName())) {
      return getCOUNTSELLDAY(args, transientVar);
    }
    
    if("PUTTHROUGH".equalsIgnoreCase(function.getName())) {
      return getPUTTHROUGH(args, transientVar);
    }
    if("DEALCONFIRMINCARD".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINCARD(args, transientVar);
    }
    if("DEALCONFIRMINTRADER".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINTRADER(args, transientVar);
    }
    if("DEALCONFIRMINTEAM".equalsIgnoreCase(function.getName())) {
      return getDEALCONFIRMINTEAM(args, transientVar);
    }
    if("CARDMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getCARDMATCHEDCOUNT(args, transientVar);
    }
    if("TRADERMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getTRADERMATCHEDCOUNT(args, transientVar);
    }
    if("TEAMMATCHEDCOUNT".equalsIgnoreCase(function.getName())) {
      return getTEAMMATCHEDCOUNT(args, transientVar);
    }
    
    if("MATCHEDCARDCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDCARDCOUNT(args, transientVar);
    }
    
    if("MATCHEDTRADERCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDTRADERCOUNT(args, transientVar);
    }
    
    if("MATCHEDTEAMCOUNT".equalsIgnoreCase(function.getName())) {
      return getMATCHEDTEAMCOUNT(args, transientVar);
    }
    
    throw new MonitorException(function.getName() + " function not supported on " + this.getName());
  }
  
  @Override
  public String fetchVersion() {
    // Appends this class's revision line after the parent's, so the text lists every level of the
    // hierarchy.
    return super.fetchVersion() +
      JtradeMonitor.class + "=" + "$Revision$\n";
  }
  
  /**********************
   * BUSINESS REQUIREMENT
   * 1. When an exchange market is given, considered only those BUY transactions
   *    having the same Exchange Market, KYCTYPE and CUSTTYPE as the filter
   * 2. Otherwise considered only those BUY transactions having the same CUSTTYPE
   * 3. Considered only those BUY (code 'BU' by default) transactions
   **********************/
  public BigDecimal getBUYAMT(Map args, Map transientVar) throws Exception {
    String command="BUYAMT";
    Trace.info(this,"BUYAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    if(person != null) {
      // A person in transientVar wins over the plain "card" entry.
      card = person.getIdentity();
    }
    if(card == null) {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = StructureManager.get(command);
    if(struct == null) {
      throw new MonitorException(command + " structure not found");
    }
    BigDecimal result = null;

    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");

    String params = Period.toString() + "," + TimeID.toString();
    
    // Binds Period and TimeID from args. Both must be bound or the call throws.
    struct.unify(args, new Variable[]{Period, TimeID});

    if((Period.getObject() == null) || (TimeID.getObject() == null)) {
      throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
    }
    
    // Cache key per period. For example, BUYAMT(M,1) and BUYAMT(M,2) are cached apart.
    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    if(
      !isAlwaysEvaluated() && person != null
    ) {
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      // A null cached value counts as absent, so a total that came out null is scanned again on
      // the next call.
      if(avalue != null) {
        // Retain previous reference
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    
    java.sql.Date date = FunctionMonitor.PERIOD_OF(
      Period.toString(),
      TimeID.toString(), getDate()
    );
    if(date != null) {
      // If PERIOD_OF returns null, startdate stays "". Every string compares >= "", so the period
      // then has no lower bound.
      startdate = date.toString();
    }
    
    // These parameters may be used throughout the monitor
    // But the expression with FILTER function will override the original
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");

    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if(exp != null) {
      Map map = exp.getFilter(command);
      
      // A filter map replaces all three values, even with null. A key missing from the map clears
      // the earlier value instead of keeping it.
      if(map != null) {
        // Overwritten over previous exchange MARKET
        xchgmkt = (String)map.get("xchgmkt");          
        kyctype = (String)map.get("kyctype");  
        custtype = (String)map.get("custtype");
      } // Else defaulted to previous
      
    }

    // The properties may map a kyctype to a set of types. If there is no mapping, the kyctype
    // itself is used as the set.
    String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
      KYCTYPES = kyctype;
    }
    
    JtradeContent jc = new JtradeContent();
    BufferedReader br = this.getBufferedReader(card);
    if(br != null) {
      try {
        // The BUY set comes from the properties, with "BU" as the default.
        String BUY = getProperties() == null ? null : (String)getProperties().get("BUY");
        if(BUY == null) {
          BUY = "BU";
        }
  
        if(startdate == null) {
          startdate = "";
        }
        // Dates are compared as strings. java.sql.Date prints yyyy-mm-dd, where string order
        // matches date order, so transdate and enddate must print the same way.
        String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
  
        Trace.info(this, 
          command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + 
          ", set=" + BUY + ", kyctypes=" + KYCTYPES
        );
  
        String line = null;
        
        // Only the comparison key is converted. The reader was opened with the card as given.
        for(card = convert(card); (line=br.readLine()) != null; ) {
          if(line.trim().length() <= 0) {
            continue;
          }
          
          // One JtradeContent is reused. Each parse overwrites the previous row's fields.
          jc.parse(line);
          if(card.equals(jc.cardid)) {
            // With a market given, market, custtype and kyctype all filter. Without one, only
            // custtype filters and kyctype is ignored.
            if(xchgmkt != null)  {
              boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              
              // BUSINESS REQUIREMENT: Considered only those transactions whose ReferNo starts with a code from the BUY set
              if(valid) {
                if(jc.netvalue != null) {
                  // Needs referno of at least two characters. A shorter one throws
                  // StringIndexOutOfBoundsException and ends the scan.
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    // Both period bounds are inclusive.
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      // The first match seeds the sum from ZERO, which is why no match leaves the
                      // result null.
                      result = (result == null ? ZERO : result).add(jc.netvalue);
                      if(person != null) {
                        // Each reference stores the running total up to that row, not the row's
                        // own value.
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }
            } else {
              // With no market, custtype is the only filter applied.
              boolean valid = true;
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(valid) {
                if(jc.netvalue != null) {
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      result = (result == null ? ZERO : result).add(jc.netvalue);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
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
      } finally {
        // Closes the reader even if a parse or read fails partway.
        br.close();
      }
    } else {
      Trace.info(this, command + " Stream reader null '" + this.getTable() + "' : " + card);
    }
    
    jc.clear();
    jc = null;
    
    if(!isAlwaysEvaluated() && person != null) {
      // Stores the result even when it is null. Per line 155, that leaves nothing cached.
      person.setAccordingTo(commandWithParams, result);
    }
    
    return result;
  }

  /**
   * Same selection and caching as getBUYAMT, but sums jc.value instead of netvalue. Rows with a
   * null value are skipped. The cache key starts with BUYVOLUME, so it never collides with BUYAMT.
   */
  public BigDecimal getBUYVOLUME(Map args, Map transientVar) throws Exception {
    String command = "BUYVOLUME";
    
    Trace.info(this,command+" args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    if(person != null) {
      card = person.getIdentity();
    }

    if(card == null) {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = StructureManager.get(command);
    if(struct == null) {
      throw new MonitorException(command + " structure not found");
    }
    BigDecimal result = null;

    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    
    String params = Period.toString() + "," + TimeID.toString();
    
    // Period and TimeID must both bind, or the call throws before any file is read.
    struct.unify(args, new Variable[]{Period, TimeID});

    if((Period.getObject() == null) || (TimeID.getObject() == null)) {
      throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    if(
      !isAlwaysEvaluated() && person != null
    ) {
      // A cache hit returns at once and re-adds the saved references. A null stored value forces a
      // new scan.
      BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue != null) {
        // Retain previous reference
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF(
      Period.toString(),
      TimeID.toString(), getDate()
    );
    // With no period start, startdate "" lets every transdate pass the lower bound.
    if(date != null) {
      startdate = date.toString();
    }
    
    // These parameters may be used throughout the monitor
    // But the expression with FILTER function will override the original
    String kyctype = (String)transientVar.get("kyctype");
    String xchgmkt = (String)transientVar.get("xchgmkt");
    String custtype = (String)transientVar.get("custtype");
    
    ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    if(exp != null) {
      Map map = exp.getFilter(command);
      
      // Replaces xchgmkt, kyctype and custtype together. A key missing from the map becomes null.
      if(map != null) {
        // Overwritten over previous exchange MARKET
        xchgmkt = (String)map.get("xchgmkt");          
        kyctype = (String)map.get("kyctype");  
        custtype = (String)map.get("custtype");
      } // Else defaulted to previous
      
    }

    String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));
    if(KYCTYPES == null) {
    	KYCTYPES = kyctype;
    }
  
    JtradeContent jc = new JtradeContent();
    BufferedReader br = this.getBufferedReader(card);
    if(br != null) {
      try {
        String BUY = getProperties() == null ? null : (String)getProperties().get("BUY");
        if(BUY == null) {
          BUY = "BU";
        }
  
        if(startdate == null) {
          startdate = "";
        }
        String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
        
        Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", set=" + BUY+", kyctypes="
          + KYCTYPES
        );
  
        String line = null;
        // Compares rows against the converted card, while the reader was opened with the card as
        // given.
        for(card = convert(card); (line = br.readLine()) != null; ) {
          if(line.trim().length() <= 0) {
            continue;
          }
  
          jc.parse(line);
          if(card.equals(jc.cardid)) {
            if(xchgmkt != null)  {
              boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(KYCTYPES != null && KYCTYPES.length() > 0) {
                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
              }
              
              if(valid) {
                if(jc.value != null) {
                  // Needs referno of at least two characters, or the scan ends with
                  // StringIndexOutOfBoundsException.
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      // Sum starts at ZERO on the first match. With no match the result stays
                      // null.
                      result = (result == null ? ZERO : result).add(jc.value);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
                          person.addAccordingReference(commandWithParams, ref);
                        }
                      }
                    }
                  }
                }
              }
            } else {
              boolean valid = true;
              if(custtype != null && custtype.length() > 0) {
                valid = valid && util.isInset(jc.custtype, custtype);
              }
              if(valid) {
                if(jc.value != null) {
                  String reftype = jc.referno.substring(0,2);
                  if(util.isInset(reftype, BUY)) {
                    String transdate = jc.transdate.toString();
                    if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                      result = (result == null ? ZERO : result).add(jc.value);
                      if(person != null) {
                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
                        if(!isAlwaysEvaluated()) {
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
      } finally {
        // The reader is closed on every path, including exceptions.
        br.close();
      }
    } else {
      Trace.info(this, command + " Stream reader null '" + this.getTable() + "' : " + card);
    }
    jc.clear();
    jc = null;
    
    if(!isAlwaysEvaluated() && person != null) {
      person.setAccordingTo(commandWithParams, result);
    }
    
    return result;
  }

}
