package com.fs.dev.risk.monitor;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.ListResultInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorDiscoverInterface;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Jstock table monitor
 */
public class JstockMonitor extends JournalMonitor 
implements RecordSetInterface {
	
	/**
	 * Calculates the total value related with TCSTOCKVAL1.
	 * When the card has an outgoing record in the period whose reference type is in
	 * TCSTOCKVAL (default TC), sums the values of the incoming records of the same kind.
	 * Records are filtered by xchgmkt, custtype and kyctype when given.
	 */
	public BigDecimal getTCSTOCKVAL1(Map args, Map test) throws Exception {
		String command = "TCSTOCKVAL1";
		Trace.info(this, "TCSTOCKVAL1 args : " + args + ", person=" + ((test == null)? null:test.get("person")));
		
		// The card comes from the test map but is replaced by the person's identity whenever a
		// person is given.
		String card = (String)test.get("card");
		PersonalInterface person = (PersonalInterface)test.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");
		
		// Get the structure definition
		// TCSTOCKVAL1(?Period, ?TimeID)
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		if(Period.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		if(TimeID.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");

		// Tries to find the given value in memory
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		// Results are cached on the person under the command plus its period arguments. A cached
		// null counts as a miss, so an empty result is recomputed on every call.
		if(!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				// On a cache hit, the references stored with the cached value are re-added, so
				// callers still see which records made up the total.
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		// If no period start can be derived, startdate stays "", which sorts before any date
		// string, so the period has no lower bound.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)test.get("kyctype");
		String xchgmkt = (String)test.get("xchgmkt");
		String custtype = (String)test.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)test.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			// A filter from the expression replaces all three values. A key absent from that map
			// becomes null and so disables that filter, even if the test map set it.
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// kyctype may name a property holding a set of KYC types; if there is no such property,
		// the value itself is used as the set.
		String KYCTYPES = (getProperties() == null)? null:((kyctype == null)? null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;

		String TCSTOCKVAL = (getProperties() == null)? null:(String)getProperties().get("TCSTOCKVAL");
		if(TCSTOCKVAL == null) TCSTOCKVAL = "TC";
		
		if(startdate == null) startdate = "";
		String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
		
		Trace.info(this, "TCSTOCKVAL1, current=" + getDate() + ", start=" + startdate + ", end="+ enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
		
		// This first pass only checks whether one qualifying outgoing record exists. It stops at
		// the first match, and no values are summed from it.
		boolean found = false;
		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_" + card);
		if(br != null) {
			try {
				// The card is converted once, outside the loop, into the form the record fields
				// are compared against.
				String acard = convert(card);
				String line = null;
				while((line = br.readLine()) != null) {
					if(line.trim().length() <= 0) continue;
					
					jc.parse(line);
					
					if(acard.equals(jc.outcardid)) {
						if(xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.outcusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							}
							if(!valid) continue;
						} else {
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.outcusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							}
							if(!valid) continue;
						}

						// referno must have at least two characters, or substring throws
						// StringIndexOutOfBoundsException.
						String reftype = jc.referno.substring(0, 2);  // TC 												
						if(!util.isInset(reftype, TCSTOCKVAL)) continue;
						
						String transdate = jc.transdate.toString();
 						// Dates are compared as strings, so transdate must print in the same
 						// year-month-day form as java.sql.Date. Both ends of the range are
 						// inclusive.
 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;

						found = true;
						break;
					}
				}
			} finally {
				br.close();
			}
		} else {
			Trace.info(this, "TCSTOCKVAL1 Stream reader null '" + getTable() + "' : out_" + card);
		}

		// Incoming values are summed only when a qualifying outgoing record was found. Otherwise
		// the result stays null.
		if(found) {
			jc = new JstockContent(true);
			br = getBufferedReader("in_" + card);
			if(br != null) {
				try {
					String acard = convert(card);
					String line = null;
					while((line = br.readLine()) != null) {
						if(line.trim().length() <= 0) continue;
						
						jc.parse(line);
						
						if(acard.equals(jc.incardid)) {
							if(xchgmkt != null) {
								// Records without a value are skipped. This branch checks before
								// filtering and the other branch after, with the same outcome.
								if(jc.value == null) continue;																
								
	 							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.incusttype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								}
								if(!valid) continue;
							} else {
								boolean valid = true;
								if(custtype != null && custtype.length() > 0) {
									valid = valid && util.isInset(jc.incusttype, custtype);
								}
								if(KYCTYPES != null && KYCTYPES.length() > 0) {
									valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								}
								if(!valid) continue;
								if(jc.value == null) continue;
							}

							String reftype = jc.referno.substring(0, 2);  // TC
							if(!util.isInset(reftype, TCSTOCKVAL)) continue;
							
							String transdate = jc.transdate.toString();
	 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;
							
							// The total starts as null and stays null if nothing matches, so
							// callers get null rather than zero.
							result = ((result == null)? ZERO:result).add(jc.value);
							if(person != null) {
								// Each reference holds the running total after its record. For
								// values 100 and 250, the references carry 100 and then 350.
								ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
								if(!isAlwaysEvaluated()) {
									person.addAccordingReference(commandWithParams, ref);
								}
							}
						}
					}
				} finally {
					br.close();
				}
			} else {
				Trace.info(this, "TCSTOCKVAL1 Stream reader null '" + getTable() + "' : in_" + card);
			}
		}
		
		jc.clear();
		jc = null;
		
		if(!isAlwaysEvaluated() && person != null) {
			// The result is stored even when it is null, but per the lookup above, a null is never
			// served from the cache.
			person.setAccordingTo(commandWithParams, result);			
		}
		return result;		
	}		

	/**
	 * Calculates the total value related with TISTOCKFRMBRK.
	 * Sums the values of the incoming records in the period whose reference type is in
	 * TISTOCKFRMBRK (default TI), skipping transfers made by a known person of the
	 * customer (person type in BOCP, default B,C) or by the customer itself.
	 * Records are filtered by xchgmkt, custtype and kyctype when given.
	 */
	public BigDecimal getTISTOCKFRMBRK(Map args, Map test) throws Exception {
		String command = "TISTOCKFRMBRK";
		Trace.info(this, "TISTOCKFRMBRK args : " + args + ", person=" + ((test == null)? null:test.get("person")));

		String card = (String)test.get("card");
		PersonalInterface person = (PersonalInterface)test.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");
		
		// Get the structure definition
		// TISTOCKFRMBRK(?Period, ?TimeID)
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Variable[]{Period, TimeID});
		if(Period.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		if(TimeID.getObject() == null) throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");

		// Tries to find the given value in memory
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		if(!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
				
		String kyctype = (String)test.get("kyctype");
		String xchgmkt = (String)test.get("xchgmkt");
		String custtype = (String)test.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)test.get("expression");
		if(exp != null) {
			Map map = exp.getFilter(command);
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = (getProperties() == null)? null:((kyctype == null)? null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
		String BOCP = (getProperties() == null)? null:(String)getProperties().get("BOCP");
		if(BOCP == null) BOCP = "B,C";		

		String TISTOCKFRMBRK = (getProperties() == null)? null:(String)getProperties().get("TISTOCKFRMBRK");
		if(TISTOCKFRMBRK == null) TISTOCKFRMBRK = "TI";
		
		// Both monitors come from the RiskMonitor entry. Without it, no transfer is excluded as
		// coming from a known person or from the customer.
		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface)test.get("RiskMonitor");
		if(discover != null) {
			monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface)discover.getMonitorByName("TcustMonitor");
		}

		JstockContent jc = new JstockContent(true);
		BufferedReader br = getBufferedReader("in_" + card);
		if(br != null) {
			try {
				// Start and end dates are only needed, and only computed, when the incoming stream
				// exists.
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "TISTOCKFRMBRK, current=" + getDate() + ", start=" + startdate + ", end="+ enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				
				// card is replaced by its converted form here, so later uses inside this loop
				// compare against the converted value.
				card = convert(card);
				String line = null;
				while((line = br.readLine()) != null) {
					if(line.trim().length() <= 0) continue;
					
					jc.parse(line);
					
					if(card.equals(jc.incardid)) {
						if(xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							
							if(!valid) continue;
							if(jc.value == null) continue;

						} else {
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							
							if(!valid) continue;

							if(jc.value == null) continue;
						}
						
						// if it is known customer, just ignore it
						// TCUSTPSN (personType IN BOCP, TNAME+TSURNAME=transferername)
						boolean found = false;
						List list = null;
						List tcustlist = null;
						if(monitor != null) list = monitor.getListResults(jc.incardid);
						if(list != null) {
							int isz = list.size();
							for(int i=0; i<isz; i++) {
								TcustpsnContent tc = (TcustpsnContent)list.get(i);
								if (tc == null) continue;
								if (!util.isInset(tc.persontype, BOCP)) continue;
								// A blank transferer name never matches, so such records are
								// always counted.
								if (jc.transferername == null || jc.transferername.trim().length() <= 0) continue;
								
								String tmp_tname = (tc.tname != null)? tc.tname:"";
								String tmp_tsurname = (tc.tsurname != null)? tc.tsurname:"";
								// Related-person names are joined without a space, for example "A"
								// and "B" give "AB". The customer name below is joined with a
								// space and converted from unicode escapes, giving "A B".
								String name = tmp_tname + tmp_tsurname;
								if(jc.transferername.equals(name)) { found = true; break; }
							}
						}
						
						if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.incardid);
						if(tcustlist != null) {
							int isz = tcustlist.size();
							for(int i=0; i<isz; i++) {
								TcustContent tc = (TcustContent)tcustlist.get(i);
								if (tc == null) continue;								
								if (jc.transferername == null || jc.transferername.trim().length() <= 0) continue;
								
								String tmp_tname = (tc.tname != null)? tc.tname:"";
								String tmp_tsurname = (tc.tsurname != null)? tc.tsurname:"";
								String name = BeanUtility.unicodeToNative(tmp_tname + " " + tmp_tsurname);
								if(jc.transferername.equals(name)) { found = true; break; }
							}
						}

						// Excluded records are dropped before the reference type and date checks.
						if(found) continue;

						String reftype = jc.referno.substring(0, 2);
						if(!util.isInset(reftype, TISTOCKFRMBRK)) continue;
						
						String transdate = jc.transdate.toString();
 						if(transdate.compareTo(startdate) < 0 || transdate.compareTo(enddate) > 0) continue;						
						
						// The running total is handled the same way as in getTCSTOCKVAL1: null
						// until the first match, and each reference carries the total so far.
						result = ((result == null)? ZERO:result).add(jc.value);
						if(person != null) {
							ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
							if(!isAlwaysEvaluated()) {
								person.addAccordingReference(commandWithParams, ref);
							}
						}
					}
				}
			} finally {
				br.close();
			}
		} else {
			Trace.info(this, "TISTOCKFRMBRK Stream reader null '" + getTable() + "' : in_" + card);
		}		
		
		jc.clear();
		jc = null;
		
		if(!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);			
		}
		return result;
	}
}
