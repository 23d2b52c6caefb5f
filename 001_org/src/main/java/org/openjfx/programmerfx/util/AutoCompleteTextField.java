package org.openjfx.programmerfx.util;

import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

/**
 * A TextField that offers the entries matching the typed text in a ContextMenu below it:
 * first those starting with the text, then those containing it, ignoring case. Picking one
 * puts it into the field and keeps it as the last selected object.
 */
public class AutoCompleteTextField extends TextField {

    private static final int MAX_ENTRIES = 10;

    private final SortedSet<String> entries;
    private final ContextMenu entryMenu = new ContextMenu();
    private Object lastSelectedObject;

    public AutoCompleteTextField(SortedSet<String> entries) {
        this.entries = entries;
        textProperty().addListener((obj, o, n) -> {
            List<String> found = n == null || n.isEmpty() || n.equals(lastSelectedObject) ? List.of() : matches(n);
            if (found.isEmpty()) {
                entryMenu.hide();
                return;
            }
            entryMenu.getItems().setAll(found.stream().map(entry -> {
                MenuItem item = new MenuItem(entry);
                item.setOnAction(e -> {
                    lastSelectedObject = entry;
                    setText(entry);
                    positionCaret(entry.length());
                    entryMenu.hide();
                });
                return item;
            }).collect(Collectors.toList()));
            if (!entryMenu.isShowing() && getScene() != null && getScene().getWindow() != null) {
                entryMenu.show(this, Side.BOTTOM, 0, 0);
            }
        });
    }

    /** The entries offered for text, at most MAX_ENTRIES. */
    List<String> matches(String text) {
        String lower = text.toLowerCase();
        return Stream.concat(entries.stream().filter(entry -> entry.toLowerCase().startsWith(lower)),
                entries.stream().filter(entry -> !entry.toLowerCase().startsWith(lower) && entry.toLowerCase().contains(lower)))
                .limit(MAX_ENTRIES).collect(Collectors.toList());
    }

    public ContextMenu getEntryMenu() {
        return entryMenu;
    }

    public Object getLastSelectedObject() {
        return lastSelectedObject;
    }
}
