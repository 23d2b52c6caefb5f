/*
 * Keeps a small JSON log file of typed records (IMAGE entries, an UPDATE_STATUS counter, an
 * OFFLINE_MODE device entry), stored as an object whose records member is an array. Every public
 * method reads the whole file through readJsonFile and turns each element into a DBLogTypeModel
 * with Gson. Writers rebuild a Records wrapper and overwrite the file through writeJsonFile, so
 * each call is a full read-modify-write. No state is kept between calls beyond the file name. A
 * missing or unreadable file reads as an empty list, so the first write creates it.
 */
package org.openjfx.programmerfx.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonWriter;

import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openjfx.programmerfx.models.DBLogTypeModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseLogFileUtil {
    private static final Logger log = LoggerFactory.getLogger(DatabaseLogFileUtil.class);

    /**
     * The only constructor overwrites this default, so it never takes effect as written.
     */
    private String logFileName = "./update_status.txt";
    /**
     * One parser, reused by every readJsonFile call on this instance.
     */
    private JsonParser parser = new JsonParser();

    public DatabaseLogFileUtil(String filename) {
        logFileName = filename;
    }

    /**
     * Rewrites the current records into copyFileName in the same records-wrapper format,
     * overwriting that file; each element is round-tripped through DBLogTypeModel, so the copy
     * holds what that model maps.
     */
    public void copyDatabaseFile(String copyFileName) {

        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        Gson gson = new Gson();
        iterator = msg.iterator();
        Records records = new Records();
        while (iterator.hasNext()) {
            records.addRecord(gson.fromJson(iterator.next().toString(), DBLogTypeModel.class));
        }
        writeJsonFile(copyFileName, gson, records);
        log.debug(String.format("Database file (%s) has been successfully copied to (%s) ...", logFileName, copyFileName));
    }

    /**
     * Appends an IMAGE record whose file is line, unless a record with the same type and file
     * exists; e.g. line "a.png" is looked up as "IMAGE:a.png".
     */
    public  void writeImageLine(String line) {
        if (findInLogFile(String.format("%s:%s", DatabaseLogFileUtil.logTypes.IMAGE,line))) {
            return;
        }

        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = new DBLogTypeModel();
        type.setType(DatabaseLogFileUtil.logTypes.IMAGE.toString());
        type.setFile(line);
        Gson gson = new Gson();
        iterator = msg.iterator();
        Records records = new Records();
        while (iterator.hasNext()) {
            records.addRecord(gson.fromJson(iterator.next().toString(), DBLogTypeModel.class));
        }
        // The new record goes after all existing ones, so file order follows insertion order.
        records.addRecord(type);
        writeJsonFile(logFileName, gson, records);
    }
    /**
     * Returns the mac bytes of the first OFFLINE_MODE record. The log line formats six bytes, so a
     * missing record, a null mac or one shorter than six bytes throws into the catch, which logs
     * and returns mac as it stands then.
     */
    public byte[] getDatabaseDeviceMacInfo() {
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = null;
        Gson gson = new Gson();
        byte[] mac = null;
        try {
            while (iterator.hasNext()) {
                type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                // Types are compared as strings against the enum constant's name; a record with no
                // type makes getType() null and throws into the catch.
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.OFFLINE_MODE.toString())) {
                    mac = type.getMac();
                    break;
                }
            }
            log.info(String.format("Device info (%s), mac address is (%s) ...",type.getName(), String.format("%02X:%02X:%02X:%02X:%02X:%02X",mac[0],mac[1],mac[2],mac[3],mac[4],mac[5])));
            return mac;
        }
        catch (Exception e) {
            log.error(String.format("Unable to get device info. Log file name is (%s). Error occurred: (%s)",logFileName, e.getMessage()));
        }
        return mac;
    }

    /**
     * True only when the first OFFLINE_MODE record has value 1; any other value, no such record,
     * or an error gives false.
     */
    public boolean getDatabaseDeviceOfflineInfo() {
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = null;
        Gson gson = new Gson();
        Boolean offline = false;
        try {
            while (iterator.hasNext()) {
                type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.OFFLINE_MODE.toString())) {
                    offline = type.getValue() == 1 ? true : false;
                    break;
                }
            }
            // Without an OFFLINE_MODE record, type is the last record read, so its name and ip are
            // logged; for an empty list the null type throws into the catch. The result stays
            // false either way.
            log.info(String.format("Device info (%s), ip is (%s), offline mode is (%s) ...",type.getName(), type.getIp(), offline ? "True" : "False"));
        }
        catch (Exception e) {
            log.error(String.format("Unable to get device info. Log file name is (%s). Error occurred: (%s)",logFileName, e.getMessage()));
        }
        return offline;
    }
    /**
     * Returns the first OFFLINE_MODE record. If none matches, the loop ends holding the last
     * record read, which is returned instead; an empty list returns null. The offline flag only
     * feeds the log line.
     */
    public DBLogTypeModel getDatabaseDeviceInfo() {
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = null;
        Gson gson = new Gson();
        Boolean offline = false;
        try {
            while (iterator.hasNext()) {
                type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.OFFLINE_MODE.toString())) {
                    offline = type.getValue() == 1 ? true : false;
                    break;
                }
            }
            log.info(String.format("Device info (%s), ip is (%s), offline mode is (%s) ...",type.getName(), type.getIp(), offline ? "True" : "False"));
            return type;
        }
        catch (Exception e) {
            log.error(String.format("Unable to get device info. Log file name is (%s). Error occurred: (%s)",logFileName, e.getMessage()));
        }
        return type;
    }

    /**
     * Sets the offline flag on every OFFLINE_MODE record, or appends one record built from all
     * arguments when none exists; the other records are written back unchanged and in order.
     */
    public void writeDatabaseDeviceInfo(String name, InetAddress ip, byte[] mac, boolean offline) {
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = null;
        Gson gson = new Gson();
        Records records = new Records();
        Boolean found = false;
        while (iterator.hasNext()) {
            type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
            if (type.getType().equals(DatabaseLogFileUtil.logTypes.OFFLINE_MODE.toString())) {
                // On an existing record only the value changes; its stored name, ip and mac stay
                // as they were.
                type.setValue(offline ? 1 : 0);
                found = true;
            }
            records.addRecord(type);
        }
        if (!found) {
            type = new DBLogTypeModel();
            type.setName(name);
            type.setIp(ip);
            type.setMac(mac);
            type.setType(logTypes.OFFLINE_MODE.toString());
            type.setValue(offline ? 1 : 0);
            records.addRecord(type);
        }
        // InetAddress.toString gives the host name, a slash and the literal address; removing the
        // slash joins the two. A null ip throws here, before the write.
        log.info(String.format("Device info (%s), ip is (%s), offline mode is (%s) ...", name, ip.toString().replace("/",""), offline ? "True" : "False"));
        writeJsonFile(logFileName, gson, records);
    }
    public void writeDatabaseUpdateStatus(String line) {
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        DBLogTypeModel type = null;
        Gson gson = new Gson();
        iterator = msg.iterator();
        Records records = new Records();
        Boolean found = false;
        while (iterator.hasNext()) {
            type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
            if (type.getType().equals(DatabaseLogFileUtil.logTypes.UPDATE_STATUS.toString())) {
                found = true;
                // Every UPDATE_STATUS record is incremented, e.g. a stored 3 becomes 4; with none,
                // a counter record with value 1 is appended below.
                type.setValue(type.getValue() + 1);
            }
            records.addRecord(type);
        }
        if (!found) {
            type = new DBLogTypeModel();
            type.setType(DatabaseLogFileUtil.logTypes.UPDATE_STATUS.toString());
            type.setValue(1);
            records.addRecord(type);
        }
        writeJsonFile(logFileName, gson, records);
    }
    /**
     * Removes every UPDATE_STATUS and IMAGE record, keeps the rest in order, and logs how many
     * went; e.g. one counter plus three images logs 4.
     */
    public void deleteUpdateRecords() {
        Integer count = 0;
        JsonArray msg = readJsonFile(logFileName);
        Iterator<JsonElement> iterator = msg.iterator();
        Gson gson = new Gson();
        iterator = msg.iterator();
        Records records = new Records();
        while (iterator.hasNext()) {
            DBLogTypeModel type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
            if (!type.getType().equals(DatabaseLogFileUtil.logTypes.UPDATE_STATUS.toString()) &&
                    !type.getType().equals(DatabaseLogFileUtil.logTypes.IMAGE.toString()))
                records.addRecord(type);
            else
                count++;
        }
        writeJsonFile(logFileName, gson, records);
        log.info(String.format("%d Update records in file (%s) have been successfully deleted",count, logFileName));
    }

    /**
     * Returns the value of the first UPDATE_STATUS record, as kept by writeDatabaseUpdateStatus,
     * or 0 when none exists.
     */
    public int getNoOfDatabaseUpdates() {
        int count = 0;
        JsonArray msg = readJsonFile(logFileName);
        // msg is null only when the file parses to an object without a records member; a missing
        // or unparsable file already comes back as an empty array.
        if (msg != null) {
            Gson gson = new Gson();
            Iterator<JsonElement> iterator = msg.iterator();
            iterator = msg.iterator();
            while (iterator.hasNext()) {
                DBLogTypeModel type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.UPDATE_STATUS.toString())) {
                    count = type.getValue();
                    break;
                }
            }
        }
        else
            log.info(String.format("No json file (%s) ...",logFileName));
        log.info(String.format("No of Database updates (%d) in file (%s)",count, logFileName));
        return count;
    }

    /**
     * Counts IMAGE records, one per distinct file added by writeImageLine; 0 when none exist or
     * msg is null.
     */
    public int getNoOfFileUpdates() {
        int count = 0;
        JsonArray msg = readJsonFile(logFileName);
        if (msg != null) {
            Gson gson = new Gson();
            Iterator<JsonElement> iterator = msg.iterator();
            iterator = msg.iterator();
            while (iterator.hasNext()) {
                DBLogTypeModel type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.IMAGE.toString()))
                    count++;
            }
        }
        else
            log.info(String.format("No json file (%s) ...",logFileName));
        log.info(String.format("No of file updates (%d) in file (%s)",count, logFileName));
        return count;
    }
    /**
     * Collects the file of every IMAGE record in file order; the list is empty, not null, when
     * there are none.
     */
    public List<String> getListOfFileUpdates() {
        List<String>  files = new ArrayList<>();
        JsonArray msg = readJsonFile(logFileName);
        if (msg != null) {
            Gson gson = new Gson();
            Iterator<JsonElement> iterator = msg.iterator();
            iterator = msg.iterator();
            while (iterator.hasNext()) {
                DBLogTypeModel type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                if (type.getType().equals(DatabaseLogFileUtil.logTypes.IMAGE.toString()))
                    files.add(type.getFile());
            }
        }
        else
            log.info(String.format("No json file (%s) ...",logFileName));
        log.info(String.format("No of file updates (%d) in file (%s)",files.size(), logFileName));
        return files;
    }
    /**
     * Compares searchText with "type:file" for each record, e.g. an IMAGE record for "a.png" gives
     * "IMAGE:a.png"; a record with no file formats that part as "null".
     */
    private Boolean findInLogFile(String searchText) {
        JsonArray msg = readJsonFile(logFileName);

        if (msg != null) {
            Gson gson = new Gson();
            Iterator<JsonElement> iterator = msg.iterator();
            iterator = msg.iterator();

            while (iterator.hasNext()) {
                DBLogTypeModel type = gson.fromJson(iterator.next().toString(), DBLogTypeModel.class);
                String lineString = String.format("%s:%s",type.getType(), type.getFile());
                if (lineString.equals(searchText)) {
                    log.info(String.format("Object (%s) already exists in json file (%s) ...",searchText, logFileName));
                    return true;
                }
            }
        }
        else
            log.info(String.format("Unable to find object (%s) in json file (%s) ...",searchText, logFileName));
        return false;
    }
    /**
     * Returns the records array of the file's top-level object. A missing or unreadable file, a
     * parse error, a top-level value that isn't an object, or a records member that isn't an array
     * all give a new empty array; only an object lacking records gives null.
     */
    private JsonArray readJsonFile(String fileName) {
        JsonObject jsonObject = null;
        JsonArray msg = null;
        try {
            FileReader reader = new FileReader(fileName);
            Object obj;
            try {
                obj = parser.parse(reader);
            }
            finally {
                // Closing in finally releases the file even when parsing throws; the outer catch
                // then handles the error.
                reader.close();
            }
            if (obj == null) {
                jsonObject = new JsonObject();
                msg = new JsonArray();
            }
            else {
                try {
                    jsonObject = (JsonObject) obj;
                    msg = (JsonArray) jsonObject.get("records");
                }
                catch (Exception e) {
                    msg = new JsonArray();
                }
            }
        }
        catch (Exception e) {
            log.warn(String.format("Unable to read json file (%s), create new file ... Exception is (%s).",fileName, e.getMessage()));
            msg = new JsonArray();
        }
        return msg;
    }

    /**
     * Overwrites fileName (append is false) with the Records wrapper serialised as an object
     * holding a records array, the shape readJsonFile expects; returns false and logs on any
     * error.
     */
    private boolean writeJsonFile(String fileName, Gson gson, Records records) {
        try {
            FileWriter file = new FileWriter(fileName, false);
            gson.toJson(records, Records.class, new JsonWriter(file));
            // Closing the FileWriter flushes what the JsonWriter wrote; without it the file could
            // stay empty or partial.
            file.close();
            return true;
        }
        catch (Exception e) {
            log.warn(String.format("Unable to write json file (%s) ... Exception is (%s).",fileName, e.getMessage()));
            return false;
        }
    }


    /**
     * Record kinds; toString returns the constant's name, which is the string stored in each
     * record's type field and compared on read.
     */
    private enum logTypes {
        IMAGE,
        UPDATE_STATUS,
        OFFLINE_MODE,
    }

    /**
     * Serialisation wrapper: its field name becomes the JSON member readJsonFile looks up, so
     * renaming it changes the file format.
     */
    class Records {
        /**
         * With a plain new Gson() this annotation filters nothing; it matters only for a Gson
         * built to require it.
         */
        @Expose
        List<DBLogTypeModel> records = new ArrayList<>();

        public List<DBLogTypeModel> getRecords() {
            return records;
        }

        public void addRecord(DBLogTypeModel type) {
            records.add(type);
        }
    }

}
