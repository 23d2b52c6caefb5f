package org.openjfx.programmerfx.util;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class GridPaneUtils {
    /**
     * Gets a row index as integer
     * If null, returns 0.
     * @param node
     * @return
     */
    public static int getRowIndexAsInteger(Node node) {
        // GridPane stores no index for a node added without one, and such a node sits in row 0.
        Integer rowIndex = GridPane.getRowIndex(node);

        if (rowIndex == null) { return 0; }
        return rowIndex;
    }

    /**
     * Applies the heights to every row that holds a node. A RowConstraints entry must exist for
     * each occupied row, or get throws IndexOutOfBoundsException.
     */
    public static void setPrefHeight(GridPane grid, Integer targetRowIndexIntegerObject,  double minHeight, double maxHeight,  double prefHeight) {
        grid.getChildren().forEach(node -> {
            int rowIndex = getRowIndexAsInteger(node);
                ((RowConstraints) grid.getRowConstraints().get(rowIndex)).setMinHeight(minHeight);
                ((RowConstraints) grid.getRowConstraints().get(rowIndex)).setMaxHeight(maxHeight);
                ((RowConstraints) grid.getRowConstraints().get(rowIndex)).setPrefHeight(prefHeight);
        });
    }

    /**
     * Nodes are removed before the others are shifted, so nodes moving down from the next row are
     * not removed. A null index means row 0.
     */
    public static void removeRow(GridPane grid, Integer targetRowIndexIntegerObject) {
        // get int value of object
        int targetRowIndex = targetRowIndexIntegerObject == null ? 0 : targetRowIndexIntegerObject.intValue();

        // remove all nodes in row
        grid.getChildren().removeIf(node -> getRowIndexAsInteger(node) == targetRowIndex);

        // reduce row by 1 of all node with higher row than target
        grid.getChildren()
                .forEach(node -> {
                    int rowIndex = getRowIndexAsInteger(node);
                    if (targetRowIndex < rowIndex) {
                        GridPane.setRowIndex(node, rowIndex - 1);
                    }
                });

        // targetRowIndex must be below the number of row constraints.
        grid.getRowConstraints().remove(targetRowIndex);
    }
}
