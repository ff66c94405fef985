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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JtradeMonitor extends JournalMonitor implements RecordSetInterface
{
	// MATCHEDCARDCOUNT(Operator, VerifyDays, MatchCount): per transaction date, pairs the card's sell
	// confirmations with buy confirmations of the same confirm number and compares the pair count
	public Boolean getMATCHEDCARDCOUNT(Map args, Map transientVar) throws Exception
	{
		final String command = "MATCHEDCARDCOUNT";
		Trace.info(this, "MATCHEDCARDCOUNT args : "+args+", person="+(transientVar==null? null: transientVar.get("person")));
		String card = (String) transientVar.get("card");
		PersonalInterface person = (PersonalInterface) transientVar.get("person");
		if(person != null)
		{
			// When a person is given, its identity takes the place of any card in transientVar.
			card = person.getIdentity();
		}
		if(card == null)
		{
			throw new MonitorException("Card id not specified");
		}
		Structure struct = StructureManager.get(command);
		if(struct == null)
		{
			throw new MonitorException(command+" structure not found");
		}
		String startdate = "";
		Variable Operator = new Variable("Operator");
		Variable VerifyDays = new Variable("VerifyDays");
		Variable MatchCount = new Variable("MatchCount");
		String params = Operator.toString()+","+VerifyDays.toString()+","+MatchCount.toString();
		struct.unify(args, new Variable[] {Operator, VerifyDays, MatchCount});
		if(Operator.getObject() == null || VerifyDays.getObject() == null || MatchCount.getObject() == null)
		{
			throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
		}
		final String commandWithParams = command+"("+Operator.toString()+","+VerifyDays.toString()+","+MatchCount.toString()+")";
		// A cached outcome for the same command and parameters is reused, and its stored
		// references are re-attached, so the cached path leaves the person with the same
		// references as a full evaluation.
		if(!isAlwaysEvaluated() && (person != null))
		{
			Boolean avalue = (Boolean) person.getAccordingWith(commandWithParams);
			if(avalue != null)
			{
				person.addReference(command, person.getAccordingReferences(commandWithParams));
				return avalue;
			}
		}
		java.sql.Date date = FunctionMonitor.PERIOD_OF(VerifyDays.toString(), "D", getDate());
		if(date != null)
		{
			startdate = date.toString();
		}
		String operate = Operator.toString();
		// MatchCount must be an integer; other text throws NumberFormatException.
		int matchCount = Integer.parseInt(MatchCount.toString());
		String kyctype = (String) transientVar.get("kyctype");
		String xchgmkt = (String) transientVar.get("xchgmkt");
		String custtype = (String) transientVar.get("custtype");
		ExpressionInterface exp = (ExpressionInterface) transientVar.get("expression");
		if(exp != null)
		{
			// A filter for this command replaces all three values, including with null, and a null
			// xchgmkt turns off the market check.
			Map map = exp.getFilter(command);
			if(map != null)
			{
				xchgmkt = (String) map.get("xchgmkt");
				kyctype = (String) map.get("kyctype");
				custtype = (String) map.get("custtype");
			}
		}
		// kyctype is first looked up as a key in the properties, for example to a list of types;
		// if there is no entry, the raw value is used.
		String KYCTYPES = (getProperties()==null)? null: (kyctype==null)? null: (String) getProperties().get(kyctype);
		if(KYCTYPES == null) KYCTYPES = kyctype;
		String enddate = getDate().toString();
		Map<String,JlistNotable> trxmap = new HashMap<String,JlistNotable>();//map contained JlistNotable
		JtradeContent jc = new JtradeContent();
		BufferedReader br = getBufferedReader(card);
		try
		{
			if(br != null)
			{
				if(startdate == null) startdate = "";
				Trace.info(this, command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The reader is opened with the card as given, and the converted form is what gets
				// compared with each line's cardid.
				card = convert(card);
				String line = null;
				while((line = br.readLine()) != null)
				{
					if(line.trim().length() <= 0) continue;
					jc.parse(line);
					// jc is reused for every line, so each parse overwrites the last one. Lines
					// with confirm number 0 cannot be paired and are skipped.
					if(jc.confirmno == 0) continue;
					if(card.equals(jc.cardid))
					{
						if(xchgmkt != null)
						{
							boolean valid = util.isInset(jc.xchgmkt, xchgmkt);
							if(custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid)
							{
								// This assumes referno has at least two characters; a shorter one
								// throws StringIndexOutOfBoundsException.
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									// Both dates use java.sql.Date's yyyy-mm-dd text, so string
									// order is date order. The range includes both ends. When
									// PERIOD_OF gives null, startdate stays "" and there is no
									// lower bound.
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if(jc.ordertime != null)
										{
											JlistNotable jlist = (JlistNotable) trxmap.get(transdate);
											if(jlist == null)//create if null
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));//add
										}
									}
								}
							}
						}
						else
						{
							boolean valid = true;
							if(custtype != null && custtype.length() > 0)
							{
								valid = valid && util.isInset(jc.custtype, custtype);
							}
							if(KYCTYPES != null && KYCTYPES.length() > 0)
							{
								valid = valid && util.isInset(jc.kyctype, KYCTYPES);
							}
							if(valid)
							{
								String reftype = jc.referno.substring(0, 2);
								if("SE".equals(reftype))
								{
									String transdate = jc.transdate.toString();
									if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
									{
										if(jc.ordertime != null)
										{
											JlistNotable jlist = (JlistNotable) trxmap.get(transdate);
											if(jlist == null)//create if null
											{
												jlist = new JlistNotable();
												trxmap.put(transdate, jlist);
											}
											jlist.sell.addElement(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid));//add
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				Trace.info(this, "MATCHEDCARDCOUNT Stream reader null '"+getTable()+"' : "+card);
			}
		}
		finally
		{
			try
			{
				if(br != null) br.close();
			}
			catch(Exception e){}
		}
		//now, match buys to the collected sells
		JtradeNotable js = null;
		Map<String, List<JmatchNotable>> match = new HashMap<String, List<JmatchNotable>>();//session match by date
		Iterator<String> it = trxmap.keySet().iterator();
		while(it.hasNext())
		{
			String trxdate = it.next();
			JlistNotable jlist = trxmap.get(trxdate);
			if(jlist != null)
			{
				Trace.info(this, "List size buy="+jlist.buy.size()+", sell="+jlist.sell.size()+", trxdate="+trxdate+", enddate="+enddate);
				// The second pass opens the reader by transaction date rather than by card, and
				// only for dates that collected at least one sell.
				br = getBufferedReader(trxdate);
				try
				{
					if(br != null)//filter
					{
						String line = null;
						while((line = br.readLine()) != null)
						{
							if(line.trim().length() <= 0) continue;
							jc.parse(line);
							if(jc.confirmno == 0) continue;
							boolean valid = card.equals(jc.cardid);
							if(valid)
							{
								if(xchgmkt != null)
								{
									valid = util.isInset(jc.xchgmkt, xchgmkt);
									if(custtype != null && custtype.length() > 0)
									{
										valid = valid && util.isInset(jc.custtype, custtype);
									}
									if(KYCTYPES != null && KYCTYPES.length() > 0)
									{
										valid = valid && util.isInset(jc.kyctype, KYCTYPES);
									}
									if(valid)
									{
										String reftype = jc.referno.substring(0, 2);
										if("BU".equals(reftype))
										{
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											{
												if(jc.ordertime != null)
												{
													// Each sell with the same confirm number yields its
													// own pair, so one buy can add several pairs and the
													// count is of pairs, not of buys.
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++)
													{
														js = (JtradeNotable) jlist.sell.elementAt(j);
														if(js != null && js.confirmno == jc.confirmno)
														{
															List<JmatchNotable> mlist = match.get(trxdate);
															if(mlist == null)//create if null
															{
																mlist = new ArrayList<JmatchNotable>();
																match.put(trxdate, mlist);
															}
															mlist.add(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));//add
														}
													}
												}
											}
										}
									}
								}
								else
								{
									valid = true;
									if(custtype != null && custtype.length() > 0)
									{
										valid = valid && util.isInset(jc.custtype, custtype);
									}
									if(KYCTYPES != null && KYCTYPES.length() > 0)
									{
										valid = valid && util.isInset(jc.kyctype, KYCTYPES);
									}
									if(valid)
									{
										String reftype = jc.referno.substring(0, 2);
										if("BU".equals(reftype))
										{
											String transdate = jc.transdate.toString();
											if(transdate.compareTo(startdate) >= 0 && transdate.compareTo(enddate) <= 0)
											{
												if(jc.ordertime != null)
												{
													int jsz = jlist.sell.size();
													for(int j = 0; j < jsz; j++)
													{
														js = (JtradeNotable) jlist.sell.elementAt(j);
														if(js != null && js.confirmno == jc.confirmno)
														{
															// Within one call xchgmkt stays the same, so every
															// list in match is built by the same branch and this
															// cast only sees lists created here.
															Vector mlist = (Vector) match.get(trxdate);
															if(mlist == null)//create if null
															{
																mlist = new Vector();
																match.put(trxdate, mlist);
															}
															mlist.addElement(new JmatchNotable(new JtradeNotable(jc.cardid, jc.confirmno, jc.ordertime, jc.recno, jc.teamid, jc.mktid), js));//add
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
					try
					{
						if(br != null) br.close();
					}
					catch(Exception e){}
				}
			}
		}
		trxmap.clear();
		trxmap = null;
		try
		{
			List<JmatchNotable> mlist;
			Iterator<String> it1 = match.keySet().iterator();
			while(it1.hasNext())
			{
				String transdate = it1.next();
				mlist = match.get(transdate);
				if(mlist != null)
				{
					dumpMatch(mlist);
					Trace.info(this, "match list size = "+mlist.size());
					int counter = mlist.size();
					Trace.info(this, "match count <= counter ? "+matchCount+" <= "+counter);
					// The threshold is passed before the counted pairs, so an operator such as
					// "<=" reads as MatchCount <= pairs. The first qualifying date ends the
					// search, and HashMap order decides which date that is and whose references
					// are added.
					if(compareDecimal(operate, new BigDecimal(matchCount), new BigDecimal(counter)))
					{
						for(JmatchNotable jmat: mlist)
						{
							if(jmat != null && person != null)
							{
								// The reference points to the record on the side that belongs to
								// the person, and the card on the other side goes with it.
								if(person.getIdentity().equals(jmat.buy.cardid))
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.buy.recno, getTable(), null, jmat.sell.cardid));
									if(!isAlwaysEvaluated())
									{
										person.addAccordingReference(commandWithParams, ref);
									}
								}
								else
								{
									ReferenceInterface ref = person.addReference(command, new Reference(jmat.sell.recno, getTable(), null, jmat.buy.cardid));
									if(!isAlwaysEvaluated())
									{
										person.addAccordingReference(commandWithParams, ref);
									}
								}
							}
						}
						if(!isAlwaysEvaluated() && (person != null))
						{
							person.setAccordingTo(commandWithParams, Boolean.TRUE);
						}
						return Boolean.TRUE;
					}
				}
			}
		}
		finally
		{
			// This also runs on the early TRUE return, so the maps and parser are released either
			// way.
			match.clear();
			match = null;
			jc.clear();
			jc = null;
		}
		// A negative result is cached as well, so later calls with the same parameters skip both
		// file passes.
		if(!isAlwaysEvaluated() && (person != null))
		{
			person.setAccordingTo(commandWithParams, Boolean.FALSE);
		}
		return Boolean.FALSE;
	}
	/**
	 * Records gathered for one transaction date.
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
	 * A buy and a sell paired by a shared confirm number.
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
			return "buy="+(buy==null? "": buy.serialize())+",sell="+(sell==null? "": sell.serialize());
		}
		public String toString()
		{
			return super.toString()+"{buy="+buy+",sell="+sell+"}";
		}
	}
}
