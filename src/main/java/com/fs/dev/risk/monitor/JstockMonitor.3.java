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
import java.util.Map;

public class JstockMonitor extends JournalMonitor implements RecordSetInterface {

	// INSTOCKVAL(Period, TimeID): totals stock values from the card's input file,
	// applying period, exchange, customer type and KYC filters, and caches the
	// result on the person when one is given and evaluation is not forced.
	public BigDecimal getINSTOCKVAL(Map args, Map transientVar) throws Exception {
		String command = "INSTOCKVAL";
		Trace.info(this, "INSTOCKVAL args : "+args+", person="+(transientVar==null ? null: transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		// The person's identity takes precedence over the card passed in.
		if (person != null) card = person.getIdentity();
		if (card==null) throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get("INSTOCKVAL");
		if (struct==null) throw new MonitorException("INSTOCKVAL structure not found");
		BigDecimal result = null;
        
		String startdate = "";

		Variable Period = new Variable("Period");  
		Variable TimeID = new Variable("TimeID"); 
		Variable param[] = {Period, TimeID};

		// These params are built before unify, and they are used only in the final error message.
		String params = Period.toString()+","+TimeID.toString();
		struct.unify(args, param);
        
		if (Period.getObject()!=null && TimeID.getObject()!=null) {
			String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
			// A cached value is used only for a known person when evaluation is not forced, and
			// its references are attached again under the plain command.
			if (!isAlwaysEvaluated() && person!=null) {
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);			
				if (avalue!=null) {
					person.addReference(command, person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			// When PERIOD_OF gives null, startdate stays empty, so no lower date bound is applied.
			if (date!=null) startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");

			ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
			if (exp!=null) {
				Map map = exp.getFilter("INSTOCKVAL");
				if (map!=null) {
					// A filter map replaces all three values, so a key missing from the map clears
					// the value taken from transientVar.
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}

			// The kyctype may name a property that holds a set of KYC types, and when no such
			// property exists the raw kyctype is used.
			String KYCTYPES = getProperties()==null ? null : kyctype==null ? null : (String) getProperties().get(kyctype);
			if (KYCTYPES==null) KYCTYPES = kyctype;
			String INSTOCKVAL = getProperties()==null ? null : (String) getProperties().get("INSTOCKVAL");
			if (INSTOCKVAL==null) INSTOCKVAL = "TI,TC,DE"; 

			JstockContent jc = new JstockContent(true);
			BufferedReader br = getBufferedReader("in_"+card);	
			if (br!=null) {
				try {				
					String line = null;
					if (startdate==null) startdate="";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, "INSTOCKVAL, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
					// Only lines whose card id matches are counted
					card = convert(card);
					while((line = br.readLine()) != null) {
						if (line.trim().length()<=0) continue;
						jc.parse(line);

						if (card.equals(jc.incardid)) {
							if (xchgmkt!=null) {
								if (jc.value!=null) {
									boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
									if (custtype!=null && custtype.length()>0) valid = valid && util.isInset(jc.incusttype, custtype);
									if (KYCTYPES!=null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
									if (valid) {
										// The reference type is the first two characters of
										// referno, and a referno shorter than two characters
										// throws here.
										String reftype = jc.referno.substring(0,2);
										if (util.isInset(reftype, INSTOCKVAL)) {
											String transdate = jc.transdate.toString();											
											// Dates are compared as strings, inclusive at both
											// ends, so the order is only chronological when both
											// sides share the yyyy-mm-dd form that
											// java.sql.Date.toString gives.
											if (transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0) {
												// The result stays null until a row matches, so a
												// card with no matching rows returns null, not zero,
												// and null is what gets cached.
												result = (result==null ? ZERO : result).add(jc.value);
												if (person!=null) {
													// Each reference stores the running total up to this
													// row, not the row's own value.
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
													if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
												}
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if (custtype!=null && custtype.length()>0) valid = valid && util.isInset(jc.incusttype, custtype);
								if (KYCTYPES!=null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
								if (valid) {
									if (jc.value!=null) {
										String reftype = jc.referno.substring(0,2);
										if (util.isInset(reftype, INSTOCKVAL)) {
											String transdate = jc.transdate.toString();				
											if (transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0) {
												result = (result==null ? ZERO : result).add(jc.value);
												if (person!=null) {
													ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));											
													if (!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
												}
											}
										}
									}
								}
							}
						}
					}
				} finally { br.close(); }
			} else {
				Trace.info(this, "INSTOCKVAL Stream reader null '"+getTable()+"' : in_"+card);
			}
			jc.clear();
			jc = null;
			if (!isAlwaysEvaluated() && person!=null) {
				person.setAccordingTo(commandWithParams, result);
			}
			return result;
		}
		throw new MonitorException("INSTOCKVAL("+params+") null error, parameter name could not be found");
	}

}
