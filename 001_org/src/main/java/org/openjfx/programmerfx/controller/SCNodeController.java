/*
 * Shows one command node as a tile: numbered output labels whose backgrounds follow the node's
 * per-output properties, a name label, a button that shows and advances the node state, and an SVG
 * graphic reloaded on every state change with its output shapes filled from the node. initialize
 * wires a context menu (pick a state, delete the node) and a move drag that floats a translucent
 * copy of the tile over an ancestor pane. setNode must run after FXML loading, since the menu,
 * drag and graphic code all read the node field it sets.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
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
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Shape;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

public class SCNodeController implements Initializable {

    private CommandNode node;

    private ContextMenu contextMenu;
    private AnchorPane anchorpane;
    private AnchorPane dragView;
    /**
     * Held as a field because the node's state property only gets a WeakChangeListener wrapping
     * it; without this strong reference the listener could be garbage collected and the graphic
     * would stop following state changes.
     */
    private ChangeListener<Number> stateListener;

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
     * @param url location of the fxml file
     * @param rb resources
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // setup menu
        contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);
        Menu aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));
        // create aspect menu on demand
        contextMenu.setOnShowing((e) -> {
            // add aspects when not present
            if (aspectsMenu.getItems().isEmpty()) {
                // Items are built on the first showing, not in initialize, because the node is
                // only known after setNode; one item per aspect index, so a command with 3 aspects
                // gets items 0, 1 and 2, each with its own scaled graphic.
                for (int i = 0; i < node.getCmd().getAspects(); i++) {
                    MenuItem aspectItem = new MenuItem(String.valueOf(i));
                    // The loop counter is copied into a final local so each item's action captures
                    // its own aspect index.
                    final int aspect = i;
                    aspectItem.setOnAction((event) -> {
                        Platform.runLater(() -> {
                            // The state is set before sendNodeState so the value sent is the
                            // chosen aspect.
                            node.setState(aspect);
                            node.sendNodeState();
                        });
                    });
                    SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), i, null));
                    content.setMouseTransparent(true);
                    content.scaleTo(64, 64);
                    Group group = new Group();
                    group.getChildren().add(content);
                    aspectItem.setGraphic(group);
                    aspectsMenu.getItems().add(aspectItem);
                }
            }
        });
        // create delete item
        MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("DeleteKey"));
        // Removal is deferred to a later FX pulse instead of running inside the menu action
        // handler.
        removeItem.setOnAction((e) -> Platform.runLater(() -> node.getCmd().getDevice().removeNode(node)));
        contextMenu.getItems().addAll(aspectsMenu, removeItem);

        // move node
        nodeparent.setOnDragDetected((e) -> {
            // start dragging
            Dragboard db = nodeparent.startDragAndDrop(TransferMode.MOVE);
            // clipboard content, use string and serializable object as transferable
            ClipboardContent content = new ClipboardContent();
            // create object
            content.put(CommandNode.getNodeDataFormat(), node);
            // add string representation
            content.putString("CommandNode:" + node.getCmd().getHandlerNr() + ":" + node.getOutPos());
            // store content
            db.setContent(content);
            // create the drag view later on the FX thread
            Platform.runLater(() -> {
                // The drag copy is loaded from the same FXML and given its own controller bound to
                // the same node, so it shows the same outputs, name and graphic as this tile.
                AnchorPane nodeView = null;
                try {
                    Locale locale = Locale.getDefault();
                    FXMLLoader loader = new FXMLLoader();
                    ResourceBundle bundle = ResourceBundle.getBundle("org.openjfx.translation.Translation", locale);
                    loader.setResources(bundle);
                    loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
                    nodeView = loader.load();
                    SCNodeController operator = loader.getController();
                    nodeView.setLayoutX(1);
                    nodeView.setLayoutY(1);
                    nodeView.setScaleX(nodeparent.getParent().getScaleX());
                    nodeView.setScaleY(nodeparent.getParent().getScaleX());
                    operator.setNode(node);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The host pane is found by climbing seven parents from nodeparent; the cast
                // throws if the surrounding layout nesting changes depth or type.
                anchorpane = (AnchorPane) nodeparent.getParent().getParent().getParent().getParent().getParent().getParent().getParent();
                anchorpane.getChildren().add(nodeView);
                Point2D point = anchorpane.screenToLocal(e.getScreenX(), e.getScreenY());

                dragView = nodeView;
                // Unmanaged so layout never moves it and it is placed only by hand; mouse
                // transparent so it does not catch the drag events meant for the drop targets
                // beneath the pointer.
                dragView.setManaged(false);
                dragView.setMouseTransparent(true);
                dragView.setOpacity(0.65);
                dragView.relocate(point.getX(), point.getY());

                // Replaces any drag-over handler on the host pane so the copy follows the pointer;
                // onDragDone below clears it again.
                anchorpane.setOnDragOver((f) -> {
                    Point2D p = anchorpane.screenToLocal(f.getScreenX(), f.getScreenY());
                    dragView.setLayoutX(p.getX());
                    dragView.setLayoutY(p.getY());
                });
            });
            // consume event
            e.consume();
        });
        // Undoes the drag setup whether or not the drop succeeded: removes the floating copy and
        // the pane's drag-over handler.
        nodeparent.setOnDragDone((e) -> {
            anchorpane.getChildren().remove(dragView);
            anchorpane.setOnDragOver(null);
            // consume event
            e.consume();
        });
        // context menu support
        nodeparent.setOnContextMenuRequested((e) -> {
            contextMenu.show(nodeparent, e.getScreenX(), e.getScreenY());
            // consume event
            e.consume();
        });
        // A press anywhere on the tile closes an open context menu.
        nodeparent.setOnMousePressed((e) -> {
            contextMenu.hide();
        });
    }

    /**
     * set command node
     *
     * @param node command node to show
     */
    public void setNode(CommandNode node) {
        this.node = node;
        // get number of outs
        int numOuts = node.getCmd().getNumOuts();
        // bind background color to node
        for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
            Label l = (Label) outsparent.getChildren().get(i);
            // When the device knows an operator for the node, labels count from the operator's
            // first output: outPos 10, firstOut 8 and i 0 give "3"; without an operator the same
            // output reads "11".
            SCOperator scOp = node.getCmd().getDevice().getOperator(node);
            if (scOp == null) {
                // add some text to node
                l.setText(String.valueOf(node.getOutPos() + i + 1));
            } else {
                l.setText(String.valueOf(node.getOutPos() - scOp.getFirstOut() + i + 1));
            }
            l.setStyle("-fx-border-color:black;");
            // Each label's background stays bound to its output, so output changes recolor the
            // label with no further calls.
            l.backgroundProperty().bind(node.getBackgroundProperty(i));
        }
        // remove unused outputs
        outsparent.getChildren().remove(node.getCmd().getNumOuts(), 10);
        // resize parent
        parent.setMinWidth(numOuts * 26 - 2);
        // Each output takes 26 pixels and the last gap of 2 is dropped, so 4 outputs give a width
        // of 102.
        parent.setPrefWidth(numOuts * 26 - 2);
        parent.setMaxWidth(numOuts * 26 - 2);
        // move text group
        txt.setLayoutX(-49 + 26 * numOuts);
        // set background image
        String style = "-fx-border-color: black;";
        // The background image is only added to the style when the command names one; an empty
        // name leaves just the border.
        if (node.getCmd().getBkgImage().length() > 0) {
            style += String.format("-fx-background-image: url(%s);-fx-background-position: center, center;-fx-background-size: cover;", node.getCmd().getBkgImage());
        }
        // show border around all outputs
        parent.setStyle(style);
        // get nodename
        if (node.getNodeIdx() < 0) {
            // A negative node index shows the display name alone; otherwise the format resource
            // combines the name with the index shifted to count from 1.
            nodename.textProperty().bind(node.displayNameProperty());
        } else {
            nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"), node.displayNameProperty(), node.nodeIdxProperty().add(1)));
        }
        // do not respond to mouse
        gfx.setMouseTransparent(true);
        // set gfx
        setGfx(node.getState());
        // set aspect
        aspect.setPrefWidth(numOuts * 26 - 2);
        // The button text follows the state; clicking it advances the state, which fires the state
        // listener and reloads the graphic.
        aspect.textProperty().bind(node.stateProperty().asString());
        aspect.setOnAction((e) -> {
            node.incNodeState();
        });
        // update gfx on state change
        stateListener = (o, ov, nv) -> setGfx(nv.intValue());
        node.stateProperty().addListener(new WeakChangeListener<>(stateListener));
    }

    /**
     * set the graphics and inject color fixes
     *
     * @param aspect current aspect
     */
    private void setGfx(int aspect) {
        // get gfx
        String url = CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), aspect, null);

        // load SVG
        SVGContent content = SVGLoader.load(url);
        // The graphic is scaled to the same width as the tile, 26 pixels per output minus 2, and
        // 64 pixels high.
        content.scaleTo(node.getCmd().getNumOuts() * 26 - 2, 64);

        // place it in group in parent
        Group group = new Group();
        group.getChildren().add(content);
        group.setMouseTransparent(true);
        // setAll drops the previous state's graphic, so only one group is ever shown.
        gfx.getChildren().setAll(group);

        // inject the color for the filler layer
        for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
            // single shape per output
            if (content.nodeExists(String.format("A%d", i + 1))) {
                // A shape with the id A1, A2 and so on covers one whole output and its fill is
                // bound to that output's paint.
                Node node = content.getNode(String.format("A%d", i + 1));
                try {
                    Shape shape = (Shape) node;
                    shape.fillProperty().bind(this.node.getBackgroundPaintProperty(i));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                // numbered shapes per output
                for (int x = 1; x <= 10; x++) {
                    // Otherwise the output may be split into shapes A1_1 up to A1_10; each one
                    // present gets the same output paint, and the local name shadows the field,
                    // hence this.node.
                    if (content.nodeExists(String.format("A%d_%d", i + 1, x))) {
                        Node node = content.getNode(String.format("A%d_%d", i + 1, x));
                        try {
                            Shape shape = (Shape) node;
                            shape.fillProperty().bind(this.node.getBackgroundPaintProperty(i));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
