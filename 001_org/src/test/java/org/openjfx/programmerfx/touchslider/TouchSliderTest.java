/*
 * Checks how a vertical TouchSlider, built with TouchSliderBuilder, reports values to its
 * observer. A programmatic setValue posts no TouchSliderEvent. A press and a drag on the 40 by 250
 * node each post one, and that event's source is the slider itself, carrying its name.
 */
package org.openjfx.programmerfx.touchslider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.FxmlTestSupport;

class TouchSliderTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void touchFiresTheValueToTheObserverButSetValueDoesNot() {
        List<TouchSliderEvent> events = new ArrayList<>();
        TouchSlider slider = TouchSliderBuilder.create().prefSize(40, 250).name("17").orientation(Orientation.VERTICAL)
                .minValue(0).range(255).onTouchSliderEvent(events::add).build();
        // The size is set by hand because the node is in no shown scene, and the value the mouse
        // position gives depends on the slider's height.
        slider.resize(40, 250);

        slider.setValue(100);
        assertEquals(0, events.size());

        // top of a vertical slider is the maximum, the middle half of the range
        slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 20, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
        slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, 20, 125, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
        assertEquals(2, events.size());
        assertSame(slider, events.get(0).getSource());
        // Worked numbers from the assertions: y 0 of 250 gives 255.5, and y 125, half the height,
        // gives 128.5, so half the height spans 127 of the values.
        assertEquals(255.5, events.get(0).getValue(), 1e-6);
        assertEquals(128.5, events.get(1).getValue(), 1e-6);
        assertEquals("17", ((TouchSlider) events.get(1).getSource()).getName());
    }
}
