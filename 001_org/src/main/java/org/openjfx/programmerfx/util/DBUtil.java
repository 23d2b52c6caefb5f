package org.openjfx.programmerfx.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper sharing one SQLite connection field; each call reconnects, and the query and
 * update methods disconnect afterwards.
 */
public class DBUtil {
    private static final Logger log = LoggerFactory.getLogger(DBUtil.class);
    private static final String JDBC_DRIVER = "org.sqlite.JDBC";
    private static String connStr;
    /**
     * Must be set before dbConnect; with null the URL becomes jdbc:sqlite:null.
     */
    private static String DATABASE_PATH;

    private static Connection conn = null;

    public static String getDatabasePath() {
        return  DATABASE_PATH;
    }

    public static void setDatabasePath(String path) {
        DATABASE_PATH = path;
    }

    /**
     * Returns null if the driver class cannot be loaded; if opening fails the error is logged
     * and rethrown.
     */
    public static Connection dbConnect() throws SQLException, ClassNotFoundException {
        connStr = String.format("jdbc:sqlite:%s",DATABASE_PATH);
        try {
            // Loading the class registers the SQLite driver with DriverManager.
            Class.forName(JDBC_DRIVER);
        }
        catch (ClassNotFoundException e) {
            log.error(String.format("Where is your JDBC Driver? Error (%s)",e.getMessage()));
            return null;
        }
        log.debug("JDBC Driver Registered!");

        //Establish the database connection
        try {
            conn = DriverManager.getConnection(connStr);
        }
        catch (SQLException e) {
            log.error(String.format("Unable to open database (%s). Error (%s)",DATABASE_PATH.toString(), e.getMessage()));
            throw e;
        }
        return conn;

    }

    //Disconnect from database
    public static void dbDisconnect() throws SQLException {
        try {
            // Tolerates no connection and an already closed one; close errors are only logged.
            if (conn != null && !conn.isClosed())
                conn.close();
        }
        catch (Exception e) {
            log.error(String.format("Unable to close database (%s). Error (%s)", DATABASE_PATH.toString(), e.getMessage()));
        }
    }

    /**
     * Returns a disconnected CachedRowSet, or null after logging if the query fails.
     */
    public static ResultSet dbExecuteQuery(String queryStmt) throws SQLException, ClassNotFoundException {
        //Declare statement, resultSet and CachedResultSet as null
        Statement stmt = null;
        ResultSet resultSet = null;
        CachedRowSet cRS = null;
        try {
            //Connect to DB (Internally way)
            dbConnect();
            log.debug(String.format("Select statement: (%s)",queryStmt));
            //Create statement
            stmt = conn.createStatement();
            //Execute select (query) operation
            resultSet = stmt.executeQuery(queryStmt);
            //CachedRowSet keeps the rows available after the connection is closed
            cRS = RowSetProvider.newFactory().createCachedRowSet();
            // Copies every row into memory before the finally block closes the result set and
            // connection.
            cRS.populate(resultSet);
        }
        catch (SQLException e) {
            log.error(String.format("Problem occurred at executeQuery operation (%s). Error (%s)", queryStmt, e.getMessage()));
            // finally still runs, so resources are closed before null is returned.
            return null;
        } finally {
            if (resultSet != null) {
                //Close resultSet
                resultSet.close();
            }
            if (stmt != null) {
                //Close Statement
                stmt.close();
            }
            //Close connection
            dbDisconnect();
        }
        //Return CachedRowSet
        return cRS;
    }

    /**
     * Nothing is closed here; the caller must close the returned ResultSet and call dbDisconnect.
     * Returns null on failure.
     */
    public static ResultSet dbExecuteNativeQuery(String queryStmt) throws SQLException, ClassNotFoundException {
        //Declare statement and resultSet as null
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            //Connect to DB (Internally way)
            dbConnect();
            log.debug(String.format("Select statement: (%s)",queryStmt));
            //Create statement
            stmt = conn.createStatement();
            //Execute select (query) operation
            resultSet = stmt.executeQuery(queryStmt);
            //The result set is returned open, so the connection stays open
            return resultSet;
        }
        catch (SQLException e) {
            log.error(String.format("Problem occurred at executeQuery operation (%s). Error (%s)", queryStmt, e.getMessage()));
            return null;
        }
    }
    //DML (INSERT) operation
    public static ResultSet dbExecuteUpdate(String sqlStmt) throws SQLException, ClassNotFoundException {
        //Declare statement, resultSet and CachedResultSet as null
        Statement stmt = null;
        ResultSet resultSet = null;
        CachedRowSet cRS = null;
        try {
            //Connect to DB (Internally way)
            dbConnect();
            stmt = conn.createStatement();

            //Run executeUpdate operation with given sql statement
            stmt.executeUpdate(sqlStmt);
            try {
                // Generated keys are optional; any failure here is ignored and leaves cRS null.
                resultSet = stmt.getGeneratedKeys();
                cRS = RowSetProvider.newFactory().createCachedRowSet();
                cRS.populate(resultSet);
            }
            catch (Exception e) {
            }
        }
        catch (SQLException e) {
            log.error(String.format("Problem occurred at executeUpdate operation (%s). Error (%s)",sqlStmt, e.getMessage()));
            // Unlike the query methods, update failures are rethrown after logging.
            throw e;
        } finally {
            if (stmt != null) {
                //Close statement
                stmt.close();
            }
            //Close connection
            dbDisconnect();
        }
        //Return CachedRowSet
        return cRS;
    }
}
