package org.openjfx.programmerfx.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.openjfx.programmerfx.MainWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialogs of the application. Every method waits until the dialog is closed, so it must be
 * called on the FX thread.
 */
public class MessageWindow implements MessageWindowImpl {
	private static final Logger log = LoggerFactory.getLogger(MessageWindow.class);

	/**
	 * OK and Cancel; empty when the dialog is closed without a button.
	 */
	@Override
	public Optional<ButtonType> showConfirm(final String title, final String headerText, final String contentText) {
		return prepare(new Alert(Alert.AlertType.CONFIRMATION), title, headerText, contentText).showAndWait();
	}

	/**
	 * The stack trace is shown in the expandable details.
	 */
	@Override
	public void showException(final String title, final String headerText, final String contentText, final Exception exception) {
		Alert alert = prepare(new Alert(Alert.AlertType.ERROR), title, headerText, contentText);
		StringWriter trace = new StringWriter();
		exception.printStackTrace(new PrintWriter(trace));
		TextArea textArea = new TextArea(trace.toString());
		textArea.setEditable(false);
		alert.getDialogPane().setExpandableContent(textArea);
		alert.showAndWait();
	}

	@Override
	public void showInformation(final String title, final String headerText, final String contentText, final Alert.AlertType alertType) {
		prepare(new Alert(alertType), title, headerText, contentText).showAndWait();
	}

	@Override
	public void showInformation(final String title, final String headerText, final String contentText, final ImageView image, final Alert.AlertType alertType) {
		Alert alert = prepare(new Alert(alertType), title, headerText, contentText);
		alert.setGraphic(image);
		alert.showAndWait();
	}

	/**
	 * content is the text the input field starts with. Returns null when cancelled.
	 */
	@Override
	public String showTextInput(final String title, final String headerText, final String content) {
		return prepare(new TextInputDialog(content), title, headerText, null).showAndWait().orElse(null);
	}

	@Override
	public String showTextInput(final String title, final String headerText) {
		return showTextInput(title, headerText, "");
	}

	/**
	 * Tells the user that the program restarts. With a process builder, that process is started
	 * and this program ends; without one the user restarts it.
	 */
	public void showRestartWindow(final String title, final String text, final ProcessBuilder pb) {
		prepare(new Alert(Alert.AlertType.INFORMATION), title, null, text).showAndWait();
		if (pb != null) {
			try {
				log.info("Restarting ({}) ...", pb.command());
				pb.start();
				Platform.exit();
				System.exit(0);
			} catch (IOException e) {
				log.error(String.format("Unable to restart. Exception is (%s).", e.getMessage()));
				showException(title, null, text, e);
			}
		}
	}

	private <T extends Dialog<?>> T prepare(T dialog, String title, String headerText, String contentText) {
		dialog.setTitle(title);
		dialog.setHeaderText(headerText);
		dialog.setContentText(contentText);
		dialog.setResizable(true);
		((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(ImageUtils.getImage(Reference.NODE_ICON, true));
		dialog.getDialogPane().getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());
		return dialog;
	}
}
