/*
 * Shows live readings from a rail speed measuring device by binding labels and images to the
 * device's observable properties, so the view refreshes itself whenever those properties change.
 * `initialize` does nothing, so nothing is bound until `setObject` is called, which needs the FXML
 * fields to be injected already.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.openjfx.devices.UCon.UConModulObject;
import org.openjfx.devices.UCon.UConRailspeed;
import org.openjfx.programmerfx.util.ImageUtils;

public class MeasurementController implements Initializable {
    private UConRailspeed device;

    @FXML
    private Label speedlabel;
    @FXML
    private Label lengthlabel;
    @FXML
    private Label differencelabel;
    @FXML
    private ImageView lokleft, lokright;
    @FXML
    private Label arrowleft;
    @FXML
    private Label arrowright;
    @FXML
    private ImageView imageview;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * The argument is cast to `UConRailspeed`, so passing any other `UConModulObject` type throws
     * a `ClassCastException` before any binding is made.
     */
    public void setObject(UConModulObject device) {
        this.device = (UConRailspeed)device;
        imageview.setImage(ImageUtils.getImage(device.getDeviceImageUrl()));
        speedlabel.textProperty().bind(this.device.speedProperty().asString("%4.1f km/h"));
        lengthlabel.textProperty().bind(this.device.lengthProperty().asString("%d mm"));
        differencelabel.textProperty().bind(this.device.lengthToleranceProperty().asString());
        // A direction value of exactly 1 keeps the locomotive images left-to-right; any other
        // value mirrors them and, in the lines below, flips both arrow glyphs to point the other
        // way.
        lokleft.nodeOrientationProperty().bind(Bindings.when(this.device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
        lokright.nodeOrientationProperty().bind(Bindings.when(this.device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
        arrowleft.textProperty().bind(Bindings.when(this.device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
        arrowright.textProperty().bind(Bindings.when(this.device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
        // Each locomotive image is visible only while its matching `senser` property is true.
        lokleft.visibleProperty().bind(this.device.senserLeftProperty());
        lokright.visibleProperty().bind(this.device.senserRightProperty());
        // Readings flagged as not valid are hidden rather than cleared, so the label keeps its
        // last formatted text while invisible.
        speedlabel.visibleProperty().bind(this.device.validSpeedProperty());
        lengthlabel.visibleProperty().bind(this.device.validLengthProperty());
        differencelabel.visibleProperty().bind(this.device.validToleranceProperty());
    }
}
