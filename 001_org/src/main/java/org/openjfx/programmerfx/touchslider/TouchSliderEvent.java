/*
 * Immutable pair of an event source and a double value, delivered to
 * TouchSliderObserver.onTouchSliderEvent.
 */
package org.openjfx.programmerfx.touchslider;

public class TouchSliderEvent {

    private final Object src;
    private final double value;

    public TouchSliderEvent(Object src, double value) {
        this.src = src;
        this.value = value;
    }

    public Object getSource() {
        return src;
    }

    public double getValue() {
        return value;
    }
}
