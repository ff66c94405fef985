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
 * Monitor functions computed from the JTRADE journal. Each one reads the rows of one card and
 * records the rows it used as references on the person.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {
	
	private String table = "JTRADE";
	
	/**
	 * Trades of one trade date, split by side.
	 */
	class JlistNotable {
		public Vector buy  = new Vector(); 
		public Vector sell = new Vector();
		
		
		public String toString(){
			return new StringBuilder(super.toString())
			.append("{buy=")
			.append(this.buy)
			.append(",sell=")
			.append(this.sell)
			.append("}")
			.toString();	
		}
	}
	
	/**
	 * One buy paired with one sell. serialize writes empty text for a null side.
	 */
	class JmatchNotable {
		public JtradeNotable buy  = null; 
		public JtradeNotable sell = null;
		
		
		public JmatchNotable(JtradeNotable buy, JtradeNotable sell){
			this.buy  = buy;
			this.sell = sell;
		}
		
		public String serialize(){
			return new StringBuilder()
			.append("buy=")
			.append(this.buy == null? "": this.buy.serialize())
			.append(",sell=")
			.append(this.sell == null? "": this.sell.serialize())
			.toString();
		}
		
		public String toString(){
			return new StringBuilder(super.toString())
			.append("{buy=")
			.append(this.buy)
			.append(",sell=")
			.append(this.sell)
			.append("}")
			.toString();	
		}
	}
	
	/**
	 * Sum of cost minus sale value over the card's losing sell trades in the period. Returns null
	 * when none qualify, and throws when the card, structure or arguments are missing.
	 */
	public BigDecimal getSELOSSPERDAYS(Map args, Map transientVar) throws Exception {
		String command = "SELOSSPERDAYS";
		Trace.info(this, new StringBuilder().append(command).append(" args : ").append(args).append(", person=").append(transientVar == null? null: transientVar.get("person")).toString());
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) {
			card = person.getIdentity();
		}
		if(card == null) throw new MonitorException("Card id not specified"); 
		Structure struct = StructureManager.get("SELOSSPERDAYS");
		if(struct == null) throw new MonitorException("SELOSSPERDAYS structure not found");
		BigDecimal result = null; 
		String startdate = "";
				
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder(Period.toString()).append(",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[]{ Period, TimeID });
		if(Period.getObject() != null && TimeID.getObject() != null) {
			String commandWithParams = new StringBuilder(command).append("(").append(Period.toString()).append(",").append(TimeID.toString()).append(")").toString();	
			// Cached results are keyed by the command plus its arguments. On a hit, the cached
			// references are also added under the plain command, so callers still see the
			// supporting rows.
			if(!this.isAlwaysEvaluated() && person != null) {
				BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
				if(avalue != null) {
					person.addReference(command, (person.getAccordingReferences(commandWithParams)));
					return avalue;
				}
			}
			
			// The start date is counted back from the current date using Period and TimeID. A null
			// date leaves startdate empty.
			java.sql.Date date = (java.sql.Date)FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			if(date != null) {
				startdate = date.toString();
			}
		
			String kyctype = (String)transientVar.get("kyctype");
			String xchgmkt = (String)transientVar.get("xchgmkt");		
			String custtype = (String)transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
			// A filter map replaces all three values. A key it lacks sets that value to null, and
			// a null xchgmkt moves rows into the branch without market checks.
			if(exp != null) {
				Map map = exp.getFilter(command);
				if(map != null) {
					xchgmkt = (String)map.get("xchgmkt");
					kyctype = (String)map.get("kyctype");
					custtype = (String)map.get("custtype");
				}
			}
			
			// A kyc type may name a property whose value is the set to match. When no such
			// property exists, the kyc type itself is used as the set.
			String KYCTYPES = getProperties() == null? null: kyctype == null? null: (String)getProperties().get(kyctype);
			if(KYCTYPES == null) KYCTYPES = kyctype;
			
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if(br != null) {
				try {
					String SELL = getProperties() == null? null: (String)getProperties().get("SELL");
					// SELL holds the reference prefixes that count as sells. It falls back to "SE"
					// when the properties do not define it.
					if(SELL == null) SELL = "SE";
					if(startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder(command).append(", current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", set=").append(SELL).append(", kyctypes=").append(KYCTYPES).toString());
					// The card is converted only after the reader was opened with the unconverted
					// value. Rows are compared against the converted form.
					card = convert(card);
					String line = null;	
					boolean valid = false;
					while((line = br.readLine()) != null) {
						if(line.trim().length() > 0) {							
							jc.parse(line);
							if(card.equals(jc.cardid) == false) continue;
							if(xchgmkt != null) {
								valid = util.isInset(jc.xchgmkt, xchgmkt);
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.custtype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.kyctype, KYCTYPES);
								}
								if(valid) {
									// referno must have at least two characters, or substring
									// throws and ends the scan.
									String reftype = jc.referno.substring(0, 2);
									if(util.isInset(reftype, SELL)) {	
										BigDecimal value = jc.value == null? ZERO: jc.value;
										BigDecimal costliness = jc.costliness == null? ZERO: jc.costliness;
										// a sell below its cost counts as a loss
										if(value.compareTo(costliness) < 0) {								
											String transdate = jc.transdate.toString();
											// Dates are compared as text with both bounds
											// inclusive. This depends on transdate having the same
											// zero-padded year-month-day form as startdate. An
											// empty startdate puts no lower bound on the range.
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
												result = (result == null? ZERO: result).add(costliness.subtract(value));	
												if(person != null) {
													// The reference stores the running total at this
													// row, not this row's own loss. For example, losses
													// of 10 then 5 give references carrying 10 and then
													// 15.
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if(!this.isAlwaysEvaluated()) {
														person.addAccordingReference(commandWithParams, ref);
													}
												}
											}
										}												
									}
								}
							}
							else {
								// Without a market filter only custtype is checked here. The kyc
								// type set is not applied in this branch.
								valid = true;
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.custtype, custtype);
								}						
								if(valid) {
									String reftype = jc.referno.substring(0, 2);
									if(util.isInset(reftype, SELL)) {	
										BigDecimal value = jc.value == null? ZERO: jc.value;
										BigDecimal costliness = jc.costliness == null? ZERO: jc.costliness;
										if(value.compareTo(costliness) < 0) {								
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
												result = (result == null? ZERO: result).add(costliness.subtract(value));	
												if(person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if(!this.isAlwaysEvaluated()) {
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
				}
				finally {
					// An exception from close here propagates out of the method. TEAMMATCHEDCOUNT
					// swallows such exceptions instead.
					br.close();
				}		
			}
			else {
				Trace.info(this, new StringBuilder(command).append(" Stream reader null '").append(this.getTable()).append("' : ").append(card).toString());
			}
			jc.clear();
			jc = null;
			// A null result, meaning no qualifying loss, is stored as well. The lookup above skips
			// null values, so such a card is computed again on every call.
			if(!this.isAlwaysEvaluated() && person != null) {	
				person.setAccordingTo(commandWithParams, result);
			}
			return result;
		}
		// Reached when Period or TimeID could not be taken from the arguments.
		throw new MonitorException(new StringBuilder().append(command).append("(").append(params).append(") null error, parameter name could not be found").toString());		
	}
	
	public String getTable(){
		return this.table;
	}
	
	/**
	 * Number of buy/sell pairs sharing confirmation number and team on one date within the last
	 * VerifyDays days. The person's own side of each pair is referenced, naming the other card.
	 */
	public BigDecimal getTEAMMATCHEDCOUNT(Map args, Map transientVar) throws Exception {
		String command = "TEAMMATCHEDCOUNT";
		Trace.info(this, new StringBuilder().append(command).append(" args : ").append(args).append(", person=").append(transientVar == null? null: transientVar.get("person")).toString());
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) {
			card = person.getIdentity();
		}
		if(card == null) throw new MonitorException("Card id not specified"); 
		Structure struct = StructureManager.get("TEAMMATCHEDCOUNT");
		if(struct == null) throw new MonitorException("TEAMMATCHEDCOUNT structure not found");
		String startdate = "";		
		Variable VerifyDays = new Variable("VerifyDays");		
		String params = VerifyDays.toString();
		struct.unify(args, new Variable[]{ VerifyDays });
		if(VerifyDays.getObject() == null) throw new MonitorException(new StringBuilder().append(command).append("(").append(params).append(") null error, parameter name could not be found").toString());
		String commandWithParams = new StringBuilder(command).append("(").append(VerifyDays.toString()).append(")").toString();	
		if(!this.isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, (person.getAccordingReferences(commandWithParams)));
				return avalue;
			}
		}		
		
		// VerifyDays is counted back in days from the current date.
		java.sql.Date date = (java.sql.Date)FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
		if(date != null) {
			startdate = date.toString();
		}
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");		
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = getProperties() == null? null: kyctype == null? null: (String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
		String enddate = getDate().toString();
		// sell trades of the card, grouped by trade date
		Map trxmap = new HashMap();
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try {
			if(br != null) {
				if(startdate == null) startdate = "";
				Trace.info(this, new StringBuilder(command).append(", current=").append(getDate()).append(", start=").append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).append(", kyctypes=").append(KYCTYPES).toString());
				card = convert(card);
				String line = null;	
				boolean valid = false;
				while((line = br.readLine()) != null) {
					if(line.trim().length() > 0) {							
						jc.parse(line);
						// Rows without a confirmation number cannot pair, so they are dropped
						// before any other check.
						if(jc.confirmno == 0) continue;
						if(card.equals(jc.cardid) == false) continue;
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid) {											
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype)) {	
									String transdate = jc.transdate.toString();
									// Sells without an order time are never bucketed and so never
									// pair.
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
										JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
					 					if(jlist == null) {
					 						jlist = new JlistNotable();
					 						trxmap.put(transdate, jlist);
					 					}
					 					jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));
									}
								}	
							}
						}
						else {
							valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid) {											
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype)) {	
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0 && jc.ordertime != null) {
										JlistNotable jlist = (JlistNotable)trxmap.get(transdate);
					 					if(jlist == null) {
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
			else {
				Trace.info(this, new StringBuilder(command).append(" Stream reader null '").append(this.getTable()).append("' : ").append(card).toString());
			}
		}
		finally {
			try {
				// Close failures are ignored so they cannot replace the count or an earlier
				// exception.
				if(br != null) br.close();
			}
			catch(Exception e) {}
		}
		// pair each sell with the buys of the same day sharing its confirmation number and team
		Map match = new HashMap();
		Iterator it = trxmap.keySet().iterator();
		while(it.hasNext()) {
			String trxdate = (String)it.next();
			JlistNotable jlist = (JlistNotable)trxmap.get(trxdate);
			if(jlist != null) {
				Trace.info(this, new StringBuilder("List size buy=").append(jlist.buy.size()).append(", sell=").append(jlist.sell.size()).append(", trxdate=").append(trxdate).append(", enddate=").append(enddate).toString());
				// This second reader is opened by trade date rather than by card, and its rows are
				// not filtered by card. A buy from any card can pair with this card's sells, which
				// is how the counterparty card is found.
				BufferedReader br1 = getBufferedReader(trxdate);
				try {
					if(br1 != null) {					
						String line = null;	
						boolean valid = false;
						while((line = br1.readLine()) != null) {
							if(line.trim().length() > 0) {							
								jc.parse(line);
								
								if(jc.confirmno == 0) continue;
								valid = true;
								if(valid) {													
									if(xchgmkt != null) {
										valid = util.isInset(jc.xchgmkt, xchgmkt);
										if(custtype != null && custtype.length() > 0) {
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if(KYCTYPES != null && KYCTYPES.length() > 0) {
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if(valid) {
											String reftype = jc.referno.substring(0, 2);
											if("BU".equals(reftype)) {	
												String TRXDATE = jc.transdate.toString();
												if(TRXDATE.compareTo(startdate) >= 0 && TRXDATE.compareTo(enddate) <= 0 && jc.ordertime != null && jc.teamid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
														// A pair needs the same nonzero confirmation number
														// and the same team. One buy can pair with several
														// sells, and each pair is counted separately.
														if(js != null && js.teamid != null && js.confirmno == jc.confirmno && js.teamid.equals(jc.teamid)) {
															List mlist = (List)match.get(trxdate);						
															if(mlist == null) {
																mlist = new ArrayList();
																match.put(trxdate, mlist);
															}							
															mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));	
														}
													}
												}
											}
										}
									}
									else {
										valid = true;
										if(custtype != null && custtype.length() > 0) {
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if(KYCTYPES != null && KYCTYPES.length() > 0) {
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if(valid) {
											String reftype = jc.referno.substring(0, 2);
											if("BU".equals(reftype)) {
												String TRXDATE = jc.transdate.toString();
												if(TRXDATE.compareTo(startdate) >= 0 && TRXDATE.compareTo(enddate) <= 0 && jc.ordertime != null && jc.teamid != null) {
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++) {
														JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
														if(js != null && js.teamid != null && js.confirmno == jc.confirmno && js.teamid.equals(jc.teamid)) {
															Vector mlist = (Vector)match.get(trxdate);						
															if(mlist == null) {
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
				finally {
					try {
						if(br1 != null) br1.close();
					}
					catch(Exception e) {}
				}
			}
		}		
		trxmap.clear();
		trxmap = null;
		try {
			Trace.info(this, new StringBuilder("match set : ").append(match.size()).toString());
			Iterator it1 = match.keySet().iterator();
			while(it1.hasNext()) {
				String transdate = (String)it1.next();
				List mlist = (List)match.get(transdate);			
				if(mlist != null) {									
					dumpMatch(mlist);
					Trace.info(this, new StringBuilder("match list size = ").append(mlist.size()).toString());	
					int counter = mlist.size();		
					Trace.info(this, new StringBuilder("match count = ").append(counter).toString());
					if(counter > 0) {					
						// The result is the number of buy/sell pairs on that date, not the number
						// of distinct trades.
						BigDecimal result = new BigDecimal(counter);
						Iterator<JmatchNotable> it2 = mlist.iterator();
						while(it2.hasNext()) {
							JmatchNotable jmat = (JmatchNotable)it2.next();
							if(jmat != null) {		
								if(person != null) {	
									// reference the person's own trade, naming the counterparty card
									if(person.getIdentity().equals(jmat.buy.cardid)) {
										ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));	
										if(!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
									else {
										ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
										if(!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);	
									}
								}
							}
						}
						if(!this.isAlwaysEvaluated() && person != null) {	
							person.setAccordingTo(commandWithParams, result);
						}					
						// Returns as soon as the first date with a non-empty match list is
						// reached, so the result is that date's pair count alone. Which date comes
						// first follows HashMap key order.
						return result;
					}	
				}
			}
		}
		finally {
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// No matches on any date gives ZERO, which is cached and returned. SELOSSPERDAYS returns
		// null in the matching case.
		if(!this.isAlwaysEvaluated() && person != null) {	
			person.setAccordingTo(commandWithParams, ZERO);
		}
		return ZERO;
	}

}
