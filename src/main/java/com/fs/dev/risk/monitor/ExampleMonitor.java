/*
 * Serves four risk functions, EX_CREDIT, EX_BALANCE, EX_COST and EX_LOST, each returning a fixed
 * example value for one card holder. evaluate runs the inherited execute step with the monitor's
 * three connections, then sends the call to one getter by function name. Each getter takes the
 * card from the person in transientVar, falling back to the "card" entry. Unless the monitor is
 * always evaluated, a getter first returns a value already cached on the person under the function
 * name. Otherwise it produces its constant, records a timestamped Reference on the person, and
 * caches the value and reference for later calls.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.misc.Trace;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.PersonalInterface;
import com.fs.dev.parse.Reference;
import com.fs.dev.risk.MonitorTable;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Risk monitor example.
 *
 */
public class ExampleMonitor extends MonitorTable
{
	/**
	 * Function names reported by getFunctions; evaluate matches these ignoring case, so
	 * "ex_credit" also selects getCREDIT.
	 */
	private String[] FUNCTIONS = {"EX_CREDIT","EX_BALANCE","EX_COST","EX_LOST"};
	
	/**
	 * Table name placed in each Reference the getters record.
	 */
	private String table = "EXAMPLE";

    public ExampleMonitor()
    {
        super("ExampleMonitor");
    }

    /**
     * Only sets the identifier; Java inserts an implicit call to the superclass no-argument
     * constructor, so the name given by the other constructor is not passed here.
     */
    public ExampleMonitor(String identifier)
    {
        setIdentifier(identifier);
    }

    public static void main(String[] args) 
    {
		
	}
    
	/**
     * Evaluate function EX_CREDIT, EX_BALANCE, EX_COST, EX_LOST.
     * @param function
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception
    {
    	// Runs before any dispatch, including for unsupported names, using the private, center and
    	// global connections this monitor holds.
    	execute(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
    	
        // Each branch returns at once, so at most one getter runs per call.
        if ("EX_CREDIT".equalsIgnoreCase(function.getName()))
        {
            return getCREDIT(args, transientVar);
        }
        if ("EX_BALANCE".equalsIgnoreCase(function.getName()))
        {
            return getBALANCE(args, transientVar);
        }
        
        if ("EX_COST".equalsIgnoreCase(function.getName()))
        {
            return getCOST(args, transientVar);
        }

        if ("EX_LOST".equalsIgnoreCase(function.getName()))
        {
            return getLOST(args, transientVar);
        }
        
        // Reached only when the name matches none of the four functions.
        throw new MonitorException(function.getName()+" function not supported on "+getName());
    }
	/**
	 * Get fetch version
	 */
    @Override
    public String fetchVersion()
    {
        // Concatenating a Class uses its toString, which prefixes "class ", so this appends "class
        // com.fs.dev.risk.monitor.ExampleMonitor=$Revision$" and a newline to the superclass text.
        return super.fetchVersion() + ExampleMonitor.class+"=$Revision$\n";
    }
    /**
     * EX_BALANCE()
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public BigDecimal getBALANCE(Map args, Map transientVar) throws Exception
    {
    	String command = "EX_BALANCE";
    	
    	// Callers must pass a non-null transientVar, because the card lookup below reads it
    	// directly.
    	Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
        
        String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        // A person's identity overrides the "card" entry, so the entry is used only when no person
        // is supplied.
        if(person != null)
        	card = person.getIdentity();
        
        // Fails when neither source yields a card, before any cache or value work.
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        BigDecimal result = null;
        
        // A value cached under "EX_BALANCE" ends the call early; the cached references are added
        // back to the person so the result still carries its references.
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(command));
	        	return avalue;
	        }
        }
        
					
        // Fixed example balance of 2500.
        result = new BigDecimal(2500);
            
        // The Reference holds the current time in milliseconds as a BigDecimal, the table name
        // "EXAMPLE" and the result.
        if(person != null)
        	person.addReference(command, new Reference(new BigDecimal(System.currentTimeMillis()), getTable(), result));
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	// Caches the value together with the reference just added, so the next call for this
        	// person returns at the cache check above.
        	person.setAccordingTo(command, result);
        	person.addAccordingReference(command, person.getReference(command));
        }
	        
        return result;
    }
    
    /**
     * EX_COST 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public BigDecimal getCOST(Map args, Map transientVar) throws Exception
    {
    	String command = "EX_COST";
    	
    	Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
        
        String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        if(person != null)
        	card = person.getIdentity();
        
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        BigDecimal result = null;
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(command));
	        	return avalue;
	        }
        }
        
					
        // Fixed example cost of 200000; the rest follows getBALANCE under the key "EX_COST".
        result = new BigDecimal(200000);
            
        if(person != null)
        	person.addReference(command, new Reference(new BigDecimal(System.currentTimeMillis()), getTable(), result));
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	person.setAccordingTo(command, result);
        	person.addAccordingReference(command, person.getReference(command));
        }
	        
        return result;
    }
    /**
     * EX_CREDIT
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public BigDecimal getCREDIT(Map args, Map transientVar) throws Exception
    {
    	String command = "EX_CREDIT";
    	
    	Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
        
        String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        if(person != null)
        	card = person.getIdentity();
        
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        BigDecimal result = null;
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(command));
	        	return avalue;
	        }
        }
							
        // Fixed example credit of 1500, cached and referenced under "EX_CREDIT".
        result = new BigDecimal(1500);
            
        if(person != null)
        	person.addReference(command, new Reference(new BigDecimal(System.currentTimeMillis()), getTable(), result));
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	person.setAccordingTo(command, result);
        	person.addAccordingReference(command, person.getReference(command));
        }
	        
        return result;
    }
    /**
     * Get The name of functions supported by this monitor.
     */
    public String[] getFunctions() 
    {
    	// Returns the field array itself, so a caller that changes it alters the names this
    	// instance reports.
    	return FUNCTIONS;
    }
    /**
     * EX_LOST 
     * @param args
     * @param transientVar
     * @return
     * @throws Exception
     */
    public BigDecimal getLOST(Map args, Map transientVar) throws Exception
    {
    	String command = "EX_LOST";
    	
    	Trace.info(this,command+" args : "+args+", person="+(transientVar == null ? null:transientVar.get("person")));
        
        String card = (String)transientVar.get("card");
        PersonalInterface person = (PersonalInterface)transientVar.get("person");
        
        if(person != null)
        	card = person.getIdentity();
        
        if (card == null)
            throw new MonitorException("Card id not specified");
        
        BigDecimal result = null;
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	BigDecimal avalue = (BigDecimal)person.getAccordingWith(command);
        	
	        if(avalue != null)
	        {
	        	person.addReference(command,person.getAccordingReferences(command));
	        	return avalue;
	        }
        }
        
					
        // EX_LOST yields null, so the Reference and the cached entry both carry a null value and
        // evaluate returns null.
        result = null;
            
        if(person != null)
        	person.addReference(command, new Reference(new BigDecimal(System.currentTimeMillis()), getTable(), result));
        
        if(!isAlwaysEvaluated() && person != null)
        {
        	person.setAccordingTo(command, result);
        	person.addAccordingReference(command, person.getReference(command));
        }
	        
        return result;
    }
	/**
	 * @return the table
	 */
	public String getTable() 
	{
		return table;
	}
	
}
