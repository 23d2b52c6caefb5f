/*
 * Empty controller for the loading window: initialize does no setup, so the view runs on its FXML
 * alone.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class LoadingWindowController implements Initializable {

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}
}
