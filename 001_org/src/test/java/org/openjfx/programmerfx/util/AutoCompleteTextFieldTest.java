/*
 * Checks the order of AutoCompleteTextField suggestions and that picking one fills the field.
 * Matching ignores case. For 'd', Dampflok starts with the text and comes first, while BR 218
 * (DCC/3) only contains it through DCC. For '218' neither entry starts with the text, so both
 * follow the sorted set's order. Typing 'v 1' leaves one menu item, and firing it sets both the
 * text and getLastSelectedObject.
 */
package org.openjfx.programmerfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.FxmlTestSupport;

class AutoCompleteTextFieldTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void offersEntriesStartingWithThenContainingTheTextAndKeepsThePick() {
        AutoCompleteTextField field = new AutoCompleteTextField(new TreeSet<>(List.of("BR 218 (DCC/3)", "Dampflok (MFX/218)", "V 100 (MOTOROLA/5)")));

        assertEquals(List.of("Dampflok (MFX/218)", "BR 218 (DCC/3)"), field.matches("d"));
        assertEquals(List.of("BR 218 (DCC/3)", "Dampflok (MFX/218)"), field.matches("218"));

        field.setText("v 1");
        assertEquals(1, field.getEntryMenu().getItems().size());
        field.getEntryMenu().getItems().get(0).fire();
        assertEquals("V 100 (MOTOROLA/5)", field.getLastSelectedObject());
        assertEquals("V 100 (MOTOROLA/5)", field.getText());
    }
}
