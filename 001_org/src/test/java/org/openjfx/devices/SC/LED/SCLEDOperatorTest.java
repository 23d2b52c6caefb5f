/*
 * Checks that an SC-LED curve saved to a JSON file loads back into a different curve with the same
 * name and points, using a commander on the loopback address and no main window.
 */
package org.openjfx.devices.SC.LED;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ListResourceBundle;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.SCOperator.OpType;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The commander is made for 127.0.0.1 only; its start-up exchange gets no answers there.
 */
class SCLEDOperatorTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // instance when another test class started it first, so that case is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        // Two keys are enough here: "CurveText" supplies the curve name pattern, which is why the
        // loaded curve below is expected to read "Curve 1".
        ResourceBundleUtil.Initialize(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"noResourceBundle", "%s"}, {"CurveText", "Curve %d"}};
            }
        });
    }

    @Test
    void savedCurveLoadsBackIntoAnotherCurve(@TempDir Path dir) {
        InetAddress local = InetAddress.getLoopbackAddress();
        // Null status bar, folder and root controller, since this test shows no window.
        ShiftCommander commander = new ShiftCommander("SC", local, local, null, null, null);
        try {
            // Curves 0 and 2 are used so the load has to overwrite a curve that differs from the
            // saved one.
            SCLEDOperator op = new SCLEDOperator(0, OpType.SC4SCLED, 100, commander);
            LEDCurve day = op.getCurves().get(0);
            LEDCurve other = op.getCurves().get(2);
            File file = dir.resolve("curve.json").toFile();

            assertTrue(op.saveCurve(day, file));
            assertTrue(op.loadCurve(other, file));
            assertEquals("Curve 1", other.getCurveName());
            assertEquals(day.getPointCnt(), other.getPointCnt());
            for (int i = 0; i < day.getPointCnt(); i++) {
                LEDPoint a = day.getPoint(i), b = other.getPoint(i);
                // Time and the four colour values are joined into one string, so a failing point
                // shows all five values at once.
                assertEquals(a.getTime() + "/" + a.getRed() + "/" + a.getGreen() + "/" + a.getBlue() + "/" + a.getWhite(),
                        b.getTime() + "/" + b.getRed() + "/" + b.getGreen() + "/" + b.getBlue() + "/" + b.getWhite());
            }
        } finally {
            // Runs even when an assertion fails, so the commander never outlives the test.
            commander.stop();
        }
    }
}
