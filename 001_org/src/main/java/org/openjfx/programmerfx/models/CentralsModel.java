/*
 * Holds one row of the centrals table as JavaFX properties, plus static methods that build SQL
 * strings and run them through DBUtil. Reading goes through searchCentral and then
 * getFromResultSet, which maps the first row and runs a second query to fill loks. Inserts and
 * updates format values straight into the statement: text goes through escape, and ids through
 * Long.parseLong. Most failures are logged and turned into null or 0; a failed loks count shows a
 * dialog instead.
 */
package org.openjfx.programmerfx.models;

import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralsModel {
    private static final Logger log = LoggerFactory.getLogger(CentralsModel.class);

    private IntegerProperty id =  new SimpleIntegerProperty();
    /**
     * getFromResultSet never fills this, so it keeps 0 on loaded centrals.
     */
    private IntegerProperty central_id =  new SimpleIntegerProperty();
    private StringProperty ssid = new SimpleStringProperty();
    private StringProperty name = new SimpleStringProperty();
    private StringProperty ip = new SimpleStringProperty();
    private IntegerProperty port = new SimpleIntegerProperty();
    private IntegerProperty protocol = new SimpleIntegerProperty();
    private IntegerProperty tachometer = new SimpleIntegerProperty();
    private IntegerProperty active = new SimpleIntegerProperty();
    private IntegerProperty loks = new SimpleIntegerProperty();
    /**
     * Mirrors active == 1, but only setActive keeps the two in sync. Writing through
     * activeProperty leaves it stale.
     */
    private BooleanProperty bool = new SimpleBooleanProperty(false);

	public CentralsModel() {
    }

    /**
     * Returns null when no row matches or on any error, including a non-numeric id. Example: "7"
     * yields "SELECT * FROM centrals WHERE id = 7".
     */
    public static CentralsModel searchCentral(String id) {
        try {
            String selectStmt = "SELECT * FROM centrals WHERE id = " + Long.parseLong(id);
            ResultSet rsEmp = DBUtil.dbExecuteQuery(selectStmt);
            CentralsModel central = getFromResultSet(rsEmp);
            return central;
        } catch (Exception e) {
            log.error(String.format("While searching centrals table with (%s), an error occurred: (%s)", id, e.getMessage()));
            return null;
        }
    }

    /**
     * COUNT(*) yields one row, so the loop reads it once. On failure, the user sees an exception
     * dialog and 0 is returned, even when this is called while loading a central.
     */
    public static int countLoksByCentral(String central_id) {
        int count = 0;
        try {
            String updateStmt = "SELECT COUNT(*) FROM loks WHERE central_id = " + Long.parseLong(central_id);
            ResultSet res = DBUtil.dbExecuteQuery(updateStmt);
            while (res.next()) {
                count = res.getInt(1);
            }
        } catch (Exception e) {
            new MessageWindow().showException(
                    ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"),
                    e);
        }
        return count;
    }

    public static void deleteCentralWithId(String id) {
        try {
            String updateStmt = "DELETE FROM centrals WHERE id = " + Long.parseLong(id);
            DBUtil.dbExecuteUpdate(updateStmt);
        } catch (Exception e) {
            log.error(String.format("Error occurred while DELETE Operation: (%s)", e.getMessage()));
        }
    }

    /**
     * Returns the first column of the first row that dbExecuteUpdate hands back, or 0 if the
     * statement fails or that result is null or empty. A null active throws NullPointerException
     * to the caller, because the format step runs outside the try.
     */
    public static int insertCentral(String ssid, String name, String ip, int port, int protocol, int tachometer, Boolean active) {
        int id = 0;
        ResultSet rs = null;
        // Example: name "O'Neil" and active true give ('O''Neil', ..., 1). The SQLite-style "OR
        // IGNORE" skips a row that would break a constraint instead of failing.
        String insertStmt = String.format("INSERT OR IGNORE INTO centrals (name, ssid, ip, port, protocol, tachometer, active) VALUES ('%s', '%s', '%s', %d, %d, %d, %d)",
                escape(name), escape(ssid), escape(ip), port, protocol, tachometer, active ? 1 : 0);

        try {
            rs = DBUtil.dbExecuteUpdate(insertStmt);
        } catch (Exception e) {
            log.error(String.format("Error occurred while INSERT Operation: (%s)", e.getMessage()));
        }

        // Kept separate so that reading the id and closing the result set happen even after a
        // failed insert was only logged.
        try {
            if (rs != null) {
                if (rs.next()) id = rs.getInt(1);
                rs.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return id;
    }

    /**
     * Here formatting is inside the try, so a null active or a non-numeric id is only logged and
     * no row changes.
     */
    public static void updateCentral(String id, String ssid, String name, String ip, int port, int protocol, int tachometer, Boolean active) {
        try {
            String updateStmt = String.format("UPDATE centrals SET name = '%s', ssid = '%s', ip = '%s', port = %d, protocol = %d, tachometer = %d, active = %d WHERE id = %d",
                    escape(name), escape(ssid), escape(ip), port, protocol, tachometer, active ? 1 : 0, Long.parseLong(id));
            DBUtil.dbExecuteUpdate(updateStmt);
        } catch (Exception e) {
            log.error(String.format("Error occurred while UPDATE Operation: (%s)", e.getMessage()));
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value) {
        // Null passes through, and String.format then writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads only the first row, by upper-case column label. It goes through setActive so that bool
     * matches active.
     */
    private static CentralsModel getFromResultSet(ResultSet rs) throws SQLException {
        CentralsModel item = null;
        if (rs.next()) {
            item = new CentralsModel();
            item.setId(rs.getInt("ID"));
            item.setSSID(rs.getString("SSID"));
            item.setName(rs.getString("NAME"));
            item.setIp(rs.getString("IP"));
            item.setPort(rs.getInt("PORT"));
            item.setProtocol(rs.getInt("PROTOCOL"));
            item.setTachometer(rs.getInt("TACHOMETER"));
            item.setActive(rs.getInt("ACTIVE"));
            item.setLoks(countLoksByCentral(String.valueOf(item.getId())));
        }
        return item;
    }

    public int getId() {
        return id.get();
    }

    public void setId(Integer id) {
        this.id.set(id);
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public int getCentralId() {
        return central_id.get();
    }

    public void setCentralId(Integer central_id) {
        this.central_id.set(central_id);
    }

    public IntegerProperty centralIdProperty() {
        return central_id;
    }


    public String getSSID() {
        return ssid.get();
    }

    public void setSSID(String ssid) {
        this.ssid.set(ssid);
    }

    public StringProperty ssidProperty() {
        return ssid;
    }


    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }


    public String getIp() {
        return ip.get();
    }

    public void setIp(String ip) {
        this.ip.set(ip);
    }

    public StringProperty ipProperty() {
        return ip;
    }


    public int getPort() {
        return port.get();
    }

    public void setPort(Integer port) {
        this.port.set(port);
    }

    public IntegerProperty portProperty() {
        return port;
    }


    public int getProtocol() {
        return protocol.get();
    }

    public void setProtocol(Integer protocol) {
        this.protocol.set(protocol);
    }

    public IntegerProperty protocolProperty() {
        return protocol;
    }


    public int getTachometer() {
        return tachometer.get();
    }

    public void setTachometer(Integer tachometer) {
        this.tachometer.set(tachometer);
    }

    public IntegerProperty tachometerProperty() {
        return tachometer;
    }


    public int getActive() {
        return active.get();
    }

    /**
     * Only exactly 1 counts as active: 0 or 2 both set bool to false. A null argument throws on
     * unboxing.
     */
    public void setActive(Integer active) {
        this.active.set(active);
        this.bool.set(active == 1);
    }

    public IntegerProperty activeProperty() {
        return active;
    }


    public int getLoks() {
        return loks.get();
    }


    public void setLoks(Integer loks) {
        this.loks.set(loks);
    }

    public IntegerProperty loksProperty() {
        return loks;
    }

    /**
     * Prints the comparison on every call. It returns bool, which can differ from active if
     * activeProperty was written directly.
     */
    public boolean isBool() {
        System.out.println(active.get() == 1);
        return bool.get();
    }

    public BooleanProperty boolProperty() {
        return bool;
    }
}
