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

public class JstockMonitor extends JournalMonitor implements RecordSetInterface{

	/**
	 * Sums jc.value over lines of the card's "out_" journal that match the card, the filters and
	 * the period from Period and TimeID. Results are cached per person under the command with its
	 * parameters unless isAlwaysEvaluated().
	 */
	public BigDecimal getOUTSTOCKTOOTH(Map args,Map transientVar) throws Exception{
		String command = "OUTSTOCKTOOTH" ;
		Trace.info(this,"OUTSTOCKTOOTH args : "+args+", person="+(transientVar==null?null:transientVar.get("person")) );
		String card = (String)transientVar.get("card") ;
		PersonalInterface person = (PersonalInterface)transientVar.get("person") ;
		// The person's identity wins over any card given in transientVar.
		if( person != null )
			card = person.getIdentity() ;
		if( card == null )
			throw new MonitorException("Card id not specified") ;
		Structure struct = StructureManager.get("OUTSTOCKTOOTH") ;
		if( struct == null )
			throw new MonitorException("OUTSTOCKTOOTH structure not found") ;

		BigDecimal result = null ;
		String startdate="" ;
		Variable Period = new Variable( "Period" ) ;
		Variable TimeID = new Variable( "TimeID" ) ;
		String params = Period.toString() + "," + TimeID.toString() ;
		struct.unify(args, new Variable[]{Period,TimeID});
		if(Period.getObject()==null||TimeID.getObject()==null)
			throw new MonitorException("OUTSTOCKTOOTH("+params+") null error, parameter name could not be found") ;
		String commandWithParams = "OUTSTOCKTOOTH("+Period.toString()+","+TimeID.toString()+")";
		// Reuse a previously calculated value for this person
		BigDecimal avalue = null ;
		// A cached null cannot be told apart from a missing entry, so a period with no matching
		// records is scanned again on every call. A hit also re-attaches the references recorded
		// with it.
		if( !isAlwaysEvaluated() && person != null ){
			avalue = (BigDecimal)person.getAccordingWith( commandWithParams ) ;
			if( avalue != null ){
				person.addReference( "OUTSTOCKTOOTH", person.getAccordingReferences( commandWithParams ) ) ;
				return avalue ;
			}
		}

		// startdate stays empty when PERIOD_OF returns null, leaving the period with no lower
		// bound.
		java.sql.Date date= FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
		if (date !=null)
		   startdate=String.valueOf(date);
		String kyctype   = (String)transientVar.get( "kyctype" ) ;
		String xchgmkt   = (String)transientVar.get( "xchgmkt" ) ;
                String custtype  = (String)transientVar.get( "custtype" ) ;
		ExpressionInterface exp = (ExpressionInterface)transientVar.get( "expression" );
		if (exp!=null) {
			Map map=exp.getFilter("OUTSTOCKTOOTH");
			// A filter map from the expression replaces all three values, and a key missing from
			// it turns that filter off.
			if (map !=null) {
				xchgmkt   = (String)map.get( "xchgmkt" ) ;
				kyctype   = (String)map.get( "kyctype" ) ;
                                custtype  = (String)map.get( "custtype" ) ;
			}
		}

		// kyctype is first looked up as a property key that can expand to a set; when it has no
		// entry, the raw value is used as the set.
		String KYCTYPES  = ( getProperties() == null ? null
							:(kyctype == null ? null
								:(String)getProperties().get(kyctype)) ) ;
		if( KYCTYPES == null )
			KYCTYPES = kyctype ;
        	String BOCP     = ( getProperties() == null ? null
							:(String)getProperties().get("BOCP") ) ;
		// Default person types used to pick which persons' names are compared.
		if( BOCP == null )
			BOCP = "B,C" ;
        	String OUTSTOCKTOOTH  = ( getProperties() == null ? null
							:(String)getProperties().get("OUTSTOCKTOOTH") ) ;
		// Default two-character reference prefixes that are counted.
		if( OUTSTOCKTOOTH == null )
			OUTSTOCKTOOTH = "TO,TC,WD" ;

		ListResultInterface monitor = null ;
		ListResultInterface tcustmonitor = null ;
		MonitorDiscoverInterface discover = (MonitorDiscoverInterface)transientVar.get("RiskMonitor") ;
   		if( discover != null ){
      			monitor = (ListResultInterface)discover.getMonitorByName("TcustpsnMonitor") ;
      			tcustmonitor = (ListResultInterface)discover.getMonitorByName("TcustMonitor") ;
      		}
      		JstockContent jc = new JstockContent(false) ;

		BufferedReader br = getBufferedReader( "out_"+card ) ;
      		if( br != null ){
         		try{
				if(startdate==null)
				   startdate="";
            			String enddate = (parsePeriodDate(getDate(),TimeID.toString())).toString();
				Trace.info(this,"OUTSTOCKTOOTH, current="+getDate()+", start="+startdate+", end="+enddate
						+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
				// The reader was opened with the unconverted id; only the line comparison uses the
				// converted one, so this must stay after getBufferedReader.
				card = convert( card ) ;
				String line = null ;
				while( (line = br.readLine()) != null ){
					if( line.trim().length() <= 0 )
						continue ;
					jc.parse(line) ;
					if( card.equals(jc.outcardid) ){
						if( xchgmkt != null ){
							// filter by exchange market as well
							boolean valid = util.isInset(jc.xchgmkt,xchgmkt) ;
							// A null or empty custtype or KYCTYPES disables that filter instead of
							// rejecting every line.
							if( (custtype != null)&&(custtype.length() > 0) )
								valid = valid&&(util.isInset(jc.outcusttype,custtype)) ;
							if( (KYCTYPES != null)&&(KYCTYPES.length() > 0) )
								valid = valid&&(util.isInset(jc.outkyctype,KYCTYPES)) ;
							if( valid&&(jc.value != null) ){
	                                                	boolean found = false ;
    								List list = null, tcustlist = null ;
                                                		if( monitor != null )
									list = monitor.getListResults( jc.outcardid ) ;
                                                		if( list != null ){
									int isz = list.size() ;
									// Only persons whose persontype is in BOCP are compared. Each
									// name is tried in two forms, title followed by a space and
									// title run straight into the name: title "Mr", tname "A",
									// tsurname "B" gives "Mr A B" and "MrA B".
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustpsnContent tc = (TcustpsnContent)list.get(i) ;
										if( tc != null ){
											if( util.isInset(tc.persontype,BOCP)&&
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){
												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
											}
										}
									}
								}
                                                		if( tcustmonitor != null )
									tcustlist = tcustmonitor.getListResults( jc.outcardid ) ;
                                                		// This scan runs even when the person list already
                                                		// matched; it can only set found to true, never back
                                                		// to false. Unlike the person list, it has no
                                                		// persontype filter.
                                                		if( tcustlist != null ){
									int isz = tcustlist.size() ;
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustContent tc = (TcustContent)tcustlist.get(i) ;
										if( tc != null ){
											if(
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){

												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}

											}
										}
									}
								}

								// Records whose transferer name matches one of the card's own
								// listed names are left out, so only transfers to other parties
								// are summed.
								if( !found ){
                                                					// referno must hold at least two characters; its
                                                					// first two select the record type checked against
                                                					// the OUTSTOCKTOOTH set.
                                                					String reftype = jc.referno.substring(0,2) ;
									if( util.isInset(reftype,OUTSTOCKTOOTH) ){
										String transdate = jc.transdate.toString() ;
										// The dates compare as strings because
										// java.sql.Date.toString gives yyyy-mm-dd, which sorts
										// like the dates themselves. Both ends are inclusive, and
										// an empty startdate sorts before every date, so only the
										// end bound applies.
										if( transdate.compareTo(startdate) >= 0&&
											transdate.compareTo(enddate) <= 0 ){
											// result stays null until the first matching record,
											// so the method returns null rather than zero when
											// nothing matches or the reader is missing.
											result = (result == null ? ZERO : result)
													.add( jc.value ) ;
											if( person != null ){
												// Each reference carries the running total up to
												// this record, not this record's own value.
												ReferenceInterface ref = person.addReference(
													"OUTSTOCKTOOTH",
													new Reference(
														jc.recno,
														getTable(),
														result) ) ;
												// The reference is tied to the cache key only when
												// results are cached, so a later cache hit can
												// restore it.
												if( !isAlwaysEvaluated() )
													person.addAccordingReference(
														commandWithParams,
														ref ) ;
											}
										}
									}
								}
							} // end if valid
						} else {
							boolean valid = true ;
							if( (custtype != null)&&(custtype.length() > 0) )
								valid = valid&&(util.isInset(jc.outcusttype,custtype)) ;
							if( (KYCTYPES != null)&&(KYCTYPES.length() > 0) )
								valid = valid&&(util.isInset(jc.outkyctype,KYCTYPES)) ;
							if( valid&&(jc.value != null) ){
	                                                	boolean found = false ;
    								List list = null;
                                                		if( monitor != null )
									list = monitor.getListResults( jc.outcardid ) ;
                                                		if( list != null ){
									int isz = list.size() ;
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustpsnContent tc = (TcustpsnContent)list.get(i) ;
										if( tc != null ){
											if( util.isInset(tc.persontype,BOCP)&&
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){
												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
											}
										}
									}
								}

    								List tcustlist = null ;
  
                                                		if( tcustmonitor != null )
									tcustlist = tcustmonitor.getListResults( jc.outcardid ) ;
                                                		if( tcustlist != null ){
									int isz = tcustlist.size() ;
									nextTcust: for( int i = 0; i < isz; i++ ){
										TcustContent tc = (TcustContent)tcustlist.get(i) ;
										if( tc != null ){
											if(
												jc.transferername != null&&
												jc.transferername.trim().length() > 0 ){

												String tmp_title;
												String tmp_title2;
												if (tc.ttitle != null) {
													tmp_title = tc.ttitle.trim() + " ";
													tmp_title2 = tc.ttitle.trim();
												} else {
													tmp_title = "";
													tmp_title2 = "";
												}
												String tmp_tname;
												if (tc.tname != null)
													tmp_tname = tc.tname.trim() + " ";
												else
													tmp_tname = "";
												String tmp_tsurname;
												if (tc.tsurname != null)
													tmp_tsurname = tc.tsurname.trim();
												else
													tmp_tsurname = "";
												String name = BeanUtility.unicodeToNative(tmp_title + tmp_tname + tmp_tsurname);

												String name2 = BeanUtility.unicodeToNative(tmp_title2 + tmp_tname + tmp_tsurname);

												System.out.println("--------------------1---------" + jc.transferername);
												System.out.println("--------------------2---------" + name);
												String jc_transferername = BeanUtility.unicodeToNative(jc.transferername.trim());
												if (jc_transferername.equals(name)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}
												if (jc_transferername.equals(name2)) {
													System.out.println("--------------------found---------");
													found = true;
													break nextTcust;
												}

											}
										}
									}
								}

								if( !found ){
                                                					String reftype = jc.referno.substring(0,2) ;
									if( util.isInset(reftype,OUTSTOCKTOOTH) ){
										String transdate = jc.transdate.toString() ;
										if( transdate.compareTo(startdate) >= 0&&
											transdate.compareTo(enddate) <= 0 ){
											result = (result == null ? ZERO : result)
													.add( jc.value ) ;
											if( person != null ){
												ReferenceInterface ref = person.addReference(
													"OUTSTOCKTOOTH",
													new Reference(
														jc.recno,
														getTable(),
														result) ) ;
												if( !isAlwaysEvaluated() )
													person.addAccordingReference(
														commandWithParams,
														ref ) ;
											}
										}
									}
								}
							} // end if valid
						}// end. if( xchgmkt != null ){
					}// end. if( card.equals(jc.outcardid) ){
				}// end while
			} finally {
				// Closed in finally so the reader is released even when parsing a line throws.
				br.close() ;
			}
		} else
			Trace.info( this, "OUTSTOCKTOOTH Stream reader null '"+getTable()+"' : out_"+card ) ;

		jc.clear() ;jc = null ;
		// Stores the result, null included, under the command with its parameters for reuse by the
		// check above.
		if( !isAlwaysEvaluated() && person != null )
			person.setAccordingTo( commandWithParams, result ) ;
		return result ;
    	}
}
