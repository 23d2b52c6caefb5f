/*
 * Installs a key-pressed handler on a TreeView that maps editing shortcuts to
 * LoDiTreeOperationHandler calls. Delete, copy, cut and paste receive the tree's currently
 * selected items, and undo is called without them. The event is consumed only when the handler
 * reports the key as handled, and unmatched keys return early so they pass through to the tree's
 * default handling.
 */
package org.openjfx.programmerfx.treeview;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class LoDiTreeKeyHandler
{
    private TreeView _tree;
    private LoDiTreeOperationHandler _handler;

    LoDiTreeKeyHandler( TreeView tree_view, LoDiTreeOperationHandler handler)
    {
        this._tree    = tree_view;
        this._handler = handler;

        // setOnKeyPressed replaces any handler previously set through this property on the tree.
        this._tree.setOnKeyPressed(
                (EventHandler<KeyEvent>) event -> {
                    final ObservableList selected_items = _tree.getSelectionModel().getSelectedItems();
                    boolean handled;
                    // Plain Delete is tested first and excludes Shift, so Shift+Delete falls
                    // through to the cut branch; Delete with Shortcut but no Shift still deletes.
                    if( event.getCode().equals( KeyCode.DELETE ) && !event.isShiftDown())
                    {
                        handled = _handler.handleDelete( selected_items );
                    }
                    else
                    if(( event.isShortcutDown() && event.getCode().equals( KeyCode.C ) ) ||
                            ( event.isShortcutDown() && event.getCode().equals( KeyCode.INSERT ) ) )
                    {
                        handled = _handler.handleCopy( selected_items );
                    }
                    else
                    if(( event.isShortcutDown() && event.getCode().equals( KeyCode.X ) ) ||
                            ( event.isShiftDown() && event.getCode().equals( KeyCode.DELETE ) ) )
                    {
                        handled = _handler.handleCut(selected_items);
                    }
                    else
                    if((event.isShortcutDown() && event.getCode().equals(KeyCode.V))
                            || (event.isShiftDown() && event.getCode().equals(KeyCode.INSERT)))
                    {
                        handled = _handler.handlePaste(selected_items);
                    }
                    else
                    if((event.isShortcutDown() && event.getCode().equals(KeyCode.Z))){
                        handled = _handler.handleUndo();
                    }
                    else
                        return;
                    if( handled )
                    {
                        event.consume();
                    }
                });
    }
}
