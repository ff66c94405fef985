/*
 * Reads the TCUSTPSN table through the center connection, groups its rows by card id into a sorted
 * map of lists, and answers the NOTRELATED function from that map. evaluate first calls execute,
 * which runs collect only once per instance unless no records exist yet. getNOTRELATED then looks
 * up the person's card and returns TRUE when any row's persontype matches the BOCP property list.
 * collect limits itself to an MkycMonitor card list when transientVar supplies one; otherwise it
 * skips and caps cards by the shift and max settings. main is a command-line driver that sets up
 * connections and runs a collect, a test or a single evaluation.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.risk.MonitorDiscoverInterface;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 關係人檔(TCUSTPSN)，有關係則回傳 TRUE<p>
 */
public class TcustpsnMonitor extends JournalMonitor implements RecordSetInterface, ListResultInterface {
    /**
     * evaluate checks the name against its own literal, so an entry added here is listed by
     * getFunctions but stays unsupported until evaluate handles it.
     */
    private String[] FUNCTIONS = { "NOTRELATED" };
    /**
     * Lowercased when put into the SQL, and used as the source name of the Reference added in
     * getNOTRELATED.
     */
    private String table = "TCUSTPSN";

    public TcustpsnMonitor() {
        super("TcustpsnMonitor");
    }

