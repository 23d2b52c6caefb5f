/*
 * All state apart from the bounds is the field's text: step parses it, clamps it and writes it
 * back, while setText and the bound setters skip clamping until the next step.
 */
package org.openjfx.programmerfx.spinner;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * An integer text field with up/down buttons. The buttons step the value within min and max and
 * then fire the action handler, the same as Enter in the field does.
 */
public class NumberSpinner extends HBox {

    private final TextField field = new TextField();
    private final Button up = new Button("+");
    private final Button down = new Button("-");
    private int minValue;
    private int maxValue;

    public NumberSpinner(int min, int max) {
        minValue = min;
        maxValue = max;
        field.setPrefColumnCount(4);
        // Keeps the buttons out of the focus order, so Tab skips them.
        up.setFocusTraversable(false);
        down.setFocusTraversable(false);
        up.setOnAction(e -> step(1));
        down.setOnAction(e -> step(-1));
        getChildren().addAll(field, down, up);
        setValue(min);
    }

    void step(int delta) {
        int value;
        try {
            // With min 0 and max 10, text "7" and +1 gives 8, text "10" and +1 clamps to 10, and
            // unreadable text falls back to min without the step.
            value = Integer.parseInt(field.getText().trim()) + delta;
        } catch (NumberFormatException e) {
            value = minValue;
        }
        setValue(Math.max(minValue, Math.min(maxValue, value)));
        // Fired even when clamping left the value unchanged.
        field.fireEvent(new ActionEvent());
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        field.setOnAction(handler);
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }

    public void setValue(Integer value) {
        field.setText(String.valueOf(value));
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setEditable(boolean editable) {
        field.setEditable(editable);
        // Disabling the buttons too stops stepping a read-only value.
        up.setDisable(!editable);
        down.setDisable(!editable);
    }
}
