/*
 * Data holder for a named LED curve with its timed color points.
 */
package org.openjfx.devices.SC.LED;

import java.util.ArrayList;

import lombok.Data;

@Data
public class CurveFile {
    private String commanderVersion;
    private String curveName;
    private ArrayList<CurveLEDPoint> listOfPoints;
}
