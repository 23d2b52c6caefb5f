/*
 * Configures one TouchSlider through chained calls. The builder creates the slider up front, and
 * each call writes straight into that slider's fields or shapes, then returns the builder so calls
 * can be chained. build() adds nothing of its own and hands back that same instance.
 */
package org.openjfx.programmerfx.touchslider;

import javafx.geometry.Orientation;
import javafx.scene.paint.Color;

/**
 * Fluent set-up of a TouchSlider: TouchSliderBuilder.create().name("1")...build().
 */
public class TouchSliderBuilder {

    /**
     * Created together with the builder and changed in place by every call. Calling build() twice
     * returns the same object, and calls made after build() still change the slider that was
     * returned.
     */
    private final TouchSlider slider = new TouchSlider();

    public static TouchSliderBuilder create() {
        return new TouchSliderBuilder();
    }

    public TouchSliderBuilder prefSize(double width, double height) {
        // Only prefSize and name go through the slider's setters. The other calls assign its
        // fields or its shapes' properties directly.
        slider.setPrefSize(width, height);
        return this;
    }

    public TouchSliderBuilder name(String name) {
        slider.setName(name);
        return this;
    }

    public TouchSliderBuilder orientation(Orientation orientation) {
        // Assigned as-is with no check, so null is stored if passed. The same holds for minValue,
        // range, formatString and observer below.
        slider.orientation = orientation;
        return this;
    }

    public TouchSliderBuilder minValue(double minValue) {
        slider.minValue = minValue;
        return this;
    }

    public TouchSliderBuilder range(double range) {
        slider.range = range;
        return this;
    }

    public TouchSliderBuilder formatString(String formatString) {
        slider.formatString = formatString;
        return this;
    }

    public TouchSliderBuilder barBackgroundColor(Color color) {
        // Each colour call sets the fill of one of the slider's own shapes immediately, not at
        // build time.
        slider.barBackground.setFill(color);
        return this;
    }

    public TouchSliderBuilder barColor(Color color) {
        slider.bar.setFill(color);
        return this;
    }

    public TouchSliderBuilder thumbColor(Color color) {
        slider.thumb.setFill(color);
        return this;
    }

    public TouchSliderBuilder valueTextColor(Color color) {
        slider.valueText.setFill(color);
        return this;
    }

    public TouchSliderBuilder nameTextColor(Color color) {
        slider.nameText.setFill(color);
        return this;
    }

    public TouchSliderBuilder valueVisible(boolean visible) {
        // Hides only the value text node; the slider itself stays visible.
        slider.valueText.setVisible(visible);
        return this;
    }

    public TouchSliderBuilder nameVisible(boolean visible) {
        slider.nameText.setVisible(visible);
        return this;
    }

    public TouchSliderBuilder onTouchSliderEvent(TouchSliderObserver observer) {
        slider.observer = observer;
        return this;
    }

    /**
     * Returns the instance the builder has been changing since create(); no new slider is made
     * here.
     */
    public TouchSlider build() {
        return slider;
    }
}
