/*
 * Collects customer rows from the TCUST table over the center connection and groups them by card
 * id in the inherited records map, so getListResults can return each card's rows. When an
 * MkycMonitor can be found in the transient map, either directly or through a RiskMonitor, collect
 * keeps only the cards in its master list. Otherwise it pages through all cards using the shift
 * and max record settings. execute runs collect only until it has succeeded once. main is a
 * command-line driver that opens connections, wires them into the monitor and chooses collection
 * or function evaluation from the -o, -fn and -cid flags.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.risk.MonitorDiscoverInterface;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * TCUST
 */
public class TcustMonitor extends JournalMonitor implements RecordSetInterface, ListResultInterface{

    /**
     * Empty, so getFunctions offers no function names; evaluate rejects every call anyway.
     */
    private String[] FUNCTIONS = {};

    /**
     * Returned by getTable; collect lower-cases it for the from clause, so the query reads from
     * tcust.
     */
    private String table = "TCUST";

    //****************************************************************************
    //
    //
    // CONSTRUCTORS
    //
    //
    //****************************************************************************
    public TcustMonitor()
    {
        super("TcustMonitor");
    }

    /**
     * Unlike the no-argument constructor, passes no string to the superclass constructor and only
     * sets the identifier from key.
     */
    public TcustMonitor(String key)
    {
        setIdentifier(key);
    }

