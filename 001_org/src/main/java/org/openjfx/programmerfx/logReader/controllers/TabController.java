package org.openjfx.programmerfx.logReader.controllers;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import org.openjfx.devices.DeviceObject;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.logReader.core.LogEventRepository;
import org.openjfx.programmerfx.logReader.model.LogEvent;
import org.openjfx.programmerfx.logReader.model.PatternKeywords;
import org.openjfx.programmerfx.logReader.model.ui.LogEventTableRow;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * One tab of the log reader: the events of a log file's repository in a table. While the tab is
 * selected, the reader's clear and save buttons act on it.
 */
public class TabController {

	public enum Type {
		FILE, CONSOLE, LOGGING
	}

	@FXML private Tab tab;
	@FXML private TableView<LogEvent> tableView;
	@FXML private TableColumn<LogEvent, String> dateColumn;
	@FXML private TableColumn<LogEvent, String> threadColumn;
	@FXML private TableColumn<LogEvent, String> levelColumn;
	@FXML private TableColumn<LogEvent, String> loggerColumn;
	@FXML private TableColumn<LogEvent, String> messageColumn;

	private File file;
	private LogReaderController logReader;

	/**
	 * The file must have been parsed into its repository before. The device and event bus are
	 * not used by any tab type yet.
	 */
	public void initData(Type type, File file, LogReaderController logReader, StatusBarController statusBar, DeviceObject dev, EventBus eventBus) {
		this.file = file;
		this.logReader = logReader;

		setColumn(dateColumn, PatternKeywords.DATE);
		setColumn(threadColumn, PatternKeywords.THREAD);
		setColumn(levelColumn, PatternKeywords.LEVEL);
		setColumn(loggerColumn, PatternKeywords.LOGGER);
		setColumn(messageColumn, PatternKeywords.MESSAGE);
		tableView.setRowFactory(tv -> new LogEventTableRow());
		ObservableList<LogEvent> events = LogEventRepository.getRepository(file.getAbsolutePath());
		tableView.setItems(events);

		tab.selectedProperty().addListener((o, ov, selected) -> {
			if (selected) {
				logReader.getClearButton().setOnAction(e -> tableView.getItems().clear());
				logReader.getSaveButton().setOnAction(e -> saveEvents());
			}
		});
		if (statusBar != null) {
			statusBar.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberText"), String.valueOf(events.size())));
		}
	}

	private void setColumn(TableColumn<LogEvent, String> column, PatternKeywords keyword) {
		column.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getProperty(keyword.name())));
	}

	/**
	 * Called when the tab closes: the table lets go of the events and the repository is dropped.
	 * If the tab is the selected one, the reader's buttons stop acting on it.
	 */
	public void removeTableViewClases() {
		tableView.setItems(null);
		LogEventRepository.removeRepository(file.getAbsolutePath());
		if (tab.isSelected()) {
			logReader.getClearButton().setOnAction(null);
			logReader.getSaveButton().setOnAction(null);
		}
	}

	/**
	 * Writes the events shown, one line each, with their fields separated by blanks.
	 */
	private void saveEvents() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialFileName(file.getName());
		File target = fileChooser.showSaveDialog(tableView.getScene().getWindow());
		if (target == null) {
			return;
		}
		List<String> lines = tableView.getItems().stream()
				.map(event -> Arrays.stream(PatternKeywords.values())
						.filter(k -> event.hasProperty(k.name()))
						.map(k -> event.getProperty(k.name()))
						.collect(Collectors.joining(" ")))
				.collect(Collectors.toList());
		try {
			Files.write(target.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
		}
	}
}
