/*
 * Provides the EXC_AMOUNT and EXC_UNIT risk functions from exercise records kept per account.
 * collect reads the whole exercise table ordered by account and writes each row, as an encoded
 * ExerciseContent line, to a print stream opened for that account. The two getters open the reader
 * for one card, parse its lines with ExerciseContent and use the first line whose account matches.
 * They cache the result on the person under the function name plus "()". main either evaluates one
 * function for one card or runs collect, depending on the command-line options.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.RecordSetInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.RiskPerson;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>Title: ExerciseMonitor</p>
 */
public class ExerciseMonitor extends JournalMonitor implements RecordSetInterface
{
	/**
	 * Names accepted by evaluate, compared ignoring case.
	 */
	private String[] FUNCTIONS = {"EXC_AMOUNT","EXC_UNIT"};
	
	private String table = "EXERCISE";

    public ExerciseMonitor()
    {
        super("ExerciseMonitor");
    }

    /**
     * Sets only the identifier; the implicit superclass no-argument constructor runs instead of
     * the named one.
     */
    public ExerciseMonitor(String identifier)
    {
        setIdentifier(identifier);
    }

    public static void main(String[] args) 
	{
		try
		{
    		if(args.length > 0)
    		{
    			String fnname = null;
    			String card = null;
    			
    			Map arg = new HashMap();
    			Map prop = new HashMap();
    			
    			ExerciseMonitor jm = new ExerciseMonitor();

    			// Inherited options are read first; the loop below then picks out -pp, -pr, -fn
    			// and -cid, each taking the following argument as its value.
    			jm.readArguments(args);
    			
    			int isz = args.length;
    			
    			for(int i=0; i<isz; i++)
    			{
    				String para = args[i];
    				
    				// -pp key=value goes into the monitor properties, -pr key=value into the
    				// function arguments; a pair without a name before '=' is dropped.
    				if(para.equalsIgnoreCase("-pp"))
    				{
    					if(args.length > i+1)
    					{
    						String paramName = args[i+1];
    						int idx = paramName.indexOf("=");
    						if(idx > 0)
    						{
    							String name = paramName.substring(0,idx);
            		    	    String value = paramName.substring(idx+1);
            		    	    prop.put(name,value);
    						}
    					}
    				}
    				else
	    	    		if(para.equalsIgnoreCase("-pr"))
	    	    		{
	    	    			if(args.length > i+1)
	    					{
	    						String paramName = args[i+1];
	    						int idx = paramName.indexOf("=");
	    						if(idx > 0)
	    						{
	    							String name = paramName.substring(0,idx);
	            		    	    String value = paramName.substring(idx+1);
	            		    	    arg.put(name,value);
	    						}
	    					}
	    	    		}
	    	    		else
			    			if(para.equalsIgnoreCase("-fn"))
			    			{
			    				if(args.length > i+1)
			    				{
			    					fnname = args[i+1];
			    				}
			    			}
			    			else
			    	    		if(para.equalsIgnoreCase("-cid"))
			    	    		{
			    	    			if(args.length > i+1)
			    					{
			    	    				card = args[i+1];
			    					}
			    	    		}
    			}
    			
    			Connection conn1 = null, conn2 = null, conn3 = null;
    			    			
    			// The private connection comes from the configured section when one is set; center
    			// and global connections are optional and fall back to it below.
    			if(jm.getSection() != null)
    				conn1 = getNewConnection(jm.getSection());
    			else
    				conn1 = jm.getPrivateConnection();
    			
    			if(jm.getCenterSection() != null)
    				conn2 = getNewConnection(jm.getCenterSection());
    			
    			if(jm.getGlobalSection() != null)
    				conn3 = getNewConnection(jm.getGlobalSection());
    			
    			if(conn1 != null)
    			{
    				jm.setCardid(card);
    				jm.setProperties(prop);
    				    				
    				jm.setConnection(conn1);
    				jm.setCenterConnection((conn2 == null?conn1:conn2));
    				jm.setGlobalConnection((conn3 == null?conn1:conn3));
					    				
    				jm.parsingDates();
    				
    				// With both a function and a card, the run evaluates that one function against
    				// a newly built RiskMonitor and returns; otherwise it collects the table into
    				// per-account files.
    				if(fnname != null && card != null)
    				{
    					RiskMonitor monitor = new RiskMonitor();
    					monitor.obtain(jm);
    					monitor.reading();
    					monitor.building();
    					    					
    					RiskPerson person = new RiskPerson(card);
    					
    					Function fn = new Function(fnname);
    					
    					// No "card" entry is needed, because the getters take the card from the
    					// RiskPerson's identity.
    					Map transientVar = new HashMap();
    					transientVar.put("properties", monitor.getProperties());
        				transientVar.put("person", person);
        				transientVar.put("RiskMonitor", monitor);
        				
        				Object result = jm.evaluate(fn, arg, transientVar);
        				
        				Trace.info("evaluate result = "+result);
        				
        				Trace.info(person.getReferences());
        				
        				return;
    				}
    				
    				// transientVar is null here, which collect only writes to the log.
    				jm.collect(conn1, (conn2 ==null?conn1:conn2), (conn3 ==null?conn1:conn3), null);

					Trace.info("Total records : "+(jm.getRecords() == null ? 0:jm.getRecords().size()));
    			}
    			else
    				Trace.info("Connection is undefined");
    		}
    		else
    			usage();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
			System.out.println("ERROR CODE : "+ex.getErrorCode());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    /**
	 * Get usage
	 *
	 */
	public static void usage()
	{
		usage(ExerciseMonitor.class);
		
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-pp\tproperty (key=value)");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-cid\tcard id");
	}

    /**
     * Read the records of the table and save them into separate files by account.
     * @param privateConnection
     * @param centerConnection
     * @param globalConnection
     * @param transientVar
     * @return Collection of account.
     * @throws Exception
     */
 	public Collection collect(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception
	{
 		Trace.info(this,this+" transient : "+transientVar);
 		
 		Trace.info(this,"begin = "+getBeginning()+", end = "+getDate()+", days = "+getDays());

 		// records is reused across calls and emptied, so the returned key set holds only accounts
 		// from this run.
 		if(records == null)
        	records = new Hashtable();
	    records.clear();
	    
	    PrintStream ps = null;
	    
	    String account = "";
	    
	    KnSQL sql = new KnSQL(this);
		
		sql.append("select * ");
    	sql.append("from "+getTable().toLowerCase()+" ");
    	// Ordering by account keeps each account's rows together, so each account's stream is
    	// opened and closed once; rows A, A, B open two streams.
    	sql.append("order by account");
    	
    	ResultSet rs = sql.executeQuery(privateConnection);
    	try
    	{
        	while(rs.next())
        	{
        		ExerciseContent jc = new ExerciseContent();
        		jc.fetchResult(rs);
    		
        		// Hashtable rejects null keys, so every row needs a non-null account.
        		records.put(jc.account,jc.account);

        		// account starts as an empty string, so the first non-empty account opens the
        		// first stream.
        		if(!account.equals(jc.account))
        		{
        			if(ps != null)
    					ps.close();
		    				    			    			
        			ps = getPrintStream(jc.account);
        		}
    		
        		// Written in the encoded form that ExerciseContent.parse reverses when the getters
        		// read it back.
        		ps.println(jc.toEncodeString());
    		
        		account = jc.account;
        	}
    	}
    	finally
    	{
    		// Closes the last account's stream and the result set even when reading or writing
    		// throws.
    		if(ps != null)
    			ps.close();
    		
    		close(rs);
    	}
    	    	
 		// Each account appears once, since the table stores it as both key and value.
 		return records.keySet();
	}
    /**
     * Evaluate function EXC_AMOUNT, EXC_UNIT.
     * @param function
     * @param args
     * @param transientVar envolved objects
     * @return
     * @throws Exception
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
    {
    	// Runs the inherited execute step before dispatch on every call; the method is
    	// synchronized, so calls on one instance do not overlap.
    	execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);

    	if ("EXC_AMOUNT".equalsIgnoreCase(function.getName()))
        {
            return getAMOUNT(args, transientVar);
        }

    	if ("EXC_UNIT".equalsIgnoreCase(function.getName()))
        {
            return getUNIT(args, transientVar);
        }
        
        throw new MonitorException(function.getName()+" function not supported on "+getName());
    }
	/**
	 * Get fetch version
	 */
    @Override
    public String fetchVersion()
    {
        return super.fetchVersion() + ExerciseMonitor.class+"=$Revision$\n";
    }
	/**
	 * EXC_AMOUNT = (UNIT * PRICE)
	 * @param args
	 * @param transientVar
	 * @return the amount of exercised
	 */
    public BigDecimal getAMOUNT(Map args, Map transientVar) throws Exception
    {
    	String command = "EXC_AMOUNT";
    	
		Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
    	
    	String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        if(person != null)
        	card = person.getIdentity();
        
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        // A registered structure for the function name is required, though only its presence is
        // checked.
        Structure struct = StructureManager.get(command);
        if(struct == null)
        	throw new MonitorException(command+" structure not found");
                
        BigDecimal result = null;
        
        // Cache entries use the key "EXC_AMOUNT()", while references are added under the plain
        // name "EXC_AMOUNT".
        String commandWithParams = command+"()";
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(commandWithParams));
	        	return avalue;
	        }
        }
        
