package org.openjfx.programmerfx.controller;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * An editable time of day spinner (HH:mm:ss) stepping in 2 seconds, the time unit of the LED
 * curves.
 */
public class LEDTimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public LEDTimeSpinner(LocalTime time) {
        SpinnerValueFactory<LocalTime> factory = new SpinnerValueFactory<LocalTime>() {
            @Override
            public void decrement(int steps) {
                setValue(getValue().minusSeconds(2L * steps));
            }

            @Override
            public void increment(int steps) {
                setValue(getValue().plusSeconds(2L * steps));
            }
        };
        factory.setConverter(new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime t) {
                return t == null ? "" : FORMAT.format(t);
            }

            @Override
            public LocalTime fromString(String text) {
                // text that is no time keeps the current value
                try {
                    return LocalTime.parse(text.trim(), FORMAT);
                } catch (DateTimeParseException e) {
                    return factory.getValue();
                }
            }
        });
        factory.setValue(time);
        setValueFactory(factory);
        setEditable(true);
    }

    /**
     * The time in 2-second units, e.g. 15:01:02 gives 27031. Text typed into the editor is
     * taken first.
     */
    public int getTime() {
        commitValue();
        return getValue().toSecondOfDay() / 2;
    }
}
