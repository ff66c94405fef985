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
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Map;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface{

	/**
	 * Counts the card's sales in the period whose net value is below cost. transientVar must be
	 * non-null. Returns null, not zero, when no sale matches or no reader is available for the
	 * card.
	 */
	public BigDecimal getCOUNTLOSSTRX(Map args, Map transientVar) throws Exception{
		String command = "COUNTLOSSTRX";
		Trace.info(this, "COUNTLOSSTRX args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		// The person's identity takes precedence over the card in transientVar.
		if(person != null) card = (String)person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = (String)(Period.toString() + "," + TimeID.toString());
		struct.unify(args, (Term[])new Variable[]{Period, TimeID});
		
		// unify binds Period and TimeID from args. If either is missing, evaluation stops.
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
		// A result cached under the command plus its arguments is reused together with its
		// references, and the journal is not read again. A cached null does not pass the avalue !=
		// null check, so it is recomputed.
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null){
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = (Map)exp.getFilter(command);
			if(map != null){
				// A filter from the expression replaces all three values. A key missing from the
				// map clears that filter even if transientVar supplied it.
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// kyctype may name a property that holds the actual list of KYC types. Otherwise the value
		// is used as the list itself.
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				String line = null;
				if(startdate == null) startdate = "";
				// The end of the window comes from the current date and TimeID, and the start
				// comes from PERIOD_OF. Because the start may be null, startdate keeps "" as its
				// fallback.
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				// The reader was opened with the raw card id, but journal lines are matched
				// against the converted form.
				card = convert(card);
				while((line = br.readLine()) != null){
					
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){	
						// Without xchgmkt, only custtype filters the lines and the KYC filter is
						// ignored.
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							if(valid){
								// referno must be at least two characters long, or substring
								// throws and ends the scan.
								String reftype  = jc.referno.substring(0,2);				
								if("SE".equals(reftype)){
									// A missing value counts as zero. For example, a sale with
									// cost 100 and no net value counts as a loss.
									BigDecimal netvalue = (BigDecimal)(jc.netvalue == null ? ZERO:jc.netvalue);
									BigDecimal costliness = (BigDecimal)(jc.costliness == null ? ZERO:jc.costliness);
									// a sale whose net value is below its cost counts as a loss
									if(netvalue.compareTo(costliness) < 0){
										String transdate = jc.transdate.toString();
										// java.sql.Date.toString() gives yyyy-mm-dd, so string
										// order matches date order. Both bounds are inclusive. An
										// empty startdate lets every date pass the lower bound.
										if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
											result = (BigDecimal)((result == null ?  ZERO : result).add(ONE));
											if(person != null){
												// Each reference carries the running count, so the
												// third loss found is recorded with 3.
												ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable(), result));
												if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}//end if
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if("SE".equals(reftype)){
									BigDecimal netvalue = (BigDecimal)(jc.netvalue == null ? ZERO:jc.netvalue);
									BigDecimal costliness = (BigDecimal)(jc.costliness == null ? ZERO:jc.costliness);
									if(netvalue.compareTo(costliness) < 0){
										String transdate = jc.transdate.toString();
										if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
											result = (BigDecimal)((result == null ?  ZERO : result).add(ONE));
											if(person != null){
												ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable(), result));
												if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}//end if
							}
						}
					}//end if
				}//end while
			}finally{
				// The reader is closed even when parsing fails. In that case the cache is not
				// updated.
				br.close();
			}
		}
		jc.clear();
		jc = null;
		// This stores null as well when nothing matched, so the next call scans the journal again.
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
			
		return result;	
	}

	/**
	 * Counts the distinct dates on which the card had a sell record in the period. The result is 0
	 * when the journal has no match and null when no reader is available.
	 */
	public BigDecimal getCOUNTSELLDAY(Map args, Map transientVar) throws Exception{
		String command = "COUNTSELLDAY";
		Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		if(person != null) card = (String)person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = (String)(Period.toString() + "," + TimeID.toString());
		struct.unify(args, (Term[])new Variable[]{Period, TimeID});
		
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command + "("+Period.toString()+","+TimeID.toString()+")";
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = (Map)exp.getFilter(command);
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				// SELL may list several two-character reference prefixes. It defaults to "SE".
				String SELL = (String)(getProperties() == null ? null:getProperties().get("SELL"));
				if(SELL == null) SELL = "SE";
				// distinct trade dates, so each day counts once
				Hashtable hat = new Hashtable();
				String line = null;
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				card = convert(card);
				while((line = br.readLine()) != null){			
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){
						String transdate = jc.transdate.toString();
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if(util.isInset(reftype, SELL) && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
									// Keying by date counts each day once, but every matching
									// record still adds a reference. For example, three sells on
									// one day give 3 references and a count of 1.
									hat.put(transdate, transdate);
									if(person != null){
										ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
								}//end if
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(valid){
								String reftype  = jc.referno.substring(0,2);				
								if(util.isInset(reftype, SELL) && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
									hat.put(transdate, transdate);
									if(person != null){
										ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable()));
										if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
									}
								}//end if
							}
						}
					}//end if
				}//end while
				result = new BigDecimal(hat.size());	
				hat.clear();
				hat = null;
			}finally{
				br.close();
			}
		}	
		jc.clear();
		jc = null;
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
			
		return result;	
	}
	
	/**
	 * Counts the distinct dates with any record for the card in the period, whatever the reference
	 * type. The result is 0 when the journal has no match and null when no reader is available.
	 */
	public BigDecimal getCOUNTTRADEDAY(Map args, Map transientVar) throws Exception{
		String command = "COUNTTRADEDAY";
		Trace.info(this, command + " args : " + args + ", person=" + (transientVar == null ? null : transientVar.get("person"))); 
		String card = (String)transientVar.get("card");
		PersonalInterface person= (PersonalInterface)transientVar.get("person");
		if(person != null) card = (String)person.getIdentity();
		
		if(card == null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if(struct == null) throw new MonitorException(command + " structure not found");
		
		BigDecimal result = null;
		String startdate = ""; 
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		
		String params = (String)(Period.toString() + "," + TimeID.toString());
		struct.unify(args, (Term[])new Variable[]{Period, TimeID});
		
		if(Period.getObject() == null || TimeID.getObject() == null){
			throw new MonitorException(command + "(" + params + ") " + "null error, parameter name could not be found");
		}
		
		String commandWithParams = command + "("+Period.toString()+","+TimeID.toString()+")";
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
			if(avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(), getDate());
		if(date != null) startdate = date.toString();
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = (Map)exp.getFilter(command);
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		String KYCTYPES = (String)(getProperties() == null ? null:(kyctype == null ? null:getProperties().get(kyctype)));
		if(KYCTYPES == null){
			KYCTYPES = kyctype;
		}
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if(br == null){
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : " + card);
		}else{
			try{
				Hashtable hat = new Hashtable();
				String line = null;
				if(startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate + ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);	
				
				card = convert(card);
				while((line = br.readLine()) != null){			
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					if(card.equals(jc.cardid)){
						String transdate = jc.transdate.toString();
						if(xchgmkt != null){
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(KYCTYPES != null && KYCTYPES.length() > 0) valid = valid && util.isInset(jc.kyctype, KYCTYPES); 
							// Unlike the other counts, the date window here is tested together
							// with the filters, and every record in it is kept.
							if(valid && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
								hat.put(transdate, transdate);
								if(person != null){
									ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable()));
									if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}else{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0) valid = valid && util.isInset(jc.custtype, custtype); 
							if(valid && transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0){	
								hat.put(transdate, transdate);
								if(person != null){
									ReferenceInterface ref = (ReferenceInterface)person.addReference(command, new Reference(jc.recno, getTable()));
									if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}
					}//end if
				}//end while
				result = new BigDecimal(hat.size());	
				hat.clear();
				hat = null;
			}finally{
				br.close();
			}
		}
			
		jc.clear();
		jc = null;
		if(!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, result);
		
		return result;
	}

}
