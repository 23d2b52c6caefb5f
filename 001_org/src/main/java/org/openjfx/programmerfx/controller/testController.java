package org.openjfx.programmerfx.controller;

/**
 * Controller of test.fxml; onTest in LCNodeListController and LCNodeSettingsController only casts
 * to it.
 */
public class testController {
}
