/*
 * Editor contract: supplies a UI node, takes its owning cell, cancels edits.
 */
package org.openjfx.programmerfx.treeview;

import javafx.scene.Node;

public interface LoDiTreeCellEditor
{
    Node getNode();
    void setCell( LoDiTreeCell cell );
    void cancelEdit();
}