    /**
     * Unlike the no-argument constructor, this one passes no name to the superclass and sets only
     * the identifier.
     */
    public TcustpsnMonitor(String identifier) {
        setIdentifier(identifier);
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                boolean mkyc = false;
                String option = null;
                String fnname = null;
                String card = null;
                Map arg = new HashMap();
                Map prop = new HashMap();
                TcustpsnMonitor journalMonitor = new TcustpsnMonitor();

                // The superclass reads its shared options first. The loop then picks out this
                // driver's own options, each taking the following argument when there is one; a
                // trailing option with no value leaves its variable unchanged.
                journalMonitor.readArguments(args);
                int count = args.length;

                for (int i = 0; i < count; i++) {
                    String param = args[i];

                    // A -pp value such as "BOCP=B" becomes the property BOCP=B. A value with no
                    // '=', or one that starts with '=', is dropped because idx must be above 0.
                    if (param.equalsIgnoreCase("-pp")) {
                        if (args.length > i + 1) {
                            String paramName = args[i + 1];
                            int idx = paramName.indexOf("=");

                            if (idx > 0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx + 1);
                                prop.put(name, value);
                            }
                        }
                    } else if (param.equalsIgnoreCase("-pr")) {
                        // -pr pairs use the same key=value parsing but go into arg, which is only
                        // passed to evaluate.
                        if (args.length > i + 1) {
                            String paramName = args[i + 1];

                            int idx = paramName.indexOf("=");

                            if (idx > 0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx + 1);
                                arg.put(name, value);
                            }
                        }
                    } else if (param.equalsIgnoreCase("-o")) {
                        if (args.length > i + 1) {
                            option = args[i + 1];
                        }
                    } else if (param.equalsIgnoreCase("-fn")) {
                        if (args.length > i + 1) {
                            fnname = args[i + 1];
                        }
                    } else if (param.equalsIgnoreCase("-cid")) {
                        if (args.length > i + 1) {
                            card = args[i + 1];
                        }
                    } else if (param.equalsIgnoreCase("-mkyc")) {
                        mkyc = true;
                    }
                }

                // When a section is named, a fresh connection is opened for it. Center and global
                // connections that stay null fall back to the private one everywhere below.
                Connection privateConn = null;
                Connection centerConn = null;
                Connection globalConn = null;

                if (journalMonitor.getSection() != null) {
                    privateConn = getNewConnection(journalMonitor.getSection());
                } else {
                    privateConn = journalMonitor.getPrivateConnection();
                }

                if (journalMonitor.getCenterSection() != null) {
                    centerConn = getNewConnection(journalMonitor.getCenterSection());
                }

                if (journalMonitor.getGlobalSection() != null) {
                    globalConn = getNewConnection(journalMonitor.getGlobalSection());
                }

                if (privateConn != null) {
                    journalMonitor.setCardid(card);
                    journalMonitor.setProperties(prop);
                    journalMonitor.setConnection(privateConn);
                    journalMonitor.setCenterConnection((centerConn == null) ? privateConn : centerConn);
                    journalMonitor.setGlobalConnection((globalConn == null) ? privateConn : globalConn);
                    // Card, properties and all three connections are set before the -o option
                    // chooses what to run.
                    journalMonitor.parsingDates();

                    if ("T".equalsIgnoreCase(option)) {
                        journalMonitor.test(privateConn);
                    } else if ("C".equalsIgnoreCase(option)) {
                        Map transientVar = new HashMap();

                        // The MkycMonitor is stored under "MkycMonitor" because collect looks for
                        // that exact key; its records then limit which cards are loaded.
                        if (mkyc) {
                            MkycMonitor mkycMonitor = new MkycMonitor();
                            mkycMonitor.setMaxRecord(journalMonitor.getMaxRecord());
                            mkycMonitor.setShiftRecord(journalMonitor.getShiftRecord());
                            mkycMonitor.collectCard(privateConn, (centerConn == null) ? privateConn : centerConn, (globalConn == null) ? privateConn : globalConn, transientVar);
                            transientVar.put("MkycMonitor", mkycMonitor);
                            System.out.println("card list : " + mkycMonitor.getRecords());
                        }

                        journalMonitor.collect(privateConn, (centerConn == null) ? privateConn : centerConn, (globalConn == null) ? privateConn : globalConn, transientVar);
                        Trace.info("Total records : " + ((journalMonitor.getRecords() == null) ? 0 : journalMonitor.getRecords().size()));
                        Trace.info(journalMonitor.getRecords());
                    } else if ((fnname != null) && (card != null)) {
                        RiskMonitor monitor = new RiskMonitor();
                        monitor.obtain(journalMonitor);
                        monitor.reading();
                        monitor.building();

                        Function fn = new Function(fnname);
                        Map transientVar = new HashMap();
                        transientVar.put("properties", monitor.getProperties());
                        transientVar.put("person", new RiskPerson(card));
                        transientVar.put("RiskMonitor", monitor);

                        Object result = journalMonitor.evaluate(fn, arg, transientVar);
                        Trace.info("evaluate result = " + result);
                    } else {
                        Map transientVar = new HashMap();

                        if (mkyc) {
                            MkycMonitor mkycMonitor = new MkycMonitor();
                            mkycMonitor.setMaxRecord(journalMonitor.getMaxRecord());
                            mkycMonitor.setShiftRecord(journalMonitor.getShiftRecord());
                            mkycMonitor.collectCard(privateConn, (centerConn == null) ? privateConn : centerConn, (globalConn == null) ? privateConn : globalConn, transientVar);
                            transientVar.put("MkycMonitor", mkycMonitor);
                            System.out.println("card list : " + mkycMonitor.getRecords());
                        }

                        journalMonitor.collect(privateConn, (centerConn == null) ? privateConn : centerConn, (globalConn == null) ? privateConn : globalConn, transientVar);
                        Trace.info("Total records : " + ((journalMonitor.getRecords() == null) ? 0 : journalMonitor.getRecords().size()));
                    }
                } else {
                    Trace.info("Connection is undefined");
                }
            } else {
                usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            System.out.println("ERROR CODE : " + ex.getErrorCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void usage() {
        usage(TcustpsnMonitor.class);
        System.out.println("\t-date\tdate in format yyyy-MM-dd");
        System.out.println("\t-pp\tproperty (key=value)");
        System.out.println("\t-fn\tfunction name");
        System.out.println("\t-cid\tcard id");
    }

    /**
     * Option T reaches this method, which does nothing.
     */
    private void test(Connection connection) throws Exception {
    }

    /**
     * Returns null without querying once a run has happened and records exist, so repeated
     * evaluate calls reuse the loaded rows. Otherwise it marks the run as done before it collects.
     */
    protected Collection execute(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
        if (isExecuted() && (records != null)) {
            return null;
        }

        setExecuted(true);

        return collect(privateConnection, centerConnection, globalConnection, transientVar);
    }

    public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
        // Without a center connection nothing is loaded; records keep any earlier contents and
        // null is returned.
        if (centerConnection == null) {
            return null;
        }

        Trace.info(this, this + " transient : " + transientVar);

        Collection cardlist = null;

        // An MkycMonitor placed directly in transientVar takes priority. Otherwise one is looked
        // up by name through the RiskMonitor entry. If neither exists, cardlist stays null and
        // every card may be loaded.
        if (transientVar != null) {
            RecordSetInterface monitor = (RecordSetInterface) transientVar.get("MkycMonitor");

            if (monitor == null) {
                MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");

                if (discover != null) {
                    monitor = (RecordSetInterface) discover.getMonitorByName("MkycMonitor");
                }
            }

            if (monitor != null) {
                cardlist = monitor.getRecords();
            }
        }

        Trace.info(this, "master card list : " + cardlist);

        if (records == null) {
            records = new TreeMap();
        }

        int maxrecord = getMaxRecord();
        int shiftrecord = getShiftRecord();
        Hashtable shiftSeen = new Hashtable();

        // Clearing the reused map means each run replaces, rather than adds to, earlier results.
        records.clear();

        StringBuffer sql = new StringBuffer();

        sql.append("select cardid,psncardid,persontype,ttitle,tname,tsurname ");
        // The WHERE clause is added only for a card id filter. Ordering by cardid keeps each
        // card's rows adjacent, which the shift count and the maxrecord cut depend on.
        sql.append("from " + getTable().toLowerCase());

        String cardidFilter = getCardid();

        if (cardidFilter != null) {
            sql.append(" where cardid = ? ");
        }

        sql.append(" order by cardid ");

        PreparedStatement statement = centerConnection.prepareStatement(sql.toString());

        if (cardidFilter != null) {
            statement.setString(1, cardidFilter);
        }

        ResultSet resultSet = null;

        try {
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                String cardid = resultSet.getString("cardid");

                // With a card list, only listed cards are kept, and the continue below bypasses
                // both shift and maxrecord.
                if (cardlist != null) {
                    if (cardlist.contains(cardid)) {
                        TcustpsnContent content = new TcustpsnContent();

                        content.fetchResult(resultSet);

                        java.util.List list;

                        list = (java.util.List) records.get(content.cardid);

                        if (list == null) {
                            list = new Vector();
                            records.put(content.cardid, list);
                        }

                        list.add(content);
                    }

                    continue;
                }

                // shiftSeen counts distinct cards seen so far, so the rows of the first
                // shiftrecord cards are skipped. For example, with shiftrecord 2 and cards
                // A,A,B,C, the size goes 1,1,2,3 and only C's row is kept.
                if (shiftrecord > 0) {
                    shiftSeen.put(cardid, cardid);

                    if (shiftrecord >= shiftSeen.size()) {
                        continue;
                    }
                }

                // Rows are grouped per card into a list created on that card's first row, so a
                // card with three related persons holds three entries.
                TcustpsnContent content = new TcustpsnContent();

                content.fetchResult(resultSet);

                java.util.List list;

                list = (java.util.List) records.get(content.cardid);

                if (list == null) {
                    list = new Vector();
                    records.put(content.cardid, list);
                }

                list.add(content);

                // Stops at the first row of a card past maxrecord distinct cards, which is taken out
                // again, so the last counted card keeps all its rows; a maxrecord of 0 or less means
                // no limit.
                if ((maxrecord > 0) && (records.size() > maxrecord)) {
                    records.remove(content.cardid);
                    break;
                }
            }
        } finally {
            // The result set and statement are closed even when reading a row fails.
            close(resultSet);
            statement.close();
        }

        shiftSeen.clear();
        shiftSeen = null;
        Trace.info(this, "Total " + getTable() + " cards : " + records.size() + " - " + records.keySet());

        // The returned key set is a view of records, so a later collect changes it.
        return records.keySet();
    }

    /**
     * Synchronized so that the load done by execute and the lookup happen together for one caller
     * at a time.
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
        execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

        if ("NOTRELATED".equalsIgnoreCase(function.getName())) {
            return getNOTRELATED(args, transientVar);
        } else {
            throw new MonitorException(function.getName() + " function not supported on " + getName());
        }
    }

    public String fetchVersion() {
        // Adds this class's revision line to the text the superclass builds.
        return super.fetchVersion() + (TcustpsnMonitor.class + "=$Revision$\n");
    }

    public String[] getFunctions() {
        return FUNCTIONS;
    }

    /**
     * Returns null both before any collect and for a card with no TCUSTPSN rows.
     */
    public java.util.List getListResults(String card) {
        if (records == null) {
            return null;
        }

        return (java.util.List) records.get(card);
    }

    public Boolean getNOTRELATED(Map args, Map transientVar) throws Exception {
        String command = "NOTRELATED";
        Trace.info(this, command + " args : " + args + ", person=" + ((transientVar == null) ? null : transientVar.get("person")));

        // A card under "card" is used only when there is no "person", whose identity takes
        // precedence.
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");

        if (person != null) {
            card = person.getIdentity();
        }

        if (card == null) {
            throw new MonitorException("Card id not specified");
        }

        Boolean result = Boolean.FALSE;
        // With no BOCP property, the persontypes B and C count as related.
        String BOCP = (getProperties() == null) ? null : (String) getProperties().get("BOCP");

        if (BOCP == null) {
            BOCP = "B,C";
        }

        if (records != null) {
            java.util.List list = (java.util.List) records.get(card);

            if (list != null) {
                int size = list.size();

                for (int i = 0; i < size; i++) {
                    TcustpsnContent content = (TcustpsnContent) list.get(i);

                    // The first row whose persontype util.isInset accepts against the BOCP list
                    // returns TRUE at once, after recording on the person a Reference naming this
                    // table.
                    if ((content != null) && util.isInset(content.persontype, BOCP)) {
                        if (person != null) {
                            person.addReference(command, new Reference(null, getTable()));
                        }

                        return Boolean.TRUE;
                    }
                }

                return result;
            }
        }

        // FALSE when nothing was collected, the card has no rows, or no row's persontype matches.
        return result;
    }

    public String getTable() {
        return table;
    }
}
