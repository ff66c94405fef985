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

public class JstockMonitor extends JournalMonitor 
	implements RecordSetInterface 
{
	

	/**
	 * Sums jc.value over journal rows in the "out_" stream whose outcardid matches the card and
	 * that pass the market, customer type, KYC type, name exclusion, reference prefix and date
	 * checks. Returns null, not zero, when no row counts or when there is no stream.
	 */
	public BigDecimal getTOSTOCKTOBRK(Map args, Map transientVar)
	throws Exception
	{
		String command = "TOSTOCKTOBRK";	
		Trace.info(this, "TOSTOCKTOBRK args : "+args
			+", person="+ (transientVar==null?null:transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) 
			transientVar.get("person");

		// A person's identity takes precedence over any card passed in transientVar.
		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null)
			throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TOSTOCKTOBRK");
		if (struct == null)
			throw new MonitorException("TOSTOCKTOBRK structure not found");

		BigDecimal result=null;
		String startdate ="";
		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");

		// Built before unify, so the error message shows the variables as they were before
		// binding.
		String params= Period.toString()+","+TimeID.toString() ;

		
		struct.unify(args, new Variable[]{Period, TimeID});

		// Both Period and TimeID must be bound, since they set the date window and the cache key.
		if (Period.getObject() == null
			|| TimeID.getObject() == null)
			throw new MonitorException(command + "(" +params+") null error, "
				+"parameter name could not be found");

		// This is the cache key for the computed total, built after unify so it holds the bound
		// Period and TimeID.
		String commandWithParams= command+"("+Period.toString()+","+
	        TimeID.toString()+")";

		// first consult the person object if it is available
		// and amount was requested before 
		if (!isAlwaysEvaluated() && person != null) {
			// A cached total is returned only when caching is enabled; its references are added
			// again so the caller sees the same records as on a fresh run.
			BigDecimal avalue = (BigDecimal) 
				person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}


		// The start of the period; if PERIOD_OF gives null, startdate stays empty and every row
		// passes the lower bound.
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());	
		 if (date != null)
		 	startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		ExpressionInterface exp = (ExpressionInterface) 
			transientVar.get("expression");
		if (exp != null) {
			// A filter map replaces all three settings at once; a key missing from it becomes
			// null, which switches that check off, and a null xchgmkt sends rows down the branch
			// with no market check.
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}

		// kyctype may name a property holding the set of KYC types; when there is no such
		// property, kyctype is used as the set itself.
		String KYCTYPES = (getProperties() == null ? null :  
			(kyctype==null?null:(String)(getProperties().get(kyctype))));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;

		String BOCP = (getProperties() == null ? null :  
			(String)(getProperties().get("BOCP")));
		// Defaults the set of person types whose names exclude a row.
		if (BOCP == null)
			BOCP = "B,C";

		String TOSTOCKTOBRK = (getProperties() == null ? null :  
			(String)(getProperties().get("TOSTOCKTOBRK")));
		if (TOSTOCKTOBRK == null)
			TOSTOCKTOBRK = "TO";

		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;

		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) 
			transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface)
				discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface)
				discover.getMonitorByName("TcustMonitor");
		}


		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_"+card);
		
		if (br ==null) {
			Trace.info(this,"TOSTOCKTOBRK Stream reader null '"+getTable()
				+"' : out_"+card);
		} else try {
			if (startdate == null) startdate ="";
			String enddate = parsePeriodDate(getDate() , TimeID.toString()).toString();
		
			Trace.info(this,"TOSTOCKTOBRK, current="+getDate()
				+", start="+startdate
				+", end="+enddate
				+", xchgmkt="+xchgmkt
				+", kyctypes="+KYCTYPES);
				
			// The stream is opened with the raw card, but rows are matched against the converted
			// card, so this must come after getBufferedReader and before the loop.
			card = convert(card);

			String line = null;

			while ((line = br.readLine()) != null) {
				// Blank lines are skipped before parsing.
				if (line.trim().length() <=0) 
					continue;

				boolean found;
				jc.parse(line);

				// not the beneficiary 
				if (card.equals(jc.outcardid)) {

					// if the exchange market is specified we account the 
					// amount breliminary from the exchange market
					if (xchgmkt != null) {

						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						// check the KYC type of out and exchnage markets
						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						if (valid && jc.value != null) {

							found = false;
							List list = null;
							if (monitor != null)
								list = monitor.getListResults(jc.outcardid);
							if (list != null) {
								int isz = list.size();
								for (int i = 0; i< isz;i++) {
									TcustpsnContent tc = (TcustpsnContent) list.get(i);
									if (tc == null)
										continue;
									// A row is skipped when its transferer name equals the name of
									// a person on the same card whose persontype is in BOCP; here
									// tname and tsurname are joined with no space.
									if (util.isInset(tc.persontype, BOCP)
										&& jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										String name = tmp_tname + tmp_tsurname;
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							
							List tcustlist = null;
							if (tcustmonitor != null)
								tcustlist = tcustmonitor.getListResults(jc.outcardid);
							if (tcustlist != null) {
								int isz = tcustlist.size();
								for (int i = 0; i< isz;i++) {
									TcustContent tc = (TcustContent) tcustlist.get(i);
									if (tc == null)
										continue;
									if (
										jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										// Unlike the person check, these names are joined with a
										// space and passed through unicodeToNative before being
										// compared with transferername.
										String name = BeanUtility.unicodeToNative(tmp_tname +" "+ tmp_tsurname);
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							if (found)
								continue;



							// Only the first two characters of referno are matched against the
							// TOSTOCKTOBRK set (default "TO"), so referno must hold at least two
							// characters or substring throws.
							String reftype = jc.referno.substring(0,2); 
							if (util.isInset(reftype , TOSTOCKTOBRK) ) {
								// Dates are compared as strings, which orders them by time only
								// when transdate prints in the same yyyy-mm-dd form as
								// java.sql.Date; both bounds are inclusive, and an empty startdate
								// imposes no lower bound.
								String transdate = jc.transdate.toString();
								if (transdate.compareTo(startdate) < 0 ||
									transdate.compareTo(enddate) > 0) 
									continue;

								// The Reference carries the running total, not this row's value:
								// rows of 100 then 50 record references holding 100 and then 150.
								result = (result==null?ZERO:result).add(jc.value);
								if (person != null) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jc.recno, getTable(), result));
									// These references are kept with the cached total so a later
									// cached hit can re-attach them to the command.
									if (!isAlwaysEvaluated())
										person.addAccordingReference(commandWithParams, ref);
								}
							}
							
						}
					} 
					// otherwise use only custype KYC type rules 
					else {

						boolean valid = true;

						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						if (valid && jc.value != null) {

							found = false;
							List list = null;
							if (monitor != null)
								list = monitor.getListResults(jc.outcardid);
							if (list != null) {
								int isz = list.size();
								for (int i = 0; i< isz;i++) {
									TcustpsnContent tc = (TcustpsnContent) list.get(i);
									if (tc == null)
										continue;
									if (util.isInset(tc.persontype, BOCP)
										&& jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										String name = tmp_tname + tmp_tsurname;
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}

							List tcustlist = null;
							if (tcustmonitor != null)
								tcustlist = tcustmonitor.getListResults(jc.outcardid);
							if (tcustlist != null) {
								int isz = tcustlist.size();
								for (int i = 0; i< isz;i++) {
									TcustContent tc = (TcustContent) tcustlist.get(i);
									if (tc == null)
										continue;
									if (jc.transferername != null
										&& jc.transferername.trim().length() >0) {

										String tmp_tname = tc.tname;
										if (tmp_tname!=null)
											tmp_tname = tc.tname;
											else
												tmp_tname = "";

										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname!=null)
											tmp_tsurname = tc.tsurname;
											else
												tmp_tsurname = "";

										String name = BeanUtility.unicodeToNative(tmp_tname +" "+ tmp_tsurname);
										if (jc.transferername.equals(name)) {
											found = true;
											break;
										}
									}
								}
							}
							if (found)
								continue;

							String reftype = jc.referno.substring(0,2); 
							if (util.isInset(reftype , TOSTOCKTOBRK) ) {
								String transdate = jc.transdate.toString();
								if (transdate.compareTo(startdate) < 0 ||
									transdate.compareTo(enddate) > 0) 
									continue;

								result = (result==null?ZERO:result).add(jc.value);
								if (person != null) {
									ReferenceInterface ref = person.addReference(command,
										new Reference(jc.recno, getTable(), result));
									if (!isAlwaysEvaluated())
										person.addAccordingReference(commandWithParams, ref);
								}
							}
						
						}
					}
				}
			}
		}finally{
			// The stream is closed even when parsing or summing throws.
			br.close();
		}

		jc.clear();
		jc = null;

		if (!isAlwaysEvaluated() && person != null) {
			// Stores the total, which can be null, under the same key that is read at the start.
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

	/**
	 * Sums jc.value like getTOSTOCKTOBRK but with no name exclusion; instead a row counts only
	 * when both nation codes are present and different. Returns null when no row counts.
	 */
	public BigDecimal getTOSTOCKTOFGN(Map args, Map transientVar)
	throws Exception
	{
		String command = "TOSTOCKTOFGN";	
		Trace.info(this, "TOSTOCKTOFGN args : "+args
			+", person="+ (transientVar==null?null:transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) 
			transientVar.get("person");

		if (person != null) {
			card = person.getIdentity();
		}
		if (card == null)
			throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TOSTOCKTOFGN");
		if (struct == null)
			throw new MonitorException("TOSTOCKTOFGN structure not found");

		BigDecimal result=null;
		String startdate ="";
		
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");

		String params= Period.toString()+","+TimeID.toString() ;

		
		struct.unify(args, new Variable[]{Period, TimeID});

		if (Period.getObject() == null
			|| TimeID.getObject() == null)
			throw new MonitorException(command + "(" +params+") null error, "
				+"parameter name could not be found");

		String commandWithParams= command+"("+Period.toString()+","+
	        TimeID.toString()+")";

		// first consult the person object if it is available
		// and amount was requested before 
		if (!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal) 
				person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}


		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());	
		 if (date != null)
		 	startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		ExpressionInterface exp = (ExpressionInterface) 
			transientVar.get("expression");
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}


		String KYCTYPES = (getProperties() == null ? null :  
			(kyctype==null?null:(String)(getProperties().get(kyctype))));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;

		String TOSTOCKTOFGN = (getProperties() == null ? null :  
			(String)(getProperties().get("TOSTOCKTOFGN")));
		// The default reference prefix set admits two prefixes here, against one in
		// getTOSTOCKTOBRK.
		if (TOSTOCKTOFGN == null)
			TOSTOCKTOFGN = "TO,TC";

		JstockContent jc = new JstockContent(false);
		BufferedReader br = getBufferedReader("out_"+card);
		
		if (br ==null) {
			Trace.info(this,"TOSTOCKTOFGN Stream reader null '"+getTable()
				+"' : out_"+card);
		} else try {
			if (startdate == null) startdate ="";
			String enddate = parsePeriodDate(getDate() , TimeID.toString()).toString();
		
			Trace.info(this,"TOSTOCKTOFGN, current="+getDate()
				+", start="+startdate
				+", end="+enddate
				+", xchgmkt="+xchgmkt
				+", kyctypes="+KYCTYPES);
				
			// Matching uses the converted card, while the stream was opened with the raw one.
			card = convert(card);

			String line = null;

			while ((line = br.readLine()) != null) {
				if (line.trim().length() <=0) 
					continue;

				jc.parse(line);

				// not the beneficiary 
				if (card.equals(jc.outcardid)) {
				
					// if the exchange market is specified we account the 
					// amount breliminary from the exchange market
					if (xchgmkt != null) {

						boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
						// check the KYC type of out and exchnage markets
						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						if (valid && jc.value != null) {

							// A missing nation code becomes empty, which fails the length test, so
							// such rows are never counted.
							String incode = jc.innationcode == null ?"":jc.innationcode;
							String outcode = jc.outnationcode == null ?"":jc.outnationcode;

							// For example, incode "A" with outcode "B" counts, while "A" with "A"
							// or "A" with a missing code does not.
							if (incode.length() > 0 && outcode.length() > 0
								&& !incode.equals(outcode)) {

								// Only the first two characters of referno are matched, so referno
								// must hold at least two characters.
								String reftype = jc.referno.substring(0,2); 
								if (util.isInset(reftype , TOSTOCKTOFGN) ) {
									String transdate = jc.transdate.toString();
									if (transdate.compareTo(startdate) < 0 ||
										transdate.compareTo(enddate) > 0) 
										continue;

									// Running total again: each Reference records the sum so far,
									// not the row amount.
									result = (result==null?ZERO:result).add(jc.value);
									if (person != null) {
										ReferenceInterface ref = person.addReference(command,
											new Reference(jc.recno, getTable(), result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
					} 
					// otherwise use only custype KYC type rules 
					else {

						boolean valid = true;

						if (custtype!=null && custtype.length() > 0)
							valid = valid && util.isInset(jc.outcusttype, custtype);
						if (KYCTYPES!=null && KYCTYPES.length() > 0)
							valid = valid && util.isInset(jc.outkyctype, KYCTYPES);

						if (valid && jc.value != null) {

							String incode = jc.innationcode == null ?"":jc.innationcode;
							String outcode = jc.outnationcode == null ?"":jc.outnationcode;

							if (incode.length() > 0 && outcode.length() > 0
								&& !incode.equals(outcode)) {

								String reftype = jc.referno.substring(0,2); 
								if (util.isInset(reftype , TOSTOCKTOFGN) ) {
									String transdate = jc.transdate.toString();
									if (transdate.compareTo(startdate) < 0 ||
										transdate.compareTo(enddate) > 0) 
										continue;

									result = (result==null?ZERO:result).add(jc.value);
									if (person != null) {
										ReferenceInterface ref = person.addReference(command,
											new Reference(jc.recno, getTable(), result));
										if (!isAlwaysEvaluated())
											person.addAccordingReference(commandWithParams, ref);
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

		jc.clear();
		jc = null;

		if (!isAlwaysEvaluated() && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}


}
