/*
 * Static JDBC shortcuts that run SQL on a connection and close the statement they create, except
 * executeQuery, which leaves that to its result set; plus Date and Timestamp conversions.
 */
package com.eltetra.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class SQLUtils {

    public static void execute(Connection conn, String sql) throws SQLException{
        Statement stmt = conn.createStatement();
        stmt.execute(sql);
        stmt.close();
    }
    
    /**
     * Closes ps afterwards, so a prepared statement cannot be reused after this call.
     */
    public static void execute(Connection conn, PreparedStatement ps) throws Exception{
        ps.executeUpdate();
        ps.close();
    }
    
    public static boolean exists(Connection conn, String sql) throws SQLException{
        Statement stmt = conn.createStatement();
        ResultSet results = stmt.executeQuery(sql);
        // Read before closing, because closing the statement closes its result set; true means at
        // least one row.
        boolean hasNext = results.next();
        stmt.close();
        return hasNext;
    }
    /**
     * The caller must close the returned set; that also closes the statement.
     */
    public static ResultSet executeQuery(Connection conn, String sql) throws SQLException{
        Statement stmt = conn.createStatement();
        ResultSet results = stmt.executeQuery(sql);
        // Closing the statement now would close the returned result set
        stmt.closeOnCompletion();
        return results;
    }
    public static Timestamp getNow(){
        Date date= new Date();
        return new Timestamp(date.getTime());
    }
    public static Date convertToDate(Timestamp ts){
        return new Date(ts.getTime());
    }
    public static Timestamp convertToTimestamp(Date d){
        return new Timestamp(d.getTime());
    }
}
