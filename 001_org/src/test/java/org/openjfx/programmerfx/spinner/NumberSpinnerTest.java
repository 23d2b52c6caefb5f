/*
 * Checks that NumberSpinner keeps stepping within the min and max set after construction. The
 * range is narrowed from 0..255 to 1..3. A step up from 3 stays 3, a step down gives 2, and a step
 * down from 1 stays 1. The action handler is counted and must fire 3 times over these three steps
 * and two setValue calls.
 */
package org.openjfx.programmerfx.spinner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.FxmlTestSupport;

class NumberSpinnerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void stepsStayWithinMinAndMaxAndFireTheAction() {
        NumberSpinner spinner = new NumberSpinner(0, 255);
        AtomicInteger actions = new AtomicInteger();
        spinner.setOnAction(e -> actions.incrementAndGet());
        spinner.setMinValue(1);
        spinner.setMaxValue(3);

        spinner.setValue(3);
        spinner.step(1);
        assertEquals("3", spinner.getText());
        spinner.step(-1);
        assertEquals("2", spinner.getText());
        spinner.setValue(1);
        spinner.step(-1);
        assertEquals("1", spinner.getText());
        assertEquals(3, actions.get());
    }
}
