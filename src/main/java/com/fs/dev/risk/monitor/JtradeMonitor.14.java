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
import java.util.Vector;

/**
 * Evaluates put-through sell losses for one card over a period, read from the card's journal
 * lines.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface{
	
	public Boolean getPTLOSSPERDAY(Map args, Map transientVar) throws Exception {
		String command = "PTLOSSPERDAY";
		Trace.info(this, "PTLOSSPERDAY args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    	// transientVar must not be null here. The null check above only guards the log line.
    	String card = (String)transientVar.get("card");
    	PersonalInterface person = (PersonalInterface)transientVar.get("person");
    	// The person's identity takes precedence over the "card" entry.
    	if(person != null) card = person.getIdentity();
    	if(card == null) throw new MonitorException("Card id not specified");
    	Structure struct = StructureManager.get(command);
    	if(struct==null) throw new MonitorException("PTLOSSPERDAY structure not found");
    	BigDecimal sumvalue = null;
    	String startdate = "";

    	Variable Period = new Variable("Period");
    	Variable TimeID = new Variable("TimeID");
    	Variable VolumeLoss = new Variable("VolumeLoss");
    	
    	// This is captured before unify and is used only in the error message below.
    	String params = Period.toString()+","+TimeID.toString()+","+VolumeLoss.toString();
    	
    	struct.unify(args, new Variable[]{Period, TimeID, VolumeLoss});
    	
    	if(Period.getObject()==null || TimeID.getObject()==null) {
    		throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    	}
			
		// The key is built after unify, so it holds the bound values. Different Period, TimeID or
		// VolumeLoss values get separate cache entries.
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+","+VolumeLoss.toString()+")";
		
		// Get cache value
		if(!isAlwaysEvaluated() && person != null){
			// On a cache hit the stored references are re-attached, so a hit leaves the same
			// references on person as a full evaluation.
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
    		if(avalue != null){
    			person.addReference("PTLOSSPERDAY", person.getAccordingReferences(commandWithParams));
    			return avalue;
    		}
		}
		
    	// use current date to calculate start date
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date!=null) startdate = date.toString();
			
		BigDecimal volumeLoss = util.parseBigDecimal(VolumeLoss.toString());
		// When VolumeLoss gives no number the threshold is zero, so any positive summed loss
		// returns true.
		if(volumeLoss==null) volumeLoss = new BigDecimal(0);
		
		// Prepare parameters
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			// A filter map replaces all three values. A key absent from the map sets that value to
			// null rather than keeping the transientVar value.
			Map map = exp.getFilter("PTLOSSPERDAY");
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		
		// A kyctype may name a property that expands to a set of KYC types. Otherwise the raw
		// value is used as the set.
		String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
    	// cache references
    	Vector vector = new Vector();
    	JtradeContent jc = new JtradeContent();
    	BufferedReader br = getBufferedReader(card);
    	if(br != null) {
    		try {
    			String SELL = getProperties()==null?null:(String)getProperties().get("SELL");
    			// The default sell set is "SE" when no SELL property is configured.
    			if(SELL == null) SELL = "SE";

    			if(startdate == null) startdate = "";
    			String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
    			Trace.info(this, "PTLOSSPERDAY, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", set="+SELL+", kyctypes="+KYCTYPES);

    			// The reader is opened with the unconverted card, but rows are matched against the
    			// converted form.
    			card = convert(card);
    			String line = null;
		        while((line=br.readLine()) != null) {
		        	if(line.trim().length() <= 0) continue;
		        	jc.parse(line);
		    		if(card.equals(jc.cardid)){
		    			// With no exchange-market filter, the KYC filter is skipped as well and
		    			// only custtype applies.
		    			if(xchgmkt != null) {
		    				boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					// Only the first two characters of referno decide whether a row
		    					// counts as a sell.
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					// java.sql.Date.toString gives yyyy-mm-dd, so string order
			    					// matches date order. Both bounds are inclusive. An empty
			    					// startdate sorts before every date, so there is then no lower
			    					// bound.
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						// The running loss is costliness minus netvalue. For
			    						// example, costliness 1000 and netvalue 900 add 100, and a
			    						// missing value counts as zero.
			    						sumvalue = ((sumvalue==null)?ZERO:sumvalue).add(costliness.subtract(netvalue));
			    						// Each reference carries the running total reached at that
			    						// row. References are attached to person only if the
			    						// threshold is exceeded.
			    						vector.addElement(new Reference(jc.recno, this.getTable(), sumvalue));
			    					}
		    					}
		    				}
		    			}else{
		    				boolean valid = true;
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						sumvalue = ((sumvalue==null)?ZERO:sumvalue).add(costliness.subtract(netvalue));
			    						vector.addElement(new Reference(jc.recno, this.getTable(), sumvalue));
			    					}
		    					}
		    				}
		    			}
		    		}
		        }
    		}finally{
    			// The reader is closed even if a line fails to parse.
    			br.close();
    		}
    	}else Trace.info(this, "PTLOSSPERDAY Stream reader null '"+this.getTable()+"' : "+card);
		jc.clear();
		jc = null;
    	
    	Trace.info(this, card+", summary value = "+sumvalue+" , volumeLoss = "+volumeLoss);
    	
    	// The test is strictly greater. With no matching rows sumvalue stays null and the result
    	// is false, even when volumeLoss is zero.
    	if(sumvalue!=null && (sumvalue.compareTo(volumeLoss))>0){
    		// cache references
    		if(person != null){
    			int isz = vector.size();
    			for(int i=0;i<isz;i++){
    				Reference ref = (Reference)vector.elementAt(i);
    				if(ref != null){
    					ReferenceInterface refi = person.addReference("PTLOSSPERDAY", ref);
    					// According references are recorded only when results are cached.
    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, refi);
    				}
    			}
    		}
			vector.clear();
			vector = null;
    		
    		// Cache value
    		if(!isAlwaysEvaluated() && person != null){
    			person.setAccordingTo(commandWithParams, Boolean.TRUE);
    		}
    		
    		return Boolean.TRUE;
    	}else{
    		// Cache value
    		if(!isAlwaysEvaluated() && person != null){
    			person.setAccordingTo(commandWithParams, Boolean.FALSE);
    		}
			
    		return Boolean.FALSE;
    	}
    }
	
	/**
	 * Same scan and filters as getPTLOSSPERDAY, but it returns the summed amount instead of a
	 * threshold test.
	 */
	public BigDecimal getPTLOSSPERDAY1(Map args, Map transientVar) throws Exception {
		String command = "PTLOSSPERDAY";
		Trace.info(this, "PTLOSSPERDAY args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    	String card = (String)transientVar.get("card");
    	PersonalInterface person = (PersonalInterface)transientVar.get("person");
    	if(person != null) card = person.getIdentity();
    	if(card == null) throw new MonitorException("Card id not specified");
    	Structure struct = StructureManager.get(command);
    	if(struct==null) throw new MonitorException("PTLOSSPERDAY structure not found");
    	BigDecimal result = null;
    	String startdate = "";

    	Variable Period = new Variable("Period");
    	Variable TimeID = new Variable("TimeID");
    	
    	String params = Period.toString()+","+TimeID.toString();
    	
    	struct.unify(args, new Variable[]{Period, TimeID});
    	
    	if(Period.getObject()==null || TimeID.getObject()==null) {
    		throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    	}
			
		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";
		
		// Get cache value
		if(!isAlwaysEvaluated() && person != null){
			BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
    		if(avalue != null){
    			person.addReference("PTLOSSPERDAY", person.getAccordingReferences(commandWithParams));
    			return avalue;
    		}
		}
		
    	// use current date to calculate start date
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if(date!=null) startdate = date.toString();
			
		// Prepare parameters
		String kyctype = (String)transientVar.get("kyctype");
		String xchgmkt = (String)transientVar.get("xchgmkt");
		String custtype = (String)transientVar.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transientVar.get("expression");
		if(exp != null){
			Map map = exp.getFilter("PTLOSSPERDAY");
			if(map != null){
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		
		String KYCTYPES = getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype));
		if(KYCTYPES == null) KYCTYPES = kyctype;
		
    	JtradeContent jc = new JtradeContent();
    	BufferedReader br = getBufferedReader(card);
    	if(br != null) {
    		try {
    			String SELL = getProperties()==null?null:(String)getProperties().get("SELL");
    			if(SELL == null) SELL = "SE";

    			if(startdate == null) startdate = "";
    			String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
    			Trace.info(this, "PTLOSSPERDAY, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", set="+SELL+", kyctypes="+KYCTYPES);

    			card = convert(card);
    			String line = null;
		        while((line=br.readLine()) != null) {
		        	if(line.trim().length() <= 0) continue;
		        	jc.parse(line);
		    		if(card.equals(jc.cardid)){
		    			if(xchgmkt != null) {
		    				boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(KYCTYPES != null && KYCTYPES.length()>0) valid = valid && util.isInset(jc.kyctype, KYCTYPES);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						// This sums netvalue minus costliness. For example,
			    						// netvalue 900 and costliness 1000 add -100.
			    						result = ((result==null)?ZERO:result).add(netvalue.subtract(costliness));
			    						if(person != null){
			    							// References are attached while scanning, whatever the
			    							// final total is.
			    							ReferenceInterface ref = person.addReference("PTLOSSPERDAY", new Reference(jc.recno, this.getTable(), result));
					    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			    	    				}
			    					}
		    					}
		    				}
		    			}else{
		    				boolean valid = true;
		    				if(custtype != null && custtype.length()>0) valid = valid && util.isInset(jc.custtype, custtype);
		    				if(valid && "YES".equals(jc.putthrough)){
		    					String reftype = jc.referno.substring(0, 2);
		    					if(util.isInset(reftype, SELL)){
			    					String transdate = jc.transdate.toString();
			    					if(transdate.compareTo(startdate)>=0 && transdate.compareTo(enddate)<=0){
			    						BigDecimal netvalue = (jc.netvalue==null)?ZERO:jc.netvalue;
			    						BigDecimal costliness = (jc.costliness==null)?ZERO:jc.costliness;
			    						result = ((result==null)?ZERO:result).add(netvalue.subtract(costliness));
			    						if(person != null){
			    							ReferenceInterface ref = person.addReference("PTLOSSPERDAY", new Reference(jc.recno, this.getTable(), result));
					    					if(!isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
			    	    				}
			    					}
		    					}
		    				}
		    			}
		    		}
		        }
    		}finally{
    			br.close();
    		}
    	}else Trace.info(this, "PTLOSSPERDAY Stream reader null '"+this.getTable()+"' : "+card);
		jc.clear();
		jc = null;
    	
    	if(!isAlwaysEvaluated() && person != null){
			// result is null when no row matched. Only a non-null cached value skips the scan at
			// the top.
			person.setAccordingTo(commandWithParams, result);
		}
    	
    	return result;
    }

}
