/*
 * Base job that rebuilds one day's rows of a result table in one transaction. execute gets the
 * three connections, deletes the rows for getDate() from the table named by getTable when
 * isClearing is set, calls the insertCubic hook and then commits, or on any failure rolls back and
 * rethrows. Here getTable returns null and insertCubic does nothing, so a subclass has to supply
 * both. run is the thread entry and stores failures in the error flag instead of throwing.
 */
package com.fs.dev.risk.cube;

import com.fs.bean.misc.Trace;
import com.fs.dev.risk.CubeConcrete;
import com.fs.dev.risk.DataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CubicalMonitor extends CubeConcrete
{
    public CubicalMonitor()
    {
        super("CubicalMonitor");
    }
    public CubicalMonitor(String name)
    {
        super(name);
    }
    protected DataProvider getDataProvider(Connection connection,String section)
    {
        return DataProvider.getDataProvider(connection, section);
    }
    /**
     * A null provider passes silently; any other provider must have at least one of the five
     * database flags set, or an SQLException is thrown.
     */
    protected void verifyDataProvider(DataProvider provider) throws Exception
    {
        if (provider == null) return;
        if (!provider.mysql && !provider.informix && !provider.mssql && !provider.db2 && !provider.oracle)
            throw new SQLException("Statement provider do not support for data source");
    }
    public void delete(Connection privateConnection) throws Exception
    {
        delete(privateConnection,getTable());
    }
    public void delete(Connection privateConnection,String tablename) throws Exception
    {
        // A null connection or table name makes this a no-op, which is always the case through
        // delete(Connection) while getTable returns null.
        if (privateConnection == null) return;
        if (tablename == null) return;
        StringBuffer sql = new StringBuffer();
        sql.append("delete from ");
        sql.append(tablename);
        sql.append(" where seqdate=?");
        Trace.info(this,sql + " (" + getDate() + ")");
        PreparedStatement ps = privateConnection.prepareStatement(sql.toString());
        try
        {
            // Rows match only on seqdate equal to the job date, so a rerun for the same day
            // removes just that day's earlier output.
            ps.setDate(1, getDate());
            int rows = ps.executeUpdate();
            Trace.info(this,this.getClass().getName() + " delete effected " + rows + " records.");
        }
        finally
        {
            ps.close();
        }
    }
    public String getTable()
    {
        return null;
    }
    public void execute(Map transientVar) throws Exception
    {
        long st1 = System.currentTimeMillis();
        Connection conn = getConnection();
        Connection centerconn = getCenterConnection();
        Connection globalconn = getGlobalConnection();
        try {
            // Autocommit is set before the clearing step, so with autocommit off the delete and
            // the inserts commit or roll back together.
            conn.setAutoCommit(isAutoCommit());
            if (isClearing()) delete(conn);
            insertCubic(transientVar,conn,centerconn,globalconn);
            if (!isAutoCommit()) conn.commit();
            long st2 = System.currentTimeMillis();
            Trace.info(this," commit work '" + this.getClass().getName() + "' on " + getDate() + ". response time " + (st2-st1) + " msecs. " + conn);
            showTimer(st1,this.getClass().getName());
        }
        catch (Exception ex) {
            setError(true);
            setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            Trace.error(this,ex);
            long st2 = System.currentTimeMillis();
            Trace.info(this," rollback work '" + getName() + "' on " + getDate() + ". response time " + (st2-st1) + " msecs. " + conn);
            showTimer(st1,this.getClass().getName());
            // Any rollback failure is swallowed, so the caller sees the original exception rather
            // than the rollback error.
            try { if (!isAutoCommit() && conn != null) conn.rollback(); }
            catch (Exception ignore) {}
            ex.printStackTrace(System.err);
            if (ex instanceof java.sql.SQLException) System.err.println("ERROR CODE : " + ((java.sql.SQLException)ex).getErrorCode());
            throw ex;
        }
    }
    public void insertCubic(Map transientVar,
        Connection privateConnection,Connection centerConnection,Connection globalConnection) throws Exception {
    }
    /**
     * Resets the error flag, runs with an empty transient map and turns any exception into the
     * error flag and message.
     */
    public void run() {
        setError(false);
        try {
            execute(new HashMap());
        }
        catch (Exception ex) {
            setError(true);
            setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            ex.printStackTrace();
        }
    }
}
