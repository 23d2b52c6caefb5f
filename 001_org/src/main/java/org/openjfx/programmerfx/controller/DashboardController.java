/*
 * Runs a dashboard whose sidebar is handled by a SidebarControl, with a hamburger button that
 * collapses or expands the sidebar. initialize links the sidebar to the navbar and content pane,
 * and setObject must come after it to pass in the device and set up the toggle.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.transitions.hamburger.HamburgerSlideCloseTransition;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.util.SidebarControl;

public class DashboardController implements Initializable {

    @FXML
    VBox navbar;

    @FXML
    BorderPane ground;

    @FXML
    JFXHamburger hamburger;

    @FXML
    Label info;

    private boolean isHide = false;

    private SidebarControl sidebarControl = new SidebarControl();

    public void initialize(URL url, ResourceBundle rb) {
        sidebarControl.init(navbar, ground);
    }

    public void setObject(TreeObject device, String text) {
        sidebarControl.setObject(device);
        info.setText(text);

        hamburger.setPrefSize(40,32);
        HamburgerSlideCloseTransition burgerTask = new HamburgerSlideCloseTransition(hamburger);
        // Starting at rate -1 means the first press flips it to 1 and plays the close animation
        // forward, and each later press reverses its direction.
        burgerTask.setRate(-1);
        hamburger.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            burgerTask.setRate(burgerTask.getRate() * -1);
            burgerTask.play();
            double x;
            // The content pane's left anchor follows the sidebar's width: 54 when collapsed and
            // 200 when shown again.
            if (isHide) {
                x = 200;
            } else {
                x = 54;
            }
            isHide = !isHide;
            AnchorPane.setLeftAnchor(ground, x);
        });
    }

    public SidebarControl getSidebarControl() {
        return sidebarControl;
    }
}
