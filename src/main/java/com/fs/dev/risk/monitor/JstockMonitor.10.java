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

public class JstockMonitor extends JournalMonitor implements RecordSetInterface {
	/**
	 * Sums the TOSTOCKTOOTH amounts of a card over a period, scanning the
	 * card's journal lines and skipping transfers whose transferer name
	 * matches one of the card's own customer records.
	 */
	public BigDecimal getTOSTOCKTOOTH(Map args, Map transientVar) throws Exception {
		String command = "TOSTOCKTOOTH";
		Trace.info(this, "TOSTOCKTOOTH args : " +args+ ", person=" +(transientVar==null? null : transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		// A person's identity takes precedence over the "card" entry.
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get(command);
		if (struct == null) throw new MonitorException(command +" structure not found");
		BigDecimal result = null;
		String startdate = "";

		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() +","+ TimeID.toString();

		struct.unify(args, new Variable[]{Period, TimeID});

		if (Period.getObject() == null || TimeID.getObject() == null) {
			throw new MonitorException(command +"("+ params +") null error, parameter name could not be found");
		}

		String commandWithParams = command+"("+Period.toString()+","+TimeID.toString()+")";

		// When results may be reused, a value stored earlier under the same command and parameters
		// is returned, and its references are copied to this command, without reading the file.
		if (!isAlwaysEvaluated() && person != null) {
			BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}

		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		// If PERIOD_OF returns null, startdate stays "" and the period has no lower bound.
		if (date != null) startdate = date.toString();

		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");

		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		if (exp != null) {
			// A filter from the expression replaces all three values together. A key missing from
			// the map sets that value to null, which turns its check off.
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}

		// kyctype is looked up in the properties as a key for a list of KYC types. If there is no
		// entry, the raw kyctype is used as the list.
		String KYCTYPES = getProperties()==null? null : (kyctype==null? null : (String) getProperties().get(kyctype));
		if (KYCTYPES == null) KYCTYPES = kyctype;

		String BOCP = getProperties()==null? null : (String) getProperties().get("BOCP");
		if (BOCP == null) BOCP = "B,C";

		String TOSTOCKTOOTH = getProperties()==null? null : (String) getProperties().get("TOSTOCKTOOTH");
		if (TOSTOCKTOOTH == null) TOSTOCKTOOTH = "TO,TC,WD";

		ListResultInterface monitor = null;
		ListResultInterface tcustmonitor = null;

		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
		}

		/** To parse each journal line */
		JstockContent jc = new JstockContent(false);
		// Journal lines for the card are read from a stream named "out_" plus the card id. If
		// there is no stream, the result is null.
		BufferedReader br = getBufferedReader("out_"+card); // jstock file
		if (br != null) {
			try {
				if (startdate == null) startdate = "";
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
Trace.info(this, "TOSTOCKTOOTH, current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The converted card id is used only to match jc.outcardid. The file name and
				// cache key use the unconverted id.
				card = convert(card);
				String line = null;
				while( (line = br.readLine()) != null ) {
					if (line.trim().length() <= 0) continue;
					jc.parse(line);
					if (card.equals(jc.outcardid)) {
						// With no exchange market set, the else branch runs the same checks
						// without the market filter.
						if (xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.outcusttype, custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							if (valid && jc.value != null) {
								boolean found = false;

								List list = null;
								List tcustlist = null;
								if (monitor != null) list = monitor.getListResults(jc.outcardid);
								if (list != null) {
									int isz = list.size();
									for (int i=0; i < isz; i++) {
										TcustpsnContent tc = (TcustpsnContent)list.get(i);
										// Only person records whose persontype is in BOCP are
										// compared. The TcustMonitor records below are compared
										// whatever their type.
										if (tc != null && util.isInset(tc.persontype, BOCP) &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											// Exact match against "title name surname" joined by
											// single spaces. An empty part still leaves its space,
											// so a missing title gives a leading space.
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}
								if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.outcardid);
								if (tcustlist != null) {
									int isz = tcustlist.size();
									for (int i=0; i < isz; i++) {
										TcustContent tc = (TcustContent)tcustlist.get(i);
										if (tc != null &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								if (!found) {
									// The reference type is the first two characters of referno,
									// checked against the TOSTOCKTOOTH list, for example "TO".
									String reftype = jc.referno.substring(0,2);
									if (util.isInset(reftype, TOSTOCKTOOTH)) {
										String transdate = jc.transdate.toString();
										// Dates are compared as strings; java.sql.Date.toString
										// gives yyyy-mm-dd, so text order matches date order. Both
										// ends are inclusive. When startdate is "", every date
										// passes the lower bound.
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
											// result stays null until a line is counted, so a card
											// with no qualifying line returns null, not zero.
											result = (result==null? ZERO : result).add(jc.value);
											if (person != null) {
												// The reference stores the running total after this
												// line, not the line's own amount.
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if (!isAlwaysEvaluated())
													person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}
							}
						} else {
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
								valid = valid && util.isInset(jc.outcusttype, custtype);
							if (KYCTYPES != null && KYCTYPES.length() > 0)
								valid = valid && util.isInset(jc.outkyctype, KYCTYPES);
							if (valid && jc.value != null) {
								boolean found = false;

								List list = null;
								if (monitor != null) list = monitor.getListResults(jc.outcardid);
								if (list != null) {
									int isz = list.size();
									for (int i=0; i < isz; i++) {
										TcustpsnContent tc = (TcustpsnContent)list.get(i);
										if (tc != null && util.isInset(tc.persontype, BOCP) &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								List tcustlist = null;
								if (tcustmonitor != null) tcustlist = tcustmonitor.getListResults(jc.outcardid);
								if (tcustlist != null) {
									int isz = tcustlist.size();
									for (int i=0; i < isz; i++) {
										TcustContent tc = (TcustContent)tcustlist.get(i);
										if (tc != null &&
											jc.transferername != null && jc.transferername.trim().length() > 0) {
											String tmp_title = tc.ttitle;
											if (tmp_title != null) tmp_title = tc.ttitle.trim(); else tmp_title = "";
											String tmp_tname = tc.tname;
											if (tmp_tname != null) tmp_tname = tc.tname.trim(); else tmp_tname = "";
											String tmp_tsurname = tc.tsurname;
											if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim(); else tmp_tsurname = "";
											String name = BeanUtility.unicodeToNative(tmp_title+" "+tmp_tname+" "+tmp_tsurname);
											if (jc.transferername.equals(name)) {
												found = true;
												break;
											}
										}
									}
								}

								if (!found) {
									String reftype = jc.referno.substring(0,2);
									if (util.isInset(reftype, TOSTOCKTOOTH)) {
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0) {
											result = (result==null? ZERO : result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person.addReference(command, new Reference(jc.recno, getTable(), result));
												if (!isAlwaysEvaluated())
													person.addAccordingReference(commandWithParams, ref);
											}
										}
									}
								}
							}
						}
					}
				}
			} finally {
				br.close();
			}
		} else Trace.info(this, command +" Stream reader null '"+ getTable() +"' : out_"+card);
		jc.clear();
		jc = null;
		if (!isAlwaysEvaluated() && person != null) {
			// A null result is stored as well, but the lookup above treats null as absent, so such
			// a card is scanned again on the next call.
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}
}
