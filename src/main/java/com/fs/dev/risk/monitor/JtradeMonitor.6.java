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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface
{
	/**
	 * This holds the confirmations of one trade date. Only sell is filled, with "SE" lines from
	 * the card's journal.
	 */
	class JlistNotable
	{
		public Vector buy = new Vector();
		public Vector sell = new Vector();
		public String toString()
		{
			return super.toString()+"{buy="+buy+",sell="+sell+"}";
		}
	}
	
	/**
	 * This pairs a buy line and a sell line that carry the same confirm number. serialize writes
	 * an empty value for a null side.
	 */
	class JmatchNotable
	{
		public JtradeNotable buy = null;
		public JtradeNotable sell = null;
		public JmatchNotable(JtradeNotable buy, JtradeNotable sell)
		{
			this.buy = buy;
			this.sell = sell;
		}
		public String serialize()
		{
			StringBuilder record = new StringBuilder();
			record.append("buy=");
			record.append(buy == null ? "" : buy.serialize());
			record.append(",sell=");
			record.append(sell == null ? "" : sell.serialize());
			return record.toString();
		}
		public String toString()
		{
			return super.toString()+"{buy="+buy+",sell="+sell+"}";
		}
	}
	
	/**
	 *	This method get DEALCONFIRMINCARD status
	 *	@param args terms vector
	 *  @return true of false
	 * @throws Exception 
	 */
	public Boolean getDEALCONFIRMINCARD(Map args, Map transient_var) throws Exception
	{
		String command = "DEALCONFIRMINCARD";
		Trace.info(this, command+" args : "+args+", person="+(transient_var == null ? null : transient_var.get("person")));
		String card = (String)transient_var.get("card");
		PersonalInterface person = (PersonalInterface)transient_var.get("person");
		if (person != null)
		{
			// The identity of the person takes precedence over any card passed in transient_var.
			card = person.getIdentity();
		}
		
		if (card == null) throw new MonitorException("Card id not specified");
		
		Structure struct = StructureManager.get("DEALCONFIRMINCARD");
		if (struct == null) throw new MonitorException("DEALCONFIRMINCARD structure not found");
		
		String startdate = "";
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");
		String params = VerifyDays.toString()+","+MatchCount.toString();
		
		struct.unify(args, new Variable[] {VerifyDays, MatchCount});
		if (VerifyDays.getObject() == null || MatchCount.getObject() == null) throw new MonitorException(command+"("+params+") null error, parameter name could not be found");

		// The cache key carries both parameter values, so the same person checked with different
		// thresholds gets separate cached answers.
		String commandWithParams = command+"("+VerifyDays.toString()+","+MatchCount.toString()+")";
		if (!isAlwaysEvaluated() && person != null)
		{
			Boolean avalue = (Boolean)person.getAccordingWith(commandWithParams);
			if (avalue != null)
			{
				// A cached answer also re-attaches the references saved when it was first
				// computed.
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue; // use according	
			}
		}
		
		java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(),"D",getDate());
		if (date != null) startdate = date.toString();
		// A MatchCount that is not an integer throws NumberFormatException.
		int matchCount = Integer.parseInt(MatchCount.toString());
		String kyctype = (String)transient_var.get("kyctype");
		String xchgmkt = (String)transient_var.get("xchgmkt");
		String custtype = (String)transient_var.get("custtype");
		
		ExpressionInterface exp = (ExpressionInterface)transient_var.get("expression");
		if (exp != null)
		{
			// A filter from the expression replaces all three values, including setting to null
			// any that the filter map lacks.
			Map map = exp.getFilter(command);
			if (map != null)
			{
				xchgmkt = (String)map.get("xchgmkt");
				kyctype = (String)map.get("kyctype");
				custtype = (String)map.get("custtype");
			}
		}
		// The kyc type is looked up in the monitor properties to get a set of kyc types. Without a
		// mapping, the raw kyc type is used as the set.
		String KYCTYPES = this.getProperties() == null ? null : (kyctype == null ? null : (String)this.getProperties().get(kyctype));
		if (KYCTYPES == null) KYCTYPES = kyctype; // wildcast into confirm check
		
		String enddate = getDate().toString();
		/**
		 * map's key is trade date
		 * 	
		 * 1. collect sell confirmations per trade date
		 * 2. compare confirm no and card with buy confirmations of that trade date
		 */
		Map<String, JlistNotable> trxmap = new HashMap<String, JlistNotable>();// trading date, journal list
		
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try
		{
			if (br != null)
			{
				// A null result from PERIOD_OF leaves the start date empty, and every date string
				// compares at or after "", so there is then no lower bound on the window.
				if (startdate == null) startdate = "";
				Trace.info(this, command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The journal reader was opened with the raw card id before this line. The
				// converted form is what journal lines are compared against from here on.
				card = this.convert(card);

				String line = null;
				while ((line = br.readLine()) != null)
				{
					if (line.trim().length() > 0)
					{
						jc.parse(line);
						// A confirm number of 0 marks a line with no confirmation, and lines from
						// other cards are dropped.
						if (jc.confirmno == 0 || !card.equals(jc.cardid)) continue;
						
						// With a market set, the line's market must be in it. Customer type and
						// kyc checks apply only when their sets are non-empty.
						if (xchgmkt != null) // filter exchange market
						{
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if (custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if (valid) // trading type
							{
								// The first two characters of the reference number give the side:
								// "SE" is a sell, "BU" is a buy. A reference number shorter than
								// two characters throws here.
								String reftype = jc.referno.substring(0, 2);
								if ("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									// Dates are compared as java.sql.Date strings in yyyy-mm-dd
									// form, where text order equals calendar order; both ends of
									// the window are inclusive.
									if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if (jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if (jlist == null)
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											
											jlist.sell.addElement(new JtradeNotable(jc.cardid,
													jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
										}
									}
								}	
							}
						}
						else // normal mode
						{
							boolean valid = true;
							if (custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if (KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if (valid) // trading type
							{
								String reftype = jc.referno.substring(0, 2);
								if ("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if (jc.ordertime != null)
										{
											JlistNotable jlist = trxmap.get(transdate);
											if (jlist == null)
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											
											jlist.sell.addElement(new JtradeNotable(jc.cardid,
													jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid));
										}
									}
								}	
							}
						}
					}
				}
			}
			else Trace.info(this, command+" Stream reader null '"+getTable()+"' : "+card);
		}
		finally
		{
			try {if (br != null) br.close();} catch (Exception ex) {}
		}
		
		Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();
		Iterator<String> it = trxmap.keySet().iterator();
		while (it.hasNext())
		{
			String trxdate = it.next();
			JlistNotable jlist = trxmap.get(trxdate);
			if (jlist != null)
			{
				Trace.info(this, "List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
				// Second pass: this reads the journal keyed by the trade date and looks for buy
				// confirmations of the same card whose confirm number equals a collected sell's.
				BufferedReader br1 = getBufferedReader(trxdate);
				try
				{
					if (br1 != null)
					{
						String line1 = null;
						while ((line1 = br1.readLine()) != null)
						{
							if (line1.trim().length() > 0)
							{
								jc.parse(line1);
								if (jc.confirmno == 0) continue;
								
								boolean valid = card.equals(jc.cardid);
								if (valid)
								{
									if (xchgmkt != null) // 必须包含此交易市场
									{
										valid = util.isInset(jc.xchgmkt, xchgmkt);
										if (custtype != null && custtype.length() > 0)
										{
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if (KYCTYPES != null && KYCTYPES.length() > 0)
										{
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if (valid) // trading type
										{
											String reftype = jc.referno.substring(0, 2);
											if ("BU".equals(reftype))
											{
												String transdate = jc.transdate.toString();
												if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
												{
													if (jc.ordertime != null)
													{
														// Every sell sharing the confirm number yields its
														// own pair, so one buy line can add several pairs to
														// the count.
														for (int j = 0; j < jlist.sell.size(); j++)
														{
															JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
															if (js != null && js.confirmno == jc.confirmno) // 代表一次交易
															{
																List<JmatchNotable> mlist = match.get(trxdate);
																if (mlist == null)
																{
																	mlist = new ArrayList<JmatchNotable>();
																	match.put(trxdate, mlist);
																}
																
																mlist.add(new JmatchNotable(
																		new JtradeNotable(jc.cardid,
																				jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid), js));
															}
														}
													}
												}
											}	
										}
									}
									else // normal mode
									{
										valid = true;
										if (custtype != null && custtype.length() > 0)
										{
											valid = valid && util.isInset(jc.custtype, custtype);
										}
										if (KYCTYPES != null && KYCTYPES.length() > 0)
										{
											valid = valid && util.isInset(jc.kyctype, KYCTYPES);
										}
										if (valid) // trading type
										{
											String reftype = jc.referno.substring(0, 2);
											if ("BU".equals(reftype))
											{
												String transdate = jc.transdate.toString();
												if (transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
												{
													if (jc.ordertime != null)
													{
														for (int j = 0; j < jlist.sell.size(); j++)
														{
															JtradeNotable js = (JtradeNotable)jlist.sell.elementAt(j);
															if (js != null && js.confirmno == jc.confirmno) // 代表一次交易
															{
																Vector mlist = (Vector)match.get(trxdate);
																if (mlist == null)
																{
																	mlist = new Vector();
																	match.put(trxdate, mlist);
																}
																
																mlist.addElement(new JmatchNotable(
																		new JtradeNotable(jc.cardid,
																				jc.confirmno,jc.ordertime,jc.recno,jc.teamid,jc.mktid), js));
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
					}
				}
				finally
				{
					try {if (br1 != null) br1.close();} catch (Exception ex) {}
				}
			}
		}
		
		trxmap.clear();
		trxmap = null;
		
		try
		{
			it = match.keySet().iterator();// 不同的日期按照同一张卡进行统计
			while (it.hasNext())
			{
				String transdate = it.next();
				List<JmatchNotable> mlist = (List)match.get(transdate);
				if (mlist != null)
				{
					dumpMatch(mlist);
					
					Trace.info(this, "match list size = "+mlist.size());
					// The count is of matched pairs within one trade date, not summed across
					// dates. Every date key in match holds at least one pair, so a MatchCount of 1
					// or less turns any single match into TRUE.
					int counter = mlist.size(); // count是所有交易确认的笔数
					Trace.info(this, "match count <= counter ? "+matchCount+" <= "+counter);
					// Dates are visited in HashMap order, and the method returns at the first date
					// that reaches the count, so only that date's pairs are recorded as
					// references.
					if (counter >= matchCount)
					{
						Iterator i = mlist.iterator();
						while (i.hasNext())
						{
							JmatchNotable jmat = (JmatchNotable)i.next();
							if (jmat != null && person != null)
							{
								// The reference points at the record on the person's own side and
								// names the other side's card.
								if (person.getIdentity().equals(jmat.buy.cardid))
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
								else
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if (!this.isAlwaysEvaluated()) person.addAccordingReference(commandWithParams, ref);
								}
							}
						}

						if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.TRUE);
						return Boolean.TRUE;
					}
				}
			}
		}
		finally
		{
			// This block also runs after the TRUE return above, so the matches and the parsed
			// content are released on both paths.
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		
		// no trade date reached the match count
		if (!isAlwaysEvaluated() && person != null) person.setAccordingTo(commandWithParams, Boolean.FALSE);
		return Boolean.FALSE;
	}
}