    public static void main(String [] args)
    {
        try
        {
            if(args.length > 0)
            {
                boolean mkyc = false;
                String option = null;
                String fnname = null;
                String card = null;
                Map arg = new HashMap();
                Map prop = new HashMap();
                TcustMonitor jm = new TcustMonitor();
                // The superclass parses the same arguments first; the loop below then picks out
                // the options this class adds.
                jm.readArguments(args);
                int isz = args.length;
                // Each argument is tested as a flag, and a flag's value is the next argument;
                // values are not skipped, so each value is also tested as a flag on the next pass.
                for(int i=0; i<isz; i++)
                {
                    String para = args[i];
                    if(para.equalsIgnoreCase("-pp"))
                    {
                        if(args.length > (i+1))
                        {
                            String paramName = args[i+1];
                            // Only key=value with a non-empty key is stored, so "=x" or "x"
                            // without '=' is dropped; the split is at the first '=', so "a=b=c"
                            // stores a as "b=c".
                            int idx = paramName.indexOf("=");
                            if(idx > 0)
                            {
                                String name = paramName.substring(0,idx);
                                String value = paramName.substring(idx+1);
                                prop.put(name,value);
                            }
                        }
                    }
                    else
                    if(para.equalsIgnoreCase("-pr"))
                    {
                        if(args.length > (i+1))
                        {
                            String paramName = args[i+1];
                            int idx = paramName.indexOf("=");
                            if(idx > 0)
                            {
                                String name = paramName.substring(0,idx);
                                String value = paramName.substring(idx+1);
                                arg.put(name,value);
                            }
                        }
                    }
                    else
                    if(para.equalsIgnoreCase("-o"))
                    {
                        if(args.length > (i+1))
                        {
                            option = args[i+1];
                        }
                    }
                    else
                    if(para.equalsIgnoreCase("-fn"))
                    {
                        if(args.length > (i+1))
                        {
                            fnname = args[i+1];
                        }
                    }
                    else
                    if(para.equalsIgnoreCase("-cid"))
                    {
                        if(args.length > (i+1))
                        {
                            card = args[i+1];
                        }
                    }
                    else
                    if(para.equalsIgnoreCase("-mkyc"))
                    {
                        mkyc = true;
                    }
                }
                Connection conn1 = null;
                Connection conn2 = null;
                Connection conn3 = null;
                // The main connection comes from the named section when one is given, otherwise
                // from the monitor's private connection; the center and global connections fall
                // back to it below when their sections are absent.
                if(jm.getSection() != null)
                {
                    conn1 = getNewConnection(jm.getSection());
                }
                else
                {
                    conn1 = jm.getPrivateConnection();
                }
                if(jm.getCenterSection() != null)
                {
                    conn2 = getNewConnection(jm.getCenterSection());
                }
                if(jm.getGlobalSection() != null)
                {
                    conn3 = getNewConnection(jm.getGlobalSection());
                }
                if(conn1 != null)
                {
                    jm.setCardid(card);
                    jm.setProperties(prop);
                    jm.setConnection(conn1);
                    jm.setCenterConnection(conn2 == null ? conn1 : conn2);
                    jm.setGlobalConnection(conn3 == null ? conn1 : conn3);
                    jm.parsingDates();
                    // Option T runs test, which does nothing; C collects and logs the grouped
                    // records; a function name with a card id goes through evaluate; anything else
                    // collects and logs only the card count.
                    if("T".equalsIgnoreCase(option))
                    {
                        jm.test(conn1);
                    }
                    else
                    if("C".equalsIgnoreCase(option))
                    {
                        Map transientVar = new HashMap();
                        // With -mkyc the MKYC cards are collected first and stored under
                        // "MkycMonitor", which collect reads as the master card list, so only
                        // those cards are kept.
                        if(mkyc)
                        {
                            MkycMonitor mk = new MkycMonitor();
                            mk.setMaxRecord(jm.getMaxRecord());
                            mk.setShiftRecord(jm.getShiftRecord());
                            mk.collectCard(conn1, conn2 == null ? conn1 : conn2, conn3 == null ? conn1 : conn3, transientVar);
                            transientVar.put("MkycMonitor",mk);
                            System.out.println("card list : "+mk.getRecords());
                        }
                        jm.collect(conn1, conn2 == null ? conn1 : conn2, conn3 == null ? conn1 : conn3, transientVar);
                        Trace.info("Total records : "+(jm.getRecords() == null ? 0 : jm.getRecords().size()));
                        Trace.info(jm.getRecords());
                    }
                    else
                    if(fnname != null && card != null)
                    {
                        // The RiskMonitor is built around this monitor so the transient map
                        // carries properties, a person for the card and the discovery object;
                        // evaluate here always throws MonitorException, which the generic catch
                        // below prints.
                        RiskMonitor monitor = new RiskMonitor();
                        monitor.obtain(jm);
                        monitor.reading();
                        monitor.building();
                        Function fn = new Function(fnname);
                        Map transientVar = new HashMap();
                        transientVar.put("properties",monitor.getProperties());
                        transientVar.put("person",new RiskPerson(card));
                        transientVar.put("RiskMonitor",monitor);
                        Object result = jm.evaluate(fn,arg,transientVar);
                        Trace.info("evaluate result = "+result);
                    }
                    else
                    {
                        Map transientVar = new HashMap();
                        if(mkyc)
                        {
                            MkycMonitor mk = new MkycMonitor();
                            mk.setMaxRecord(jm.getMaxRecord());
                            mk.setShiftRecord(jm.getShiftRecord());
                            mk.collectCard(conn1, conn2 == null ? conn1 : conn2, conn3 == null ? conn1 : conn3, transientVar);
                            transientVar.put("MkycMonitor",mk);
                            System.out.println("card list : "+mk.getRecords());
                        }
                        jm.collect(conn1, conn2 == null ? conn1 : conn2, conn3 == null ? conn1 : conn3, transientVar);
                        Trace.info("Total records : "+(jm.getRecords() == null ? 0 : jm.getRecords().size()));
                    }
                }
                else
                {
                    Trace.info("Connection is undefined");
                }
            }
            else
            {
                usage();
            }
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
            System.out.println("ERROR CODE : "+ex.getErrorCode());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void usage()
    {
        usage(TcustMonitor.class);
        System.out.println("\t-date\tdate in format yyyy-MM-dd");
        System.out.println("\t-pp\tproperty (key=value)");
        System.out.println("\t-fn\tfunction name");
        System.out.println("\t-cid\tcard id");
    }
    //****************************************************************************
    //
    //
    // PRIVATE METHODS
    //
    //
    //****************************************************************************
    private void test(Connection connection) throws Exception
    {
    }

    //****************************************************************************
    //
    //
    // PROTECTED METHODS
    //
    //
    //****************************************************************************
    /**
     * EXECUTE
     */
    @Override
    protected Collection execute(Connection conn1, Connection conn2, Connection conn3, Map transientVar) throws Exception
    {
        // Once executed with records present, later calls return null rather than re-querying, so
        // callers must read results through getRecords or getListResults. setExecuted runs before
        // collect, so a collect that throws after records has been created still counts as
        // executed.
        if(isExecuted() && records != null)
        {
            return null;
        }
        setExecuted(true);
        return collect(conn1, conn2, conn3, transientVar);
    }

    /**
     * COLLECT DATA
     */
    public Collection collect(Connection conn1, Connection conn2, Connection conn3, Map transientVar)
        throws Exception
    {
        // Rows are read from the center connection, so without one nothing is queried and records
        // is left as it was.
        if(conn2 == null)
        {
            return null;
        }
        Trace.info(this,this+" transient : "+transientVar);
        Collection cardlist = null;
        // The master list is looked up under "MkycMonitor" first, then through the RiskMonitor's
        // discovery by the same name; when neither yields one, cardlist stays null and all cards
        // are paged instead.
        if(transientVar != null)
        {
            RecordSetInterface monitor = (RecordSetInterface)transientVar.get("MkycMonitor");
            if(monitor == null)
            {
                MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
                if(discover != null)
                {
                    monitor = (RecordSetInterface)discover.getMonitorByName("MkycMonitor");
                }
            }
            if(monitor != null)
            {
                cardlist = monitor.getRecords();
            }
        }
        Trace.info(this,"master card list : "+cardlist);
        if(records == null)
        {
            records = new TreeMap();
        }
        int maxrecord = getMaxRecord();
        int shiftrecord = getShiftRecord();
        // Holds the distinct card ids seen so far and is used only to count cards to skip.
        Hashtable hat = new Hashtable();
        // Clearing drops the results of any earlier call, so records reflects only this query.
        records.clear();
        KnSQL sql = new KnSQL(this);
        // custcode is returned as an empty string for every row.
        sql.append("select distinct cardid,'' custcode,branch,custtype,mktid,ttitle,tname,tsurname ");
        sql.append("from "+getTable().toLowerCase());
        if(getCardid() != null)
        {
            // Single quotes in the card id are doubled so it stays one SQL string literal; with a
            // card id set, only that card's rows are read.
            sql.append(" where cardid = '"+getCardid().replace("'","''")+"' ");
        }
        // Ordering by cardid keeps each card's rows together, which the shift and max counting
        // below depends on, since both count a card when its first row appears.
        sql.append(" order by cardid ");
        ResultSet rs = sql.executeQuery(conn2);
        try
        {
            while(rs.next())
            {
                String cardid = rs.getString("cardid");
                // With a master list, only listed cards are kept, and the shift and max settings
                // are ignored.
                if(cardlist != null)
                {
                    if(cardlist.contains(cardid))
                    {
                        TcustContent tc = new TcustContent();
                        tc.fetchResult(rs);
                        List list = (List)records.get(tc.cardid);
                        if(list == null)
                        {
                            list = new Vector();
                            records.put(tc.cardid,list);
                        }
                        list.add(tc);
                    }
                }
                else
                {
                    // Rows are skipped until more than shiftrecord distinct cards have been seen.
                    // Example with shiftrecord=2: cards A, A, B, C give hat sizes 1, 1, 2, 3, so
                    // the rows of A and B are skipped and C's row is the first kept.
                    if(shiftrecord > 0)
                    {
                        hat.put(cardid,cardid);
                        if(shiftrecord >= hat.size())
                        {
                            continue;
                        }
                    }
                    TcustContent tc = new TcustContent();
                    tc.fetchResult(rs);
                    List list = (List)records.get(tc.cardid);
                    if(list == null)
                    {
                        list = new Vector();
                        records.put(tc.cardid,list);
                    }
                    list.add(tc);
                    // maxrecord counts distinct cards, not rows. With maxrecord=3 the loop stops at the
                    // first row of a fourth card, which is taken out again, so the third card keeps all
                    // its rows.
                    if(maxrecord > 0 && records.size() > maxrecord)
                    {
                        records.remove(tc.cardid);
                        break;
                    }
                }
            }
        }
        finally
        {
            close(rs);
        }
        hat.clear();
        hat = null;
        Trace.info(this,"Total "+getTable()+" cards : "+records.size()+" - "+records.keySet());
        // Returns the card ids in the key order of records (sorted when the TreeMap above is
        // used); the same records object is cleared by the next collect.
        return records.keySet();
    }

    public synchronized Object evaluate(Function function, Map args, Map transientVar)
        throws Exception
    {
        // Always throws, naming the function and this monitor, since no functions are supported.
        throw new MonitorException(function.getName()+" function not supported on "+getName());
    }

    //****************************************************************************
    //
    //
    // PUBLIC METHODS
    //
    //
    //****************************************************************************
    @Override
    public String fetchVersion()
    {
        // Appends this class and its revision keyword to the superclass version text.
        return super.fetchVersion()+TcustMonitor.class+"="+"$Revision$\n";
    }

    public String[] getFunctions()
    {
        return FUNCTIONS;
    }

    /**
     * Returns the TcustContent rows collected for one card, or null when nothing has been
     * collected or the card was not kept.
     */
    public List getListResults(String card)
    {
        if(records == null)
        {
            return null;
        }
        return (List)records.get(card);
    }

    //****************************************************************************
    //
    //
    // PROPERTY METHODS
    //
    //
    //****************************************************************************
    public String getTable()
    {
        return table;
    }
}
