/*
 * Controller for the task list of one device: a table of CommandNode rows with an editable name
 * column, per-row context menus and a ribbon group with add and delete buttons. initialize sets up
 * the row factory and name editing; setObject must then be called to attach the device's nodes and
 * build the ribbon. A single click on a row, or the add button, loads LCNodeSettings.fxml into the
 * bottom of the border pane to edit that node or create a new one. Deleting asks for confirmation
 * for each selected node, removes it from the table and the device, and reloads the WS28 view when
 * one exists.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LCBusObject;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 *
 */
public class LCNodeListController implements Initializable
{

	private static final Logger log = LoggerFactory.getLogger(LCNodeListController.class);

	/**
	 * Set by setObject; createRibbonTabs reads both fields, so they must be set before it runs.
	 */
	private LoDiWS28Interface device;
	private LCBusObject root;
	private Button newbutton;
	private Button deletebutton;
	private Ribbon ribbon;
	
	@FXML
	private BorderPane borderpane;

	@FXML
	private TableView<CommandNode> commandtable;

	@FXML
	private TableColumn<CommandNode, String> namecolumn;

	/**
	 * Initializes the controller class.
	 * 
	 * @param url URL
	 * @param rb  ResourceBundle
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		/* Overwrite default fatory for TableRow */
		commandtable.setRowFactory(tv ->
		{
			TableRow<CommandNode> row = new TableRow<CommandNode>();

			// update
			row.setOnMouseClicked(e ->
			{
				// Only a single primary click on a filled row opens the settings pane; double
				// clicks and other buttons do nothing here.
				if (e.getClickCount() == 1 && (!row.isEmpty()) && e.getButton() == MouseButton.PRIMARY)
				{
					CommandNode node = row.getItem();
					if (node != null)
					{
						onCreateUpdateRecord(node);
					}
				}

			});

			// context menu
			ContextMenu contextMenu = new ContextMenu();
			contextMenu.setAutoHide(true);

			// Each row has its own aspects menu, refilled each time it is shown.
			Menu aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));

