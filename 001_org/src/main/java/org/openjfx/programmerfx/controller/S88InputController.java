/*
 * Shows one input channel of an S88 module. setObject takes the module and an input index and
 * binds the channel's name and occupied state to the labels. For RailCom modules it also binds the
 * current and shortcut state, using CSS pseudo classes, and keeps a row of address labels in step
 * with the channel's address list. initialize must have created the pseudo classes before
 * setObject runs.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.chart.AreaChart;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.openjfx.devices.S88.S88CarIR8;
import org.openjfx.devices.S88.S88InputChannel;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.S88.S88SCModule8;
import org.openjfx.devices.S88.S88SCModule8P;

public class S88InputController implements Initializable {
    S88ModulObject device;
    S88InputChannel channel;
    Integer inputIdx;

    /**
     * Starting font size, kept until setObject binds it to a quarter of the pane width for modules
     * without RailCom.
     */
    private DoubleProperty fontSize = new SimpleDoubleProperty(10);
    private DoubleProperty radius = new SimpleDoubleProperty(10);

    private PseudoClass occupiedPS;
    private PseudoClass shortcutPS;

    @FXML
    private AreaChart qoschart;
    @FXML
    private AnchorPane parent;
    @FXML
    private Label inputname;
    @FXML
    private Label lok;
    @FXML
    private Label occupied;
    @FXML
    private ProgressBar current;
    @FXML
    private Group group;
    @FXML
    private VBox vbox;
    @FXML
    private Label shortcut;
    @FXML
    private FlowPane lokpane;
    @FXML
    private HBox lokparent;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The labels toggle these pseudo classes, so any CSS styling for the occupied and shortcut
        // states must use these names.
        occupiedPS = PseudoClass.getPseudoClass("OCCUPIED");
        shortcutPS = PseudoClass.getPseudoClass("SHORTCUT");
    }

    public void setObject(S88ModulObject device, int inputIdx) {
        this.device = device;
        this.channel = device.getChannel(inputIdx);

        if (device.hasRailCom()) {
            // The cast assumes that a module reporting RailCom returns RailCom channels.
            S88RailComInputChannel rcChannel = (S88RailComInputChannel)channel;
            // Rebuilds the whole row with one 55x22 label per address. SCModule8 and SCModule8P
            // get a lok image chosen by direction, and CarIR8 gets the lkw image. Because the
            // classes are compared exactly, subclasses and other modules get no image.
            Runnable rebuildLokRow = () -> {
                    lokparent.getChildren().clear();
                    rcChannel.dccAddrs.forEach(dccAddr -> {
                        Label l = new Label(dccAddr.addrProperty().getValue().toString());
                        l.setPrefSize(55,22);
                        l.setTextFill(Color.WHITE);
                        l.setTextAlignment(TextAlignment.CENTER);
                        l.setAlignment(Pos.CENTER);
                        if ( device.getClass() == S88SCModule8.class  || device.getClass() == S88SCModule8P.class) {
                            if (dccAddr.directionProperty().get()) {
                                l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lok2.png);-fx-font-size: 12px;");
                            } else {
                                l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lok.png);-fx-font-size: 12px;");
                            }
                        } else if ( device.getClass() == S88CarIR8.class ){
                            l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lkw.png);-fx-font-size: 12px;");
                        }
                        lokparent.getChildren().add(l);
                    });
            };
            // The row is rebuilt once per change step in c, so a batch of several changes rebuilds
            // it more than once.
            rcChannel.dccAddrs.addListener((ListChangeListener<Object>) c -> {
                while (c.next()) {
                    rebuildLokRow.run();
                }
            });
            rebuildLokRow.run();

            if (device.hasCurrent()) {
                // Current is scaled from 0..255 to the bar's 0..1, so 128 shows the bar about half
                // full.
                current.progressProperty().bind(rcChannel.currentProperty().divide(255.0));
            } else {
                current.setVisible(false);
            }

            // Shortcut numbering starts at 9: module 3, input 0 shows "3.9".
            shortcut.setText(String.format("%d.%d", device.getAddr(), inputIdx+9));
        } else {
            // Without RailCom the name font tracks the pane width; a 120 px wide pane gives 30.
            fontSize.bind(parent.widthProperty().divide(4.0));
            inputname.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));
            
            current.setVisible(false);
            shortcut.setVisible(false);
            lokparent.setPrefHeight(0);
        }
        
        inputname.textProperty().bind(channel.channelNameProperty());
        // Occupied numbering starts at 1: module 3, input 0 shows "3.1".
        occupied.setText(String.format("%d.%d", device.getAddr(), inputIdx + 1));
        channel.occupiedProperty().addListener( (observable, oldValue, newValue) -> occupied.pseudoClassStateChanged(occupiedPS, newValue));
        // Sets the initial state, because the listener above only reacts to later changes.
        occupied.pseudoClassStateChanged(occupiedPS, channel.getOccupied());


        // Exact class check, so shortcut state is tracked only for channels whose class is
        // S88RailComInputChannel itself, not subclasses.
        if (channel.getClass() == S88RailComInputChannel.class) {
            S88RailComInputChannel rc = (S88RailComInputChannel)channel;
            rc.shortcutProperty().addListener( (observable, oldValue, newValue) -> shortcut.pseudoClassStateChanged(shortcutPS, newValue));
            shortcut.pseudoClassStateChanged(shortcutPS, rc.getShortcut());
        }
    }
}
