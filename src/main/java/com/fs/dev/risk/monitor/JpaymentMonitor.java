/*
 * Computes per-card payment and debit-note figures for risk rules from the JPAYMENT table. collect
 * queries the table, in date windows when a beginning date and a day count are set, and writes
 * each card's rows in encoded form to that card's own print stream. It also remembers which cards
 * had a row on the current date. evaluate runs the inherited execute step and then dispatches a
 * function name to one of sixteen getters. Each getter rereads the card's stream, parses every
 * line into a JpaymentContent, filters by market, customer type, KYC type, date window and
 * function-specific codes, and either totals an amount or counts rows. When a person is supplied
 * and evaluation is not forced, each total is cached on that person under the function name and
 * its Period/TimeID arguments, and a Reference is logged for every counted row.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorDiscoverInterface;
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
import java.util.List;
import java.util.Map;

/**
 * Connections, dates, properties, per-card readers and print streams, the util helper, ZERO and
 * ONE all come from the superclass chain. The table name and function list below are what tie this
 * monitor to payment journal rows.
 */
public class JpaymentMonitor extends JournalMonitor implements RecordSetInterface {

    /**
     * Used lowercased as the SQL table name in collect, and as the table recorded in every
     * Reference a getter adds to a person.
     */
    private String table = "JPAYMENT";
    /**
     * Published by getFunctions. Every name here has a matching branch in evaluate, so adding a
     * function means adding both an entry here and a dispatch branch there.
     */
    private String[] FUNCTIONS = new String[] {
        "PAYNOTATSCOUNT",
        "DNPAYAMTNOTATS",
        "PAYBYOTHER",
        "OSTDSETTLEAMT",
        "PAYAMT",
        "PAYTRADENOTATSCOUNT",
        "DNTRADEPAYAMTNOTATS",
        "PAYTRADEBYOTHER",
        "OSTDTRADESETTLEAMT",
        "PAYTRADEAMT",
        "DNVALUE",
        "DNVALUENOTATS",
        "TRADEVALUE",
        "TRADEVALUEBYOTHER",
        "VALUEBYOTHER",
        "DNTRADEVALUENOTATS"
    };

    /**
     * Passes a fixed monitor name to the superclass; main uses this form.
     */
    public JpaymentMonitor() {
        super("JpaymentMonitor");
	}

    /**
     * Calls only the implicit no-argument superclass constructor, then sets the identifier, so no
     * monitor name is passed up the way the default constructor does.
     */
    public JpaymentMonitor(String identifier) {
        setIdentifier(identifier);
	}

