/*
 * Drives a DCC control panel. It toggles a device's DCC output and booster power, keeps a table of
 * locomotives added by address, and ties the speed slider, direction button and F0 to F12 toggles
 * to whichever locomotive is selected. initialize wires only the stop button, so the other
 * controls act only after setObject has run. Selecting a row unbinds every control from the
 * previous locomotive and binds it to the new one. The address field is checked on each key
 * release to enable or disable the add buttons.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.DCCItems.DccItem;
import org.openjfx.devices.UCon.DCCItems.DccLok;

public class DCCController implements Initializable{
    
    DCC device;
    ResourceBundle bundle;

    /**
     * The table's backing list. In this controller only addlokbutton adds to it, so every item is
     * a DccLok, which the casts in the selection listener rely on.
     */
    ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
    
    @FXML
    private ToggleButton    activatedccbutton;
    @FXML
    private ToggleButton    powerbutton;
    @FXML
    private TextField       dccaddress;
    @FXML
    private Label           speedlabel;
    @FXML
    private Slider          speedslider;
    @FXML
    private Button          stopbutton;
    @FXML
    private Button          directionbutton;
    @FXML
    private Button          addlokbutton;
    @FXML
    private Button          addfuncbutton;
    @FXML
    private Button          addswitchbutton;
    @FXML
    private Label           dcclabel;
    
    @FXML
    private TableView<DccItem>  itemtable;
    
    @FXML
    private Button estopbutton;
    @FXML
    private ToggleButton f0button;
    @FXML
    private ToggleButton f1button;
    @FXML
    private ToggleButton f2button;
    @FXML
    private ToggleButton f3button;
    @FXML
    private ToggleButton f4button;
    @FXML
    private ToggleButton f5button;
    
    @FXML
    private ToggleButton f6button;
    @FXML
    private ToggleButton f7button;
    @FXML
    private ToggleButton f8button;
    @FXML
    private ToggleButton f9button;
    @FXML
    private ToggleButton f10button;
    @FXML
    private ToggleButton f11button;
    @FXML
    private ToggleButton f12button;

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb;
        
        stopbutton.setOnAction((e) -> {
            // Through the slider's bidirectional binding this also sets the selected locomotive's
            // speed to 0; with nothing selected, only the slider moves.
            speedslider.setValue(0);
        });
        
    }    
    
    public void setObject(DCC device) {
        this.device = device;
        
        // Bidirectional, so toggling the button changes the device state and outside changes
        // update the button.
        activatedccbutton.selectedProperty().bindBidirectional(device.dccActiveProperty());
        powerbutton.selectedProperty().bindBidirectional(device.getDevice().boosterPowerProperty());
        
        // The binding has already updated boosterPowerProperty when the action fires, so the new
        // state is what sendAllBoosterPower receives.
        powerbutton.setOnAction(event -> {
            device.getDevice().sendAllBoosterPower(device.getDevice().getBoosterPower());
        });
        
        estopbutton.setOnAction((a) -> {
            DccItem item = itemtable.getSelectionModel().getSelectedItem();
            
            if (item == null) return;
            
            // An exact class match, so only plain DccLok items are stopped; other item types,
            // including subclasses, are ignored.
            if (item.getClass() == DccLok.class) {
                ((DccLok)item).stop();
            }
        });
        
        itemtable.setItems(dccItems);
        
        dccaddress.setOnKeyReleased((e) -> {
            checkDccInput(dccaddress);
        });
        
        addlokbutton.setOnAction((event) -> {
            // checkDccInput disables this button whenever the field does not hold 1 to 10239.
            DccLok lok = new DccLok(Integer.valueOf(dccaddress.getText()), device, bundle);
            
            dccItems.add(lok);
            // Selecting the new locomotive fires the selection listener, which binds the controls
            // to it.
            itemtable.getSelectionModel().select(lok);
        });
        
        itemtable.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            
            DccLok oldLok = (DccLok) ov;
            
            // Unbinding first keeps the shared controls from linking the old locomotive's
            // properties to the new one's; otherwise moving the slider would change both speeds.
            if (oldLok != null) {
                directionbutton.setOnAction(null);
                directionbutton.textProperty().unbind();
                
                speedslider.valueProperty().unbindBidirectional(oldLok.speedProperty());
                
                f0button.selectedProperty().unbindBidirectional(oldLok.f0Property());
                f1button.selectedProperty().unbindBidirectional(oldLok.f1Property());
                f2button.selectedProperty().unbindBidirectional(oldLok.f2Property());
                f3button.selectedProperty().unbindBidirectional(oldLok.f3Property());
                f4button.selectedProperty().unbindBidirectional(oldLok.f4Property());
                f5button.selectedProperty().unbindBidirectional(oldLok.f5Property());
                f6button.selectedProperty().unbindBidirectional(oldLok.f6Property());
                f7button.selectedProperty().unbindBidirectional(oldLok.f7Property());
                f8button.selectedProperty().unbindBidirectional(oldLok.f8Property());
                f9button.selectedProperty().unbindBidirectional(oldLok.f9Property());
                f10button.selectedProperty().unbindBidirectional(oldLok.f10Property());
                f11button.selectedProperty().unbindBidirectional(oldLok.f11Property());
                f12button.selectedProperty().unbindBidirectional(oldLok.f12Property());
            }
            
            // With no selection the speed controls are disabled; the function toggles stay enabled
            // but are no longer bound to any locomotive.
            if (nv == null) {
                dcclabel.setText("");
                dcclabel.setDisable(true);
                speedlabel.setDisable(true);
                directionbutton.setDisable(true);
                speedslider.setDisable(true);
                
            } else {
                DccLok lok = (DccLok) nv;
                dcclabel.setText(String.valueOf(lok.getAddr()));

                // Direction true shows "<" and false shows ">". The button flips the property and
                // the bound text follows.
                directionbutton.textProperty().bind(new When(lok.directionProperty()).then("<").otherwise(">"));
                directionbutton.setOnAction(event -> {
                    lok.directionProperty().set(!lok.directionProperty().get());            
                });
                
                // bindBidirectional first copies the locomotive's speed into the slider, so the
                // panel shows its stored speed. The function toggles below likewise take its F0 to
                // F12 states.
                speedslider.valueProperty().bindBidirectional(lok.speedProperty());
                
                f0button.selectedProperty().bindBidirectional(lok.f0Property());
                f1button.selectedProperty().bindBidirectional(lok.f1Property());
                f2button.selectedProperty().bindBidirectional(lok.f2Property());
                f3button.selectedProperty().bindBidirectional(lok.f3Property());
                f4button.selectedProperty().bindBidirectional(lok.f4Property());
                f5button.selectedProperty().bindBidirectional(lok.f5Property());
                f6button.selectedProperty().bindBidirectional(lok.f6Property());
                f7button.selectedProperty().bindBidirectional(lok.f7Property());
                f8button.selectedProperty().bindBidirectional(lok.f8Property());
                f9button.selectedProperty().bindBidirectional(lok.f9Property());
                f10button.selectedProperty().bindBidirectional(lok.f10Property());
                f11button.selectedProperty().bindBidirectional(lok.f11Property());
                f12button.selectedProperty().bindBidirectional(lok.f12Property());

                // For example, direction true and speed 42.4 show "-42". bind replaces the binding
                // left from the previous locomotive.
                speedlabel.textProperty().bind(
                   Bindings.concat(
                       new When(lok.directionProperty()).then("-").otherwise(""),
                       speedslider.valueProperty().asString("%2.0f")));


                dcclabel.setDisable(false);
                speedlabel.setDisable(false);
                directionbutton.setDisable(false);
                speedslider.setDisable(false);
            }
        });
    }
    
    /**
     * Accepts only digit strings whose value is 1 to 10239. Both "0" and "10240" disable the add
     * buttons. A non-digit character marks the field and disables the add buttons.
     */
    private Boolean checkDccInput(TextField w)
    {       
        String allowedCharacters = "0123456789";               

        String currentText=w.getText();
        // An empty string passes this loop and is rejected below as 0.
        for(int i=0;i<currentText.length();i++)
        {
            if(allowedCharacters.indexOf(currentText.charAt(i))==-1)
            {
                addlokbutton.setDisable(true);
                addfuncbutton.setDisable(true);
                setErrorIndicator(w);
                return false;
            }
        }
        
        // An empty field counts as an invalid address
        int dccAddr;
        try {
            // Digit-only text can still overflow int, e.g. "99999999999"; that throws and is
            // treated as 0.
            dccAddr = currentText.isEmpty() ? 0 : Integer.valueOf(currentText);
        } catch (NumberFormatException ex) {
            dccAddr = 0;
        }
        
        // An out-of-range address gets the same treatment as a bad character.
        if ((dccAddr <= 0) || (dccAddr > 10239)) {
            addlokbutton.setDisable(true);
            addfuncbutton.setDisable(true);
        
            setErrorIndicator(w);
            return false;
        } 
        
        // Passing both checks re-enables the add buttons and clears the red marking.
        addlokbutton.setDisable(false);
        addfuncbutton.setDisable(false);
        
        clearErrorIndicator(w);
        return true; 
    }
    
    private void setErrorIndicator(TextField w) {
        w.setStyle("-fx-background-color: red;");
    }
    
    private void clearErrorIndicator(TextField w) {
        // Null removes the inline style, so the field returns to its default look.
        w.setStyle(null);
    }    
}
