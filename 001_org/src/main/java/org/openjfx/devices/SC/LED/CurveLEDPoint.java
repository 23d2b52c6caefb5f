/*
 * One point of an LED curve: a time and red, green, blue and white values; Lombok generates the
 * accessors.
 */
package org.openjfx.devices.SC.LED;

import lombok.Data;

@Data
public class CurveLEDPoint {
    private int time;
    private int red;
    private int green;
    private int blue;
    private int white;

    public CurveLEDPoint(int time, int red, int green, int blue, int white) {
        this.time = time;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
    }
}
