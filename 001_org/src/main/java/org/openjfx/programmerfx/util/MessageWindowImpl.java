/*
 * Declares the dialog operations callers need for confirmations, exception reports, information
 * alerts with an optional image, and text input. The implementing class decides how they are
 * shown.
 */
package org.openjfx.programmerfx.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;

public interface MessageWindowImpl {
	/**
	 * The Optional lets callers tell which button closed the dialog, or that none was chosen.
	 */
	Optional<ButtonType> showConfirm(final String title, final String headerText, final String contentText);
	void showException(final String title, final String headerText, final String contentText, final Exception exception);
	void showInformation(final String title, final String headerText, final String contentText, final Alert.AlertType alertType);
	void showInformation(final String title, final String headerText, final String contentText, final ImageView image, final Alert.AlertType alertType);
	/**
	 * The overload without content takes only a title and a header.
	 */
	String showTextInput(final String title , final String headerText, final String content);
	String showTextInput(final String title , final String headerText);
}
