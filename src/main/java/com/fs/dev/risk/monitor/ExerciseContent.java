/*
 * Holds one exercise record (account, unit count, price and record number) and converts it between
 * a database row, a comma-separated name=value text line and that line's optionally XOR-encoded
 * form. fetchResult fills it from a ResultSet, toString and toEncodeString write the line, and
 * parse reads such a line back. parse clears all fields first, so values never carry over between
 * lines.
 */
package com.fs.dev.risk.monitor;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.encrypt.StringEncrypter;
import com.fs.dev.parse.CardInterface;
import com.fs.dev.risk.ContentTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class ExerciseContent extends ContentTable implements CardInterface
{
	
	public BigDecimal recno = null;
	
	public String account = null;
	public BigDecimal unit = null;
	public BigDecimal price = null;
    
    public void clear()
    {
    	recno = null;
    	account = null;
    	unit = null;
    	price = null;
    }

    public void fetchResult(ResultSet rs) throws Exception
    {
    	// getDouble returns 0 for SQL NULL, so recno is never null after this call, unlike unit
    	// and price.
    	recno = new BigDecimal(rs.getDouble("recno"));
        
    	account = rs.getString("account");
        
        // unit and price are read as text to keep their exact decimal digits; a null column leaves
        // the field as it was, since this method does not call clear.
        String avalue = rs.getString("unit");
        if(avalue != null)
        	unit = new BigDecimal(avalue);
        
        avalue = rs.getString("price");
        if(avalue != null)
        	price = new BigDecimal(avalue);
        
        // Trimmed so surrounding spaces from the column do not affect comparisons with card ids.
        if(account != null)
        	account = account.trim();
    }
    
    public String getIdentity()
    {
    	return account;
    }
    
    public static void main(String[] args)
    {
    	try
    	{
	    	ExerciseContent jc = new ExerciseContent();
	    	
	    	jc.account = "1-100";
	    	jc.unit = new BigDecimal("1000");
	    	jc.price = new BigDecimal("100");
	    	
	    	System.out.println(jc);
	    	
	    	ExerciseContent jcl = new ExerciseContent();
	    	// Round-trips the demo record: toString gives "account=1-100, unit=1000, price=100,
	    	// recno=", which parse turns back into the same values with recno null.
	    	jcl.parse(jc.toString());
	    	System.out.println(jcl);
	    	
	    	System.out.println(jc.getClass().getName());
	    	
	    	if(args.length > 0)
	    	{
	    		String key = "1-100";
	    		
	    		File file = new File(BeanUtility.nativeToUnicode(args[0]));
	    		
	    		if(args.length > 1)
		    		key = args[1];
	    			    		
	    		System.out.println(file);
	    		System.out.println("exist : "+file.exists());
	    		
	    		// Falls back to a fixed file name ending in the key when the given path does not
	    		// exist.
	    		if(!file.exists())
	    			file = new File("D:\\working\\EXERCISE."+key);
	        		    		
		    	if(file.exists())
		    	{
		    		key = BeanUtility.unicodeToNative(key);
		    		
		    		FileInputStream fis = new FileInputStream(file);
					
		    		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			    	
		    		String line = br.readLine();
					
		        	while(line != null)
		        	{
		        		System.out.println(line);
		        		
		        		jcl.parse(line);
		        		
		        		System.out.println(jcl.toString());
		        		
		        	    System.out.println("key = "+key+" account = "+jcl.account +" equals = "+key.equals(jcl.account));
		        	    
		        		if(key.equals(jcl.account))
		        			System.out.println("found : "+jcl.toString());
		        		
		        		line = br.readLine();
		        	}
		        	
		        	br.close();
		    	}
	    	}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void parse(String text) throws Exception
    {
    	clear();
    	
    	if(text == null)
    		return;
    	
    	// Reverses the XOR applied by toEncodeString, so the writer and the reader must agree on
    	// isEncoding.
    	if(isEncoding())
    		text = StringEncrypter.xorString(text, DEFAULT_KEY);
		

		int index = 0;
    	do
    	{
    		// Splits at a comma that starts the next name=value pair. For "account=1-100, unit=1000",
    		// pass one takes "account=1-100"; pass two finds no such comma and ends. A comma at
    		// position 0 also ends the loop.
    		index = nextField(text);
    		
    		String param = text;
    		if(index > 0)
    		{
    			param = text.substring(0, index);
    			text = text.substring(index+1);
    		}
			
    		// Trimming removes the space after each comma, so " unit=1000" becomes "unit=1000".
    		param = param.trim();
    		
    		int idx = param.indexOf("=");
    		// idx > 0 skips pairs with no name or no '='; names other than the four fields are
    		// ignored.
    		if(idx > 0)
    		{
	    		String aname = param.substring(0,idx);
	    		String avalue = param.substring(idx+1);
	    		    		
	    		if("account".equals(aname))
	    			account = avalue;
	    		else
	    			if("unit".equals(aname))
	    			{
	    				// An empty value leaves the field null; a non-numeric value makes
	    				// BigDecimal throw, ending the parse with the earlier fields already set.
	    				if(avalue.trim().length() > 0)
	    					unit = new BigDecimal(avalue);
	    			}
	    			else
	    				if("price".equals(aname))
		    			{
		    				if(avalue.trim().length() > 0)
		    					price = new BigDecimal(avalue);
		    			}
	    				else
		    				if("recno".equals(aname))
		    				{
		    					if(avalue.trim().length() > 0)
		    						recno = new BigDecimal(avalue);
		    				}
		    				
	    			
    		}
    	}
    	while(index > 0);
    }
    
    public String toEncodeString()
    {
    	return (isEncoding() ? StringEncrypter.xorString(toString(), DEFAULT_KEY): toString());
    }
        
    @Override
    public String toString()
    {
    	// Writes every field, a null one as "name=" with nothing after it, which parse reads back
    	// as null for the numeric fields.
    	return "account="+(account == null? "": BeanUtility.unicodeToNative(account))+", "+
    		   "unit="+(unit == null? "": unit)+", "+
    		   "price="+(price == null? "": price)+", "+
    		   "recno="+(recno == null? "": recno);
    }

}
