package org.openjfx.programmerfx.treeview;

import java.util.List;

import javafx.scene.Node;

/**
 * Defines the contract that a node must fulfill in order to be displayed inside a
 * tree view.
 */
public interface LoDiTreeNodeFacade<T>
{
    public LoDiTreeNodeFacade<T> copyAndDestroy();
    public void destroy();

    public List<LoDiTreeNodeFacade<T>> getChildren();
    public Node getCustomCellUI();

    /**
     * forEditing picks the text given to an editor rather than the displayed label.
     */
    public String getLabelText( boolean forEditing );
    public T getModelNode();
    public List<String> getStyles();

    public void editStarting();
    public LoDiTreeCellEditor getCustomEditorUI();
    public void editFinished();
    public Node getIcon();
    /**
     * LoDiTreeItemBuilder calls this once the node's TreeItem and its subtree exist.
     */
    public void setTreeItemFacade( LoDiTreeItemFacade facade );
    public void setLabelText( String newVal );
}
