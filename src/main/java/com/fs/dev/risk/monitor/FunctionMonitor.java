package com.fs.dev.risk.monitor;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.parse.Function;
import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;
import com.fs.dev.parse.Variable;
import com.fs.dev.risk.MonitorFunctionInterface;
import com.fs.dev.risk.MonitorTable;
import com.fs.dev.risk.RiskMonitor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class FunctionMonitor extends MonitorTable implements MonitorFunctionInterface  {
	
	private String[] FUNCTIONS={ "PERCENT_OF", "TIMES_OF", "PERIOD_OF" };

	public FunctionMonitor() {
		super("FunctionMonitor");
	}
	public FunctionMonitor(String identifier) { setIdentifier(identifier); }
	
	public static void main(String[] args) {
		try {
			if(args.length>0) {
				FunctionMonitor fm;
				String fnname=null;
				String text=null;
				String period="10";
				String timing="D";
				BigDecimal amount=ZERO;
				BigDecimal percent=ZERO;
				BigDecimal multiplier=ZERO;
				Map arg=new HashMap();
				arg.put("Percent", percent);
				arg.put("Multiplier", multiplier);
				arg.put("Amount", amount);
				arg.put("Period", period);
				arg.put("TimeID", timing);
				
				fm=new FunctionMonitor();
				for(int i=0, len=args.length;i<len;i++) {
					String para=args[i];
					if(para.equalsIgnoreCase("-url")) {
						if(args.length>i+1) fm.setUrl(args[i+1]);
					} else if(para.equalsIgnoreCase("-u")) {
						if(args.length>i+1) fm.setUser(args[i+1]);
					} else if(para.equalsIgnoreCase("-p")) {
						if(args.length>i+1) fm.setPassword(args[i+1]);
					} else if(para.equalsIgnoreCase("-d")) {
						if(args.length>i+1) fm.setDriver(args[i+1]);
					} else if(para.equalsIgnoreCase("-ms")) {
						if(args.length>i+1) fm.setSection(args[i+1]);
					} else if(para.equalsIgnoreCase("-dir")) {
						if(args.length>i+1) fm.setDirectory(args[i+1]);
					} else if(para.equalsIgnoreCase("-date")) {
						if(args.length>i+1) fm.setDate(args[i+1]);
					} else if(para.equalsIgnoreCase("-fn")) {
						if(args.length>i+1) fnname=args[i+1];
					} else if(para.equalsIgnoreCase("-multiplier")) {
						if(args.length>i+1) {
							multiplier=new BigDecimal(args[i+1]);
							arg.put("Multiplier", multiplier);
						}
					} else if(para.equalsIgnoreCase("-amount")) {
						if(args.length>i+1) {
							amount=new BigDecimal(args[i+1]);
							arg.put("Amount", amount);
						}
					} else if(para.equalsIgnoreCase("-percent")) {
						if(args.length>i+1) {
							percent=new BigDecimal(args[i+1]);
							arg.put("Percent", percent);
						}
					} else if(para.equalsIgnoreCase("-pr")) {
						if(args.length>i+1) {
							period=args[i+1];
							arg.put("Period", period);
						}
					} else if(para.equalsIgnoreCase("-tm")) {
						if(args.length>i+1) {
							timing=args[i+1];
							arg.put("TimeID", timing);
						}
					} else if(para.equalsIgnoreCase("-str")) {
						if(args.length>i+1) text=args[i+1];
					} 
				}
				if(text!=null) {
					System.out.println("trims("+text+") = "+trims(text, "'"));
					return;
				}
				Connection conn=null;
				
				if(fm.getSection()!=null) {
					conn=getNewConnection(fm.getSection());
				} else {
					conn=fm.getPrivateConnection();
				}
				if(conn!=null) {
					if(fnname!=null) {
						RiskMonitor monitor = new RiskMonitor();
						monitor.obtain(fm);
						monitor.reading();
						monitor.building();
						Function fn=new Function(fnname); 
						Map transientVar=new HashMap();
						Object result=fm.evaluate(fn, arg, transientVar);
						Trace.info("evaluate result = " + result);
						return;
					} else {
						Trace.info("Function name is undefined");
					}
				} else {
					Trace.info("Connection is undefined");
				}
				return;
			}
			usage();
		} catch(Exception ex) { 
			ex.printStackTrace();
		}
	}
	/**
	 * Compute the percentage of an amount according
	 * to the formula:
	 * percentage / 100 * amount.
	 * In case of the percentage or amount is nill, returns nill.
	 * @param percent value of percentage.
	 * @param amount value to be computed for the percentage.
	 * @return percentage of amount
	 */
	public static BigDecimal PERCENT_OF(BigDecimal percent, BigDecimal amount) throws Exception {
		if(percent==null || amount==null) return null;
		return percent.multiply(amount).divide(ONE_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * to determine the date to be started in the monitor.
	 * this should not be the monitor date, so that we move backward it by the plus period. 
	 * @param numberOf of period.
	 * @param timing flag of period, should be one of ('d','D','m','M','y','Y','S','H','N').
	 * @param doDate date to move backward from.
	 * @return the plus date of the timing and number of total.
	 * In case of null arguments or unsupported timing, returns doDate.
	 */
	public static Date PERIOD_OF(String numberOf, String timing, Date doDate) throws Exception {
		if(numberOf==null || timing==null) return doDate;
		
		numberOf=trims(numberOf,"'");
		timing=trims(timing,"'");
		
		int num=Integer.parseInt(numberOf);
		BeanUtility butil=new BeanUtility();
		
		switch(timing.charAt(0)) {
		case 'm': //Month
			return new Date(butil.plusMonth(doDate, -num).getTime());
		case 'd': //Date
			return new Date(butil.plusDate(doDate, -(num-1)).getTime());
		case 'y': //year
			return new Date(butil.plusYear(doDate, -num).getTime());
		case 'S':
		case 'H':
		case 'N':
			return doDate;
		case 'Y':
			return new Date(butil.getBankDate(doDate, -num, "YEAR").getTime());
		case 'M':
			return new Date(butil.getBankDate(doDate, -num, "MONTH").getTime());			
		case 'D':
			return new Date(butil.getBankDate(doDate, -(num-1), "DATE").getTime());
		}
		return doDate;		
	}
	
	/**
	 * for times computation of multiplier and amount.
	 * In case of one of multiplier or amount is nill,
	 * returns nill.
	 * @param multiplier value to act as a multiplier.
	 * @param amount value to be computed with the multiplier.
	 * @return the multiplication of amount and multiplier.
	 */
	public static BigDecimal TIMES_OF(BigDecimal multiplier, BigDecimal amount) throws Exception {
		if(multiplier==null || amount==null) return null;
		
		return multiplier.multiply(amount);
	}
	
	/**
	 * removes every occurrence of the escape code from the text.
	 */
	public static String trims(String text, String escapeCode) {
		if(text==null) return text;
		
		StringBuffer buf=null;
		int index=text.indexOf(escapeCode);
		while(index>=0) {
			if(buf==null) { buf=new StringBuffer(); }
			buf.append(text.substring(0, index));
			text=text.substring(index+1);
			index=text.indexOf(escapeCode);
		}
		return buf==null?text:buf.append(text).toString();
	}
	
	public static void usage() {
		System.out.println("USAGE : "+FunctionMonitor.class);
		System.out.println("\t-url\turl to data base connection");
		System.out.println("\t-d\tdata base driver");
		System.out.println("\t-u\tuser id");
		System.out.println("\t-p\tpassword");
		System.out.println("\t-ms\tmain data base section");
		System.out.println("\t-dir\tworking directory");
		System.out.println("\t-date\tdate in format yyyy-MM-dd");
		System.out.println("\t-fn\tfunction name");
		System.out.println("\t-pr\tperiod");
		System.out.println("\t-tm\ttiming id (D=Date, M=Month, Y=Year)");
		System.out.println("\t-amount\tamount");
		System.out.println("\t-percent\tpercent");
		System.out.println("\t-multiplier\tmultiplier");
	}
	
	/**
	 * to evaluate the unified function with arguments supplied.
	 * @param function to unify.
	 * @param args arguments for the function.
	 * @param transientVar transient variables.
	 * @return result of evaluation
	 * @throws Exception if any exception raised.
	 * @see com.fs.dev.risk.MonitorFunctionInterface#evaluate
	 */
	public synchronized Object evaluate(Function function, Map args, Map transientVar) throws Exception {
		try {
			Structure struct=StructureManager.get(function.getName());
			if(struct==null) throw new MonitorException(function.getName()+" structure not found");
			if("PERCENT_OF".equalsIgnoreCase(function.getName())) {
				Variable Percent=new Variable("Percent");
				Variable Amount=new Variable("Amount");
				
				struct.unify(args, new Variable[] { Percent, Amount });
				Object param1=Percent.getObject();
				Object param2=Amount.getObject();
				
				if(param1==null || param2==null) return null;
				if(!(param1 instanceof BigDecimal)) param1=new BigDecimal(param1.toString());
				if(!(param2 instanceof BigDecimal)) param2=new BigDecimal(param2.toString());
				return PERCENT_OF((BigDecimal)param1, (BigDecimal)param2);
			}
			else if("TIMES_OF".equalsIgnoreCase(function.getName())) {
				Variable Multiplier=new Variable("Multiplier");
				Variable Amount=new Variable("Amount");
				
				struct.unify(args, new Variable[] { Multiplier, Amount });
				Object param1=Multiplier.getObject();
				Object param2=Amount.getObject();
				
				if(param1==null || param2==null) return null;
				if(!(param1 instanceof BigDecimal)) param1=new BigDecimal(param1.toString());
				if(!(param2 instanceof BigDecimal)) param2=new BigDecimal(param2.toString());
				return TIMES_OF((BigDecimal)param1, (BigDecimal)param2);
			}
			else if("PERIOD_OF".equalsIgnoreCase(function.getName())) {
				Variable Period=new Variable("Period");
				Variable TimeID=new Variable("TimeID");

				struct.unify(args, new Variable[] { Period, TimeID });
				Object param1=Period.getObject();
				Object param2=TimeID.getObject();
				
				if(param1==null || param2==null) return null;
				return PERIOD_OF(param1.toString(), param2.toString(), getDate());
			}
		} catch(Exception ex) {
			Trace.info(this, "Error function monitor function : "+function);
			Trace.info(this, "Error function monitor args : "+args);
			Trace.info(this, "Error function monitor transient : "+transientVar);
			throw ex;
		}
		throw new MonitorException(function.getName()+" function not supported on "+getName());
	}
	
	/**
	 * to retrieve version of this object.
	 * @return version information.
	 */
	public String fetchVersion() {
		return super.fetchVersion()+FunctionMonitor.class+"=$Revision$\n";
	}
	/**
	 * to retrieve supported functions of this monitor function.
	 * @return array of function names.
	 * @see com.fs.dev.risk.MonitorFunctionInterface#getFunctions
	 */
	public String[] getFunctions() { return FUNCTIONS; }
}
