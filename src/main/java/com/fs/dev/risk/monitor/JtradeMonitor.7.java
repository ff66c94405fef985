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
 * Journal monitor that evaluates trade rules over journal records, here the DEALCONFIRMINTEAM
 * rule.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

    /**
     * Trades of one card on one trade date, kept in trxmap under that date.
     */
    class JlistNotable {
        public Vector buy=new Vector();
        public Vector sell=new Vector();

        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("{").append("buy=").append(buy).append(",").append("sell=").append(sell).append("}");
            return sb.toString();
        }
    }

    /**
     * One buy record paired with the sell it matched on confirmno and teamid. serialize writes an
     * empty side for null.
     */
    class JmatchNotable {
        public JtradeNotable buy = null;
        public JtradeNotable sell = null;

        public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
            this.buy = buy;
            this.sell = sell;
        }

        public String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append("buy=").append(buy == null ? "" : buy.serialize()).
                append(",sell=").append(sell == null ? "" : sell.serialize());
            return sb.toString();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("{").append("buy=").append(buy).append(",").append("sell=").append(sell).append("}");
            return sb.toString();
        }
    }



    //团伙交易监控: 在回溯天数(VerifyDays)内, 同一交易日同团队同成交编号的买卖匹配次数达到 MatchCount 即成立
    //可按 xchgmkt, kyctype, custtype 过滤交易记录
    public Boolean getDEALCONFIRMINTEAM(Map args, Map transientVar) throws Exception {
        // Returns TRUE when the rule holds and FALSE otherwise. Throws MonitorException when no
        // card, structure or parameters are found.
        String command = "DEALCONFIRMINTEAM";
        Trace.info(this, new StringBuilder("DEALCONFIRMINTEAM args : ").append(args).
                   append(", person=").append(transientVar == null?null:transientVar.get("person")).
                   toString());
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
            throw new MonitorException(command + " structure not found");
        }
        String startdate = "";
        Variable VerifyDays = new Variable("VerifyDays");
        Variable MatchCount = new Variable("MatchCount");
        // Built before unify, so it names the variables themselves. It is used only in the error
        // message.
        String params = new StringBuilder().append(VerifyDays.toString()).
            append(",").append(MatchCount.toString()).toString();
        struct.unify(args, new Variable[]{VerifyDays, MatchCount});
        // If either parameter is missing from args, the method throws at the end instead of
        // returning false.
        if (VerifyDays.getObject() != null && MatchCount.getObject() != null) {
            String commandWithParams = new StringBuilder().append(command).append("(").
                append(VerifyDays.toString()).append(",").
                append(MatchCount.toString()).append(")").toString();
            // The cached result is keyed by the command with its parameter values, so calls with
            // another VerifyDays or MatchCount are evaluated separately. On a hit the cached
            // references are added again under the plain command name.
            if (!this.isAlwaysEvaluated() && (person != null)) {
                Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
                if (avalue != null) {
                    person.addReference(command,
                                        person.getAccordingReferences(commandWithParams));
                    return avalue;
                }
            }
            // Start of the look-back window, VerifyDays days before the monitor date. If it cannot
            // be computed, startdate stays empty.
            java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),
                "D", this.getDate());
            if (date != null) {
                startdate = date.toString();
            }
            // A MatchCount that is not an integer throws NumberFormatException here.
            int matchCount = Integer.parseInt(MatchCount.toString());
            String kyctype = (String) transientVar.get("kyctype");
            String xchgmkt = (String) transientVar.get("xchgmkt");
            String custtype = (String) transientVar.get("custtype");
            ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
            // When the expression has a filter for this command, all three filters are replaced by
            // its values. A null value there switches that filter off.
            if (exp != null) {
                Map map = exp.getFilter(command);
                if (map != null) {
                    xchgmkt = (String) map.get("xchgmkt");
                    kyctype = (String) map.get("kyctype");
                    custtype = (String) map.get("custtype");
                }
            }
            // kyctype is looked up in the monitor properties to get the set of KYC types. If there
            // is no mapping, the raw value is used as the set.
            String KYCTYPES = this.getProperties() == null ? null :
                (kyctype == null ? null :
                 (String) this.getProperties().get(kyctype));
            if (KYCTYPES == null) {
                KYCTYPES = kyctype;
            }
            String enddate = this.getDate().toString();
            Map trxmap = new HashMap();
            JtradeContent jc = new JtradeContent();
            // A null reader means there is no journal for this card. It is only logged, and the
            // result is false.
            BufferedReader br = this.getBufferedReader(card);
            try {
                if (br != null) {
                    if (startdate == null) {
                        startdate = "";
                    }
                    Trace.info(this, new StringBuilder(command).append(", current=").append(this.getDate()).
                               append(", start=").append(startdate).
                               append(", end=").
                               append (enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").
                               append(KYCTYPES).toString());
                    // The reader was opened with the raw card above. From here on card is in
                    // converted form for comparison with jc.cardid, so this must stay after
                    // getBufferedReader.
                    card = convert(card);
                    String line = null;
                    while ( (line = br.readLine()) != null) {
                        if (line.trim().length() <= 0) {
                            continue;
                        }
                        // jc is reused for every line, so anything kept past the next parse is
                        // copied into a new JtradeNotable.
                        jc.parse(line);
                        // Records with confirmno 0 cannot be paired and are skipped in both
                        // passes.
                        if (jc.confirmno == 0) {
                            continue;
                        }
                        if (!card.equals(jc.cardid)) {
                            continue;
                        }
                        // With xchgmkt null the market is not checked. An empty custtype or KYC
                        // set likewise means no filter on that field.
                        if (xchgmkt != null) {
                            boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
                            if ( (custtype != null) && (custtype.length() > 0)) {
                                valid = valid && util.isInset(jc.custtype, custtype);
                            }
                            if ( (KYCTYPES != null) && (KYCTYPES.length() > 0)) {
                                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                            }
                            if (valid) {
                                String reftype = jc.referno.substring(0, 2);
                                if ("SE".equals(reftype)) {
                                    String transdate = jc.transdate.toString();
                                    // Dates are compared as strings. This works because
                                    // java.sql.Date.toString gives yyyy-mm-dd, so text order
                                    // equals date order. An empty startdate sorts before every
                                    // date, so the window then has no lower bound.
                                    if ( (transdate.compareTo(startdate) >= 0) &&
                                        (transdate.compareTo(enddate) <= 0) &&
                                        (jc.ordertime != null)) {
                                        /*交易记录加入队列*/
                                        JlistNotable jlist = (JlistNotable) trxmap.
                                            get(transdate);
                                        if (jlist == null) {
                                            jlist = new JlistNotable();
                                            trxmap.put(transdate, jlist);
                                        }
                                        // Only the sell list is filled. The SE records collected
                                        // here are later paired against BU records read by date.
                                        jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno,
                                            jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                    }
                                }
                            }
                        }
                        else {
                            boolean valid = true;
                            if ( (custtype != null) && (custtype.length() > 0)) {
                                valid = valid && util.isInset(jc.custtype, custtype);
                            }
                            if ( (KYCTYPES != null) && (KYCTYPES.length() > 0)) {
                                valid = valid && util.isInset(jc.kyctype, KYCTYPES);
                            }
                            if (valid) {
                                String reftype = jc.referno.substring(0, 2);
                                if ("SE".equals(reftype)) {
                                    String transdate = jc.transdate.toString();
                                    if ( (transdate.compareTo(startdate) >= 0) &&
                                        (transdate.compareTo(enddate) <= 0) &&
                                        (jc.ordertime != null)) {
                                        /*交易记录加入队列*/
                                        JlistNotable jlist = (JlistNotable) trxmap.
                                            get(transdate);
                                        if (jlist == null) {
                                            jlist = new JlistNotable();
                                            trxmap.put(transdate, jlist);
                                        }
                                        jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno,
                                            jc.ordertime, jc.recno, jc.teamid, jc.mktid));
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Trace.info(this, new StringBuilder(command).
                               append(" Stream reader null '").
                               append(this.getTable()).append("' : ").append(
                        card).toString());
                }
            }
            finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                }
                catch (Exception e) {}
            }
            Map match = new HashMap();
            Iterator it = trxmap.keySet().iterator();
            while (it.hasNext()) {
                String trxdate = (String) it.next();
                JlistNotable jlist = (JlistNotable) trxmap.get(trxdate);
                if (jlist != null) {
                    Trace.info(this,
                               new StringBuilder(
                                   "List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).
                               append(", trxdate=").append(trxdate).
                               append(", enddate=").append(enddate).
                               toString());
                    // The second pass opens the journal keyed by trade date rather than by card
                    // and never checks the card id, so a buy from any card counts when its
                    // confirmno and teamid match a sell collected for this card on that date.
                    BufferedReader br1 = this.getBufferedReader(trxdate);
                    try {
                        if (br1 != null) {
                            String line = null;
                            while ( (line = br1.readLine()) != null) {
                                if (line.trim().length() <= 0) {
                                    continue;
                                }
                                jc.parse(line);
                                if (jc.confirmno == 0) {
                                    continue;
                                }
                                boolean valid = true;
                                if (valid) {
                                    if (xchgmkt != null) {
                                        valid = util.isInset(jc.xchgmkt, xchgmkt);
                                        if ( (custtype != null) &&
                                            (custtype.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.custtype,
                                                             custtype);
                                        }
                                        if ( (KYCTYPES != null) &&
                                            (KYCTYPES.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.kyctype,
                                                             KYCTYPES);
                                        }
                                        if (valid) {
                                            String reftype = jc.referno.substring(0,
                                                2);
                                            if ("BU".equals(reftype)) {
                                                String transdate = jc.transdate.
                                                    toString();
                                                if ( (transdate.
                                                      compareTo(startdate) >= 0) &&
                                                    (transdate.
                                                     compareTo(enddate) <= 0) &&
                                                    (jc.ordertime != null) &&
                                                    (jc.teamid != null)) {
                                                    JtradeNotable js;
                                                    int jsz = jlist.sell.size();
                                                    int j = 0;
                                                    for (j = 0; j < jsz; j++) {
                                                        js = (JtradeNotable) jlist.sell.elementAt(j);
                                                        // Each matching sell adds its own pair, so one buy
                                                        // can count more than once. For example, sells
                                                        // (confirmno 7, team A) and (7, A) plus one buy (7,
                                                        // A) give a count of 2 for that date.
                                                        if (js != null &&
                                                            js.teamid != null &&
                                                            js.confirmno == jc.confirmno
                                                            && js.teamid.equals(jc.teamid)) {
                                                            /*交易记录加入队列*/
                                                            List mlist = (List)
                                                                match.
                                                                get(trxdate);
                                                            if (mlist == null) {
                                                                mlist = new ArrayList();
                                                                match.
                                                                    put(trxdate,
                                                                    mlist);
                                                            }
                                                            mlist.
                                                                add(new
                                                                JmatchNotable(
                                                                new JtradeNotable(
                                                                jc.cardid,
                                                                jc.confirmno,
                                                                jc.ordertime,
                                                                jc.recno,
                                                                jc.teamid,
                                                                jc.mktid),
                                                                js));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        valid = true;
                                        if ( (custtype != null) &&
                                            (custtype.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.custtype,
                                                             custtype);
                                        }
                                        if ( (KYCTYPES != null) &&
                                            (KYCTYPES.length() > 0)) {
                                            valid = valid &&
                                                util.isInset(jc.kyctype,
                                                             KYCTYPES);
                                        }
                                        if (valid) {
                                            String reftype = jc.referno.substring(0,
                                                2);
                                            if ("BU".equals(reftype)) {
                                                String transdate = jc.transdate.
                                                    toString();
                                                if ( (transdate.
                                                      compareTo(startdate) >= 0) &&
                                                    (transdate.
                                                     compareTo(enddate) <= 0) &&
                                                    (jc.ordertime != null) &&
                                                    (jc.teamid != null)) {
                                                    JtradeNotable js;
                                                    int jsz = jlist.sell.size();
                                                    for (int j = 0; j < jsz; j++) {
                                                        js = (JtradeNotable) jlist.sell.elementAt(j);
                                                        if (js != null &&
                                                            js.teamid != null &&
                                                            js.confirmno == jc.confirmno
                                                            && js.teamid.equals(jc.teamid)) {
                                                            Vector mlist = (Vector) match.get(trxdate);
                                                            if (mlist == null) {
                                                                mlist = new Vector();
                                                                match.
                                                                    put(trxdate,
                                                                    mlist);
                                                            }
                                                            mlist.
                                                                addElement(new JmatchNotable(
                                                                new JtradeNotable(
                                                                jc.cardid,
                                                                jc.confirmno,
                                                                jc.ordertime,
                                                                jc.recno,
                                                                jc.teamid,
                                                                jc.mktid),
                                                                js));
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
                    finally {
                        try {
                            if (br1 != null) {
                                br1.close();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            // The sell lists are no longer needed once the pairs are in match.
            trxmap.clear();
            trxmap = null;
            try {
                Trace.info(this, new StringBuilder("match set : ").append(match.size()).toString());
                Iterator it1 = match.keySet().iterator();
                while (it1.hasNext()) {
                    String transdate = (String) it1.next();
                    List mlist = (List) match.get(transdate);
                    if (mlist != null) {
                        dumpMatch(mlist);
                        Trace.info(this, new StringBuilder("match list size = ").append(
                                           mlist.size()).toString());
                        int counter = mlist.size();
                        Trace.info(
                            this,
                            new StringBuilder("match count <= counter ? ").append(matchCount).
                                append(" <= ").append(counter).
                                toString());
                        // The threshold applies to each trade date on its own and is not summed
                        // over the window. With MatchCount 3 and 2 matches on each of two days,
                        // the result is false.
                        if (counter >= matchCount) {
                            Iterator mit = mlist.iterator();
                            while (mit.hasNext()) {
                                JmatchNotable jmat = (JmatchNotable) mit.next();
                                if ( (jmat != null) && (person != null)) {
                                    // The reference points at the record on the person's own side
                                    // and carries the counterparty's card. A person who is not the
                                    // buyer is taken to be the seller.
                                    if (person.getIdentity().equals(jmat.buy.cardid)) {
                                        ReferenceInterface ref = person.addReference(command,new Reference( jmat.buy.recno,this.getTable(),null,jmat.sell.cardid));
                                        if (!isAlwaysEvaluated()) {
                                            person.addAccordingReference(
                                                commandWithParams, ref);
                                        }
                                    }
                                    else {
                                        ReferenceInterface ref = person.addReference(command,new Reference(jmat.sell.
                                            recno,this.getTable(),null,jmat.buy.
                                            cardid));
                                        if (!isAlwaysEvaluated()) {
                                            person.addAccordingReference(
                                                commandWithParams, ref);
                                        }
                                    }
                                }
                            }
                            if (!this.isAlwaysEvaluated() && (person != null)) {
                                person.setAccordingTo(commandWithParams, Boolean.TRUE);
                            }
                            // Returns on the first date that reaches the threshold. HashMap order
                            // is unspecified, so which date's pairs get recorded as references is
                            // not fixed.
                            return Boolean.TRUE;
                        }
                    }
                }
            }
            finally {
                // This also runs on the true return, so match and jc cannot be used afterwards.
                match.clear();
                match = null;

                jc.clear();
                jc = null;
            }
            // A negative result is cached too, so later calls with the same parameters return
            // false without reading the journal again.
            if (!this.isAlwaysEvaluated() && (person != null)) {
                person.setAccordingTo(commandWithParams, Boolean.FALSE);
            }
            return Boolean.FALSE;
        }
        throw new MonitorException(new StringBuilder(command).append("(").append(
            params).append(") null error, parameter name could not be found").
                                   toString());
    }

}
