package com.fs.dev.risk.monitor;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.ExpressionInterface;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Term;
import com.fs.dev.parse.Variable;

import java.io.BufferedReader;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

	// Percentage of loss (average price minus price) on put-through trades priced below their average price.
	public java.math.BigDecimal getPTPERCENTLOSS(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PTPERCENTLOSS";
		Trace.info(this, "PTPERCENTLOSS args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		java.math.BigDecimal result = null;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		// Captured before unify, so the error message shows the variables as they were before
		// binding.
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		// The cache key carries the bound period arguments, so each Period/TimeID pair is cached
		// separately.
		command += "(" + Period.toString() + "," + TimeID.toString()+")";
		// Caching applies only when a person is present and evaluation is not forced. A null from
		// the cache counts as not cached, so a card with no match is scanned again.
		if(!isAlwaysEvaluated()&& person != null) {
			java.math.BigDecimal avalue = (java.math.BigDecimal)person.getAccordingWith(command);
			if(avalue != null) {
				// On a cache hit the stored references are added again, so the caller still sees
				// the records behind the cached value.
				person.addReference("PTPERCENTLOSS", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			// A filter from the expression replaces all three transient values, including with
			// null for keys it lacks.
			java.util.Map map = exp.getFilter("PTPERCENTLOSS");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}	
		
		
		// kyctype may be a property key naming a set of KYC types. When there is no such entry it
		// is used as given.
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {	
			try {				
				java.math.BigDecimal sumprice = ZERO;
				java.math.BigDecimal sumavgprice = ZERO;
				// An empty start date sorts before every date string, so it means no lower bound.
				if(startdate == null) startdate = "";				
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PTPERCENTLOSS, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", kyctypes="+KYCTYPES);
				// The card is converted only here, after the cache lookup and before matching
				// against parsed records.
				card = convert(card);
				boolean valid = true;		
				// One JtradeContent is reused: each parse overwrites the previous record's fields.
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);	
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);							
							// This assigns and tests valid in one step. Trades must be flagged
							// exactly "YES".
							if(valid = valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								// A null price or average counts as zero, so a record with a null
								// average never qualifies.
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									// Dates compare as strings; java.sql.Date.toString gives
									// yyyy-mm-dd, so text order matches date order. Both bounds
									// are inclusive.
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(avgprice.subtract(price));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										// Each qualifying record is referenced on the person. It
										// is also tied to the cache key so a later cache hit can
										// restore it.
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}
						} else {
							// With no market filter the KYC filter is not applied; only the
							// customer type is checked.
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(avgprice.subtract(price));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}						
						}
					}
				}
				// The zero check avoids division by zero. Scale is 16 and rounding mode 4 is
				// ROUND_HALF_UP.
				if( sumavgprice.compareTo(ZERO) > 0) result = sumprice.multiply(ONE_HUNDRED).divide(sumavgprice, 16, 4);//ROUND_HALF_UP
			} finally {br.close();}
		} else {
			Trace.info(this, "PTPERCENTLOSS Stream reader null '" + getTable() + "' : " + card);
		}
		// Runs after the reader is closed in finally. If reading throws, the exception propagates
		// and nothing is cached.
		jc.clear();jc = null;
		// Stores the result, including null, under the parameterised key.
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}
	
	
	
	/**
	 * Same steps as getPTPERCENTLOSS, but it adds price minus average, so any matching trade gives
	 * a result below zero.
	 */
	public java.math.BigDecimal getPTPERCENTLOSS1(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PTPERCENTLOSS";
		Trace.info(this, "PTPERCENTLOSS args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		java.math.BigDecimal result = null;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		command += "(" + Period.toString() + "," + TimeID.toString()+")";
		if(!isAlwaysEvaluated()&& person != null) {
			java.math.BigDecimal avalue = (java.math.BigDecimal)person.getAccordingWith(command);
			if(avalue != null) {
				person.addReference("PTPERCENTLOSS", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			java.util.Map map = exp.getFilter("PTPERCENTLOSS");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}	
		
		
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {	
			try {				
				java.math.BigDecimal sumprice = ZERO;
				java.math.BigDecimal sumavgprice = ZERO;
				if(startdate == null) startdate = "";				
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PTPERCENTLOSS, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", kyctypes="+KYCTYPES);
				card = convert(card);
				boolean valid = true;		
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);	
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);							
							if(valid = valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									// Price is below average here, so each term is negative.
									sumprice = sumprice.add(price.subtract(avgprice));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}
						} else {
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							if(valid && "YES".equals(jc.putthrough)) {
								java.math.BigDecimal price = jc.price == null ? ZERO:jc.price;
								java.math.BigDecimal avgprice = jc.avgprice == null ? ZERO:jc.avgprice;
								if(price.compareTo(avgprice)<0) {
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) < 0) continue;
									if(transdate.compareTo(enddate) > 0) continue;	
									sumprice = sumprice.add(price.subtract(avgprice));
									sumavgprice = sumavgprice.add(avgprice);
									if(person != null) {
										ReferenceInterface ref = person.addReference("PTPERCENTLOSS", new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
									}	
								}								
							}						
						}
					}
				}
				if( sumavgprice.compareTo(ZERO) > 0) result = sumprice.multiply(ONE_HUNDRED).divide(sumavgprice, 16, 4);//ROUND_HALF_UP
			} finally {br.close();}
		} else {
			Trace.info(this, "PTPERCENTLOSS Stream reader null '" + getTable() + "' : " + card);
		}
		jc.clear();jc = null;
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}
	
	// TRUE when the card has at least one matching put-through trade.
	public Boolean getPUTTHROUGH(java.util.Map args, java.util.Map transientVar) throws Exception {
		String command = "PUTTHROUGH";
		Trace.info(this, "PUTTHROUGH args : " + args + ", person="+(transientVar == null ? null:transientVar.get("person")));
		String card = (String)transientVar.get("card");
		PersonalInterface person = (PersonalInterface)transientVar.get("person");
		if(person != null) card = person.getIdentity();
		if(card == null) throw new MonitorException("Card id not specified");			
		Structure struct = StructureManager.get(command);
		if( struct == null ) throw new MonitorException(command + " structure not found");
		// Starts FALSE and only ever changes to TRUE. The scan does not stop at the first match,
		// so every matching record gets a reference.
		Boolean result = Boolean.FALSE;
		String startdate = "";		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");	
		String params = Period.toString() + "," + TimeID.toString();
		struct.unify(args, new Term[]{Period, TimeID});
		if(Period.getObject() == null || TimeID.getObject() == null) throw new MonitorException(command +"(" + params+") null error, parameter name could not be found");
		command += "(" + Period.toString() + "," + TimeID.toString()+")";
		if(!isAlwaysEvaluated()&& person != null) {
			Boolean avalue = (Boolean)person.getAccordingWith(command);
			if(avalue != null) {
				person.addReference("PUTTHROUGH", person.getAccordingReferences(command));
				return avalue;				
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();

		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null) {
			java.util.Map map = exp.getFilter("PUTTHROUGH");
			if(map != null) {
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");				
			}
		}		
		
		// kyctype is mapped through the properties the same way as in getPTPERCENTLOSS.
		String KYCTYPES = getProperties() == null ? null:kyctype == null ? null:(String)getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		

		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br != null) {		
			try {				
				String SELL = getProperties() == null ? null:(String)getProperties().get("SELL");
				// SELL defaults to "SE" when no property is set. Here it is used only in the log
				// line.
				if(SELL == null) SELL = "SE";
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, "PUTTHROUGH, current=" + getDate() + ", start="+startdate + ", end="+enddate + ", xchgmkt="+xchgmkt + ", set=" + SELL+", kyctypes="+KYCTYPES);
				card = convert(card);
				boolean valid = true;		
				for(String line = null; (line = br.readLine()) != null;) {
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)) {
						if(xchgmkt != null) {
							valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							// Put-through match within the market, customer type and KYC filters.
							// Unlike the loss methods, there is no date-range or price check.
							if(valid = valid && "YES".equals(jc.putthrough)) {
								if(person != null) {
									result = Boolean.TRUE;								
									ReferenceInterface ref = person.addReference("PUTTHROUGH", new Reference(jc.recno, getTable(), result));
									if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
								}
							}
						} else {
							valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype);	
							// Without a market filter any put-through record for the card counts,
							// whatever its date.
							if(valid && "YES".equals(jc.putthrough)) {
								result = Boolean.TRUE;
								if(person != null) {
									ReferenceInterface ref = person.addReference("PUTTHROUGH", new Reference(jc.recno, getTable(), result));
									if(!isAlwaysEvaluated()) person.addAccordingReference(command, ref);
								}
							}
						}
					}
				}						
			} finally {br.close();}
		} else {
			Trace.info(this, "PUTTHROUGH Stream reader null '" + getTable() + "' : " + card);
		}
		jc.clear();jc = null;
		if(!isAlwaysEvaluated()&& person != null) person.setAccordingTo(command, result);
		return result;
	}
	
}
