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
 * Monitor over the JSTOCK records. Computes the outstanding stock value for a
 * card: it resolves the period, reads the stock records of the card, filters
 * them and sums the matching values.
 */
public class JstockMonitor extends JournalMonitor implements RecordSetInterface{
  
  private String table="JSTOCK";
  
  
  //OUTSTOCKVAL(<Period>,<TimeID>)
  public BigDecimal getOUTSTOCKVAL(Map args,Map transientVar) throws Exception{
    String command="OUTSTOCKVAL";
    Trace.info(this, "OUTSTOCKVAL args : "+args+", person="+(transientVar==null?null:transientVar.get("person")));
    String card=(String)transientVar.get("card");
    PersonalInterface person=(PersonalInterface)transientVar.get("person");
    // A person's identity takes precedence over the card passed in transientVar.
    if(person!=null)card=person.getIdentity();
    if(card==null)throw new MonitorException("Card id not specified");
    Structure struct=StructureManager.get(command);
    if(struct==null)throw new MonitorException(command+" structure not found");
    BigDecimal result=null;
    String startdate="";
    Variable Period = new Variable("Period");
    Variable TimeID = new Variable("TimeID");
    String params=Period.toString()+","+TimeID.toString();
    struct.unify(args, new Variable[]{Period, TimeID});
    // Both Period and TimeID must unify from args, or the call fails before any reading.
    if(Period.getObject()==null||TimeID.getObject()==null)throw new MonitorException(command+"("+params+") null error, parameter name could not be found");
    String commandWithParams=command+"("+Period.toString()+","+TimeID.toString()+")";
    //check according
    if(!isAlwaysEvaluated()&&person!=null){
      // A result cached earlier for the same command and parameters is returned as is. Its
      // references are attached again and no records are read.
      BigDecimal avalue=(BigDecimal)person.getAccordingWith(commandWithParams);
      if(avalue!=null){
        //set references
        person.addReference(command, person.getAccordingReferences(commandWithParams));
        return avalue;
      }
    }
    java.sql.Date date=FunctionMonitor.PERIOD_OF(Period.toString(),TimeID.toString(),getDate());
    if(date!=null)startdate=date.toString();
    //doing calculate
    String kyctype=(String)transientVar.get("kyctype");//customer KYC type
    String xchgmkt=(String)transientVar.get("xchgmkt");//trx exchange market
    String custtype=(String)transientVar.get("custtype");//customer type
    ExpressionInterface exp=(ExpressionInterface)transientVar.get("expression");
    if(exp!=null){
      // When the expression has a filter for this command, it replaces all three filters, even
      // those left null in the map.
      Map map=exp.getFilter(command);
      if(map!=null){
        xchgmkt=(String)map.get("xchgmkt");
        kyctype=(String)map.get("kyctype");
        custtype=(String)map.get("custtype");
      }
    }
    // A KYC type may be mapped in the properties to a set of types. When it is not mapped, the raw
    // type is used.
    String KYCTYPES=(getProperties()==null?null:(kyctype==null?null:(String)getProperties().get(kyctype)));
    if(KYCTYPES==null)KYCTYPES=kyctype;
    String OUTSTOCKVAL=(getProperties()==null?null:(String)getProperties().get(command));
    // These are the default reference types counted when the properties give none.
    if(OUTSTOCKVAL==null)OUTSTOCKVAL="TO,TC,WD";
    JstockContent jc=new JstockContent(false);
    BufferedReader br=getBufferedReader("out_"+card);
    if(br!=null){
      try{
        // An empty start date imposes no lower bound, since every date string compares at or above
        // "".
        if(startdate==null)startdate="";
        String enddate=parsePeriodDate(getDate(),TimeID.toString()).toString();
        Trace.info(this,command+", current="+getDate()+", start="+startdate+", end="+enddate+", xchgmkt="+xchgmkt+", kyctypes="+KYCTYPES);
        // The card is converted before being compared with outcardid.
        card=convert(card);
        String line=null;
        while((line=br.readLine())!=null){
          if(line.trim().length()<=0)continue;
          jc.parse(line);
          //only records of this card count
          if(!card.equals(jc.outcardid))continue;
          if(xchgmkt!=null){
            boolean valid=util.isInset(jc.xchgmkt,xchgmkt);
            if(custtype!=null&&custtype.length()>0)valid=valid&&util.isInset(jc.outcusttype,custtype);
            if(KYCTYPES!=null&&KYCTYPES.length()>0)valid=valid&&util.isInset(jc.outkyctype,KYCTYPES);
            if(valid&&jc.value!=null){
              String reftype=jc.referno.substring(0,2);
              if(util.isInset(reftype, OUTSTOCKVAL)){//TO TC WD
                String transdate=jc.transdate.toString();
                  // Dates compare as yyyy-mm-dd strings, and both bounds are inclusive.
                  if(transdate.compareTo(startdate)>=0){
                    if(transdate.compareTo(enddate)<=0){
                      // The result stays null, not zero, when no record matches.
                      result=(result==null?ZERO:result).add(jc.value);
                      if(person!=null) {
                        // Each reference records the running total at that record.
                        ReferenceInterface ref=person.addReference(command,new Reference(jc.recno,getTable(),result));
                        //set according
                        if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams,ref);
                      }
                    }
                  }
              }
            }
          }else{
            // Without xchgmkt, records from every exchange market count.
            boolean valid=true;
            if(custtype!=null&&custtype.length()>0)valid=valid&&util.isInset(jc.outcusttype,custtype);
            if(KYCTYPES!=null&&KYCTYPES.length()>0)valid=valid&&util.isInset(jc.outkyctype,KYCTYPES);
            if(valid&&jc.value!=null){
              String reftype=jc.referno.substring(0,2);
              if(util.isInset(reftype, OUTSTOCKVAL)){//TO TC WD
                String transdate=jc.transdate.toString();
                if(transdate.compareTo(startdate)>=0){
                  if(transdate.compareTo(enddate)<=0){
                    result=(result==null?ZERO:result).add(jc.value);
                    if(person!=null) {
                      ReferenceInterface ref=person.addReference(command,new Reference(jc.recno,getTable(),result));
                      //set according
                      if(!isAlwaysEvaluated())person.addAccordingReference(commandWithParams,ref);
                    }
                  }
                }
              }
            }
          }
        }
      }finally{
        // The reader is closed even when a line fails to parse.
        br.close();
      }
    }else Trace.info(this, command+" Stream reader null '"+getTable()+"' : "+"out_"+card);
    jc.clear();jc=null;
    if(!isAlwaysEvaluated()&&person!=null){
      // The result, even null, is stored as the according value for later calls.
      person.setAccordingTo(commandWithParams,result);
    }
    return result;
  }

  /**
   * @return the table
   */
  public String getTable() {
    return table;
  }
}
