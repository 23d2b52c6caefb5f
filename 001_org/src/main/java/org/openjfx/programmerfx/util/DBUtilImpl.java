/*
 * Instance-method contract with the same operations as DBUtil's static API: set a database path,
 * open and close a connection, run queries returning a ResultSet, run updates.
 */
package org.openjfx.programmerfx.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface DBUtilImpl {
    void setDatabasePath(String path);

    Connection dbConnect() throws SQLException, ClassNotFoundException;

    void dbDisconnect() throws SQLException;

    ResultSet dbExecuteQuery(String queryStmt) throws SQLException, ClassNotFoundException;

    ResultSet dbExecuteNativeQuery(String queryStmt) throws SQLException, ClassNotFoundException;

    ResultSet dbExecuteUpdate(String sqlStmt) throws SQLException, ClassNotFoundException;
}
