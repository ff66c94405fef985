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

public class JstockMonitor extends JournalMonitor implements RecordSetInterface
{
	/**
	 * sum the incoming transfers of the card whose in and out nation codes differ
	 * and whose reference type is in TISTOCKFRMFGN (TI,TC by default) for the time period
	 *
	 * @param args Map
	 * @param var Map
	 * @return BigDecimal
	 * @throws Exception
	 */
	public BigDecimal getTISTOCKFRMFGN(Map args, Map var)
		throws Exception
	{
		String command = "TISTOCKFRMFGN";
		Trace.info(this, new StringBuilder("TISTOCKFRMFGN args : ").append(args).append(", person=").append(
			var == null ? null : var.get("person")).toString());
		String card = (String) var.get("card");

		/**
		 * the person's identity is used as the card if a person is given
		 */
		PersonalInterface person = (PersonalInterface) var.get("person");
		// A given person overrides any card in var; one of the two must supply the card id.
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TISTOCKFRMFGN");
		if (struct == null)
			throw new MonitorException("TISTOCKFRMFGN structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		// Built before unify, so the error message shows the variables as they stood before
		// binding.
		String params = new StringBuilder(String.valueOf(Period.toString())).append(",").append(TimeID.toString()).
			toString();

		// unify.
		struct.unify(args, new Variable[] {Period, TimeID});
		// Both Period and TimeID must be bound by unify; otherwise the method throws and nothing
		// is read or cached.
		if (Period.getObject() != null &&
			TimeID.getObject() != null)
		{
			String commandWithParams = new StringBuilder("TISTOCKFRMFGN(").append(Period.toString()).append(",").
				append(TimeID.toString()).append(")").toString();

			/**
			 * check the value in the accordings if has!!!
			 */
			if (isAlwaysEvaluated() == false && person != null)
			{
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
				// get from history!!
				if (avalue != null)
				{
					// On a cache hit the references saved with the cached total are added again,
					// so the reference table ends up as it would after a fresh read.
					person.addReference("TISTOCKFRMFGN", person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			/**
			 * parsing flow!!!!
			 */
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			// When PERIOD_OF returns null, startdate stays empty and every transaction date
			// compares at or above it, so the period has no lower bound.
			if (date != null) startdate = date.toString();
			String kyctype = (String) var.get("kyctype");
			String xchgmkt = (String) var.get("xchgmkt");
			String custtype = (String) var.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) var.get("expression");
			if (exp != null)
			{
				// then get filter!!
				Map map = exp.getFilter("TISTOCKFRMFGN");
				if (map != null)
				{
					// A filter map replaces all three values, with null for any key it lacks, so a
					// filter without xchgmkt turns off the exchange market check even when var
					// supplied one.
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			// The kyc type is first looked up as a property key, so a property can expand one name
			// into a list of types; otherwise the raw value is used as the list.
			String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().
				get(kyctype));
			if (KYCTYPES == null) KYCTYPES = kyctype;

			/**
			 * reference number types counted for TISTOCKFRMFGN
			 */
			String TISTOCKFRMFGN = getProperties() == null ? null : (String) getProperties().get("TISTOCKFRMFGN");
			// Without a property, transfers with reference types TI and TC are counted.
			if (TISTOCKFRMFGN == null) TISTOCKFRMFGN = "TI,TC";
			// build content!!
			JstockContent jc = new JstockContent(true);
			BufferedReader br = getBufferedReader(new StringBuilder("in_").append(card).toString());
			if (br != null)
			{
				try
				{
					if (startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder("TISTOCKFRMFGN, current=").append(getDate()).append(", start=").
						append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).
						append(", kyctypes=").append(KYCTYPES).toString());
					// The reader above is opened with the card as given, while rows are matched
					// against the converted form, so this must run before the loop.
					card = convert(card);
					String line = null;
					while ( (line = br.readLine()) != null)
					{
						if (line.trim().length() <= 0) continue;

						jc.parse(line);
						if (card.equals(jc.incardid) == false) continue;
						// The two branches differ only in the exchange market check; any change to
						// the other filters has to be made in both.
						if (xchgmkt != null)
						{
							// the exchange market
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid && jc.value != null)
							{
								/**
								 * check the country difference**
								 */
								String incode = (jc.innationcode == null ? "" : jc.innationcode);
								String outcode = (jc.outnationcode == null ? "" : jc.outnationcode);
								if (incode.length() > 0 && outcode.length() > 0
									&& incode.equals(outcode) == false)
								{
									/**
									 * check the reference number type
									 */
									String reftype = jc.referno.substring(0, 2);
									// The type is the first two characters of the reference
									// number, checked against the comma list in TISTOCKFRMFGN.
									if (util.isInset(reftype, TISTOCKFRMFGN))
									{
										String transdate = jc.transdate.toString();
										// Both bounds are inclusive and compared as text;
										// startdate comes from java.sql.Date.toString in
										// yyyy-mm-dd form, whose text order follows date order.
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											// result stays null until a row matches, so a card
											// with no matching rows, or with no file, returns null
											// rather than ZERO.
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												// The reference carries the running total after this
												// row, not the row's own value; with matching values
												// 100 then 50 the two references hold 100 and 150.
												ReferenceInterface ref = person.addReference("TISTOCKFRMFGN",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								}
							} // valid transaction
						}
						else
						{
							// same except the exchange market is null
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid && jc.value != null)
							{
								/**
								 * check the country difference**
								 */
								String incode = (jc.innationcode == null ? "" : jc.innationcode);
								String outcode = (jc.outnationcode == null ? "" : jc.outnationcode);
								if (incode.length() > 0 && outcode.length() > 0
									&& incode.equals(outcode) == false)
								{
									/**
									 * check the reference number type
									 */
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, TISTOCKFRMFGN))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMFGN",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								}
							} // valid !!
						}
					}
				} finally
				{
					// The reader is closed even when reading or parsing a line throws.
					br.close();
				}
			}
			else
			{
				// Without a reader the total stays null, and that null is still cached below.
				Trace.info(this, new StringBuilder("TISTOCKFRMFGN Stream reader null '").append(getTable()).append(
					"' : ").append("in_").append(card).toString());
			}
			// destroy content!! via garbage
			jc.clear();
			jc = null;
			// The total is cached under commandWithParams, null included; a stored null still
			// reads as a miss at the cache check, so such a card is read again on the next call.
			if (isAlwaysEvaluated() == false && person != null)
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		else
		{
			throw new MonitorException(new StringBuilder("TISTOCKFRMFGN(").append(params).append(
				") null error, parameter name could not be found").toString());
		}
	}

	/**
	 * sum the incoming transfers of the card whose transferer name matches none of the
	 * card's customer names and whose reference type is in TISTOCKFRMOTH (TI,TC,DE by default)
	 * for the time period
	 *
	 * @param args Map
	 * @param var Map
	 * @return BigDecimal
	 * @throws Exception
	 */
	public BigDecimal getTISTOCKFRMOTH(Map args, Map var)
		throws Exception
	{
		String command = "TISTOCKFRMOTH";
		Trace.info(this, new StringBuilder("TISTOCKFRMOTH args : ").append(args).append(", person=").append(
			var == null ? null : var.get("person")).toString());
		String card = (String) var.get("card");

		/**
		 * the person's identity is used as the card if a person is given
		 */
		PersonalInterface person = (PersonalInterface) var.get("person");
		if (person != null) card = person.getIdentity();
		if (card == null) throw new MonitorException("Card id not specified");

		Structure struct = StructureManager.get("TISTOCKFRMOTH");
		if (struct == null)
			throw new MonitorException("TISTOCKFRMOTH structure not found");

		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder(String.valueOf(Period.toString())).append(",").append(TimeID.toString()).
			toString();

		// unify.
		struct.unify(args, new Variable[] {Period, TimeID});
		if (Period.getObject() != null &&
			TimeID.getObject() != null)
		{
			String commandWithParams = new StringBuilder("TISTOCKFRMOTH(").append(Period.toString()).append(",").
				append(TimeID.toString()).append(")").toString();

			/**
			 * check the value in the accordings if has!!!
			 */
			if (isAlwaysEvaluated() == false && person != null)
			{
				BigDecimal avalue = (BigDecimal) person.getAccordingWith(commandWithParams);
				// get from history!!
				if (avalue != null)
				{
					person.addReference("TISTOCKFRMOTH", person.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			/**
			 * parsing flow!!!!
			 */
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(), TimeID.toString(), getDate());
			if (date != null) startdate = date.toString();
			String kyctype = (String) var.get("kyctype");
			String xchgmkt = (String) var.get("xchgmkt");
			String custtype = (String) var.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) var.get("expression");
			if (exp != null)
			{
				// then get filter!!
				Map map = exp.getFilter("TISTOCKFRMOTH");
				if (map != null)
				{
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null : (kyctype == null ? null : (String) getProperties().
				get(kyctype));
			if (KYCTYPES == null) KYCTYPES = kyctype;

			/**
			 * person types whose names are compared with the transferer name
			 */
			String BOCP = getProperties() == null ? null : (String) getProperties().get("BOCP");
			// Only related persons whose type is in this list, B and C by default, are matched by
			// name in the TcustpsnMonitor results; the TcustMonitor results are matched without a
			// type check.
			if (BOCP == null) BOCP = "B,C";

			/**
			 * reference number types counted for TISTOCKFRMOTH
			 */
			String TISTOCKFRMOTH = getProperties() == null ? null : (String) getProperties().get("TISTOCKFRMOTH");
			if (TISTOCKFRMOTH == null) TISTOCKFRMOTH = "TI,TC,DE";

			ListResultInterface monitor = null;
			/**
			 * this is for the TcustMonitor results
			 */
			ListResultInterface tcustmonitor = null;

			// When either monitor is not available, its source is skipped; with neither, no names
			// are compared and every otherwise valid row counts as coming from another party.
			MonitorDiscoverInterface discover = (MonitorDiscoverInterface) var.get("RiskMonitor");
			if (discover != null)
			{
				monitor = (ListResultInterface) discover.getMonitorByName("TcustpsnMonitor");

				tcustmonitor = (ListResultInterface) discover.getMonitorByName("TcustMonitor");
			}

			// build content!!
			JstockContent jc = new JstockContent(true);
			BufferedReader br = getBufferedReader(new StringBuilder("in_").append(card).toString());
			if (br != null)
			{
				try
				{
					if (startdate == null) startdate = "";
					String enddate = parsePeriodDate(getDate(), TimeID.toString()).toString();
					Trace.info(this, new StringBuilder("TISTOCKFRMOTH, current=").append(getDate()).append(", start=").
						append(startdate).append(", end=").append(enddate).append(", xchgmkt=").append(xchgmkt).
						append(", kyctypes=").append(KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ( (line = br.readLine()) != null)
					{
						if (line.trim().length() <= 0) continue;

						jc.parse(line);
						// Only rows for this card are considered, so the monitor lookups by
						// jc.incardid below always query this card.
						if (card.equals(jc.incardid) == false) continue;
						// The two branches differ only in the exchange market check; any change to
						// the name matching or other filters has to be made in both.
						if (xchgmkt != null)
						{
							// the exchange market
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid && jc.value != null)
							{
								/**
								 * check the beneficial owner!!
								 */

								// first, check the transferer name not in customer list or corp list
								boolean found = false;

								// get by card!!
								List list = null;

								// check the TcustpsnMonitor results for finding
								if (monitor != null)
								{
									// get by the card number!!
									list = monitor.getListResults(jc.incardid);
								}
								if (list != null)
								{
									int isz = list.size();

									for (int i = 0; i < isz; i++)
									{
										TcustpsnContent tc = (TcustpsnContent) list.get(i);

										if (tc == null) continue;

										if (util.isInset(tc.persontype, BOCP) == false) continue;

										// A blank transferer name skips every candidate, so found
										// stays false and the row is counted.
										if (jc.transferername == null ||
											jc.transferername.trim().length() <= 0) continue;

										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";

										// The name is title, name and surname, each trimmed and
										// joined by single spaces, so "Mr", "A", "B" gives "Mr A
										// B"; an empty part still leaves its space, and the
										// transferer name itself is not trimmed, so it must match
										// that exact form.
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										// The match is exact and case-sensitive; the first hit
										// ends the search.
										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											found = true;
											break;
										}

									}

								}

								List tcustlist = null;

								// TcustMonitor results!!
								if (tcustmonitor != null)
								{
									tcustlist = tcustmonitor.getListResults(jc.incardid);
								}
								// This list is searched even after a match in the first one; found
								// only ever turns true.
								if (tcustlist != null)
								{
									int isz = tcustlist.size();

									for (int i = 0; i < isz; i++)
									{
										TcustContent tc = (TcustContent) tcustlist.get(i);

										if (tc == null) continue;

										if (jc.transferername == null ||
											jc.transferername.trim().length() <= 0) continue;

										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											found = true;
											break;
										}

									}
								}

								// Only transfers whose transferer matches none of the card's
								// customer names are summed.
								if (found == false)
								{
									/**
									 * check the reference number type
									 * TISTOCKFRMOTH
									 */
									String reftype = jc.referno.substring(0, 2);
									// Without a property, reference types TI, TC and DE are
									// counted.
									if (util.isInset(reftype, TISTOCKFRMOTH))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												// As in the other branch, the reference carries the
												// running total after this row.
												ReferenceInterface ref = person.addReference("TISTOCKFRMOTH",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								} // transferer not found among the customer names
							} // valid transaction
						}
						else
						{
							// same except the exchange market is null
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
							{
								// f. the incustomer type
								valid = valid && util.isInset(jc.incusttype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								// g. the kyctype!!
								valid = valid && util.isInset(jc.inkyctype, KYCTYPES);
							}
							if (valid && jc.value != null)
							{

								// first, check the transferer name not in customer list or corp list
								boolean found = false;
								List list = null;

								// check the TcustpsnMonitor results for finding
								if (monitor != null)
								{
									// get by the card number!!
									list = monitor.getListResults(jc.incardid);
								}

								if (list != null)
								{
									int isz = list.size();

									for (int i = 0; i < isz; i++)
									{
										TcustpsnContent tc = (TcustpsnContent) list.get(i);

										if (tc == null) continue;

										if (util.isInset(tc.persontype, BOCP) == false) continue;
									if (jc.transferername == null || jc.transferername.trim().length() <= 0)
												continue;
									String tmp_title = tc.ttitle;
									if (tmp_title != null) tmp_title = tc.ttitle.trim();
									else tmp_title = "";
									String tmp_tname = tc.tname;
									if (tmp_tname != null) tmp_tname = tc.tname.trim();
									else tmp_tname = "";
									String tmp_tsurname = tc.tsurname;
									if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
									else tmp_tsurname = "";
									String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
										tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
										toString());

									if (jc.transferername.equals(name))
									{
										// beneficial owner!!
										found = true;
										break;
									}

									}

								}

								List tcustlist = null;

								// TcustMonitor results!!
								if (tcustmonitor != null)
								{
									tcustlist = tcustmonitor.getListResults(jc.incardid);
								}
								if (tcustlist != null)
								{
									int isz = tcustlist.size();

									for (int i = 0; i < isz; i++)
									{
										TcustContent tc = (TcustContent) tcustlist.get(i);

										if (tc == null) continue;

										if (jc.transferername == null ||
											jc.transferername.trim().length() <=0) continue;

										String tmp_title = tc.ttitle;
										if (tmp_title != null) tmp_title = tc.ttitle.trim();
										else tmp_title = "";
										String tmp_tname = tc.tname;
										if (tmp_tname != null) tmp_tname = tc.tname.trim();
										else tmp_tname = "";
										String tmp_tsurname = tc.tsurname;
										if (tmp_tsurname != null) tmp_tsurname = tc.tsurname.trim();
										else tmp_tsurname = "";
										String name = BeanUtility.unicodeToNative(new StringBuilder(String.valueOf(
											tmp_title)).append(" ").append(tmp_tname).append(" ").append(tmp_tsurname).
											toString());

										// debug output
										System.out.println("--------------------1---------" + jc.transferername);
										System.out.println("--------------------2---------" + name);

										if (jc.transferername.equals(name))
										{
											// beneficial owner!!
											System.out.println("--------------------found---------");

											found = true;
											break;
										}
									}
								}

								if (found == false)
								{
									/**
									 * check the reference number type
									 * TISTOCKFRMOTH
									 */
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, TISTOCKFRMOTH))
									{
										String transdate = jc.transdate.toString();
										if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
										{
											result = (result == null ? ZERO : result).add(jc.value);
											/**
											 * keep the record to the reference table!!
											 */
											if (person != null)
											{
												ReferenceInterface ref = person.addReference("TISTOCKFRMOTH",
													new Reference(jc.recno, getTable(), result));
												if (isAlwaysEvaluated() == false)
												{
													person.addAccordingReference(commandWithParams, ref);
												}
											}
										} // check the date!!
									} // check the reference type!!
								} // transferer not found among the customer names
							} // valid !!
						}
					}
				} finally
				{
					br.close();
				}
			}
			else
			{
				Trace.info(this, new StringBuilder("TISTOCKFRMOTH Stream reader null '").append(getTable()).append(
					"' : ").append("in_").append(card).toString());
			}
			// destroy content!! via garbage
			jc.clear();
			jc = null;
			if (isAlwaysEvaluated() == false && person != null)
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		else
		{
			throw new MonitorException(new StringBuilder("TISTOCKFRMOTH(").append(params).append(
				") null error, parameter name could not be found").toString());
		}
	}
}