    /**
     * Command-line driver with three modes. "-o T" runs the stream test, "-fn" together with
     * "-cid" evaluates one function for one card, and anything else runs a full collect. Options
     * are matched case-insensitively, and each one reads the token after it as its value.
     */
    public static void main(String[] args) {
        try {
            // With no arguments at all, only the usage text is printed.
            if (args.length > 0) {
                String option = null;
                String fnname = null;
                String card = null;
                String xchgmkt = null;
                // Defaults give a ten-unit period measured in days ("D") unless -pr or -tm change
                // them.
                String period = "10";
                String timing = "D";

                // arg becomes the args map handed to evaluate, where unify binds Period and TimeID
                // from it; prop becomes the monitor's properties, which supply code lists such as
                // PAYTYPE or BOCP.
                Map arg = new HashMap();
                arg.put("Period", period);
                arg.put("TimeID", timing);

                Map prop = new HashMap();

                JpaymentMonitor jm = new JpaymentMonitor();
                // Inherited options such as -date and the section names are read first, so the
                // getters below see them before connections are chosen.
                jm.readArguments(args);

                int size = args.length;

                for (int i = 0; i < size; i++) {
                  String para = args[i];
                  // "-pp KEY=VALUE" sets one monitor property. Repeating the option adds more
                  // properties, and a repeated key keeps the last value.
                  if ( para.equalsIgnoreCase("-pp")) {
                      if (args.length > (i + 1)) {
                          String paramName = args[i + 1];
                          // idx must be greater than zero, so a token with no '=' or with an empty
                          // key such as "=x" is ignored.
                          int idx = paramName.indexOf("=");
                          if (idx > 0) {
                              String name = paramName.substring(0, idx);
                              String value = paramName.substring(idx + 1);
                              prop.put(name, value);
                          }
                      }
                  } else if ( para.equalsIgnoreCase("-pr")) {
                      if (args.length > (i + 1)) {
                          String paramName = args[i + 1];
                          int idx = paramName.indexOf("=");
                          if (idx > 0) {
                              String name = paramName.substring(0, idx);
                              String value = paramName.substring(idx + 1);
                              arg.put(name, value);
                          } else {
                              period = paramName;
                              arg.put("Period", period);
                          }
                      }
                  } else if ( para.equalsIgnoreCase("-o")) {
                      if (args.length > (i + 1)) {
                        option = args[i + 1];
                      }
                  } else if ( para.equalsIgnoreCase("-fn")) {
                      if (args.length > (i + 1)) {
                        fnname = args[i + 1];
                      }
                  } else if ( para.equalsIgnoreCase("-cid")) {
                      if (args.length > (i + 1)) {
                        card = args[i + 1];
                      }
                  } else if ( para.equalsIgnoreCase("-mkt")) {
                      if (args.length > (i + 1)) {
                        xchgmkt = args[i + 1];
                      }
                  } else if ( para.equalsIgnoreCase("-pr")) {
                      if (args.length > (i + 1)) {
                        period = args[i + 1];
                        arg.put("Period", period);
                      }
                  } else if ( para.equalsIgnoreCase("-tm")) {
                      if (args.length > (i + 1)) {
                        timing = args[i + 1];
                        arg.put("TimeID", timing);
                      }
                  }
                }

                Connection conn1 = null;
                Connection conn2 = null;
                Connection conn3 = null;

                // The private connection comes from the named section when one was given, and
                // otherwise from the monitor's own private connection.
                if (jm.getSection() != null) {
                    conn1 = getNewConnection(jm.getSection());
                } else {
                    conn1 = jm.getPrivateConnection();
                }

                // The center and global connections are optional; when their sections are absent
                // they stay null and fall back to conn1 below.
                if (jm.getCenterSection() != null) {
                    conn2 = getNewConnection(jm.getCenterSection());
                }

                if (jm.getGlobalSection() != null) {
                    conn3 = getNewConnection(jm.getGlobalSection());
                }

                // All work needs the private connection; without it only a message is logged.
                if (conn1 != null) {
                    jm.setCardid(card);
                    jm.setProperties(prop);
                    jm.setConnection(conn1);
                    // Falling back to conn1 means a single database can serve all three roles.
                    jm.setCenterConnection(conn2 == null ? conn1 : conn2);
                    jm.setGlobalConnection(conn3 == null ? conn1 : conn3);

                    // The dates are parsed before any mode runs, because collect and every getter
                    // read getDate and getBeginning.
                    jm.parsingDates();

                    if ("T".equalsIgnoreCase(option)) {
                        jm.test(conn1);
                    } else {
                        if (fnname != null && card != null) {
                            // The RiskMonitor is prepared in obtain, reading, building order
                            // before evaluate runs. The getters that compare cheque owners look up
                            // TcustpsnMonitor through it.
                            RiskMonitor monitor = new RiskMonitor();
                            monitor.obtain(jm);
                            monitor.reading();
                            monitor.building();

                            RiskPerson person = new RiskPerson(card);
                            Function fn = new Function(fnname);
                            // Only "person", "xchgmkt" and "RiskMonitor" are read by the getters.
                            // The person's identity takes the place of a "card" entry.
                            Map transientVar = new HashMap();
                            transientVar.put("properties", monitor.getProperties());
                            transientVar.put("person", person);
                            transientVar.put("xchgmkt", xchgmkt);
                            transientVar.put("RiskMonitor", monitor);

                            // A null result means no row qualified or the card had no stream; it
                            // does not mean zero.
                            Object result = jm.evaluate(fn, arg, transientVar);

                            Trace.info("evaluate result = " + result);
                            // Logs every Reference the getter attached to the person, one per
                            // counted row, each carrying the running total at that point.
                            Trace.info(person.getReferences());
                        } else {
                            // Null center and global connections are replaced by conn1 here as
                            // well. The null transient map is only logged by collect.
                            jm.collect(conn1, conn2 == null ? conn1 : conn2, conn3 == null ? conn1 : conn3, null);
                            Trace.info("Total records : " + (jm.getRecords() == null ? 0 : jm.getRecords().size()));
                        }
                    }
                } else {
                    Trace.info("Connection is undefined");
                }
            } else {
                usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // SQLException is caught first so that the vendor error code is printed along with the
            // trace.
            System.out.println("ERROR CODE : " + ex.getErrorCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints the inherited option list followed by the options this class parses itself.
     */
    public static void usage() {
        usage(JpaymentMonitor.class);
        System.out.println("\t-date\tdate in format yyyy-MM-dd");
        System.out.println("\t-pp\tproperty (key=value)");
        System.out.println("\t-fn\tfunction name");
        System.out.println("\t-cid\tcard id");
        System.out.println("\t-mkt\tmarketing");
        System.out.println("\t-pr\tperiod");
        System.out.println("\t-tm\ttiming id (D=Date, M=Month, Y=Year)");

    }

    /**
     * Diagnostic pass: for each card in the card table, it dumps every line of that card's stream
     * and logs the lines whose parsed card id matches. It computes nothing.
     */
    private void test(Connection connection) throws Exception {
        BufferedReader br = null;
        KnSQL sql = new KnSQL();
        sql.append("select cardid from card");
        // Every card row is visited, including cards that have no stream.
        ResultSet rs = sql.executeQuery(connection);
        while(rs.next()) {
            String key = rs.getString("cardid");

            JpaymentContent jc = new JpaymentContent();

            // Cards without a stream are skipped before their key is converted.
            br = getBufferedReader(key);
            if (br == null) {
                continue;
            }

            // The stream is looked up with the raw card id, but the comparison below uses the
            // converted form, matching how the getters compare cheque rows after convert.
            key = BeanUtility.unicodeToNative(key);

            String line = br.readLine();

            while (line != null) {
                Trace.debug(this, line);
                // One JpaymentContent is reused for the whole stream; parse overwrites its fields
                // for each line.
                jc.parse(line);
                Trace.debug(this, jc.toString());
                Trace.debug(this, "key = " + key + " card = " + jc.cardid + " equals = " + key.equals(jc.cardid));
                if (key.equals(jc.cardid)) {
                    Trace.debug(this, "found : " + jc.toString());
                }

                line = br.readLine();
            }
            br.close();
        }
        // Closes only the card query; each per-card reader was already closed after its loop.
        close(rs);
    }

    /**
     * Rebuilds the per-card streams that every getter later reads, and returns the ids of cards
     * with a row on the current date. With a beginning date and a positive day count, the range is
     * fetched in consecutive windows; otherwise it runs as one query from the optional beginning
     * up to the current date. In both modes rows arrive ordered by card, so each card's stream is
     * opened once per run of that card's rows.
     */
    public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar)
        throws Exception {
        Trace.info(this, this + " transient : " + transientVar);
        Trace.info(this, "begin = " + getBeginning() + ", end = " + getDate() + ", days = " + getDays());
        // records is inherited state shared with getRecords; it is cleared on every call, so it
        // holds only the latest collect.
        if (records == null) {
            records = new Hashtable();
        }
        records.clear();

        // With no current date, curdate is empty and no row can match it, so records stays empty.
        String curdate = getDate() == null ? "" : getDate().toString();
        PrintStream ps = null;
        // Starting from an empty string makes the first fetched row open a stream, as long as its
        // card id is not empty.
        String card = "";
        // Windowed mode. For example, with days 10 and a current date 25 days after beginning, the
        // queries cover days 0–10, 11–21 and 22–25, the last one clamped to the current date.
        if (getBeginning() != null && getDays() > 0) {
            Date adate = getBeginning();
            // The first window's end is beginning plus the day count, pulled back to the current
            // date when it would pass it.
            Date bdate = util.plusDate(adate, getDays());
            int validEnd = util.compareDate(bdate, getDate());
            if (validEnd >= 0) {
                bdate = getDate();
                validEnd = 0;
            }
            // validStart is recomputed for the next window after each query; this first value is
            // not tested.
            int validStart = util.compareDate(adate, getDate());

            // A single KnSQL, built with this monitor, is cleared and rebuilt for every window.
            KnSQL sql = new KnSQL(this);

            while (true) {
                // The Date values are rewrapped as java.sql.Date so the bound parameters carry SQL
                // date types in every window.
                adate = new java.sql.Date(adate.getTime());
                bdate = new java.sql.Date(bdate.getTime());

                sql.clear();
                sql.append("select cardid,xchgmkt,transdate,recno,paytype,payvalue,dnvalue,cheqowner,kyctype,dnreferno,custtype,transtype ");
                sql.append("from " + getTable().toLowerCase() + " ");
                sql.append("where transdate >= ?beginning ");
                sql.setParameter("beginning", adate);
                sql.append("and transdate <= ?transdate ");
                // A card set through -cid or setCardid limits both the SQL and the streams written
                // to that one card.
                if (getCardid() != null) {
                    sql.append("and cardid = ?cardid ");
                    sql.setParameter("cardid", getCardid());
                }
                // Ordering by card keeps each card's rows together. The stream-switching test
                // below depends on that, since it opens a new stream whenever the card id changes.
                sql.append("order by cardid,xchgmkt,transdate");

                sql.setParameter("transdate", bdate);

                ResultSet rs = sql.executeQuery(privateConnection);

                // One content object is cleared and refilled for each result row.
                JpaymentContent jc = new JpaymentContent();

                while(rs.next()) {
                    jc.clear();

                    jc.fetchResult(rs);

                    // Cards with at least one row dated exactly the current date are recorded.
                    // Hashtable keeps one entry per card, and it would throw on a null card id.
                    if (curdate.equals(jc.transdate.toString())) {
                        records.put(jc.cardid, jc.cardid);
                    }

                    // A new card id closes the previous stream and opens that card's stream.
                    // `card` survives across windows, so a card whose rows end one window and
                    // start the next keeps writing to the same open stream.
                    if (!card.equals(jc.cardid)) {
                        if (ps != null) {
                            ps.close();
                        }

                        ps = getPrintStream(jc.cardid);
                    }
                    // Each row becomes one encoded line. The getters later parse these lines back
                    // with JpaymentContent.parse.
                    ps.println(jc.toEncodeString());

                    card = jc.cardid;
                }

                close(rs);

                // The next window starts the day after the previous end and spans the day count
                // again, clamped to the current date. In the example, after days 22–25 the next
                // start is day 26.
                adate = util.plusDate(bdate, 1);
                bdate = util.plusDate(adate, getDays());
                validEnd = util.compareDate(bdate, getDate());
                if (validEnd > 0) {
                    bdate = getDate();
                    validEnd = 0;
                }
                validStart = util.compareDate(adate, getDate());
                // Looping ends once the next window's start lies after the current date. In the
                // example that is day 26, so exactly three queries run, and the stream still open
                // is closed first.
                if (validEnd > 0 || validStart > 0) {
                    if (ps != null) {
                        ps.close();
                    }
                    break;
                }
            }
        } else {
            // Single-query mode: the beginning bound is optional, so the first condition uses
            // "where" and any later condition switches to "and".
            String filter = "where";

            KnSQL sql = new KnSQL(this);
            sql.append("select cardid,xchgmkt,transdate,recno,paytype,payvalue,dnvalue,cheqowner,kyctype,dnreferno,custtype,transtype ");
            sql.append("from " + getTable().toLowerCase() + " ");
            if (getBeginning() != null) {
                sql.append(filter + " transdate >= ?beginning ");
                sql.setParameter("beginning", getBeginning());

                filter = "and";
            }
            // The upper bound is always the current date, inclusive.
            sql.append(filter + " transdate <= ?transdate ");
            if (getCardid() != null) {
                sql.append("and cardid = ?cardid ");
                sql.setParameter("cardid", getCardid());
            }
            sql.append("order by cardid,xchgmkt,transdate");
            sql.setParameter("transdate", getDate());
            // Rows are read, recorded and streamed exactly as in windowed mode.
            ResultSet rs = sql.executeQuery(privateConnection);

            JpaymentContent jc = new JpaymentContent();

            while(rs.next()) {
                jc.clear();

                jc.fetchResult(rs);

                if (curdate.equals(jc.transdate.toString())) {
                    records.put(jc.cardid, jc.cardid);
                }

                if (!card.equals(jc.cardid)) {
                    if (ps != null) {
                        ps.close();
                    }

                    ps = getPrintStream(jc.cardid);
                }
                ps.println(jc.toEncodeString());

                card = jc.cardid;
            }
            // ps stays null when the query returns no rows, so this guard avoids closing nothing.
            if (ps != null) {
                ps.close();
            }
            close(rs);
        }

        // The key set is a live view of records, so it empties when the next collect clears the
        // table.
        return records.keySet();
    }

    /**
     * Entry point for rule expressions. Synchronized, so one call at a time per monitor runs
     * against the shared connections, dates and streams. It first runs the inherited execute with
     * the current connections, then calls the getter whose name matches the function name,
     * ignoring case. args carries Period and TimeID; transientVar carries the person, filters and
     * the RiskMonitor.
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar)
        throws Exception {

        // Runs on every evaluate call, before any cached per-person value is consulted.
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

        if ("PAYNOTATSCOUNT".equalsIgnoreCase(function.getName())) {
            return getPAYNOTATSCOUNT(args, transientVar);
        } else if ("DNPAYAMTNOTATS".equalsIgnoreCase(function.getName())) {
            return getDNPAYAMTNOTATS(args, transientVar);
        } else if ("PAYBYOTHER".equalsIgnoreCase(function.getName())) {
            return getPAYBYOTHER(args, transientVar);
        } else if ("OSTDSETTLEAMT".equalsIgnoreCase(function.getName())) {
            return getOSTDSETTLEAMT(args, transientVar);
        } else if ("PAYAMT".equalsIgnoreCase(function.getName())) {
            return getPAYAMT(args, transientVar);
        } else if ("PAYTRADENOTATSCOUNT".equalsIgnoreCase(function.getName())) {
            return getPAYTRADENOTATSCOUNT(args, transientVar);
        } else if ("DNTRADEPAYAMTNOTATS".equalsIgnoreCase(function.getName())) {
            return getDNTRADEPAYAMTNOTATS(args, transientVar);
        } else if ("PAYTRADEBYOTHER".equalsIgnoreCase(function.getName())) {
            return getPAYTRADEBYOTHER(args, transientVar);
        } else if ("OSTDTRADESETTLEAMT".equalsIgnoreCase(function.getName())) {
            return getOSTDTRADESETTLEAMT(args, transientVar);
        } else if ("PAYTRADEAMT".equalsIgnoreCase(function.getName())) {
            return getPAYTRADEAMT(args, transientVar);
        } else if ("DNVALUE".equalsIgnoreCase(function.getName())) {
            return getDNVALUE(args, transientVar);
        } else if ("DNVALUENOTATS".equalsIgnoreCase(function.getName())) {
            return getDNVALUENOTATS(args, transientVar);
        } else if ("DNTRADEVALUENOTATS".equalsIgnoreCase(function.getName())) {
            return getDNTRADEVALUENOTATS(args, transientVar);
        } else if ("TRADEVALUE".equalsIgnoreCase(function.getName())) {
            return getTRADEVALUE(args, transientVar);
        } else if ("TRADEVALUEBYOTHER".equalsIgnoreCase(function.getName())) {
            return getTRADEVALUEBYOTHER(args, transientVar);
        } else if ("VALUEBYOTHER".equalsIgnoreCase(function.getName())) {
            return getVALUEBYOTHER(args, transientVar);
        } else {
            // A name outside the sixteen branches raises a MonitorException naming both the
            // function and this monitor.
            throw new MonitorException(function.getName() + " function not supported on " + getName());
        }
    }

    /**
     * Appends this class's revision keyword to the inherited version text.
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + JpaymentMonitor.class + "=$Revision$\n";
	}

    /**
     * Sums payvalue over the card's rows in the period whose dnreferno starts with a code in
     * DNREFTYPES and whose paytype is not in the DNPAYAMTNOTATS list. Example with the defaults
     * "DN" and "02": a DN0001 row paying 300 with paytype 01 counts, while a DN0002 row paying 200
     * with paytype 02 is skipped, giving 300. Returns null rather than zero when nothing
     * qualifies.
     */
    public BigDecimal getDNPAYAMTNOTATS(Map args, Map transientVar)
        throws Exception {
        // transientVar is null-guarded only in this log; the next lookup needs a non-null map.
        Trace.info(this, "DNPAYAMTNOTATS args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // A "card" entry is only a fallback; a person in the map overrides it with its own
        // identity.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        // Without any card identity there is no stream to read, so the call fails before any work.
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure registered under the function name defines how Period and TimeID are bound
        // from args, and it must exist.
        Structure struct = StructureManager.get("DNPAYAMTNOTATS");
        if (struct == null) {
            throw new MonitorException("DNPAYAMTNOTATS structure not found");
        }

        // result stays null until the first qualifying row, so callers can tell "no rows" from a
        // zero total.
        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        // params is captured before unify runs and is used only in the error message at the end.
        String params = Period.toString() + "," + TimeID.toString();

		// unify fills the Period and TimeID variables from args. In main they come from "Period"
		// and "TimeID", defaulting to 10 and D.
		struct.unify(args, new Variable[] { Period, TimeID });

        // Both parameters must be bound; otherwise the final branch throws.
        if (Period.getObject() != null && TimeID.getObject() != null) {
            // The cache key joins the function name and both bound parameters, so different
            // periods for the same function are cached apart.
            String commandWithParams = "DNPAYAMTNOTATS(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached non-null total for this key is returned at once, and its stored references
            // are re-added so the person's trail still lists the contributing rows.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("DNPAYAMTNOTATS", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // PERIOD_OF gives the first date of the period ending at the current date. A null
            // start leaves startdate empty, and every row date compares at or after an empty
            // string, so the window then has no lower bound.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            // Market, KYC type and customer type start from the transient map; any of them may be
            // null, which disables that filter.
            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // A function-specific filter from the expression replaces all three values at once,
            // including with nulls for keys the filter map lacks.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("DNPAYAMTNOTATS");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // A property named after the KYC type value expands it into a list. For example, a
            // property K=1,2 with kyctype K admits rows of KYC type 1 or 2. Without such a
            // property the raw value is used.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Paytypes listed here are excluded from the sum; the default excludes "02" only.
            String DNPAYAMTNOTATS = getProperties() == null ? null : (String)getProperties().get("DNPAYAMTNOTATS");
            if (DNPAYAMTNOTATS == null) {
                DNPAYAMTNOTATS = "02";
            }

            JpaymentContent jc = new JpaymentContent();

            // The stream is looked up with the identity as given; the comparison further down uses
            // the converted form.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                // The try/finally closes the reader even when a line fails to parse.
                try {
                    // Only rows whose reference prefix is in this list count; the default is "DN".
                    String DNREFTYPES = getProperties() == null ? null : (String)getProperties().get("DNREFTYPES");
                    if (DNREFTYPES == null) {
                        DNREFTYPES = "DN";
                    }

                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive upper date is derived from the current date and TimeID by the
                    // inherited parsePeriodDate.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "DNPAYAMTNOTATS, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // Converted after the stream is opened, so it matches the card ids produced by
                    // parse.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        // Blank lines are skipped before parsing.
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        // Parsing overwrites every field of the one shared content object.
                        jc.parse(line);

                        // The stream may contain lines for other ids; only exact matches are
                        // examined.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // When a market list is given, it must contain the row's market.
                            // Otherwise the else branch applies the same checks without any market
                            // test.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                // An empty customer-type list counts as no filter, the same as
                                // null.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // The reference type is the first two characters of dnreferno
                                    // only when it is longer than two. For example "DN0001" gives
                                    // "DN", while "DN" alone gives an empty type.
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // Rows with a null payvalue are skipped here instead of being
                                    // added as zero.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.payvalue != null && !util.isInset(jc.paytype, DNPAYAMTNOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        // java.sql.Date prints as yyyy-mm-dd, so string order
                                        // matches date order. Both ends are inclusive: a row dated
                                        // on the end date counts, one a day later does not.
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The running total starts from ZERO on the first
                                            // qualifying row.
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                // The Reference stores the running total, not the
                                                // row's own value. Rows of 300 then 100 log
                                                // references holding 300 and 400.
                                                ReferenceInterface ref = person.addReference("DNPAYAMTNOTATS", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                    // References are also kept under the cache key, so a
                                                    // cached hit can re-add them later.
                                                    person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch repeats the customer-type and KYC checks
                                // and the same DN prefix, payvalue, paytype and date tests.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    if (util.isInset(reftype, DNREFTYPES) && jc.payvalue != null && !util.isInset(jc.paytype, DNPAYAMTNOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("DNPAYAMTNOTATS", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // Closing the reader here leaves the stream free for the next getter that
                    // reads this card.
                    br.close();
                }
            } else {
                // A missing stream, for example a card collect never wrote, skips the loop, so
                // null is returned and cached.
                Trace.info(this, "DNPAYAMTNOTATS Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // A null total is stored too. The cache lookup above treats null as a miss, so a card
            // with no qualifying rows is recomputed on each call.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            // Reached when unify left Period or TimeID unbound.
            throw new MonitorException("DNPAYAMTNOTATS(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Like DNPAYAMTNOTATS but limited to trade transtypes. The exclusion list comes from the
     * DNTRADEPAYAMTNOTATS property (default "02").
     */
    public BigDecimal getDNTRADEPAYAMTNOTATS(Map args, Map transientVar)
        throws Exception {
        // Flow matches getDNPAYAMTNOTATS: identity, structure, unify, cache, period, filters, then
        // a pass over the card's stream. The extra gate is on the first two characters of
        // transtype.
        Trace.info(this, "DNTRADEPAYAMTNOTATS args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        String card = (String)transientVar.get("card");

        // As in every getter, the person's identity wins over a "card" entry.
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // A structure named DNTRADEPAYAMTNOTATS must be registered, or the call fails before
        // reading.
        Structure struct = StructureManager.get("DNTRADEPAYAMTNOTATS");
        if (struct == null) {
            throw new MonitorException("DNTRADEPAYAMTNOTATS structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID from args; the cache key below uses both.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "DNTRADEPAYAMTNOTATS(" + Period.toString() + "," + TimeID.toString() + ")";

            // Only a non-null cached total short-circuits the stream pass.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("DNTRADEPAYAMTNOTATS", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // A null period start means no lower date bound.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter named for this function replaces market, KYC and customer type
            // together.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("DNTRADEPAYAMTNOTATS");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC type may name a property that lists several KYC codes.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            String DNTRADEPAYAMTNOTATS = getProperties() == null ? null : (String)getProperties().get("DNTRADEPAYAMTNOTATS");
            if (DNTRADEPAYAMTNOTATS == null) {
                DNTRADEPAYAMTNOTATS = "02";
            }

            JpaymentContent jc = new JpaymentContent();

            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    // Only reference prefixes in DNREFTYPES, default "DN", contribute.
                    String DNREFTYPES = getProperties() == null ? null : (String)getProperties().get("DNREFTYPES");
                    if (DNREFTYPES == null) {
                        DNREFTYPES = "DN";
                    }

                    if (startdate == null) {
                        startdate = "";
                    }

                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "DNTRADEPAYAMTNOTATS, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted identity is compared with each parsed card id.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // These reads need transtype to hold at least two characters; a
                            // shorter value throws StringIndexOutOfBoundsException for the whole
                            // call.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // Trade rows are transtypes 10–15, 60–62 and 82 as character
                                // pairs. For example "13" and "61" pass, while "16", "63" and "81"
                                // do not.
                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // With the default exclusion "02", a DN-prefixed trade row
                                    // paying by paytype 02 is left out.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.payvalue != null && !util.isInset(jc.paytype, DNTRADEPAYAMTNOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The payvalue of each qualifying trade row is added
                                            // to the running total.
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                // Each counted row's Reference carries the total so
                                                // far.
                                                ReferenceInterface ref = person.addReference("DNTRADEPAYAMTNOTATS", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                    person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without a market list, the customer type, KYC type and trade
                                // transtype still apply.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // The same DN prefix, payvalue and paytype tests as the market
                                    // branch.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.payvalue != null && !util.isInset(jc.paytype, DNTRADEPAYAMTNOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("DNTRADEPAYAMTNOTATS", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed whether or not a line threw during parsing.
                    br.close();
                }
            } else {
                Trace.info(this, "DNTRADEPAYAMTNOTATS Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total, null when no trade row qualified, is cached for this Period and TimeID.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("DNTRADEPAYAMTNOTATS(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums dnvalue, not payvalue, over the card's trade rows in the period whose reference prefix
     * is in DNREFTYPES and whose paytype is not in the DNTRADEVALUENOTATS list, default "02".
     * Example: trade rows with dnvalue 500 (paytype 01) and 700 (paytype 02) give 500.
     */
    public BigDecimal getDNTRADEVALUENOTATS(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "DNTRADEVALUENOTATS args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The card from the map is replaced by the person's identity when a person is present.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("DNTRADEVALUENOTATS");
        if (struct == null) {
            throw new MonitorException("DNTRADEVALUENOTATS structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		struct.unify(args, new Variable[] { Period, TimeID });

        // Both Period and TimeID must bind, or the final branch throws.
        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "DNTRADEVALUENOTATS(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached non-null value returns early, re-adding its stored references.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("DNTRADEVALUENOTATS", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // An empty startdate leaves the window open at the start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // The expression filter for this function overrides all three transient filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("DNTRADEVALUENOTATS");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // The exclusion list has its own property key, separate from the payment variants.
            String DNTRADEVALUENOTATS = getProperties() == null ? null : (String)getProperties().get("DNTRADEVALUENOTATS");
            if (DNTRADEVALUENOTATS == null) {
                DNTRADEVALUENOTATS = "02";
            }

            JpaymentContent jc = new JpaymentContent();

            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    // Reference prefixes default to "DN", as in the other NOTATS getters.
                    String DNREFTYPES = getProperties() == null ? null : (String)getProperties().get("DNREFTYPES");
                    if (DNREFTYPES == null) {
                        DNREFTYPES = "DN";
                    }

                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end date is derived from the current date and TimeID.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "DNTRADEVALUENOTATS, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // Matching uses the converted card id; the stream was opened with the raw one.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // transtype must be at least two characters long for these reads.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // Only trade transtypes 10–15, 60–62 and 82 pass this test.
                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // Rows with a null dnvalue are skipped, whatever their
                                    // payvalue.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.dnvalue != null && !util.isInset(jc.paytype, DNTRADEVALUENOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The debit-note value is added here, which is what
                                            // separates this getter from getDNTRADEPAYAMTNOTATS.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                // The Reference records the running total after this
                                                // row.
                                                ReferenceInterface ref = person.addReference("DNTRADEVALUENOTATS", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                    person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch keeps every other test.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // The same prefix, dnvalue and paytype checks without the
                                    // market test.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.dnvalue != null && !util.isInset(jc.paytype, DNTRADEVALUENOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("DNTRADEVALUENOTATS", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is always closed before the result is cached.
                    br.close();
                }
            } else {
                Trace.info(this, "DNTRADEVALUENOTATS Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // Caching is skipped when evaluation is forced or no person was given.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("DNTRADEVALUENOTATS(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums dnvalue over every row of the card in the period that passes the market, customer and
     * KYC filters. There is no reference-prefix, paytype or transtype test. Example: rows of 400
     * and 250 inside the window give 650, and a row dated after the end date is ignored.
     */
    public BigDecimal getDNVALUE(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "DNVALUE args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides any "card" entry.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The function name must have a registered structure for unify.
        Structure struct = StructureManager.get("DNVALUE");
        if (struct == null) {
            throw new MonitorException("DNVALUE structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Period and TimeID come from args through the structure.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "DNVALUE(" + Period.toString() + "," + TimeID.toString() + ")";

            // Repeated calls with the same Period and TimeID reuse the cached non-null total.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("DNVALUE", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // Without a period start, every row up to the end date counts.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter replaces all three filters, nulls included.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("DNVALUE");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // A KYC type value may be expanded through a same-named property.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // No properties are needed here beyond the KYC expansion, so the stream is opened
            // straight away.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end comes from parsePeriodDate.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "DNVALUE, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id is compared with each parsed line.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Lines for other cards are ignored.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // A market list restricts rows to the listed markets; the else branch
                            // omits that test.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // Only rows with a debit-note value contribute.
                                    if (jc.dnvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        // String comparison works because both dates print in
                                        // yyyy-mm-dd form.
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                // The running total is stored in each Reference.
                                                ReferenceInterface ref = person.addReference("DNVALUE", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no market list, only customer and KYC type filter the rows.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (jc.dnvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // Same accumulation as the market branch.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("DNVALUE", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // Closing in finally keeps the card's stream from staying open after an error.
                    br.close();
                }
            } else {
                Trace.info(this, "DNVALUE Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // A null total is cached too, but lookups treat it as a miss.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("DNVALUE(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums dnvalue over rows whose reference prefix is in DNREFTYPES and whose paytype is not in
     * the DNVALUENOTATS list, default "02", with no transtype restriction. Example: DN-prefixed
     * rows with dnvalue 800 (paytype 01) and 200 (paytype 02) give 800.
     */
    public BigDecimal getDNVALUENOTATS(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "DNVALUENOTATS args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The identity comes from the person when present, otherwise from "card".
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must exist under this function's name.
        Structure struct = StructureManager.get("DNVALUENOTATS");
        if (struct == null) {
            throw new MonitorException("DNVALUENOTATS structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID before the cache key is built.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "DNVALUENOTATS(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached total, with its references, is reused when present.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("DNVALUENOTATS", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // No period start means no lower bound.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter replaces market, KYC and customer type together.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("DNVALUENOTATS");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC value is expanded through properties when possible.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // This getter's own exclusion list.
            String DNVALUENOTATS = getProperties() == null ? null : (String)getProperties().get("DNVALUENOTATS");
            if (DNVALUENOTATS == null) {
                DNVALUENOTATS = "02";
            }

            JpaymentContent jc = new JpaymentContent();

            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    // Only "DN"-prefixed references by default.
                    String DNREFTYPES = getProperties() == null ? null : (String)getProperties().get("DNREFTYPES");
                    if (DNREFTYPES == null) {
                        DNREFTYPES = "DN";
                    }

                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end date for the window.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "DNVALUENOTATS, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // Matching is done against the converted id.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Only this card's lines are examined.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // The market branch; the else branch applies the rest without it.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // The prefix is taken only from dnreferno values longer than
                                    // two characters.
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // A null dnvalue or an excluded paytype drops the row.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.dnvalue != null && !util.isInset(jc.paytype, DNVALUENOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The debit-note value is added to the running total.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                // Each Reference holds the total after its row.
                                                ReferenceInterface ref = person.addReference("DNVALUENOTATS", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The same checks without the market filter.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    String reftype = jc.dnreferno.length() > 2 ? jc.dnreferno.substring(0, 2) : "";
                                    // Same prefix, value and paytype tests.
                                    if (util.isInset(reftype, DNREFTYPES) && jc.dnvalue != null && !util.isInset(jc.paytype, DNVALUENOTATS)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("DNVALUENOTATS", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in every case.
                    br.close();
                }
            } else {
                Trace.info(this, "DNVALUENOTATS Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The result is cached under this function and its parameters.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("DNVALUENOTATS(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes an element changes it for
     * every later call.
     */
    public String[] getFunctions() {
		return FUNCTIONS;
	}

    /**
     * Sums dnvalue minus payvalue over the card's rows in the period, treating a null payvalue as
     * zero and skipping rows without a dnvalue. Example: rows 1000/400 and 500/null contribute 600
     * and 500, giving 1100; a row where payvalue exceeds dnvalue lowers the total.
     */
    public BigDecimal getOSTDSETTLEAMT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "OSTDSETTLEAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // A person in the map replaces this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("OSTDSETTLEAMT");
        if (struct == null) {
            throw new MonitorException("OSTDSETTLEAMT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Period and TimeID are bound from args.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "OSTDSETTLEAMT(" + Period.toString() + "," + TimeID.toString() + ")";

            // An earlier non-null total for the same key is reused.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("OSTDSETTLEAMT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start, or no lower bound when null.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("OSTDSETTLEAMT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC type can expand to a list through properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // No paytype or reference lists apply to this getter.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "OSTDSETTLEAMT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id is used for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Lines of other cards are skipped.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // The market filter applies only in this branch.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // The dnvalue is required, because the outstanding amount is
                                    // computed from it.
                                    if (jc.dnvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The outstanding part of each row is its dnvalue less
                                            // whatever was paid.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue.subtract(jc.payvalue == null ? ZERO : jc.payvalue));

                                            if (person != null) {
                                                // The Reference holds the running outstanding total.
                                                ReferenceInterface ref = person.addReference("OSTDSETTLEAMT", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch computes the same difference.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (jc.dnvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // Identical accumulation without the market test.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue.subtract(jc.payvalue == null ? ZERO : jc.payvalue));

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("OSTDSETTLEAMT", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in all cases.
                    br.close();
                }
            } else {
                Trace.info(this, "OSTDSETTLEAMT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The outstanding total is cached per Period and TimeID.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("OSTDSETTLEAMT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Like getOSTDSETTLEAMT, this sums dnvalue minus payvalue (null payvalue as zero), but only
     * for trade transtypes 10–15, 60–62 and 82. Example: a "12" row of 900/300 adds 600, while an
     * "81" row is ignored.
     */
    public BigDecimal getOSTDTRADESETTLEAMT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "OSTDTRADESETTLEAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity takes precedence.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("OSTDTRADESETTLEAMT");
        if (struct == null) {
            throw new MonitorException("OSTDTRADESETTLEAMT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds the two period parameters.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "OSTDTRADESETTLEAMT(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached value short-circuits the pass.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("OSTDTRADESETTLEAMT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start, open when null.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter replaces the transient filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("OSTDTRADESETTLEAMT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC list is expanded through properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream, opened with the raw id.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "OSTDTRADESETTLEAMT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id is used for comparison.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // A transtype shorter than two characters makes these reads throw.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // The dnvalue must be present and the transtype must be a trade
                                // pair.
                                if (valid &&
                                    (jc.dnvalue != null) &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // Each qualifying row adds its unpaid remainder.
                                        result = (result == null ? ZERO : result).add(jc.dnvalue.subtract(jc.payvalue == null ? ZERO : jc.payvalue));

                                        if (person != null) {
                                            // The running total is logged per row.
                                            ReferenceInterface ref = person.addReference("OSTDTRADESETTLEAMT", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                                person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The same tests without a market restriction.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid &&
                                    (jc.dnvalue != null) &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // The same remainder is added in the no-market branch.
                                        result = (result == null ? ZERO : result).add(jc.dnvalue.subtract(jc.payvalue == null ? ZERO : jc.payvalue));

                                        if (person != null) {
                                            ReferenceInterface ref = person.addReference("OSTDTRADESETTLEAMT", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                                person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "OSTDTRADESETTLEAMT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached for this key unless evaluation is forced.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("OSTDTRADESETTLEAMT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums payvalue over every row of the card in the period that passes the market, customer and
     * KYC filters, with no paytype, reference or transtype test. Example: payments of 120 and 80
     * give 200.
     */
    public BigDecimal getPAYAMT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The card is overridden by the person's identity.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYAMT");
        if (struct == null) {
            throw new MonitorException("PAYAMT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Period and TimeID are bound from args.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYAMT(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached total is returned when present.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYAMT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // A null start opens the window at the beginning.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYAMT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC type may expand via properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end of the period.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYAMT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The id used for matching lines.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Lines for other cards are skipped.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // A market list applies only in this branch.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // Rows without a payment amount are skipped.
                                    if (jc.payvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The payment is added to the running total.
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                // Each Reference holds the total after its row.
                                                ReferenceInterface ref = person.addReference("PAYAMT", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch sums the same way.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (jc.payvalue != null) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // Same accumulation without the market test.
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("PAYAMT", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in every case.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYAMT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The result is cached per key.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYAMT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums payvalue over rows whose paytype is in PAYTYPE (default "06") and whose cheqowner does
     * not match the converted first name plus surname of any of the card's persons with a
     * persontype in BOCP (default "B,C"). When no TcustpsnMonitor is reachable, or it lists nobody
     * for the card, every such row counts.
     */
    public BigDecimal getPAYBYOTHER(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYBYOTHER args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity replaces this card id when present.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYBYOTHER");
        if (struct == null) {
            throw new MonitorException("PAYBYOTHER structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYBYOTHER(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached total skips the name matching entirely.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYBYOTHER", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start, or no lower bound.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // The expression filter replaces all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYBYOTHER");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC value is expanded through properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Person types whose names count as the card's own; the default is B and C.
            String BOCP = getProperties() == null ? null : (String)getProperties().get("BOCP");
            if (BOCP == null) {
                BOCP = "B,C";
            }

            // Only these paytypes are checked against owner names; the default is "06".
            String PAYTYPE = getProperties() == null ? null : (String)getProperties().get("PAYTYPE");
            if (PAYTYPE == null) {
                PAYTYPE = "06";
            }

            ListResultInterface monitor = null;

            // The person list comes from the TcustpsnMonitor registered with the RiskMonitor in
            // the transient map. main puts it there under "RiskMonitor".
            MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
            if (discover != null) {
                monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's payment stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end of the window.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYBYOTHER, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id is used for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Only this card's lines.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // Market-filtered branch; the else branch skips the market test.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // A null paytype is tested as an empty string, so it passes
                                    // only if the list admits that.
                                    if (jc.payvalue != null && util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)) {
                                        boolean found = false;
                                        List list = null;
                                        if (monitor != null) {
                                            // Persons are fetched by the row's card id for each
                                            // qualifying row.
                                            list = monitor.getListResults(jc.cardid);
                                        }

                                        if (list != null) {
                                            int size = list.size();
                                            for (int i = 0; i < size; i++) {
                                                TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                                if (tc != null) {
                                                    // Only persons of the BOCP types are compared.
                                                    if (util.isInset(tc.persontype, BOCP)) {
                                                        // The name is built as first name plus surname with
                                                        // no separator and then converted. For example "Ann"
                                                        // and "Lee" become the converted form of "AnnLee",
                                                        // which must equal cheqowner exactly.
                                                        String name = convert(tc.tname + tc.tsurname);
                                                        if (jc.cheqowner.equals(name)) {
                                                            // One matching person is enough to exclude the row.
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Rows with no matching owner are treated as paid by
                                        // someone else and, if in the window, added.
                                        if (!found) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                                // The payment amount is added to the running total.
                                                result = (result == null ? ZERO : result).add(jc.payvalue);

                                                if (person != null) {
                                                    // The Reference stores the running total.
                                                    ReferenceInterface ref = person.addReference("PAYBYOTHER", new Reference(jc.recno, getTable(), result));
                                                    if (!isAlwaysEvaluated()) {
                                                      person.addAccordingReference(commandWithParams, ref);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch runs the same owner comparison.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (jc.payvalue != null && util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)) {
                                        boolean found = false;
                                        List list = null;
                                        if (monitor != null) {
                                            list = monitor.getListResults(jc.cardid);
                                        }

                                        if (list != null) {
                                            int size = list.size();
                                            for (int i = 0; i < size; i++) {
                                                TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                                if (tc != null) {
                                                    if (util.isInset(tc.persontype, BOCP)) {
                                                        String name = convert(tc.tname + tc.tsurname);
                                                        // A match excludes the row exactly as in the market
                                                        // branch.
                                                        if (jc.cheqowner.equals(name)) {
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Unmatched rows in the date window are added.
                                        if (!found) {
                                           String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                                result = (result == null ? ZERO : result).add(jc.payvalue);

                                                if (person != null) {
                                                    ReferenceInterface ref = person.addReference("PAYBYOTHER", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYBYOTHER Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached for this key.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYBYOTHER(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Counts the card's rows in the period whose paytype is in the PAYNOTATSCOUNT list, default
     * "01,05,06", adding ONE per row. Example: three rows with paytypes 01, 02 and 06 give 2. Null
     * means no row counted.
     */
    public BigDecimal getPAYNOTATSCOUNT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYNOTATSCOUNT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity takes priority.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYNOTATSCOUNT");
        if (struct == null) {
            throw new MonitorException("PAYNOTATSCOUNT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Period and TimeID are bound from args.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYNOTATSCOUNT(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached count is reused when present.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYNOTATSCOUNT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYNOTATSCOUNT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // The KYC list is expanded via properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Paytypes included in the count.
            String PAYNOTATSCOUNT = getProperties() == null ? null : (String)getProperties().get("PAYNOTATSCOUNT");
            if (PAYNOTATSCOUNT == null) {
                PAYNOTATSCOUNT = "01,05,06";
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYNOTATSCOUNT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        // Other cards' lines are skipped.
                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            // A market list applies only here.
                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // Membership includes the row, which is the opposite of the
                                    // NOTATS sum getters.
                                    if (util.isInset(jc.paytype, PAYNOTATSCOUNT)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // Each counted row adds one, so the total is a
                                            // BigDecimal count.
                                            result = (result == null ? ZERO : result).add(ONE);

                                            if (person != null) {
                                                // The Reference stores the count so far.
                                                ReferenceInterface ref = person.addReference("PAYNOTATSCOUNT", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch counts the same way.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (util.isInset(jc.paytype, PAYNOTATSCOUNT)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // Same counting without the market test.
                                            result = (result == null ? ZERO : result).add(ONE);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("PAYNOTATSCOUNT", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYNOTATSCOUNT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The count is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYNOTATSCOUNT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums payvalue over the card's trade rows (transtypes 10–15, 60–62 and 82) in the period that
     * pass the market, customer and KYC filters. Example: a "15" row paying 90 counts, while a
     * "20" row does not.
     */
    public BigDecimal getPAYTRADEAMT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYTRADEAMT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYTRADEAMT");
        if (struct == null) {
            throw new MonitorException("PAYTRADEAMT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds the period parameters.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYTRADEAMT(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached total short-circuits the pass.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYTRADEAMT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides the transient filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYTRADEAMT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion through properties.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end date of the window.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYTRADEAMT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // These reads require a transtype of at least two characters.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // A payment amount is required, and the transtype must be a trade
                                // pair.
                                if (valid &&
                                    jc.payvalue != null &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // The payment is added to the total.
                                        result = (result == null ? ZERO : result).add(jc.payvalue);

                                        if (person != null) {
                                            // The running total goes into each Reference.
                                            ReferenceInterface ref = person.addReference("PAYTRADEAMT", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                              person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The same checks without the market filter.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid &&
                                    jc.payvalue != null &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // Same accumulation in the no-market branch.
                                        result = (result == null ? ZERO : result).add(jc.payvalue);

                                        if (person != null) {
                                            ReferenceInterface ref = person.addReference("PAYTRADEAMT", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                              person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYTRADEAMT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYTRADEAMT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * The trade-only form of getPAYBYOTHER. It sums payvalue over trade rows (10–15, 60–62, 82)
     * whose paytype is in PAYTYPE and whose cheqowner matches no BOCP-type person of the card.
     * Example: a "11" row paying 500 by paytype 06, with a cheque owner unknown to the person
     * list, adds 500.
     */
    public BigDecimal getPAYTRADEBYOTHER(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYTRADEBYOTHER args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYTRADEBYOTHER");
        if (struct == null) {
            throw new MonitorException("PAYTRADEBYOTHER structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYTRADEBYOTHER(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached total is reused along with its references.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYTRADEBYOTHER", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYTRADEBYOTHER");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Person types treated as the card's own names.
            String BOCP = getProperties() == null ? null : (String)getProperties().get("BOCP");
            if (BOCP == null) {
                BOCP = "B,C";
            }

            // Paytypes subject to the owner comparison.
            String PAYTYPE = getProperties() == null ? null : (String)getProperties().get("PAYTYPE");
            if (PAYTYPE == null) {
                PAYTYPE = "06";
            }

            ListResultInterface monitor = null;

            // The person list source is optional; without it, no row can be matched to an owner.
            MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
            if (discover != null) {
                monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end of the window.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYTRADEBYOTHER, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // transtype must be at least two characters long.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // Trade type, payment amount and paytype must all hold before any
                                // owner lookup.
                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    ) &&
                                    jc.payvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The card's persons are fetched for each qualifying row.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    // First name and surname are joined without a space,
                                                    // then converted before the exact comparison.
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only rows whose owner matched nobody are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The payment amount is added.
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                // The Reference holds the running total.
                                                ReferenceInterface ref = person.addReference("PAYTRADEBYOTHER", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // The same conditions in a different order; the outcome matches
                                // the market branch.
                                if (valid &&
                                    jc.payvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE) &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The owner lookup is the same as above.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Unmatched rows are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.payvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("PAYTRADEBYOTHER", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYTRADEBYOTHER Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYTRADEBYOTHER(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Counts the card's trade rows (10–15, 60–62, 82) in the period whose paytype is not in the
     * list. The list is read from the same PAYNOTATSCOUNT property key as getPAYNOTATSCOUNT, so
     * setting that property affects both; with no property, the list here is "02". Example: trade
     * rows with paytypes 01, 02 and 05 give 2.
     */
    public BigDecimal getPAYTRADENOTATSCOUNT(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "PAYTRADENOTATSCOUNT args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("PAYTRADENOTATSCOUNT");
        if (struct == null) {
            throw new MonitorException("PAYTRADENOTATSCOUNT structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "PAYTRADENOTATSCOUNT(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached count is reused.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("PAYTRADENOTATSCOUNT", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("PAYTRADENOTATSCOUNT");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Paytypes excluded from the trade count.
            String PAYNOTATSCOUNT = getProperties() == null ? null : (String)getProperties().get("PAYNOTATSCOUNT");
            if (PAYNOTATSCOUNT == null) {
                PAYNOTATSCOUNT = "02";
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The inclusive end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "PAYTRADENOTATSCOUNT, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // A transtype shorter than two characters throws here.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    // Unlike getPAYNOTATSCOUNT, a paytype in the list excludes the
                                    // row.
                                    if (!util.isInset(jc.paytype, PAYNOTATSCOUNT)) {
                                        if (
                                            (transtype1 == '1' && transtype2 <= '5') ||
                                            (transtype1 == '6' && transtype2 <= '2') ||
                                            (transtype1 == '8' && transtype2 == '2')
                                        ) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                                // Each counted row adds ONE.
                                                result = (result == null ? ZERO : result).add(ONE);

                                                if (person != null) {
                                                    // The Reference holds the count so far.
                                                    ReferenceInterface ref = person.addReference("PAYTRADENOTATSCOUNT", new Reference(jc.recno, getTable(), result));
                                                    if (!isAlwaysEvaluated()) {
                                                      person.addAccordingReference(commandWithParams, ref);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The no-market branch counts the same way.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid) {
                                    if (!util.isInset(jc.paytype, PAYNOTATSCOUNT)) {
                                        if (
                                            (transtype1 == '1' && transtype2 <= '5') ||
                                            (transtype1 == '6' && transtype2 <= '2') ||
                                            (transtype1 == '8' && transtype2 == '2')
                                        ) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                                // Same counting without the market test.
                                                result = (result == null ? ZERO : result).add(ONE);

                                                if (person != null) {
                                                    ReferenceInterface ref = person.addReference("PAYTRADENOTATSCOUNT", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "PAYTRADENOTATSCOUNT Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The count is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("PAYTRADENOTATSCOUNT(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Used for the SQL in collect and for every Reference.
     */
    public String getTable() {
        return table;
	}

    /**
     * Sums dnvalue over the card's trade rows (10–15, 60–62, 82) in the period that pass the
     * market, customer and KYC filters, with no paytype or reference test. Example: "10" rows with
     * dnvalue 300 and 200 give 500.
     */
    public BigDecimal getTRADEVALUE(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "TRADEVALUE args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("TRADEVALUE");
        if (struct == null) {
            throw new MonitorException("TRADEVALUE structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds the period parameters.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "TRADEVALUE(" + Period.toString() + "," + TimeID.toString() + ")";

            // A cached total short-circuits the pass.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("TRADEVALUE", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("TRADEVALUE");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "TRADEVALUE, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // transtype needs at least two characters.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // A debit-note value is required, and the transtype must be a
                                // trade pair.
                                if (valid &&
                                    jc.dnvalue != null &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // The dnvalue is added.
                                        result = (result == null ? ZERO : result).add(jc.dnvalue);

                                        if (person != null) {
                                            // The running total is logged in each Reference.
                                            ReferenceInterface ref = person.addReference("TRADEVALUE", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                              person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The same checks without the market filter.
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                if (valid &&
                                    jc.dnvalue != null &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    String transdate = jc.transdate.toString();
                                    if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                        // Same accumulation in the no-market branch.
                                        result = (result == null ? ZERO : result).add(jc.dnvalue);

                                        if (person != null) {
                                            ReferenceInterface ref = person.addReference("TRADEVALUE", new Reference(jc.recno, getTable(), result));
                                            if (!isAlwaysEvaluated()) {
                                              person.addAccordingReference(commandWithParams, ref);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "TRADEVALUE Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("TRADEVALUE(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums dnvalue over trade rows (10–15, 60–62, 82) whose paytype is in PAYTYPE (default "06")
     * and whose cheqowner matches no BOCP-type person of the card. It is getPAYTRADEBYOTHER with
     * the debit-note value in place of the payment.
     */
    public BigDecimal getTRADEVALUEBYOTHER(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "TRADEVALUEBYOTHER args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("TRADEVALUEBYOTHER");
        if (struct == null) {
            throw new MonitorException("TRADEVALUEBYOTHER structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "TRADEVALUEBYOTHER(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached total is reused.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("TRADEVALUEBYOTHER", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("TRADEVALUEBYOTHER");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Person types whose names count as the card's own.
            String BOCP = getProperties() == null ? null : (String)getProperties().get("BOCP");
            if (BOCP == null) {
                BOCP = "B,C";
            }

            // Paytypes checked against owners.
            String PAYTYPE = getProperties() == null ? null : (String)getProperties().get("PAYTYPE");
            if (PAYTYPE == null) {
                PAYTYPE = "06";
            }

            ListResultInterface monitor = null;

            // Without a RiskMonitor in the map, no owner list exists and every qualifying row
            // counts.
            MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
            if (discover != null) {
                monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "TRADEVALUEBYOTHER, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            // transtype must be at least two characters long.
                            char transtype1 = jc.transtype.charAt(0);
                            char transtype2 = jc.transtype.charAt(1);
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // Trade type, debit-note value and paytype must all hold first.
                                if (valid &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    ) &&
                                    jc.dnvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The persons of the row's card.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    // Names are joined without a separator and converted
                                                    // before the exact comparison.
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Rows with an unmatched owner are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The dnvalue is added.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                // The Reference holds the running total.
                                                ReferenceInterface ref = person.addReference("TRADEVALUEBYOTHER", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // The same conditions in another order.
                                if (valid &&
                                    jc.dnvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE) &&
                                    (
                                        (transtype1 == '1' && transtype2 <= '5') ||
                                        (transtype1 == '6' && transtype2 <= '2') ||
                                        (transtype1 == '8' && transtype2 == '2')
                                    )
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The same owner lookup.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Unmatched rows are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("TRADEVALUEBYOTHER", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "TRADEVALUEBYOTHER Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            throw new MonitorException("TRADEVALUEBYOTHER(" + params + ") null error, parameter name could not be found");
        }
    }

    /**
     * Sums dnvalue over rows of any transtype whose paytype is in PAYTYPE (default "06") and whose
     * cheqowner matches no BOCP-type person of the card. Example: two 06 rows of 400 and 600 where
     * only the second owner matches a type-B person give 400.
     */
    public BigDecimal getVALUEBYOTHER(Map args, Map transientVar)
        throws Exception {
        Trace.info(this, "VALUEBYOTHER args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        // The person's identity overrides this card id.
        String card = (String)transientVar.get("card");

        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
			throw new MonitorException("Card id not specified");
		}

        // The structure must be registered under this function's name.
        Structure struct = StructureManager.get("VALUEBYOTHER");
        if (struct == null) {
            throw new MonitorException("VALUEBYOTHER structure not found");
        }

        BigDecimal result = null;
        String startdate = "";

        Variable Period = new Variable("Period");
        Variable TimeID = new Variable("TimeID");

        String params = Period.toString() + "," + TimeID.toString();

		// Binds Period and TimeID.
		struct.unify(args, new Variable[] { Period, TimeID });

        if (Period.getObject() != null && TimeID.getObject() != null) {
            String commandWithParams = "VALUEBYOTHER(" + Period.toString() + "," + TimeID.toString() + ")";

            // The cached total is reused.
            if (!isAlwaysEvaluated() && person != null) {
                BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference("VALUEBYOTHER", person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }

            // The period start.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
            if (date != null) {
                startdate = date.toString();
            }

            String kyctype = (String)transientVar.get("kyctype");
            String xchgmkt = (String)transientVar.get("xchgmkt");
            String custtype = (String)transientVar.get("custtype");

            // An expression filter overrides all three filters.
            ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
            if (exp != null) {
                Map map = exp.getFilter("VALUEBYOTHER");
                if (map != null) {
                    xchgmkt = (String)map.get("xchgmkt");
                    kyctype = (String)map.get("kyctype");
                    custtype = (String)map.get("custtype");
                }
            }

            // KYC expansion.
            String KYCTYPES = getProperties() == null ? null : kyctype == null ? null : (String)getProperties().get(kyctype);
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }

            // Person types used for owner matching.
            String BOCP = getProperties() == null ? null : (String)getProperties().get("BOCP");
            if (BOCP == null) {
                BOCP = "B,C";
            }

            // Paytypes that are checked.
            String PAYTYPE = getProperties() == null ? null : (String)getProperties().get("PAYTYPE");
            if (PAYTYPE == null) {
                PAYTYPE = "06";
            }

            ListResultInterface monitor = null;

            // The optional person-list source.
            MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor");
            if (discover != null) {
                monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
            }

            JpaymentContent jc = new JpaymentContent();

            // The card's stream.
            BufferedReader br = getBufferedReader(card);

            if (br != null) {
                try {
                    if (startdate == null) {
                        startdate = "";
                    }

                    // The end date.
                    String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();

                    Trace.info(this, "VALUEBYOTHER, current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);

                    // The converted id for matching.
                    card = convert(card);

                    String line = null;

                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }

                        jc.parse(line);

                        if (card.equals(jc.cardid)) {
                            boolean valid = true;

                            if (xchgmkt != null) {
                                valid = util.isInset(jc.xchgmkt, xchgmkt);

                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // No transtype test applies, so transtype is never read here.
                                if (valid &&
                                    jc.dnvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The persons of the row's card.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    // The name is built from first name and surname
                                                    // without a separator, then converted.
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Unmatched rows in the window are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            // The dnvalue is added.
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                // The Reference holds the running total.
                                                ReferenceInterface ref = person.addReference("VALUEBYOTHER", new Reference(jc.recno, getTable(), result));
                                                if (!isAlwaysEvaluated()) {
                                                  person.addAccordingReference(commandWithParams, ref);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (custtype != null && custtype.length() > 0) {
                                    valid = valid && util.isInset(jc.custtype, custtype);
                                }

                                if (KYCTYPES != null && KYCTYPES.length() > 0) {
                                    valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                }

                                // The same test without the market filter.
                                if (valid &&
                                    jc.dnvalue != null &&
                                    util.isInset(jc.paytype == null ? "" : jc.paytype, PAYTYPE)
                                ) {
                                    boolean found = false;
                                    List list = null;
                                    if (monitor != null) {
                                        // The same owner lookup.
                                        list = monitor.getListResults(jc.cardid);
                                    }

                                    if (list != null) {
                                        int size = list.size();
                                        for (int i = 0; i < size; i++) {
                                            TcustpsnContent tc = (TcustpsnContent)list.get(i);
                                            if (tc != null) {
                                                if (util.isInset(tc.persontype, BOCP)) {
                                                    String name = convert(tc.tname + tc.tsurname);
                                                    if (jc.cheqowner.equals(name)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Unmatched rows are summed.
                                    if (!found) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                            result = (result == null ? ZERO : result).add(jc.dnvalue);

                                            if (person != null) {
                                                ReferenceInterface ref = person.addReference("VALUEBYOTHER", new Reference(jc.recno, getTable(), result));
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
                } finally {
                    // The reader is closed in finally.
                    br.close();
                }
            } else {
                Trace.info(this, "VALUEBYOTHER Stream reader null '" + getTable() + "' : " + card);
            }

            jc.clear();
            jc = null;

            // The total is cached unless evaluation is forced.
            if (!isAlwaysEvaluated() && person != null) {
                person.setAccordingTo(commandWithParams, result);
            }

            return result;
        } else {
            // Thrown when Period or TimeID could not be bound.
            throw new MonitorException("VALUEBYOTHER(" + params + ") null error, parameter name could not be found");
        }
    }

}
