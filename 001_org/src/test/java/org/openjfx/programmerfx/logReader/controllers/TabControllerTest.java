/*
 * Builds a log tab for one parsed file and checks both its table and its teardown. The order
 * matters. A repository is created under the file's absolute path, and Parser fills it from the
 * two written lines. Only then does initData with Type.FILE load those events into the TableView
 * from LogReaderTableTab.fxml. removeTableViewClases then clears the table items and drops the
 * repository, and the test checks both for null.
 */
package org.openjfx.programmerfx.logReader.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.logReader.core.LogEventRepository;
import org.openjfx.programmerfx.logReader.core.Parser;
import org.openjfx.programmerfx.logReader.model.LogEvent;

/** A log tab lists the events of its parsed file and drops them when it closes. */
class TabControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsTheEventsOfTheLogFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("logFile.2024-01-01.log").toFile();
        Files.write(file.toPath(), List.of(
                "2024-01-01 10:00:00.000 [main] INFO  o.o.programmerfx.MainWindow - Start",
                "2024-01-01 10:00:01.000 [main] ERROR o.o.devices.DeviceObject - No answer"));
        LogEventRepository.createNewRepository(file.getAbsolutePath());
        // The pattern fits the two lines written above: a date with milliseconds, the thread in
        // brackets, the level padded to five, the logger, and the message after ' - '.
        new Parser("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n").getLogEventsFromFile(file);
        FXMLLoader loader = FxmlTestSupport.load("LogReaderTableTab.fxml");
        TabController tab = loader.getController();
        TableView<LogEvent> table = (TableView<LogEvent>) loader.getNamespace().get("tableView");

        FxmlTestSupport.onFx(() -> {
            tab.initData(TabController.Type.FILE, file, null, null, null, null);
            return null;
        });

        // Row 1 is the second written line, so its level column reads ERROR and its message column
        // holds only the text after the separator.
        assertEquals(2, table.getItems().size());
        TableColumn<LogEvent, String> level = (TableColumn<LogEvent, String>) loader.getNamespace().get("levelColumn");
        TableColumn<LogEvent, String> message = (TableColumn<LogEvent, String>) loader.getNamespace().get("messageColumn");
        assertEquals("ERROR", level.getCellData(1));
        assertEquals("No answer", message.getCellData(1));

        FxmlTestSupport.onFx(() -> {
            tab.removeTableViewClases();
            return null;
        });
        assertNull(table.getItems());
        assertNull(LogEventRepository.getRepository(file.getAbsolutePath()));
    }
}
