/*
 * Replaces a TableView's column show/hide menu with a custom ContextMenu. The menu has "Show all"
 * and "Hide all" entries, then one checkbox per column, nested columns included.
 * addCustomTableMenu turns on the table's menu button and waits for the first layout, so that the
 * button node can be found. setCustomContextMenu then builds the menu with createContextMenu,
 * which walks the columns through addColumnMenuItem.
 */
package org.openjfx.programmerfx.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public class TableViewUtils {
	
	/**
	 * Shared by all tables; it holds whichever menu was built most recently.
	 */
	private static ContextMenu columnPopupMenu;

	public static void addCustomTableMenu(TableView<?> tableView){
		tableView.setTableMenuButtonVisible(true);
		
		tableView.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                // Executed once the TableView has been laid out.
                System.out.println("TableView has been laid out and is visible on the screen.");
                // The header button exists only once the table has been laid out, so the lookup
                // waits for the first bounds change. Removing the listener means the menu is built
                // only once per table.
                TableViewUtils.setCustomContextMenu(tableView);
                // Remove the listener to avoid excessive execution
                tableView.layoutBoundsProperty().removeListener(this);
            }
        });
		
	}
	
	private static ContextMenu createContextMenu(TableView<?> table) {
		  ContextMenu cm= new ContextMenu();
		 
		Label showAll = new Label("Show all");
		  // Only top-level columns are set here; nested columns follow through the visibility
		  // listener added in addColumnMenuItem.
		  showAll.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			  for (Object obj1 : table.getColumns()) {
				  TableColumn<?,?> column1 = (TableColumn<?,?>) obj1;
				  column1.setVisible(true);
			  }
		  });
		  
		  CustomMenuItem cmi = new CustomMenuItem(showAll);
		  // Clicks leave the menu open, so several entries can be used in a row.
		  cmi.setHideOnClick(false);
		  cm.getItems().add(cmi);
		  
				  Label hideAll = new Label("Hide all");
				  hideAll.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
					  for (Object obj1 : table.getColumns()) {
						  TableColumn<?,?> column1 = (TableColumn<?,?>) obj1;
						  column1.setVisible(false);
					  }
				  });
				  cmi = new CustomMenuItem(hideAll);
				  cmi.setHideOnClick(false);
				  cm.getItems().add(cmi);
				  
				  // Add a separator to the ContextMenu
				  cm.getItems().add(new SeparatorMenuItem());
				  
				  // Add checkboxes for each column and handle parent/child relationships
				  for (Object obj : table.getColumns()) {
					  TableColumn<?,?> tableColumn = (TableColumn<?,?>) obj;
				    addColumnMenuItem(cm, tableColumn, "");
				  }	 
		return cm;
	}

	private static void addColumnMenuItem(ContextMenu cm, TableColumn<?,?> column, String parentPath) {
			    // A nested column is labelled with its ancestors' names; for example, a column
			    // "High" under "Address" shows "Address, High".
			    String columnPath = parentPath.isEmpty() ? column.getText() : parentPath + ", " + column.getText();
			    CheckBox cb = new CheckBox(columnPath);
			    // The two-way binding keeps the checkbox and the column's visibility in step,
			    // whichever of them changes.
			    cb.selectedProperty().bindBidirectional(column.visibleProperty());
			    CustomMenuItem cmi = new CustomMenuItem(cb);
			    cmi.setHideOnClick(false);
			    cm.getItems().add(cmi);
			    // Add a listener to update child column checkboxes when the parent's checkbox is toggled
			    column.visibleProperty().addListener((obs, wasVisible, isNowVisible) -> {
			      for (Object obj1 : column.getColumns()) {
			    	TableColumn<?,?> childColumn1 = (TableColumn<?,?>) obj1;
			        childColumn1.setVisible(isNowVisible);
			      }
			    });
			    // Add menu items for child columns
			    for(Object obj : column.getColumns()) {
			    	TableColumn<?,?> childColumn = (TableColumn<?,?>) obj;
			      addColumnMenuItem(cm, childColumn, columnPath);
			    }
		}		
		
	private static void setCustomContextMenu(TableView<?> table) {
		// TableView provides built-in context menu to show and hide columns.
			Node tableMenuButton = table.lookup(".show-hide-columns-button");
			if (tableMenuButton != null) {
				ContextMenu tableMenu = TableViewUtils.createContextMenu(table);
				columnPopupMenu = tableMenu;
				tableMenuButton.setOnMousePressed(me -> {
					// The custom menu opens below the button, aligned to its left edge.
					tableMenu.show(tableMenuButton, Side.BOTTOM, 0, 0);
					me.consume();
				});
			}
	} 
}
