/*
 * Controller for one command-node tile loaded from LCNode.fxml. The tile shows the node's outputs
 * as numbered coloured labels, an SVG picture for the current aspect, and a button that steps
 * through the aspects. FXMLLoader runs initialize first, which builds the context menu and the
 * drag handlers, and setNode must then be called to bind the tile to a CommandNode and device. A
 * listener on the node's state redraws the picture through setGfx whenever the state changes.
 * Dragging builds a second, semi-transparent tile from the same FXML, which follows the pointer
 * until the drag ends.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Shape;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

public class LCNodeController implements Initializable
{
	private CommandNode node;
	private Menu aspectsMenu;
	private Boolean update;
	private ContextMenu contextMenu;
	private AnchorPane anchorpane;
	/**
	 * The floating copy of this tile shown during a drag and its controller; both are replaced on
	 * each drag start, and the controller is cleared when the drag ends.
	 */
	private AnchorPane dragView;
	private LCNodeController dragController;
	/**
	 * Kept so the listener added in setNode can later be removed from the node's state property.
	 */
	private ChangeListener<Number> stateListener;
    private LoDiWS28Interface dev;

	@FXML
	private HBox outsparent;

	@FXML
	private Label nodename;

	@FXML
	private Button aspect;

	@FXML
	private AnchorPane nodeparent;

	@FXML
	private Group txt;

	@FXML
	private Pane gfx;
	
	@FXML
	private Pane parent;

	/**
	 * Initializes the controller class.
	 * 
	 * @param url URL
	 * @param rb  ResourceBundle
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		contextMenu = new ContextMenu();
		contextMenu.setAutoHide(true);
		aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));

		/* Handle on ContextMenu is showing */
		contextMenu.setOnShowing(e ->
		{
			// Items are built only on the first showing and then reused, so the aspect count and
			// graphics are the ones the node had at that moment.
			if (aspectsMenu.getItems().isEmpty())
			{
				// set menu items for each aspect
				for (int i = 0; i < node.getCmd().getAspects(); i++)
				{
					MenuItem aspectItem = new MenuItem(String.valueOf(i));
					int aspect = i;
					aspectItem.setOnAction(event ->
					{
						// Runs later on the FX thread, after the menu action returns; setState
						// comes before sendNodeState.
						Platform.runLater(() ->
						{
							node.setState(aspect);
							node.sendNodeState();
						});
					});

					// set graphic
					SVGContent content = SVGLoader.load(
							CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), i, dev));
					content.setMouseTransparent(true);
					content.scaleTo(64, 64);
					Group group = new Group();
					group.getChildren().add(content);
					aspectItem.setGraphic(group);
					aspectsMenu.getItems().add(aspectItem);
				}
			}
		});

		contextMenu.getItems().add(aspectsMenu);

		nodeparent.setOnDragDetected((MouseEvent e) ->
		{
			Dragboard db = nodeparent.startDragAndDrop(TransferMode.MOVE);
			ClipboardContent content = new ClipboardContent();
			// The node is put under its own data format, plus a string of the form
			// CommandNode:<handler>:<outPos>; for example, handler 3 at outPos 8 gives
			// "CommandNode:3:8".
			content.put(CommandNode.getNodeDataFormat(), node);
			content.putString("CommandNode:" + node.getCmd().getHandlerNr() + ":" + node.getOutPos());
			db.setContent(content);
			Platform.runLater(() ->
			{
				AnchorPane nodeView = null;

				try
				{

					Locale locale = Locale.getDefault();
					FXMLLoader loader = new FXMLLoader();
					loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
					loader.setLocation(MainWindow.class.getResource("LCNode.fxml"));
					nodeView = (AnchorPane) loader.load();
					LCNodeController operator = (LCNodeController) loader.getController();

					nodeView.setLayoutX(1);
					nodeView.setLayoutY(1);
					nodeView.setScaleX(nodeparent.getParent().getScaleX());
					nodeView.setScaleY(nodeparent.getParent().getScaleX());

					// The copy is bound with update set to true, so it adds a delete entry and
					// registers its own state listener; that listener is removed again in the
					// drag-done handler.
					operator.setNode(node, true,this.dev);
					dragController = operator;
				} catch (IOException ex)
				{
					ex.printStackTrace();
				}

				// Walks seven parents up from this tile to reach the pane that hosts the drag
				// copy. This depends on the exact nesting of the surrounding layout and throws
				// ClassCastException if that ancestor is not an AnchorPane.
				anchorpane = (AnchorPane) nodeparent.getParent().getParent().getParent().getParent().getParent()
						.getParent().getParent();
				anchorpane.getChildren().add(nodeView);

				Point2D point = anchorpane.screenToLocal(e.getScreenX(), e.getScreenY());

				dragView = nodeView;
				// Unmanaged so the layout does not position it, and mouse-transparent so drag
				// events reach the panes beneath it.
				dragView.setManaged(false);
				dragView.setMouseTransparent(true);
				dragView.setOpacity(0.65);
				dragView.relocate(point.getX(), point.getY());

				/* Register handler */
				anchorpane.setOnDragOver(f ->
				{
					Point2D p = anchorpane.screenToLocal(f.getScreenX(), f.getScreenY());
					dragView.setLayoutX(p.getX());
					dragView.setLayoutY(p.getY());
				});
			});
			e.consume();
		});

		nodeparent.setOnDragDone(e ->
		{
			// Undoes what the drag start added: the copy, the drag-over handler and the copy's
			// state listener, so the discarded copy stops reacting to state changes.
			anchorpane.getChildren().remove(dragView);
			/* Unregister handler */
			anchorpane.setOnDragOver(null);
			if (dragController != null)
			{
				dragController.node.stateProperty().removeListener(dragController.stateListener);
				dragController = null;
			}
			e.consume();
		});

		nodeparent.setOnContextMenuRequested(e ->
		{
			contextMenu.show(nodeparent, e.getScreenX(), e.getScreenY());
			e.consume();
		});

		// Any plain press closes an open menu.
		nodeparent.setOnMousePressed(e -> contextMenu.hide());
	}

	public void setNode(CommandNode node, boolean update, LoDiWS28Interface dev)
	{
		this.node = node;
		this.update = update;
        this.dev = dev;
		int numOuts = node.getCmd().getNumOuts();

		// Only tiles bound with update true get a delete entry; it removes the node through the
		// device that owns its command.
		if (update)
		{
			MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("DeleteKey"));
			removeItem.setOnAction(e -> Platform.runLater(() -> node.getCmd().getDevice().removeNode(node)));
			contextMenu.getItems().add(removeItem);
		}

		// Outputs are numbered from one after the node's output position, so outPos 8 with three
		// outputs gives labels 9, 10 and 11. Each label's background follows the matching output's
		// background property.
		for (int i = 0; i < node.getCmd().getNumOuts(); i++)
		{
			Label l = (Label) outsparent.getChildren().get(i);
			l.setText(String.valueOf(node.getOutPos() + i + 1));
			l.setStyle("-fx-border-color:black;");
			l.backgroundProperty().bind(node.getBackgroundProperty(i));
		}

		// The FXML supplies the output labels, and the unused ones from index numOuts up to 10 are
		// dropped; this needs numOuts of at most 10 and at least ten labels present.
		outsparent.getChildren().remove(node.getCmd().getNumOuts(), 10);
		// Each output takes 32 pixels, less a 2-pixel gap overall: three outputs give a width of
		// 94.
		parent.setMinWidth(numOuts * 32 - 2);
		parent.setPrefWidth(numOuts * 32 - 2);
		parent.setMaxWidth(numOuts * 32 - 2);
		
		// The text group shifts right with the width: three outputs place it at 47.
		txt.setLayoutX(-49d + 32 * numOuts);
		String style = "-fx-border-color: black;";
		// A non-empty background image is added as a centred cover image; an empty string keeps
		// only the border.
		if (node.getCmd().getBkgImage().length() > 0)
		{
		    style += String.format("-fx-background-image: url(%s);"
		                       + "-fx-background-position: center, center;"
		                       + "-fx-background-size: cover;", node.getCmd().getBkgImage());
		}
		parent.setStyle(style);

		// A negative node index shows the display name alone. Otherwise the name is formatted with
		// the address when it is above zero, or else with the zero-based index plus one.
		if (node.getNodeIdx() < 0)
		{
			nodename.textProperty().bind(node.displayNameProperty());
		}
		else
		{
			if (node.addrProperty().get() > 0)
			{
				nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"),
						node.displayNameProperty(), node.addrProperty()));
			}
			else
			{
				nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"),
						node.displayNameProperty(), node.nodeIdxProperty().add(1)));
			}
		}

		gfx.setMouseTransparent(true);

		setGfx(node.getState());

		aspect.setPrefWidth(numOuts * 32 - 2);
		aspect.textProperty().bind(node.stateProperty().asString());
		aspect.setOnAction(e -> node.incNodeState());
		// Later state changes redraw the picture; the listener is stored so it can be detached.
		stateListener = (o, ov, nv) -> setGfx(nv.intValue());
		node.stateProperty().addListener(stateListener);
	}

	/**
	 * Loads the SVG for the node's handler and the given aspect, scales it to 26 pixels per output
	 * less 2, by 64 high (three outputs give 76 by 64), and replaces the picture pane's content
	 * with it.
	 */
	private void setGfx(int aspect)
	{
		String url = CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), aspect, dev);
		SVGContent content = SVGLoader.load(url);
		content.scaleTo(node.getCmd().getNumOuts() * 26 - 2, 64);
		Group group = new Group();
		group.getChildren().add(content);
		group.setMouseTransparent(true);
		gfx.getChildren().setAll(group);
		for (int i = 0; i < node.getCmd().getNumOuts(); i++)
		{
			Shape shape;
			Node node;
			
			// Each output i fills SVG elements named A<i+1>, or, if there is none, any of A<i+1>_1
			// to A<i+1>_10, by binding their fill to that output's paint property. Output 0, for
			// example, looks for A1, then A1_1 to A1_10. Elements that are not shapes print a
			// stack trace and are skipped.
			if (content.nodeExists(String.format("A%d", i + 1)))
			{
				node = content.getNode(String.format("A%d", i + 1));
				try
				{
					shape = (Shape) node;
					shape.fillProperty().bind(this.node.getBackgroundPaintProperty(i));
				} catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			else
			{
				for(int x=1;x<=10;x++)
				{
					if(content.nodeExists(String.format("A%d_%d", i+1,x)))
					{
						node  = content.getNode(String.format("A%d_%d", i+1,x));
						try
						{
							shape = (Shape) node;
							shape.fillProperty().bind(this.node.getBackgroundPaintProperty(i));
						} catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}				
			}
		}

	}
}
