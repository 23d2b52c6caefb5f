/*
 * Lists the command nodes of an LC bus device in an editable table. setObject fills the table with
 * the device's own node list and keeps the device, which the context menu needs to pick each
 * aspect's image, so it must be called before a menu is opened. Each row opens its device's tab on
 * a double click and has a menu to set a node's aspect or delete it, and an edited name is written
 * back to the node.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LCBusListController implements Initializable {

	private final static Logger log = LoggerFactory.getLogger(LCBusListController.class);

	private LoDiWS28Interface device;

	@FXML
	private TableView<CommandNode> commandtable;

	@FXML
	private TableColumn<CommandNode, String> namecolumn;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		commandtable.setRowFactory(tv -> {
			TableRow<CommandNode> row = new TableRow<>();

			row.setOnMouseClicked(e -> {
				// Only a double click on a row with an item opens the tab of that node's device
				// folder.
				if ((e.getClickCount() == 2) && (!row.isEmpty())) {
					CommandNode node = row.getItem();
					if (node != null)
						node.getOperator().showTab(node.getCmd().getDevice().getFolder());
				}

			});

			// One menu per row, reused as the row is given other items; it always reads the row's
			// current item.
			ContextMenu contextMenu = new ContextMenu();
			contextMenu.setAutoHide(true);

			Menu aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));

			contextMenu.setOnShowing(e -> {

				CommandNode node = row.getItem();

				if (node == null)
					return;

				// Aspect items are rebuilt on every showing of this row's menu for the row's
				// current node.
				aspectsMenu.getItems().clear();
				if (aspectsMenu.getItems().isEmpty()) {

					// One entry per aspect, from 0 to the command's aspect count minus one; a
					// count of 0 leaves the submenu empty.
					for (int i = 0; i < node.getCmd().getAspects(); i++) {

						MenuItem aspectItem = new MenuItem(String.valueOf(i));
						final int aspect = i;

						// Sets the chosen aspect on the node, then sends it, both on the FX
						// application thread.
						aspectItem.setOnAction(event -> Platform.runLater(() -> {
							node.setState(aspect);
							node.sendNodeState();
						}));

						try {
							// The image depends on the command's handler number, the aspect and
							// the device from setObject.
							SVGContent content = SVGLoader
									.load(CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), i, device));
							
							content.setMouseTransparent(true);
							
							content.scaleTo(64, 64);
							
							Group group = new Group();
							group.getChildren().add(content);
							aspectItem.setGraphic(group);

							// Added only after its image loads; if loading fails, the aspect is
							// logged and left out of the menu.
							aspectsMenu.getItems().add(aspectItem);
						} catch (Exception ex) {
							 log.error(String.format("Unable to load image. Exception is (%s)", ex.getMessage()));
						}
					}
				}
			});

			MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("DeleteKey"));
			removeItem.setOnAction(e -> Platform.runLater(() -> {

				CommandNode node = row.getItem();
				if (node == null)
					return;

				// Removal is done through the node's own device, which owns the list shown in the
				// table.
				node.getCmd().getDevice().removeNode(node);

			}));

			contextMenu.getItems().addAll(aspectsMenu, removeItem);

			row.setContextMenu(contextMenu);

			return row;

		});

		namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
		namecolumn.setEditable(true);
		commandtable.setEditable(true);

		// Writes the committed text to the node at the edited row; the table holds CommandNode
		// items, so the cast holds.
		namecolumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<CommandNode, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<CommandNode, String> t) {
				((CommandNode) t.getTableView().getItems().get(t.getTablePosition().getRow()))
						.setNodeName(t.getNewValue());

			}
		});
	}

	public void setObject(LoDiWS28Interface device) {
		this.device = device;

		// The table shows the device's list itself, so nodes the device adds or removes appear
		// here.
		commandtable.setItems(device.getNodes());
	}

}
