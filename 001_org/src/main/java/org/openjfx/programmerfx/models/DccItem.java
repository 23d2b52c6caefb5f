/*
 * Lombok bean for a decoder: its addresses, name, protocol, speed steps, uid and CV list. The
 * constructor sets an empty CV list.
 */
package org.openjfx.programmerfx.models;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import lombok.Data;

@Data
public class DccItem {
    private int addr;
    private int baseAddr;
    private String name;
    private int protocol;
    private int speedSteps;
    private int uid;
    private List<CvItem> cvs;

    public DccItem() {
        setCvs(new ArrayList<>());
    }

    /**
     * Each call builds a new property from the current value. Later field changes don't reach it,
     * and writes to it don't reach the field.
     */
    public IntegerProperty protocolProperty() {
        return new SimpleIntegerProperty(this.protocol);
    }

    public IntegerProperty speedStepsProperty() {
        return new SimpleIntegerProperty(this.speedSteps);
    }
}
