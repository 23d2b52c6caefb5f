/*
 * Checks DataValidation's text checks. Each check runs on a new TextField inside
 * FxmlTestSupport.onFx, and the six results are collected into one list that is compared with the
 * expected booleans in call order.
 */
package org.openjfx.programmerfx.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.FxmlTestSupport;

import javafx.scene.control.TextField;

/** The input rules of the lok, network and S88 settings panes. */
class DataValidationTest {

    /**
     * A TextField can only be built once the JavaFX toolkit runs, so it is started once before any
     * test.
     */
    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void wholeMaximaHighPortsAndOverlongBaudRatesAreJudgedRight() throws Exception {
        // A maximum equal to the limit 8 passes, "1." fails, and 65536 is one past the largest
        // 16-bit port.
        assertEquals(List.of(true, true, false, true, false, false), FxmlTestSupport.onFx(() -> List.of(
                DataValidation.textDouble(new TextField("8"), null, "max", 8),
                DataValidation.textDouble(new TextField("1.5"), null, "max", 8),
                DataValidation.textDouble(new TextField("1."), null, "max", 8),
                DataValidation.textPortNumber(new TextField("60000"), null, "port"),
                DataValidation.textPortNumber(new TextField("65536"), null, "port"),
                DataValidation.baudrateFormat(new TextField("99999999999"), null, "baud"))));
    }
}
