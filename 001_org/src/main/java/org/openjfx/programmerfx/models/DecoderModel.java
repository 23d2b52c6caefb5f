/*
 * One decoder CV entry: its number, type, protocol, values, allowed range, descriptions and task
 * state. Getters substitute fallbacks for unset fields: Unknown for protocol and status, -1 for
 * action, "" for message and default value, and the default value parsed as an integer for current
 * and new values. Each itemXxxProperty and actionProperty call builds a new SimpleIntegerProperty
 * from the fields at that moment. Edits to that property do not write back.
 */
package org.openjfx.programmerfx.models;

import com.google.gson.annotations.Expose;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class DecoderModel {

  @Expose
  private Integer cv;

  private String type;

  private Protocol protocol;

  private Integer currentValue;
  private Integer newValue;

  private String defaultValue;

  private String mode;

  private String possibleValues;
  private List<String> descriptions;

  private String message;

  private Status status;

  private TaskModel task;

  private Integer action;


  public enum Status {
    NONE, New, Read, Write, Scan, Running, Completed, Failed, Unknown
  }

  public enum Protocol {
    NONE, DCC, MFX, Unknown
  }

  public enum Type {

    /**
     * Pairs the text form with a numeric code stored as a byte, and getType widens it back to int.
     */
    BYTE("byte", 0),
    BIT("bit", 1);

    private final String name;
    private final byte type;

    Type(String name, int type) {
      this.name = name;
      this.type = (byte) type;
    }

    public int getType() {
      return this.type;
    }

    public String getName() {
      return this.name;
    }
  }

  public enum Mode {

    RW("rw", 0),
    READONLY("readonly", 1);

    private final String name;
    private final byte mode;

    Mode(String name, int mode) {
      this.name = name;
      this.mode = (byte) mode;
    }

    public int getMode() {
      return this.mode;
    }

    public String getName() {
      return this.name;
    }
  }

  public DecoderModel() {}


  /**
   * cv
   */
  public Integer getCv() {
    return cv;
  }

  public void setCv(Integer cv) {
    this.cv = cv;
  }

  /**
   * 
   * @return type
   */
  public String getType() {
    return type;
  }

  /**
   * 
   * @param type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * protocol
   */
  public Protocol getProtocol() {
    return protocol == null ? Protocol.Unknown : protocol;
  }

  public void setProtocol(Protocol protocol) {
    this.protocol = protocol;
  }

  /**
   * default value
   */
  public String getDefaultValue() {
    return defaultValue == null || defaultValue.isEmpty() ? "" : defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * current value
   */
  public Integer getCurrentValue() {
    // Fallback order is currentValue, then defaultValue parsed, then 0. With currentValue null and
    // defaultValue "3" this returns 3. A non-numeric default throws NumberFormatException.
    return currentValue == null
        ? (defaultValue == null || defaultValue.isEmpty() ? 0 : Integer.valueOf(defaultValue))
        : currentValue;
  }

  public void setCurrentValue(Integer currentValue) {
    this.currentValue = currentValue;
  }

  /**
   * new value
   */
  public Integer getNewValue() {
    // Same fallback as getCurrentValue, independent of currentValue.
    return newValue == null ? (defaultValue == null || defaultValue.isEmpty() ? 0 : Integer.valueOf(defaultValue))
        : newValue;
  }

  public void setNewValue(Integer newValue) {
    this.newValue = newValue;
  }

  public final IntegerProperty itemNewValueProperty() {
    return new SimpleIntegerProperty(
        (newValue == null ? (defaultValue == null || defaultValue.isEmpty() ? 0 : Integer.valueOf(defaultValue))
            : newValue));
  }

  /**
   * possibleValues is read as "min-max", so "1-127" gives 1. A null or non-numeric value prints
   * the stack trace and keeps 0.
   */
  public final IntegerProperty itemMinValueProperty() {
    SimpleIntegerProperty minValue = new SimpleIntegerProperty(0);
    try {
      String[] values = this.possibleValues.split("-");
      minValue = new SimpleIntegerProperty(Integer.valueOf(values[0]));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return minValue;
  }

  public final IntegerProperty itemMaxValueProperty() {
    SimpleIntegerProperty maxValue = new SimpleIntegerProperty(255);
    try {
      String[] values = this.possibleValues.split("-");
      // "1-127" gives 127. A string without '-', such as "5", has no second part, so the exception
      // is caught and 255 is kept.
      maxValue = new SimpleIntegerProperty(Integer.valueOf(values[1]));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return maxValue;
  }

  /**
   * mode
   */

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * possible values
   */
  public String getPossibleValues() {
    return possibleValues;
  }

  public void setPossibleValues(String values) {
    this.possibleValues = values;
  }

  /**
   * descriptions
   */
  public String getDescription() {
    // Returns the first description and throws if the list is null or empty.
    return descriptions.get(0);
  }

  public List<String> getDescriptions() {
    return descriptions;
  }

  public void setDescription(List<String> descriptions) {
    this.descriptions = descriptions;
  }

  /**
   * message
   */
  public String getMessage() {
    return message == null ? "" : message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * 
   * @return whether the status is Running
   */
  public Boolean isRunning() {
    // A null status counts as not running.
    return status == null ? false : status.equals(Status.Running);
  }

  /**
   * status
   */
  public Status getStatus() {
    return status == null ? Status.Unknown : status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public TaskModel getTask() {
    return this.task == null ? null : task;
  }

  /**
   * tasks
   */
  public void setTask(TaskModel task) {
    this.task = task;
  }

  public Integer getAction() {
    // -1 marks an unset action. actionProperty below uses the same value.
    return action == null ? -1 : action;
  }

  public void setAction(Integer action) {
    this.action = action;
  }

  public final IntegerProperty actionProperty() {
    return new SimpleIntegerProperty(action == null ? -1 : action);
  }

}
