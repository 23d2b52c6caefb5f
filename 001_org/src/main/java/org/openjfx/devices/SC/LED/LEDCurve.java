package org.openjfx.devices.SC.LED;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.Setter;

/**
 * One named LED curve of an SC-LED operator, with its points in time order as shown and edited.
 * CurveFile is its saved form.
 */
public class LEDCurve {
    @Getter @Setter
    private String curveName;
    @Getter @Setter
    private boolean readFromDevice;
    /** The points, for a TableView. */
    @Getter
    private final ObservableList<LEDPoint> points = FXCollections.observableArrayList();

    public LEDCurve(String name) {
        curveName = name;
    }

    public void addPoint(LEDPoint point) {
        points.add(point);
    }

    public LEDPoint getPoint(int index) {
        return points.get(index);
    }

    public int getPointCnt() {
        return points.size();
    }

    public void removeAllPoints() {
        points.clear();
    }

    @Override
    public String toString() {
        return curveName;
    }
}
