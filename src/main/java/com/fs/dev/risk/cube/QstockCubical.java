/*
 * Copies one day's JSTOCK entries from smt, joined with their jstock rows, into qstock, then fills
 * in party names and nationality descriptions from customer and nation lookup tables. The insert
 * runs first; the five enrichment updates run only when it added rows. Every statement is bound to
 * the same run date from getDate(), and all of them use the private connection. The SQL for each
 * update is picked by the DataProvider dialect flags. main reads command-line switches into the
 * cube and opens the section connections. It then runs execute on the cube and closes the
 * connections afterwards.
 */
package com.fs.dev.risk.cube;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.risk.DataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * CubicalMonitor subclass that names the qstock table and supplies the insert and enrichment
 * statements for it.
 */
public class QstockCubical extends CubicalMonitor
{
  /**
   * Only returned by getTable; the statements below write the literal name qstock, so changing
   * this field does not redirect them.
   */
  private String table = "qstock";

  public QstockCubical()
  {
    super("QstockCubical");
  }

  public String getTable()
  {
    return table;
  }

  /**
   * Works only through privateConnection and builds a fresh statement for each step, reusing one
   * PreparedStatement variable so the finally block always closes the latest one.
   */
  public void insertCubic(Map transientVar, Connection privateConnection,Connection centerConnection,Connection globalConnection)
  throws Exception
  {
    // Without a private connection the method returns quietly and nothing is inserted or updated.
    if(privateConnection == null) return;

    // The provider is looked up for the main section and checked before any SQL is built; its
    // mysql, informix, db2, oracle and mssql flags choose the update syntax later on.
    DataProvider prov = getDataProvider(privateConnection, getSection());
    verifyDataProvider(prov);

    // The key is the center section name plus "_ONLINE", so a center section "X" reads variable
    // "X_ONLINE"; the value is glued in front of tcust, tcustcode and tnat.
    String prefix = GlobalVariable.getVariable(getCenterSection()+"_ONLINE");
    // With no variable set the lookup tables are named without a prefix.
    if(prefix == null) prefix = ""; //no prefix

    // Reused for each statement's update count, which is only logged; after the insert it decides
    // whether the updates run.
    int rows = 0;
    StringBuffer sql = new StringBuffer();
    sql.append("insert into qstock");
    sql.append(" (recno,seqdate,command,itemno,subno,suspectflag,");
    sql.append("resultitemdata,targetcardid,");
    sql.append("incardid,incustcode,incusttype,inaccount,inaccttype,inkyctype,");
    sql.append("innationcode,incustbranch,inmktid,inteamid,outcardid,outcustcode,");
    sql.append("outcusttype,outaccount,outaccttype,outkyctype,outnationcode,");
    sql.append("outcustbranch,outmktid,outteamid,referno,sharecode,unit,price,");
    sql.append("value,avgprice,sharetype,sharetypedesc,transferoth,transferername,");
    sql.append("xchgmkt,market,product,source,transdate,transtime)  ");
    sql.append("select smt.recno,smt.seqdate,smt.command,smt.itemno,smt.subno,smt.suspectflag,");
    sql.append("smt.resultitemdata,smt.targetcardid,");
    sql.append("jstock.incardid,jstock.incustcode,jstock.incusttype,jstock.inaccount,jstock.inaccttype,jstock.inkyctype,");
    sql.append("jstock.innationcode,jstock.incustbranch,jstock.inmktid,jstock.inteamid,jstock.outcardid,jstock.outcustcode,");
    sql.append("jstock.outcusttype,jstock.outaccount,jstock.outaccttype,jstock.outkyctype,jstock.outnationcode,");
    sql.append("jstock.outcustbranch,jstock.outmktid,jstock.outteamid,jstock.referno,jstock.sharecode,jstock.unit,jstock.price,");
    sql.append("jstock.value,jstock.avgprice,jstock.sharetype,jstock.sharetypedesc,jstock.transferoth,jstock.transferername,");
    sql.append("jstock.xchgmkt,jstock.market,jstock.product,jstock.source,jstock.transdate,jstock.transtime ");
    // Inner join on recno; the explicit not-null tests keep rows with a missing recno out of the
    // copy.
    sql.append("from smt,jstock ");
    sql.append("where smt.transtype='JSTOCK' ");
    // Only smt rows whose seqdate equals the run date are copied. The statement has no check for
    // rows already present in qstock for that date.
    sql.append("and smt.seqdate = ? ");
    sql.append("and smt.recno is not null and jstock.recno is not null ");
    sql.append("and smt.recno = jstock.recno ");

    Trace.info(this, sql + " (" + getDate() + ")");
    // Prepared before the try, so a failure here leaves nothing to close.
    PreparedStatement ps = privateConnection.prepareStatement(sql.toString());
    try
    {
      ps.setDate(1, getDate());
      rows = ps.executeUpdate();
      Trace.info(this, "effected " + rows + " records.");

      // Enrichment is skipped when the insert copied no rows. When it runs, its filter is seqdate
      // alone, so it also rewrites qstock rows of that date left by earlier runs.
      if (rows>0)
      {

        sql = new StringBuffer();
        // MySQL multi-table UPDATE: title, name and surname come from the tcust row whose cardid
        // matches; qstock rows without a match keep their current values.
        if (prov.mysql)
        {
          sql.append("update qstock,"+prefix+"tcust tc ");
          sql.append("set qstock.targettitle = tc.ttitle, ");
          sql.append("qstock.targetname = tc.tname, ");
          sql.append("qstock.targetsurname = tc.tsurname ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.targetcardid is not null and qstock.targetcardid = tc.cardid  ");
        }
        else if (prov.informix || prov.db2 || prov.oracle)
        {
        //targetname
          sql.append("update qstock set (targetname) = ((select max(lfullname) from "+prefix+"tcustcode tc where tc.cardid = qstock.targetcardid )) ");
          // In the Informix, DB2 and Oracle branch only targetname is set, from max(lfullname) in
          // tcustcode, which picks one name when several rows share a cardid. A row with no
          // matching cardid gets null there, and the title and surname columns are left as they
          // are.
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.targetcardid is not null ");
        }
        else if (prov.mssql)
        {
          // SQL Server form of the same join, using UPDATE ... FROM with the prefixed tcust table.
          sql.append("update qstock ");
          sql.append("set qstock.targettitle = tc.ttitle, ");
          sql.append("qstock.targetname = tc.tname, ");
          sql.append("qstock.targetsurname = tc.tsurname ");
          sql.append("from qstock,"+prefix+"tcust tc ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.targetcardid is not null and qstock.targetcardid = tc.cardid   ");
        }

        Trace.info(this, sql + " (" + getDate() + ")");
        // The previous statement is closed before the variable is pointed at the next one, so only
        // one statement is open at a time.
        ps.close();
        ps = privateConnection.prepareStatement(sql.toString());
        ps.setDate(1, getDate());
        rows = ps.executeUpdate();
        Trace.info(this, "effected " + rows + " records.");


        // Same three-dialect pattern as for the target party, applied to the receiving side
        // through incardid.
        sql = new StringBuffer();
        if (prov.mysql)
        {
          sql.append("update qstock,"+prefix+"tcust tc ");
          sql.append("set qstock.intitle = tc.ttitle, ");
          sql.append("qstock.inname = tc.tname, ");
          sql.append("qstock.insurname = tc.tsurname ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.incardid is not null and qstock.incardid = tc.cardid  ");
        }
        else if (prov.informix || prov.db2 || prov.oracle)
        {
        //inname
          sql.append("update qstock set (inname) = ((select max(lfullname) from "+prefix+"tcustcode tc where tc.cardid = qstock.incardid )) ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.incardid is not null ");
        }
        else if (prov.mssql)
        {
          sql.append("update qstock ");
          sql.append("set qstock.intitle = tc.ttitle, ");
          sql.append("qstock.inname = tc.tname, ");
          sql.append("qstock.insurname = tc.tsurname ");
          sql.append("from qstock,"+prefix+"tcust tc ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.incardid is not null and qstock.incardid = tc.cardid  ");
        }

        Trace.info(this, sql + " (" + getDate() + ")");
        ps.close();
        ps = privateConnection.prepareStatement(sql.toString());
        ps.setDate(1, getDate());
        rows = ps.executeUpdate();
        Trace.info(this, "effected " + rows + " records.");


        // Same pattern again for the delivering side through outcardid.
        sql = new StringBuffer();
        if (prov.mysql)
        {
          sql.append("update qstock,"+prefix+"tcust tc ");
          sql.append("set qstock.outtitle = tc.ttitle, ");
          sql.append("qstock.outname = tc.tname, ");
          sql.append("qstock.outsurname = tc.tsurname ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outcardid is not null and qstock.outcardid = tc.cardid  ");
        }
        else if (prov.informix || prov.db2 || prov.oracle)
        {
        //outname
          sql.append("update qstock set (outname) = ((select max(lfullname) from "+prefix+"tcustcode tc where tc.cardid = qstock.outcardid )) ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outcardid is not null  ");
        }
        else if (prov.mssql)
        {
          sql.append("update qstock ");
          sql.append("set qstock.outtitle = tc.ttitle, ");
          sql.append("qstock.outname = tc.tname, ");
          sql.append("qstock.outsurname = tc.tsurname ");
          sql.append("from qstock,"+prefix+"tcust tc ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outcardid is not null and qstock.outcardid = tc.cardid  ");
        }

        Trace.info(this, sql + " (" + getDate() + ")");
        ps.close();
        ps = privateConnection.prepareStatement(sql.toString());
        ps.setDate(1, getDate());
        rows = ps.executeUpdate();
        Trace.info(this, "effected " + rows + " records.");


        // Nationality descriptions come from tnat, matched by nationcode, for the receiving side.
        sql = new StringBuffer();
        if (prov.mysql)
        {
          sql.append("update qstock,"+prefix+"tnat tn ");
          sql.append("set qstock.innationdesc = tn.nationtname ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.innationcode is not null and qstock.innationcode = tn.nationcode ");
        }
        else if (prov.informix || prov.db2 || prov.oracle)
        {
        	  //innationdesc
          sql.append("update qstock set qstock.innationdesc = (select distinct nationtname from "+prefix+"tnat tn where tn.nationcode = qstock.innationcode) ");
          // The scalar subquery expects at most one distinct nationtname per nationcode; more than
          // one would make the statement fail, and no match sets innationdesc to null.
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.innationcode is not null ");
        }
        else if (prov.mssql)
        {
          sql.append("update qstock ");
          sql.append("set qstock.innationdesc = tn.nationtname ");
          sql.append("from qstock,"+prefix+"tnat tn ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.innationcode is not null and qstock.innationcode = tn.nationcode ");
        }

        Trace.info(this, sql + " (" + getDate() + ")");
        ps.close();
        ps = privateConnection.prepareStatement(sql.toString());
        ps.setDate(1, getDate());
        rows = ps.executeUpdate();
        Trace.info(this, "effected " + rows + " records.");


        // Mirror of the previous step for outnationcode into outnationdesc.
        sql = new StringBuffer();
        if (prov.mysql)
        {
          sql.append("update qstock,"+prefix+"tnat tn ");
          sql.append("set qstock.outnationdesc = tn.nationtname ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outnationcode is not null and qstock.outnationcode = tn.nationcode ");
        }
        else if (prov.informix || prov.db2 || prov.oracle)
        {
          //outnationdesc
          sql.append("update qstock set qstock.outnationdesc = (select distinct  nationtname from "+prefix+"tnat tn where tn.nationcode = qstock.outnationcode) ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outnationcode is not null ");
        }
        else if (prov.mssql)
        {
          sql.append("update qstock ");
          sql.append("set qstock.outnationdesc = tn.nationtname ");
          sql.append("from qstock,"+prefix+"tnat tn ");
          sql.append("where qstock.seqdate = ? ");
          sql.append("and qstock.outnationcode is not null and qstock.outnationcode = tn.nationcode ");
        }

        Trace.info(this, sql + " (" + getDate() + ")");
        ps.close();
        ps = privateConnection.prepareStatement(sql.toString());
        ps.setDate(1, getDate());
        rows = ps.executeUpdate();
        Trace.info(this, "effected " + rows + " records.");
      }
    }
    finally
    {
      // Runs on success and on any exception; the connection itself is left open, since it belongs
      // to the caller.
      ps.close();
    }
  }