        ExerciseContent jc = new ExerciseContent();
                
        BufferedReader br = getBufferedReader(card);
        if(br != null)
        {
        	// Once a reader exists the default is ZERO; the result stays null only when no reader
        	// is available.
        	result = ZERO;
        	try
        	{
		    	Trace.info(this,command+", current="+getDate());
		    	
		    	// The comparison below uses the converted card, not the original id.
		    	card = convert(card);
		    	
		    	String line = null;
		    	while((line = br.readLine()) != null)
		    	{
		    		if(line.trim().length() <= 0)
		    			continue;
		    		
		    		jc.parse(line);
		    		
		    		// Only the first matching line counts; later lines are not read.
		    		if(card.equals(jc.account))
		    		{
		    			// A line missing unit or price leaves the amount at ZERO; for unit 1000
		    			// and price 100 the amount is 100000.
		    			if(jc.unit != null && jc.price != null)
		    				result = jc.unit.multiply(jc.price);
		    		    
				        if(person != null)
			        	{
				        	// The reference has a null first value and the table name "EXERCISE";
				        	// when not always evaluated it is also cached, so later cache hits can
				        	// add it back.
				        	ReferenceInterface ref = person.addReference(command, new Reference(null, getTable()));
				        	if(!isAlwaysEvaluated())
				        	{
					        	person.addAccordingReference(commandWithParams, ref);
									
					        	person.setAccordingTo(commandWithParams, result);
				        	}
			        	}
				        return result;
				    }
		    	}
        	}
        	finally
        	{
        		// The reader is closed on every path, including the early return for a match.
        		br.close();
        	}
        }
        else
			Trace.info(this,command+" Stream reader null '"+getTable()+"' : "+card);
        
