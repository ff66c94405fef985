/*
 * Turns rows of the JSTOCK table into per-card line files, then computes named totals for one card
 * from those files. collect runs two queries per date window: one keyed and ordered by incoming
 * card, one by outgoing card. It writes each row's encoded form to an "in_" or "out_" stream named
 * after that card and returns the cards that have a row on the current date. evaluate calls the
 * inherited execute with the three connections, then dispatches by name to one getter. Each getter
 * reads the matching "in_" or "out_" file, filters its lines by market, customer type, kyctype,
 * reference-type prefix, period and, for some functions, the transferer's name, and sums the
 * values. Totals and the rows behind them are recorded on the person in transientVar under a key
 * of function name plus parameters, and a later request with the same key is answered from there
 * unless isAlwaysEvaluated() is set.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorDiscoverInterface;
import java.math.BigDecimal;
import java.util.List;

/**
 * Inherited state used throughout: getDate, getBeginning and getDays for the date window,
 * getProperties for overrides, records for collected card ids, util for date and set helpers, and
 * getPrintStream and getBufferedReader for the per-card files. The getters also lean on the
 * inherited ZERO, convert and parsePeriodDate.
 */
public class JstockMonitor extends JournalMonitor implements RecordSetInterface
{
  /**
   * Names accepted by evaluate, in the same eleven entries as its dispatch chain. Adding a
   * function means adding it here, adding a branch in evaluate and writing its getter.
   */
  private String[] FUNCTIONS = { "TOSTOCKTOFGN"
                               , "TISTOCKFRMFGN"
                               , "TCSTOCKVAL"
                               , "INSTOCKVAL"
                               , "TOSTOCKTOBRK"
                               , "TISTOCKFRMBRK"
                               , "INSTOCKFRMOTH"
                               , "OUTSTOCKTOOTH"
                               , "TOSTOCKTOOTH"
                               , "TISTOCKFRMOTH"
                               , "OUTSTOCKVAL"
                               };

  /**
   * Source table name. Queries use its lower-case form, and every Reference a getter records
   * carries this value through getTable().
   */
  private String table = "JSTOCK";        // source table

  /**
   * Passes the fixed monitor name to the parent. main builds its monitor with this constructor.
   */
  public JstockMonitor()
  {
    super("JstockMonitor");
  }

  /**
   * Sets only the identifier. Everything else comes from the parent's no-argument constructor,
   * which Java calls implicitly before this body.
   */
  public JstockMonitor(String identifier)
  {
    setIdentifier(identifier);
  }

