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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

// Notable-trade holder types and the MATCHEDTEAMCOUNT check that counts
// matched buy and sell trades of the same team per trade date.
public class JtradeMonitor
extends JournalMonitor
implements RecordSetInterface
{
  /**
   * Trades of one trade date, gathered before matching. Only the sell list is filled by
   * getMATCHEDTEAMCOUNT.
   */
  class JlistNotable
  {
    public Vector buy = new Vector();
    public Vector sell = new Vector();
    
    public String toString()
    {
      return super.toString()+"{buy="+buy+",sell="+sell+"}";
    }
  }
  
  /**
   * One matched buy and sell pair with the same confirm number and team.
   */
  class JmatchNotable
  {
    public JtradeNotable buy = null;
    public JtradeNotable sell = null;
    
    public JmatchNotable(JtradeNotable buy
                        ,JtradeNotable sell)
    {
      this.buy = buy;
      this.sell = sell;
    }
    
    public String serialize()
    {
      // A missing side serializes as an empty string.
      return "buy="+(buy==null ? "" : buy.serialize())+",sell="+(sell==null ? "" : sell.serialize());
    }
    
    public String toString()
    {
      return super.toString()+"{buy="+buy+",sell="+sell+"}";
    }
  }
  
  /**
   * Checks whether, on some trade date in the VerifyDays period ending today, the person's sells
   * matched by confirm number and team to buys satisfy Operator against MatchCount. Throws
   * MonitorException when there is no card or structure, or a parameter is unresolved.
   */
  public Boolean getMATCHEDTEAMCOUNT(Map args
                                    ,Map transientVar)
  throws Exception
  {
    final String command = "MATCHEDTEAMCOUNT";
    
    Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null : transientVar.get("person")));
    
    String card = (String)transientVar.get("card");
    PersonalInterface person = (PersonalInterface)transientVar.get("person");
    // The person's identity takes precedence over the card in transientVar.
    if( person != null ) card = person.getIdentity();
    
    if( card == null )
    {
      throw new MonitorException("Card id not specified");
    }
    
    /*
     * MATCHEDTEAMCOUNT (Operator,VerifyDays,MatchCount).
     */
    Structure struct = (Structure)StructureManager.get(command);
    if( struct == null )
    {
      throw new MonitorException(command+" structure not found");
    }
    
    String enddate = null;
    String startdate = "";
    Variable Operator = new Variable("Operator");
    Variable VerifyDays = new Variable("VerifyDays");
    Variable MatchCount = new Variable("MatchCount");
    
    String params = Operator.toString()+","
                   +VerifyDays.toString()+","
                   +MatchCount.toString()+"";
    
    /*
     * unify parameters to resolve operator, days and count.
     */
    struct.unify(args,new Variable[]{Operator,VerifyDays,MatchCount});
    
    if( Operator.getObject() != null
        &&
        VerifyDays.getObject() != null
        &&
        MatchCount.getObject() != null )
    {
      // The cache key includes all three resolved parameters, so different thresholds or periods
      // are cached separately.
      String commandWithParams = (new StringBuffer()).append(command).append("(")
                                                      .append(Operator.toString()).append(",")
                                                      .append(VerifyDays.toString()).append(",")
                                                      .append(MatchCount.toString())
                                                      .append(")").toString();
                                                      
      
      /*
       * speed up this calculation.
       */
      if( !isAlwaysEvaluated() && person != null )
      {
        // A cached result for the same command text and parameters skips the journal scan. Its
        // saved references are replayed so callers still see them.
        Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
        if( avalue != null )
        {
          person.addReference(command,person.getAccordingReferences(commandWithParams));
          return(avalue);
        }
      }
      
      /*
       * start of period by 'D' calendar.
       */
      java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString()
                                                    ,"D"
                                                    ,getDate());
        
      // When PERIOD_OF gives null, startdate stays empty and the period has no lower bound.
      if( date != null )
      {
        startdate = date.toString();
      }  
      
      String operate = Operator.toString();
      // MatchCount must be an integer, or parseInt throws NumberFormatException before any journal
      // is read.
      int matchCount = Integer.parseInt(MatchCount.toString());//for comparasion.
      
      String kyctype = (String)transientVar.get("kyctype");  
      String xchgmkt = (String)transientVar.get("xchgmkt");
      String custtype = (String)transientVar.get("custtype");
      
      /*
       * override variables for filtering.
       */
      ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
    
      if( exp != null )
      {
        // When a filter map exists, it replaces all three values, including with null for absent
        // keys. A null disables that filter.
        Map map = (Map)exp.getFilter(command);
        if( map != null )
        {
          xchgmkt = (String)map.get("xchgmkt");
          kyctype = (String)map.get("kyctype");
          custtype = (String)map.get("custtype");
        }
      }

      /*
       * resolve kyc types from properties, fall back to the kyc type itself.
       */
      String KYCTYPES = (getProperties() == null ? null : 
                          (kyctype == null ? null : (String)((Map)getProperties()).get(kyctype)));
      
      // A kyc type with no property entry is used as the filter set itself.
      KYCTYPES = KYCTYPES == null ? kyctype : KYCTYPES;
        
      /*
       * end of period is the current date.
       */
      enddate = getDate().toString();
      
      // Keyed by trade date as yyyy-mm-dd, the same text used to open the per-date reader below.
      Map<String,JlistNotable> trxmap = new HashMap<String,JlistNotable>();
      
      /*
       * reused parse buffer.
       */
      JtradeContent jc = new JtradeContent();
      
      /*
       * collect this person's sell deals within scheduled period,
       * grouped by trade date.
       */
      BufferedReader br = getBufferedReader(card);
      try
      {
        /*
         * prepare reader for reading.
         */
        if( br != null )
        {
          if( startdate == null ) startdate = "";//at least an empty to prevent comparasion.
          Trace.info(this,"MATCHEDTEAMCOUNT, current="+getDate()+", start="+startdate+", end="+enddate
                           +", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
          
          // The card is converted before comparison so it matches the form of jc.cardid in the
          // journal lines.
          card = convert(card);
          
          String line = null;
          while( (line=br.readLine()) != null )
          {
            /*
             *  ignore if content is empty.
             */
            if( line.trim().length() <= 0 ) continue;
            jc.parse(line);
            // Lines with confirm number zero are skipped, and only this card's lines are kept.
            if( jc.confirmno != 0 && card.equals(jc.cardid) )
            {
              /*
               * filter by exchanged market when given.
               */
              if( xchgmkt != null )
              {
                // Market, customer type and kyc type must all pass. Empty customer type or kyc
                // type strings mean no filter.
                boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
                
                /*
                 * cust type filter.
                 */
                if( custtype != null 
                    && custtype.length() > 0 )
                {
                  valid = valid && util.isInset(jc.custtype,custtype);
                }
                
                /*
                 * kyc type filter.
                 */
                if( KYCTYPES != null 
                    && KYCTYPES.length() > 0 )
                {
                  valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                }
                
                if( valid )
                {
                  /*
                   * sell trades only.
                   */
                  String reftype = jc.referno.substring(0,2);
                  if( "SE".equals(reftype) )
                  {
                    String transdate = jc.transdate.toString();
                    // Dates compare as strings because java.sql.Date.toString gives yyyy-mm-dd,
                    // where text order equals date order. For example, "2023-01-09" sorts before
                    // "2023-01-10". An empty startdate sorts before every date, which leaves only
                    // the upper bound.
                    if( transdate.compareTo(startdate) >= 0
                        &&
                        transdate.compareTo(enddate) <= 0 )
                    {
                      // Sells without an order time are dropped and can never be matched.
                      if( jc.ordertime != null )
                      {
                        JlistNotable jlist = trxmap.get(transdate);
                        if( jlist == null )
                        {
                          jlist = new JlistNotable();
                          trxmap.put(transdate,jlist);
                        }
                        jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                      }
                    }
                  }
                }
                // Skips the unfiltered-market branch below, which repeats the same checks without
                // the market test.
                continue;
              }
                
                
              /*
               * no exchanged market filter.
               */
              boolean valid = true;
              
              /*
               * cust type filter.
               */
              if( custtype != null 
                  && custtype.length() > 0 )
              {
                valid = valid && util.isInset(jc.custtype,custtype);
              }
              
              /*
               * kyc type filter.
               */
              if( KYCTYPES != null 
                  && KYCTYPES.length() > 0 )
              {
                valid = valid && util.isInset(jc.kyctype,KYCTYPES);
              }
              
              if( valid )
              {
                /*
                 * sell trades only.
                 */
                String reftype = jc.referno.substring(0,2);
                if( "SE".equals(reftype) )
                {
                  String transdate = jc.transdate.toString();
                  if( transdate.compareTo(startdate) >= 0
                      &&
                      transdate.compareTo(enddate) <= 0 )
                  {
                    if( jc.ordertime != null )
                    {
                      JlistNotable jlist = trxmap.get(transdate);
                      if( jlist == null )
                      {
                        jlist = new JlistNotable();
                        trxmap.put(transdate,jlist);
                      }
                      jlist.sell.addElement(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
                    }
                  }
                }
              }
            }
          }
        }
        else
        {
          Trace.info(this,"MATCHEDTEAMCOUNT Stream reader null '"+getTable()+"' : "+card);
        }
      }
      finally
      {
        try
        {
          // Close errors are ignored so they do not replace the result or an exception from the
          // read loop.
          if( br != null ) br.close();
        }
        catch(Exception e){}
      }
      
      /*
       * match buy trades of each trade date against the collected
       * sell trades with the same confirm number and team.
       */
      Map<String,List<JmatchNotable>> match = new HashMap<String,List<JmatchNotable>>();
      
      Iterator<String> it = trxmap.keySet().iterator();
      while( it.hasNext() )
      {
        String trxdate = it.next();
        JlistNotable jlist = trxmap.get(trxdate);         

        if( jlist != null )
        {
          Trace.info(this,"List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
          
          // The second pass reads the journal keyed by trade date, not by card. Buy lines are not
          // filtered by card, so a buy from any card that day can pair with this person's sell.
          BufferedReader br1 = getBufferedReader(trxdate);
          try
          {
            /*
             * prepare reader for reading.
             */
            if( br1 != null )
            {
              String line = null;
              while( (line=br1.readLine()) != null )
              {
                /*
                 *  ignore if content is empty.
                 */
                if( line.trim().length() <= 0 ) continue;
                
                jc.parse(line);
                if( jc.confirmno != 0 )
                {
                  boolean valid = true;

                  if( valid )
                  {
                    /*
                     * filter by exchanged market when given.
                     */
                    if( xchgmkt != null )
                    {
                      valid = util.isInset(jc.xchgmkt,xchgmkt);
                      
                      /*
                       * cust type filter.
                       */
                      if( custtype != null 
                          && custtype.length() > 0 )
                      {
                        valid = valid && util.isInset(jc.custtype,custtype);
                      }
                      
                      /*
                       * kyc type filter.
                       */
                      if( KYCTYPES != null 
                          && KYCTYPES.length() > 0 )
                      {
                        valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                      }
                      
                      if( valid )
                      {
                        /*
                         * buy trades only.
                         */
                        String reftype = jc.referno.substring(0,2);
                        if( "BU".equals(reftype) )
                        {
                          String transdate = jc.transdate.toString();
                          if( transdate.compareTo(startdate) >= 0
                              &&
                              transdate.compareTo(enddate) <= 0 )
                          {
                            // A buy needs both an order time and a team id. The team is compared
                            // with equals below, so a null team could never match.
                            if( jc.ordertime != null
                                &&
                                jc.teamid != null )
                            {
                              // This scans every sell of the date for each buy line, so cost grows
                              // with buys times sells.
                              int jsz = jlist.sell.size();
                              for( int j=0;j<jsz;j++ )
                              {
                                JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                
                                // Each buy is paired with every collected sell that has the same
                                // confirm number and team. One buy matching two sells adds two
                                // pairs, and the count below is pairs per date, not distinct
                                // trades.
                                if( js != null
                                    &&
                                    js.teamid != null
                                    &&
                                    js.confirmno == jc.confirmno
                                    &&
                                    js.teamid.equals(jc.teamid) )
                                {
                                  List<JmatchNotable> mlist = match.get(trxdate);
                                  if( mlist == null )
                                  {
                                    mlist = new ArrayList<JmatchNotable>();
                                    match.put(trxdate,mlist);
                                  }
                                  
                                  mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid)
                                                             ,js));
                        
                                }
                              }
                            }
                          }
                        }
                      }
                      // Skips the unfiltered-market branch below, which repeats the same checks
                      // without the market test.
                      continue;
                    }
                    
                    /*
                     * no exchanged market filter.
                     */
                    valid = true;
                    
                    /*
                     * cust type filter.
                     */
                    if( custtype != null 
                        && custtype.length() > 0 )
                    {
                      valid = valid && util.isInset(jc.custtype,custtype);
                    }
                    
                    /*
                     * kyc type filter.
                     */
                    if( KYCTYPES != null 
                        && KYCTYPES.length() > 0 )
                    {
                      valid = valid && util.isInset(jc.kyctype,KYCTYPES);
                    }
                    
                    if( valid )
                    {
                      /*
                       * buy trades only.
                       */
                      String reftype = jc.referno.substring(0,2);
                      if( "BU".equals(reftype) )
                      {
                        String transdate = jc.transdate.toString();
                        if( transdate.compareTo(startdate) >= 0
                            &&
                            transdate.compareTo(enddate) <= 0 )
                        {
                          if( jc.ordertime != null
                              &&
                              jc.teamid != null )
                          {
                            int jsz = jlist.sell.size();
                            for( int j=0;j<jsz;j++ )
                            {
                              JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                              
                              if( js != null
                                  &&
                                  js.teamid != null
                                  &&
                                  js.confirmno == jc.confirmno
                                  &&
                                  js.teamid.equals(jc.teamid) )
                              {
                                // Lists here are always Vectors. Xchgmkt does not change during a
                                // call, so a date's list is only ever created by this branch and
                                // never by the ArrayList branch above.
                                Vector mlist = (Vector)match.get(trxdate);
                                if( mlist == null )
                                {
                                  mlist = new Vector();
                                  match.put(trxdate,mlist);
                                }
                                
                                mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid,jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid)
                                                           ,js));
                      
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
            try
            {
              if( br1 != null ) br1.close();
            }
            catch(Exception e)
            {
            }
          }
          
        }
      }

      /*
       * release memory.
       */
      trxmap.clear();
      trxmap = null;
      
      try
      {
        /*
         * get statistics.
         */
        Trace.info(this,"match set : "+match.size());
        
        Iterator<String> it1 = match.keySet().iterator();
        while( it1.hasNext() )
        {
          String transdate = it1.next();
          List<JmatchNotable> mlist = match.get(transdate);
          
          if( mlist != null )
          {
            dumpMatch(mlist);
            
            Trace.info(this,"match list size = "+mlist.size());
            
            int counter = mlist.size();

            Trace.info(this,"match count <= counter ? "+matchCount+" <= "+counter);
            
            // The arguments are the configured count first, then the observed pair count for one
            // date, as the trace above shows. Each date is tested on its own; counts are never
            // summed across dates.
            if( compareDecimal(operate
                              ,new BigDecimal(matchCount)
                              ,new BigDecimal(counter)) )
            {
              /*
               * set reference.
               * add reference for all data matched.
               */
              for( JmatchNotable jmat : mlist )
              {
                if( jmat != null )
                {
                  if( person != null )
                  {
                    // When the person made the buy, the buy record is referenced with the seller's
                    // card. Otherwise the sell record is referenced with the buyer's card. Either
                    // way the stored record is the person's side of the pair.
                    if( person.getIdentity().equals(jmat.buy.cardid) )
                    {
                      ReferenceInterface ref = person.addReference(command,new Reference(jmat.buy.recno,getTable(),null,jmat.sell.cardid));
                      if( !isAlwaysEvaluated() ) 
                      {
                        /*
                         * map every reference corresponds to MATCHEDTEAMCOUNT 
                         * calculation result that returning true/false.
                         */
                        person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                    else
                    {
                      ReferenceInterface ref = person.addReference(command,new Reference(jmat.sell.recno,getTable(),null,jmat.buy.cardid));
                      if( !isAlwaysEvaluated() ) 
                      {
                        /*
                         * map every reference corresponds to MATCHEDTEAMCOUNT 
                         * calculation result that returning true/false.
                         */
                        person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                  }
                }
              }
              
              /*
               * set flag that account is already evaluated.
               */
              if( !isAlwaysEvaluated() && person != null ) person.setAccordingTo(commandWithParams,Boolean.TRUE);
              
              // Returns on the first date that passes, so only that date's pairs get references.
              // HashMap iteration order decides which date that is.
              return Boolean.TRUE;
            }
          }
        }
      }
      finally
      {
        // Runs on every exit, including the TRUE return, so the match map and parse buffer are
        // cleared once matching ends.
        match.clear();
        match = null;
        
        jc.clear();
        jc = null;
      }
      
      /*
       * set flag that account is already evaluated.
       */
      if( !isAlwaysEvaluated() && person != null ) person.setAccordingTo(commandWithParams,Boolean.FALSE);     
      
      return Boolean.FALSE;
    }
    
    // Thrown when any of Operator, VerifyDays or MatchCount could not be unified from args.
    throw new MonitorException(command+"("+params+") null error"+", parameter name could not be found");    
  }
  
}
