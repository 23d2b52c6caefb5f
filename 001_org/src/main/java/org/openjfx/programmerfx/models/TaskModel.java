/*
 * Holds the data of one task as JavaFX properties, plus a TaskType and a Status kept as plain
 * fields that are not observable. The constructor creates every property. Type and status both
 * start at an unknown value, so their getters work on a fresh instance. Plain getters and setters
 * read and write the property values, and the ...Property accessors hand out the property objects
 * themselves for binding.
 */
package org.openjfx.programmerfx.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.programmerfx.enums.TaskType;

public class TaskModel {

    private IntegerProperty eventid; // Event Identifier
    private StringProperty timestamp;
    private BooleanProperty dedup;

    /**
     * Starts at TASK_UNKNOWN so getType and typeProperty have something to read before setType is
     * called.
     */
    private TaskType type = TaskType.TASK_UNKNOWN;
    private IntegerProperty cv;
    private IntegerProperty value;
    private IntegerProperty addr;
    private IntegerProperty baseaddr;
    private IntegerProperty protocol;
    private IntegerProperty uid;
    private StringProperty message;
    private TaskModel.Status status;

    public TaskModel() {
        eventid = new SimpleIntegerProperty();
        cv = new SimpleIntegerProperty();
        value = new SimpleIntegerProperty();
        addr = new SimpleIntegerProperty();
        baseaddr = new SimpleIntegerProperty();
        protocol = new SimpleIntegerProperty();
        uid = new SimpleIntegerProperty();
        timestamp = new SimpleStringProperty();
        dedup = new SimpleBooleanProperty();
        message = new SimpleStringProperty();

        status = Status.Unknown;
    }

    // TaskType type;
    public int getType() {
        // Returns the numeric code taken from the TaskType, not the enum, while setType takes the
        // enum.
        return type.getType();
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    /**
     * Returns a boxed copy of the type code, not a property object, so a value already returned
     * does not follow later setType calls.
     */
    public Integer typeProperty() {
        return (int) this.type.getType();
    }

    // int eventid;
    public int getEventId() {
        return eventid.get();
    }

    public void setEventidId(Integer id) {
        eventid.set(id);
    }

    public IntegerProperty eventIdProperty() {
        return eventid;
    }

    // int cv;
    public int getCV() {
        return cv.get();
    }

    public void setCV(Integer cv) {
        this.cv.set(cv);
    }

    public IntegerProperty cvProperty() {
        return cv;
    }

    // int value;
    public int getValue() {
        return value.get();
    }

    public void setValue(Integer value) {
        // A null argument is stored as -1, so it reads back as -1 instead of failing on unboxing.
        this.value.set((value == null) ? -1 : value.intValue());
    }

    public IntegerProperty valueProperty() {
        return this.value;
    }

    // int addr;
    public int getAddr() {
        return this.addr.get();
    }

    public void setAddr(Integer addr) {
        this.addr.set(addr);
    }

    public IntegerProperty addrProperty() {
        return this.addr;
    }

    // int base addr;
    public int getBaseAddr() {
        return this.baseaddr.get();
    }

    public void setBaseAddr(Integer addr) {
        this.baseaddr.set(addr);
    }

    public IntegerProperty baseAddrProperty() {
        return this.baseaddr;
    }

    // int protocol;
    public int getProtocol() {
        return this.protocol.get();
    }

    public void setProtocol(Integer protocol) {
        this.protocol.set(protocol);
    }

    public IntegerProperty protocolProperty() {
        return this.protocol;
    }

    // int uid;
    public int getUid() {
        return this.uid.get();
    }

    public void setUid(int uid) {
        this.uid.set(uid);
    }

    public IntegerProperty uidProperty() {
        return this.uid;
    }

    // String timestamp
    public String getTimestamp() {
        return this.timestamp.get();
    }

    public void setTimestamp(String timestamp) {
        this.timestamp.set(timestamp);
    }

    public StringProperty timestampProperty() {
        return this.timestamp;
    }

    // boolean dedup
    public Boolean getDedup() {
        return this.dedup.get();
    }

    public void setDedup(Boolean dedup) {
        this.dedup.set(dedup);
    }

    public BooleanProperty dedupProperty() {
        return this.dedup;
    }

    // String message
    public String getMessage() {
        return this.message.get();
    }

    public void setMessage(String message) {
        this.message.set(message);
    }

    public StringProperty messageProperty() {
        return this.message;
    }

    // Status status;
    public Status getStatus() {
        // Turns a null status, which setStatus(null) can leave, into Unknown and writes that back,
        // so this getter never returns null.
        if (this.status == null)
            this.status = Status.Unknown;

        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Lifecycle states of a task. Unknown is both the constructor default and the fallback
     * getStatus uses for null.
     */
    public enum Status {
        NONE, Running, Failed, Completed, Unknown
    }
}
