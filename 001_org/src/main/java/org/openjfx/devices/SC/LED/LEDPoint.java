/*
 * Wraps each of the five values in its own IntegerProperty. A table cell bound through a Property
 * accessor therefore sees changes made with the plain setters, and the getters and setters see
 * edits made in the cell. The getters and setters only read and write those property values.
 */
package org.openjfx.devices.SC.LED;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * One editable curve point: a time (2-second units) with red, green, blue and white values.
 * The properties let a TableView show and edit it; CurveLEDPoint is its saved form.
 */
public class LEDPoint {
    private final IntegerProperty time = new SimpleIntegerProperty();
    private final IntegerProperty red = new SimpleIntegerProperty();
    private final IntegerProperty green = new SimpleIntegerProperty();
    private final IntegerProperty blue = new SimpleIntegerProperty();
    private final IntegerProperty white = new SimpleIntegerProperty();

    /**
     * Values are stored as given, without range checks; LEDOperatorController clamps only values
     * committed through its table cells.
     */
    public LEDPoint(int time, int red, int green, int blue, int white) {
        this.time.set(time);
        this.red.set(red);
        this.green.set(green);
        this.blue.set(blue);
        this.white.set(white);
    }

    /**
     * Each Property accessor returns the live property, so bindings made on it follow later set
     * calls.
     */
    public IntegerProperty timeProperty() { return time; }
    public int getTime() { return time.get(); }
    public void setTime(int value) { time.set(value); }

    public IntegerProperty redProperty() { return red; }
    public int getRed() { return red.get(); }
    public void setRed(int value) { red.set(value); }

    public IntegerProperty greenProperty() { return green; }
    public int getGreen() { return green.get(); }
    public void setGreen(int value) { green.set(value); }

    public IntegerProperty blueProperty() { return blue; }
    public int getBlue() { return blue.get(); }
    public void setBlue(int value) { blue.set(value); }

    public IntegerProperty whiteProperty() { return white; }
    public int getWhite() { return white.get(); }
    public void setWhite(int value) { white.set(value); }
}
