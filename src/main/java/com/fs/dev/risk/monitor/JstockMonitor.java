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

public class JstockMonitor extends JournalMonitor implements RecordSetInterface
{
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

  private String table = "JSTOCK";        // source table

  public JstockMonitor()
  {
    super("JstockMonitor");
  }

  public JstockMonitor(String identifier)
  {
    setIdentifier(identifier);
  }

  public static void main(String[] args)
  {
    try
    {
      // With no arguments, only the usage text is printed.
      if (args.length > 0)
      {
        String option  = null;
        String fnname = null;
        String card   = null;
        String xchgmkt = null;
        // Defaults for the evaluate arguments: a period of 10 and the "D" timing id. -tm replaces
        // the timing id, and "-pr Period=n" replaces the period.
        String period  = "10";
        String timing  = "D";
        Map arg = new HashMap();
        arg.put("Period", period);
        arg.put("TimeID", timing);
        Map prop = new HashMap();

        JstockMonitor jm = new JstockMonitor();
        jm.readArguments(args);
        for (int i=0, isz=args.length; i< isz; i++)
        {
          String para = args[i];
          if (para.equalsIgnoreCase("-pp"))
          {
            if (args.length > i+1)
            {
              String paramName = args[i+1];
              int idx = paramName.indexOf("=");
              // The name must be non-empty (idx > 0), but the value may be empty. Entries without
              // "=" are ignored.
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
              if (idx > 0)
              {
                String name  = paramName.substring(0, idx);
                String value = paramName.substring(idx+1);
                arg.put(name, value);
              }
            }
          }
          else if (para.equalsIgnoreCase("-o"))
          {
            if (args.length > i+1)
              option = args[i+1];
          }
          else if (para.equalsIgnoreCase("-fn"))
          {
            if (args.length > i+1)
              fnname = args[i+1];
          }
          else if (para.equalsIgnoreCase("-cid"))
          {
            if (args.length > i+1)
              card = args[i+1];
          }
          else if (para.equalsIgnoreCase("-mkt"))
          {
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
              timing = args[i+1];
              arg.put("TimeID", timing);
            }
          }
        }

        Connection conn1 = null;
        Connection conn2 = null;
        Connection conn3 = null;
        // The private connection comes from the section when one is given. The center and global
        // connections fall back to it when their sections are absent.
        if (jm.getSection() != null)
          conn1 = getNewConnection(jm.getSection());
        else
          conn1 = jm.getPrivateConnection();

        if (jm.getCenterSection() != null)
          conn2 = getNewConnection(jm.getCenterSection());

        if (jm.getGlobalSection() != null)
          conn3 = getNewConnection(jm.getGlobalSection());
        
        if (conn1 != null)
        {
          jm.setCardid(card);
          jm.setProperties(prop);
          jm.setConnection(conn1);
          jm.setCenterConnection(conn2 == null ? conn1 : conn2);
          jm.setGlobalConnection(conn3 == null ? conn1 : conn3);
          jm.parsingDates();
          
          // Option T runs the test scan. A function name plus a card id evaluates one function for
          // that card. Anything else collects all records.
          if ("T".equalsIgnoreCase(option))
          {
            jm.test(conn1);
          }
          else if (fnname != null && card != null)
          {
            // The RiskMonitor is loaded and built before evaluation, so the function sees its
            // properties through transientVar.
            RiskMonitor monitor = new RiskMonitor();
            monitor.obtain(jm);
            monitor.reading();
            monitor.building();
            
            RiskPerson person = new RiskPerson(card);
            Function fn = new Function(fnname);
            Map transientVar = new HashMap();
            transientVar.put("properties", monitor.getProperties());
            transientVar.put("person", person);
            transientVar.put("xchgmkt", xchgmkt);
            transientVar.put("RiskMonitor", monitor);
            
            Object result = jm.evaluate(fn, arg, transientVar);
            
            Trace.info("evaluate result = " + result);
            Trace.info(person.getReferences());
          }
          else
          {
            // The same fallbacks as above are passed explicitly, because collect() takes the
            // connections as parameters rather than reading the ones stored on the monitor.
            jm.collect(conn1, (conn2 == null ? conn1 : conn2), (conn3 == null ? conn1 : conn3), null);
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
      ex.printStackTrace();
      System.out.println("ERROR CODE : " + ex.getErrorCode());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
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
   * Debug aid: for every card in the card table, it reads that card's stored file line by line and
   * logs the lines whose incardid matches the card. Cards without a reader are skipped.
   */
  private void test(Connection connection) throws Exception
  {
    BufferedReader br = null;

    KnSQL sql = new KnSQL();
    sql.append("select cardid from card");
    ResultSet rs = sql.executeQuery(connection);
    while (rs.next())
    {
      String key = rs.getString("cardid");
      // One JstockContent is reused for every line of the card's file. parse() refills it on each
      // line.
      JstockContent jc = new JstockContent();
      br = getBufferedReader(key);
      if (br == null)
        continue;
      
      // The raw id opens the reader. The converted id is used only for the comparison with the
      // parsed incardid.
      key = BeanUtility.unicodeToNative(key);
      
      String line = br.readLine();
      while (line != null)
      {
        Trace.debug(this, line);
        
        jc.parse(line);
        
        Trace.debug(this, jc.toString());
        
        Trace.debug(this, "key = " + key + " card = " + jc.incardid + " equals = " + key.equals(jc.incardid));
        
        if (key.equals(jc.incardid))
        {
          Trace.debug(this, "found : " + jc.toString());
        }
        line = br.readLine();
      }
    }
    
    close(rs);
  }
  
  /**
   * Writes each card's inbound and outbound JSTOCK rows to per-card print streams ("in_" and
   * "out_" plus the card id), then returns the ids of cards with a row dated exactly getDate().
   * records is cleared first, so only the latest run's cards are kept.
   */
  public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
  {
    Trace.info(this, this + " transient : " + transientVar);
    Trace.info(this, "begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());
    if (records == null)
      records = new Hashtable();

    records.clear();
    String curdate = (getDate() == null ? "" : getDate().toString());
    
    PrintStream ps = null;
    String card = "";
    // With a beginning date and a positive day count, the range is read in inclusive windows of
    // getDays() days. With a beginning of Jan 1, 10 days and a date of Jan 25, the windows are Jan
    // 1–11, Jan 12–22 and Jan 23–25 (clamped), and the loop stops once the next start, Jan 26,
    // passes the date.
    if (getBeginning() != null && getDays() > 0)
    {
      Date adate = getBeginning();
      Date bdate = util.plusDate(adate, getDays());
      int validEnd = util.compareDate(bdate, getDate());
      // The first window is clamped when it reaches or passes the end date. Setting validEnd to 0
      // makes that window the last one, because the next start falls after getDate().
      if (validEnd >= 0)
      {
        bdate = getDate();
        validEnd = 0;
      }
      
      int validStart = util.compareDate(adate, getDate());
      KnSQL sql = new KnSQL(this);
      // A do-while always runs the first window, even when the beginning is already after
      // getDate().
      do
      {
        // Both bounds are rewrapped as java.sql.Date before they are bound as query parameters.
        adate = new java.sql.Date(adate.getTime());
        bdate = new java.sql.Date(bdate.getTime());
        
        sql.clear();
        sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype ");
        sql.append("from " + getTable().toLowerCase() + " ");
        sql.append("where incardid is not null and transdate is not null ");
        sql.append("and transdate >= ?beginning ");    sql.setParameter("beginning", adate);
        sql.append("and transdate <= ?transdate ");
        if (getCardid() != null)
        {
          sql.append("and incardid = ?cardid "); sql.setParameter("cardid", getCardid());
        }
        // Ordering by card is required: a card's stream is opened when the card id changes, so
        // unsorted rows would reopen the same card's stream many times.
        sql.append("order by incardid,xchgmkt,transdate");
        sql.setParameter("transdate", bdate);
        
        ResultSet rs = sql.executeQuery(privateConnection);
        JstockContent jc = new JstockContent(true);
        while (rs.next())
        {
          jc.clear();
          jc.fetchResult(rs);
          // The comparison is on strings, so a card is recorded only when getDate() and transdate
          // print in the same format. A null end date gives "", which matches no row.
          if (curdate.equals(jc.transdate.toString()))
            records.put(jc.incardid, jc.incardid);
          
          if (!card.equals(jc.incardid))
          {
            if (ps != null)
              ps.close();
            
            ps = getPrintStream("in_" + jc.incardid);
          }
          
          // ps cannot be null here: the first row always differs from the empty card and opens a
          // stream.
          ps.println(jc.toEncodeString());
          card = jc.incardid;
        }
        
        if (ps != null)
          ps.close();
        
        close(rs);
        // Resetting the card forces the outbound pass to open an "out_" stream on its first row,
        // even when that card is the last inbound card.
        card = "";
        
        sql.clear();
        sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype ");
        sql.append("from " + getTable().toLowerCase() + " ");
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
        
        close(rs);
        
        // The next window starts the day after the previous end, so the inclusive bounds never
        // read a day twice.
        adate = util.plusDate(bdate, 1);
        bdate = util.plusDate(adate, getDays());
        validEnd = util.compareDate(bdate, getDate());
        // Unlike the first clamp, this one only applies when the window runs past getDate(). A
        // window ending exactly on the date already has validEnd 0.
        if (validEnd > 0)
        {
          bdate = getDate();
          validEnd = 0;
        }
        validStart = util.compareDate(adate, getDate());
      }
      while (validEnd <= 0 && validStart <= 0);
      
      if (ps != null)
        ps.close();
    }
    else
    {
      // Single pass: the range is optional at the start and always bounded by getDate(). These
      // queries also select incustcode and outcustcode.
      card = "";
      KnSQL sql = new KnSQL(this);
      sql.append("select incardid,outcardid,xchgmkt,transdate,recno,value,referno,innationcode,outnationcode,transferername,inkyctype,outkyctype,incusttype,outcusttype,incustcode,outcustcode ");
      sql.append("from " + getTable().toLowerCase() + " ");
      sql.append("where incardid is not null and transdate is not null ");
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
      sql.setParameter("transdate", getDate());
      
      ResultSet rs = sql.executeQuery(privateConnection);
      JstockContent jc = new JstockContent(true);
      while (rs.next())
      {
        jc.clear();
        jc.fetchResult(rs);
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
    
    return records.keySet();
  }

  /**
   * Synchronized because execute() repopulates the monitor's shared state before each lookup.
   * Function names match case-insensitively, and an unknown name throws MonitorException.
   */
  public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
  {
    // This runs on every call, before dispatch, so each result reflects a fresh collection over
    // the three connections.
    execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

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

    throw new MonitorException(function.getName() + " function not supported on " + getName());
  }
  
  @Override
  public String fetchVersion()
  {
    return super.fetchVersion()
               + JstockMonitor.class + "=$Revision$\n";
  }

  /**
   * This list should name the same functions that evaluate() dispatches.
   */
  public String[] getFunctions()         {  return FUNCTIONS;  }
}
