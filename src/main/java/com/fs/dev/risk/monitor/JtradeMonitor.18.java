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

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {
	
	private String logfile = null;

	private boolean debug = false;
	
	/**
	 * Pairs a buy trade with the sell trade it matched.
	 */
	class JmatchNotable {
		
		public JtradeNotable buy = null;
		
		public JtradeNotable sell = null;
		
		public JmatchNotable(JtradeNotable buy, JtradeNotable sell) {
			this.buy = buy;
			this.sell = sell;
		}
		
		public String serialize() {
			return "buy=" + (buy == null ? "" : buy.serialize()) + 
				",sell=" + (sell == null ? "" : sell.serialize());

		}
		
		public String toString() {
			return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
		}
	}
	
	/**
	 * Trades grouped under one trade date.
	 */
	class JlistNotable {
		
		public Vector buy = new Vector();
		
		public Vector sell = new Vector();
		
		public String toString() {
			return super.toString() + "{buy=" + buy + ",sell=" + sell + "}";
		}
	}

	/**
	 * Counts the sell trades of the card that are matched by buy trades with
	 * the same confirm number and market id within the verify period.
	 */
	public BigDecimal getTRADERMATCHEDCOUNT(Map args, Map transientVar)
	throws Exception {
		String command = "TRADERMATCHEDCOUNT";
		Trace.info(this, "TRADERMATCHEDCOUNT args : " + args +
				", person=" + (transientVar == null ? null :
					transientVar.get("person")));

		String card = (String)transientVar.get("card");
		PersonalInterface person = 
		(PersonalInterface)transientVar.get("person");
		// A given person's identity takes precedence over the card value.
		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null) {
			throw new MonitorException("Card id not specified");
		}
		Structure struct = (Structure)StructureManager.get(command);
		if (struct == null) {
			throw new MonitorException(command+" structure not found");
		}
		String startdate = "";
		Variable VerifyDays = new Variable("VerifyDays");
		String params = VerifyDays.toString();
		// VerifyDays is bound from args, and a null value means the argument was not supplied.
		struct.unify(args, new Variable[]{VerifyDays});
		if (VerifyDays.getObject() == null) {
			throw new MonitorException(command+"("+params+") null error" +
			", parameter name could not be found");
		}
		// The cache key includes the VerifyDays value, so each verify period is cached separately.
		String commandWithParams = command + "("+VerifyDays.toString()+")";
		// The cache is used only when a person is given and isAlwaysEvaluated() is false. A cached
		// value also restores its saved references under the plain command name.
		if (isAlwaysEvaluated() || person == null) {
		} else {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(
				commandWithParams);
			if (avalue != null) {
				person.addReference(command, 
					person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(
			VerifyDays.toString(), "D", getDate());
		if (date != null ) {
			startdate = date.toString();
		}

		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = 
		(ExpressionInterface)transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			// A filter map from the expression replaces all three values, including with null when
			// the map has no entry for a key.
			if (map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = null;
		if (getProperties() == null) {
			KYCTYPES = null;
		} else if (kyctype == null) {
			KYCTYPES = null;
		} else {
			KYCTYPES = (String)getProperties().get(kyctype);
		}
		// When no property maps the kyc type, the raw kyctype value is used as the set.
		if (KYCTYPES == null) {
			KYCTYPES = kyctype;
		}
		String enddate = getDate().toString();
		Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();
		// One parser is reused for every line, and each parse overwrites its fields.
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try {
			if (br != null) {//判断是否有这个文件。
				if(startdate == null) {
					startdate = "";
				}
				Trace.info(this, "TRADERMATCHEDCOUNT, current="+
					getDate() +
					", start="+startdate+", end="+enddate+
					", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// Only the lookup uses the converted id. The reader above was opened with the
				// unconverted card.
				card = convert(card);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().length() <= 0) {
						continue;
					} else {
						jc.parse(line);
					}
					// Lines with a zero confirm number cannot be matched and are skipped.
					if (jc.confirmno == 0) {
						continue;
					}
					if (!card.equals(jc.cardid)) {
						continue;
					}
					// With no market filter, the market check is skipped and only customer type
					// and kyc type are checked.
					if(xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt,xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype,custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
							// The reference number must have at least two characters, or substring
							// throws. Its prefix tells sells from buys.
							String reftype = jc.referno.substring(0, 2);
							if ("SE".equals(reftype)) {//sell
								String transdate = jc.transdate.toString();
								// These are yyyy-mm-dd strings, so string order equals date order.
								// When PERIOD_OF gives null, startdate stays "", every date
								// compares at or above it, and there is no lower bound.
								if(transdate.compareTo(startdate) >=0 && 
								transdate.compareTo(enddate)<=0) {
									// Sells without an order time are not collected.
									if (jc.ordertime!=null) {
										JlistNotable jlist = trxmap.get(transdate);
										if (jlist == null) {
											jlist = new JlistNotable();
											trxmap.put(transdate, jlist);
										}
										jlist.sell.addElement(new JtradeNotable(
										jc.cardid, jc.confirmno, 
										jc.ordertime, jc.recno, 
										jc.teamid, jc.mktid));
									}
								}
							}
						}
					} else {
					boolean valid = true;
					if (custtype != null && custtype.length() > 0) {
						valid = valid && util.isInset(jc.custtype,custtype);
					}
					if (KYCTYPES != null && KYCTYPES.length() > 0) {
						valid = valid && util.isInset(jc.kyctype,KYCTYPES);
					}
					if (valid) {
						String reftype = jc.referno.substring(0, 2);
						if ("SE".equals(reftype)) {//sell
							String transdate = jc.transdate.toString();
							if(transdate.compareTo(startdate) >=0 && 
							transdate.compareTo(enddate)<=0) {
								if (jc.ordertime!=null) {
									JlistNotable jlist = trxmap.get(transdate);
									if (jlist == null) {
										jlist = new JlistNotable();
										trxmap.put(transdate, jlist);
									}
									jlist.sell.addElement(new JtradeNotable(
									jc.cardid, jc.confirmno, 
									jc.ordertime, jc.recno, 
									jc.teamid, jc.mktid));
								}
							}
						}
					}
				}
				}
			} else {
				Trace.info(this, "TRADERMATCHEDCOUNT Stream reader null '" + 
				getTable() + "' : " + card);
			}
		} finally {
			// Close errors are swallowed so they cannot hide the result or an earlier exception.
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}
			
		Map<String, List<JmatchNotable>> match = 
			new HashMap<String, List<JmatchNotable>>();
		Iterator<String> it = trxmap.keySet().iterator();
		while(it.hasNext()) {
			String trxdate = (String)it.next();
			JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
			if (jlist != null) {
				Trace.info(this, "List size buy=" + jlist.buy.size() + 
					", sell=" + jlist.sell.size() + ", trxdate=" + 
					trxdate + ", enddate=" + enddate);
				// The second pass reads the journal keyed by the trade date, not by the card, so
				// buy trades from any card can match this card's sells.
				BufferedReader br1 = getBufferedReader(trxdate);
				try {
					if (br1 != null) {
						String line = null;
						while ((line = br1.readLine()) != null) {
							if (line.trim().length() <= 0) {
								continue;
							} else {
								jc.parse(line);
							}
							if (jc.confirmno == 0) {
								continue;
							}
							boolean valid = true;
							if (valid) {
								if(xchgmkt != null) {
									valid = util.isInset(jc.xchgmkt,xchgmkt);
									if (custtype != null && custtype.length() > 0) {
										valid = valid && util.isInset(jc.custtype,custtype);
									}
									if (KYCTYPES != null && KYCTYPES.length() > 0) {
										valid = valid && util.isInset(jc.kyctype,KYCTYPES);
									}
									if (valid) {
										String reftype = jc.referno.substring(0, 2);
										if ("BU".equals(reftype)) {//buy
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >=0 && 
											transdate.compareTo(enddate)<=0) {
												// Buys need both an order time and a market id.
												if (jc.ordertime!=null && jc.mktid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)
														jlist.sell.elementAt(j);
														// A buy matches a sell only when the confirm numbers
														// are equal and both market ids are non-null and
														// equal. A buy that matches several sells adds one
														// pair for each.
														if (js != null && js.mktid!=null
														&& js.confirmno == jc.confirmno
														&& js.mktid.equals(jc.mktid)) {
															List<JmatchNotable> mlist = match.get(trxdate);
															if (mlist == null) {
																mlist = new ArrayList<JmatchNotable>();
																match.put(trxdate, mlist);
															}
															mlist.add(new JmatchNotable(
															new JtradeNotable(
															jc.cardid, jc.confirmno, 
															jc.ordertime, jc.recno, 
															jc.teamid, jc.mktid), js));
														}
													}
												}
											}
										}
									}
								} else {
								valid = true;
									if (custtype != null && custtype.length() > 0) {
										valid = valid && util.isInset(jc.custtype,custtype);
									}
									if (KYCTYPES != null && KYCTYPES.length() > 0) {
										valid = valid && util.isInset(jc.kyctype,KYCTYPES);
									}
									if (valid) {
										String reftype = jc.referno.substring(0, 2);
										if ("BU".equals(reftype)) {//buy
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >=0 && 
											transdate.compareTo(enddate)<=0) {
												if (jc.ordertime!=null && jc.mktid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)
														jlist.sell.elementAt(j);
														if (js != null && js.mktid!=null
														&& js.confirmno == jc.confirmno
														&& js.mktid.equals(jc.mktid)) {
															Vector mlist = (Vector)match.get(trxdate);
															if (mlist == null) {
																mlist = new Vector();
																match.put(trxdate, mlist);
															}
															mlist.addElement(new JmatchNotable(
															new JtradeNotable(
															jc.cardid, jc.confirmno, 
															jc.ordertime, jc.recno, 
															jc.teamid, jc.mktid), js));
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
					try {
						if (br1 != null) {
							br1.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		trxmap.clear();
		trxmap = null;
		try {
			Trace.info(this, "match set = " + match.size());
			Iterator<String> it1 = match.keySet().iterator();
			while(it1.hasNext()) {
				String transdate = it1.next();
				List<JmatchNotable> mlist = (List<JmatchNotable>)match.get(transdate);
				if (mlist != null) {
					dumpMatch(mlist);
					Trace.info(this, "match list size = " + mlist.size());
					// This counts matched pairs, not distinct sells.
					int counter = mlist.size();
					Trace.info(this, "match count = " + counter);
					if (counter > 0) {
						BigDecimal result = new BigDecimal(counter);
						for(JmatchNotable jmat : mlist) {
							if (jmat != null && person != null) {
								// The reference keeps the other trade's card as the counterparty:
								// the buy record for the buyer's own card, otherwise the sell
								// record.
								if (person.getIdentity().equals(jmat.buy.cardid)) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									// According-references are kept only when results are cached,
									// so a later cache hit can restore them.
									if (!isAlwaysEvaluated()) {
										person.addAccordingReference(commandWithParams, ref);
									}
								} else {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if (!isAlwaysEvaluated()) {
										person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
						if (!isAlwaysEvaluated() && person != null) {
							person.setAccordingTo(commandWithParams, result);
						}
						return result;
					}
				}
			}

		} finally {
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// Zero is cached as well, so a card with no matches is not read again.
		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, ZERO);
		}
		return ZERO;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setLogFile(String logfile) {
		this.logfile = logfile;
	}
	
}
