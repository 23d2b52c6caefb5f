/*
 * Loads, counts and deletes rows of the switches table through JDBC, and wraps one row as a JavaFX
 * model with observable properties for binding. Each static query opens a connection with
 * DBUtil.dbConnect and binds its single parameter to a prepared statement. In finally it closes
 * the statement and then calls DBUtil.dbDisconnect, so each call stands on its own. Both searches
 * share getFromResultSet, which maps one row. Failures are shown to the user in a MessageWindow
 * built from localized resource-bundle texts and are not thrown: searches return null, the count
 * returns 0 and the delete returns nothing.
 */
package org.openjfx.programmerfx.models;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchesModel {
    private static final Logger log = LoggerFactory.getLogger(SwitchesModel.class);

    private IntegerProperty central_id = new SimpleIntegerProperty();
    private IntegerProperty addr = new SimpleIntegerProperty();
    private IntegerProperty type = new SimpleIntegerProperty();
    private IntegerProperty switch_time = new SimpleIntegerProperty();
    private StringProperty name = new SimpleStringProperty();
    /**
     * Raw CONFIG column bytes, held as a plain array and not a property, so changes are not
     * observable; null until setConfig is called.
     */
    private byte config[] = null;

    /**
     * Returns the first switch whose addr column matches the given text, or null when no row
     * matches or any step fails; the caller cannot tell these two null cases apart. The address is
     * bound as a string parameter.
     */
    public static SwitchesModel searchSwitch(String addr) {
        String selectSQL = "SELECT * FROM switches WHERE addr = ?";

        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DBUtil.dbConnect();

            log.debug(String.format("Select statement: (%s)", selectSQL));

            pstmt = conn.prepareStatement(selectSQL);
            pstmt.setString(1, addr);

            resultSet = pstmt.executeQuery();

            // The row is mapped here, inside try, because the finally block closes the statement
            // right after, and closing a JDBC statement also closes its ResultSet; finally still
            // runs after this return.
            return getFromResultSet(resultSet);

        } catch (Exception e) {
            // Any failure, including one from dbConnect or prepareStatement, is shown in a dialog
            // with localized texts and the exception, then turned into a null result.
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);

            return null;
        } finally {
            try {
                // The nested try/finally makes dbDisconnect run even when closing the statement
                // throws; an SQLException from either is only printed, so it never replaces the
                // method's return value.
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects every switch of the central but maps only the first row returned, so further
     * switches on that central are not returned; null on no match or on error.
     */
    public static SwitchesModel searchSwitchesByCentral(String central_id) {
        String selectSQL = "SELECT * FROM switches WHERE central_id = ?";

        ResultSet resultSet = null;

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DBUtil.dbConnect();

            log.debug(String.format("Select statement: (%s)", selectSQL));

            pstmt = conn.prepareStatement(selectSQL);
            pstmt.setString(1, central_id);

            resultSet = pstmt.executeQuery();

            return getFromResultSet(resultSet);

        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);

            return null;
        } finally {

            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the number of switches on the central, or 0 when the query fails, so 0 also covers
     * errors. The loop keeps the last value read, and COUNT(*) yields one row, so count ends as
     * that row's value.
     */
    public static int countSwitchesByCentral(String central_id) {
        int count = 0;
        String updateStmt = "SELECT COUNT(*) FROM switches WHERE central_id = ?";
        PreparedStatement pstmt = null;

        try {
            // The connection from dbConnect is not kept in a local; it is released only through
            // DBUtil.dbDisconnect in finally.
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, central_id);
            ResultSet res = pstmt.executeQuery();
            while (res.next())
                count = res.getInt(1);
        } catch (java.lang.Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    /**
     * Removes every switch row of the central in one statement. Deleting zero rows is not an
     * error, and failures are shown, not thrown, so the caller gets no result either way.
     */
    public static void deleteSwitchesByCentralId(String central_id) {
        String updateStmt = "DELETE FROM switches WHERE central_id = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, central_id);
            pstmt.executeUpdate();
        } catch (java.lang.Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads only the next row. Returns null on an empty result, and an SQLException from next()
     * goes to the caller's catch. A failure while reading columns is shown and returns null.
     */
    private static SwitchesModel getFromResultSet(ResultSet rs) throws SQLException {
        SwitchesModel item = null;

        if (rs.next()) {
            try {
                item = new SwitchesModel();
                item.setCentralId(rs.getInt("CENTRAL_ID"));
                item.setName(rs.getString("NAME"));
                item.setAddr(rs.getInt("ADDR"));
                item.setType(rs.getInt("TYPE"));
                item.setSwitchTime(rs.getInt("SWITCH_TIME"));
                // getBytes gives null for a SQL NULL, and that null is stored as is.
                item.setConfig(rs.getBytes("CONFIG"));
            } catch (Exception e) {
                // Drops the partly filled model so a caller never gets a row with only some
                // columns set.
                item = null;
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                        ResourceBundleUtil.getString("ExceptionText"),
                        ResourceBundleUtil.getString("ExceptionInfoText"), e);
            }
        }

        return item;
    }

    public int getCentralId() {
        return this.central_id.get();
    }

    public void setCentralId(Integer central_id) {
        this.central_id.set(central_id);
    }

    public IntegerProperty centralIdProperty() {
        return this.central_id;
    }

    public String getName() {
        return this.name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return this.name;
    }

    public int getAddr() {
        return this.addr.get();
    }

    public void setAddr(Integer addr) {
        this.addr.set(addr);
    }

    public IntegerProperty addrProperty() {
        return this.addr;
    }

    public int getType() {
        return this.type.get();
    }

    public void setType(Integer type) {
        this.type.set(type);
    }

    public IntegerProperty typeProperty() {
        return this.type;
    }

    public int getSwitchTime() {
        return this.switch_time.get();
    }

    public void setSwitchTime(Integer time) {
        this.switch_time.set(time);
    }

    public IntegerProperty switchtimeProperty() {
        return this.switch_time;
    }

    /**
     * Returns the stored array itself, not a copy, so writes by the caller change this model's
     * config.
     */
    public byte[] getConfig() {
        return this.config;
    }

    public void setConfig(byte[] config) {
        this.config = config;
    }
}
