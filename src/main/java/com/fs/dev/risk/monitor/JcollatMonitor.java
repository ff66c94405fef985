/*
 * Extracts collateral journal rows from the JCOLLAT table into per-card text streams, then answers
 * eleven named risk functions by scanning one card's stream. collect queries the private
 * connection, in date windows or in one pass, ordered by cardid. It writes each row through
 * getPrintStream as an encoded JcollatContent line and marks the cards that have a row on the
 * current date. evaluate is synchronized: it runs execute on the three connections, then
 * dispatches by name to one get method. Each get method binds its arguments through the function's
 * Structure, answers from the person's cache when allowed, and otherwise reads the card's lines
 * through getBufferedReader, applying market, customer-type and KYC filters, a date window and a
 * transaction-code rule to count or sum rows. main sets up connections and runs a test scan, a
 * single function for one card, or a full collect.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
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
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Everything here leans on state inherited from JournalMonitor: dates, connections, properties,
 * records and the per-card streams. main calls parsingDates before any test, evaluate or collect,
 * and every function method uses getDate() as the reference point of its window, so that setup has
 * to happen first.
 */
public class JcollatMonitor
    extends JournalMonitor
    implements RecordSetInterface {
	
  /**
   * Names reported by getFunctions. evaluate dispatches exactly these eleven names, compared
   * without regard to case. Adding a function therefore means extending both this array and the
   * dispatch chain. It also needs a Structure registered under the same name, because each get
   * method throws when StructureManager has none.
   */
  private String FUNCTIONS[] = {
     "TOTALDEPOSIT",
     "TOTALWITHDRAW",
     "TOTALDEPAFACCT",
     "DEPOSITCOUNT",
     "OUTCOLLATCOUNT",
     "TOTALTRADEDEPOSIT",
     "TOTALTRADEWITHDRAW",
     "TOTALTRADEDEPAFACCT",
     "DEPOSITTRADECOUNT",
     "OUTTRADECOLLATCOUNT",
     "DEPOSITAMTCOUNT",
  };

  /**
   * The table name is used in two forms: lowercased inside the SQL text built by collect, and
   * unchanged in every Reference attached to a person. The references therefore name the table in
   * upper case while the query text uses lower case.
   */
  private String table = "JCOLLAT";
  
  /**
   * Passes the class name up to the JournalMonitor constructor.
   */
  public JcollatMonitor() {
    super( "JcollatMonitor");
  }
  
  /**
   * Sets only the identifier; the superclass constructor that runs here is the implicit
   * no-argument one, so no name is passed up.
   */
  public JcollatMonitor( String identifier) {
    setIdentifier( identifier);
  }
  
  /**
   * With no arguments only usage is printed. Each flag takes the argument after it when one
   * exists, and a flag in the last position is ignored. The whole array is also handed to
   * readArguments before this loop, and the loop handles only the flags it tests.
   */
  public static void main( String[] args) {
    try {
      if( args.length > 0) {
        String option = null;
        String fnname = null, card = null, xchgmkt = null;
      	// Defaults sent to a single function run: Period 10, TimeID D, VerifyDays 1. "-pr
      	// key=value" (or a plain "-pr" period), "-tm" and "-day" override them.
      	String period = "10", timing = "D";
      	String days = "1";
        // arg becomes the args map of a single function run. evaluate passes it on to each get
        // method, which hands it to Structure.unify. Because VerifyDays is preset, the two
        // DEPAFACCT functions, which require it, still bind it when the command line does not
        // mention it.
        Map arg = new HashMap();
        arg.put( "Period", period);
        arg.put( "TimeID", timing);
        arg.put( "VerifyDays", days);
        // prop collects -pp pairs and is given to setProperties. The functions then read
        // getProperties() for KYC set names and for the code lists DEPOSITAMTTYPES, OUTCOLLATCOUNT
        // and TOTALWITHDRAW.
        Map prop = new HashMap();
        
        JcollatMonitor jm = new JcollatMonitor();
        jm.readArguments( args);
        int isz = args.length;
        for( int i = 0; i < isz; i++) {
          String para = args[ i];
          // Only key=value arguments are kept: one without '=' or starting with '=' (idx 0) is
          // dropped silently. The split is at the first '=', so a=b=c stores key a with value b=c.
          if( para.equalsIgnoreCase( "-pp")) {
            if( args.length > i + 1) {
              String paramName = args[ i + 1];
              int idx = paramName.indexOf( "=");
              if( idx > 0) {
                String name = paramName.substring( 0, idx);
                String value = paramName.substring( idx + 1);
                prop.put( name, value);
              }
            }
            continue;
          }
          // -pr accepts two forms. With '=' it can set any args key; for example -pr VerifyDays=3
          // replaces the default day count. Without '=' the whole argument becomes the Period; for
          // example -pr 30 sets Period to 30.
          if( para.equalsIgnoreCase( "-pr")) {
            if( args.length > i + 1) {
              String paramName = args[ i + 1];
              int idx = paramName.indexOf( "=");
              if( idx > 0) {
                String name = paramName.substring( 0, idx);
                String value = paramName.substring( idx + 1);
                arg.put( name, value);
              } else {
                period = paramName;
                arg.put( "Period", period);
              }
            }
            continue;
          }
          // Only the value T, in any case, selects the test scan; any other value leads to the
          // normal paths below.
          if( para.equalsIgnoreCase( "-o")) {
            if( args.length > i + 1) {
              option = args[ i + 1];
            }
            continue;
          }
          // -fn together with -cid selects a single function run. -fn alone is ignored. -cid alone
          // leads to collect, where setCardid restricts the query to that card.
          if( para.equalsIgnoreCase( "-fn")) {
            if( args.length > i + 1) {
              fnname = args[ i + 1];
            }
            continue;
          }
          if( para.equalsIgnoreCase( "-cid")) {
            if( args.length > i + 1) {
              card = args[ i + 1];
            }
            continue;
          }
          // -mkt reaches only the single function run, as the xchgmkt transient value; a non-null
          // value switches every function to its market-filtered branch.
          if( para.equalsIgnoreCase( "-mkt")) {
            if( args.length > i + 1) {
              xchgmkt = args[ i + 1];
            }
            continue;
          }
          if( para.equalsIgnoreCase( "-pr")) {
            if( args.length > i + 1) {
              period = args[i+1];
              arg.put( "Period", period);
            }
            continue;
          }
          // -tm and -day overwrite TimeID and VerifyDays in arg. -pr key=value can set the same
          // keys, and whichever appears later in the array wins.
          if( para.equalsIgnoreCase( "-tm")) {
            if( args.length > i + 1) {
              timing = args[i+1];
              arg.put( "TimeID", timing);
            }
            continue;
          }
          if( para.equalsIgnoreCase( "-day")) {
            if( args.length > i + 1) {
              days = args[i+1];
              arg.put( "VerifyDays", days);
            }
            continue;
          }
        }
          
  			// conn1 is required. conn2 and conn3 are opened only when their sections are
  			// configured, and wherever one is missing, conn1 is handed over in its place.
  			Connection conn1 = null, conn2 = null, conn3 = null;
        // A configured section opens a fresh connection; without one, the monitor's own private
        // connection is used.
        if( jm.getSection() != null) {
          conn1 = getNewConnection( jm.getSection());
        } else {
          conn1 = jm.getPrivateConnection();
        }
        if( jm.getCenterSection() != null) {
          conn2 = getNewConnection( jm.getCenterSection());
        }
        if( jm.getGlobalSection() != null) {
          conn3 = getNewConnection( jm.getGlobalSection());
        }
  			// Order matters here: card, properties and the three connections are set before
  			// parsingDates, and all of them before test, evaluate or collect, which read them back
  			// through the getters.
  			if( conn1 != null) {
          jm.setCardid( card);
          jm.setProperties( prop);
  			  jm.setConnection( conn1);
          jm.setCenterConnection( conn2 == null ? conn1: conn2);
          jm.setGlobalConnection( conn3 == null ? conn1: conn3);
          jm.parsingDates(); //PARSE DATES ( date and days )
          
          // Test mode returns before any function evaluation or collect.
          if( "T".equalsIgnoreCase( option)) {
            jm.test( conn1);
  		      return;
          }
          // single run function
          if( fnname != null && card != null) {
            // The RiskMonitor is prepared with obtain, reading and building in that order. It is
            // then passed in the transient map together with its properties, the person built from
            // the card id, and the market filter.
            RiskMonitor monitor = new RiskMonitor();
            monitor.obtain( jm);
            monitor.reading();
            monitor.building();
            // No 'card' key is put into transientVar. Every function prefers person.getIdentity()
            // whenever a person is present, so this RiskPerson is the only card source for the
            // run.
            RiskPerson person = new RiskPerson( card);
            Function fn = new Function( fnname);
            Map transientVar = new HashMap();
            transientVar.put( "properties", monitor.getProperties());
            transientVar.put( "person", person);
            transientVar.put( "xchgmkt", xchgmkt);
            transientVar.put( "RiskMonitor", monitor);
            // The result is a BigDecimal, or null when no row matched. The references the person
            // collected during the scan are logged next, showing which rows contributed.
            Object result = jm.evaluate( fn, arg, transientVar);
            Trace.info( "evaluate result = " + result);
            Trace.info( person.getReferences());
            return;
          }
          
  			  // Full extraction, with a null transient map that collect only logs. The count
  			  // printed afterwards is the number of distinct cards with a row dated on the current
  			  // date, not the number of rows written.
  			  jm.collect( conn1, ( conn2 == null ? conn1: conn2), ( conn3 == null ? conn1: conn3), null);
  		    Trace.info( "Total records : " + ( jm.getRecords() == null ? 0: jm.getRecords().size()));
  		  } else {
  		    Trace.info( "Connection is undefined");
  		  }
        return;
      }
      // Reached only when no arguments were given.
      usage();
    } catch( SQLException ex) {
      // SQL failures also print the vendor error code; any other exception prints only its stack
      // trace.
      ex.printStackTrace();
      System.out.println( "ERROR CODE : " + ex.getErrorCode());
    } catch( Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Prints the inherited usage for this class, then the options known to main. -date appears in
   * the list although main's own loop does not test it; that flag is left to readArguments, which
   * sees the same array.
   */
  public static void usage( ) {
    usage( JcollatMonitor.class);
    System.out.println( "	-date	date in format yyyy-MM-dd");
    System.out.println( "	-pp	property (key=value)");
    System.out.println( "	-fn	function name");
    System.out.println( "	-cid	card id");
    System.out.println( "	-mkt	marketing");
    System.out.println( "	-pr	period");
    System.out.println( "	-tm	timing id (D=Date, M=Month, Y=Year)");
    System.out.println( "	-day	verify days");
  }
  
  /** Test method
  */  
  private void test( Connection connection) throws Exception {
    BufferedReader br = null;
    
    // For every cardid in the card table, the card's stream is opened and each line is parsed and
    // logged. Lines whose parsed cardid equals the card are logged again as found.
    KnSQL sql = new KnSQL();
    sql.append( "select cardid from card");
    
    ResultSet rs = sql.executeQuery( connection);
    while( rs.next()) {
      String key = rs.getString( "cardid");
      
      JcollatContent jc = new JcollatContent();
    
      // A null reader means there is no stream for this card, which is then skipped without any
      // log entry.
      br = getBufferedReader( key);
      if( br == null) continue;
      
      // The conversion happens after the stream was opened. The stream is therefore looked up with
      // the raw key, while the equality test below uses the converted one.
      key = BeanUtility.unicodeToNative( key);;
      String line = br.readLine();
      while( line != null) {
        Trace.debug( this, line);
        jc.parse( line);
        Trace.debug( this, jc.toString());
        
        Trace.debug( this, ( "key = " + key + " card = " + jc.cardid + " equals = " + key.equals( jc.cardid)));
        if( key.equals( jc.cardid))
          Trace.debug( this, "found : " + jc.toString());
        line = br.readLine();
      }
      br.close();
    }
    // Only the result set is closed here; each reader was closed at the end of its own card's
    // loop.
    close( rs);
  }
  
  /**
   * Rebuilds records and writes the card streams, returning the cards that have at least one row
   * dated exactly getDate(). With a beginning date and a positive getDays() the range is fetched
   * in consecutive windows. Otherwise a single query covers everything up to getDate(), with a
   * lower bound only when a beginning exists. transientVar is only logged.
   */
  public Collection collect( Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
    Trace.info( this, this + " transient : " + transientVar);
    Trace.info( this, "begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());
    // records is inherited state, also read through getRecords(). It is cleared on every call, so
    // an earlier result disappears even when this call finds nothing.
    if( records == null) records = new Hashtable();
    records.clear();
    
    // The current date as text, for the per-row comparison below. A null date gives "", which no
    // transdate string equals, so records then stays empty.
    String curdate = ( getDate() == null ? "": getDate().toString());
    PrintStream ps = null;
    // card remembers the previous row's card, so a stream is switched only when cardid changes.
    // Within one query the rows of a card are adjacent because of the ordering. In windowed mode a
    // card with rows in several windows has getPrintStream called again for each window in which
    // it is not the first card to follow the same card.
    String card = "";
    // Windowed mode needs both a beginning and a day count above zero; a zero or negative count
    // falls back to the single query below.
    if( getBeginning() != null && getDays() > 0) {
      Date adate = getBeginning();
      Date bdate = util.plusDate( adate, getDays());
      int validEnd = util.compareDate( bdate, getDate());
      // When the first window already reaches getDate(), it is trimmed to end exactly there.
      if( validEnd >= 0) {
        bdate = getDate();
        validEnd = 0;
      }
      int validStart = util.compareDate( adate, getDate());
      // One KnSQL is reused for every window; it is cleared and its text and parameters are
      // rebuilt on each pass.
      KnSQL sql = new KnSQL( this);
      for(;;) {
        // Both bounds are rebuilt as java.sql.Date values before binding, because the local
        // variables are typed java.util.Date and receive plusDate results.
        adate = new java.sql.Date( adate.getTime());
        bdate = new java.sql.Date( bdate.getTime());        
        sql.clear();
        sql.append( "select cardid,xchgmkt,transdate,recno,opendate,value,cbreferno,transtypecode,kyctype,custtype ");
        sql.append( "from " + getTable().toLowerCase() + " ");
        sql.append( "where transdate >= ?beginning ");
        sql.setParameter( "beginning", adate);
        sql.append( "and transdate <= ?transdate ");
        if( getCardid() != null) {
          sql.append( "and cardid = ?cardid ");
          sql.setParameter( "cardid", getCardid());
        }
        // Ordering by cardid is what keeps each card's rows together for the stream switching in
        // the loop below.
        sql.append( "order by cardid,xchgmkt,transdate");
  
    	  sql.setParameter( "transdate", bdate);
        ResultSet rs = sql.executeQuery( privateConnection);
        JcollatContent jc = new JcollatContent();
        while( rs.next()) {
          jc.clear();
          jc.fetchResult( rs);
          // A card enters records only through a row dated on the current date. Rows from earlier
          // days are written to the stream but do not mark the card.
          if( curdate.equals( jc.transdate.toString())) records.put( jc.cardid, jc.cardid);
          if( ! card.equals( jc.cardid)) {
            if( ps != null) ps.close();
            ps = getPrintStream( jc.cardid);
          }
          // Every fetched row is written whatever its date, in the encoded form produced by
          // JcollatContent; the function methods read such lines back with JcollatContent.parse.
          ps.println( jc.toEncodeString());
          card = jc.cardid;
        }
        close( rs);
        // Example, with plusDate adding days and compareDate positive when its first date is the
        // later: beginning day 1, getDays 5, getDate day 12. The first pass queried days 1 to 6.
        // This step moves to days 7 to 12, uncapped, and the loop continues. After that query the
        // next step gives days 13 to 18; the end is capped to day 12, validStart is positive, and
        // the loop stops after two queries.
        adate = util.plusDate( bdate, 1);
        bdate = util.plusDate( adate, getDays());
        validEnd = util.compareDate( bdate, getDate());
        if( validEnd > 0) {
          bdate = getDate();
          validEnd = 0;
        }
        validStart = util.compareDate( adate, getDate());
        // validEnd is reset to 0 whenever it would be positive, so in practice the loop ends only
        // once the next window would start after getDate().
        if( validEnd > 0 || validStart > 0) break;
      }
      // The last stream stays open across windows and is closed once, after the loop.
      if( ps != null) ps.close();
    } else {
  		// Single-query mode. Without a beginning only the upper bound applies, and filter switches
  		// from where to and so that each later clause joins correctly.
  		String filter = "where";
      KnSQL sql = new KnSQL( this);
      sql.append( "select cardid,xchgmkt,transdate,recno,opendate,value,cbreferno,transtypecode,kyctype,custtype ");
      sql.append( "from " + getTable().toLowerCase() + " ");
      if( getBeginning() != null) {
        sql.append( filter + " transdate >= ?beginning ");
        sql.setParameter( "beginning", getBeginning());
        filter = "and";
      }
    	sql.append( filter + " transdate <= ?transdate ");
      if( getCardid() != null) {
        sql.append( "and cardid = ?cardid ");
        sql.setParameter( "cardid", getCardid());
      }
      sql.append( "order by cardid,xchgmkt,transdate");

    	// The upper bound is set after the rest of the text is built, although its placeholder
    	// comes earlier. Parameters are matched by name, so the order of setParameter calls need
    	// not follow the text.
    	sql.setParameter( "transdate", getDate());
      ResultSet rs = sql.executeQuery( privateConnection);
      JcollatContent jc = new JcollatContent();
      while( rs.next()) {
        jc.clear();
        jc.fetchResult( rs);
        if( curdate.equals( jc.transdate.toString())) records.put( jc.cardid, jc.cardid);
        if( ! card.equals( jc.cardid)) {
          if( ps != null) ps.close();
          ps = getPrintStream( jc.cardid);
        }
        ps.println( jc.toEncodeString());
        card = jc.cardid;
      }
      if( ps != null) ps.close();
      close( rs);
    }
    // Returns the key view of records, so a later collect that clears records also changes what
    // this collection shows.
    return( records.keySet());
  }
  
  /**
   * Synchronized, so concurrent evaluations on one instance run one at a time over the shared
   * inherited state. execute runs with the three current connections before every dispatch,
   * whichever function is requested.
   */
  public synchronized Object evaluate( Function function, Map args, Map transientVar) throws Exception {
    execute( getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
    if( "TOTALDEPOSIT".equalsIgnoreCase( function.getName()))
      return( getTOTALDEPOSIT( args, transientVar));
    if( "TOTALWITHDRAW".equalsIgnoreCase( function.getName()))
      return( getTOTALWITHDRAW( args, transientVar));
    if( "TOTALDEPAFACCT".equalsIgnoreCase( function.getName()))
      return( getTOTALDEPAFACCT( args, transientVar));
    if( "DEPOSITCOUNT".equalsIgnoreCase( function.getName()))
      return( getDEPOSITCOUNT( args, transientVar));
    if( "OUTCOLLATCOUNT".equalsIgnoreCase( function.getName()))
      return( getOUTCOLLATCOUNT( args, transientVar));
    if( "TOTALTRADEDEPOSIT".equalsIgnoreCase( function.getName()))
      return( getTOTALTRADEDEPOSIT( args, transientVar));
    if( "TOTALTRADEWITHDRAW".equalsIgnoreCase( function.getName()))
      return( getTOTALTRADEWITHDRAW( args, transientVar));
    if( "TOTALTRADEDEPAFACCT".equalsIgnoreCase( function.getName()))
      return( getTOTALTRADEDEPAFACCT( args, transientVar));
    if( "DEPOSITTRADECOUNT".equalsIgnoreCase( function.getName()))
      return( getDEPOSITTRADECOUNT( args, transientVar));
    if( "OUTTRADECOLLATCOUNT".equalsIgnoreCase( function.getName()))
      return( getOUTTRADECOLLATCOUNT( args, transientVar));
    if( "DEPOSITAMTCOUNT".equalsIgnoreCase( function.getName()))
      return( getDEPOSITAMTCOUNT( args, transientVar));
      
    // Any name other than the eleven matched above ends here with a MonitorException.
    throw new MonitorException( function.getName() + " function not supported on " + getName());
  }
  
  @Override
  public String fetchVersion() {
    // Appends this class's revision line to the inherited version text. The class object prints as
    // "class" followed by its full name.
    return( super.fetchVersion() + JcollatMonitor.class + "=$Revision$\n");
  }
  
  /**
   * Counts rows whose cbreferno prefix is in the deposit type list and whose value passes
   * compareDecimal against Value under Operator. Arguments bind in the order Operator, Value,
   * Period, TimeID, but only Period and TimeID must bind. The result is null, not zero, when
   * nothing matches. The other get methods repeat these steps for card, binding, cache, window and
   * filters, and differ in the row rule and in what they add.
   */
  public BigDecimal getDEPOSITAMTCOUNT( Map args, Map transientVar) throws Exception {
    String command = "DEPOSITAMTCOUNT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    // The card comes from a 'card' entry unless a person is present, whose identity then wins.
    // With neither, the call fails before any stream is opened.
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    // The Structure registered under the command name maps the caller's args onto the Variables
    // below; without it the function cannot run.
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Operator = new Variable( "Operator");
    Variable Value = new Variable( "Value");
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    // params is built before unify, so the error message below shows the variables in their
    // unbound state.
    String params = Operator.toString() + "," + Value.toString() + "," + Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Operator, Value, Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    // This string is the cache key. It embeds the bound argument values, so the same function
    // called with a different Period, for example 10 and then 30, is cached separately.
    String commandWithParams = command + "(" + Operator.toString() + "," + Value.toString() + "," + Period.toString() + "," + TimeID.toString() + ")";
    
    // When caching is on and a person is present, a stored result for the same key is returned at
    // once, and the references filed with it are added to the person again under the command name.
    // Only a non-null value short-circuits, so a stored null leads to a fresh scan.
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    // startdate is the start of the window, derived from Period and TimeID relative to getDate().
    // If PERIOD_OF gives null it stays "", which every date string passes, so the window then has
    // no lower bound.
    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    // The three filters come from the transient map, but an expression that yields a filter map
    // for this command replaces all three, null values included. A map without xchgmkt therefore
    // turns off the market test.
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    // kyctype is first used as a property name whose value is the KYC set; without such a property
    // the raw kyctype is the set. For example, kyctype K1 with a property K1=A,B filters on A,B,
    // and with no K1 property it filters on K1 itself.
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;
    // The accepted reference types come from property DEPOSITAMTTYPES, defaulting to the list on
    // the next line.
    String DEPOSITTYPES = ( getProperties() == null ? null: (String) getProperties().get( "DEPOSITAMTTYPES"));
    if( DEPOSITTYPES == null) DEPOSITTYPES = "DH,DZ";
    // A missing or unparsable Value compares against zero.
    BigDecimal amount = util.parseBigDecimal( Value.toString());
    if( amount == null) amount = ZERO;
    String operate = Operator.toString();
    
    JcollatContent jc = new JcollatContent();
    // Without a stream the miss is logged and result stays null; that null is still stored for the
    // person below.
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        // The window check compares toString forms. This orders correctly only while startdate,
        // enddate and each transdate share the zero-padded year-month-day form that java.sql.Date
        // produces.
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        // Each parsed cardid is compared with the converted card, and lines for any other card are
        // skipped, so such lines in the stream do not change the result.
        card = convert( card);
        String line = null;
        
        // Blank lines are skipped before parsing. jc is reused for every line, so each parse must
        // overwrite every field it fills.
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          // The prefix is taken only when cbreferno is longer than two characters; a two-character
          // reference yields null, and the type test then runs on null.
          String reftype = ( jc.cbreferno.length() > 2 ? jc.cbreferno.substring( 0, 2): null);
          // The two branches below differ only in the market test: with xchgmkt set, a row's own
          // xchgmkt must also be in that set. Every get method in this class has this same pair of
          // branches.
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && util.isInset( reftype, DEPOSITTYPES)) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                // compareDecimal decides with the operator from the arguments, the configured
                // amount and the row value; each passing row adds one.
                if( compareDecimal( operate, amount, jc.value)) {
                  // result becomes ZERO only at the first match; this is why a scan without
                  // matches returns null.
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    // Each matching row becomes a Reference with its recno, the table name and the
                    // running result after it; for example, the third match carries 3. Only when
                    // caching is on is the same reference also filed under the cache key, which is
                    // what a later cache hit replays.
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && util.isInset( reftype, DEPOSITTYPES)) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( compareDecimal( operate, amount, jc.value)) {
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        // The reader is closed even when parsing or a comparison throws.
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    // Stores the result under the cache key, null included; a stored null does not satisfy the
    // cache check above.
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  /**
   * Counts rows whose second transtypecode character lies in 'I' to 'O' or 'R' to 'U', both ranges
   * inclusive, within the window and the filters. Only Period and TimeID are bound, and each
   * matching row adds one whatever its value.
   */
  public BigDecimal getDEPOSITCOUNT( Map args, Map transientVar) throws Exception {
    String command = "DEPOSITCOUNT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          // transtypecode must have at least two characters; a shorter code makes charAt throw
          // StringIndexOutOfBoundsException and ends the whole evaluation.
          char code = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            // Inclusive character comparisons: for example 'K' and 'S' count, while 'P', 'Q' and
            // 'Z' fall outside both ranges.
            if( valid 
              && (
                ( code >= 'I' && code <= 'O') 
                || ( code >= 'R' && code <= 'U')
              )) {
                
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                result = ( result == null ? ZERO: result).add( ONE);
                if( person != null) {
                  ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                  if( ! isAlwaysEvaluated())
                    person.addAccordingReference( commandWithParams, ref);
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid 
              && (
                ( code >= 'I' && code <= 'O') 
                || ( code >= 'R' && code <= 'U')
              )) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                result = ( result == null ? ZERO: result).add( ONE);
                if( person != null) {
                  ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                  if( ! isAlwaysEvaluated())
                    person.addAccordingReference( commandWithParams, ref);
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  /**
   * Net count over rows whose second code character is 'I' or later. A first character of 1, 6 or
   * 8 with '+' as the third adds one; a first character of 7 with '-' as the third subtracts one;
   * any other combination is ignored. The result can be zero or negative; for example, two adding
   * rows and three subtracting rows give -1.
   */
  public BigDecimal getDEPOSITTRADECOUNT( Map args, Map transientVar) throws Exception {
    String command = "DEPOSITTRADECOUNT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          // Three positions of transtypecode are read, so codes on this card need at least three
          // characters.
          char transtype1 = jc.transtypecode.charAt( 0);
          char transtype2 = jc.transtypecode.charAt( 1);
          char availrule = jc.transtypecode.charAt( 2);
          
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid){ 
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                // The comparison is by character code: 'I' and every later letter pass, while
                // digits and 'A' to 'H' do not.
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).add( ONE);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  } else if( transtype1 == '7') {
                    if( availrule == '-') {
                      // A subtracting row also records a Reference, carrying the lowered running
                      // result.
                      result = ( result == null ? ZERO: result).subtract( ONE);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).add( ONE);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  } else if( transtype1 == '7') {
                    if( availrule == '-') {
                      result = ( result == null ? ZERO: result).subtract( ONE);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  public String[] getFunctions() {
    // The array itself is returned, so writing into it changes what this monitor reports.
    return( FUNCTIONS);
  }
  
  /**
   * Counts rows whose second code character is in a configured list, or whose cbreferno begins
   * with BU. The list comes from the property named after this command, with the default set
   * below. Rows with a null value still count.
   */
  public BigDecimal getOUTCOLLATCOUNT( Map args, Map transientVar) throws Exception {
    String command = "OUTCOLLATCOUNT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;
    String OUTCOLLATCOUNT = ( getProperties() == null ? null: (String) getProperties().get( command));
    if( OUTCOLLATCOUNT == null) OUTCOLLATCOUNT = "P,Q,Y";
    
    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char code = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid){ 
              // This prefix rule differs from getDEPOSITAMTCOUNT: a reference of two or more
              // characters contributes its first two, and shorter ones are used whole instead of
              // becoming null, so an empty reference never equals BU.
              String reftype = ( jc.cbreferno.length() > 1 ? jc.cbreferno.substring( 0, 2): jc.cbreferno);
              // code + "" turns the character into a one-letter string for the set test. A BU
              // prefix counts the row even when its code is outside the list.
              if( util.isInset( code + "", OUTCOLLATCOUNT) || reftype.equals( "BU")) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid) {
              String reftype = ( jc.cbreferno.length() > 1 ? jc.cbreferno.substring( 0, 2): jc.cbreferno);
              if( util.isInset( code + "", OUTCOLLATCOUNT) || reftype.equals( "BU")) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  /**
   * Counts rows that pass the trade code rule below, or whose cbreferno begins with BU, within the
   * window and the filters; a null value does not stop a row from counting.
   */
  public BigDecimal getOUTTRADECOLLATCOUNT( Map args, Map transientVar) throws Exception {
    String command = "OUTTRADECOLLATCOUNT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;
    String OUTCOLLATCOUNT = ( getProperties() == null ? null: (String) getProperties().get( "OUTCOLLATCOUNT"));
    if( OUTCOLLATCOUNT == null) OUTCOLLATCOUNT = "P,Q,Y";
    
    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char transtype1 = jc.transtypecode.charAt( 0);
          char transtype2 = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid) {
              // Trade rule: first character 1 with second at or below '5', first character 6 with
              // second at or below '2', or exactly 8 followed by 2. The comparison is by character
              // code, so a code starting 13 passes and one starting 16 does not.
              valid = ( transtype1 == '1' && transtype2 <= '5')
                || ( transtype1 == '6' && transtype2 <= '2')
                || ( transtype1 == '8' && transtype2 == '2');
              String reftype = ( jc.cbreferno.length() > 1 ? jc.cbreferno.substring( 0, 2): jc.cbreferno);
              if( valid || reftype.equals( "BU")) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid) {
              valid = ( transtype1 == '1' && transtype2 <= '5')
                || ( transtype1 == '6' && transtype2 <= '2')
                || ( transtype1 == '8' && transtype2 == '2');
              String reftype = ( jc.cbreferno.length() > 1 ? jc.cbreferno.substring( 0, 2): jc.cbreferno);
              if( valid || reftype.equals( "BU")) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( ONE);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  /**
   * The same name serves collect's SQL and every Reference.
   */
  public String getTable() {
    return( table);
  }

  /**
   * Sums values of rows in the same code ranges as getDEPOSITCOUNT, but only rows that have a
   * value and whose opendate is on or after a second cut-off derived from VerifyDays. All three
   * arguments, Period, TimeID and VerifyDays, must bind.
   */
  public BigDecimal getTOTALDEPAFACCT( Map args, Map transientVar) throws Exception {
    String command = "TOTALDEPAFACCT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    // begindate is the opendate cut-off. Like startdate it stays "" when PERIOD_OF returns null,
    // and then every opendate passes.
    String begindate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    Variable VerifyDays = new Variable( "VerifyDays");
    String params = Period.toString() + "," + TimeID.toString() + "," + VerifyDays.toString();
    struct.unify( args, new Variable[] { Period, TimeID, VerifyDays});
    if( Period.getObject() == null || TimeID.getObject() == null || VerifyDays.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + "," + VerifyDays.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();
    // VerifyDays is always taken as a day count (TimeID D), whatever TimeID the main window uses.
    java.sql.Date odate = FunctionMonitor.PERIOD_OF( VerifyDays.toString(), "D", getDate());
    if( odate != null) begindate = odate.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char code = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null
              && (
                ( code >= 'I' && code <= 'O') 
                || ( code >= 'R' && code <= 'U')
              )) {
              // A missing opendate becomes "", which sorts before any non-empty cut-off, so such
              // rows are excluded unless the cut-off itself is empty.
              String opendate = ( jc.opendate == null ? "": jc.opendate.toString());
              if( opendate.compareTo( begindate) >= 0) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  // Adds the row value, and the reference records the running sum; for example,
                  // values 100 and 50 give references carrying 100 and then 150.
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null
              && (
                ( code >= 'I' && code <= 'O') 
                || ( code >= 'R' && code <= 'U')
              )) {
              String opendate = ( jc.opendate == null ? "": jc.opendate.toString());
              if( opendate.compareTo( begindate) >= 0) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }

  /**
   * Sums values of rows whose second code character is exactly 'I' or 'Z', within the window and
   * the filters. Rows with a null value are skipped before the code test.
   */
  public BigDecimal getTOTALDEPOSIT( Map args, Map transientVar) throws Exception {
    String command = "TOTALDEPOSIT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char code = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              if( code == 'I' || code == 'Z') {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              if( code == 'I' || code == 'Z') {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }

  /**
   * Sums values of rows that pass the trade rule of getOUTTRADECOLLATCOUNT, without its BU
   * alternative, and the VerifyDays opendate cut-off of getTOTALDEPAFACCT.
   */
  public BigDecimal getTOTALTRADEDEPAFACCT( Map args, Map transientVar) throws Exception {
    String command = "TOTALTRADEDEPAFACCT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    String begindate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    Variable VerifyDays = new Variable( "VerifyDays");
    String params = Period.toString() + "," + TimeID.toString() + "," + VerifyDays.toString();
    struct.unify( args, new Variable[] { Period, TimeID, VerifyDays});
    if( Period.getObject() == null || TimeID.getObject() == null || VerifyDays.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + "," + VerifyDays.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();
    java.sql.Date odate = FunctionMonitor.PERIOD_OF( VerifyDays.toString(), "D", getDate());
    if( odate != null) begindate = odate.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char transtype1 = jc.transtypecode.charAt( 0);
          char transtype2 = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              // valid is reused: once the filters have passed it is replaced by the trade rule, so
              // only the trade rule decides from here on.
              valid = ( transtype1 == '1' && transtype2 <= '5')
                || ( transtype1 == '6' && transtype2 <= '2')
                || ( transtype1 == '8' && transtype2 == '2');
              if( valid) {
                String opendate = ( jc.opendate == null ? "": jc.opendate.toString());
                if( opendate.compareTo( begindate) >= 0) {
                  String transdate = jc.transdate.toString();
                  if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                    result = ( result == null ? ZERO: result).add( jc.value);
                    if( person != null) {
                      ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                      if( ! isAlwaysEvaluated())
                        person.addAccordingReference( commandWithParams, ref);
                    }
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              valid = ( transtype1 == '1' && transtype2 <= '5')
                || ( transtype1 == '6' && transtype2 <= '2')
                || ( transtype1 == '8' && transtype2 == '2');
              if( valid) {
                String opendate = ( jc.opendate == null ? "": jc.opendate.toString());
                if( opendate.compareTo( begindate) >= 0) {
                  String transdate = jc.transdate.toString();
                  if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                    result = ( result == null ? ZERO: result).add( jc.value);
                    if( person != null) {
                      ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                      if( ! isAlwaysEvaluated())
                        person.addAccordingReference( commandWithParams, ref);
                    }
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }

  /**
   * Net sum with the sign rule of getDEPOSITTRADECOUNT, adding or subtracting the row value
   * instead of one. For example, a 1-type '+' row of 500 and a 7-type '-' row of 200 give 300;
   * with only the second row the result is -200.
   */
  public BigDecimal getTOTALTRADEDEPOSIT( Map args, Map transientVar) throws Exception {
    String command = "TOTALTRADEDEPOSIT";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char transtype1 = jc.transtypecode.charAt( 0);
          char transtype2 = jc.transtypecode.charAt( 1);
          char availrule = jc.transtypecode.charAt( 2);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).add( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                  // A plain if rather than else-if, but no first character can be both 7 and one
                  // of 1, 6 or 8, so each row is applied at most once.
                  if( transtype1 == '7') {
                    if( availrule == '-') {
                      result = ( result == null ? ZERO: result).subtract( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).add( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                  if( transtype1 == '7') {
                    if( availrule == '-') {
                      result = ( result == null ? ZERO: result).subtract( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( this, command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }

  /**
   * Mirrors getTOTALTRADEDEPOSIT with the signs swapped: first character 1, 6 or 8 with '-' as the
   * third adds the value, and first character 7 with '+' subtracts it. For example, rows of 300
   * and 100 of the first kind and one 7-type '+' row of 50 give 350.
   */
  public BigDecimal getTOTALTRADEWITHDRAW( Map args, Map transientVar) throws Exception {
    String command = "TOTALTRADEWITHDRAW";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;

    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char transtype1 = jc.transtypecode.charAt( 0);
          char transtype2 = jc.transtypecode.charAt( 1);
          char availrule = jc.transtypecode.charAt( 2);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '-') {
                      result = ( result == null ? ZERO: result).add( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                  if( transtype1 == '7') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).subtract( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              String transdate = jc.transdate.toString();
              if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                if( transtype2 >= 'I') {
                  if( transtype1 == '1' || transtype1 == '6' || transtype1 == '8') {
                    if( availrule == '-') {
                      result = ( result == null ? ZERO: result).add( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                  if( transtype1 == '7') {
                    if( availrule == '+') {
                      result = ( result == null ? ZERO: result).subtract( jc.value);
                      if( person != null) {
                        ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                        if( ! isAlwaysEvaluated())
                          person.addAccordingReference( commandWithParams, ref);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }

  /**
   * Sums values of rows whose second code character is in the list from the TOTALWITHDRAW
   * property, with the default set below. It uses the same default list as getOUTCOLLATCOUNT, but
   * keyed by this command's own property and limited to rows that have a value.
   */
  public BigDecimal getTOTALWITHDRAW( Map args, Map transientVar) throws Exception {
    String command = "TOTALWITHDRAW";
    Trace.info( this, command + " args : " + args + ", person=" + ( transientVar == null ? null: transientVar.get( "person")));
    String card = null;
    card = (String) transientVar.get( "card");
    PersonalInterface person = (PersonalInterface) transientVar.get( "person");
    if( person != null) card = person.getIdentity();
    if( card == null) throw new MonitorException( "Card id not specified");
    Structure struct = StructureManager.get( command);

    if( struct == null) throw new MonitorException( command + " structure not found");
    BigDecimal result = null;
    // PARSE VARIABLE
    String startdate = "";
    Variable Period = new Variable( "Period");
    Variable TimeID = new Variable( "TimeID");
    String params = Period.toString() + "," + TimeID.toString();
    struct.unify( args, new Variable[] { Period, TimeID});
    if( Period.getObject() == null || TimeID.getObject() == null) {
      throw new MonitorException( command + "(" + params + ") null error, parameter name could not be found");
    }

    String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
    
    if( ! isAlwaysEvaluated() && person != null) {
      BigDecimal avalue = (BigDecimal) person.getAccordingWith( commandWithParams);
      if( avalue != null) {
        person.addReference( command, person.getAccordingReferences( commandWithParams));
        return( avalue);
      }
    }

    java.sql.Date date = FunctionMonitor.PERIOD_OF( Period.toString(), TimeID.toString(), getDate());
    if( date != null) startdate = date.toString();

    // PARSE FILTER
    String kyctype = (String) transientVar.get( "kyctype");
    String xchgmkt = (String) transientVar.get( "xchgmkt");
    String custtype = (String) transientVar.get( "custtype");
    ExpressionInterface exp = (ExpressionInterface) transientVar.get( "expression");
    if( exp != null) {
      Map map = exp.getFilter( command);
      if( map != null) {
        xchgmkt = (String) map.get( "xchgmkt");
        kyctype = (String) map.get( "kyctype");
        custtype = (String) map.get( "custtype");
      }
    }
    String KYCTYPES = ( getProperties() == null ? null: ( kyctype == null ? null: (String) getProperties().get( kyctype)));
    if( KYCTYPES == null) KYCTYPES = kyctype;
    String TOTALWITHDRAW = ( getProperties() == null ? null: (String) getProperties().get( command));
    if( TOTALWITHDRAW == null) TOTALWITHDRAW = "P,Q,Y";
    
    JcollatContent jc = new JcollatContent();
    BufferedReader br = getBufferedReader( card);
    if( br != null) {
      try {
        if( startdate == null) startdate = "";
        String enddate = parsePeriodDate( getDate(), TimeID.toString()).toString();
        Trace.info( this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
        card = convert( card);
        String line = null;
        
        while( ( line = br.readLine()) != null) {
          if( line.trim().length() <= 0) continue;
          jc.parse( line);
          if( ! card.equals( jc.cardid)) continue;
          
          char code = jc.transtypecode.charAt( 1);
          if( xchgmkt != null) {
            boolean valid = util.isInset( jc.xchgmkt, xchgmkt);
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              // The set test uses the second code character alone; unlike getOUTCOLLATCOUNT there
              // is no BU reference alternative.
              if( util.isInset( code + "", TOTALWITHDRAW)) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          } else {
            boolean valid = true;
            if( custtype != null && custtype.length() > 0) valid = ( valid && util.isInset( jc.custtype, custtype));
            if( KYCTYPES != null && KYCTYPES.length() > 0) valid = ( valid && util.isInset( jc.kyctype, KYCTYPES));
            if( valid && jc.value != null) {
              if( util.isInset( code + "", TOTALWITHDRAW)) {
                String transdate = jc.transdate.toString();
                if( transdate.compareTo( startdate) >= 0 && transdate.compareTo( enddate) <= 0) {
                  result = ( result == null ? ZERO: result).add( jc.value);
                  if( person != null) {
                    ReferenceInterface ref = person.addReference( command, new Reference( jc.recno, getTable(), result));
                    if( ! isAlwaysEvaluated())
                      person.addAccordingReference( commandWithParams, ref);
                  }
                }
              }
            }
          }
        }
      } finally {
        br.close();
      }
    } else {
      Trace.info( command + " Stream reader null '" + getTable() + "' : " + card);
    }
    jc.clear(); jc = null;
    // As in every function here, the result is stored for the person only when caching is on, and
    // null is stored when no row matched.
    if( ! isAlwaysEvaluated() && person != null) person.setAccordingTo( commandWithParams, result);
    return( result);
  }
  
  
}
