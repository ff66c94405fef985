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

/**
 * Journal monitor for MATCHEDTRADERCOUNT. It counts, per transaction date, the buy and sell
 * records paired by confirm number and market id, where the sell side belongs to the card.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

    class JlistNotable {
        public Vector buy = new Vector();
        public Vector sell = new Vector();
        public String toString() {
            return super.toString() + "{buy=" + this.buy + ",sell=" + this.sell + "}";
        }
    }

    class JmatchNotable {
        public JtradeNotable buy = null;
        public JtradeNotable sell = null;
        public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
            this.buy = buy;
            this.sell = sell;
        }
        /**
         * A missing side is written as an empty value, e.g. "buy=,sell=..." when buy is null.
         */
        public String serialize() {
            return "buy=" + (buy == null ? "" : buy.serialize()) + "," +
                   "sell=" + (sell == null ? "" : sell.serialize());
        }
        public String toString() {
            return super.toString() + "{buy=" + this.buy + ",sell=" + this.sell + "}";
        }
    }

    /**
     * Returns TRUE if on some date in the window the number of matched pairs satisfies Operator
     * against MatchCount. Unless isAlwaysEvaluated() is set, both TRUE and FALSE are cached on the
     * person.
     */
    public Boolean getMATCHEDTRADERCOUNT(Map args, Map transientVar) throws Exception {
        String command = "MATCHEDTRADERCOUNT";
        Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person")));

        /** variable */
        String card = (String)transientVar.get("card");
        // A person's identity takes precedence over the card given in transientVar.
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        /** structure */
        Structure struct = StructureManager.get("MATCHEDTRADERCOUNT");
        if (struct == null) {
            throw new MonitorException(command + " structure not found");
        }
        String startdate = "";
        Variable Operator = new Variable("Operator");
        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");
        String params = Operator.toString() + "," + VerifyDays.toString() + "," + MatchCount.toString();
        struct.unify(args, new Variable[]{Operator, VerifyDays, MatchCount});
        if (Operator.getObject() == null || VerifyDays.getObject() == null || MatchCount.getObject() == null) {
            throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
        }
        // This is the cache key. It includes the parameter values, so different operators, windows
        // or counts are cached separately.
        String commandWithParams = command + "(" + Operator.toString() + "," + VerifyDays.toString()  + "," +
                                    MatchCount.toString() + ")";
        /** evaluate */
        if (!isAlwaysEvaluated() && person != null) {
            // A cached result is returned only together with the references recorded when it was
            // first computed, so the person's reference list is the same as after a full
            // evaluation.
            Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        /** fixed argument */
        java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
        if (date != null) startdate = date.toString();
        String operate = Operator.toString();
        // MatchCount must be an integer string, otherwise NumberFormatException is thrown.
        int matchCount = Integer.parseInt(MatchCount.toString());
        /** transient variable */
        String kyctype = (String)transientVar.get("kyctype");
        String xchgmkt = (String)transientVar.get("xchgmkt");
        String custtype = (String)transientVar.get("custtype");
        /** filter */
        ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
        // A filter for this command replaces all three values. A key missing from the map sets
        // that value to null and so drops that restriction.
        if (exp != null) {
            Map map = exp.getFilter(command);
            if (map != null) {
                xchgmkt = (String)map.get("xchgmkt");
                kyctype = (String)map.get("kyctype");
                custtype = (String)map.get("custtype");
            }
        }
        /** Get KYCTYPE List */
        String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype)));
        if (KYCTYPES == null) KYCTYPES = kyctype;
        /** end date */
        String enddate = getDate().toString();

        /** sell records of the card grouped by transaction date */
        Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();

        /** select */
        JtradeContent jc = new JtradeContent();
        BufferedReader br = getBufferedReader(card);
        try {
            if (br != null) {
                /** parse for record */
                if (startdate == null) startdate = "";
                Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate  + ", end=" + enddate +
                                 ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
                // The reader is opened with the card as given, but records are compared against
                // the converted form.
                card = convert(card);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.trim().length() <= 0) continue;
                    jc.parse(line);
                    // Lines whose confirm number is zero are skipped.
                    if (jc.confirmno != 0L) {
                        if (card.equals(jc.cardid)) {
                            // With xchgmkt set, records must also be in that market set. Empty
                            // custtype or KYCTYPES apply no restriction.
                            if (xchgmkt != null) {
                                boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                                if (custtype != null && custtype.length() > 0)
                                    valid = valid &&  util.isInset(jc.custtype, custtype);
                                if (KYCTYPES != null && KYCTYPES.length() > 0)
                                    valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                if (valid) {
                                    // The first two characters of referno give the side. A referno
                                    // shorter than two characters throws here.
                                    String reftype = jc.referno.substring(0, 2);
                                    /** SE */
                                    if ("SE".equals(reftype)) {
                                        String transdate = jc.transdate.toString();
                                        // Dates are compared as yyyy-mm-dd strings, where text
                                        // order equals date order. The window is inclusive at both
                                        // ends. When startdate is empty, every date passes the
                                        // lower bound.
                                        if (transdate.compareTo(startdate) >= 0 &&
                                            transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                                            JlistNotable jlist = trxmap.get(transdate);
                                            if (jlist == null) {
                                                jlist = new JlistNotable();
                                                trxmap.put(transdate, jlist);
                                            }
                                            jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                        }
                                    }
                                }
                            } else {
                                boolean valid = true;
                                if (custtype != null && custtype.length() > 0)
                                    valid = valid &&  util.isInset(jc.custtype, custtype);
                                if (KYCTYPES != null && KYCTYPES.length() > 0)
                                    valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                if (valid) {
                                    String reftype = jc.referno.substring(0, 2);
                                    /** SE */
                                    if ("SE".equals(reftype)) {
                                        String transdate = jc.transdate.toString();
                                        if (transdate.compareTo(startdate) >= 0 &&
                                            transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
                                            JlistNotable jlist = trxmap.get(transdate);
                                            if (jlist == null) {
                                                jlist = new JlistNotable();
                                                trxmap.put(transdate, jlist);
                                            }
                                            jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
            }
        } finally {
            try { if (br != null) br.close(); } catch (Exception e) {}
        }

        /** match */
        Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();
        // Second pass. For each date holding sells of the card, read that date's journal and pair
        // each BU record with a sell that has the same confirm number and market id. Buy records
        // are not restricted to the card, so the counterpart can be anyone.
        for (Iterator<String> it = trxmap.keySet().iterator(); it.hasNext(); ) {
            String trxdate = it.next();
            JlistNotable jlist = trxmap.get(trxdate);
            /** only check with buy */
            if (jlist != null) {
                Trace.info(this, "List size buy=" + jlist.buy.size() + ", sell=" + jlist.sell.size() +
                                 ", trxdate=" + trxdate + ", enddate=" + enddate);
                BufferedReader br1 = getBufferedReader(trxdate);
                try {
                    if (br1 != null) {
                        String line = null;
                        while ((line = br1.readLine()) != null) {
                            if (line.trim().length() <= 0) continue;
                            // jc is reused across both passes, and each parse overwrites the
                            // previous record.
                            jc.parse(line);
                            if (jc.confirmno != 0L) {
                                {
                                    boolean valid = true;
                                    if (valid) {
                                        if (xchgmkt != null) {
                                            valid = util.isInset(jc.xchgmkt, xchgmkt);
                                            if (custtype != null && custtype.length() > 0)
                                                valid = valid &&  util.isInset(jc.custtype, custtype);
                                            if (KYCTYPES != null && KYCTYPES.length() > 0)
                                                valid = valid &&  util.isInset(jc.kyctype, KYCTYPES);
                                            if (valid) {
                                                String reftype = jc.referno.substring(0, 2);
                                                /** BUY */
                                                if ("BU".equals(reftype)) {
                                                    String transdate = jc.transdate.toString();
                                                    if (transdate.compareTo(startdate) >= 0 &&
                                                        transdate.compareTo(enddate) <= 0 &&
                                                        jc.ordertime != null &&
                                                        jc.mktid != null) {
                                                        // Every buy is tried against every sell of the date,
                                                        // so the cost is buys times sells. One buy that
                                                        // shares confirm number and market id with two sells
                                                        // yields two pairs.
                                                        int jsz = jlist.sell.size();
                                                        for (int j = 0; j < jsz; j++) {
                                                            JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                                            /** buy and sell with the same confirm number and market id */
                                                            if (js != null && js.mktid != null &&
                                                                js.confirmno == jc.confirmno &&
                                                                js.mktid.equals(jc.mktid)) {
                                                                List<JmatchNotable> mlist = match.get(trxdate);
                                                                if (mlist == null) {
                                                                    mlist = new ArrayList<JmatchNotable>();
                                                                    match.put(trxdate, mlist);
                                                                }
                                                                mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            valid = true;
                                            if (custtype != null && custtype.length() > 0)
                                                valid = valid &&  util.isInset(jc.custtype, custtype);
                                            if (KYCTYPES != null && KYCTYPES.length() > 0)
                                                valid = valid &&  util.isInset(jc .kyctype, KYCTYPES);
                                            if (valid) {
                                                String reftype = jc.referno.substring(0, 2);
                                                /** BUY */
                                                if ("BU".equals(reftype)) {
                                                    String transdate = jc.transdate.toString();
                                                    if (transdate.compareTo(startdate) >= 0 &&
                                                        transdate.compareTo(enddate) <= 0 &&
                                                        jc.ordertime != null &&
                                                        jc.mktid != null) {
                                                        int jsz = jlist.sell.size();
                                                        for (int j = 0; j < jsz; j++) {
                                                            JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
                                                            /** buy and sell with the same confirm number and market id */
                                                            if (js != null && js.mktid != null &&
                                                                js.confirmno == jc.confirmno &&
                                                                js.mktid.equals(jc.mktid)) {
                                                                // Within one call xchgmkt never changes, so every
                                                                // list reaching this cast was created as a Vector
                                                                // just below. Lists from the ArrayList branch never
                                                                // meet it, and mixing the two would make this cast
                                                                // fail.
                                                                Vector mlist = (Vector)match.get(trxdate);
                                                                if (mlist == null) {
                                                                    mlist = new Vector();
                                                                    match.put(trxdate, mlist);
                                                                }
                                                                mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));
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
                } finally {
                    try { if (br1 != null) br1.close(); } catch (Exception e) {}
                }
            }
        }
        // The sell lists are no longer needed once pairs are built.
        trxmap.clear();
        trxmap = null;

        try {
            Trace.info(this, "match set = " + match.size());
            /** all matched */
            for (Iterator<String> it = match.keySet().iterator(); it.hasNext(); ) {
                String transdate = it.next();
                List<JmatchNotable> mlist = match.get(transdate);
                if (mlist != null) {
                    dumpMatch(mlist);
                    Trace.info(this, "match list size = " + mlist.size());
                    int counter = mlist.size();
                    Trace.info(this, "match count <= counter ? " + matchCount + " <= " + counter);
                    /** true */
                    if (compareDecimal(operate, new BigDecimal(matchCount), new BigDecimal(counter))) {
                        /** add references */
                        for (JmatchNotable jmat : mlist) {
                            if (jmat != null && person != null) {
                                /** reference the person's own record with the counterpart card */
                                if (person.getIdentity().equals(jmat.buy.cardid)) {
                                    ReferenceInterface ref = person.addReference(command,
                                                        new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
                                    // This is stored under the cache key so that a later cached
                                    // hit can replay it.
                                    if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                } else {
                                    ReferenceInterface ref = person.addReference(command,
                                                        new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
                                    if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
                            }
                        }
                        /** set result */
                        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.TRUE);
                        /** return */
                        return Boolean.TRUE;
                    }
                }
            }
        } finally {
            // This also runs on the early TRUE return.
            match.clear();
            match = null;
            jc.clear();
            jc = null;
        }
        // FALSE is cached as well, so the journals are not read again for the same parameters.
        if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.FALSE);
        return Boolean.FALSE;
    }

}