  /**
   * Command-line driver. With no arguments it prints usage. Otherwise it sets up connections and
   * runs one of three paths: the test scan (-o T), a single function evaluation (-fn with -cid),
   * or a plain collect run.
   */
  public static void main(String[] args)
  {
    try
    {
      if (args.length > 0)
      {
        String option  = null;
        String fnname = null;
        String card   = null;
        String xchgmkt = null;
        // Defaults for the evaluate arguments: a period of 10 and the "D" timing id. -tm replaces
        // the timing id, and "-pr Period=n" or "-pr n" replaces the period.
        String period  = "10";
        String timing  = "D";
        // arg is passed to evaluate as the function arguments; each getter's unify reads Period
        // and TimeID out of it, so both keys must be present.
        Map arg = new HashMap();
        arg.put("Period", period);
        arg.put("TimeID", timing);
        // prop becomes the monitor's properties, where the getters look up BOCP, per-function
        // reference-type lists named after the function, and kyctype sets keyed by a kyctype
        // value.
        Map prop = new HashMap();

        JstockMonitor jm = new JstockMonitor();
        // The parent parses its own options, such as the date, first. The loop below then rescans
        // the whole array for this class's flags.
        jm.readArguments(args);
        // Each flag reads the argument right after it and is ignored when it is last. Values are
        // not skipped, so the loop also visits each value as a possible flag.
        for (int i=0, isz=args.length; i< isz; i++)
        {
          String para = args[i];
          if (para.equalsIgnoreCase("-pp"))
          {
            if (args.length > i+1)
            {
              String paramName = args[i+1];
              int idx = paramName.indexOf("=");
              // Only key=value with a non-empty key is stored; the first '=' splits, so "a=b=c"
              // stores key "a" with value "b=c", and "=x" is dropped.
              if (idx > 0)
              {
                String name  = paramName.substring(0, idx);
                String value = paramName.substring(idx+1);
                prop.put(name, value);
              }
            }
          }
          else if (para.equalsIgnoreCase("-pr"))
          {
            if (args.length > i+1)
            {
              String paramName = args[i+1];
              int idx = paramName.indexOf("=");
              // A named form such as "Period=30" or "TimeID=M" sets that argument directly; a bare
              // value such as "30" is taken as the period.
              if (idx > 0)
              {
                String name  = paramName.substring(0, idx);
                String value = paramName.substring(idx+1);
                arg.put(name, value);
              }
              else
              {
                period = paramName;
                arg.put("Period", period);
              }
            }
          }
          else if (para.equalsIgnoreCase("-o"))
          {
            // Only "T" (any case) selects the test scan below; any other value falls through to
            // the evaluate or collect paths.
            if (args.length > i+1)
              option = args[i+1];
          }
          else if (para.equalsIgnoreCase("-fn"))
          {
            // The function name takes effect only when -cid is also given; otherwise the run
            // collects instead.
            if (args.length > i+1)
              fnname = args[i+1];
          }
          else if (para.equalsIgnoreCase("-cid"))
          {
            // The card id serves twice: setCardid narrows collect's queries to it, and it names
            // the RiskPerson for a single evaluation.
            if (args.length > i+1)
              card = args[i+1];
          }
          else if (para.equalsIgnoreCase("-mkt"))
          {
            // The market value reaches the getters as the xchgmkt transient entry and restricts
            // rows to the markets it names.
            if (args.length > i+1)
              xchgmkt = args[i+1];
          }
          else if (para.equalsIgnoreCase("-pr"))
          {
            if (args.length > i+1)
            {
              period = args[i+1];
              arg.put("Period", period);
            }
          }
          else if (para.equalsIgnoreCase("-tm"))
          {
            if (args.length > i+1)
            {
              // The timing id is used by each getter both for the window start through PERIOD_OF
              // and for the window end through parsePeriodDate.
              timing = args[i+1];
              arg.put("TimeID", timing);
            }
          }
        }

        // conn1 is required. conn2 and conn3 are optional and fall back to conn1 wherever they are
        // used, both in the setters and in the collect call.
        Connection conn1 = null;
        Connection conn2 = null;
        Connection conn3 = null;
        // A configured section gets a fresh connection; otherwise the monitor's private connection
        // is used.
        if (jm.getSection() != null)
          conn1 = getNewConnection(jm.getSection());
        else
          conn1 = jm.getPrivateConnection();

        // Center and global connections are opened only when their sections are configured.
        if (jm.getCenterSection() != null)
          conn2 = getNewConnection(jm.getCenterSection());

        if (jm.getGlobalSection() != null)
          conn3 = getNewConnection(jm.getGlobalSection());
        
        if (conn1 != null)
        {
          // All setters run before parsingDates and before any query path, since collect reads the
          // card id and every path reads the dates.
          jm.setCardid(card);
          jm.setProperties(prop);
          jm.setConnection(conn1);
          jm.setCenterConnection(conn2 == null ? conn1 : conn2);
          jm.setGlobalConnection(conn3 == null ? conn1 : conn3);
          jm.parsingDates();
          
          // The test path only reads existing "in_" files and writes nothing.
          if ("T".equalsIgnoreCase(option))
          {
            jm.test(conn1);
          }
          else if (fnname != null && card != null)
          {
            // obtain, reading and building are called in this order. The monitor is then passed as
            // the RiskMonitor entry, which the getters cast to MonitorDiscoverInterface to find
            // TcustpsnMonitor and TcustMonitor.
            RiskMonitor monitor = new RiskMonitor();
            monitor.obtain(jm);
            monitor.reading();
            monitor.building();
            
            // The person carries the card id. Its identity overrides any card entry, and it
            // receives the references each counted row adds.
            RiskPerson person = new RiskPerson(card);
            Function fn = new Function(fnname);
            // These are the transient entries the getters read. No card, kyctype, custtype or
            // expression entry is set here, so those filters stay off unless the function's
            // structure supplies something else.
            Map transientVar = new HashMap();
            transientVar.put("properties", monitor.getProperties());
            transientVar.put("person", person);
            transientVar.put("xchgmkt", xchgmkt);
            transientVar.put("RiskMonitor", monitor);
            
            // evaluate runs execute on the monitor's own connections before dispatching on fnname;
            // Period and TimeID come from arg.
            Object result = jm.evaluate(fn, arg, transientVar);
            
            Trace.info("evaluate result = " + result);
            // Lists the references the getter added under the function name, one per counted row.
            Trace.info(person.getReferences());
          }
          else
          {
            // Without -fn and -cid the run only collects, using the same conn2 and conn3 fallbacks
            // as the setters.
            jm.collect(conn1, (conn2 == null ? conn1 : conn2), (conn3 == null ? conn1 : conn3), null);
            // After collect, records holds the card ids that had rows on the current date; the
            // null test covers a monitor whose records were never created.
            Trace.info("Total records : " + (jm.getRecords() == null ? 0 : jm.getRecords().size()));
          }
        }
        else
          Trace.info("Connection is undefined");
      }
      else
        usage();
    }
    catch (SQLException ex)
    {
      // SQL failures also print the vendor error code; other exceptions print only the stack
      // trace.
      ex.printStackTrace();
      System.out.println("ERROR CODE : " + ex.getErrorCode());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Prints the parent's usage for this class, then the extra flags that main reads.
   */
  public static void usage()
  {
    usage(JstockMonitor.class);
    System.out.println("\t-date\tdate in format yyyy-MM-dd");
    System.out.println("\t-pp\tproperty (key=value)");
    System.out.println("\t-fn\tfunction name");
    System.out.println("\t-cid\tcard id");
    System.out.println("\t-mkt\tmarketing");
    System.out.println("\t-pr\tperiod");
    System.out.println("\t-tm\ttiming id (D=Date, M=Month, Y=Year)");
  }
  
  /**
   * Diagnostic scan. For every card id in the card table it reads that card's "in_" file, logs
   * each line and its parsed form, and logs whether the parsed incardid equals the card id.
   */
  private void test(Connection connection) throws Exception
  {
    BufferedReader br = null;

    KnSQL sql = new KnSQL();
    sql.append("select cardid from card");
    // Runs on the connection passed in, which main supplies as conn1.
    ResultSet rs = sql.executeQuery(connection);
    while (rs.next())
    {
      String key = rs.getString("cardid");
      // One content object per card, reused for every line of that card's file.
      JstockContent jc = new JstockContent();
      br = getBufferedReader("in_" + key);
      // A card without an "in_" file is skipped, and its content object is discarded.
      if (br == null)
        continue;
      
      // The file is opened under the raw id, but comparisons use the id after unicodeToNative.
      key = BeanUtility.unicodeToNative(key);
      
      String line = br.readLine();
      while (line != null)
      {
        Trace.debug(this, line);
        
        jc.parse(line);
        
        Trace.debug(this, jc.toString());
        
        Trace.debug(this, "key = " + key + " card = " + jc.incardid + " equals = " + key.equals(jc.incardid));
        
        // Only matching lines produce the extra "found" log entry; every line is parsed and logged
        // either way.
        if (key.equals(jc.incardid))
        {
          Trace.debug(this, "found : " + jc.toString());
        }
        line = br.readLine();
      }
      br.close();
    }
    
    close(rs);
  }
  
  /**
   * Rebuilds records and the per-card files from the table. With a beginning date and a positive
   * day count it walks the range in windows of getDays() up to getDate(). Otherwise it runs one
   * query pair, bounded above by getDate() and below by the beginning when one is set. Only
   * privateConnection is queried; the other connections and transientVar appear only in this
   * signature and the log line.
   */
  public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
  {
    Trace.info(this, this + " transient : " + transientVar);
    Trace.info(this, "begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());
    // records is created on first use and cleared on every call, so the returned key set covers
    // only this call.
    if (records == null)
      records = new Hashtable();

    records.clear();
    // curdate is compared with each row's transdate text; with no current date it is empty, and no
    // card is recorded.
    String curdate = (getDate() == null ? "" : getDate().toString());
    
    PrintStream ps = null;
    // card holds the id whose stream is open. When the id changes, that stream is closed and the
    // next card's file is opened, which relies on the ORDER BY keeping each card's rows together.
    String card = "";
    if (getBeginning() != null && getDays() > 0)
    {
      // The first window runs from the beginning to the beginning plus getDays(), clipped to
      // getDate() when it would reach or pass it.
      Date adate = getBeginning();
      Date bdate = util.plusDate(adate, getDays());
      // If plusDate advances by days, starting on day 1 with 10 days and a current date of day 25
      // gives windows 1–11, 12–22 and 23–25. The next start, day 26, is after the current date, so
      // the loop ends.
      int validEnd = util.compareDate(bdate, getDate());
      if (validEnd >= 0)
      {
        bdate = getDate();
        validEnd = 0;
      }
      
      // validStart is zero or negative while the window start is not after getDate(). The do-while
      // tests only at its end, so the first window always runs once.
      int validStart = util.compareDate(adate, getDate());
      // One KnSQL bound to this monitor is cleared and refilled for each query; the ?name markers
      // are filled by setParameter.
      KnSQL sql = new KnSQL(this);
      do
      {
        // Both bounds are rebound as java.sql.Date before being passed as parameters.
        adate = new java.sql.Date(adate.getTime());
        bdate = new java.sql.Date(bdate.getTime());
        
        sql.clear();
        // Inbound pass. Only rows with an incoming card and a transdate are taken, ordered by
        // card, then market, then date.
        sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype,incustcode,outcustcode ");
        sql.append("from " + getTable().toLowerCase() + " ");
        sql.append("where incardid is not null and transdate is not null ");
        sql.append("and transdate >= ?beginning ");    sql.setParameter("beginning", adate);
        sql.append("and transdate <= ?transdate ");
        // With a card filter set, only that card's rows are written, so other cards' files are
        // left as they were.
        if (getCardid() != null)
        {
          sql.append("and incardid = ?cardid "); sql.setParameter("cardid", getCardid());
        }
        sql.append("order by incardid,xchgmkt,transdate");
        sql.setParameter("transdate", bdate);
        
        ResultSet rs = sql.executeQuery(privateConnection);
        // The constructor flag is true for the inbound pass and false for the outbound pass. Each
        // getter builds its parser with the same flag as the pass that wrote the file it reads.
        JstockContent jc = new JstockContent(true);
        while (rs.next())
        {
          jc.clear();
          jc.fetchResult(rs);
          // A card with any row on the current date is recorded; the id is both key and value, so
          // repeats collapse into one entry.
          if (curdate.equals(jc.transdate.toString()))
            records.put(jc.incardid, jc.incardid);
          
          // Opens the next card's "in_" stream on the first row of each new incoming card.
          if (!card.equals(jc.incardid))
          {
            if (ps != null)
              ps.close();
            
            ps = getPrintStream("in_" + jc.incardid);
          }
          
          // Each row becomes one line in the encoded form that JstockContent.parse reads back in
          // the getters and in test.
          ps.println(jc.toEncodeString());
          card = jc.incardid;
        }
        
        // Closes the last inbound card's stream before the outbound query.
        if (ps != null)
          ps.close();
        
        close(rs);
        // Resetting card makes the outbound pass open an "out_" stream on its first row, even when
        // that id matches the last inbound card.
        card = "";
        
        sql.clear();
        sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype,incustcode,outcustcode ");
        sql.append("from " + getTable().toLowerCase() + " ");
        // Outbound pass. Same columns and date bounds, now keyed and ordered by outgoing card.
        sql.append("where outcardid is not null and transdate is not null ");
        sql.append("and transdate >= ?beginning ");    sql.setParameter("beginning", adate);
        sql.append("and transdate <= ?transdate ");
        if (getCardid() != null)
        {
          sql.append("and outcardid = ?cardid "); sql.setParameter("cardid", getCardid());
        }
        sql.append("order by outcardid,xchgmkt,transdate");
        sql.setParameter("transdate", bdate);
        
        rs = sql.executeQuery(privateConnection);
        // A fresh parser with the outbound flag replaces the inbound one.
        jc = new JstockContent(false);
        while (rs.next())
        {
          jc.clear();
          jc.fetchResult(rs);
          // The outbound side also records cards with rows on the current date, so a card that
          // only sends still appears in the result.
          if (curdate.equals(jc.transdate.toString()))
            records.put(jc.outcardid, jc.outcardid);
          
          if (!card.equals(jc.outcardid))
          {
            if (ps != null)
              ps.close();
            
            ps = getPrintStream("out_" + jc.outcardid);
          }

          ps.println(jc.toEncodeString());
          card = jc.outcardid;
        }
        
        close(rs);
        // Resetting the card makes the next window's inbound pass open an "in_" stream on its
        // first row, even when that card is the last outbound card.
        card = "";
        
        // The next window starts the day after this one ended, runs getDays() further, and is
        // clipped to getDate() again.
        adate = util.plusDate(bdate, 1);
        bdate = util.plusDate(adate, getDays());
        validEnd = util.compareDate(bdate, getDate());
        if (validEnd > 0)
        {
          bdate = getDate();
          validEnd = 0;
        }
        // After clipping, validEnd is zero or negative, so in practice the loop continues while
        // the new start is not after getDate().
        validStart = util.compareDate(adate, getDate());
      }
      while (validEnd <= 0 && validStart <= 0);
      
      // Closes whichever outbound stream is still open after the last window.
      if (ps != null)
        ps.close();
    }
    else
    {
      // Single pass: the range is optional at the start and always bounded by getDate().
      card = "";
      // Same two passes as one window. The lower bound is added only when a beginning is set, so
      // with none every row up to getDate() is written.
      KnSQL sql = new KnSQL(this);
      sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype,incustcode,outcustcode ");
      sql.append("from " + getTable().toLowerCase() + " ");
      sql.append("where incardid is not null and transdate is not null ");
      // Without a beginning there is no lower date bound at all.
      if (getBeginning() != null)
      {
        sql.append("and transdate >= ?beginning "); sql.setParameter("beginning", getBeginning());
      }
      sql.append("and transdate <= ?transdate ");
      if (getCardid() != null)
      {
        sql.append("and incardid = ?cardid "); sql.setParameter("cardid", getCardid());
      }
      sql.append("order by incardid,xchgmkt,transdate");
      // The upper bound is getDate() itself, set after the card filter so parameter order in the
      // text does not matter.
      sql.setParameter("transdate", getDate());
      
      ResultSet rs = sql.executeQuery(privateConnection);
      JstockContent jc = new JstockContent(true);
      while (rs.next())
      {
        jc.clear();
        jc.fetchResult(rs);
        // Same current-date recording as in the windowed mode.
        if (curdate.equals(jc.transdate.toString()))
          records.put(jc.incardid, jc.incardid);
        
        if (!card.equals(jc.incardid))
        {
          if (ps != null)
            ps.close();
          
          ps = getPrintStream("in_" + jc.incardid);
        }
        
        ps.println(jc.toEncodeString());
        card = jc.incardid;
      }
      
      if (ps != null)
        ps.close();
      
      close(rs);
      // Reset so the outbound pass opens its first "out_" stream.
      card = "";
      
      sql.clear();
      sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype,incustcode,outcustcode ");
      sql.append("from " + getTable().toLowerCase() + " ");
      sql.append("where outcardid is not null and transdate is not null ");
      if (getBeginning() != null)
      {
        sql.append("and transdate >= ?beginning "); sql.setParameter("beginning", getBeginning());
      }
      sql.append("and transdate <= ?transdate ");
      if (getCardid() != null)
      {
        sql.append("and outcardid = ?cardid "); sql.setParameter("cardid", getCardid());
      }
      sql.append("order by outcardid,xchgmkt,transdate");
      sql.setParameter("transdate", getDate());
      
      rs = sql.executeQuery(privateConnection);
      jc = new JstockContent(false);
      while (rs.next())
      {
        jc.clear();
        jc.fetchResult(rs);
        if (curdate.equals(jc.transdate.toString()))
          records.put(jc.outcardid, jc.outcardid);
        
        if (!card.equals(jc.outcardid))
        {
          if (ps != null)
            ps.close();
          
          ps = getPrintStream("out_" + jc.outcardid);
        }

        ps.println(jc.toEncodeString());
        card = jc.outcardid;
      }
      
      if (ps != null)
        ps.close();
      
      close(rs);
    }
    
    // Returns only the ids of cards with rows on the current date, not every card that got a file.
    return records.keySet();
  }

  /**
   * Synchronized, so only one evaluation at a time runs execute and reads the shared files and
   * dates. execute runs on every call, before the name is checked, so even an unsupported name
   * triggers it.
   */
  public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
  {
    execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

         // Names match case-insensitively, and args and transientVar go to the getter unchanged.
         if ("TOSTOCKTOFGN".equalsIgnoreCase(function.getName()))
      return getTOSTOCKTOFGN(args, transientVar);
    else if ("TISTOCKFRMFGN".equalsIgnoreCase(function.getName()))
      return getTISTOCKFRMFGN(args, transientVar);
    else if ("TCSTOCKVAL".equalsIgnoreCase(function.getName()))
      return getTCSTOCKVAL(args, transientVar);
    else if ("INSTOCKVAL".equalsIgnoreCase(function.getName()))
      return getINSTOCKVAL(args, transientVar);
    else if ("TOSTOCKTOBRK".equalsIgnoreCase(function.getName()))
      return getTOSTOCKTOBRK(args, transientVar);
    else if ("TISTOCKFRMBRK".equalsIgnoreCase(function.getName()))
      return getTISTOCKFRMBRK(args, transientVar);
    else if ("INSTOCKFRMOTH".equalsIgnoreCase(function.getName()))
      return getINSTOCKFRMOTH(args, transientVar);
    else if ("OUTSTOCKTOOTH".equalsIgnoreCase(function.getName()))
      return getOUTSTOCKTOOTH(args, transientVar);
    else if ("TOSTOCKTOOTH".equalsIgnoreCase(function.getName()))
      return getTOSTOCKTOOTH(args, transientVar);
    else if ("TISTOCKFRMOTH".equalsIgnoreCase(function.getName()))
      return getTISTOCKFRMOTH(args, transientVar);
    else if ("OUTSTOCKVAL".equalsIgnoreCase(function.getName()))
      return getOUTSTOCKVAL(args, transientVar);

    // Any other name ends in a MonitorException that names this monitor.
    throw new MonitorException(function.getName() + " function not supported on " + getName());
  }
  
  @Override
  public String fetchVersion()
  {
    // Appends this class's revision line after the parent's version text.
    return super.fetchVersion()
               + JstockMonitor.class + "=$Revision$\n";
  }

  /**
   * Returns the array itself, not a copy, so a caller that changes an entry changes what this
   * monitor reports.
   */
  public String[] getFunctions()         {  return FUNCTIONS;  }

	/**
	 * Sums the values of the card's incoming rows whose referno starts with a type in the
	 * INSTOCKFRMOTH set (default TI,TC,DE), within the period and after the market, customer type
	 * and kyctype filters. Rows whose transferer name matches a related person of the card
	 * (persontype passing BOCP) or one of the card's customer records are left out. The result is
	 * null when no row counts.
	 */
	public BigDecimal getINSTOCKFRMOTH(Map args, Map transientVar) throws Exception {
		String command = "INSTOCKFRMOTH";
		Trace.info(this, "INSTOCKFRMOTH args : " + args + ", person="
				+ (transientVar == null ? null : transientVar.get("person")));
		// A person in transientVar overrides any card entry; with neither, evaluation stops with
		// an exception. transientVar itself must be non-null from here on.
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		// The structure registered under the command name is needed to unify args; without it
		// nothing is computed.
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		// params is built before unify, so the error message shows the variables in their unbound
		// form.
		String params = Period.toString() + "," + TimeID.toString();
		// unify binds Period and TimeID from args, and both must end up bound.
		struct.unify(args, new Variable[] { Period, TimeID });
		if (Period.getObject() == null || TimeID.getObject() == null)
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		// commandWithParams is built after unify and is the cache key on the person, so different
		// Period or TimeID values are kept apart.
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		// Cached path: getAccordingWith reads under the key that setAccordingTo receives at the
		// end. A non-null value is returned at once, after the references from
		// getAccordingReferences for that key are handed to addReference, and no file is read.
		if ((!isAlwaysEvaluated()) && person != null) {
			BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		// PERIOD_OF gives the window start from Period, TimeID and the current date. When it is
		// null, startdate stays empty, and an empty string compares below every date string, so
		// only the end bound applies.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if (date != null) {
			startdate = date.toString();
		}
		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");
		// An expression filter for this command replaces all three transient filters together;
		// keys it lacks become null and turn those filters off.
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}
		// kyctype is first tried as a property key that names a kyctype list; with no such
		// property the raw value is used. For example, kyctype "K1" with property K1=A,B gives
		// "A,B", and without the property it stays "K1".
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		// BOCP selects which related-person entries take part in the name check; default B,C.
		String BOCP = (getProperties() == null ? null : (String) getProperties().get("BOCP"));
		if (BOCP == null)
			BOCP = "B,C";
		// The reference types counted, overridable by a property named after the command.
		String INSTOCKFRMOTH = (getProperties() == null ? null : (String) getProperties().get(command));
		if (INSTOCKFRMOTH == null)
			INSTOCKFRMOTH = "TI,TC,DE";
		ListResultInterface tcustmonitor = null;
		ListResultInterface monitor = null;
		// Both lookup monitors come from the RiskMonitor entry; without it no name check runs, and
		// every row that passes the filters counts.
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
		}
		// The inbound flag matches the pass of collect that writes "in_" files.
		JstockContent jc = new JstockContent(true);
		// The file is opened under the raw id. Without it the method logs, stores a null total
		// when caching and returns null.
		BufferedReader br = getBufferedReader("in_" + card);
		if (br != null) {
			try {
				if (startdate == null) {
					startdate = "";
				}
				// Start, end and each row's transdate are compared as strings, so all three must
				// share one text format for the range test to hold.
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate
						+ ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				// The id goes through convert before comparing with parsed incardid; the file name
				// above used the raw id.
				card = convert(card);
				String line = null;
				while ((line = br.readLine()) != null) {
					// Blank lines are skipped before parse, so they never reach the field checks.
					if (line.trim().length() <= 0)
						continue;
					jc.parse(line);
					// Only rows where this card is the receiver are considered.
					if (card.equals(jc.incardid)) {
						// With a market given, the row's xchgmkt must pass util.isInset against
						// it. The customer type and kyctype checks apply only when their lists are
						// non-empty.
						if (xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid) {
								// Rows without a value are skipped before any name lookup.
								if (jc.value != null) {
									// transfers from a related person or from the customer itself are not counted
									boolean found = false;
									List list = null;
									if (monitor != null) {
										// Related persons are looked up by the receiving card,
										// which is this card.
										list = monitor.getListResults(jc.incardid);
									}
									if (list != null) {
										int isz = list.size();
										for (int i = 0; i < isz; i++) {
											TcustpsnContent tc = (TcustpsnContent) list.get(i);
											if (tc != null) {
												// Only entries whose persontype passes the BOCP
												// test, on rows with a non-blank transferer name,
												// are compared.
												if (util.isInset(tc.persontype, BOCP)) {
													if ((jc.transferername != null)
															&& (jc.transferername.trim().length() > 0)) {
														// Two spellings are tried. With title "Mr", name "A"
														// and surname "B", name is "Mr A B" and name2 is
														// "MrA B". The transferer is trimmed and converted
														// the same way before the comparison.
														String tmp_title = tc.ttitle;
														String tmp_title2 = tc.ttitle;
														if (tmp_title != null) {
															tmp_title = tc.ttitle.trim() + " ";
															tmp_title2 = tc.ttitle.trim();
														} else {
															tmp_title = "";
															tmp_title2 = "";
														}
														String tmp_tname = tc.tname;
														if (tmp_tname != null) {
															tmp_tname = tc.tname.trim() + " ";
														} else {
															tmp_tname = "";
														}
														String tmp_tsurname = tc.tsurname;
														if (tmp_tsurname != null) {
															tmp_tsurname = tc.tsurname.trim();
														} else {
															tmp_tsurname = "";
														}
														String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
																+ tmp_tsurname);
														String name2 = BeanUtility.unicodeToNative(tmp_title2
																+ tmp_tname + tmp_tsurname);
														// The compared names are printed to standard output
														// for each entry that is checked.
														System.out.println("--------------------1---------"
																+ jc.transferername);
														System.out.println("--------------------2---------" + name);
														String jc_transferername = BeanUtility
																.unicodeToNative(jc.transferername.trim());
														// The first spelling that matches ends the scan of
														// this list for the row.
														if (jc_transferername.equals(name)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														} else {
															if (jc_transferername.equals(name2)) {
																System.out
																		.println("--------------------found---------");
																found = true;
																break;
															}

														}
													}
												}
											}
										}
									}
									List tcustlist = null;
									if (tcustmonitor != null) {
										// Customer records of the same card are checked even after
										// a related-person match; found only ever turns true
										// within a row.
										tcustlist = tcustmonitor.getListResults(jc.incardid);
									}
									if (tcustlist != null) {
										int isz = tcustlist.size();
										for (int i = 0; i < isz; i++) {
											TcustContent tc = (TcustContent) tcustlist.get(i);
											if (tc != null) {
												// Customer records are compared whatever their type,
												// with the same two spellings; there is no BOCP test
												// here.
												if ((jc.transferername != null)
														&& (jc.transferername.trim().length() > 0)) {
													String tmp_title = tc.ttitle;
													String tmp_title2 = tc.ttitle;
													if (tmp_title != null) {
														tmp_title = tc.ttitle.trim() + " ";
														tmp_title2 = tc.ttitle.trim();
													} else {
														tmp_title = "";
														tmp_title2 = "";
													}
													String tmp_tname = tc.tname;
													if (tmp_tname != null) {
														tmp_tname = tc.tname.trim() + " ";
													} else {
														tmp_tname = "";
													}
													String tmp_tsurname = tc.tsurname;
													if (tmp_tsurname != null) {
														tmp_tsurname = tc.tsurname.trim();
													} else {
														tmp_tsurname = "";
													}
													String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
															+ tmp_tsurname);
													String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname
															+ tmp_tsurname);
													System.out.println("--------------------1---------"
															+ jc.transferername);
													System.out.println("--------------------2---------" + name);
													String jc_transferername = BeanUtility
															.unicodeToNative(jc.transferername.trim());
													if (jc_transferername.equals(name)) {
														System.out.println("--------------------found---------");
														found = true;
														break;
													} else {
														if (jc_transferername.equals(name2)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														}

													}
												}
											}
										}
									}
									// A row matched by name is never counted, whatever its
									// reference type or date.
									if (!found) {
										// Each counted row needs a referno of at least two
										// characters; those first two characters are its reference
										// type.
										String reftype = jc.referno.substring(0, 2);
										if (util.isInset(reftype, INSTOCKFRMOTH)) {
											String transdate = jc.transdate.toString();
											// The range is inclusive, so a row dated on either
											// bound counts.
											if (transdate.compareTo(startdate) >= 0
													&& transdate.compareTo(enddate) <= 0) {
												// Running total: with values 100 then 250 it reads
												// 100 and then 350. Each Reference records the total
												// as it stood after its own row.
												result = (result == null ? ZERO : result).add(jc.value);
												if (person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(
															jc.recno, getTable(), result));
													// With caching on, each reference is also filed
													// under the cache key, so a cached hit can hand it
													// back later.
													if (!isAlwaysEvaluated()) {
														person.addAccordingReference(commandWithParams, ref);
													}
												}
											}
										}
									}
								}
							}
						} else {
							// No market given: the same checks without the xchgmkt test, so rows
							// of any market count.
							boolean valid = true;
							if (custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid) {
								if (jc.value != null) {
									boolean found = false;
									List list = null;
									if (monitor != null) {
										// Same lookup by the receiving card as in the market
										// branch.
										list = monitor.getListResults(jc.incardid);
									}
									if (list != null) {
										int isz = list.size();
										for (int i = 0; i < isz; i++) {
											TcustpsnContent tc = (TcustpsnContent) list.get(i);
											if (tc != null) {
												// Same BOCP and non-blank transferer conditions as
												// above.
												if (util.isInset(tc.persontype, BOCP)) {
													if ((jc.transferername != null)
															&& (jc.transferername.trim().length() > 0)) {
														String tmp_title = tc.ttitle;
														String tmp_title2 = tc.ttitle;
														if (tmp_title != null) {
															tmp_title = tc.ttitle.trim() + " ";
															tmp_title2 = tc.ttitle.trim();
														} else {
															tmp_title = "";
															tmp_title2 = "";
														}
														String tmp_tname = tc.tname;
														if (tmp_tname != null) {
															tmp_tname = tc.tname.trim() + " ";
														} else {
															tmp_tname = "";
														}
														String tmp_tsurname = tc.tsurname;
														if (tmp_tsurname != null) {
															tmp_tsurname = tc.tsurname.trim();
														} else {
															tmp_tsurname = "";
														}
														String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
																+ tmp_tsurname);
														String name2 = BeanUtility.unicodeToNative(tmp_title2
																+ tmp_tname + tmp_tsurname);
														System.out.println("--------------------1---------"
																+ jc.transferername);
														System.out.println("--------------------2---------" + name);
														String jc_transferername = BeanUtility
																.unicodeToNative(jc.transferername.trim());
														if (jc_transferername.equals(name)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														} else {
															if (jc_transferername.equals(name2)) {
																System.out
																		.println("--------------------found---------");
																found = true;
																break;
															}

														}
													}
												}
											}
										}
									}
									List tcustlist = null;
									if (tcustmonitor != null) {
										// Customer records are again scanned whatever the
										// related-person result.
										tcustlist = tcustmonitor.getListResults(jc.incardid);
									}
									if (tcustlist != null) {
										int isz = tcustlist.size();
										for (int i = 0; i < isz; i++) {
											TcustContent tc = (TcustContent) tcustlist.get(i);
											if (tc != null) {
												if ((jc.transferername != null)
														&& (jc.transferername.trim().length() > 0)) {
													String tmp_title = tc.ttitle;
													String tmp_title2 = tc.ttitle;
													if (tmp_title != null) {
														tmp_title = tc.ttitle.trim() + " ";
														tmp_title2 = tc.ttitle.trim();
													} else {
														tmp_title = "";
														tmp_title2 = "";
													}
													String tmp_tname = tc.tname;
													if (tmp_tname != null) {
														tmp_tname = tc.tname.trim() + " ";
													} else {
														tmp_tname = "";
													}
													String tmp_tsurname = tc.tsurname;
													if (tmp_tsurname != null) {
														tmp_tsurname = tc.tsurname.trim();
													} else {
														tmp_tsurname = "";
													}
													String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
															+ tmp_tsurname);
													String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname
															+ tmp_tsurname);
													System.out.println("--------------------1---------"
															+ jc.transferername);
													System.out.println("--------------------2---------" + name);
													String jc_transferername = BeanUtility
															.unicodeToNative(jc.transferername.trim());
													if (jc_transferername.equals(name)) {
														System.out.println("--------------------found---------");
														found = true;
														break;
													} else {
														if (jc_transferername.equals(name2)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														}

													}
												}
											}
										}
									}
									// Reference-type and inclusive-date tests are the same as in
									// the market branch.
									if (!found) {
										String reftype = jc.referno.substring(0, 2);
										if (util.isInset(reftype, INSTOCKFRMOTH)) {
											String transdate = jc.transdate.toString();
											if (transdate.compareTo(startdate) >= 0
													&& transdate.compareTo(enddate) <= 0) {
												// The total may grow in either branch; it starts
												// from ZERO on the first counted row.
												result = (result == null ? ZERO : result).add(jc.value);
												if (person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(
															jc.recno, getTable(), result));
													if (!isAlwaysEvaluated()) {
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
			} finally {
				// The reader is closed even when parse or a lookup throws.
				br.close();
			}
		} else {
			// A missing file is only logged; the result stays null.
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : in_" + card);
		}
		jc.clear();
		jc = null;

		// Stores the total under the cache key, even a null one. Since only a non-null hit returns
		// early, a null total is recomputed on the next request.
		if ((!isAlwaysEvaluated()) && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	// INSTOCKVAL(Period, TimeID): totals stock values from the card's input file,
	// applying period, exchange, customer type and KYC filters, and caches the
	// result on the person when one is given and evaluation is not forced.
	public BigDecimal getINSTOCKVAL(Map args, Map transientVar) throws Exception {
		String command = "INSTOCKVAL";
		Trace.info(this, "INSTOCKVAL args : "+args+", person="+(transientVar==null ? null: transientVar.get("person")));
		// As in the other getters, a person in transientVar overrides the card entry.
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card==null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get("INSTOCKVAL");
		if (struct==null) throw new MonitorException("INSTOCKVAL structure not found");
		BigDecimal result = null;
        
		String startdate = "";

		Variable Period = new Variable("Period");  
		Variable TimeID = new Variable("TimeID"); 
		Variable param[] = {Period, TimeID};

		String params = Period.toString()+","+TimeID.toString();
		// Binding happens before the check below; params still shows the unbound variables.
		struct.unify(args, param);
        
		// The missing-parameter exception is thrown after this block rather than before it; the
		// effect is the same.
		if (Period.getObject()!=null && TimeID.getObject()!=null) {
			String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
			// Cached path, same as the other getters: a non-null stored total returns at once with
			// its references re-added.
			if (!isAlwaysEvaluated() && person!=null) {
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);			
				if (avalue!=null) {
					person.addReference(command, person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			// A null start leaves startdate empty, so only the end bound limits the rows.
			if (date!=null) startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");

			// An expression filter replaces all three transient filters together.
			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			if (exp!=null) {
				Map map = exp.getFilter("INSTOCKVAL");
				if (map!=null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}

			// kyctype resolves through a property of that name when one exists, and otherwise is
			// used as given.
			String KYCTYPES = getProperties()==null ? null : kyctype==null ? null : (String) getProperties().get(kyctype);
			if (KYCTYPES==null) KYCTYPES = kyctype;
			// Default TI,TC,DE, overridable by an INSTOCKVAL property. This function has no name
			// exclusion, so no lookup monitors are fetched.
			String INSTOCKVAL = getProperties()==null ? null : (String) getProperties().get("INSTOCKVAL");
			if (INSTOCKVAL==null) INSTOCKVAL = "TI,TC,DE"; 

			// The inbound flag matches how collect wrote the "in_" file.
			JstockContent jc = new JstockContent(true);
			BufferedReader br = getBufferedReader("in_"+card);	
			if (br!=null) {
				try {				
					String line = null;
					if (startdate==null) startdate="";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, "INSTOCKVAL, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
					// Only lines whose card id matches are counted
					card = convert(card);
					while((line = br.readLine()) != null) {
						if (line.trim().length()<=0) continue;
						jc.parse(line);

						if (card.equals(jc.incardid)) {
							// The market branch checks value before the filters, and the other
							// branch checks it after; both reject the same rows.
							if (xchgmkt!=null) {
								if (jc.value!=null) {
									boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
									if (custtype!=null && custtype.length()>0) valid = valid && util.isInset(jc.incusttype, custtype);
									if (KYCTYPES!=null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
									if (valid) {
										// Each counted row needs a referno of at least two
										// characters; those two characters are matched against the
										// INSTOCKVAL set.
										String reftype = jc.referno.substring(0,2);
										if (util.isInset(reftype, INSTOCKVAL)) {
											String transdate = jc.transdate.toString();											
											// Inclusive at both ends of the window.
											if (transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0) {
												// Running total; values 40 and 60 give 40 and then
												// 100, and each Reference records the total after
												// its row.
												result = (result==null ? ZERO : result).add(jc.value);
												if (person!=null) {
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
												}
											}
										}
									}
								}
							} else {
								// Without a market, rows of every market are eligible.
								boolean valid = true;
								if (custtype!=null && custtype.length()>0) valid = valid && util.isInset(jc.incusttype, custtype);
								if (KYCTYPES!=null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								if (valid) {
									if (jc.value!=null) {
										// Same prefix test as the market branch.
										String reftype = jc.referno.substring(0,2);
										if (util.isInset(reftype, INSTOCKVAL)) {
											String transdate = jc.transdate.toString();				
											if (transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0) {
												result = (result==null ? ZERO : result).add(jc.value);
												if (person!=null) {
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));											
													if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
												}
											}
										}
									}
								}
							}
						}
					}
				} finally { br.close(); }
			} else {
				// No file: logged, and the null result is cached and returned.
				Trace.info(this, "INSTOCKVAL Stream reader null '"+getTable()+"' : in_"+card);
			}
			jc.clear();
			jc = null;
			// Stores the total under the cache key; a null total is recomputed on the next
			// request.
			if (!isAlwaysEvaluated() && person!=null) {
				person.setAccordingTo(commandWithParams, result);
			}
			return result;
		}
		// Reached only when unify left Period or TimeID unbound.
		throw new MonitorException("INSTOCKVAL("+params+") null error, parameter name could not be found");
	}

	/**
	 * Sums the card's outgoing rows whose reference type is in the OUTSTOCKTOOTH set (default
	 * TO,TC,WD), within the period, after the market filter and the outgoing customer type and
	 * kyctype filters. Rows whose transferer name matches a related person of this card
	 * (persontype passing BOCP) or one of its customer records are left out.
	 */
	public BigDecimal getOUTSTOCKTOOTH(Map args,Map transientVar) throws Exception{
		String command = "OUTSTOCKTOOTH" ;
		Trace.info(this,"OUTSTOCKTOOTH args : "+args+", person="+(transientVar==null?null:transientVar.get("person")) );
		String card = (String)transientVar.get("card") ;
		PersonalInterface person = (PersonalInterface)transientVar.get("person") ;
		if( person != null )
			card = person.getIdentity() ;
		if( card == null )
			throw new MonitorException("Card id not specified") ;
		Structure struct = StructureManager.get("OUTSTOCKTOOTH") ;
		if( struct == null )
			throw new MonitorException("OUTSTOCKTOOTH structure not found") ;

		BigDecimal result = null ;
		String startdate="" ;
		Variable Period = new Variable( "Period" ) ;
		Variable TimeID = new Variable( "TimeID" ) ;
		String params = Period.toString() + "," + TimeID.toString() ;
		struct.unify(args, new Variable[]{Period,TimeID});
		if(Period.getObject()==null||TimeID.getObject()==null)
			throw new MonitorException("OUTSTOCKTOOTH("+params+") null error, parameter name could not be found") ;
		// Cache key with the bound Period and TimeID; it differs from params, which was built
		// before unify.
		String commandWithParams = "OUTSTOCKTOOTH("+Period.toString()+","+TimeID.toString()+")";
		// Reuse a previously calculated value for this person
		BigDecimal avalue = null ;
		if( !isAlwaysEvaluated() && person != null ){
			avalue = (BigDecimal)person.getAccordingWith( commandWithParams ) ;
			if( avalue != null ){
				person.addReference( "OUTSTOCKTOOTH", person.getAccordingReferences( commandWithParams ) ) ;
				return avalue ;
			}
		}

		// String.valueOf gives the same text as toString for a non-null date.
		java.sql.Date date= FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
		if (date !=null)
		   startdate=String.valueOf(date);
		String kyctype   = (String)transientVar.get( "kyctype" ) ;
		String xchgmkt   = (String)transientVar.get( "xchgmkt" ) ;
                String custtype  = (String)transientVar.get( "custtype" ) ;
		// An expression filter for this command overrides all three transient filters together,
		// nulls included.
		ExpressionInterface exp = (ExpressionInterface)transientVar.get( "expression" );
		if (exp!=null) {
			Map map=exp.getFilter("OUTSTOCKTOOTH");
			if (map !=null) {
				xchgmkt   = (String)map.get( "xchgmkt" ) ;
				kyctype   = (String)map.get( "kyctype" ) ;
                                custtype  = (String)map.get( "custtype" ) ;
			}
		}

		// kyctype names a property holding a kyctype list; with no such property the value is used
		// as given.
		String KYCTYPES  = ( getProperties() == null ? null
							:(kyctype == null ? null
								:(String)getProperties().get(kyctype)) ) ;
		if( KYCTYPES == null )
			KYCTYPES = kyctype ;
        	// Default B,C unless a BOCP property is set.
        	String BOCP     = ( getProperties() == null ? null
							:(String)getProperties().get("BOCP") ) ;
		if( BOCP == null )
			BOCP = "B,C" ;
        	// Reference types counted; default TO,TC,WD, overridable by an OUTSTOCKTOOTH property.
        	String OUTSTOCKTOOTH  = ( getProperties() == null ? null
							:(String)getProperties().get("OUTSTOCKTOOTH") ) ;
		if( OUTSTOCKTOOTH == null )
			OUTSTOCKTOOTH = "TO,TC,WD" ;

		ListResultInterface monitor = null ;
		ListResultInterface tcustmonitor = null ;
		// Without a RiskMonitor entry both monitors stay null and no name is excluded.
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor") ;
   		if( discover != null ){
      			monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor") ;
      			tcustmonitor = (ListResultInterface)discover.getMonitorByName("TcustMonitor") ;
      		}
      		// The outbound flag matches how collect wrote the "out_" file.
      		JstockContent jc = new JstockContent(false) ;

		// Opened under the raw id; the converted id is used only for comparisons.
		BufferedReader br = getBufferedReader( "out_"+card ) ;
      		if( br != null ){
         		try{
				if(startdate==null)
				   startdate="";
            			String enddate = (parsePeriodDate(getDate(),TimeID.toString())).toString();
				Trace.info(this,"OUTSTOCKTOOTH, current="+getDate()+", start="+startdate+", end="+enddate
						+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// Rows are matched against outcardid after convert.
				card = convert( card ) ;
				String line = null ;
				while( (line = br.readLine()) != null ){
					if( line.trim().length() <= 0 )
						continue ;
					jc.parse(line) ;
					// Only rows where this card is the sender.
					if( card.equals(jc.outcardid) ){
						// With a market, the row's xchgmkt must pass util.isInset against it; the
						// outgoing customer type and kyctype lists apply when non-empty.
						if( xchgmkt != null ){
							// filter by exchange market as well
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt) ;
							if( (custtype != null)&&(custtype.length() > 0) )
								valid = valid&&(util.isInset(jc.outcusttype,custtype)) ;
							if( (KYCTYPES != null)&&(KYCTYPES.length() > 0) )
								valid = valid&&(util.isInset(jc.outkyctype,KYCTYPES)) ;
							// A row without a value never reaches the name check.
							if( valid&&(jc.value != null) ){
	                                                	boolean found = false ;
    								List list = null, tcustlist = null ;
                                                		if( monitor != null )
									list = monitor.getListResults( jc.outcardid ) ;
                                                		if( list != null ){
									int isz = list.size() ;
									// The labelled break leaves the scan at the first matching
									// entry.
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustpsnContent tc = (TcustpsnContent)list.get(i) ;
										if( tc != null ){
											// Only entries whose persontype passes BOCP, on rows
											// with a non-blank transferer, are compared.
											if( util.isInset(tc.persontype,BOCP)&&
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){
												String tmp_title;
												String tmp_title2;
												// Same two spellings as in INSTOCKFRMOTH: with title
												// "Mr", name "A" and surname "B" they are "Mr A B"
												// and "MrA B".
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												// Both spellings and the trimmed transferer go
												// through unicodeToNative before comparing.
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
											}
										}
									}
								}
                                                		// Customer records of this card are scanned even
                                                		// after a related-person match.
                                                		if( tcustmonitor != null )
									tcustlist = tcustmonitor.getListResults( jc.outcardid ) ;
                                                		if( tcustlist != null ){
									int isz = tcustlist.size() ;
									// A separate labelled loop under the same label name; each
									// break leaves only its own loop.
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustContent tc = (TcustContent)tcustlist.get(i) ;
										if( tc != null ){
											// Customer records have no BOCP test; only a non-blank
											// transferer is required.
											if(
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){

												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}

											}
										}
									}
								}

								// Only rows whose transferer matched nobody reach the
								// reference-type and date tests.
								if( !found ){
                                                					// Each counted row needs a referno of at least two
                                                					// characters.
                                                					String reftype = jc.referno.substring(0,2) ;
									if( util.isInset(reftype,OUTSTOCKTOOTH) ){
										String transdate = jc.transdate.toString() ;
										if( transdate.compareTo(startdate) >= 0&&
											transdate.compareTo(enddate) <= 0 ){
											result = (result == null ? ZERO : result)
													.add( jc.value ) ;
											// The reference records the running total after this
											// row, for example 350 after rows of 100 and 250.
											if( person != null ){
												ReferenceInterface ref = person.addReference(
													"OUTSTOCKTOOTH",
													new Reference(
														jc.recno,
														getTable(),
														result) ) ;
												if( !isAlwaysEvaluated() )
													person.addAccordingReference(
														commandWithParams,
														ref ) ;
											}
										}
									}
								}
							} // end if valid
						} else {
							// No market: only the outgoing customer type and kyctype lists filter
							// rows.
							boolean valid = true ;
							if( (custtype != null)&&(custtype.length() > 0) )
								valid = valid&&(util.isInset(jc.outcusttype,custtype)) ;
							if( (KYCTYPES != null)&&(KYCTYPES.length() > 0) )
								valid = valid&&(util.isInset(jc.outkyctype,KYCTYPES)) ;
							if( valid&&(jc.value != null) ){
	                                                	boolean found = false ;
    								List list = null;
                                                		// Same related-person lookup by the sending card as
                                                		// the market branch.
                                                		if( monitor != null )
									list = monitor.getListResults( jc.outcardid ) ;
                                                		if( list != null ){
									int isz = list.size() ;
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustpsnContent tc = (TcustpsnContent)list.get(i) ;
										if( tc != null ){
											if( util.isInset(tc.persontype,BOCP)&&
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){
												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
											}
										}
									}
								}

    								List tcustlist = null ;
  
                                                		// Customer-record check, identical to the market
                                                		// branch.
                                                		if( tcustmonitor != null )
									tcustlist = tcustmonitor.getListResults( jc.outcardid ) ;
                                                		if( tcustlist != null ){
									int isz = tcustlist.size() ;
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustContent tc = (TcustContent)tcustlist.get(i) ;
										if( tc != null ){
											if(
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){

												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}

											}
										}
									}
								}

								// Counted only without a name match, with the same prefix and
								// inclusive date tests.
								if( !found ){
                                                					String reftype = jc.referno.substring(0,2) ;
									if( util.isInset(reftype,OUTSTOCKTOOTH) ){
										String transdate = jc.transdate.toString() ;
										if( transdate.compareTo(startdate) >= 0&&
											transdate.compareTo(enddate) <= 0 ){
											result = (result == null ? ZERO : result)
													.add( jc.value ) ;
											if( person != null ){
												ReferenceInterface ref = person.addReference(
													"OUTSTOCKTOOTH",
													new Reference(
														jc.recno,
														getTable(),
														result) ) ;
												if( !isAlwaysEvaluated() )
													person.addAccordingReference(
														commandWithParams,
														ref ) ;
											}
										}
									}
								}
							} // end if valid
						}// end. if( xchgmkt != null ){
					}// end. if( card.equals(jc.outcardid) ){
				}// end while
			} finally {
				// The reader is closed even when an exception ends the loop.
				br.close() ;
			}
		} else
			Trace.info( this, "OUTSTOCKTOOTH Stream reader null '"+getTable()+"' : out_"+card ) ;

		jc.clear() ;jc = null ;
		// Stores the total under the cache key, null included; a null total is recomputed next
		// time.
		if( !isAlwaysEvaluated() && person != null )
			person.setAccordingTo( commandWithParams, result ) ;
		return result ;
    	}

  //OUTSTOCKVAL(<Period>,<TimeID>)
  public BigDecimal getOUTSTOCKVAL(Map args,Map transientVar) throws Exception{
    String command="OUTSTOCKVAL";
    Trace.info(this, "OUTSTOCKVAL args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    // The person's identity, when present, replaces this card entry.
    String card=(String)transientVar.get("card");
    PersonalInterface person=(PersonalInterface)transientVar.get("person");
    if(person!=null)card=person.getIdentity();
    if(card==null)throw new MonitorException("Card id not specified");
    // The structure is looked up by the command name.
    Structure struct=StructureManager.get(command);
    if(struct==null)throw new MonitorException(command+" structure not found");
    BigDecimal result=null;
    String startdate="";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    String params=Period.toString()+","+TimeID.toString();
    struct.unify(args, new Variable[]{Period, TimeID});
    if(Period.getObject()==null||TimeID.getObject()==null)throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    // Cache key built after unify.
    String commandWithParams=command+"("+Period.toString()+","+TimeID.toString()+")";
    //check according
    if(!isAlwaysEvaluated()&&person!=null){
      // A non-null stored total returns at once with its stored references re-added.
      BigDecimal avalue=(BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue!=null){
        //set references
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    // A null start leaves startdate empty, so only the end bound applies.
    java.sql.Date date=FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
    if(date!=null)startdate=date.toString();
    //doing calculate
    String kyctype=(String)transientVar.get("kyctype");//customer KYC type
    String xchgmkt=(String)transientVar.get("xchgmkt");//trx exchange market
    String custtype=(String)transientVar.get("custtype");//customer type
    // An expression filter replaces market, kyctype and customer type together.
    ExpressionInterface exp=(ExpressionInterface)transientVar.get("expression");
    if(exp!=null){
      Map map=exp.getFilter(command);
      if(map!=null){
        xchgmkt=(String)map.get("xchgmkt");
        kyctype=(String)map.get("kyctype");
        custtype=(String)map.get("custtype");
      }
    }
    // kyctype resolves through a property when one exists, and is used as given otherwise.
    String KYCTYPES=(getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype)));
    if(KYCTYPES==null)KYCTYPES=kyctype;
    // Reference types counted; default TO,TC,WD, overridable by an OUTSTOCKVAL property. There is
    // no name exclusion here.
    String OUTSTOCKVAL=(getProperties()==null?null:(String)getProperties().get(command));
    if(OUTSTOCKVAL==null)OUTSTOCKVAL="TO,TC,WD";
    // The outbound flag matches the "out_" file's writer.
    JstockContent jc=new JstockContent(false);
    BufferedReader br=getBufferedReader("out_"+card);
    if(br!=null){
      try{
        if(startdate==null)startdate="";
        String enddate=parsePeriodDate(getDate(),TimeID.toString()).toString();
        Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
        // Converted before comparing with parsed outcardid.
        card=convert(card);
        String line=null;
        while((line=br.readLine())!=null){
          if(line.trim().length()<=0)continue;
          jc.parse(line);
          //only records of this card count
          if(!card.equals(jc.outcardid))continue;
          // The market must pass util.isInset, and the outgoing customer type and kyctype lists
          // apply when non-empty.
          if(xchgmkt!=null){
            boolean valid=util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype!=null&&custtype.length()>0)valid=valid&&util.isInset(jc.outcusttype,custtype);
            if(KYCTYPES!=null&&KYCTYPES.length()>0)valid=valid&&util.isInset(jc.outkyctype,KYCTYPES);
            if(valid&&jc.value!=null){
              // Each counted row needs a referno of at least two characters.
              String reftype=jc.referno.substring(0,2);
              if(util.isInset(reftype, OUTSTOCKVAL)){//TO TC WD
                String transdate=jc.transdate.toString();
                  // The nested tests together make the window inclusive at both ends.
                  if(transdate.compareTo(startdate)>=0){
                    if(transdate.compareTo(enddate)<=0){
                      // Running total; each Reference records it after its row.
                      result=(result==null?ZERO:result).add(jc.value);
                      if(person!=null) {
                        ReferenceInterface ref=person.addReference(command,new Reference(jc.recno,getTable(),result));
                        //set according
                        if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                  }
              }
            }
          }else{
            // Without a market, rows of every market are eligible.
            boolean valid=true;
            if(custtype!=null&&custtype.length()>0)valid=valid&&util.isInset(jc.outcusttype,custtype);
            if(KYCTYPES!=null&&KYCTYPES.length()>0)valid=valid&&util.isInset(jc.outkyctype,KYCTYPES);
            if(valid&&jc.value!=null){
              String reftype=jc.referno.substring(0,2);
              if(util.isInset(reftype, OUTSTOCKVAL)){//TO TC WD
                String transdate=jc.transdate.toString();
                if(transdate.compareTo(startdate)>=0){
                  if(transdate.compareTo(enddate)<=0){
                    result=(result==null?ZERO:result).add(jc.value);
                    if(person!=null) {
                      ReferenceInterface ref=person.addReference(command,new Reference(jc.recno,getTable(),result));
                      //set according
                      if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                }
              }
            }
          }
        }
      }finally{
        // Closed in finally, even when an exception ends the loop.
        br.close();
      }
    }else Trace.info(this, command+" Stream reader null '"+getTable()+"' : "+"out_"+card);
    jc.clear();jc=null;
    // Caches the total, null included.
    if(!isAlwaysEvaluated()&&person!=null){
      person.setAccordingTo(commandWithParams,result);
    }
    return result;
  }

  /**
   * @return the table
   */
  public String getTable() {
    return table;
  }

  /*
   * Computes the TCSTOCKVAL total by scanning the out and in journal streams
   * for a card, skipping transfers whose transferer matches a related person
   * or customer of the counterparty.
   */
  public BigDecimal getTCSTOCKVAL(Map args, Map transientVar)
  throws Exception
  {
    // The function name doubles as the structure name, the property key for the reference types
    // and the label for references.
    String function = "TCSTOCKVAL";
    Trace.info(this, function + " args : " + args + ", person=" +
               ((transientVar == null) ? null : transientVar.get("person")));
    String card= (String)transientVar.get("card");
    PersonalInterface person = 
      (PersonalInterface)transientVar.get("person");
    if (person != null) card = person.getIdentity();
    if (card == null)
    {
      throw new MonitorException("Card id not specified");
    }
    Structure struct = StructureManager.get(function);
    if (struct == null) 
    {
      throw new MonitorException(function + " structure not found");
    }
    BigDecimal result = null;
    String startdate = "";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify(args, 
                 new Variable[] {Period, TimeID});
    // Both variables must be bound; otherwise the exception at the end is thrown.
    if (Period.getObject() != null &&
        TimeID.getObject() != null)
    {
      // Cache key built from the bound values.
      String commandWithParams = function + "(" +
                                 Period.toString() + "," +
                                 TimeID.toString() + ")";
      // A non-null stored total short-circuits both file passes.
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
      // kyctype names a property with the kyctype list, or is used as given.
      String KYCTYPES = (getProperties() == null) ? null :
                        ((kyctype == null) ? null :
                        (String)getProperties().get(kyctype));
      if (KYCTYPES == null) KYCTYPES = kyctype;
      // BOCP selects related-person entries for the name check; default B,C.
      String BOCP = (getProperties() == null) ? null :
                    (String)getProperties().get("BOCP");
      if (BOCP == null) BOCP = "B,C";
      String TCSTOCKVAL = (getProperties() == null) ? null :
                          (String)getProperties().get("TCSTOCKVAL");
      // Default TC, overridable by a TCSTOCKVAL property.
      if (TCSTOCKVAL == null) TCSTOCKVAL = "TC";
      ListResultInterface tcustmonitor = null;
      ListResultInterface monitor = null;
      MonitorDiscoverInterface discover = 
        (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
      // Without a RiskMonitor entry no name is excluded in either pass.
      if (discover != null)
      {
        monitor = (ListResultInterface)
          discover.getMonitorByName("TcustpsnMonitor");
        tcustmonitor = (ListResultInterface)
          discover.getMonitorByName("TcustMonitor");
      }
      // The window bounds are computed once and shared by both passes.
      if (startdate == null) startdate = "";
      String enddate = parsePeriodDate(getDate(),
                                       TimeID.toString()).toString();
      Trace.info(this, function + ", current=" + getDate() +
                 ", start=" + startdate + ", end=" + enddate +
                 ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
      // The out pass runs first and the in pass second. Both add into the same result, so the
      // total covers transfers in both directions.
      JstockContent jc = new JstockContent(false);
      BufferedReader br = getBufferedReader("out_" + card);
      if (br != null)
      {
        try 
        {
          // acard holds the converted id, so card stays raw for the second file name.
          String acard = convert(card);
          String line = null;
          while ((line = br.readLine()) != null)
          {
            if (line.trim().length() <= 0) continue;
            // A parsed row is used only when this card is the sender and the receiver is a
            // different, non-blank card, so self-transfers never count.
            jc.parse(line);
            // out transfers
            if (acard.equals(jc.outcardid) &&
                jc.incardid != null && 
                jc.incardid.trim().length() > 0 &&
                !jc.outcardid.equals(jc.incardid))
            {
              // The market branch adds the xchgmkt test; the rest of the logic matches the branch
              // without a market.
              if (xchgmkt != null)
              {
                // Zero and negative values are skipped as well as missing ones.
                if (jc.value != null &&
                    jc.value.compareTo(ZERO) > 0)
                {
                  boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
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
                      // The name lookup uses the counterparty, here the receiving card.
                      list = monitor.getListResults(jc.incardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        // Entries carrying this card's own id are passed over, as are those
                        // failing BOCP and rows with a blank transferer.
                        if (tc != null && !acard.equals(tc.cardid) &&
                            util.isInset(tc.persontype, BOCP) &&
                            jc.transferername != null &&
                            jc.transferername.trim().length() > 0)
                        {
                          // Related-person names are tname directly followed by tsurname,
                          // unconverted, and compared with the untrimmed transferer; "A" and "B"
                          // give "AB".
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
                      // Customer records of the receiving card are scanned even after a
                      // related-person match.
                      tcustlist = tcustmonitor.getListResults(jc.incardid);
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
                          // Customer names use one space and go through unicodeToNative: "A" and
                          // "B" give "A B".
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
                      // Each counted row needs a referno of at least two characters.
                      String reftype = jc.referno.substring(0, 2);
                      if (util.isInset(reftype, TCSTOCKVAL))
                      {
                        String transdate = jc.transdate.toString();
                        // Inclusive window.
                        if (transdate.compareTo(startdate) >= 0 &&
                            transdate.compareTo(enddate) <= 0)
                        {
                          // The total starts from ZERO on the first counted row of either pass.
                          result = (result == null) ? ZERO : result;
                          result = result.add(jc.value);
                          if (person != null)
                          {
                            ReferenceInterface ref = person.addReference(function,
                              new Reference(jc.recno, getTable(), result));
                            // With caching on, the reference is also filed under the cache key.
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
                // Without a market the same counterparty and name checks apply, with only the
                // customer type and kyctype filters.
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
                  // Only positive values count here too.
                  if (jc.value != null &&
                      jc.value.compareTo(ZERO) > 0)
                  {
                    boolean found = false;
                    List list = null;
                    List tcustlist = null;
                    if (monitor != null)
                    {
                      list = monitor.getListResults(jc.incardid);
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
                          // Same unspaced related-person name as in the market branch.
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
                      tcustlist = tcustmonitor.getListResults(jc.incardid);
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
                          // Same spaced, converted customer name.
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
          // The out-file reader is closed before the in pass opens the next one.
          br.close();
        }
      }
      else
      {
        // A missing out file is logged, and the in pass still runs.
        Trace.info(this, function + " Stream reader null '" + 
                         getTable() + "' : out_" + card);
      }
      // Second pass: a fresh parser with the inbound flag reads the card's "in_" file.
      jc = new JstockContent(true);
      br = getBufferedReader("in_" + card);
      if (br != null)
      {
        try 
        {
          // Converted again from the raw id for this pass.
          String acard = convert(card);
          String line = null;
          while ((line = br.readLine()) != null)
          {
            if (line.trim().length() <= 0) continue;
            // Here this card must be the receiver and the sender a different, non-blank card.
            jc.parse(line);
            // in transfers
            if (acard.equals(jc.incardid) &&
                jc.outcardid != null && 
                jc.outcardid.trim().length() > 0 &&
                !jc.outcardid.equals(jc.incardid))
            {
              if (xchgmkt != null)
              {
                // Zero and negative values are skipped in this pass too.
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
                      // The counterparty lookups now use the sending card.
                      list = monitor.getListResults(jc.outcardid);
                    }
                    // check if the transferer is a related person of the counterparty
                    if (list != null)
                    {
                      int isz = list.size();
                      for (int i = 0; i < isz; i++)
                      {
                        TcustpsnContent tc = (TcustpsnContent)list.get(i);
                        // Entries with this card's own id are still passed over.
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
                      // Customer records of the sending card.
                      tcustlist = tcustmonitor.getListResults(jc.outcardid);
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
                          // Adds onto the out pass's sum: 300 from out rows plus 200 from in rows
                          // gives 500.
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
                // No market: only the incoming customer type and kyctype filters apply.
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
                      // Related persons of the sending card, as in the market branch.
                      list = monitor.getListResults(jc.outcardid);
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
                      tcustlist = tcustmonitor.getListResults(jc.outcardid);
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
          // Closed in finally for the in pass too.
          br.close();
        }
      }
      else
      {
        Trace.info(this, function + " Stream reader null '" + 
                         getTable() + "' : in_" + card);
      }
      // The last parser is cleared and released once both passes are done.
      jc.clear();
      jc = null; 
      // Caches the combined total, null included.
      if (!isAlwaysEvaluated() && person != null) 
        person.setAccordingTo(commandWithParams, result);
      return result;
    }
    else
    {
      // Reached only when Period or TimeID stayed unbound.
      throw new MonitorException(function + "(" + params +
                                 ") null error, parameter name could not be found");
    }
  }

	/**
	 * Calculates the total value related with TCSTOCKVAL1.
	 * When the card has an outgoing record in the period whose reference type is in
	 * TCSTOCKVAL (default TC), sums the values of the incoming records of the same kind.
	 * Records are filtered by xchgmkt, custtype and kyctype when given.
	 */
	public BigDecimal getTCSTOCKVAL1(Map args, Map transientVar) throws Exception {
		// Not in FUNCTIONS and not among evaluate's names; it runs only when called directly.
		String command = "TCSTOCKVAL1";
		Trace.info(this, "TCSTOCKVAL1 args : " + args + ", person=" + ((transientVar == null)? null:transientVar.get("person")));
		
		// The card comes from the transientVar map but is replaced by the person's identity whenever a
		// person is given.
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");
		
		// Get the structure definition
		// TCSTOCKVAL1(?Period, ?TimeID)
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		// Each variable has its own check, with the same message.
		if(Period.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		if(TimeID.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");

		// Tries to find the given value in memory
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		if(!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		// A null start leaves startdate empty, so only the end bound applies in both passes.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			// A filter from the expression replaces all three values. A key absent from that map
			// becomes null and so disables that filter, even if the transientVar map set it.
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// kyctype resolves through a property of that name when one exists.
		String KYCTYPES = (getProperties() == null)? null:((kyctype == null)? null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;

		// Both passes use the TCSTOCKVAL property for their reference types; default TC.
		String TCSTOCKVAL = (getProperties() == null)? null:(String)getProperties().get("TCSTOCKVAL");
		if(TCSTOCKVAL == null) TCSTOCKVAL = "TC";
		
		if(startdate == null) startdate = "";
		// The window is computed before either file is read, so both passes share it.
		String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
		
		Trace.info(this, "TCSTOCKVAL1, current=" + getDate() + ", start=" + startdate + ", end="+ enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
		
		// found only records whether a qualifying outgoing row exists; it decides whether the
		// second pass runs.
		boolean found = false;
		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_" + card);
		if(br != null) {
			try {
				// acard holds the converted id, and card stays raw for the second file name.
				String acard = convert(card);
				String line = null;
				while((line = br.readLine()) != null) {
					if(line.trim().length() <= 0) continue;
					
					jc.parse(line);
					
					// Outgoing rows of this card are filtered by the outgoing customer type and
					// kyctype; value is not checked in this pass.
					if(acard.equals(jc.outcardid)) {
						// With a market, xchgmkt must also pass util.isInset.
						if(xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.outcusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							}
							if(!valid) continue;
						} else {
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.outcusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							}
							if(!valid) continue;
						}

						// Each row reaching this point needs a referno of at least two characters.
						String reftype = jc.referno.substring(0, 2);  // TC 												
						if(!util.isInset(reftype, TCSTOCKVAL)) continue;
						
						String transdate = jc.transdate.toString();
 						// A row outside the window is skipped.
 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;

						// The first qualifying outgoing row ends the scan; the rest of the file is
						// not read.
						found = true;
						break;
					}
				}
			} finally {
				// Closed in finally.
				br.close();
			}
		} else {
			Trace.info(this, "TCSTOCKVAL1 Stream reader null '" + getTable() + "' : out_" + card);
		}

		// Without a qualifying outgoing row the in file is never opened, and the result stays
		// null.
		if(found) {
			jc = new JstockContent(true);
			br = getBufferedReader("in_" + card);
			if(br != null) {
				try {
					// Converted from the raw id again for the in file.
					String acard = convert(card);
					String line = null;
					while((line = br.readLine()) != null) {
						if(line.trim().length() <= 0) continue;
						
						jc.parse(line);
						
						// Sums only rows received by this card; there is no counterparty or name
						// check.
						if(acard.equals(jc.incardid)) {
							if(xchgmkt != null) {
								// A missing value skips the row before the filters in the market
								// branch and after them otherwise.
								if(jc.value == null) continue;																
								
	 							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.incusttype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								}
								if(!valid) continue;
							} else {
								boolean valid = true;
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.incusttype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								}
								if(!valid) continue;
								if(jc.value == null) continue;
							}

							// Same reference-type set as the outgoing pass.
							String reftype = jc.referno.substring(0, 2);  // TC
							if(!util.isInset(reftype, TCSTOCKVAL)) continue;
							
							String transdate = jc.transdate.toString();
	 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
							
							// Running total; each Reference records it after its row.
							result = ((result == null)? ZERO:result).add(jc.value);
							// References are recorded only for counted incoming rows, never for
							// the outgoing row that opened the pass.
							if(person != null) {
								ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
								if(!isAlwaysEvaluated()) {
									person.addAccordingReference(commandWithParams, ref);
								}
							}
						}
					}
				} finally {
					br.close();
				}
			} else {
				// A missing in file after a positive out scan is logged, and the result stays
				// null.
				Trace.info(this, "TCSTOCKVAL1 Stream reader null '" + getTable() + "' : in_" + card);
			}
		}
		
		jc.clear();
		jc = null;
		
		// Caches the total, null included.
		if(!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);			
		}
		return result;		
	}		

	/**
	 * Calculates the total value related with TISTOCKFRMBRK.
	 * Sums the values of the incoming records in the period whose reference type is in
	 * TISTOCKFRMBRK (default TI), skipping transfers made by a known person of the
	 * customer (person type in BOCP, default B,C) or by the customer itself.
	 * Records are filtered by xchgmkt, custtype and kyctype when given.
	 */
	public BigDecimal getTISTOCKFRMBRK(Map args, Map transientVar) throws Exception {
		String command = "TISTOCKFRMBRK";
		Trace.info(this, "TISTOCKFRMBRK args : " + args + ", person=" + ((transientVar == null)? null:transientVar.get("person")));

		// The person's identity, when present, replaces this card entry.
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");
		
		// Get the structure definition
		// TISTOCKFRMBRK(?Period, ?TimeID)
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() + "," + TimeID.toString();
		// params was built before this call and shows unbound names in errors.
		struct.unify(args, new Variable[]{Period, TimeID});
		if(Period.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		if(TimeID.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");

		// Tries to find the given value in memory
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		// A non-null stored total returns at once with its references re-added.
		if(!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		// A null start leaves startdate empty.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
				
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			// A filter map replaces all three transient filters together.
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// kyctype resolves through a property of that name when one exists.
		String KYCTYPES = (getProperties() == null)? null:((kyctype == null)? null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
		// BOCP selects related-person entries for the name check; default B,C.
		String BOCP = (getProperties() == null)? null:(String)getProperties().get("BOCP");
		if(BOCP == null) BOCP = "B,C";		

		// Default TI, overridable by a TISTOCKFRMBRK property.
		String TISTOCKFRMBRK = (getProperties() == null)? null:(String)getProperties().get("TISTOCKFRMBRK");
		if(TISTOCKFRMBRK == null) TISTOCKFRMBRK = "TI";
		
		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;
		// Without a RiskMonitor entry both name checks are skipped.
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
		if(discover != null) {
			monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface)discover.getMonitorByName("TcustMonitor");
		}

		// The inbound flag matches the "in_" file's writer.
		JstockContent jc = new JstockContent(true);
		BufferedReader br = getBufferedReader("in_" + card);
		if(br != null) {
			try {
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "TISTOCKFRMBRK, current=" + getDate() + ", start=" + startdate + ", end="+ enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				
				// Converted before comparing with parsed incardid.
				card = convert(card);
				String line = null;
				while((line = br.readLine()) != null) {
					if(line.trim().length() <= 0) continue;
					
					jc.parse(line);
					
					// Only rows received by this card are considered.
					if(card.equals(jc.incardid)) {
						if(xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							
							// Failing rows, and below rows without a value, continue to the next
							// line.
							if(!valid) continue;
							if(jc.value == null) continue;

						} else {
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							
							if(!valid) continue;

							if(jc.value == null) continue;
						}
						
						// if it is known customer, just ignore it
						// TCUSTPSN (personType IN BOCP, TNAME+TSURNAME=transferername)
						boolean found = false;
						// found applies to this row only and starts false each time.
						List list = null;
						List tcustlist = null;
						if(monitor != null) list = monitor.getListResults(jc.incardid);
						if(list != null) {
							int isz = list.size();
							for(int i=0; i<isz; i++) {
								TcustpsnContent tc = (TcustpsnContent)list.get(i);
								if (tc == null) continue;
								// Entries whose persontype fails BOCP are skipped.
								if (!util.isInset(tc.persontype, BOCP)) continue;
								if (jc.transferername == null || jc.transferername.trim().length() <= 0) continue;
								
								// Related-person names are tname directly followed by tsurname,
								// unconverted; customer names below use one space and
								// unicodeToNative. "A" and "B" give "AB" here and "A B" there.
								String tmp_tname = (tc.tname != null)? tc.tname:"";
								String tmp_tsurname = (tc.tsurname != null)? tc.tsurname:"";
								String name = tmp_tname + tmp_tsurname;
								if(jc.transferername.equals(name)) { found = true; break; }
							}
						}
						
						// Customer records of this card are scanned whatever the related-person
						// result.
						if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.incardid);
						if(tcustlist != null) {
							int isz = tcustlist.size();
							for(int i=0; i<isz; i++) {
								TcustContent tc = (TcustContent)tcustlist.get(i);
								if (tc == null) continue;								
								if (jc.transferername == null || jc.transferername.trim().length() <= 0) continue;
								
								String tmp_tname = (tc.tname != null)? tc.tname:"";
								String tmp_tsurname = (tc.tsurname != null)? tc.tsurname:"";
								// The transferer is compared as stored, without trimming.
								String name = BeanUtility.unicodeToNative(tmp_tname + " " + tmp_tsurname);
								if(jc.transferername.equals(name)) { found = true; break; }
							}
						}

						// A name match drops the row before the reference-type and date tests.
						if(found) continue;

						// Each counted row needs a referno of at least two characters.
						String reftype = jc.referno.substring(0, 2);
						if(!util.isInset(reftype, TISTOCKFRMBRK)) continue;
						
						String transdate = jc.transdate.toString();
 						// Outside the inclusive window the row is skipped.
 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;						
						
						// Running total, recorded in each Reference after its row.
						result = ((result == null)? ZERO:result).add(jc.value);
						if(person != null) {
							ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
							if(!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams, ref);
							}
						}
					}
				}
			} finally {
				br.close();
			}
		} else {
			// A missing file is logged, and the null result is cached.
			Trace.info(this, "TISTOCKFRMBRK Stream reader null '" + getTable() + "' : in_" + card);
		}		
		
		jc.clear();
		jc = null;
		
		// Caches the total, null included.
		if(!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);			
		}
		return result;
	}

	/**
	 * sum the incoming transfers of the card whose in and out nation codes differ
	 * and whose reference type is in TISTOCKFRMFGN (TI,TC by default) for the time period
	 *
	 * @param args Map
	 * @param transientVar Map
	 * @return BigDecimal
	 * @throws Exception
	 */
	public BigDecimal getTISTOCKFRMFGN(Map args, Map transientVar)
		throws Exception
	{
		String command = "TISTOCKFRMFGN";
		Trace.info(this, new StringBuilder("TISTOCKFRMFGN args : ").append(args).append(", person=").append(
			transientVar == null ? null : transientVar.get("person")).toString());
		String card = (String) transientVar.get("card");

		/**
		 * the person's identity is used as the card if a person is given
		 */
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		// A given person overrides any card in transientVar; one of the two must supply the card id.
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		// The structure is looked up by the command name.
		Structure struct = StructureManager.get("TISTOCKFRMFGN");
		if (struct == null)
			throw new MonitorException("TISTOCKFRMFGN structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		// Built before unify, so errors show the unbound variables.
		String params = new StringBuilder(String.valueOf(Period.toString())).append(",").append(TimeID.toString()).
			toString();

		// unify.
		struct.unify(args, new Variable[] {Period, TimeID});
		// Both must be bound; otherwise the exception at the end is thrown.
		if (Period.getObject() != null &&
			TimeID.getObject() != null)
		{
			String commandWithParams = new StringBuilder("TISTOCKFRMFGN(").append(Period.toString()).append(",").
				append(TimeID.toString()).append(")").toString();

			/**
			 * check the value in the accordings if has!!!
			 */
			if (isAlwaysEvaluated() == false && person != null)
			{
				// A non-null stored total returns with its references re-added.
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
				// get from history!!
				if (avalue != null)
				{
					person.addReference("TISTOCKFRMFGN", person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			/**
			 * parsing flow!!!!
			 */
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			// A null start leaves startdate empty, and only the end bound applies.
			if (date != null) startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			if (exp != null)
			{
				// then get filter!!
				Map map = exp.getFilter("TISTOCKFRMFGN");
				if (map != null)
				{
					// A filter map replaces all three values, with null for any key it lacks, so a
					// filter without xchgmkt turns off the exchange market check even when transientVar
					// supplied one.
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			// kyctype names a property with the kyctype list, or is used as given.
			String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().
				get(kyctype));
			if (KYCTYPES == null) KYCTYPES = kyctype;

			/**
			 * reference number types counted for TISTOCKFRMFGN
			 */
			String TISTOCKFRMFGN = getProperties() == null ? null : (String) getProperties().get("TISTOCKFRMFGN");
			// Default TI,TC; this function has no name exclusion, so no lookup monitors are
			// fetched.
			if (TISTOCKFRMFGN == null) TISTOCKFRMFGN = "TI,TC";
			// build content!!
			JstockContent jc = new JstockContent(true);
			// Opened under the raw id.
			BufferedReader br = getBufferedReader(new StringBuilder("in_").append(card).toString());
			if (br != null)
			{
				try
				{
					// Window bounds are set inside the try, so the reader is closed even if
					// computing them throws.
					if (startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder("TISTOCKFRMFGN, current=").append(getDate()).append(", start=").
						append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).
						append(", kyctypes=").append(KYCTYPES).toString());
					// Converted before comparing with parsed incardid.
					card = convert(card);
					String line = null;
					while ( (line = br.readLine()) != null)
					{
						if (line.trim().length() <= 0) continue;

						jc.parse(line);
						// Rows not received by this card are skipped before any filter.
						if (card.equals(jc.incardid) == false) continue;
						// With a market, xchgmkt must pass util.isInset against it.
						if (xchgmkt != null)
						{
							// the exchange market
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							// A row needs both a passing filter set and a value.
							if (valid && jc.value != null)
							{
								/**
								 * check the country difference**
								 */
								String incode = (jc.innationcode == null ? "" : jc.innationcode);
								String outcode = (jc.outnationcode == null ? "" : jc.outnationcode);
								if (incode.length() > 0 && outcode.length() > 0
									&& incode.equals(outcode) == false)
								{
									/**
									 * check the reference number type
									 */
									String reftype = jc.referno.substring(0, 2);
									// The referno's first two characters must pass util.isInset
									// against the TISTOCKFRMFGN set; each counted row needs at
									// least two characters there.
									if (util.isInset(reftype, TISTOCKFRMFGN))
									{
										String transdate = jc.transdate.toString();
										// Inclusive window.
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											// Running total; values 70 and 30 give 70 and then
											// 100.
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMFGN",
													new Reference(jc.recno, getTable(), result));
												// With caching on, the reference is also filed under
												// the cache key.
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								}
							} // valid transaction
						}
						else
						{
							// same except the exchange market is null
							boolean valid = true;
							// Without a market, only customer type and kyctype filter the rows.
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid && jc.value != null)
							{
								/**
								 * check the country difference**
								 */
								String incode = (jc.innationcode == null ? "" : jc.innationcode);
								// Same nation-code rule as the market branch.
								String outcode = (jc.outnationcode == null ? "" : jc.outnationcode);
								if (incode.length() > 0 && outcode.length() > 0
									&& incode.equals(outcode) == false)
								{
									/**
									 * check the reference number type
									 */
									String reftype = jc.referno.substring(0, 2);
									// Same reference-type test.
									if (util.isInset(reftype, TISTOCKFRMFGN))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMFGN",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								}
							} // valid !!
						}
					}
				} finally
				{
					// Closed in finally.
					br.close();
				}
			}
			else
			{
				// A missing file is logged, and the null result is cached.
				Trace.info(this, new StringBuilder("TISTOCKFRMFGN Stream reader null '").append(getTable()).append(
					"' : ").append("in_").append(card).toString());
			}
			// destroy content!! via garbage
			jc.clear();
			jc = null;
			// Caches the total, null included.
			if (isAlwaysEvaluated() == false && person != null)
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		else
		{
			// Reached only when Period or TimeID stayed unbound.
			throw new MonitorException(new StringBuilder("TISTOCKFRMFGN(").append(params).append(
				") null error, parameter name could not be found").toString());
		}
	}

	/**
	 * sum the incoming transfers of the card whose transferer name matches none of the
	 * card's customer names and whose reference type is in TISTOCKFRMOTH (TI,TC,DE by default)
	 * for the time period
	 *
	 * @param args Map
	 * @param transientVar Map
	 * @return BigDecimal
	 * @throws Exception
	 */
	public BigDecimal getTISTOCKFRMOTH(Map args, Map transientVar)
		throws Exception
	{
		String command = "TISTOCKFRMOTH";
		Trace.info(this, new StringBuilder("TISTOCKFRMOTH args : ").append(args).append(", person=").append(
			transientVar == null ? null : transientVar.get("person")).toString());
		// The person's identity overrides this card entry when a person is given.
		String card = (String) transientVar.get("card");

		/**
		 * the person's identity is used as the card if a person is given
		 */
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TISTOCKFRMOTH");
		if (struct == null)
			throw new MonitorException("TISTOCKFRMOTH structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder(String.valueOf(Period.toString())).append(",").append(TimeID.toString()).
			toString();

		// unify.
		struct.unify(args, new Variable[] {Period, TimeID});
		// Both variables must be bound; otherwise the exception at the end is thrown.
		if (Period.getObject() != null &&
			TimeID.getObject() != null)
		{
			String commandWithParams = new StringBuilder("TISTOCKFRMOTH(").append(Period.toString()).append(",").
				append(TimeID.toString()).append(")").toString();

			/**
			 * check the value in the accordings if has!!!
			 */
			if (isAlwaysEvaluated() == false && person != null)
			{
				// A non-null stored total returns at once with its references re-added.
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
				// get from history!!
				if (avalue != null)
				{
					person.addReference("TISTOCKFRMOTH", person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			/**
			 * parsing flow!!!!
			 */
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			// A null start leaves startdate empty.
			if (date != null) startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			if (exp != null)
			{
				// then get filter!!
				Map map = exp.getFilter("TISTOCKFRMOTH");
				// A filter map replaces all three transient filters together, keys it lacks
				// becoming null.
				if (map != null)
				{
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().
				get(kyctype));
			if (KYCTYPES == null) KYCTYPES = kyctype;

			/**
			 * person types whose names are compared with the transferer name
			 */
			String BOCP = getProperties() == null ? null : (String) getProperties().get("BOCP");
			// Default B,C when no BOCP property is set.
			if (BOCP == null) BOCP = "B,C";

			/**
			 * reference number types counted for TISTOCKFRMOTH
			 */
			String TISTOCKFRMOTH = getProperties() == null ? null : (String) getProperties().get("TISTOCKFRMOTH");
			// Default TI,TC,DE, overridable by a TISTOCKFRMOTH property.
			if (TISTOCKFRMOTH == null) TISTOCKFRMOTH = "TI,TC,DE";

			ListResultInterface monitor = null;
			/**
			 * this is for the TcustMonitor results
			 */
			ListResultInterface tcustmonitor = null;

			// Without a RiskMonitor entry both monitors stay null, and no name is excluded.
			MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");
			if (discover != null)
			{
				monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");

				tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
			}

			// build content!!
			JstockContent jc = new JstockContent(true);
			// Opened under the raw id; with no file the result stays null.
			BufferedReader br = getBufferedReader(new StringBuilder("in_").append(card).toString());
			if (br != null)
			{
				try
				{
					if (startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder("TISTOCKFRMOTH, current=").append(getDate()).append(", start=").
						append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).
						append(", kyctypes=").append(KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ( (line = br.readLine()) != null)
					{
						if (line.trim().length() <= 0) continue;

						jc.parse(line);
						// Rows not received by this card are skipped.
						if (card.equals(jc.incardid) == false) continue;
						if (xchgmkt != null)
						{
							// the exchange market
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							// A row needs both passing filters and a value before any name lookup.
							if (valid && jc.value != null)
							{
								/**
								 * check the beneficial owner!!
								 */

								// first, check the transferer name not in customer list or corp list
								boolean found = false;

								// get by card!!
								List list = null;

								// check the TcustpsnMonitor results for finding
								if (monitor != null)
								{
									// get by the card number!!
									list = monitor.getListResults(jc.incardid);
								}
								// The list comes from the receiving card, which is this card.
								if (list != null)
								{
									int isz = list.size();

									for (int i = 0; i < isz; i++)
									{
										TcustpsnContent tc = (TcustpsnContent) list.get(i);

										if (tc == null) continue;

										// Entries whose persontype fails BOCP are skipped.
										if (util.isInset(tc.persontype, BOCP) == false) continue;

										// Rows with a blank transferer never match, so they stay
										// countable.
										if (jc.transferername == null ||
											jc.transferername.trim().length() <= 0) continue;

										// Title, tname and tsurname are each trimmed and joined
										// with single spaces. A missing title still leaves its
										// separator, so title "", name "A" and surname "B" give "
										// A B".
										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";

										// The joined name goes through unicodeToNative before
										// comparing.
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										// Compared with the transferer as stored, without
										// trimming.
										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											found = true;
											break;
										}

									}

								}

								// Customer records of the same receiving card, with names built
								// the same way.
								List tcustlist = null;

								// TcustMonitor results!!
								if (tcustmonitor != null)
								{
									tcustlist = tcustmonitor.getListResults(jc.incardid);
								}
								if (tcustlist != null)
								{
									int isz = tcustlist.size();

									for (int i = 0; i < isz; i++)
									{
										TcustContent tc = (TcustContent) tcustlist.get(i);

										if (tc == null) continue;

										if (jc.transferername == null ||
											jc.transferername.trim().length() <= 0) continue;

										// Same trimmed, space-joined title, tname and tsurname as
										// the related-person check.
										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											found = true;
											break;
										}

									}
								}

								// Only rows whose transferer matched neither list reach the
								// reference-type test.
								if (found == false)
								{
									/**
									 * check the reference number type
									 * TISTOCKFRMOTH
									 */
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, TISTOCKFRMOTH))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											// Running total, recorded in each Reference after its
											// row.
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMOTH",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								} // transferer not found among the customer names
							} // valid transaction
						}
						else
						{
							// same except the exchange market is null
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							// Without a market the same value and name checks apply, with only the
							// customer type and kyctype filters.
							if (valid && jc.value != null)
							{

								// first, check the transferer name not in customer list or corp list
								boolean found = false;
								List list = null;

								// check the TcustpsnMonitor results for finding
								if (monitor != null)
								{
									// get by the card number!!
									list = monitor.getListResults(jc.incardid);
								}

								// Related persons of the receiving card, as in the market branch.
								if (list != null)
								{
									int isz = list.size();

									for (int i = 0; i < isz; i++)
									{
										TcustpsnContent tc = (TcustpsnContent) list.get(i);

										if (tc == null) continue;

										if (util.isInset(tc.persontype, BOCP) == false) continue;
									if (jc.transferername == null || jc.transferername.trim().length() <= 0)
												continue;
									String tmp_title = tc.ttitle;
									if (tmp_title != null) tmp_title = tc.ttitle.trim();
									else tmp_title = "";
									String tmp_tname = tc.tname;
									if (tmp_tname != null) tmp_tname = tc.tname.trim();
									else tmp_tname = "";
									String tmp_tsurname = tc.tsurname;
									if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
									else tmp_tsurname = "";
									String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
										tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
										toString());

									if (jc.transferername.equals(name))
									{
										// beneficial owner!!
										found = true;
										break;
									}

									}

								}

								List tcustlist = null;

								// TcustMonitor results!!
								if (tcustmonitor != null)
								{
									tcustlist = tcustmonitor.getListResults(jc.incardid);
								}
								// The customer-record scan runs whatever the related-person
								// result.
								if (tcustlist != null)
								{
									int isz = tcustlist.size();

									for (int i = 0; i < isz; i++)
									{
										TcustContent tc = (TcustContent) tcustlist.get(i);

										if (tc == null) continue;

										if (jc.transferername == null ||
											jc.transferername.trim().length() <=0) continue;

										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										// debug output
										System.out.println("--------------------1---------" + jc.transferername);
										System.out.println("--------------------2---------" + name);

										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											System.out.println("--------------------found---------");

											found = true;
											break;
										}
									}
								}

								if (found == false)
								{
									/**
									 * check the reference number type
									 * TISTOCKFRMOTH
									 */
									String reftype = jc.referno.substring(0, 2);
									// Same prefix test and inclusive window as the market branch.
									if (util.isInset(reftype, TISTOCKFRMOTH))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMOTH",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								} // transferer not found among the customer names
							} // valid !!
						}
					}
				} finally
				{
					// Closed in finally.
					br.close();
				}
			}
			else
			{
				Trace.info(this, new StringBuilder("TISTOCKFRMOTH Stream reader null '").append(getTable()).append(
					"' : ").append("in_").append(card).toString());
			}
			// destroy content!! via garbage
			jc.clear();
			jc = null;
			// Caches the total, null included.
			if (isAlwaysEvaluated() == false && person != null)
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		else
		{
			// Reached only when Period or TimeID stayed unbound.
			throw new MonitorException(new StringBuilder("TISTOCKFRMOTH(").append(params).append(
				") null error, parameter name could not be found").toString());
		}
	}

	/**
	 * Sums the card's outgoing rows whose reference type is in the TOSTOCKTOBRK set (default TO),
	 * within the period, after the optional market filter and the outgoing customer type and
	 * kyctype filters. Rows whose transferer matches a related person of this card (persontype
	 * passing BOCP) or one of its customer records are skipped.
	 */
	public BigDecimal getTOSTOCKTOBRK(Map args, Map transientVar)
	throws Exception
	{
		String command = "TOSTOCKTOBRK";	
		Trace.info(this, "TOSTOCKTOBRK args : "+args
			+", person="+ (transientVar==null?null:transientVar.get("person")));
		// A person in transientVar replaces this card entry.
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) 
			transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null)
			throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TOSTOCKTOBRK");
		if (struct == null)
			throw new MonitorException("TOSTOCKTOBRK structure not found");

		BigDecimal result=null;
		String startdate ="";
		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");

		String params= Period.toString()+","+TimeID.toString() ;

		
		struct.unify(args, new Variable[]{Period, TimeID});

		// Both variables must be bound before anything is computed.
		if (Period.getObject() == null
			|| TimeID.getObject() == null)
			throw new MonitorException(command + "(" +params+") null error, "
				+"parameter name could not be found");

		// Cache key built from the bound values.
		String commandWithParams= command+"("+Period.toString()+","+
	        TimeID.toString()+")";

		// first consult the person object if it is available
		// and amount was requested before 
		if (!isAlwaysEvaluated() && person != null) {
			// A non-null stored total returns at once with its references re-added.
			BigDecimal avalue = (BigDecimal) 
				person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}


		// A null start leaves startdate empty, so only the end bound applies.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());	
		 if (date != null)
		 	startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		ExpressionInterface exp = (ExpressionInterface) 
			transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}

		// kyctype resolves through a property of that name, or is used as given.
		String KYCTYPES = (getProperties() == null ? null :  
			(kyctype==null?null:(String)(getProperties().get(kyctype))));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;

		// BOCP selects related-person entries for the name check; default B,C.
		String BOCP = (getProperties() == null ? null :  
			(String)(getProperties().get("BOCP")));
		if (BOCP == null)
			BOCP = "B,C";

		// Default TO, overridable by a TOSTOCKTOBRK property.
		String TOSTOCKTOBRK = (getProperties() == null ? null :  
			(String)(getProperties().get("TOSTOCKTOBRK")));
		if (TOSTOCKTOBRK == null)
			TOSTOCKTOBRK = "TO";

		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;

		// Without a RiskMonitor entry no transferer is excluded.
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) 
			transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface)
				discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface)
				discover.getMonitorByName("TcustMonitor");
		}


		// The outbound flag matches the "out_" file's writer.
		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_"+card);
		
		// With no file the method logs and skips the try entirely, still caching a null total
		// below.
		if (br ==null) {
			Trace.info(this,"TOSTOCKTOBRK Stream reader null '"+getTable()
				+"' : out_"+card);
		} else try {
			if (startdate == null) startdate ="";
			String enddate = parsePeriodDate(getDate() , TimeID.toString()).toString();
		
			Trace.info(this,"TOSTOCKTOBRK, current="+getDate()
				+", start="+startdate
				+", end="+enddate
				+", xchgmkt="+xchgmkt
				+", kyctypes="+KYCTYPES);
				
			// Converted before comparing with parsed outcardid.
			card = convert(card);

			String line = null;

			while ((line = br.readLine()) != null) {
				if (line.trim().length() <=0) 
					continue;

				// Assigned per row inside each branch before it is read.
				boolean found;
				jc.parse(line);

				// not the beneficiary 
				if (card.equals(jc.outcardid)) {

					// if the exchange market is specified we account the 
					// amount breliminary from the exchange market
					if (xchgmkt != null) {

						// With a market, xchgmkt must pass util.isInset; the outgoing customer
						// type and kyctype lists apply when non-empty.
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						// check the KYC type of out and exchnage markets
						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						// A row without a value is never counted.
						if (valid && jc.value != null) {

							found = false;
							List list = null;
							if (monitor != null)
								list = monitor.getListResults(jc.outcardid);
							// The list comes from the sending card, which is this card.
							if (list != null) {
								int isz = list.size();
								for (int i = 0; i< isz;i++) {
									TcustpsnContent tc = (TcustpsnContent) list.get(i);
									if (tc == null)
										continue;
									// Only entries whose persontype passes BOCP, on rows with a
									// non-blank transferer, are compared.
									if (util.isInset(tc.persontype, BOCP)
										&& jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										// tname and tsurname are used untrimmed, with null read as
										// empty.
										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										// Joined with no space and unconverted: "A" and "B" give
										// "AB".
										String name = tmp_tname + tmp_tsurname;
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							
							List tcustlist = null;
							// Customer records are scanned even after a related-person match.
							if (tcustmonitor != null)
								tcustlist = tcustmonitor.getListResults(jc.outcardid);
							if (tcustlist != null) {
								int isz = tcustlist.size();
								for (int i = 0; i< isz;i++) {
									TcustContent tc = (TcustContent) tcustlist.get(i);
									if (tc == null)
										continue;
									if (
										jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										// Customer names use one space and unicodeToNative: "A"
										// and "B" give "A B".
										String name = BeanUtility.unicodeToNative(tmp_tname +" "+ tmp_tsurname);
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							// A matched transferer skips the row.
							if (found)
								continue;



							// Each row reaching here needs a referno of at least two characters.
							String reftype = jc.referno.substring(0,2); 
							if (util.isInset(reftype , TOSTOCKTOBRK) ) {
								String transdate = jc.transdate.toString();
								// Out-of-window rows move on to the next line; in-window rows add
								// to the total.
								if (transdate.compareTo(startdate) < 0 ||
									transdate.compareTo(enddate) > 0) 
									continue;

								// Running total; each Reference records it after its row.
								result = (result==null?ZERO:result).add(jc.value);
								if (person != null) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jc.recno, getTable(), result));
									if (!isAlwaysEvaluated())
										person.addAccordingReference(commandWithParams, ref);
								}
							}
							
						}
					} 
					// otherwise use only custype KYC type rules 
					else {

						// Without a market, only the outgoing customer type and kyctype filters
						// apply.
						boolean valid = true;

						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						// Same value requirement and name checks as the market branch.
						if (valid && jc.value != null) {

							found = false;
							List list = null;
							if (monitor != null)
								list = monitor.getListResults(jc.outcardid);
							if (list != null) {
								int isz = list.size();
								for (int i = 0; i< isz;i++) {
									TcustpsnContent tc = (TcustpsnContent) list.get(i);
									if (tc == null)
										continue;
									if (util.isInset(tc.persontype, BOCP)
										&& jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										// Same unspaced, unconverted related-person name.
										String name = tmp_tname + tmp_tsurname;
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}

							List tcustlist = null;
							if (tcustmonitor != null)
								tcustlist = tcustmonitor.getListResults(jc.outcardid);
							if (tcustlist != null) {
								int isz = tcustlist.size();
								for (int i = 0; i< isz;i++) {
									TcustContent tc = (TcustContent) tcustlist.get(i);
									if (tc == null)
										continue;
									if (jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										// Same spaced, converted customer name.
										String name = BeanUtility.unicodeToNative(tmp_tname +" "+ tmp_tsurname);
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							// A matched transferer skips the row here too.
							if (found)
								continue;

							String reftype = jc.referno.substring(0,2); 
							if (util.isInset(reftype , TOSTOCKTOBRK) ) {
								String transdate = jc.transdate.toString();
								if (transdate.compareTo(startdate) < 0 ||
									transdate.compareTo(enddate) > 0) 
									continue;

								result = (result==null?ZERO:result).add(jc.value);
								if (person != null) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jc.recno, getTable(), result));
									if (!isAlwaysEvaluated())
										person.addAccordingReference(commandWithParams, ref);
								}
							}
						
						}
					}
				}
			}
		}finally{
			// Reached only after the reader opened; closed even on an exception.
			br.close();
		}

		jc.clear();
		jc = null;

		// Caches the total, null included.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	/**
	 * Sums the card's outgoing rows that cross nations, meaning both nation codes are present and
	 * differ, with a reference type in the TOSTOCKTOFGN set (default TO,TC), within the period and
	 * after the optional market filter and the outgoing customer type and kyctype filters. No name
	 * exclusion applies.
	 */
	public BigDecimal getTOSTOCKTOFGN(Map args, Map transientVar)
	throws Exception
	{
		String command = "TOSTOCKTOFGN";	
		Trace.info(this, "TOSTOCKTOFGN args : "+args
			+", person="+ (transientVar==null?null:transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) 
			transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null)
			throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TOSTOCKTOFGN");
		if (struct == null)
			throw new MonitorException("TOSTOCKTOFGN structure not found");

		BigDecimal result=null;
		String startdate ="";
		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");

		String params= Period.toString()+","+TimeID.toString() ;

		
		// Binds Period and TimeID; both must end up bound.
		struct.unify(args, new Variable[]{Period, TimeID});

		if (Period.getObject() == null
			|| TimeID.getObject() == null)
			throw new MonitorException(command + "(" +params+") null error, "
				+"parameter name could not be found");

		// Cache key built from the bound values.
		String commandWithParams= command+"("+Period.toString()+","+
	        TimeID.toString()+")";

		// first consult the person object if it is available
		// and amount was requested before 
		if (!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal) 
				person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}


		// A null start leaves startdate empty, so only the end bound applies.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());	
		 if (date != null)
		 	startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		ExpressionInterface exp = (ExpressionInterface) 
			transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}


		// kyctype resolves through a property of that name, or is used as given.
		String KYCTYPES = (getProperties() == null ? null :  
			(kyctype==null?null:(String)(getProperties().get(kyctype))));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;

		// Default TO,TC, overridable by a TOSTOCKTOFGN property.
		String TOSTOCKTOFGN = (getProperties() == null ? null :  
			(String)(getProperties().get("TOSTOCKTOFGN")));
		if (TOSTOCKTOFGN == null)
			TOSTOCKTOFGN = "TO,TC";

		// The outbound flag matches how collect wrote the "out_" file.
		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_"+card);
		
		// With no file the try is skipped, and a null total is cached below.
		if (br ==null) {
			Trace.info(this,"TOSTOCKTOFGN Stream reader null '"+getTable()
				+"' : out_"+card);
		} else try {
			if (startdate == null) startdate ="";
			String enddate = parsePeriodDate(getDate() , TimeID.toString()).toString();
		
			Trace.info(this,"TOSTOCKTOFGN, current="+getDate()
				+", start="+startdate
				+", end="+enddate
				+", xchgmkt="+xchgmkt
				+", kyctypes="+KYCTYPES);
				
			// Converted before comparing with parsed outcardid.
			card = convert(card);

			String line = null;

			while ((line = br.readLine()) != null) {
				if (line.trim().length() <=0) 
					continue;

				jc.parse(line);

				// not the beneficiary 
				if (card.equals(jc.outcardid)) {
				
					// if the exchange market is specified we account the 
					// amount breliminary from the exchange market
					if (xchgmkt != null) {

						// With a market, xchgmkt must pass util.isInset; the outgoing customer
						// type and kyctype lists apply when non-empty.
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						// check the KYC type of out and exchnage markets
						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						// A row needs passing filters and a value.
						if (valid && jc.value != null) {

							// Missing codes count as empty. "X1" and "X2" count, while "X1" and
							// "X1", or an empty code, do not.
							String incode = jc.innationcode == null ?"":jc.innationcode;
							String outcode = jc.outnationcode == null ?"":jc.outnationcode;

							// Only rows with two present, differing codes go on to the
							// reference-type test.
							if (incode.length() > 0 && outcode.length() > 0
								&& !incode.equals(outcode)) {

								// Each such row needs a referno of at least two characters.
								String reftype = jc.referno.substring(0,2); 
								if (util.isInset(reftype , TOSTOCKTOFGN) ) {
									String transdate = jc.transdate.toString();
									// Rows outside the inclusive window move on to the next line.
									if (transdate.compareTo(startdate) < 0 ||
										transdate.compareTo(enddate) > 0) 
										continue;

									// Running total; values 10 and 15 give 10 and then 25.
									result = (result==null?ZERO:result).add(jc.value);
									if (person != null) {
										ReferenceInterface ref = person.addReference(command,
											new Reference(jc.recno, getTable(), result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
					} 
					// otherwise use only custype KYC type rules 
					else {

						// Without a market, only the outgoing customer type and kyctype filters
						// apply.
						boolean valid = true;

						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						if (valid && jc.value != null) {

							String incode = jc.innationcode == null ?"":jc.innationcode;
							String outcode = jc.outnationcode == null ?"":jc.outnationcode;

							// Same nation-code rule as the market branch.
							if (incode.length() > 0 && outcode.length() > 0
								&& !incode.equals(outcode)) {

								String reftype = jc.referno.substring(0,2); 
								if (util.isInset(reftype , TOSTOCKTOFGN) ) {
									String transdate = jc.transdate.toString();
									if (transdate.compareTo(startdate) < 0 ||
										transdate.compareTo(enddate) > 0) 
										continue;

									result = (result==null?ZERO:result).add(jc.value);
									if (person != null) {
										ReferenceInterface ref = person.addReference(command,
											new Reference(jc.recno, getTable(), result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
					}
				}
			}
		}finally{
			// Closed in finally once the reader opened.
			br.close();
		}

		jc.clear();
		jc = null;

		// Caches the total, null included.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	/**
	 * Sums the TOSTOCKTOOTH amounts of a card over a period, scanning the
	 * card's journal lines and skipping transfers whose transferer name
	 * matches one of the card's own customer records.
	 */
	public BigDecimal getTOSTOCKTOOTH(Map args, Map transientVar) throws Exception {
		String command = "TOSTOCKTOOTH";
		Trace.info(this, "TOSTOCKTOOTH args : " +args+ ", person=" +(transientVar==null? null : transientVar.get("person")));
		// A person in transientVar replaces this card entry.
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get(command);
		if (struct == null) throw new MonitorException(command +" structure not found");
		BigDecimal result = null;
		String startdate = "";

		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() +","+ TimeID.toString();

		// Binds Period and TimeID from args; both are required below.
		struct.unify(args, new Variable[]{Period, TimeID});

		if (Period.getObject() == null || TimeID.getObject() == null) {
			throw new MonitorException(command +"("+ params +") null error, parameter name could not be found");
		}

		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";

		// A non-null stored total returns at once with its references re-added.
		if (!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		// A null start leaves startdate empty, and only the end bound applies.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if (date != null) startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		// A filter map replaces all three transient filters together.
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}

		// kyctype resolves through a property of that name, or is used as given.
		String KYCTYPES = getProperties()==null? null : (kyctype==null? null : (String) getProperties().get(kyctype));
		if (KYCTYPES == null) KYCTYPES = kyctype;

		// BOCP selects related-person entries for the name check; default B,C.
		String BOCP = getProperties()==null? null : (String) getProperties().get("BOCP");
		if (BOCP == null) BOCP = "B,C";

		// Default TO,TC,WD, overridable by a TOSTOCKTOOTH property.
		String TOSTOCKTOOTH = getProperties()==null? null : (String) getProperties().get("TOSTOCKTOOTH");
		if (TOSTOCKTOOTH == null) TOSTOCKTOOTH = "TO,TC,WD";

		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;

		// Without a RiskMonitor entry no transferer is excluded.
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
		}

		/** To parse each journal line */
		JstockContent jc = new JstockContent(false);
		// Opened under the raw id; with no file the null result is cached.
		BufferedReader br = getBufferedReader("out_"+card); // jstock file
		if (br != null) {
			try {
				if (startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
Trace.info(this, "TOSTOCKTOOTH, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// Converted before comparing with parsed outcardid.
				card = convert(card);
				String line = null;
				while( (line = br.readLine()) != null ) {
					if (line.trim().length() <= 0) continue;
					jc.parse(line);
					// Only rows where this card is the sender.
					if (card.equals(jc.outcardid)) {
						// With a market, xchgmkt must pass util.isInset; the outgoing customer
						// type and kyctype lists apply when non-empty.
						if (xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.outcusttype, custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							// A row needs passing filters and a value before the name lookup.
							if (valid && jc.value != null) {
								boolean found = false;

								List list = null;
								List tcustlist = null;
								// Related persons of the sending card, which is this card.
								if (monitor != null) list = monitor.getListResults(jc.outcardid);
								if (list != null) {
									int isz = list.size();
									for (int i=0; i < isz; i++) {
										TcustpsnContent tc = (TcustpsnContent)list.get(i);
										// Only entries whose persontype passes BOCP, on rows with
										// a non-blank transferer, are compared.
										if (tc != null && util.isInset(tc.persontype, BOCP) &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											// Title, tname and tsurname are each trimmed and
											// joined with single spaces, then converted. "Mr", "A"
											// and "B" give "Mr A B", and the transferer is
											// compared as stored.
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}
								// Customer records of this card are scanned whatever the
								// related-person result, with the same name form.
								if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.outcardid);
								if (tcustlist != null) {
									int isz = tcustlist.size();
									for (int i=0; i < isz; i++) {
										TcustContent tc = (TcustContent)tcustlist.get(i);
										if (tc != null &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								// Only rows whose transferer matched neither list reach the
								// reference-type test.
								if (!found) {
									String reftype = jc.referno.substring(0,2);
									if (util.isInset(reftype, TOSTOCKTOOTH)) {
										String transdate = jc.transdate.toString();
										// Inclusive window.
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
											result = (result==null? ZERO : result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if (!isAlwaysEvaluated())
													person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}
							}
						} else {
							// Without a market, only the outgoing customer type and kyctype
							// filters apply.
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.outcusttype, custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							// Same value requirement and name checks as the market branch.
							if (valid && jc.value != null) {
								boolean found = false;

								List list = null;
								if (monitor != null) list = monitor.getListResults(jc.outcardid);
								if (list != null) {
									int isz = list.size();
									for (int i=0; i < isz; i++) {
										TcustpsnContent tc = (TcustpsnContent)list.get(i);
										if (tc != null && util.isInset(tc.persontype, BOCP) &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								List tcustlist = null;
								if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.outcardid);
								if (tcustlist != null) {
									int isz = tcustlist.size();
									for (int i=0; i < isz; i++) {
										TcustContent tc = (TcustContent)tcustlist.get(i);
										if (tc != null &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								if (!found) {
									String reftype = jc.referno.substring(0,2);
									if (util.isInset(reftype, TOSTOCKTOOTH)) {
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
											result = (result==null? ZERO : result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if (!isAlwaysEvaluated())
													person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}
							}
						}
					}
				}
			} finally {
				// Closed in finally.
				br.close();
			}
		} else Trace.info(this, command +" Stream reader null '"+ getTable() +"' : out_"+card);
		// The parser is cleared and released whether or not a file was read.
		jc.clear();
		jc = null;
		// Caches the total, null included, so a null total is recomputed on the next request.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}
}
