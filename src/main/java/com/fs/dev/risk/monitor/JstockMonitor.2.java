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

/*
 * Computes the INSTOCKFRMOTH amount for a card over a period, scanning the stock file
 * and matching transfer names against person and customer monitors.
 */
public class JstockMonitor extends JournalMonitor implements RecordSetInterface {
	/**
	 * Sums the values of stock-in rows for the card within the period. Rows are skipped when the
	 * transferer's name equals a related person or a customer of the card. Returns null, not zero,
	 * when no row counts. Unless always evaluated, a person's cached value is reused and the new
	 * result is cached.
	 */
	public BigDecimal getINSTOCKFRMOTH(Map args, Map transientVar) throws Exception {
		String command = "INSTOCKFRMOTH";
		Trace.info(this, "INSTOCKFRMOTH args : " + args + ", person="
				+ (transientVar == null ? null : transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		// A person's identity takes precedence over the card in transientVar.
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(command + " structure not found");
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = Period.toString() + "," + TimeID.toString();
		// Binds Period and TimeID from args; both must be bound or the call fails.
		struct.unify(args, new Variable[] { Period, TimeID });
		if (Period.getObject() == null || TimeID.getObject() == null)
			throw new MonitorException(command + "(" + params + ") null error, parameter name could not be found");
		String commandWithParams = command + "(" + Period.toString() + "," + TimeID.toString() + ")";
		// A cached value skips the file scan. Its recorded references are attached again under the
		// plain command name so callers see the same trail.
		if ((!isAlwaysEvaluated()) && person != null) {
			BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
			if (avalue != null) {
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
		if (date != null) {
			startdate = date.toString();
		}
		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		// A filter from the expression replaces all three values. Keys missing from the filter map
		// set them to null, which disables that check.
		if (exp != null) {
			Map map = exp.getFilter(command);
			if (map != null) {
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}
		// kyctype is first used as a property key naming a set of KYC types. When no such property
		// exists, the raw value is used as the set.
		String KYCTYPES = (getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().get(kyctype)));
		if (KYCTYPES == null)
			KYCTYPES = kyctype;
		String BOCP = (getProperties() == null ? null : (String) getProperties().get("BOCP"));
		// Only related persons whose type is in this set are compared by name.
		if (BOCP == null)
			BOCP = "B,C";
		String INSTOCKFRMOTH = (getProperties() == null ? null : (String) getProperties().get(command));
		if (INSTOCKFRMOTH == null)
			INSTOCKFRMOTH = "TI,TC,DE";
		ListResultInterface tcustmonitor = null;
		ListResultInterface monitor = null;
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface) transientVar.get("RiskMonitor");
		if (discover != null) {
			monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");
			tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
		}
		JstockContent jc = new JstockContent(true);
		// Without a reader nothing is scanned and null is returned.
		BufferedReader br = getBufferedReader("in_" + card);
		if (br != null) {
			try {
				if (startdate == null) {
					startdate = "";
				}
				String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
				Trace.info(this, command + ", current=" + getDate() + ", start=" + startdate + ", end=" + enddate
						+ ", xchgmkt=" + xchgmkt + ", kyctypes=" + KYCTYPES);
				// The reader is opened with the unconverted card, but lines are matched against
				// the converted card, so the file name and the record key may differ in form.
				card = convert(card);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().length() <= 0)
						continue;
					// One JstockContent is reused, so each parse overwrites the fields of the
					// previous line.
					jc.parse(line);
					if (card.equals(jc.incardid)) {
						// With a market filter the row's market must be in the set. The else
						// branch repeats the same logic without the market check.
						if (xchgmkt != null) {
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid) {
								// Rows without a value are skipped entirely.
								if (jc.value != null) {
									// transfers from a related person or from the customer itself are not counted
									boolean found = false;
									List list = null;
									if (monitor != null) {
										list = monitor.getListResults(jc.incardid);
									}
									if (list != null) {
										int isz = list.size();
										for (int i = 0; i < isz; i++) {
											TcustpsnContent tc = (TcustpsnContent) list.get(i);
											if (tc != null) {
												// Names are compared only when the transferer name
												// is present and not blank.
												if (util.isInset(tc.persontype, BOCP)) {
													if ((jc.transferername != null)
															&& (jc.transferername.trim().length() > 0)) {
														// Two spellings are tried, with and without a space
														// after the title: title "Mr", name "A", surname "B"
														// gives "Mr A B" and "MrA B". Missing parts become
														// empty strings.
														String tmp_title = tc.ttitle;
														String tmp_title2 = tc.ttitle;
														if (tmp_title != null) {
															tmp_title = tc.ttitle.trim() + " ";
															tmp_title2 = tc.ttitle.trim();
														} else {
															tmp_title = "";
															tmp_title2 = "";
														}
														String tmp_tname = tc.tname;
														if (tmp_tname != null) {
															tmp_tname = tc.tname.trim() + " ";
														} else {
															tmp_tname = "";
														}
														String tmp_tsurname = tc.tsurname;
														if (tmp_tsurname != null) {
															tmp_tsurname = tc.tsurname.trim();
														} else {
															tmp_tsurname = "";
														}
														String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
																+ tmp_tsurname);
														String name2 = BeanUtility.unicodeToNative(tmp_title2
																+ tmp_tname + tmp_tsurname);
														System.out.println("--------------------1---------"
																+ jc.transferername);
														System.out.println("--------------------2---------" + name);
														// The transferer name is trimmed before conversion,
														// so surrounding blanks in the file do not block a
														// match.
														String jc_transferername = BeanUtility
																.unicodeToNative(jc.transferername.trim());
														if (jc_transferername.equals(name)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														} else {
															if (jc_transferername.equals(name2)) {
																System.out
																		.println("--------------------found---------");
																found = true;
																break;
															}

														}
													}
												}
											}
										}
									}
									// Customer names are checked even when a related person
									// already matched, because the break leaves only the person
									// loop. Unlike persons, customers are not filtered by person
									// type.
									List tcustlist = null;
									if (tcustmonitor != null) {
										tcustlist = tcustmonitor.getListResults(jc.incardid);
									}
									if (tcustlist != null) {
										int isz = tcustlist.size();
										for (int i = 0; i < isz; i++) {
											TcustContent tc = (TcustContent) tcustlist.get(i);
											if (tc != null) {
												if ((jc.transferername != null)
														&& (jc.transferername.trim().length() > 0)) {
													String tmp_title = tc.ttitle;
													String tmp_title2 = tc.ttitle;
													if (tmp_title != null) {
														tmp_title = tc.ttitle.trim() + " ";
														tmp_title2 = tc.ttitle.trim();
													} else {
														tmp_title = "";
														tmp_title2 = "";
													}
													String tmp_tname = tc.tname;
													if (tmp_tname != null) {
														tmp_tname = tc.tname.trim() + " ";
													} else {
														tmp_tname = "";
													}
													String tmp_tsurname = tc.tsurname;
													if (tmp_tsurname != null) {
														tmp_tsurname = tc.tsurname.trim();
													} else {
														tmp_tsurname = "";
													}
													String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
															+ tmp_tsurname);
													String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname
															+ tmp_tsurname);
													System.out.println("--------------------1---------"
															+ jc.transferername);
													System.out.println("--------------------2---------" + name);
													String jc_transferername = BeanUtility
															.unicodeToNative(jc.transferername.trim());
													if (jc_transferername.equals(name)) {
														System.out.println("--------------------found---------");
														found = true;
														break;
													} else {
														if (jc_transferername.equals(name2)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														}

													}
												}
											}
										}
									}
									if (!found) {
										// referno must have at least two characters, or substring
										// throws; its first two characters are matched against the
										// INSTOCKFRMOTH set.
										String reftype = jc.referno.substring(0, 2);
										if (util.isInset(reftype, INSTOCKFRMOTH)) {
											String transdate = jc.transdate.toString();
											// Both bounds are inclusive. The dates are compared as
											// strings, so this relies on the date's toString
											// giving a zero-padded year-month-day form, where text
											// order equals date order.
											if (transdate.compareTo(startdate) >= 0
													&& transdate.compareTo(enddate) <= 0) {
												// The sum starts at ZERO only on the first counted
												// row. Each Reference stores the running total so
												// far, not this row's own value.
												result = (result == null ? ZERO : result).add(jc.value);
												if (person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(
															jc.recno, getTable(), result));
													// According references are stored only when caching,
													// so a cached hit can restore them.
													if (!isAlwaysEvaluated()) {
														person.addAccordingReference(commandWithParams, ref);
													}
												}
											}
										}
									}
								}
							}
						} else {
							boolean valid = true;
							if (custtype != null && custtype.length() > 0) {
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0) {
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid) {
								if (jc.value != null) {
									boolean found = false;
									List list = null;
									if (monitor != null) {
										list = monitor.getListResults(jc.incardid);
									}
									if (list != null) {
										int isz = list.size();
										for (int i = 0; i < isz; i++) {
											TcustpsnContent tc = (TcustpsnContent) list.get(i);
											if (tc != null) {
												if (util.isInset(tc.persontype, BOCP)) {
													if ((jc.transferername != null)
															&& (jc.transferername.trim().length() > 0)) {
														String tmp_title = tc.ttitle;
														String tmp_title2 = tc.ttitle;
														if (tmp_title != null) {
															tmp_title = tc.ttitle.trim() + " ";
															tmp_title2 = tc.ttitle.trim();
														} else {
															tmp_title = "";
															tmp_title2 = "";
														}
														String tmp_tname = tc.tname;
														if (tmp_tname != null) {
															tmp_tname = tc.tname.trim() + " ";
														} else {
															tmp_tname = "";
														}
														String tmp_tsurname = tc.tsurname;
														if (tmp_tsurname != null) {
															tmp_tsurname = tc.tsurname.trim();
														} else {
															tmp_tsurname = "";
														}
														String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
																+ tmp_tsurname);
														String name2 = BeanUtility.unicodeToNative(tmp_title2
																+ tmp_tname + tmp_tsurname);
														System.out.println("--------------------1---------"
																+ jc.transferername);
														System.out.println("--------------------2---------" + name);
														String jc_transferername = BeanUtility
																.unicodeToNative(jc.transferername.trim());
														if (jc_transferername.equals(name)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														} else {
															if (jc_transferername.equals(name2)) {
																System.out
																		.println("--------------------found---------");
																found = true;
																break;
															}

														}
													}
												}
											}
										}
									}
									List tcustlist = null;
									if (tcustmonitor != null) {
										tcustlist = tcustmonitor.getListResults(jc.incardid);
									}
									if (tcustlist != null) {
										int isz = tcustlist.size();
										for (int i = 0; i < isz; i++) {
											TcustContent tc = (TcustContent) tcustlist.get(i);
											if (tc != null) {
												if ((jc.transferername != null)
														&& (jc.transferername.trim().length() > 0)) {
													String tmp_title = tc.ttitle;
													String tmp_title2 = tc.ttitle;
													if (tmp_title != null) {
														tmp_title = tc.ttitle.trim() + " ";
														tmp_title2 = tc.ttitle.trim();
													} else {
														tmp_title = "";
														tmp_title2 = "";
													}
													String tmp_tname = tc.tname;
													if (tmp_tname != null) {
														tmp_tname = tc.tname.trim() + " ";
													} else {
														tmp_tname = "";
													}
													String tmp_tsurname = tc.tsurname;
													if (tmp_tsurname != null) {
														tmp_tsurname = tc.tsurname.trim();
													} else {
														tmp_tsurname = "";
													}
													String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname
															+ tmp_tsurname);
													String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname
															+ tmp_tsurname);
													System.out.println("--------------------1---------"
															+ jc.transferername);
													System.out.println("--------------------2---------" + name);
													String jc_transferername = BeanUtility
															.unicodeToNative(jc.transferername.trim());
													if (jc_transferername.equals(name)) {
														System.out.println("--------------------found---------");
														found = true;
														break;
													} else {
														if (jc_transferername.equals(name2)) {
															System.out.println("--------------------found---------");
															found = true;
															break;
														}

													}
												}
											}
										}
									}
									if (!found) {
										String reftype = jc.referno.substring(0, 2);
										if (util.isInset(reftype, INSTOCKFRMOTH)) {
											String transdate = jc.transdate.toString();
											if (transdate.compareTo(startdate) >= 0
													&& transdate.compareTo(enddate) <= 0) {
												result = (result == null ? ZERO : result).add(jc.value);
												if (person != null) {
													ReferenceInterface ref = person.addReference(command, new Reference(
															jc.recno, getTable(), result));
													if (!isAlwaysEvaluated()) {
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
			} finally {
				// Closed in finally so the file is released even when parsing a line throws.
				br.close();
			}
		} else {
			Trace.info(this, command + " Stream reader null '" + getTable() + "' : in_" + card);
		}
		jc.clear();
		jc = null;

		// The result is cached even when it is null, keyed by command and both parameters.
		if ((!isAlwaysEvaluated()) && person != null) {
			person.setAccordingTo(commandWithParams, result);
		}
		return result;
	}

}
