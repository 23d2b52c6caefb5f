package org.openjfx.programmerfx.logReader.controllers;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import org.openjfx.programmerfx.logReader.preferences.PreferencesController;

/**
 * Edits the log reader preferences: the log pattern, the folder the file chooser starts in and
 * whether folders are watched for changes.
 */
public class SettingsDialogController implements Initializable {

	@FXML private TextField logPattern;
	@FXML private TextField initialDir;
	@FXML private CheckBox watchDir;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		PreferencesController preferences = PreferencesController.getInstance();
		logPattern.setText(preferences.getCurrentLogPattern());
		initialDir.setText(preferences.getInitialDir());
		watchDir.setSelected(preferences.getWatchForDirChanges());
	}

	/**
	 * True while the content is not valid, i.e. while the pattern or the folder is empty; the
	 * dialog binds its OK button's disable state to it.
	 */
	public ObservableValue<Boolean> validContentProperty() {
		return logPattern.textProperty().isEmpty().or(initialDir.textProperty().isEmpty());
	}

	public void savePreferences() {
		PreferencesController preferences = PreferencesController.getInstance();
		preferences.setCurrentLogPattern(logPattern.getText());
		preferences.setInitialDir(initialDir.getText());
		preferences.setWatchForDirChanges(watchDir.isSelected());
	}

	@FXML
	private void onBrowse() {
		DirectoryChooser chooser = new DirectoryChooser();
		File current = new File(initialDir.getText());
		if (current.isDirectory()) {
			chooser.setInitialDirectory(current);
		}
		File dir = chooser.showDialog(initialDir.getScene().getWindow());
		if (dir != null) {
			initialDir.setText(dir.getPath());
		}
	}
}
