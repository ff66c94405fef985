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

/**
 * Computes sell totals for one card from the journal lines returned by getBufferedReader. Each
 * getter caches its result on the person unless isAlwaysEvaluated() is true.
 */
public class JtradeMonitor extends JournalMonitor implements RecordSetInterface {

	/**
	 * Sums netvalue over matching sell rows of the card in the period. Rows with a null netvalue
	 * are skipped. Returns null, not zero, when no row matches.
	 */
	public BigDecimal getSELLAMT(Map args, Map transientVar) throws Exception {
		String command = "SELLAMT";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		// The person's identity wins over the "card" entry. "card" is only used when no person is
		// given.
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		// Binds Period and TimeID from args. Both must be bound or the method ends in the
		// MonitorException at the bottom.
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			// Cached per command and parameters, e.g. "SELLAMT(Period,TimeID)" with the bound
			// values. On a hit the stored references are re-added under the plain command so
			// callers still see which records made up the value.
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			// If PERIOD_OF gives null, startdate stays "". An empty string compares below every
			// transdate, so the period then has no lower bound.
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				// A filter map replaces all three values, even with null. A key missing from the
				// map turns that filter off instead of keeping the transientVar value.
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			// The kyctype may name a property that holds the real set of KYC types. Without such a
			// property the kyctype itself is used as the set.
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					// SELL is the set of two-character referno prefixes that count as sells.
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					// The reader was opened with the raw card. Journal lines are matched against
					// the converted form.
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							// The KYC type filter only applies when an exchange market filter is
							// present. The else branch checks the customer type alone.
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.netvalue != null)) {
									// referno must have at least two characters, or substring
									// throws and the whole evaluation fails.
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										// Dates are compared as strings, so transdate, startdate
										// and enddate must share one sortable format. Both ends
										// are inclusive.
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											// result stays null until the first matching row. This
											// lets callers tell "no rows" from a real zero sum.
											result = (result == null ? ZERO
													: result).add(jc.netvalue);
											if (person != null) {
												// The reference stores the running total after this
												// row, not the row's own amount. For example, rows
												// of 100 and 250 give references carrying 100 and
												// 350.
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((valid) && (jc.netvalue != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.netvalue);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							}
						}
					}
				} finally {
					// Closed in finally so a parse or reference failure does not leave the reader
					// open.
					br.close();
				}
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			// The result is cached even when it is null, so a later call with the same parameters
			// skips the file scan. A cached null, though, fails the avalue check above and is
			// recomputed.
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		// Reached only when Period or TimeID could not be bound from args.
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

	/**
	 * Same flow as getSELLAMT, but sums jc.value instead of netvalue. Rows with a null value are
	 * skipped.
	 */
	public BigDecimal getSELLVOLUME(Map args, Map transientVar)
			throws Exception {
		String command = "SELLVOLUME";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								if ((valid) && (jc.value != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((valid) && (jc.value != null)) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										String transdate = jc.transdate
												.toString();
										if ((transdate.compareTo(startdate) >= 0)
												&& (transdate
														.compareTo(enddate) <= 0)) {
											result = (result == null ? ZERO
													: result).add(jc.value);
											if (person != null) {
												ReferenceInterface ref = person
														.addReference(
																command,
																new Reference(
																		jc.recno,
																		getTable(),
																		result));
												if (!isAlwaysEvaluated())
													person
															.addAccordingReference(
																	commandWithParams,
																	ref);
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
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

	/**
	 * Sums per-row losses on matching sell rows. A loss is costliness minus value, taken only
	 * where value is below costliness. Returns null when no row shows a loss.
	 */
	public BigDecimal getSELOSSPERDAY(Map args, Map transientVar)
			throws Exception {
		String command = "SELOSSPERDAY";
		Trace.info(this, new StringBuilder().append(command)
				.append(" args : ").append(args).append(", person=")
				.append(
						transientVar == null ? null : transientVar
								.get("person")).toString());
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar
				.get("person");
		if (person != null)
			card = person.getIdentity();
		if (card == null)
			throw new MonitorException("Card id not specified");
		Structure struct = StructureManager.get(command);
		if (struct == null)
			throw new MonitorException(
					new StringBuilder()
							.append(command)
							.append(" structure not found").toString());
		BigDecimal result = null;
		String startdate = "";
		Variable Period = new Variable("Period");
		Variable TimeID = new Variable("TimeID");
		String params = new StringBuilder().append(Period.toString()).append(
				",").append(TimeID.toString()).toString();
		struct.unify(args, new Variable[] { Period, TimeID });
		if ((Period.getObject() != null) && (TimeID.getObject() != null)) {
			String commandWithParams = new StringBuilder()
					.append(command).append("(").append(Period.toString())
					.append(",").append(TimeID.toString()).append(")")
					.toString();
			if ((!isAlwaysEvaluated()) && (person != null)) {
				BigDecimal avalue = (BigDecimal) person
						.getAccordingWith(commandWithParams);
				if (avalue != null) {
					person.addReference(command, person
							.getAccordingReferences(commandWithParams));
					return avalue;
				}
			}
			java.sql.Date date = FunctionMonitor.PERIOD_OF(Period.toString(),
					TimeID.toString(), getDate());
			if (date != null)
				startdate = date.toString();
			String kyctype = (String) transientVar.get("kyctype");
			String xchgmkt = (String) transientVar.get("xchgmkt");
			String custtype = (String) transientVar.get("custtype");
			ExpressionInterface exp = (ExpressionInterface) transientVar
					.get("expression");
			if (exp != null) {
				Map map = exp.getFilter(command);
				if (map != null) {
					xchgmkt = (String) map.get("xchgmkt");
					kyctype = (String) map.get("kyctype");
					custtype = (String) map.get("custtype");
				}
			}
			String KYCTYPES = getProperties() == null ? null
					: (kyctype == null ? null : (String) getProperties().get(
							kyctype));
			if (KYCTYPES == null)
				KYCTYPES = kyctype;
			JtradeContent jc = new JtradeContent();
			BufferedReader br = getBufferedReader(card);
			if (br != null)
				try {
					String SELL = getProperties() == null ? null
							: (String) getProperties().get("SELL");
					if (SELL == null)
						SELL = "SE";
					if (startdate == null)
						startdate = "";
					String enddate = parsePeriodDate(getDate(),
							TimeID.toString()).toString();
					Trace
							.info(
									this,
									new StringBuilder()
											.append(command)
											.append(", current=").append(
													getDate()).append(
													", start=").append(
													startdate).append(
													", end=").append(enddate)
											.append(", xchgmkt=").append(
													xchgmkt).append(
													", set=").append(SELL)
											.append(", kyctypes=").append(
													KYCTYPES).toString());
					card = convert(card);
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.trim().length() <= 0)
							continue;
						jc.parse(line);
						if (card.equals(jc.cardid)) {
							if (xchgmkt != null) {
								boolean valid = util.isInset(jc.xchgmkt,
										xchgmkt);
								if ((custtype != null)
										&& (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if ((KYCTYPES != null)
										&& (KYCTYPES.length() > 0))
									valid = valid
											&& util.isInset(jc.kyctype,
													KYCTYPES);
								// Unlike the other two getters, rows are not skipped on a null
								// amount. The nulls are treated as zero below.
								if (valid) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										// A null value or costliness counts as zero. A row with
										// only a costliness therefore counts its full costliness
										// as a loss.
										BigDecimal value = jc.value == null ? ZERO
												: jc.value;
										BigDecimal costliness = jc.costliness == null ? ZERO
												: jc.costliness;
										// Only losses are added. For example, costliness 1000 and
										// value 850 add 150, while value 1000 and costliness 850
										// add nothing. The date check follows the loss check, so
										// out-of-period rows are dropped either way.
										if (value.compareTo(costliness) < 0) {
											String transdate = jc.transdate
													.toString();
											if ((transdate.compareTo(startdate) >= 0)
													&& (transdate
															.compareTo(enddate) <= 0)) {
												// Each addend is positive, so the total only grows.
												// The reference below again carries this running
												// total.
												result = (result == null ? ZERO
														: result)
														.add(costliness
																.subtract(value));
												if (person != null) {
													ReferenceInterface ref = person
															.addReference(
																	command,
																	new Reference(
																			jc.recno,
																			getTable(),
																			result));
													if (!isAlwaysEvaluated())
														person
																.addAccordingReference(
																		commandWithParams,
																		ref);
												}
											}
										}
									}
								}
							} else {
								boolean valid = true;
								if ((custtype != null) && (custtype.length() > 0))
									valid = valid
											&& util.isInset(jc.custtype,
													custtype);
								if (valid) {
									String reftype = jc.referno.substring(0, 2);
									if (util.isInset(reftype, SELL)) {
										BigDecimal value = jc.value == null ? ZERO
												: jc.value;
										BigDecimal costliness = jc.costliness == null ? ZERO
												: jc.costliness;
										if (value.compareTo(costliness) < 0) {
											String transdate = jc.transdate
													.toString();
											if ((transdate.compareTo(startdate) >= 0)
													&& (transdate
															.compareTo(enddate) <= 0)) {
												result = (result == null ? ZERO
														: result)
														.add(costliness
																.subtract(value));
												if (person != null) {
													ReferenceInterface ref = person
															.addReference(
																	command,
																	new Reference(
																			jc.recno,
																			getTable(),
																			result));
													if (!isAlwaysEvaluated())
														person
																.addAccordingReference(
																		commandWithParams,
																		ref);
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
			else
				Trace.info(this, new StringBuilder()
						.append(command).append(" Stream reader null '")
						.append(getTable()).append("' : ").append(card)
						.toString());
			jc.clear();
			jc = null;
			if ((!isAlwaysEvaluated()) && (person != null))
				person.setAccordingTo(commandWithParams, result);
			return result;
		}
		throw new MonitorException(new StringBuilder().append(command)
				.append("(").append(params).append(
						") null error, parameter name could not be found")
				.toString());
	}

}
