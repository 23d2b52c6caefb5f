/*
 * Reads network settings from the wifi table and holds one row as JavaFX string and integer
 * properties. searchWifi looks up one row by SSID through a prepared statement on a connection
 * from DBUtil.dbConnect and maps it with getFromResultSet. It then closes the statement and
 * disconnects. searchSSIDs lists every SSID through DBUtil.dbExecuteQuery. Failures here are only
 * logged and reach the caller as null, with no dialog shown.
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.openjfx.programmerfx.util.DBUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiFiModel {
    private static final Logger log = LoggerFactory.getLogger(WiFiModel.class);

    private StringProperty ssid = new SimpleStringProperty();
    private StringProperty pwd = new SimpleStringProperty();
    private StringProperty ip = new SimpleStringProperty();
    private StringProperty netmask = new SimpleStringProperty();
    private StringProperty gateway = new SimpleStringProperty();
    private IntegerProperty dhcp = new SimpleIntegerProperty();

    /**
     * Returns the settings for the given SSID, or null when no row matches or any step fails;
     * errors are logged with the SSID and the exception message.
     */
    public static WiFiModel searchWifi(String ssid) {
        String selectStmt = "SELECT * FROM wifi WHERE ssid = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            // Get Data from Database
            conn = DBUtil.dbConnect();
            pstmt = conn.prepareStatement(selectStmt);
            pstmt.setString(1, ssid);
            ResultSet rsEmp = pstmt.executeQuery();

            // Mapped inside try so the row is read before finally closes the statement. If several
            // rows share the SSID, only the first one returned is used.
            WiFiModel wifi = getFromResultSet(rsEmp);

            return wifi;

        } catch (Exception e) {
            log.error(String.format("While searching wifi table with (%s), an error occurred: (%s)", ssid, e.getMessage()));
            return null;
        } finally {
            // dbDisconnect runs even when closing the statement throws; an SQLException from
            // either is printed and not passed on.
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
     * Returns every SSID in the order the database yields them, as an observable list. The list is
     * empty when the table has no rows, and the method returns null on any failure.
     */
    public static ObservableList<String> searchSSIDs() {
        String selectStmt = "SELECT ssid FROM wifi";
        try {
            // The query takes no parameter, so it goes through the plain-string query helper
            // instead of a prepared statement.
            ResultSet rs = DBUtil.dbExecuteQuery(selectStmt);

            ObservableList<String> ssidList = FXCollections.observableArrayList();

            while (rs.next()) {
                ssidList.add(rs.getString("SSID"));
            }

            return ssidList;

        } catch (Exception e) {
            log.error(String.format("SQL select operation has been failed with eoor (%s)", e.getMessage()));
            return null;
        }
    }

    /**
     * Maps only the next row and returns null for an empty result. An SQLException while reading
     * goes to searchWifi's catch and becomes null there.
     */
    private static WiFiModel getFromResultSet(ResultSet rs) throws SQLException {
        WiFiModel item = null;

        if (rs.next()) {
            item = new WiFiModel();
            item.setSSID(rs.getString("SSID"));
            item.setPwd(rs.getString("PWD"));
            item.setIp(rs.getString("IP"));
            item.setNetmask(rs.getString("NETMASK"));
            item.setGateway(rs.getString("GATEWAY"));
            // getInt returns 0 for a SQL NULL, so a missing DHCP value reads the same as 0.
            item.setDhcp(rs.getInt("DHCP"));
        }

        return item;
    }

    public String getSSID() {
        return this.ssid.get();
    }

    public void setSSID(String ssid) {
        this.ssid.set(ssid);
    }

    public StringProperty ssidProperty() {
        return this.ssid;
    }

    public String getPwd() {
        return this.pwd.get();
    }

    public void setPwd(String pwd) {
        this.pwd.set(pwd);
    }

    public StringProperty pwdProperty() {
        return this.pwd;
    }

    public String getIp() {
        return this.ip.get();
    }

    public void setIp(String ip) {
        this.ip.set(ip);
    }

    public StringProperty ipProperty() {
        return this.ip;
    }

    public String getNetmask() {
        return this.netmask.get();
    }

    public void setNetmask(String netmask) {
        this.netmask.set(netmask);
    }

    public StringProperty netmaskProperty() {
        return this.netmask;
    }

    public String getGateway() {
        return this.gateway.get();
    }

    public void setGateway(String gateway) {
        this.gateway.set(gateway);
    }

    public StringProperty gatewayProperty() {
        return this.gateway;
    }

    public int getDhcp() {
        return this.dhcp.get();
    }

    public void setDhcp(Integer dhcp) {
        this.dhcp.set(dhcp);
    }

    public IntegerProperty dhcpProperty() {
        return this.dhcp;
    }

}
