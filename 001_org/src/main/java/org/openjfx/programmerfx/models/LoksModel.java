/*
 * Maps rows of the loks table to objects built from JavaFX properties and back, through static
 * JDBC methods. Each method opens a connection with DBUtil.dbConnect and runs one prepared
 * statement; in a finally block it closes the statement and then calls DBUtil.dbDisconnect.
 * Lookups build an instance from the first matching row through one of two readers. The short
 * reader fills only the basic columns; the full one also copies the byte arrays, derives the
 * function-key text and counts the rows on the same central. Insert and update write the same
 * fourteen columns in the same order, and failures are shown in a MessageWindow, then returned as
 * null, false or 0.
 */
package org.openjfx.programmerfx.models;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.wizardfx.step.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoksModel implements Model {

    private static final Logger log = LoggerFactory.getLogger(LoksModel.class);
    private IntegerProperty id = new SimpleIntegerProperty();
    private IntegerProperty central_id = new SimpleIntegerProperty();
    private StringProperty name = new SimpleStringProperty();
    private IntegerProperty address = new SimpleIntegerProperty();
    private StringProperty decoder = new SimpleStringProperty();
    private IntegerProperty uid = new SimpleIntegerProperty();
    private IntegerProperty loktype = new SimpleIntegerProperty();
    private IntegerProperty tachometer = new SimpleIntegerProperty();
    private IntegerProperty throttle_mode = new SimpleIntegerProperty();
    private IntegerProperty drive_mode = new SimpleIntegerProperty();
    private DoubleProperty maximum;
    private StringProperty picture;
    /**
     * Derived text such as "F5 F3 ", built from fkeys by setFunktionskeys; it has no column of its
     * own and no statement writes it back.
     */
    private StringProperty functionkeys;
    /**
     * Kept only in memory: none of the SQL statements in this class reads or writes it.
     */
    private StringProperty action;
    /**
     * Raw FKEYS column bytes, held by reference, so getFkeys hands out this same array and
     * changing it alters what insertLok or updateLok will store.
     */
    private byte[] fkeys;
    private byte[] slavess;
    /**
     * Raw CVS column bytes, stored and returned as the same array reference, like fkeys.
     */
    private byte[] cvs;
    /**
     * Count of rows in loks that share this row's central_id, filled by getFromResultSet2 rather
     * than read from a column.
     */
    private IntegerProperty loks;

    /**
     * The byte arrays start null, so a fresh instance passes nulls to setBytes until they are set,
     * and setFunktionskeys does nothing until fkeys is set.
     */
    public LoksModel() {
        tachometer = new SimpleIntegerProperty();
        maximum = new SimpleDoubleProperty();
        picture = new SimpleStringProperty();
        functionkeys = new SimpleStringProperty();
        action = new SimpleStringProperty();
        fkeys = null;
        slavess = null;
        cvs = null;
        loks = new SimpleIntegerProperty();
    }

    /**
     * Looks up one row by id but fills it through getFromResultSet, so uid, loktype, the two
     * modes, the byte arrays, functionkeys and loks keep their defaults. It returns null when no
     * row matches or when any exception is caught and shown.
     */
    public static LoksModel searchLokOld(String id) {
        String selectStmt = "SELECT * FROM loks WHERE id = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(selectStmt);
            pstmt.setString(1, id);
            ResultSet rsEmp = pstmt.executeQuery();
            LoksModel lok = getFromResultSet(rsEmp);
            return lok;
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return null;
        } finally {
            // The inner finally makes dbDisconnect run even if closing the statement throws. A
            // SQLException from either call is only printed, so it never replaces the value the
            // method returns.
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Full lookup by id: the first matching row goes through getFromResultSet2, so the result also
     * carries the byte arrays, the derived function-key text and the count for its central. It
     * returns null when no row matches or after any caught exception.
     */
    public static LoksModel searchLok(String id) {
        String selectSQL = "SELECT * FROM loks WHERE id = ?";
        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DBUtil.dbConnect();
            /************** for debug purpose only *****************/
            log.debug(String.format("Select statement: (%s)", selectSQL));
            pstmt = conn.prepareStatement(selectSQL);
            pstmt.setString(1, id);
            resultSet = pstmt.executeQuery();
            // Returning from inside try still runs the finally block, so the statement is closed
            // and dbDisconnect called only after getFromResultSet2 has finished reading the row.
            return getFromResultSet2(resultSet);
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return null;
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Finds a row whose address and central_id both match; if several match, only the one the
     * database returns first is used, and null comes back when none match.
     */
    public static LoksModel searchLokbyCentral(String address, String central_id) {
        String selectSQL = "SELECT * FROM loks WHERE address = ? AND central_id = ?";
        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DBUtil.dbConnect();
            /************** for debug purpose only *****************/
            log.debug(String.format("Select statement: (%s)", selectSQL));
            pstmt = conn.prepareStatement(selectSQL);
            pstmt.setString(1, address);
            pstmt.setString(2, central_id);
            resultSet = pstmt.executeQuery();
            return getFromResultSet2(resultSet);
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return null;
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reassigns the row with this id to another central. Nothing is returned, so the caller cannot
     * tell an id that matched no row from a failure already shown in the message window.
     */
    public static void moveLok2CentralWithId(String id, String central_id) {
        String updateStmt = "UPDATE loks SET central_id = ? WHERE ID = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, central_id);
            pstmt.setString(2, id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts a new row from lok's fields; id, action, functionkeys and loks are not written.
     * Returns true when the driver reports at least one affected row, and false on zero rows or on
     * any caught exception, including one from a null lok.
     */
    public static boolean insertLok(LoksModel lok) {
        String insertSQL = "INSERT INTO loks (central_id, name, address, decoder, tachometer, maximum, picture, loktype, throttle_mode, drive_mode, fkeys, slaves, cvs, uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DBUtil.dbConnect();
            /************** for debug purpose only *****************/
            log.debug(String.format("Insert statement: (%s)", insertSQL));
            pstmt = conn.prepareStatement(insertSQL);
            // Placeholder indexes 1 to 14 follow the column order in insertSQL, so adding or
            // moving a column means renumbering every set call after it.
            pstmt.setInt(1, lok.getCentralId());
            pstmt.setString(2, lok.getName());
            pstmt.setInt(3, lok.getAddress());
            pstmt.setString(4, lok.getDecoder());
            pstmt.setInt(5, lok.getTachometer());
            pstmt.setDouble(6, lok.getMaximum());
            pstmt.setString(7, lok.getPicture());
            pstmt.setInt(8, lok.getLoktype());
            pstmt.setInt(9, lok.getThrottleMode());
            pstmt.setInt(10, lok.getDriveMode());
            pstmt.setBytes(11, lok.getFkeys());
            pstmt.setBytes(12, lok.getSlaves());
            pstmt.setBytes(13, lok.getCvs());
            pstmt.setInt(14, lok.getUid());
            // executeUpdate returns the affected row count, so a normal single-row insert gives 1
            // and therefore true.
            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return false;
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Duplicates the row with copy_id under central_id. The source is loaded with searchLok, which
     * opens and closes its own connection before this method opens a second one for the insert.
     */
    public static boolean copyLokWithId(String copy_id, String central_id) {
        LoksModel lok = searchLok(copy_id);
        // searchLok yields null both for a missing row and after an error it has already shown, so
        // both cases end here with a log entry and false.
        if (lok == null) {
            log.error(String.format("Unable to find source (%s)", copy_id));
            return false;
        }
        String insertSQL = "INSERT INTO loks (central_id, name, address, decoder, tachometer, maximum, picture, loktype, throttle_mode, drive_mode, fkeys, slaves, cvs, uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DBUtil.dbConnect();
            /************** for debug purpose only *****************/
            log.debug(String.format("Insert statement: (%s)", insertSQL));
            pstmt = conn.prepareStatement(insertSQL);
            // central_id must parse as an int. "3" binds 3, while text such as "x" or a null
            // throws NumberFormatException, which the catch below turns into a message and false.
            // All other columns come from the source row, so the copy differs only in id and
            // central_id.
            pstmt.setInt(1, Integer.valueOf(central_id));
            pstmt.setString(2, lok.getName());
            pstmt.setInt(3, lok.getAddress());
            pstmt.setString(4, lok.getDecoder());
            pstmt.setInt(5, lok.getTachometer());
            pstmt.setDouble(6, lok.getMaximum());
            pstmt.setString(7, lok.getPicture());
            pstmt.setInt(8, lok.getLoktype());
            pstmt.setInt(9, lok.getThrottleMode());
            pstmt.setInt(10, lok.getDriveMode());
            pstmt.setBytes(11, lok.getFkeys());
            pstmt.setBytes(12, lok.getSlaves());
            pstmt.setBytes(13, lok.getCvs());
            pstmt.setInt(14, lok.getUid());
            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return false;
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Returns the number of rows for central_id. COUNT(*) yields a single row, so the loop body
     * runs once. count stays 0 if an exception is caught, which makes an error look the same as an
     * empty central.
     */
    public static int countLoksByCentral(String central_id) {
        int count = 0;
        String updateStmt = "SELECT COUNT(*) FROM loks WHERE central_id = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, central_id);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                count = res.getInt(1);
            }
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Deletes the rows with this id; as with the other void methods here, no row count or error
     * flag reaches the caller.
     */
    public static void deleteLokById(String id) {
        String updateStmt = "DELETE FROM loks WHERE id = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes every row that belongs to central_id, and returns no count of deleted rows.
     */
    public static void deleteLoksByCentralId(String central_id) {
        String updateStmt = "DELETE FROM loks WHERE central_id = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = DBUtil.dbConnect().prepareStatement(updateStmt);
            pstmt.setString(1, central_id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overwrites all fourteen data columns of the row whose id equals lok.getId(). Returns false
     * when no row has that id or when an exception was caught and shown.
     */
    public static boolean updateLok(LoksModel lok) {
        String picture = null;
        if (lok.getPicture() != null) {
            picture = "'" + lok.picture.getValue() + "'";
        }
        String updateSQL = "UPDATE loks SET central_id = ?, name = ?, address = ?, decoder = ?, tachometer = ?, maximum = ?, picture = ?, loktype = ?, throttle_mode = ?, drive_mode = ?, fkeys = ?, slaves = ?, cvs = ?, uid = ? WHERE id = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = DBUtil.dbConnect();
            /************** for debug purpose only *****************/
            log.debug(String.format("Update statement: (%s)", updateSQL));
            pstmt = conn.prepareStatement(updateSQL);
            pstmt.setInt(1, lok.getCentralId());
            pstmt.setString(2, lok.getName());
            pstmt.setInt(3, lok.getAddress());
            pstmt.setString(4, lok.getDecoder());
            pstmt.setInt(5, lok.getTachometer());
            pstmt.setDouble(6, lok.getMaximum());
            pstmt.setString(7, lok.getPicture());
            pstmt.setInt(8, lok.getLoktype());
            pstmt.setInt(9, lok.getThrottleMode());
            pstmt.setInt(10, lok.getDriveMode());
            pstmt.setBytes(11, lok.getFkeys());
            pstmt.setBytes(12, lok.getSlaves());
            pstmt.setBytes(13, lok.getCvs());
            pstmt.setInt(14, lok.getUid());
            // id goes last because it fills the WHERE placeholder that follows the fourteen SET
            // values.
            pstmt.setInt(15, lok.getId());
            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return false;
        } finally {
            try {
                try {
                    if (pstmt != null)
                        pstmt.close();
                } finally {
                    DBUtil.dbDisconnect();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Advances the cursor once, so only the first row is used and an empty result gives null. Only
     * ID through PICTURE are copied. If a column read fails, the error is shown and the partly
     * filled item is still returned instead of null.
     */
    private static LoksModel getFromResultSet(ResultSet rs) throws SQLException {
        LoksModel item = null;
        if (rs.next()) {
            try {
                item = new LoksModel();
                item.setId(rs.getInt("ID"));
                item.setCentralId(rs.getInt("CENTRAL_ID"));
                item.setName(rs.getString("NAME"));
                item.setAddress(rs.getInt("ADDRESS"));
                item.setDecoder(rs.getString("DECODER"));
                item.setTachometer(rs.getInt("TACHOMETER"));
                item.setMaximum(rs.getDouble("MAXIMUM"));
                item.setPicture(rs.getString("PICTURE"));
            } catch (Exception e) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText") , ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            }
        }
        return item;
    }

    /**
     * Reads the first row like getFromResultSet but copies every column and then fills the derived
     * values. On a failed read, the error is shown and the partly filled item is returned.
     */
    private static LoksModel getFromResultSet2(ResultSet rs) throws SQLException {
        LoksModel item = null;
        if (rs.next()) {
            try {
                item = new LoksModel();
                item.setId(rs.getInt("ID"));
                item.setCentralId(rs.getInt("CENTRAL_ID"));
                item.setName(rs.getString("NAME"));
                item.setAddress(rs.getInt("ADDRESS"));
                item.setDecoder(rs.getString("DECODER"));
                item.setUid(rs.getInt("UID"));
                item.setLoktype(rs.getInt("LOKTYPE"));
                item.setTachometer(rs.getInt("TACHOMETER"));
                item.setThrottleMode(rs.getInt("THROTTLE_MODE"));
                item.setDriveMode(rs.getInt("DRIVE_MODE"));
                item.setMaximum(rs.getDouble("MAXIMUM"));
                item.setPicture(rs.getString("PICTURE"));
                item.setFkeys(rs.getBytes("FKEYS"));
                item.setSlaves(rs.getBytes("SLAVES"));
                item.setCvs(rs.getBytes("CVS"));
                // Must come after setFkeys, because the function-key text is computed from the
                // bytes just read; with a null FKEYS column the text is left unset.
                item.setFunktionskeys();
                // Runs a separate COUNT query through countLoksByCentral. For example, central_id
                // 4 is passed as the string "4", and loks receives the number of rows on central
                // 4.
                item.setLoks(countLoksByCentral(String.valueOf(item.getCentralId())));
            } catch (Exception e) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText") , ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            }
        }
        return item;
    }

    public int getId() {
        return id.get();
    }

    /**
     * The setters take Integer and unbox it into the property, so passing null throws
     * NullPointerException.
     */
    public void setId(Integer id) {
        this.id.set(id);
    }

    /**
     * Returns the live property object, so bindings made on it see every later setId call.
     */
    public IntegerProperty idProperty() {
        return id;
    }

    public int getCentralId() {
        return central_id.get();
    }

    public void setCentralId(Integer central_id) {
        this.central_id.set(central_id);
    }

    public IntegerProperty central_idProperty() {
        return central_id;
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

    public int getAddress() {
        return address.get();
    }

    public void setAddress(Integer address) {
        this.address.set(address);
    }

    public IntegerProperty addressProperty() {
        return address;
    }

    public String getDecoder() {
        return decoder.get();
    }

    public void setDecoder(String decoder) {
        this.decoder.set(decoder);
    }

    public StringProperty decoderProperty() {
        return decoder;
    }

    public int getUid() {
        return uid.get();
    }

    public void setUid(Integer uid) {
        this.uid.set(uid);
    }

    public IntegerProperty uidProperty() {
        return uid;
    }

    public int getLoktype() {
        return loktype.get();
    }

    public void setLoktype(Integer loktype) {
        this.loktype.set(loktype);
    }

    public IntegerProperty loktypeProperty() {
        return loktype;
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

    public int getThrottleMode() {
        return throttle_mode.get();
    }

    public void setThrottleMode(Integer throttle_mode) {
        this.throttle_mode.set(throttle_mode);
    }

    public IntegerProperty throttleModeProperty() {
        return throttle_mode;
    }

    public int getDriveMode() {
        return drive_mode.get();
    }

    public void setDriveMode(Integer drive_mode) {
        this.drive_mode.set(drive_mode);
    }

    public IntegerProperty driveModeProperty() {
        return drive_mode;
    }

    public double getMaximum() {
        return maximum.get();
    }

    /**
     * Takes a primitive double, so unlike the Integer setters it cannot be handed null.
     */
    public void setMaximum(double maximum) {
        this.maximum.set(maximum);
    }

    public DoubleProperty maximumProperty() {
        return maximum;
    }

    public String getPicture() {
        return picture.get();
    }

    public void setPicture(String picture) {
        this.picture.set(picture);
    }

    public StringProperty pictureProperty() {
        return picture;
    }

    public String getAction() {
        return action.get();
    }

    public void setAction(String action) {
        this.action.set(action);
    }

    public StringProperty actionProperty() {
        return action;
    }

    public byte[] getFkeys() {
        return fkeys;
    }

    public void setFkeys(byte[] fkeys) {
        this.fkeys = fkeys;
    }

    /**
     * Returns the text last built by setFunktionskeys, or the property's initial value if that
     * method has never built one.
     */
    public String getFunctionkeys() {
        return functionkeys.get();
    }

    /**
     * Builds the F-number list from fkeys: each byte at an even index, masked to its low seven
     * bits, becomes "F<n> ", and bytes at odd indexes are skipped. For example, {0x05, 0x01, 0x83,
     * 0x00} gives "F5 F3 ", since 0x83 & 0x7F is 3. An empty array yields an empty string, and a
     * null array leaves functionkeys unchanged.
     */
    public void setFunktionskeys() {
        if (fkeys == null) {
            return;
        }
        // Logs every byte as two hex digits at info level, for example "05 01 83 00 ", before
        // decoding.
        String logMsg = "";
        for (byte aByte : fkeys) {
            logMsg += String.format("%02x ", aByte);
        }
        log.info(logMsg);

        String fkeysAsString = "";
        try {
            // Stepping by 2 while index < length also handles odd lengths: for three bytes,
            // indexes 0 and 2 are read and no index runs past the end.
            for (int index = 0; index < fkeys.length; index += 2) {
                // Masking with 0x7F clears the top bit, so a negative byte such as (byte) 0x85
                // becomes 5.
                int num = fkeys[index] & 0x7F;
                if (num >= 0) {
                    fkeysAsString += String.format("F%s ", Integer.valueOf(num).toString());
                }
            }
            functionkeys.set(fkeysAsString);
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText") , ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }
    }

    public StringProperty functionkeysProperty() {
        return functionkeys;
    }

    public byte[] getSlaves() {
        return slavess;
    }

    public void setSlaves(byte[] slaves) {
        this.slavess = slaves;
    }

    public byte[] getCvs() {
        return cvs;
    }

    public void setCvs(byte[] cvs) {
        this.cvs = cvs;
    }

    /**
     * Holds the value set by getFromResultSet2; on a new instance, or one loaded by
     * getFromResultSet, it stays 0.
     */
    public int getLoks() {
        return loks.get();
    }

    public void setLoks(Integer loks) {
        this.loks.set(loks);
    }

    public IntegerProperty loksProperty() {
        return loks;
    }
}
