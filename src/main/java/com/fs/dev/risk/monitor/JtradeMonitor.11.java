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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {
	class JlistNotable {
		public Vector buy = new Vector();
		public Vector sell = new Vector();

		public String toString() {
			return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
		}
	}

	class JmatchNotable {
		public JtradeNotable buy = null;
		public JtradeNotable sell = null;

		public JmatchNotable(JtradeNotable b, JtradeNotable s) {
			buy = b;
			sell = s;
		}

		public String serialize() {
			return "buy=" + (buy == null ? "" : buy.serialize()) + ",sell="
					+ (sell == null ? "" : sell.serialize());
		}

		public String toString() {
			return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
		}
	}

	/**
	 * Evaluates the MATCHEDCONFIRMTEAM rule for one card. It returns TRUE when, on some trade date
	 * in the window, at least MatchCount later matches fall within PeriodMins of an earlier match.
	 * Each match pairs one of the card's trades with another trade that has the same confirm
	 * number. The result is cached per person under the restriction string unless the monitor is
	 * always evaluated.
	 */
	public Boolean getMATCHEDCONFIRMTEAM(Map args, Map objects)
			throws Exception {
		String cmd = "MATCHEDCONFIRMTEAM";
		Trace.info(this, cmd + " args : " + args + ", person="
				+ (objects == null ? null : objects.get("person")));
		String cardid = (String) objects.get("card");
		PersonalInterface per = (PersonalInterface)objects.get("person");
		// A person's identity takes precedence over the "card" entry.
		if (per != null)
			cardid = (String)per.getIdentity();
		if (cardid == null)
			throw new MonitorException("Card id not specified");

		Structure statRef = StructureManager
				.get("MATCHEDCONFIRMTEAM");
		if (statRef == null)
			throw new MonitorException("MATCHEDCONFIRMTEAM structure not found");

		String startdate = "";
		Variable PeriodMins = new Variable("PeriodMins");
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");

		String params = PeriodMins.toString() + ","
				+ VerifyDays.toString() + ","
				+ MatchCount.toString();

		statRef
				.unify(args, new Variable[] { PeriodMins, VerifyDays, MatchCount});

		if (PeriodMins.getObject() != null && VerifyDays.getObject() != null
				&& MatchCount.getObject() != null) {
			String restriction = cmd + "(" + PeriodMins.toString() + ","
					+ VerifyDays.toString() + "," + MatchCount.toString()
					+ ")";
			Boolean avalue = null;
			// The cache key holds all three parameter values, so a change to any of them forces a
			// fresh evaluation.
			if (!isAlwaysEvaluated() && per != null) {
				if ((avalue = (Boolean) per.getAccordingWith(restriction )) != null) {
					per.addReference(cmd, per.getAccordingReferences(restriction));
					return avalue;
				}
			}
			// If no start date can be derived, startdate stays "". Every date string then compares
			// >= "", so the lower bound is effectively open.
			java.sql.Date rday = (java.sql.Date) FunctionMonitor.PERIOD_OF(
					VerifyDays.toString(), "d", getDate());
			if (rday != null)
				startdate = rday.toString();
			// These throw NumberFormatException if the unified values are not plain integers.
			long periodMins = Long.parseLong(PeriodMins.toString());
			int matchCount = Integer.parseInt(MatchCount.toString());

			String kycs = (String) objects.get("kyctype");
			String assetsClass = (String) objects.get("xchgmkt");
			String custtypes = (String) objects.get("custtype");
			ExpressionInterface expr = (ExpressionInterface)objects.get("expression");
			if (expr != null) {
				// A filter for this command replaces all three criteria together, even with nulls,
				// rather than merging with the values from objects.
				Map flt = expr.getFilter(cmd);
				if (flt != null) {
					assetsClass = (String) flt.get("xchgmkt");
					kycs = (String) flt.get("kyctype");
					custtypes = (String) flt.get("custtype");
				}
			}
			String kyctype = (String) (getProperties() == null ? null
					: (kycs == null ? null : getProperties().get(kycs)));
			if (kyctype == null)
				kyctype = kycs;

			String enddate = getDate().toString();

			Hashtable refMap = new Hashtable();

			JtradeContent trade = new JtradeContent();
			BufferedReader reader = getBufferedReader(cardid);

			// collect the card's own confirmed trades, grouped by trade date
			try {
				if (reader != null) {
					if (startdate == null)
						startdate = "";
					Trace.info(this,
							cmd + ", current=" + getDate() + ", start="
									+ startdate + ", end=" + enddate
									+ ", xchgmkt=" + assetsClass + ", kyctypes="
									+ kyctype );
					JtradeNotable notable = null;
					JlistNotable refList = null;
					String row, tradedate = null;
					// The card id is converted before the loop so that it compares equal to the
					// parsed trade.cardid.
					cardid = convert(cardid);
					while ((row = reader.readLine()) != null) {
						if (row.trim().length()<=0)
							continue;
						trade.parse(row);

						if (trade.confirmno == 0 || !cardid.equals(trade.cardid))
							continue;

						if (assetsClass != null) {
							boolean flag = util.isInset(trade.xchgmkt,assetsClass);

							if (custtypes !=null && custtypes.length()>0)
								flag = flag && util.isInset(trade.custtype,custtypes);

							if (kyctype !=null && kyctype.length()>0)
								flag = flag && util.isInset(trade.kyctype,kyctype);

							if (flag) {
								tradedate = trade.transdate.toString();
								// java.sql.Date.toString gives yyyy-mm-dd, so string order matches
								// date order. Both bounds are inclusive.
								if ((tradedate.compareTo(startdate) >= 0 && tradedate
										.compareTo(enddate) <= 0)
										&& (trade.ordertime != null)) {
									refList = (JlistNotable) refMap
											.get(tradedate);
									if (refList == null) {
										refList = new JlistNotable();
										refMap.put(tradedate, refList);
									}
									notable = new JtradeNotable(trade.cardid,
											trade.confirmno, trade.ordertime,
											trade.recno, trade.teamid, trade.mktid);
									// The card's own trades always go into sell; buy is never
									// filled in this method.
									refList.sell.addElement(notable);
								}
							}

						} else {
							boolean flag = true;
							if (custtypes !=null && custtypes.length()>0)
								flag = flag && util.isInset(trade.custtype,custtypes);

							if (kyctype !=null && kyctype.length()>0)
								flag = flag && util.isInset(trade.kyctype,kyctype);

							if (flag) {
								tradedate = trade.transdate.toString();
								if ((tradedate.compareTo(startdate) >= 0 && tradedate
										.compareTo(enddate) <= 0)
										&& (trade.ordertime != null)) {
									refList = (JlistNotable) refMap
											.get(tradedate);
									if (refList == null) {
										refList = new JlistNotable();
										refMap.put(tradedate, refList);
									}
									notable = new JtradeNotable(trade.cardid,
											trade.confirmno, trade.ordertime,
											trade.recno, trade.teamid, trade.mktid);
									refList.sell.addElement(notable);
								}
							}
						}
					}
				} else {
					Trace.info(this, cmd + " Stream reader null '" + getTable()
							+ "' : " + cardid);
				}

			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
				}
			}

			// pair the collected trades with other trades of the same date sharing the confirm number
			JlistNotable jList = null;
			Hashtable refTable = new Hashtable();
			Vector mlist = null;
			Iterator iter = refMap.keySet().iterator();
			while (iter.hasNext()) {

				String trxdate = (String) iter.next();

				jList = (JlistNotable) refMap.get(trxdate);

				if (jList != null) {
					Trace.info(this, "List size buy=" + jList.buy.size()
							+ ", sell=" + jList.sell.size() + ", trxdate="
							+ trxdate + ", enddate=" + enddate );
					// The second pass reads the stream for the trade date rather than the card,
					// scanning other cards' trades on that day.
					reader = getBufferedReader(trxdate);
					boolean flag = true;
					JtradeNotable notable = null;
					try {
						if (reader != null) {
							String row = null;
							while ((row = reader.readLine()) != null) {

								if (row.trim().length()<=0)
									continue;
								trade.parse(row);
								if (trade.confirmno == 0)
									continue;

								flag = true;
								// Trades of the same card are excluded here only when the
								// jtrade.difcard system property is set. Otherwise a card can
								// match its own rows in this branch.
								if (System.getProperty("jtrade.difcard")!=null) {
									flag = !cardid.equals(trade.cardid);
								}

								if (!flag)
									continue;

								if (assetsClass != null) {

									flag = util.isInset(trade.xchgmkt,assetsClass);

									if (custtypes !=null && custtypes.length()>0)
										flag = flag && util.isInset(trade.custtype,custtypes);

									if (kyctype !=null && kyctype.length()>0)
										flag = flag && util.isInset(trade.kyctype,kyctype);

									if (flag) {
										String tradedate = trade.transdate.toString();
										if ((tradedate.compareTo(startdate) >= 0 && tradedate
												.compareTo(enddate) <= 0)
												&& (trade.ordertime != null)) {
											int siz = jList.sell.size();
											for (int i=0;i<siz;i++) {
												notable = (JtradeNotable)jList.sell.elementAt(i);
												if (notable!=null && notable.confirmno==trade.confirmno) {
													mlist = (Vector)refTable.get(trxdate);
													if (mlist==null) {
														mlist = new Vector();
														refTable.put(trxdate, mlist);
													}
													// In each pair, buy is the counterpart trade and
													// sell is the card's own collected trade.
													mlist.addElement(new JmatchNotable(new JtradeNotable(trade.cardid,
																	trade.confirmno,
																	trade.ordertime,
																	trade.recno, trade.teamid, trade.mktid), notable));
												}
											}
										}
									}
								} else {

									flag = true;
									if (custtypes !=null && custtypes.length()>0)
										flag = flag && util.isInset(trade.custtype,custtypes);

									if (kyctype !=null && kyctype.length()>0)
										flag = flag && util.isInset(trade.kyctype,kyctype);

									if (flag) {

										String tradedate = trade.transdate.toString();
										if ((tradedate.compareTo(startdate) >= 0 && tradedate
												.compareTo(enddate) <= 0)
												&& (trade.ordertime != null)) {
											int siz = jList.sell.size();
											for (int i=0;i<siz;i++) {
												notable = (JtradeNotable)jList.sell.elementAt(i);
												if (notable!=null && notable.confirmno==trade.confirmno) {
													// Without a market filter, a pair also needs a
													// different card and the same team id.
													if (!notable.cardid.equals(trade.cardid) && notable.teamid==trade.teamid) {
														mlist = (Vector)refTable.get(trxdate);
														if (mlist==null) {
															mlist = new Vector();
															refTable.put(trxdate, mlist);
														}
														mlist.addElement(new JmatchNotable(new JtradeNotable(trade.cardid,
															trade.confirmno,
															trade.ordertime,
															trade.recno, trade.teamid, trade.mktid), notable));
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
							if (reader != null)
								reader.close();
						} catch (Exception e) {
						}
					}
				}
			}
			refMap.clear();
			refMap = null;

			try {
				// Converts minutes to milliseconds, e.g. 5 -> 300000.
				periodMins = periodMins * 60 * 1000;
				JmatchNotable jmatch = null;
				int flen = 0;
				Vector friendList = null;

				iter = refTable.keySet().iterator();
				while (iter.hasNext()) {
					String tradedate = (String) iter.next();
					mlist = (Vector) refTable.get(tradedate);
					if (mlist != null) {
						dumpMatch(mlist);

						long diff = 0;
						int isz = mlist.size();
						friendList = new Vector();
						// Each match i is compared only with later matches j. counter does not
						// include i itself. With MatchCount=2 and PeriodMins=5, i at 10:00 with j
						// at 10:03 and 10:04 gives counter=2 and so TRUE.
						for (int i = 0; i < isz; i++) {
							jmatch = (JmatchNotable) mlist.elementAt(i);
							if (jmatch != null) {
								int counter = 0;
								friendList.removeAllElements();
								friendList.addElement(jmatch);
								for (int j = i + 1; j < isz; j++) {
									JmatchNotable match = (JmatchNotable) mlist
											.elementAt(j);
									if (match != null) {

										// The window is measured on the card's own order times
										// (sell), even though the trace prints buy times.
										diff = Math.abs(jmatch.sell.ordertime
												.getTime()
												- match.sell.ordertime.getTime());
										Trace.debug(this, "periodMins =" + diff
												+ ", ("
												+ jmatch.buy.ordertime + " - "
												+ match.buy.ordertime + "), ("
												+ jmatch.buy.confirmno
												+ " - " + match.buy.confirmno
												+ "), bu=" + match.buy.recno
												+ ", se=" + match.sell.recno
												);

										// friendList collects every later match, not only those
										// inside the window, so references are added for all of
										// them.
										friendList.addElement(match);
										if (diff <= periodMins) {
											++counter;
											Trace.info(this, " count " + counter );
										}
									}
								}

								Trace.info(this, "match count <= counter ? "
										+ matchCount + " <= " + counter );
								// The first date and index to reach the threshold returns at once.
								// Hashtable key order is unspecified, so which date produces the
								// references can vary.
								if (counter >= matchCount) {

									if (per != null ) {
										flen = friendList.size();
										for (int k=0;k<flen;k++) {
											jmatch = (JmatchNotable) friendList.elementAt(k);
											if (jmatch != null) {
												// The reference points at the record that belongs to
												// this person and names the other card.
												if (((PersonalInterface)per).getIdentity().equals(jmatch.buy.cardid)) {
													ReferenceInterface ref = ((PersonalInterface)per).addReference(cmd,
															new Reference(jmatch.buy.recno, getTable(), null, jmatch.sell.cardid));
													// These stored references are what a cached hit
													// returns through getAccordingReferences.
													if (!isAlwaysEvaluated())
														((PersonalInterface)per).addAccordingReference(restriction,ref);
												} else {
													ReferenceInterface ref = ((PersonalInterface)per).addReference(cmd,
															new Reference(jmatch.sell.recno, getTable(), null, jmatch.buy.cardid));
													if (!isAlwaysEvaluated())
														((PersonalInterface)per).addAccordingReference(restriction,ref);
												}
											}
										}
									}

									friendList.removeAllElements();
									friendList = null;

									if (!isAlwaysEvaluated() && per!=null)
										per.setAccordingTo(restriction, Boolean.TRUE );
									return Boolean.TRUE;

								}
							}
						}
						friendList.removeAllElements();
						friendList = null;
					}
				}

			} finally {
				// This runs on the early TRUE return as well.
				refTable.clear();
				refTable = null;
				trade.clear();
				trade = null;
			}

			if (!isAlwaysEvaluated() && per!=null)
				per.setAccordingTo(restriction, Boolean.FALSE);
			return Boolean.FALSE;
		}
		// Reached when any of the three parameters did not unify.
		throw new MonitorException(cmd + "(" + params
				+ ") null error, parameter name could not be found");
	}

}
