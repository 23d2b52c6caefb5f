/*
 * Builds a JavaFX TreeItem hierarchy that mirrors a LoDiTreeNodeFacade tree by depth-first
 * recursion, and gives every node a LoDiTreeItemFacade wrapping its own TreeItem.
 */
package org.openjfx.programmerfx.treeview;

import javafx.scene.control.TreeItem;

class LoDiTreeItemBuilder
{
    static TreeItem<LoDiTreeNodeFacade> create( final LoDiTreeNodeFacade root )
    {
        final TreeItem<LoDiTreeNodeFacade> root_item = new TreeItem<>( root );
        root.setTreeItemFacade( new LoDiTreeItemFacade( root_item ) );
        addChildren( root_item, root );
        return root_item;
    }

    private static void addChildren( final TreeItem item, final LoDiTreeNodeFacade node )
    {
        for ( Object child_node : node.getChildren() )
        {
            addChild( item, (LoDiTreeNodeFacade)child_node );
        }
    }

    private static void addChild( final TreeItem item, final LoDiTreeNodeFacade child_node )
    {
        addChild( item, child_node, item.getChildren().size() );
    }

    /**
     * index must lie between 0 and the current child count, as List.add requires; the child's
     * whole subtree is built before its facade is set.
     */
    static void addChild( TreeItem item, final LoDiTreeNodeFacade child_node, int index )
    {
        final TreeItem child_item = new TreeItem<>( child_node );
        item.getChildren().add( index, child_item );
        addChildren( child_item, child_node );
        child_node.setTreeItemFacade( new LoDiTreeItemFacade( child_item ) );
    }

}