			/* Handle on ContextMenu is showing */
			contextMenu.setOnShowing(e ->
			{
				// The row item is read at show time because the table reuses rows for different
				// nodes as it scrolls.
				CommandNode node = row.getItem();
				if (node == null)
				{
					return;
				}

				// The menu is rebuilt on every showing so it matches the node currently in the
				// row.
				aspectsMenu.getItems().clear();
				{
					// set menu items for each aspect
					for (int i = 0; i < node.getCmd().getAspects(); i++)
					{
						MenuItem aspectItem = new MenuItem(String.valueOf(i));
						int aspect = i;
						aspectItem.setOnAction(event ->
						{
							Platform.runLater(() ->
							{
								node.setState(aspect);
								node.sendNodeState();
							});
						});

						// set graphic
						try
						{
							SVGContent content = SVGLoader.load(
									CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), i, device));
							content.setMouseTransparent(true);
							content.scaleTo(64, 64);
							Group group = new Group();
							group.getChildren().add(content);
							aspectItem.setGraphic(group);
							aspectsMenu.getItems().add(aspectItem);
						}
						catch (Exception ex)
						{
							log.error(String.format("Unable to load image. Error (%s)", ex.getMessage()));
						}
					}
				}
			});

			// Delete acts on the table's selection, which is not necessarily the row whose menu
			// was opened.
			MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("DeleteKey"));
			removeItem.setOnAction(e -> onDeleteItemClick(e));
			contextMenu.getItems().addAll(aspectsMenu, removeItem);
			row.setContextMenu(contextMenu);

			return row;
		});

		namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
		namecolumn.setEditable(true);
		commandtable.setEditable(true);

		// A commit writes the new text to the node at the edited row index through setNodeName.
		namecolumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<CommandNode, String>>()
		{
			@Override
			public void handle(TableColumn.CellEditEvent<CommandNode, String> t)
			{
				((CommandNode) t.getTableView().getItems().get(t.getTablePosition().getRow())).setNodeName(t.getNewValue());
			}
		});
	}

	/**
	 * The table shows the device's node list, and the ribbon is built afterwards because it needs
	 * both root and device.
	 */
	public void setObject(LCBusObject  root, LoDiWS28Interface device)
	{
		this.device = device;
		this.root = root;

		/* Attach model to table view */
		commandtable.setItems(device.getNodes());

		/* Create new ribbon tabs */
		createRibbonTabs();
	}

	public BorderPane getBorderpane()
	{
		return borderpane;
	}

	public TableView<CommandNode> getCommandtable()
	{
		return commandtable;
	}

	/**
	 * Shared by the ribbon button and the row menu. For each selected node it picks a label: the
	 * node name, or the command name if that is empty; and the address, or the node index if the
	 * address is zero. The message shows that number plus one, so index 4 appears as 5.
	 */
	private void onDeleteItemClick(ActionEvent event)
	{

		String name = "";
		int addr = 0;

		try
		{
			/* Get current selected row */
			for (CommandNode commandNode : this.commandtable.getSelectionModel().getSelectedItems())
			{
				if (commandNode.getName().isEmpty())
				{
					name = commandNode.getCmd().getName();
				}
				else
				{
					name = commandNode.getName();
				}

				if (commandNode.getAddr() == 0)
				{
					addr = commandNode.getNodeIdx();
				}
				else
				{
					addr = commandNode.getAddr();
				}

				Optional<ButtonType> option = new MessageWindow()
						.showConfirm(ResourceBundleUtil.getString("ConfirmText"), ResourceBundleUtil.getString("DeleteText"),
						String.format(ResourceBundleUtil.getString("DeleteTaskConfirmText"), name, addr + 1));
				// If the dialog closes without a result, get throws NoSuchElementException; the
				// outer catch absorbs it, and the loop ends without deleting any further nodes.
				if (option.get() == ButtonType.OK)
				{
					// Remove command from table
					this.commandtable.getItems().remove(commandNode);
					this.commandtable.refresh();
					// Remove command from device
					commandNode.getCmd().getDevice().removeNode(commandNode);
					log.info(String.format("Task (%s) with addr (%d) has been successfully deleted", name, addr + 1));

					/* Reload ws28 */
					if (this.device.getRootController().getWs28Controller() != null)
					{
						this.device.getRootController().getWs28Controller().reloadButtonOnAction(null);
					}

					// The selection and the settings pane are cleared, so no editor stays open for
					// a deleted node.
					this.commandtable.getSelectionModel().clearSelection();
					borderpane.setBottom(null);
				}
			}
		} catch (NoSuchElementException e)
		{
			// NO-OP
		}
	}

	private void onTest(CommandNode commandNode)
	{
		try
		{
			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("test.fxml"));
			VBox root = (VBox) loader.load();
			testController controller = (testController) loader.getController();
			borderpane.setBottom(root);
		}
		catch (IOException ex)
		{
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
					ResourceBundleUtil.getString("ExceptionText"),
					ResourceBundleUtil.getString("ExceptionInfoText"), ex);
		}
	}

	/**
	 * Loads the settings form and docks it below the table. The add button passes null and a row
	 * click passes that row's node; the form also receives this controller. A load failure is
	 * shown in an exception dialog.
	 */
	private void onCreateUpdateRecord(CommandNode commandNode)
	{
		try
		{
			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("LCNodeSettings.fxml"));
			AnchorPane root = (AnchorPane) loader.load();
			LCNodeSettingsController controller = (LCNodeSettingsController) loader.getController();
			controller.setObject(device, this, commandNode);
			borderpane.setBottom(root);
		}
		catch (IOException ex)
		{
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
					ResourceBundleUtil.getString("ExceptionText"),
					ResourceBundleUtil.getString("ExceptionInfoText"), ex);
		}
	}
	
	/**
	 * Builds one ribbon group with add and delete buttons, stores it on root, then passes it to
	 * the root controller to build the main ribbon tabs. The add button opens the settings form
	 * with no node.
	 */
	private void createRibbonTabs()
    {
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(ResourceBundleUtil.getString("TaskText"));

        /* New command */

        newbutton = new Button(null,new ImageView(ImageUtils.getImage("icons8-plus-mathe-32px.png")));
        newbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("TaskAddText")));
        newbutton.setText(ResourceBundleUtil.getString("AddKey"));
        newbutton.setDisable(false);
        newbutton.setOnAction(e -> onCreateUpdateRecord(null));
        newbutton.setWrapText(true);
        newbutton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroup.getNodes().add(newbutton);

        /* Delete command */
        deletebutton = new Button(null,new ImageView(ImageUtils.getImage("icons8-trash-32px.png")));
        deletebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("TaskDeleteText")));
        deletebutton.setText(ResourceBundleUtil.getString("DeleteKey"));
        deletebutton.setDisable(false);
        deletebutton.setOnAction(e -> onDeleteItemClick(e));
        deletebutton.setWrapText(true);
        deletebutton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroup.getNodes().add(deletebutton);
        
        root.setRibbonGroup(ribbonGroup);
        
        device.getRootController().createMainRibbonTabs(root.getRibbonGroup());
    }

}
