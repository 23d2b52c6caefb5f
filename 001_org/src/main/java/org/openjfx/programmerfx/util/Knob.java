package org.openjfx.programmerfx.util;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

/**
 * A rotary control. Dragging around the centre turns it clockwise from 0 up to 360 degrees;
 * rotationProperty holds the angle. With snapToTicks the angle moves in tickSpacing steps.
 */
public class Knob extends Region {

    private final DoubleProperty rotation = new SimpleDoubleProperty(0);
    private final Circle face = new Circle();
    private final Circle marker = new Circle();
    private final Group ticks = new Group();
    private final Text valueText = new Text();
    private double tickSpacing = 10;
    private boolean snapToTicks;
    /** Unsnapped angle the drag steps add up in. */
    private double rawAngle;
    private double lastPointerAngle;
    private boolean isFirst = true;

    public Knob() {
        face.setFill(Color.rgb(70, 70, 70));
        face.setStroke(Color.rgb(30, 30, 30));
        marker.setFill(Color.WHITE);
        valueText.setFill(Color.WHITE);
        valueText.setMouseTransparent(true);
        ticks.setVisible(false);
        getChildren().addAll(ticks, face, marker, valueText);
        setFocusTraversable(true);
        rotation.addListener(o -> requestLayout());

        setOnMousePressed(e -> {
            requestFocus();
            isFirst = true;
            turn(e);
        });
        setOnMouseDragged(this::turn);
    }

    public DoubleProperty rotationProperty() {
        return rotation;
    }

    public double getTickSpacing() {
        return tickSpacing;
    }

    public void setTickSpacing(double tickSpacing) {
        this.tickSpacing = tickSpacing;
        requestLayout();
    }

    public void setSnapToTicks(boolean snapToTicks) {
        this.snapToTicks = snapToTicks;
    }

    public void setShowTickMarks(boolean show) {
        ticks.setVisible(show);
    }

    public void setShowValue(boolean show) {
        valueText.setVisible(show);
    }

    /** The next drag step only takes the pointer as its reference and does not turn the knob. */
    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public void setValue(double value) {
        rawAngle = value;
        rotation.set(value);
    }

    private void turn(MouseEvent e) {
        // clockwise angle of the pointer, 0 at the top
        double angle = Math.toDegrees(Math.atan2(e.getX() - getWidth() / 2, getHeight() / 2 - e.getY()));
        if (!isFirst) {
            // a step over the top counts as the short way round, not a full turn
            double delta = (angle - lastPointerAngle + 540) % 360 - 180;
            rawAngle = Math.max(0, Math.min(360, rawAngle + delta));
            rotation.set(snapToTicks && tickSpacing > 0 ? Math.round(rawAngle / tickSpacing) * tickSpacing : rawAngle);
        }
        isFirst = false;
        lastPointerAngle = angle;
    }

    @Override
    protected void layoutChildren() {
        double cx = getWidth() / 2, cy = getHeight() / 2;
        double r = Math.min(cx, cy) * 0.8;
        face.setCenterX(cx);
        face.setCenterY(cy);
        face.setRadius(r);
        double a = Math.toRadians(rotation.get());
        marker.setCenterX(cx + Math.sin(a) * r * 0.75);
        marker.setCenterY(cy - Math.cos(a) * r * 0.75);
        marker.setRadius(r * 0.1);

        // the tick marks are only rebuilt when size or spacing changed
        String ticksKey = cx + "/" + cy + "/" + tickSpacing;
        if (!ticksKey.equals(ticks.getUserData())) {
            ticks.setUserData(ticksKey);
            ticks.getChildren().clear();
            for (double t = 0; tickSpacing > 0 && t <= 360; t += tickSpacing) {
                double ta = Math.toRadians(t);
                Line tick = new Line(cx + Math.sin(ta) * r * 1.05, cy - Math.cos(ta) * r * 1.05, cx + Math.sin(ta) * r * 1.2, cy - Math.cos(ta) * r * 1.2);
                tick.setStroke(Color.LIGHTGRAY);
                ticks.getChildren().add(tick);
            }
        }

        valueText.setText(String.format("%.0f", rotation.get()));
        valueText.relocate(cx - valueText.getLayoutBounds().getWidth() / 2, cy - valueText.getLayoutBounds().getHeight() / 2);
    }
}
