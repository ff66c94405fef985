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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Monitor that evaluates the DEALCONFIRMINTRADER rule by reading the card's own trade journal and
 * then the journal of each trade date.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

    private String logfile = null;

    /**
     * Per-date bucket. The first pass fills only sell, with SE trades from the card's journal.
     */
    class JlistNotable {
        public Vector buy = new Vector();
        public Vector sell = new Vector();

        @Override
        public String toString() {
            return new StringBuilder(super.toString())
                    .append("{")
                    .append("buy=")
                    .append(buy)
                    .append(",sell=")
                    .append(sell)
                    .append("}")
                    .toString();
        }
    }

    /**
     * Pairs a BU trade from a date journal with one of the card's SE trades that has the same
     * confirmation number and market id.
     */
    class JmatchNotable {
        public JtradeNotable buy = null;
        public JtradeNotable sell = null;

        public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
            this.buy = buy;
            this.sell = sell;
        }

        public String serialize() {
            return new StringBuilder("buy=")
                    .append(buy == null ? "" : buy.serialize())
                    .append(",sell=")
                    .append(sell == null ? "" : sell.serialize())
                    .toString();
        }

        @Override
        public String toString() {
            return new StringBuilder(super.toString())
                    .append("{")
                    .append("buy=")
                    .append(buy)
                    .append(",sell=")
                    .append(sell)
                    .append("}")
                    .toString();
        }
    }

    /**
     * Method name : DEALCONFIRMINTRADER
     * Purpose     : Matches the card's sell trades against buy trades with the same
     *               confirmation number and market id within the verify period
     * Return      : TRUE when a day has at least MatchCount matches, otherwise FALSE
     * Usage       : DEALCONFIRMINTRADER(VerifyDays, MatchCount)
     */
    public Boolean getDEALCONFIRMINTRADER(Map args, Map transientVar)
            throws Exception {

        String command = "DEALCONFIRMINTRADER";

        Trace.info(this, new StringBuilder(command)
                .append(" args : ")
                .append(args)
                .append(", person=")
                .append(transientVar == null ? null : transientVar.get("person"))
                .toString());

        // transientVar must not be null from here on; only the trace above allows for null. A
        // person's identity takes precedence over the card entry.
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) {
            card = person.getIdentity();
        }
        if (card == null) {
            throw new MonitorException("Card id not specified");
        }

        Structure struct = StructureManager.get(command);
        if (struct == null) {
            throw new MonitorException(new StringBuilder(command)
                    .append(" structure not found")
                    .toString());
        }

        String startdate = "";

        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");

        String params = new StringBuilder(VerifyDays.toString())
                .append(",")
                .append(MatchCount.toString())
                .toString();

        // Binds the call arguments to VerifyDays and MatchCount. If either stays unbound, the
        // check below throws.
        struct.unify(args, new Variable[]{VerifyDays, MatchCount});

        if (VerifyDays.getObject() == null
                || MatchCount.getObject() == null) {

            throw new MonitorException(new StringBuilder(command)
                    .append("(")
                    .append(params)
                    .append(") null error, parameter name could not be found")
                    .toString());
        }

        // Key for the per-person cached result and references. For example, VerifyDays 30 and
        // MatchCount 2 give "DEALCONFIRMINTRADER(30,2)".
        String commandWithParams = new StringBuilder(command)
                .append("(")
                .append(VerifyDays.toString())
                .append(",")
                .append(MatchCount.toString())
                .append(")")
                .toString();

        // On a cache hit, the stored references are attached again under the plain command name,
        // so a cached answer carries the same references as a fresh one.
        if (isAlwaysEvaluated() == false
                && person != null) {

            Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
            if (avalue != null) {

                person.addReference(command,
                        person.getAccordingReferences(commandWithParams));

                return avalue;
            }
        }

        // Start of the window is VerifyDays days back from getDate(). If this is null, startdate
        // stays "", which sorts before every date string, so there is no lower bound.
        java.sql.Date date = FunctionMonitor.PERIOD_OF(
                VerifyDays.toString(),
                "D",
                getDate());

        if (date != null) {
            startdate = date.toString();
        }

        // MatchCount must be integer text, or NumberFormatException propagates.
        int matchCount = Integer.parseInt(MatchCount.toString());

        String kyctype = (String) transientVar.get("kyctype");
        String xchgmkt = (String) transientVar.get("xchgmkt");
        String custtype = (String) transientVar.get("custtype");

        ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");

        // An expression filter replaces all three values. Keys missing from the map become null,
        // which drops that restriction.
        if (exp != null) {

            Map map = exp.getFilter(command);
            if (map != null) {

                xchgmkt = (String) map.get("xchgmkt");
                kyctype = (String) map.get("kyctype");
                custtype = (String) map.get("custtype");
            }
        }

        // kyctype is first looked up as a property key naming a set. If there is no such entry, it
        // is used as the set itself.
        String KYCTYPES = getProperties() == null ? null
                : (kyctype == null ? null
                        : (String) getProperties().get(kyctype));

        if (KYCTYPES == null) {
            KYCTYPES = kyctype;
        }

        String enddate = getDate().toString();

        Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();
        JtradeContent jc = new JtradeContent();

        // First pass: the card's own journal collects the sell side.
        BufferedReader br = getBufferedReader(card);
        try {

            if (br != null) {

                if (startdate == null) {
                    startdate = "";
                }

                Trace.info(this, new StringBuilder(command)
                        .append(", current=")
                        .append(getDate())
                        .append(", start=")
                        .append(startdate)
                        .append(", end=")
                        .append(enddate)
                        .append(", xchgmkt=")
                        .append(xchgmkt)
                        .append(", kyctypes=")
                        .append(KYCTYPES)
                        .toString());

                // Lines are compared with the converted card form, not the raw identity.
                card = convert(card);

                String line = null;
                while ((line = br.readLine()) != null) {

                    if (line.trim().length() <= 0) {
                        continue;
                    }

                    // jc is reused for every line and in both passes, so each parse overwrites the
                    // previous fields. Lines that parse to confirmation number 0 are skipped.
                    jc.parse(line);
                    if (jc.confirmno == 0L) {
                        continue;
                    }

                    if (card.equals(jc.cardid) == false) {
                        continue;
                    }

                    // The two branches differ only in whether the exchange market is restricted.
                    // An empty custtype or KYCTYPES applies no filter.
                    if (xchgmkt != null) {

                        boolean valid = util.isInset(jc.xchgmkt, xchgmkt);

                        if (custtype != null
                                && custtype.length() > 0) {
                            valid = valid && util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null
                                && KYCTYPES.length() > 0) {
                            valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                        }

                        if (valid) {

                            // referno must have at least two characters, or substring throws. The
                            // prefix decides buy or sell side.
                            String reftype = jc.referno.substring(0, 2);

                            if ("SE".equals(reftype)) {

                                String transdate = jc.transdate.toString();
                                // java.sql.Date.toString gives yyyy-mm-dd, so string order equals
                                // date order. Both window ends are inclusive, and trades without
                                // ordertime are ignored.
                                if (transdate.compareTo(startdate) >= 0
                                        && transdate.compareTo(enddate) <= 0
                                        && jc.ordertime != null) {

                                    // Grouping by date lets the second pass open exactly one
                                    // journal per date that has sells.
                                    JlistNotable jlist = trxmap.get(transdate);
                                    if (jlist == null) {
                                        jlist = new JlistNotable();
                                        trxmap.put(transdate, jlist);
                                    }

                                    jlist.sell.addElement(new JtradeNotable(jc.cardid,
                                            jc.confirmno,
                                            jc.ordertime,
                                            jc.recno,
                                            jc.teamid,
                                            jc.mktid));
                                }
                            }
                        }
                    } else {

                        boolean valid = true;

                        if (custtype != null
                                && custtype.length() > 0) {
                            valid = valid && util.isInset(jc.custtype, custtype);
                        }
                        if (KYCTYPES != null
                                && KYCTYPES.length() > 0) {
                            valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                        }

                        if (valid) {

                            String reftype = jc.referno.substring(0, 2);

                            if ("SE".equals(reftype)) {

                                String transdate = jc.transdate.toString();
                                if (transdate.compareTo(startdate) >= 0
                                        && transdate.compareTo(enddate) <= 0
                                        && jc.ordertime != null) {

                                    JlistNotable jlist = trxmap.get(transdate);
                                    if (jlist == null) {
                                        jlist = new JlistNotable();
                                        trxmap.put(transdate, jlist);
                                    }

                                    jlist.sell.addElement(new JtradeNotable(jc.cardid,
                                            jc.confirmno,
                                            jc.ordertime,
                                            jc.recno,
                                            jc.teamid,
                                            jc.mktid));
                                }
                            }
                        }
                    }
                }
            } else {

                Trace.info(this, new StringBuilder(command)
                        .append(" Stream reader null '")
                        .append(getTable())
                        .append("' : ")
                        .append(card)
                        .toString());
            }
        } finally {

            // Errors on close are swallowed so they cannot replace the result or an earlier
            // exception.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {

            }
        }

        // Matches per trade date; only dates with at least one pair get an entry.
        Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();

        Iterator<String> it = trxmap.keySet().iterator();
        while (it.hasNext()) {

            String trxdate = it.next();
            JlistNotable jlist = trxmap.get(trxdate);

            if (jlist != null) {

                Trace.info(this, new StringBuilder("List size buy=")
                        .append(jlist.buy.size())
                        .append(", sell=")
                        .append(jlist.sell.size())
                        .append(", trxdate=")
                        .append(trxdate)
                        .append(", enddate=")
                        .append(enddate)
                        .toString());

                // Second pass: the date journal is not filtered by card, so buys from any card can
                // match the card's sells.
                BufferedReader br1 = getBufferedReader(trxdate);
                try {

                    if (br1 != null) {
                        String line = null;
                        while ((line = br1.readLine()) != null) {

                            if (line.trim().length() <= 0) {
                                continue;
                            }

                            jc.parse(line);
                            if (jc.confirmno == 0L) {
                                continue;
                            }

                            boolean valid = true;

                            if (valid) {

                                if (xchgmkt != null) {

                                    valid = util.isInset(jc.xchgmkt, xchgmkt);

                                    if (custtype != null
                                            && custtype.length() > 0) {
                                        valid = valid && util.isInset(jc.custtype, custtype);
                                    }
                                    if (KYCTYPES != null
                                            && KYCTYPES.length() > 0) {
                                        valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                    }

                                    if (valid) {

                                        String reftype = jc.referno.substring(0, 2);

                                        // Buys additionally need a market id, because it is
                                        // compared with equals against the sell's.
                                        if ("BU".equals(reftype)) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0
                                                    && transdate.compareTo(enddate) <= 0
                                                    && jc.ordertime != null
                                                    && jc.mktid != null) {

                                                // Every buy is compared with every sell of the same
                                                // date. A buy that fits two sells adds two pairs, so
                                                // the count is of pairs, not of distinct trades.
                                                int jsz = jlist.sell.size();
                                                for (int j = 0; j < jsz; j++) {

                                                    JtradeNotable js = (JtradeNotable) jlist.sell.elementAt(j);
                                                    if (js != null
                                                            && js.mktid != null
                                                            && js.confirmno == jc.confirmno
                                                            && js.mktid.equals(jc.mktid)) {

                                                        List<JmatchNotable> mlist = match.get(trxdate);
                                                        if (mlist == null) {

                                                            mlist = new ArrayList<JmatchNotable>();
                                                            match.put(trxdate, mlist);
                                                        }

                                                        mlist.add(new JmatchNotable(
                                                                new JtradeNotable(jc.cardid,
                                                                        jc.confirmno,
                                                                        jc.ordertime,
                                                                        jc.recno,
                                                                        jc.teamid,
                                                                        jc.mktid), js));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    valid = true;

                                    if (custtype != null
                                            && custtype.length() > 0) {
                                        valid = valid && util.isInset(jc.custtype, custtype);
                                    }
                                    if (KYCTYPES != null
                                            && KYCTYPES.length() > 0) {
                                        valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                                    }

                                    if (valid) {

                                        String reftype = jc.referno.substring(0, 2);

                                        if ("BU".equals(reftype)) {
                                            String transdate = jc.transdate.toString();
                                            if (transdate.compareTo(startdate) >= 0
                                                    && transdate.compareTo(enddate) <= 0
                                                    && jc.ordertime != null
                                                    && jc.mktid != null) {

                                                int jsz = jlist.sell.size();
                                                for (int j = 0; j < jsz; j++) {

                                                    JtradeNotable js = (JtradeNotable) jlist.sell.elementAt(j);
                                                    if (js != null
                                                            && js.mktid != null
                                                            && js.confirmno == jc.confirmno
                                                            && js.mktid.equals(jc.mktid)) {

                                                        // Same bucket as the other branch; here the list is
                                                        // created as a Vector.
                                                        Vector mlist = (Vector) match.get(trxdate);
                                                        if (mlist == null) {

                                                            mlist = new Vector();
                                                            match.put(trxdate, mlist);
                                                        }

                                                        mlist.addElement(new JmatchNotable(
                                                                new JtradeNotable(jc.cardid,
                                                                        jc.confirmno,
                                                                        jc.ordertime,
                                                                        jc.recno,
                                                                        jc.teamid,
                                                                        jc.mktid), js));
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

                    try {
                        if (br1 != null) {
                            br1.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        // The sell buckets are no longer needed once all pairs are built.
        trxmap.clear();
        trxmap = null;

        try {

            // HashMap order is unspecified. The first date that reaches the threshold decides
            // TRUE, and references are recorded only for that date's pairs.
            Iterator<String> it1 = match.keySet().iterator();
            while (it1.hasNext()) {
                //check each of date
                String transdate = it1.next();
                List<JmatchNotable> mlist = match.get(transdate);

                if (mlist != null) {

                    dumpMatch(mlist);

                    Trace.info(this, new StringBuilder("match list size = ")
                            .append(mlist.size())
                            .toString());

                    //the day counts when its number of matches reaches MatchCount
                    int counter = mlist.size();
                    Trace.info(this, new StringBuilder("match count <= counter ? ")
                            .append(matchCount)
                            .append(" <= ")
                            .append(counter)
                            .toString());

                    // The threshold is inclusive: MatchCount 3 accepts a date with exactly 3
                    // pairs. A MatchCount of 1 or less accepts any date with a pair.
                    if (counter >= matchCount) {

                        for (JmatchNotable jmat : mlist) {

                            if (jmat != null && person != null) {

                                // When the buy belongs to the person, the buy record is referenced
                                // with the seller's card. Otherwise the sell record is referenced
                                // with the buyer's card.
                                if (person.getIdentity().equals(jmat.buy.cardid)) {

                                    ReferenceInterface ref = person.addReference(command, new Reference(
                                            jmat.buy.recno,
                                            getTable(),
                                            null, jmat.sell.cardid));
                                    // References are also stored under the parameterised key so a
                                    // later cache hit can restore them.
                                    if (isAlwaysEvaluated() == false) {
                                        person.addAccordingReference(commandWithParams, ref);
                                    }

                                } else {

                                    ReferenceInterface ref = person.addReference(command, new Reference(
                                            jmat.sell.recno,
                                            getTable(),
                                            null, jmat.buy.cardid));
                                    if (isAlwaysEvaluated() == false) {
                                        person.addAccordingReference(commandWithParams, ref);
                                    }
                                }
                            }
                        }

                        // TRUE is cached for this parameter set unless evaluation is forced every
                        // time.
                        if (isAlwaysEvaluated() == false
                                && person != null) {
                            person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        }

                        return Boolean.TRUE;
                    }
                }
            }

        } finally {

            // Runs on the early TRUE return as well, so the match map and parser state are always
            // released.
            match.clear();
            match = null;

            jc.clear();
            jc = null;
        }

        // FALSE is cached when no date reaches the threshold, including when the card journal
        // could not be opened.
        if (isAlwaysEvaluated() == false
                && person != null) {
            person.setAccordingTo(commandWithParams, Boolean.FALSE);
        }

        return Boolean.FALSE;
    }

    public String[] getFunctions() {
        return FUNCTIONS;
    }

    public String getLogFile() {
        return logfile;
    }

}