    	jc.clear();
		jc = null;
				
		// With no match, or no reader, ZERO is cached for this person, though the call itself
		// returns ZERO or null respectively.
		if(!isAlwaysEvaluated() && person != null)
    		person.setAccordingTo(commandWithParams, ZERO);
        
        return result;
    }
     /**
     * Get The name of functions supported by this monitor.
     */
    public String[] getFunctions() 
    {
    	return FUNCTIONS;
    }
	/**
	 * @return the table
	 */
	public String getTable() 
	{
		return table;
	}
	/**
	 * EXC_UNIT
	 * @param args
	 * @param transientVar
	 * @return
     * @throws Exception
	 */
    public BigDecimal getUNIT(Map args, Map transientVar) throws Exception
    {
    	String command = "EXC_UNIT";
    	
		Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
    	
    	String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        if(person != null)
        	card = person.getIdentity();
        
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        Structure struct = StructureManager.get(command);
        if(struct == null)
        	throw new MonitorException(command+" structure not found");
                
        BigDecimal result = null;
        
        String commandWithParams = command+"()";
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(commandWithParams);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(commandWithParams));
	        	return avalue;
	        }
        }
        
        ExerciseContent jc = new ExerciseContent();
                
        BufferedReader br = getBufferedReader(card);
        if(br != null)
        {
        	// ZERO is the result only when the reader yields no matching line; a match returns
        	// that line's unit as it is.
        	result = ZERO;
        	
        	try
        	{
		    	Trace.info(this,command+", current="+getDate());
		    	
		    	card = convert(card);
		    	
		    	String line = null;
		    	while((line = br.readLine()) != null)
		    	{
		    		if(line.trim().length() <= 0)
		    			continue;
		    		
		    		jc.parse(line);
		    		
		    		if(card.equals(jc.account))
				    {
				        if(person != null)
			        	{
				        	ReferenceInterface ref = person.addReference(command, new Reference(null, getTable()));
				        	if(!isAlwaysEvaluated())
				        	{
					        	person.addAccordingReference(commandWithParams, ref);
					        	
					        	// The cached and returned unit is null when the matching line had
					        	// an empty unit value.
					        	person.setAccordingTo(commandWithParams, jc.unit);
				        	}
			        	}
				        return jc.unit;
				    }
		    	}	
        	}
        	finally
        	{
            	br.close();
        	}
        }
        else
			Trace.info(this,command+" Stream reader null '"+getTable()+"' : "+card);
        
    	jc.clear();
		jc = null;
		
		// Same fallback caching as getAMOUNT: ZERO is stored when no line matched.
		if(!isAlwaysEvaluated() && person != null)
    		person.setAccordingTo(commandWithParams, ZERO);
        
        return result;
    }

}
