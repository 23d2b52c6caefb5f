/*
 * Saves one LED curve of an operator to a JSON file, then loads that file through the LED operator
 * view into a different curve. It then checks that curve, the name field and the point table. The
 * operator's commander runs on the loopback address and is stopped in the finally block, so it
 * ends even when an assertion fails.
 */
package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.LED.LEDCurve;
import org.openjfx.devices.SC.LED.LEDPoint;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.SC.SCOperator.OpType;
import org.openjfx.devices.SC.ShiftCommander;

/**
 * A curve file loaded in the LED operator view replaces the selected curve and shows in the table.
 * The commander is made for 127.0.0.1 only; the operator counts as read already.
 */
class LEDOperatorControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void loadsACurveFileIntoTheSelectedCurve(@TempDir Path dir) throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        ShiftCommander commander = new ShiftCommander("SC", local, local, null, null, null);
        try {
            SCLEDOperator op = new SCLEDOperator(0, OpType.SC4SCLED, 100, commander);
            op.setContentLoaded(true);
            LEDCurve day = op.getCurves().get(0);
            day.setCurveName("Day");
            File file = dir.resolve("day.json").toFile();
            // The file holds curve 0 under its new name, and is loaded later into curve 2.
            op.saveCurve(day, file);
            FXMLLoader loader = FxmlTestSupport.load("LEDOperator.fxml");
            LEDOperatorController controller = loader.getController();
            TableView<LEDPoint> table = (TableView<LEDPoint>) loader.getNamespace().get("pointtable");

            // The view is touched only on the FX thread, and the block returns null because onFx
            // runs a task that yields a value.
            FxmlTestSupport.onFx(() -> {
                controller.setObject(op);
                ((ComboBox<LEDCurve>) loader.getNamespace().get("curvechoice")).getSelectionModel().select(2);
                controller.loadCurve(file);
                return null;
            });

            LEDCurve night = op.getCurves().get(2);
            assertEquals("Day", night.getCurveName());
            assertEquals("Day", ((TextField) loader.getNamespace().get("curvename")).getText());
            // The table must hold the curve's own point list and not a copy, so edits in the table
            // change the curve.
            assertSame(night.getPoints(), table.getItems());
            assertEquals(day.getPointCnt(), table.getItems().size());
            // Point 6 checks that point values came from the file, not only the count.
            assertEquals(day.getPoint(6).getBlue(), table.getItems().get(6).getBlue());
        } finally {
            commander.stop();
        }
    }
}
