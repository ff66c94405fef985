/*
 * Extracts customer rows joined with their account status from the center database, writes each
 * card's rows to its own stream file, and later answers risk-rule function calls by rereading that
 * card's file and comparing one named field with the rule's argument. collect builds the SQL join,
 * groups the card-ordered rows so each card's stream is opened once, and fills the shared records
 * map with the card ids it saw. evaluate runs execute first, takes the card from the person or
 * from the transient map, unifies the function's structure to get the expected value, and checks
 * the person's cached outcomes before it scans the file. main sets up the connections from the
 * command-line sections and picks a mode from the -o, -fn and -cid options.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Expression;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ParentalInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TcustinfoMonitor extends JournalMonitor implements RecordSetInterface
{
   /**
    * Columns read from taccstatus rather than the customer table; a name here that also appears in
    * FUNCTIONS is left out of the customer-table columns, so it is selected only once.
    */
   private String ACCOUNTFIELDS[] = {"ACCTSTATUS"};
   /**
    * Function names this monitor answers; each is also an upper-case field name, and evaluate
    * reads the field whose key equals the function name.
    */
   private String FUNCTIONS[] = {"CUSTGRP","SUBTYPE","CARDIDTYPE","OCCPCODE","NATIONCODE","PERSONCODE","INSTITUTETYPE","CLIENTTYPE","CORPCODE","ACCTSTATUS"};
   private String table = "TCUSTINFO";
   public TcustinfoMonitor()
   {
      super ("TcustinfoMonitor");
   }
   /**
    * Relies on the implicit no-argument superclass constructor, then sets the identifier.
    */
   public TcustinfoMonitor(String identifier)
   {
      setIdentifier(identifier);
   }
   public static void main(String args[])
   {
      try
      {
         if (args.length > 0)
         {
            String option = null, fnname = null, card = null;
            Map arg = new HashMap(), prop = new HashMap();
            TcustinfoMonitor jm = new TcustinfoMonitor();
            // The shared flags are read first; the loop below handles only the flags specific to
            // this class.
            jm.readArguments(args);
            int isz = args.length;
            // Each of -pp, -pr, -o, -fn and -cid takes the next argument when there is one; -pp
            // pairs become monitor properties, while -pr pairs become the function arguments
            // passed to evaluate.
            for (int i=0;i<isz;i++)
            {
               String para = args[i];
               if (para.equalsIgnoreCase("-pp"))
               {
                  if (args.length > (i+1))
                  {
                     String paramName = args[i+1];
                     // Requiring idx > 0 drops pairs that have no '=' or start with one, so "=x"
                     // is ignored, while "a=" stores an empty value.
                     int idx = paramName.indexOf("=");
                     if (idx > 0)
                     {
                        String name = paramName.substring(0,idx);
                        String value = paramName.substring(idx+1);
                        prop.put(name,value);
                     }
                  }
               }
               else if (para.equalsIgnoreCase("-pr"))
               {
                  if (args.length > (i+1))
                  {
                     String paramName = args[i+1];
                     int idx = paramName.indexOf("=");
                     if (idx > 0)
                     {
                        String name = paramName.substring(0,idx);
                        String value = paramName.substring(idx+1);
                        arg.put(name,value);
                     }
                  }
               }
               else if (para.equalsIgnoreCase("-o"))
               {
                  if (args.length > (i+1))
                  {
                     option = args[i+1];
                  }
               }
               else if (para.equalsIgnoreCase("-fn"))
               {
                  if (args.length > (i+1))
                  {
                     fnname = args[i+1];
                  }
               }
               else if (para.equalsIgnoreCase("-cid"))
               {
                  if (args.length > (i+1))
                  {
                     card = args[i+1];
                  }
               }
            }
            Connection conn1 = null;
            Connection conn2 = null;
            Connection conn3 = null;
            // Without a named section, the monitor's private connection is used.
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
               // The center and global connections fall back to the private one, so every mode
               // below gets three non-null connections.
               jm.setCenterConnection((conn2 == null) ? conn1 : conn2);
               jm.setGlobalConnection((conn3 == null) ? conn1 : conn3);
               jm.parsingDates();
               // Modes: T runs test; C collects and prints every card id; -fn together with -cid
               // evaluates one function for one card; anything else collects and prints only the
               // count.
               if ("T".equalsIgnoreCase(option))
               {
                  jm.test(conn1);
               }
               else if ("C".equalsIgnoreCase(option))
               {
                  Map transientVar = new HashMap();
                  jm.collect(conn1,(conn2 == null) ? conn1 : conn2,(conn3 == null) ? conn1 : conn3,transientVar);
                  Trace.info("Total records : "+((jm.getRecords() == null) ? 0 : jm.getRecords().size()));
                  Trace.info(jm.getRecords());
               }
               else if ((fnname != null) && (card != null))
               {
                  // The RiskMonitor is obtained, read and built before evaluation so its
                  // properties can go into the transient map; the RiskPerson supplies the card
                  // that evaluate uses.
                  RiskMonitor monitor = new RiskMonitor();
                  monitor.obtain(jm);
                  monitor.reading();
                  monitor.building();
                  RiskPerson person = new RiskPerson(card);
                  Function fn = new Function(fnname);
                  Map transientVar = new HashMap();
                  transientVar.put("properties",monitor.getProperties());
                  transientVar.put("person",person);
                  transientVar.put("RiskMonitor",monitor);
                  Object result = jm.evaluate(fn,arg,transientVar);
                  Trace.info("evaluate result = "+result);
               }
               else
               {
                  Map transientVar = new HashMap();
                  jm.collect(conn1,(conn2 == null) ? conn1 : conn2,(conn3 == null) ? conn1 : conn3,transientVar);
                  Trace.info("Total records : "+((jm.getRecords() == null) ? 0 : jm.getRecords().size()));
               }
            }
            else
               Trace.info("Connection is undefined");
         }
         else
            usage();
      }
      catch (java.sql.SQLException ex)
      {
         ex.printStackTrace();
         // The vendor error code is printed because the stack trace alone does not show it.
         System.out.println("ERROR CODE : "+ex.getErrorCode());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
   public static void usage()
   {
      usage(TcustinfoMonitor.class);
      System.out.println("\t-date\tdate in format yyyy-MM-dd");
      System.out.println("\t-pp\tproperty (key=value)");
      System.out.println("\t-fn\tfunction name");
      System.out.println("\t-cid\tcard id");
      System.out.println("\t-pr   parameter (name=vallue)");
   }
   private void test(Connection connection) throws Exception
   {
   }
   /**
    * Returns null and leaves records untouched when there is no center connection; otherwise
    * records is cleared, so each call replaces the previous result.
    */
   public Collection collect(Connection privateConnection,Connection centerConnection,Connection globalConnection,Map transientVar) throws Exception
   {
      Trace.info(this,this+" transient : "+transientVar);
      if (centerConnection == null)
         return null;
      if (records == null)
         records = new TreeMap();
      records.clear();
      String card = "";
      PrintStream ps = null;
      String atabname = "taccstatus";
      String tabname = getTable().toLowerCase();
      String fns[] = getFunctions();
      KnSQL sql = new KnSQL(this);
      sql.append("select ");
      sql.append(tabname);
      sql.append(".cardid");
      // With the current arrays, the select list is tcustinfo.cardid, taccstatus.acctstatus, then
      // tcustinfo.custgrp through tcustinfo.corpcode; acctstatus is not repeated from tcustinfo.
      for (int i=0;i<ACCOUNTFIELDS.length;i++)
      {
         sql.append(",");
         sql.append(atabname);
         sql.append(".");
         sql.append(ACCOUNTFIELDS[i].toLowerCase());
      }
      for (int i=0;i<fns.length;i++)
      {
         boolean found = false;
         for (int j=0;j<ACCOUNTFIELDS.length;j++)
         {
            if (ACCOUNTFIELDS[j].equalsIgnoreCase(fns[i]))
            {
               found = true;
               break;
            }
         }
         if (!found)
         {
            sql.append(",");
            sql.append(tabname);
            sql.append(".");
            sql.append(fns[i].toLowerCase());
         }
      }
      sql.append(" from ");
      sql.append(tabname);
      sql.append(",");
      sql.append(atabname);
      sql.append(" where ");
      sql.append(tabname);
      sql.append(".cardid = ");
      sql.append(atabname);
      sql.append(".cardid");
      // Optional single-card filter; doubling single quotes keeps the literal intact, so O'Neil
      // becomes 'O''Neil'.
      if (getCardid() != null)
      {
         sql.append(" and ");
         sql.append(tabname);
         sql.append(".cardid = '");
         sql.append(getCardid().replace("'","''"));
         sql.append("' ");
      }
      // Rows with a null or blank card id are excluded, so no stream is opened for an empty card.
      sql.append(" and ");
      sql.append(tabname);
      sql.append(".cardid is not null and trim(");
      sql.append(tabname);
      sql.append(".cardid) <> ''");
      // Ordering by card makes all rows of one card arrive together, which the loop relies on to
      // switch streams only when the card changes.
      sql.append(" order by cardid ");
      sql.printSQL(System.err);
      ResultSet rs = sql.executeQuery(centerConnection);
      ResultSetMetaData met = rs.getMetaData();
      // A single content object is reused for every row and cleared before each fetch.
      TcustinfoContent tc = new TcustinfoContent();
      try
      {
         while (rs.next())
         {
            tc.clear();
            tc.fetchResult(rs,met);
            // TreeMap keyed by card, so duplicate rows collapse into one entry and the returned
            // key set is sorted.
            records.put(tc.cardid,tc.cardid);
            if (!card.equals(tc.cardid))
            {
               if (ps != null)
                  ps.close();
               ps = getPrintStream(tc.cardid,false);
            }
            // Each row is written in encoded form, one line per row, which evaluate later reads
            // back with parse.
            ps.println(tc.toEncodeString());
            card = tc.cardid;
         }
      }
      finally
      {
         // Closes the last card's stream and the result set even when fetching fails.
         if (ps != null)
            ps.close();
         rs.close();
      }
      Trace.info(this,"Total "+getTable()+" cards : "+records.size());
      return records.keySet();
   }
   /**
    * Synchronized because it shares the monitor's connections and runs execute on every call; a
    * person in the transient map overrides any "card" entry there.
    */
   public synchronized Object evaluate(Function function,Map args,Map transientVar) throws Exception
   {
      execute(getConnection(),getCenterConnection(),getGlobalConnection(),transientVar);
      String card = (String)transientVar.get("card");
      PersonalInterface person = (PersonalInterface)transientVar.get("person");
      if (person != null)
         card = person.getIdentity();
      if (card == null)
         throw new MonitorException("Card id not specified");
      String command = function.getName().toUpperCase();
      Structure struct = StructureManager.get(command);
      if (struct == null)
         throw new MonitorException(command+" structure not found");
      // The Verifier variable is unified against args to obtain the expected value; params is
      // taken before unification and is used only in the error message.
      Variable verifier = new Variable("Verifier");
      String params = verifier.toString();
      struct.unify(args,new Variable[]{verifier});
      if (verifier.getObject() == null)
        throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
      // The function name plus the verifier's text forms the key under which the person caches
      // this outcome.
      String commandWithParams = command+"("+verifier.toString()+")";
      // Unless always-evaluated is set, a cached outcome is returned at once, and its stored
      // references are added to the person again.
      if (!isAlwaysEvaluated() && (person != null))
      {
         Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
         if (avalue != null)
         {
            person.addReference(command,person.getAccordingReferences(commandWithParams));
            return avalue;
         }
      }
      // From here on, params holds the bound expected value that each line's field is compared
      // with.
      params = verifier.getObject().toString();
      TcustinfoContent tc = new TcustinfoContent();
      BufferedReader br = getBufferedReader(card);
      if (br != null)
      {
         try
         {
            card = convert(card);
            String line = null;
            while ((line = br.readLine()) != null)
            {
               // Blank lines are skipped so parse only sees real rows.
               if (line.trim().length() <= 0)
                  continue;
               tc.parse(line);
               boolean found = false;
               String fns[] = getFunctions();
               if (fns != null)
               {
                  for (int i=0;i<fns.length;i++)
                  {
                     if (function.getName().equalsIgnoreCase(fns[i]))
                     {
                        found = true;
                        break;
                     }
                  }
               }
               // Only the listed function names are checked; any other name falls through every
               // line and the method returns FALSE.
               if (found && (tc.fields != null))
               {
                  String value = (String)tc.fields.get(function.getName().toUpperCase());
                  // The comparison ignores case, so an argument "a" matches a CUSTGRP field "A"; a
                  // missing field never matches.
                  if (params.equalsIgnoreCase(value))
                  {
                     if (person != null)
                     {
                        ReferenceInterface ref = person.addReference(command,new Reference(null,getTable(),Boolean.TRUE));
                        if (!isAlwaysEvaluated())
                           person.addAccordingReference(commandWithParams,ref);
                     }
                     return Boolean.TRUE;
                  }
                  else
                  {
                     // On a mismatch, the parents of the current expression are walked upward; if
                     // any one is negated, a FALSE reference is recorded so the negated rule still
                     // has a source, and scanning goes on to the next line.
                     boolean negated = false;
                     Expression curexp = (com.fs.dev.parse.Expression)transientVar.get("evaluate");
                     if (curexp != null)
                     {
                        ParentalInterface p = curexp.getParent();
                        while (p != null)
                        {
                           if (p instanceof Expression)
                           {
                              Expression px = (Expression)p;
                              if (px.isNegated())
                              {
                                 negated = true;
                                 break;
                              }
                           }
                           p = p.getParent();
                        }
                     }
                     if (negated && (person != null))
                     {
                        ReferenceInterface ref = person.addReference(command,new Reference(null,getTable(),Boolean.FALSE));
                        if (!isAlwaysEvaluated())
                           person.addAccordingReference(commandWithParams,ref);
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
         Trace.info(this,function.getName()+" Stream reader null '"+getTable()+"' : "+card);
      // Reached when no line matched or there was no reader for the card.
      tc.clear();
      tc = null;
      return Boolean.FALSE;
   }
   public String fetchVersion()
   {
      return super.fetchVersion()+TcustinfoMonitor.class+"=$Revision$\n";
   }
   public String [] getFunctions()
   {
      return FUNCTIONS;
   }
   public String getTable()
   {
      return table;
   }
}
