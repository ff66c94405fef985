/*
 * Builds an HTML report of the customers and items flagged as suspect for the job date and mails
 * it, either as an attachment or as a link to the written file. execute resolves its settings from
 * global variables first and the mail config section second, then falls back to fixed defaults. It
 * then starts a FileClearing pass over the report folder, loads item descriptions, queries the
 * flagged rows and writes one table row each. Last, it hands the config map to SendMail. main is a
 * command-line entry that sets up the connections from flags, runs execute and closes every
 * connection it opened.
 */
package com.fs.dev.risk.cube;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.bean.util.XMLConfig;
import com.fs.dev.mail.SendMail;
import com.fs.dev.risk.DataProvider;
import com.fs.dev.risk.FileClearing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MailMonitor extends CubicalMonitor
{
    /**
     * Name of the config section for the mail settings and the SendMail setup; main's -s flag
     * replaces it.
     */
    private String mailsection = "RISKMAIL";
    public MailMonitor()
    {
        super("MailMonitor");
    }
    public void execute(Map transientVar) throws Exception
    {
        Trace.info(this,"start executing ...");
        Map map = XMLConfig.getConfig(getMailSection());
        Trace.info(map);
        String maildays = GlobalVariable.getVariable("RISK_MAIL_DAYS");
        String mailattach = GlobalVariable.getVariable("RISK_MAIL_ATTACH");
        String mailunicode = GlobalVariable.getVariable("RISK_MAIL_UNICODE");
        String mailprefix = GlobalVariable.getVariable("RISK_MAIL_PREFIX");
        String mailpath = GlobalVariable.getVariable("RISK_MAIL_PATH");
        String mailurl = GlobalVariable.getVariable("RISK_MAIL_URL");
        if (map != null) {
            // A global variable always wins over the config entry, because the config is read only
            // for settings that are still null.
            if (maildays == null) maildays = (String)map.get("MAIL_DAYS");
            if (mailattach == null) mailattach = (String)map.get("MAIL_ATTACH");
            if (mailunicode == null) mailunicode = (String)map.get("MAIL_UNICODE");
            if (mailprefix == null) mailprefix = (String)map.get("MAIL_PREFIX");
            if (mailpath == null) mailpath = (String)map.get("MAIL_FOLDER");
            if (mailurl == null) mailurl = (String)map.get("MAIL_URL");
        }
        // The defaults give a folder of user.home and a file prefix of user.name, or the empty
        // string if either property is absent.
        if (mailpath == null) mailpath = System.getProperty("user.home");
        if (mailpath == null) mailpath = "";
        if (mailprefix == null) mailprefix = System.getProperty("user.name");
        if (mailprefix == null) mailprefix = "";
        if (mailurl == null) mailurl = "file:///" + mailpath;
        String mailsuffix = "_risk.html";
        // Only a value that Boolean.valueOf reads as true turns on native-to-Unicode conversion; a
        // missing or other value selects the Unicode-to-native direction.
        boolean unicodeflag = mailunicode == null ? false : Boolean.valueOf(mailunicode).booleanValue();
        java.util.Date curdate = new java.util.Date();
        if (maildays == null) maildays = "3";
        // The cut-off is maildays days before now; with the default "3", plusDate gets -3, and a
        // non-numeric setting makes parseInt throw before any file is written.
        curdate = util.plusDate(curdate,-Integer.parseInt(maildays));
        // FileClearing is given the report folder, the "_risk.html" suffix and the cut-off date,
        // then started before the new report is created.
        FileClearing fc = new FileClearing(mailpath,mailsuffix);
        fc.setDate(curdate);
        fc.start();
        String filename = BeanUtility.getNaming(mailprefix,mailsuffix,true,false,false);
        String fullfilename = mailpath + File.separator + filename;
        File file = new File(fullfilename);
        Trace.debug(file + " opened.");
        // The stream is closed in the finally block, so the file is released even when a query
        // fails; the mail step runs only after the table is complete.
        PrintStream pr = new PrintStream(new FileOutputStream(file));
        try {
            // The value of the global "<centerSection>_ONLINE" is put before tcust in the join; an
            // empty prefix leaves the name unqualified.
            String prefix = GlobalVariable.getVariable(getCenterSection() + "_ONLINE");
            if (prefix == null) prefix = "";
            Connection conn = getConnection();
            DataProvider prov = getDataProvider(conn,getSection());
            verifyDataProvider(prov);
            Map itmap = new HashMap();
            StringBuffer sql = new StringBuffer();
            // Item numbers are mapped to descriptions first, skipping rows where either column is
            // null; an item with no entry is passed on as null to the conversion.
            sql.append("select itemno,description from tcddm");
            Trace.info(this,sql);
            Statement stm = conn.createStatement();
            ResultSet rs = stm.executeQuery(sql.toString());
            while (rs.next())
            {
                String itemno = rs.getString("itemno");
                String description = rs.getString("description");
                if (itemno == null || description == null) continue;
                itmap.put(itemno,description);
            }
            close(rs);
            PreparedStatement ps = null;
            sql = new StringBuffer();
            // On Informix the flagged rows go through an indexed temp table, so the final join has
            // no date parameter; other databases filter on seqdate within the single join.
            if (prov.informix) {
                sql.append("select distinct targetcardid, itemno ");
                sql.append("from smt ");
                sql.append("where suspectflag='1' and seqdate = ? ");
                sql.append("order by targetcardid, itemno ");
                sql.append("into temp tmp_smt with no log; ");
                Trace.info(this,sql + " (" + getDate() + ")");
                ps = conn.prepareStatement(sql.toString());
                ps.setDate(1, getDate());
                ps.executeUpdate();
                ps.close();
                sql.setLength(0);
                sql.append("create index tmp_smt_cardid on tmp_smt (targetcardid); ");
                stm = conn.createStatement();
                stm.executeUpdate(sql.toString());
                stm.close();
                sql.setLength(0);
                sql.append("select s.targetcardid,t.ttitle,t.tname,t.tsurname,t.mktid,s.itemno ");
                sql.append("from tmp_smt s, " + prefix + "tcust t ");
                sql.append("where s.targetcardid = t.cardid ");
                sql.append("order by s.targetcardid,s.itemno ");
                ps = conn.prepareStatement(sql.toString());
            } else {
                sql.append("select distinct s.targetcardid,t.ttitle,t.tname,t.tsurname,t.mktid,s.itemno ");
                sql.append("from smt s, " + prefix + "tcust t ");
                sql.append("where s.suspectflag='1' ");
                sql.append("and s.targetcardid = t.cardid ");
                sql.append("and s.seqdate = ? ");
                sql.append("order by s.targetcardid,s.itemno ");
                Trace.info(this,sql + " (" + getDate() + ")");
                ps = conn.prepareStatement(sql.toString());
                ps.setDate(1, getDate());
            }
            rs = ps.executeQuery();
            pr.println("<TABLE width='100%' style='border:1px;border-color: back;' border='1'>");
            pr.println("<TR style='background-color: #468FFE;'>");
            pr.println("<TH><font size='1'><B>targetcardid</B></font></TH>");
            pr.println("<TH><font size='1'><B>Name</B></font></TH>");
            pr.println("<TH><font size='1'><B>Mkt. ID</B></font></TH>");
            pr.println("<TH><font size='1'><B>itemno</B></font></TH>");
            pr.println("<TH><font size='1'><B>Item description</B></font></TH>");
            pr.println("</TR>");
            while (rs.next())
            {
                String itemno = rs.getString("itemno");
                String targetcardid = rs.getString("targetcardid");
                String mktid = rs.getString("mktid");
                // The name joins title, first name and surname with spaces, and any null column
                // shows up as the text "null".
                String name = rs.getString("ttitle") + " " + rs.getString("tname") + " " + rs.getString("tsurname");
                name = unicodeflag ? BeanUtility.nativeToUnicode(name) : BeanUtility.unicodeToNative(name);
                targetcardid = unicodeflag ? BeanUtility.nativeToUnicode(targetcardid) : BeanUtility.unicodeToNative(targetcardid);
                String description = unicodeflag ? BeanUtility.nativeToUnicode((String)itmap.get(itemno)) : BeanUtility.unicodeToNative((String)itmap.get(itemno));
                mktid = unicodeflag ? BeanUtility.nativeToUnicode(mktid) : BeanUtility.unicodeToNative(mktid);
                pr.println("<TR>");
                pr.println("<TD><font size='1'>" + targetcardid + "</font></TD>");
                pr.println("<TD><font size='1'>" + name + "</font></TD>");
                pr.println("<TD><font size='1'>" + mktid + "</font></TD>");
                pr.println("<TD><font size='1'>" + itemno + "</font></TD>");
                pr.println("<TD><font size='1'>" + description + "</font></TD>");
                pr.println("</TR>");
            }
            close(rs);
            pr.println("</TABLE>");
        } finally {
            pr.close();
        }
        SendMail mailer = new SendMail();
        mailer.obtain(map);
        // With attachment mode on, the file is attached and the configured body is sent, or "See
        // link file" when there is none; otherwise the body is just the link to the written file.
        if (mailattach != null && "true".equalsIgnoreCase(mailattach)) {
            mailer.attachFile(file);
            mailer.send(mailer.getBody() == null ? "See link file" : mailer.getBody());
        } else {
            mailer.send(mailurl + "/" + filename);
        }
    }
    public String getMailSection()
    {
        return mailsection;
    }
    public static void main(String arg[])
    {
        try {
            // With no arguments only the usage text is printed.
            if (arg.length > 0)
            {
                MailMonitor monitor = new MailMonitor();
                Map prop = new HashMap();
                int isz = arg.length;
                for (int i = 0; i < isz; i++)
                {
                    String para = arg[i];
                    // Each option reads its value by looking one argument ahead, and a missing
                    // value leaves that setting as it was; the loop also visits the value itself,
                    // where it matches no option unless it spells one.
                    if (para.equalsIgnoreCase("-url")) {
                        if (arg.length > i + 1) monitor.setUrl(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-u")) {
                        if (arg.length > i + 1) monitor.setUser(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-p")) {
                        if (arg.length > i + 1) monitor.setPassword(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-d")) {
                        if (arg.length > i + 1) monitor.setDriver(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-ms")) {
                        if (arg.length > i + 1) monitor.setSection(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-cs")) {
                        if (arg.length > i + 1) monitor.setCenterSection(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-gs")) {
                        if (arg.length > i + 1) monitor.setGlobalSection(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-date")) {
                        if (arg.length > i + 1) monitor.setDate(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-pp")) {
                        if (arg.length > i + 1) 
                        {
                            String paramName = arg[i+1];
                            int idx = paramName.indexOf("=");
                            // The pair is split at the first '=': "a=b=c" stores a as key with
                            // value "b=c", and text with no '=' or a leading '=' is skipped.
                            if (idx > 0) {
                                String name = paramName.substring(0,idx);
                                String value = paramName.substring(idx+1);
                                prop.put(name,value);
                            }
                        }
                    } else if (para.equalsIgnoreCase("-s")) {
                        if (arg.length > i + 1) monitor.setMailSection(arg[i+1]);
                    } else if (para.equalsIgnoreCase("-thread")) {
                        // A bare -thread turns threading on; a following word that does not start
                        // with '-' is read as true or false instead.
                        monitor.setThreading(true);
                        if (arg.length > i + 1 && arg[i+1].charAt(0) != '-')
                        monitor.setThreading(Boolean.valueOf(arg[i+1]));
                    } else if (para.equals("-?")) {
                        usage();
                        System.exit(0);
                    }
                }
                Connection conn1 = null;
                Connection conn2 = null;
                Connection conn3 = null;
                // The main connection comes from the named section when one was set, otherwise
                // from the URL, user, password and driver given by flags.
                if (monitor.getSection() != null) conn1 = getNewConnection(monitor.getSection());
                else 
                conn1 = monitor.getPrivateConnection();
                if (monitor.getCenterSection() != null) 
                    conn2 = getNewConnection(monitor.getCenterSection());
                if (monitor.getGlobalSection() != null) 
                    conn3 = getNewConnection(monitor.getGlobalSection());
                // Only the main connection is required; the center and global connections stay
                // null when their sections are not set.
                if (conn1 != null) 
                {
                    Map transientVar = new HashMap();
                    monitor.setProperties(prop);
                    monitor.setConnection(conn1);
                    monitor.setCenterConnection(conn2);
                    monitor.setGlobalConnection(conn3);
                    try {
                        monitor.execute(transientVar);
                    } finally {
                        // Each close has its own try so that one failing close does not stop the
                        // others from closing.
                        try { if (conn1 != null) conn1.close(); }
                        catch (Exception ignore) {}
                        try { if (conn2 != null) conn2.close(); }
                        catch (Exception ignore) {}
                        try { if (conn3 != null) conn3.close(); }
                        catch (Exception ignore) {}
                    }
                } else Trace.info("Connection is undefined");
            } else usage();
        }
        catch (java.sql.SQLException ex) {
            ex.printStackTrace();
            System.out.println("ERROR CODE : " + ex.getErrorCode());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Passes a null transient map; this class's execute never reads the map.
     */
    public void run() {
        setError(false);
        try {
            execute(null);
        }
        catch (Exception ex) {
            setError(true);
            setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            ex.printStackTrace();
        }
    }
    public void setMailSection(String section)
    {
        mailsection = section;
    }
    /**
     * Prints the flags main accepts; -? prints this and exits.
     */
    public static void usage()
    {
        System.out.println("USAGE : " + MailMonitor.class);
        System.out.println("\t-url\turl to data base connection");
        System.out.println("\t-d\tdata base driver");
        System.out.println("\t-u\tuser id");
        System.out.println("\t-p\tpassword");
        System.out.println("\t-ms\tmain data base section (cdd database)");
        System.out.println("\t-cs\tcenter data base section (reference database)");
        System.out.println("\t-gs\tglobal data base section (kyc database)");
        System.out.println("\t-pp\tproperty (key=value)");
        System.out.println("\t-date\tdate in format yyyy-MM-dd");
        System.out.println("\t-thread\texecute in threading mode (true/false)");
        System.out.println("\t-s\tmail section");
    }
}
