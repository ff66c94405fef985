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
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Map;

public class JtradeMonitor extends JournalMonitor implements   RecordSetInterface
{

   //COSTLOSSDAY(<period> ,  <date_expr>) 
    public BigDecimal getCOSTLOSSDAY(Map args, Map transientVar) throws Exception
    {
        // Sums net value minus cost over sell records ("SE" reference prefix) of one card whose
        // transaction date falls in the period. The result is null, not zero, when no record
        // matches or no reader is available.
        String command = "COSTLOSSDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        // A person's identity takes precedence over the card passed in transientVar.
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // summed net value minus cost of the sell transactions
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        // This is the cache key for the according value and references. It is built after unify so
        // it carries the bound arguments.
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";        
        // not always evaluate
        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            // On a cached hit, the references recorded by the earlier evaluation are reattached.
            // The caller then sees the same supporting records as after a fresh scan.
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        // If no period start can be derived, startdate stays "" and the lower date bound is open.
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());        
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype"); 
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			// A filter map from the expression replaces all three filters. A key missing from the
			// map sets that filter to null, which removes it.
			Map<String,String> map = (Map)exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  (String)map.get("xchgmkt");        
				kyctype =  (String) map.get("kyctype"); 
				custtype =  (String) map.get("custtype");
			}
		}
        // The kyctype value is first looked up as a property key, so it may name a configured set.
        // If there is no such entry, the raw value is used as the set.
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null) try {				
			if (startdate == null ) startdate = "";		
			String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();			
			Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
			String line;
            // The card is converted to the form used in the journal lines before comparing. The
            // trace on the null-reader path logs the unconverted value.
            card = convert(card);			
            line = null;
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                // One JtradeContent is reused, and each parse overwrites the previous line's
                // fields.
                jc.parse(line);
				if (card.equals(jc.cardid)) {					
					// With no market filter, the kyctype filter is skipped as well, and only
					// custtype is applied in the else branch.
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
                           // only validate the referno SE
                           String reftype = jc.referno.substring(0,2);
                           if ("SE".equals(reftype)) {
                               String transdate = jc.transdate.toString();
                               // The dates are compared as strings, so the order is right only
                               // when both sides share a fixed-width year-month-day form.
                               // java.sql.Date.toString gives "yyyy-mm-dd". Both ends are
                               // inclusive. An empty start date means no lower bound, since every
                               // string compares at or after "".
                               if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                   BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
                                   BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
                                   // This is a running sum. For example, a sell with net 1000 and
                                   // cost 1200 gives -200, and a later one with net 500 and cost
                                   // 400 brings it to -100.
                                   result = (result == null ? ZERO : result).add(netvalue.subtract(costliness));
                                   // here if person != null, then store the references
                                   if (person != null) {
                                       // add reference (as last) ...
                                       ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                       if (!this.isAlwaysEvaluated()) {
                                           person.addAccordingReference(commandWithParams, ref);
                                       }
                                   }
                               }                            
                           } 
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
							if ("SE".equals(reftype)) {
								String transdate = jc.transdate.toString();
								if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
									BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
									BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
									result = (result == null ? ZERO : result).add(netvalue.subtract(costliness));
									// here if person != null, then store the references
									if (person != null) {
										// add reference (as last) ...
										ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
										if (!this.isAlwaysEvaluated()) {
											person.addAccordingReference(commandWithParams, ref);
										}
									}
								}
							}
						}
					}
                } // end card equals
            } // end while
		} finally {
			// The reader is closed even when a line fails to parse.
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
        if (!this.isAlwaysEvaluated()) {
            // A null result is stored as well, but getAccordingWith returning null counts as a
            // miss, so the next call rescans.
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }

   /**
   * Returns the number of days on which buy activities occurred during a period of date
   * COUNTBUYDAY(<period> , <date_expr> )
   */    
    public BigDecimal getCOUNTBUYDAY(Map args, Map transientVar) throws Exception
    {
        // Counts the distinct transaction dates in the period that have at least one buy record
        // for the card.
        String command = "COUNTBUYDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // number of days with buy activity
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";

        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype");  
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			Map<String,String> map = (Map)exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  (String)map.get("xchgmkt");        
				kyctype =  (String) map.get("kyctype"); 
                custtype =  (String) map.get("custtype");
			}
		}
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;				
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		if (br != null) try {
            // The buy prefixes come from the BUY property and default to "BU". They are matched
            // with isInset against the two-character reference prefix, so several codes may be
            // listed.
            String BUY = getProperties() == null ? null : (String) getProperties().get("BUY");
            BUY = (BUY == null) ? "BU" : BUY;
            // The map is keyed by date, so several buys on one day count once. For example, buys
            // on 5 and 5 and 7 of a month give 2.
            Hashtable<String,String> hat = new Hashtable<String,String>();   // distinct transaction dates
            if (startdate == null ) startdate = "";
            // calculate and check date
            String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();            
            Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
            String line;
            card = convert(card);			
            line = null;
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                jc.parse(line);
				if (card.equals(jc.cardid)) {
					// The date is read for every record of the card, before the filters, so each
					// line must carry a transaction date.
					String transdate = jc.transdate.toString();
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
                            if (util.isInset(reftype,BUY)) {
                                if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                    hat.put(transdate, transdate);
                                    // here if person != null, then store the references
                                    if (person != null) {
                                        // add reference (as last) ...
                                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable()));
                                        if (!this.isAlwaysEvaluated()) {
                                            person.addAccordingReference(commandWithParams, ref);
                                        }
                                    }
                                }                            
							}
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
                            if (util.isInset(reftype,BUY)) {
                                if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                    hat.put(transdate, transdate);                                    
                                    // here if person != null, then store the references
                                    if (person != null) {
                                        // add reference (as last) ...
                                        ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable()));
                                        if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                    }
                                }                            
							}
						}
					}
                } // end card equals
            } // end while
			// The result is set only when a reader exists. It is zero when nothing matches and
			// null when there is no reader.
			result = new BigDecimal(hat.size());
			hat.clear(); hat = null;
		} finally {
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
        if (!this.isAlwaysEvaluated()) {
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }

   /**
   * Returns the number of days on which loss activities occurred during a period of date
   * COUNTLOSSDAY(<period> , <date_expr> )
   */    
    public BigDecimal getCOUNTLOSSDAY(Map args, Map transientVar) throws Exception
    {
        // Counts the distinct dates in the period with at least one sell whose net value is below
        // cost.
        String command = "COUNTLOSSDAY";
        Trace.info(this, command + " args : "+args+", person=" + (transientVar == null ? null : transientVar.get("person")));
        String card = (String) transientVar.get("card");
        PersonalInterface person = (PersonalInterface) transientVar.get("person");
        if (person != null) card = person.getIdentity();
        if (card == null) throw new MonitorException("Card id not specified");
        Structure struct =  StructureManager.get(command);        
        if (struct == null) throw new MonitorException(command + " structure not found");
        BigDecimal result = null; // number of days with loss-making sells
		String startdate = "";
        Variable Period = new Variable("Period");
	    Variable TimeID = new Variable("TimeID");
	    String params = Period.toString() + "," + TimeID.toString(); 
        struct.unify(args, new Variable[] {Period,TimeID} );
        if (Period.getObject() == null || TimeID.getObject() == null )
            throw new MonitorException(command+"("+params+")" + " null error, parameter name could not be found");
        String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";        
        // not always evaluate
        if (!this.isAlwaysEvaluated() && person != null) {
            // check for the according
            BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
            if (avalue != null) {
                person.addReference(command, person.getAccordingReferences(commandWithParams));
                return avalue;
            }
        }
        java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
        if (date != null) startdate = date.toString();
		String kyctype = (String) transientVar.get("kyctype");   //  kyctypes exception and xchgmkt exception        
		String xchgmkt = (String)transientVar.get("xchgmkt");   
		String custtype = (String)transientVar.get("custtype"); 
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if (exp != null ) {
			Map<String,String> map = (Map)exp.getFilter(command);
			if (map != null)  {
				xchgmkt =  (String)map.get("xchgmkt");        
				kyctype =  (String) map.get("kyctype"); 
				custtype =  (String) map.get("custtype");
			}
		}
        String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String)getProperties().get(kyctype));  
		KYCTYPES = (KYCTYPES == null) ? kyctype : KYCTYPES;
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		// This is declared outside the try so the count can be read after the reader is closed. It
		// stays null when there is no reader, and the result then stays null.
		Hashtable<String,BigInteger> datehat = null;
        if (br != null) try {
			datehat = new Hashtable<String,BigInteger>();
			if (startdate == null ) startdate = "";		

			String enddate = parsePeriodDate(getDate(),TimeID.toString()).toString();
			Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES );
			String line;
            card = convert(card);			
            line = null;
			BigInteger zero = new BigInteger("0");
			BigInteger one = new BigInteger("1");			
            while ((line = br.readLine()) != null) {
				if (line.trim().length() <= 0) continue;
                jc.parse(line);
				if (card.equals(jc.cardid)) {					
					if (xchgmkt != null) {
						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (KYCTYPES != null && KYCTYPES.length() > 0) {
							valid = valid && util.isInset(jc.kyctype,KYCTYPES);
						}
						if (valid) {
                           // only validate the referno SE
                           String reftype = jc.referno.substring(0,2);
                           if ("SE".equals(reftype)) {
								// calculate the loss/gains as to transaction
                        BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
                        // A sell counts as a loss only when net is strictly below cost, so
                        // break-even sells are not counted.
                        BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
                        // if loss, then count it on its date
          				if (netvalue.compareTo(costliness) < 0) {
                            String transdate = jc.transdate.toString();
                            if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
                                // Per-date counts are kept so the debug trace shows them. Only the
                                // number of dates becomes the result.
                                BigInteger counter = (BigInteger)datehat.get(transdate);
                                if (counter == null) counter= zero;
                                datehat.put(transdate, counter.add(one));
                                // here if person != null, then store the references
                                if (person != null) {
                                    // add reference (as last) ...
                                    ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                    if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
                            }
						} 
                       }
						}						
					} else {
						boolean valid = true;
						if (custtype != null && custtype.length() > 0) {
							valid = valid && util.isInset(jc.custtype , custtype);
						}
						if (valid) {
							String reftype = jc.referno.substring(0,2);
							if ("SE".equals(reftype)) {
								// calculate the loss/gains as to transaction
        					   BigDecimal netvalue = jc.netvalue == null ? ZERO : jc.netvalue;
        					   BigDecimal costliness = jc.costliness == null ? ZERO : jc.costliness;
        					   // if loss, then count it on its date
        					   if (netvalue.compareTo(costliness) < 0) {
        						String transdate = jc.transdate.toString();
        						if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
        						BigInteger counter = (BigInteger)datehat.get(transdate);
        						if (counter == null) counter= zero;
        						datehat.put(transdate, counter.add(one));
                                // here if person != null, then store the references
                                if (person != null) {
                                    // add reference (as last) ...
                                    ReferenceInterface ref = person.addReference(command, new Reference(jc.recno,getTable(),result));
                                    if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
                                }
        					}
        					}
							}
						}
					}
                } // end card equals
            } // end while
		} finally {
			br.close();			
		} else {
			Trace.info(this,command+" Stream reader null '"+getTable() +"' : " + card);
		}
        jc.clear(); jc = null;
		Trace.debug(this,command+", " + datehat);
		if (datehat != null) {
		    // For example, losses on two sells one day and one sell the next give 2.
		    result = new BigDecimal(datehat.size());
			datehat.clear();
		}
		datehat = null;
        if (!this.isAlwaysEvaluated()) {
            if (person != null) person.setAccordingTo(commandWithParams, result);
        }
		return result;
    }
}
