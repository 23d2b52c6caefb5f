/*
 * Keeps the single label of the restore window's status bar; RestoreLoksListController writes
 * record counts into it through setStatus.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreLoksListStatusBarController implements Initializable {
    private final static Logger log = LoggerFactory.getLogger(RestoreLoksListStatusBarController.class);

    @FXML
    private Label statustext;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Text text = new Text("");
        // Measures the rounded line height of an empty Text node and only logs it.
        double rem = Math.rint(text.getLayoutBounds().getHeight());
        log.info(String.format("Height (%.2f)", rem));
    }

    public void setStatus(String statusText) {
        this.statustext.setText(statusText);
    }
}
