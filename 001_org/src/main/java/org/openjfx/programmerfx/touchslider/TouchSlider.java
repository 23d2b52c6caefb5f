package org.openjfx.programmerfx.touchslider;

import javafx.geometry.Orientation;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * A bar that the user drags or taps to set a value from minValue to minValue + range. Only a
 * user change is passed to the observer as a TouchSliderEvent; setValue fires nothing.
 * The fields are set by TouchSliderBuilder.
 */
public class TouchSlider extends Region {

    private static final double THUMB = 6;

    final Rectangle barBackground = new Rectangle();
    final Rectangle bar = new Rectangle();
    final Rectangle thumb = new Rectangle();
    final Text valueText = new Text();
    final Text nameText = new Text();
    private String name = "";
    private double value;

    Orientation orientation = Orientation.HORIZONTAL;
    double minValue = 0;
    double range = 100;
    String formatString = "%.0f";
    TouchSliderObserver observer;

    TouchSlider() {
        getChildren().addAll(barBackground, bar, thumb, valueText, nameText);
        valueText.setMouseTransparent(true);
        nameText.setMouseTransparent(true);
        setOnMousePressed(this::touch);
        setOnMouseDragged(this::touch);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        requestLayout();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = Math.max(minValue, Math.min(minValue + range, value));
        requestLayout();
    }

    private void touch(MouseEvent e) {
        // vertical bars grow from the bottom, horizontal ones from the left
        double fraction = orientation == Orientation.VERTICAL ? 1 - e.getY() / getHeight() : e.getX() / getWidth();
        setValue(minValue + Math.max(0, Math.min(1, fraction)) * range);
        if (observer != null) {
            // the shown whole value plus 0.5, which an observer's (int)(value - 0.5) turns back into it
            observer.onTouchSliderEvent(new TouchSliderEvent(this, Math.round(value) + 0.5));
        }
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        double fraction = range == 0 ? 0 : (value - minValue) / range;
        barBackground.setWidth(w);
        barBackground.setHeight(h);
        if (orientation == Orientation.VERTICAL) {
            double y = (h - THUMB) * (1 - fraction);
            bar.relocate(0, y);
            bar.setWidth(w);
            bar.setHeight(h - y);
            thumb.relocate(0, y);
            thumb.setWidth(w);
            thumb.setHeight(THUMB);
        } else {
            double x = (w - THUMB) * fraction;
            bar.setWidth(x + THUMB);
            bar.setHeight(h);
            thumb.relocate(x, 0);
            thumb.setWidth(THUMB);
            thumb.setHeight(h);
        }
        valueText.setText(String.format(formatString, value));
        valueText.relocate((w - valueText.getLayoutBounds().getWidth()) / 2, 2);
        nameText.setText(name);
        nameText.relocate((w - nameText.getLayoutBounds().getWidth()) / 2, h - nameText.getLayoutBounds().getHeight() - 2);
    }
}
