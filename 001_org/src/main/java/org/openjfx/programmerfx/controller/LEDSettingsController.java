/*
 * Controls a ShiftCommander's LED operators and its simulated clock. initialize binds the slider
 * labels and sets up the spinners and the curve combo. setObject then gathers the LED operators;
 * if there are none it disables the whole grid, otherwise it links the spinners, toggles, combo
 * and sliders to the device. Simulated time is a count in which 1800 is one hour and 30 is one
 * minute. updateTime keeps a clock update that came from the device from being sent back to it.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LEDSettingsController implements Initializable {

    @FXML
    private GridPane parent;
    @FXML 
    private Label whitetext;
    @FXML 
    private Slider redslider;
    @FXML 
    private Slider greenslider;
    @FXML 
    private Slider blueslider;
    @FXML 
    private Slider whiteslider;
    @FXML 
    private Label redtext;
    @FXML 
    private Label greentext;
    @FXML 
    private Label bluetext;
    @FXML
    private Spinner<Integer> hours;
    @FXML
    private Spinner<Integer> minutes;
    @FXML
    private ToggleButton startbutton;
    @FXML
    private ToggleButton pausebutton;
    @FXML
    private JFXComboBox<Integer> curvechoice;
    @FXML
    private Spinner<Integer> speedspinner;

    ShiftCommander device = null;
    /**
     * Time in milliseconds of the last device-driven spinner update; the spinner listeners send
     * nothing within 100 ms after it.
     */
    long updateTime = 0L;
    
    /**
     * Filled only by setObject, which adds to the list without clearing it first.
     */
    private ObservableList<SCLEDOperator> ledOps = FXCollections.observableArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Shows each slider value rounded with no decimals, so 127.6 shows as "128".
        redtext.textProperty().bind( redslider.valueProperty().asString( "%2.0f"));
        greentext.textProperty().bind( greenslider.valueProperty().asString( "%2.0f"));
        bluetext.textProperty().bind( blueslider.valueProperty().asString( "%2.0f"));
        whitetext.textProperty().bind( whiteslider.valueProperty().asString( "%2.0f"));

        setupSpinner( hours, 0, 23, "%02d", "");
        setupSpinner( minutes, 0, 59, "%02d", "");
        // Speed runs from 1 to 250, with a localized suffix after the number.
        setupSpinner( speedspinner, 1, 250, "%d", ResourceBundleUtil.getString("TimesText"));
        
        // Curve 0 shows the localized "none" text, and any other value fills the CurveText pattern
        // with its number. fromString always returns 0.
        curvechoice.setConverter( new StringConverter<Integer>() {
            @Override
            public String toString( Integer v) { 
                if( v != null) {
                    if( v == 0) {
                        return ResourceBundleUtil.getString("none.text");
                    } else {
                        return String.format( ResourceBundleUtil.getString("CurveText"), String.valueOf(v));
                    }
                } else {
                    return "";
                }
            }
            @Override
            public Integer fromString(String name) { return 0; }
        });                
        curvechoice.getSelectionModel().select(0);
    }
    

    public void setObject( ShiftCommander device) {
        this.device = device;

        // Reads operators only from the second child item, so the device needs at least two items.
        // If an exception occurs, the panel keeps what was gathered so far and is disabled when
        // that is nothing.
        if( device.isOperational() && !device.getItems().isEmpty()) {
            try {
                ((TreeObject)device.getItems().get( 1)).getItems()
                    .filtered( o -> ((SCOperator)o).getOpType() == SCOperator.OpType.SC4SCLED)
                    .forEach( (led) -> { ledOps.add( (SCLEDOperator) led);
                });
            } catch( Exception ex) {
            }
        }

        ledOps.forEach( op -> op.getNode());
        
        if( ledOps.isEmpty()) {
            parent.setDisable( true);
        } else {
            speedspinner.getValueFactory().valueProperty().bindBidirectional( device.simuSpeedProperty());
            // Splits the time into hours and minutes. For example, 2745 gives 1 hour and 945/30 =
            // 31 minutes, with the remainder 15 not shown.
            hours.getValueFactory().setValue( device.getSimuTime()/(30*60));
            minutes.getValueFactory().setValue( (device.getSimuTime()%(30*60))/30);
            // Device changes may arrive off the FX thread, so the update runs later on it.
            // updateTime is set before the values, so the spinner listeners skip sending them
            // back.
            device.simuTimeProperty().addListener( (o, ov, nv) -> {if( nv != null) {
                javafx.application.Platform.runLater( () -> {
                        updateTime = System.currentTimeMillis();
                        hours.getValueFactory().setValue( nv.intValue()/(30*60));
                        minutes.getValueFactory().setValue( (nv.intValue()%(30*60))/30);
                    }
                );
            }});
            speedspinner.disableProperty().bind( pausebutton.selectedProperty());
            // Keeps start and pause opposite. Start sets stopped to its inverse, pause is bound to
            // stopped both ways, and a change of stopped updates start.
            startbutton.selectedProperty().addListener( (o,ov,nv)->device.simuTimeStoppedProperty().set( !nv));
            startbutton.setSelected( !device.getSimuTimeStopped());
            pausebutton.setSelected( device.getSimuTimeStopped());
            pausebutton.selectedProperty().bindBidirectional( device.simuTimeStoppedProperty());
            device.simuTimeStoppedProperty().addListener( (o,ov,nv) -> startbutton.setSelected( !nv));
            hours.getValueFactory().valueProperty().addListener( (o,ov,nv) -> {
                if( System.currentTimeMillis() - updateTime > 100) {
                    int simuTime = device.getSimuTime();
                    if( simuTime/(30*60) != nv) {
                        // Keeps the part within the hour. For example, time 2745 with new hour 3
                        // gives 3*1800 + 945 = 6345, which is then sent.
                        device.setSimuTime( nv * (30*60) + simuTime%(30*60));
                        device.sendSimuTime();
                    }
                }
            });
            minutes.getValueFactory().valueProperty().addListener( (o,ov,nv) -> {
                if( System.currentTimeMillis() - updateTime > 100) {
                    int simuTime = device.getSimuTime();
                    if( (simuTime%(30*60))/30 != nv) {
                        // Keeps only whole hours, so the sub-minute remainder is lost. For
                        // example, 2745 with minute 10 gives 1*1800 + 300 = 2100.
                        simuTime = simuTime / (30*60);
                        device.setSimuTime( nv*30 + simuTime*(30*60));
                        device.sendSimuTime();
                    }
                }
            });
            // Starts from the first operator's node state by index. The listener is added
            // afterwards, so this initial choice sends nothing.
            curvechoice.getSelectionModel().select(ledOps.get( 0).getNode().getState());
            curvechoice.getSelectionModel().selectedItemProperty().addListener( (o,ov,nv) -> {
                if( nv != null) {
                    // The chosen curve goes to the node of every LED operator and is sent to it.
                    ledOps.forEach( op -> {
                        op.getNode().setState( nv);
                        op.getNode().sendNodeState();
                    });
                }
            });
            // Moving any slider resets the curve to 0, which the combo listener sends as node
            // state. All four channels are then set on every operator, using the other sliders'
            // current values.
            redslider.valueProperty().addListener( (o, ov, nv) ->  { curvechoice.setValue(0); ledOps.forEach( led -> led.setLEDChannels(nv.intValue(), (int)greenslider.getValue(), (int)blueslider.getValue(), (int)whiteslider.getValue()));});
            greenslider.valueProperty().addListener( (o, ov, nv) -> { curvechoice.setValue(0); ledOps.forEach( led -> led.setLEDChannels((int)redslider.getValue(), nv.intValue(), (int)blueslider.getValue(), (int)whiteslider.getValue()));});
            blueslider.valueProperty().addListener( (o, ov, nv) ->  { curvechoice.setValue(0); ledOps.forEach( led -> led.setLEDChannels((int)redslider.getValue(), (int)greenslider.getValue(), nv.intValue(), (int)whiteslider.getValue()));});
            whiteslider.valueProperty().addListener( (o, ov, nv) -> { curvechoice.setValue(0); ledOps.forEach( led -> led.setLEDChannels((int)redslider.getValue(), (int)greenslider.getValue(), (int)blueslider.getValue(), nv.intValue()));});
        }
    }

    /**
     * Builds a clamped integer spinner with a text suffix. The format "%02d" with an empty suffix
     * shows 7 as "07 ".
     */
    private void setupSpinner( Spinner spinner, int minVal, int maxVal, String digits, String addText) {
        SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory( minVal, maxVal);
        factory.setConverter( new StringConverter<Integer>() {
            @Override
            public String toString( Integer value) { 
                if( value == null) return "";

                String format = String.format( "%s %%s", digits);
                return String.format( format, value, addText);
            }
            @Override
            public Integer fromString(String string) {
                // Strips the suffix, turns commas into dots, drops one leading zero, truncates the
                // parsed double and clamps it. For example, "07" gives 7, "300" with a maximum of
                // 250 gives 250, "0" gives 0, and unparseable text keeps the current value.
                String valuewithoutunits = string.replaceAll(addText,"").replaceAll(",", ".").trim();
                if( valuewithoutunits.startsWith("0"))
                    valuewithoutunits = valuewithoutunits.substring(1);
                if( valuewithoutunits.isEmpty())
                    return 0;
                else {
                    int value;
                    try {
                        value = (int) Double.parseDouble( valuewithoutunits);
                    } catch( NumberFormatException ex) {
                        return (Integer) factory.getValue();
                    }
                    if( value > maxVal) value = maxVal;
                    if( value < minVal) value = minVal;
                    return value;
                }
            }
        });
        TextFormatter formatter = new TextFormatter<>( factory.getConverter(), factory.getValue());
        spinner.setValueFactory( factory);
        spinner.setEditable( true);
        spinner.getEditor().setTextFormatter( formatter);
        // Typed text is only taken over when focus leaves, so the editor contents are parsed and
        // committed then.
        spinner.focusedProperty().addListener((s, ov, nv) -> {
            if (nv) return;
            String text = spinner.getEditor().getText();
            factory.setValue( factory.getConverter().fromString(text));
        });
    }
}
