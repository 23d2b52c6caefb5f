/*
 * Shows a ShiftCommander's command nodes in an editable table and adds actions to each row.
 * setObject hands the device's observable node list to the table as its items. Double-clicking a
 * row opens the tab for the command's device folder. Each row also has a context menu with a state
 * submenu, refilled on each showing with one entry per aspect, and a delete entry. Edits to the
 * name column are written back to the node.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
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
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCBusListController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(SCBusListController.class);
    private ShiftCommander device;

    @FXML
    private TableView<CommandNode> commandtable;

    @FXML
    private TableColumn<CommandNode, String> namecolumn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        commandtable.setRowFactory((TableView<CommandNode> p) -> {
            TableRow<CommandNode> row = new TableRow<>();

            row.setOnMouseClicked((MouseEvent e) -> {
                // Only double clicks on rows that hold a node react.
                if (e.getClickCount() == 2 && (!row.isEmpty())) {
                    CommandNode node = row.getItem();
                    if (node != null) {
                        node.getOperator().showTab(node.getCmd().getDevice().getFolder());
                    }
                }
            });

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.setAutoHide(true);

            // One submenu per row, reused across showings and refilled from whatever node the row
            // holds at the time.
            Menu aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));

            contextMenu.setOnShowing((WindowEvent e) -> {
                CommandNode node = row.getItem();
                if (node == null) {
                    return;
                }

                // The aspects menu is rebuilt on every showing for the node the row holds now.
                aspectsMenu.getItems().clear();
                if (aspectsMenu.getItems().isEmpty()) {
                    for (int i = 0; i < node.getCmd().getAspects(); i++) {
                        MenuItem aspectItem = new MenuItem(String.valueOf(i));
                        // A per-iteration copy of the index, so each item's action sets its own
                        // aspect; the third item sets state 2.
                        int aspect = i;
                        aspectItem.setOnAction((ActionEvent e1) -> {
                            // Sets the state and then sends it, deferred to a later pulse of the
                            // JavaFX thread.
                            Platform.runLater(() -> {
                                node.setState(aspect);
                                node.sendNodeState();
                            });
                        });

                        try {
                            // The graphic is chosen from the command's handler number and the
                            // aspect and scaled to 64 by 64. If loading throws, the error is
                            // logged and that aspect gets no menu entry at all.
                            SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), aspect, null));
                            content.setMouseTransparent(true);
                            content.scaleTo(64, 64);

                            Group group = new Group();
                            group.getChildren().add(content);

                            aspectItem.setGraphic(group);
                            aspectsMenu.getItems().add(aspectItem);
                        } catch (Exception ex) {
                            log.error(String.format("Unable to load image. Exception is (%s).", ex.getMessage()));
                        }
                    }
                }
            });

            MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("DeleteKey"));
            removeItem.setOnAction((ActionEvent e) -> {
                Platform.runLater(() -> {
                    // The row's item is read when the deferred action runs, not at the click.
                    CommandNode node = row.getItem();
                    if (node == null) {
                        return;
                    }
                    // Removal goes through the command's device rather than through the table's
                    // items.
                    node.getCmd().getDevice().removeNode(node);
                });
            });

            contextMenu.getItems().addAll(aspectsMenu, removeItem);
            row.setContextMenu(contextMenu);
            return row;
        });

        namecolumn.setCellFactory(TextFieldTableCell.<CommandNode>forTableColumn());
        namecolumn.setEditable(true);
        commandtable.setEditable(true);

        // The edited node is found by its row position in the table's item list, and the committed
        // text becomes its name.
        namecolumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<CommandNode, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<CommandNode, String> t) {
                ((CommandNode) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                ).setNodeName(t.getNewValue());
            }
        });

    }

    /**
     * Needs the injected table, so it runs after FXML loading.
     */
    public void setObject(ShiftCommander device) {
        this.device = device;
        commandtable.setItems(device.getNodes());
    }

}
