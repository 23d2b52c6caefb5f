/*
 * Holds one scan entry as JavaFX properties for binding, plus a plain scanStatus and an optional
 * link to a TaskModel. The no-argument constructor leaves every value at its default with status
 * Unknown. The full constructor fills the values, derives action from value and marks the entry
 * New. newValue and task are set only through their setters.
 */
package org.openjfx.programmerfx.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class scanModel {
    private StringProperty name = new SimpleStringProperty();
    private BooleanProperty pom = new SimpleBooleanProperty();
    private IntegerProperty addr = new SimpleIntegerProperty();
    private IntegerProperty cv = new SimpleIntegerProperty();
    private IntegerProperty action = new SimpleIntegerProperty();
    private IntegerProperty protocol = new SimpleIntegerProperty();
    private IntegerProperty offset = new SimpleIntegerProperty();
    private BooleanProperty longaddr = new SimpleBooleanProperty();
    /**
     * Not a property, so changing the status notifies no binding; both constructors assign it, so
     * it is null only after setStatus(null).
     */
    private scanStatus status;
    private IntegerProperty value = new SimpleIntegerProperty();
    private IntegerProperty newValue = new SimpleIntegerProperty();
    private BooleanProperty next = new SimpleBooleanProperty();

    // Task assigned to generate this scan
    private TaskModel task = null;

    // Constructor
    public scanModel() {
        // Recreates each property the field initializers already built, leaving the same default
        // values of empty text, false and 0; status starts as Unknown.
        name = new SimpleStringProperty();
        pom = new SimpleBooleanProperty();
        addr = new SimpleIntegerProperty();
        cv = new SimpleIntegerProperty();
        action = new SimpleIntegerProperty();
        protocol = new SimpleIntegerProperty();
        offset = new SimpleIntegerProperty();
        longaddr = new SimpleBooleanProperty();
        status = scanStatus.Unknown;
        value = new SimpleIntegerProperty();
        newValue = new SimpleIntegerProperty();
        next = new SimpleBooleanProperty();
    }

    /**
     * Creates no properties and sets values on the ones made by the field initializers; newValue
     * stays 0 and task stays null. Example: value 5 gives action 1, and any value other than -1
     * does the same.
     */
    public scanModel(String name, boolean pom,
            int addr, int cv, int protocol,
            int value, int offset, boolean longaddr, boolean next) {
                
        this.name.set(name);
        this.pom.set(pom);
        this.addr.set(addr);
        this.cv.set(cv);
        this.protocol.set(protocol);
        this.value.set(value);
        this.offset.set(offset);
        this.longaddr.set(longaddr);
        this.next.set(next);
        action.set(value == -1 ? 0 : 1); // a value of -1 selects action 0
        // Entries built from full data start as New, while the no-argument constructor uses
        // Unknown.
        status = scanStatus.New;
    }

    // name
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    // POM
    public boolean getPom() {
        return pom.get();
    }

    public void setPom(boolean pom) {
        this.pom.set(pom);
    }

    public BooleanProperty pomProperty() {
        return pom;
    }

    // Address
    public int getAddr() {
        return addr.get();
    }

    public void setAddr(int addr) {
        this.addr.set(addr);
    }

    public IntegerProperty addrProperty() {
        return addr;
    }

    // CV
    public int getCV() {
        return cv.get();
    }

    public void setCV(int cv) {
        this.cv.set(cv);
    }

    public IntegerProperty cvProperty() {
        return cv;
    }

    // Action
    public int getAction() {
        return action.get();
    }

    public void setAction(int action) {
        this.action.set(action);
    }

    public IntegerProperty actionProperty() {
        return action;
    }

    // Protocol
    public int getProtocol() {
        return protocol.get();
    }

    public void setProtocol(int protocol) {
        this.protocol.set(protocol);
    }

    public IntegerProperty protocolProperty() {
        return protocol;
    }

    // scanStatus
    public scanStatus getStatus() {
        // Has no null fallback, unlike TaskModel.getStatus, so it returns whatever setStatus last
        // stored.
        return status;
    }

    public void setStatus(scanStatus status) {
        this.status = status;
    }

    // Value
    public int getValue() {
        return value.get();
    }

    public void setValue(int value) {
        this.value.set(value);
    }

    public IntegerProperty valueProperty() {
        return value;
    }

    // offset
    public int getOffset() {
        return offset.get();
    }

    public void setOffset(int offset) {
        this.offset.set(offset);
    }

    public IntegerProperty offsetProperty() {
        return offset;
    }

    // Long address
    public boolean getLongAddr() {
        return longaddr.get();
    }

    public void setLongAddr(boolean longaddr) {
        this.longaddr.set(longaddr);
    }

    public BooleanProperty longAddrProperty() {
        return longaddr;
    }

    // Task 
    public TaskModel getTask() {
        // null until setTask is called, since neither constructor sets it.
        return this.task;
    }

    public void setTask(TaskModel task) {
        this.task = task;
    }
    
    // New Value
    public int getNewValue() {
        return newValue.get();
    }

    public void setNewValue(int value) {
        this.newValue.set(value);
    }

    public IntegerProperty newValueProperty() {
        return newValue;
    }

    // Next 
    public boolean getNext() {
        return next.get();
    }

    public void setNext(boolean next) {
        this.next.set(next);
    }

    public BooleanProperty nextProperty() {
        return next;
    }

    /**
     * Steps of a scan entry. The full constructor sets New, the no-argument one sets Unknown, and
     * the rest are reached only through setStatus.
     */
    public enum scanStatus {
        NONE, New, Read, Write, Scan, Running, Completed, Failed, Unknown
    }
}