  /**
   * Command-line entry point; with no arguments it only prints usage.
   */
  public static void main(String[] args)
  {
    try
    {
      if (args.length > 0)
      {
        QstockCubical cube = new QstockCubical();

        // Collects -pp name=value pairs, handed to the cube through setProperties before it runs.
        Map prop = new HashMap();
        int isz = args.length;
        // Each switch reads its value from the next argument without skipping it, so that value is
        // also tested as a switch on the next pass. It is ignored unless it happens to match a
        // switch name.
        for (int i = 0; i < isz; i++)
        {
          String para = args[i];
          if (para.equalsIgnoreCase("-url"))
          {
            // A switch given as the last argument has no value and is ignored.
            if (args.length > i + 1)
            {
              cube.setUrl(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-u"))
          {
            if (args.length > i + 1)
            {
              cube.setUser(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-p"))
          {
            if (args.length > i + 1)
            {
              cube.setPassword(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-d"))
          {
            if (args.length > i + 1)
            {
              cube.setDriver(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-ms"))
          {
            if (args.length > i + 1)
            {
              cube.setSection(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-cs"))
          {
            if (args.length > i + 1)
            {
              cube.setCenterSection(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-gs"))
          {
            if (args.length > i + 1)
            {
              cube.setGlobalSection(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-date"))
          {
            if (args.length > i + 1)
            {
              cube.setDate(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-pp"))
          {
            if (args.length > i + 1)
            {
              String paramName = args[i + 1];
              int idx = paramName.indexOf("=");
              // idx > 0 requires a non-empty name: "a=b=c" stores a -> "b=c", while "=x" or "abc"
              // are dropped.
              if (idx > 0)
              {
                String name = paramName.substring(0, idx);
                String value = paramName.substring(idx + 1);
                prop.put(name, value);
              }
            }
          }
          else if (para.equalsIgnoreCase("-dir"))
          {
            if (args.length > i + 1)
            {
              cube.setDirectory(args[i + 1]);
            }
          }
          else if (para.equalsIgnoreCase("-thread"))
          {
            // -thread alone turns threading on. A following argument that does not start with '-'
            // is parsed by Boolean, so only "true" in any case keeps it on and any other word
            // turns it off.
            cube.setThreading(true);
            if (args.length > i + 1)
            {
              if (args[i + 1].charAt(0) != '-')
              {
                cube.setThreading(new Boolean(args[i + 1]).
                  booleanValue());
              }
            }
          }
          else if(para.equalsIgnoreCase("-commit")) {
            // -commit follows the same rule as -thread for auto-commit.
            cube.setAutoCommit(true);
            if(args.length>i+1){
              if(args[i+1].charAt(0)!='-'){
                cube.setAutoCommit(new Boolean(args[i+1]).
                  booleanValue());
              }
            }
          }
          else if (para.equals("-?"))
          {
            usage();
            System.exit(0);
          }
        }

        Connection conn1 = null,
                   conn2 = null,
                   conn3 = null;
        // A main section opens a fresh connection for it; otherwise the connection comes from
        // getPrivateConnection.
        if(cube.getSection() != null){
          conn1 = getNewConnection(cube.getSection());
        } else {
          conn1 = cube.getPrivateConnection();
        }
        // Center and global connections are optional and stay null when their switches are absent.
        if(cube.getCenterSection() != null){
          conn2 = getNewConnection(cube.getCenterSection());
        }
        if(cube.getGlobalSection() != null){
          conn3 = getNewConnection(cube.getGlobalSection());
        }

        // Nothing is executed without a main connection; the run only logs that it is undefined.
        if (conn1 != null)
        {
          // A new, empty map is passed to execute on each run.
          Map transientVar = new HashMap();
          cube.setProperties(prop);
          cube.setConnection(conn1);
          cube.setCenterConnection(conn2);
          cube.setGlobalConnection(conn3);
          try
          {
            cube.execute(transientVar);
          }
          finally
          {
            // Each close sits in its own try so a failure closing one connection still lets the
            // others close; close errors are discarded.
            try {
              if (conn1!=null)
                conn1.close();
            } catch (Exception e) {}

            try {
              if (conn2!=null)
                conn2.close();
            } catch (Exception e) {}

            try {
              if (conn3!=null)
                conn3.close();
            } catch (Exception e) {}
          }
        } else {
          Trace.info("Connection is undefined");
        }
      }
      else
      {
        usage();
      }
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

  /**
   * Prints the switch summary to standard output; main calls it with no arguments and exits after
   * it on -?.
   */
  public static void usage()
  {
    System.out.println("USAGE : "+QstockCubical.class);
    System.out.println("	-url	url to data base connection");
    System.out.println("	-d	data base driver");
    System.out.println("	-u	user id");
    System.out.println("	-p	password");
    System.out.println("	-ms	main data base section (cdd database)");
    System.out.println("	-cs	center data base section (reference database)");
    System.out.println("	-gs	global data base section (kyc database)");
    System.out.println("	-pp	property (key=value)");
    System.out.println("	-dir	working directory");
    System.out.println("	-date	date in format yyyy-MM-dd");
    System.out.println("	-thread	execute in threading mode (true/false)");
 }
}
