package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * Controller for one bus row. An actual bus is linked to a stored bus of the same operator type by
 * dragging one onto the other. Otherwise an actual bus can be marked new and a stored bus deleted.
 * isOk becomes true once any of these choices is made.
 */
public class SCBusNodeController implements Initializable {

    private static final DataFormat DRAGGABLE_ACTUALBUS_TYPE = new DataFormat("draggable-actual-bus");
    private static final DataFormat DRAGGABLE_STOREDBUS_TYPE = new DataFormat("draggable-stored-bus");

    private SCOperator device;
    private ArrayList<CommandNode> nodes = new ArrayList<>();

    private BooleanProperty isNew = null;
    private BooleanProperty isDeleted = null;
    private ObjectProperty<SCBusNodeController> mappedTo = new SimpleObjectProperty<>();
    private BooleanProperty isOk = new SimpleBooleanProperty(false);
    private PseudoClass newClass;
    private PseudoClass delClass;
    private PseudoClass mappedClass;
    private PseudoClass hoverClass;
    private CheckMenuItem newItem;
    private CheckMenuItem deleteItem;
    private ContextMenu contextMenu;

    @FXML
    private ImageView image;
    @FXML
    private Label typelabel;
    @FXML
    private Label namelabel;
    @FXML
    private HBox parent;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // create new contextmenu
        newItem = new CheckMenuItem(ResourceBundleUtil.getString("AddMenu"));
        // The menu items' selected properties are the choice state, so ticking an item runs
        // setIsNew or setIsDeleted. Setting a property to its current value fires no listener,
        // which ends the cascade between the two.
        isNew = newItem.selectedProperty();
        isNew.addListener((o, ov, nv) -> setIsNew(nv));
        deleteItem = new CheckMenuItem(ResourceBundleUtil.getString("RemoveMenu"));
        isDeleted = deleteItem.selectedProperty();
        isDeleted.addListener((o, ov, nv) -> setIsDeleted(nv));
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(newItem, deleteItem);

        // set context menu
        parent.setOnContextMenuRequested((e) -> contextMenu.show(parent, e.getScreenX(), e.getScreenY()));
        parent.setOnMouseClicked((MouseEvent e) -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                contextMenu.hide();
            }
        });

        // load custom css classes
        newClass = PseudoClass.getPseudoClass("new");
        delClass = PseudoClass.getPseudoClass("delete");
        mappedClass = PseudoClass.getPseudoClass("mapped");
        hoverClass = PseudoClass.getPseudoClass("hover");
        isNew.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(newClass, (boolean) nv));
        isDeleted.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(delClass, (boolean) nv));
        mappedTo.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(mappedClass, (nv != null)));

        // we can proceed if either we have a plus, 
        // a minus or we are mapped to a new node.
        isOk.bind(isNew.or(isDeleted).or(mappedTo.isNotNull()));

        // if mouse hovers over us, hover over our mappedTo
        parent.hoverProperty().addListener((o, ov, nv) -> {
            // Hovering either side of a mapped pair highlights both.
            if (mappedTo.getValue() != null) {
                mappedTo.getValue().setHover(nv);
            }
        });

        // drag support
        parent.setOnDragDetected((MouseEvent e) -> {
            // create dragboard
            Dragboard db = parent.startDragAndDrop(TransferMode.LINK);
            db.setDragView(parent.snapshot(null, null));

            // set information
            ClipboardContent content = new ClipboardContent();
            if (getDevice().getIsActualBus()) {
                // Drop targets only check which format is present and find the source controller
                // through the gesture source.
                content.put(DRAGGABLE_ACTUALBUS_TYPE, getDevice().getIdx());
            } else {
                content.put(DRAGGABLE_STOREDBUS_TYPE, getDevice().getIdx());
            }
            db.setContent(content);

            // consume event
            e.consume();
        });
        parent.setOnDragEntered((DragEvent e) -> {
            // if actual and stored bus of same type match, set mouse hover on both
            if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
                    || (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
                // The gesture source is the HBox of another bus row, and its parent holds that
                // row's SCBusNodeController as user data. The format check above means only drags
                // started by a bus row get here.
                SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
                if (source.getDevice().getOpType() == getDevice().getOpType()) {
                    source.setHover(true);
                    setHover(true);
                }
            }
        });
        parent.setOnDragExited((DragEvent e) -> {
            // if actual and stored bus of same type match, unset mouse hover on both
            if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
                    || (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
                SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
                if (source.getDevice().getOpType() == getDevice().getOpType()) {
                    source.setHover(false);
                    setHover(false);
                }
            }
        });
        // The drop event only reaches this row if LINK is accepted here.
        parent.setOnDragOver((DragEvent e) -> {
            // accept link only when actual and stored bus of same type match
            if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
                    || (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
                SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
                if (source.getDevice().getOpType() == getDevice().getOpType()) {
                    e.acceptTransferModes(TransferMode.LINK);
                }
            }
        });
        parent.setOnDragDropped((DragEvent e) -> {
            // if actual and stored bus of same type match, map both to each other
            if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
                    || (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
                SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
                if (source.getDevice().getOpType() == getDevice().getOpType()) {
                    setIsMapped(source);
                    // The mapping is stored on both sides. Each call first drops any earlier
                    // partner of that controller.
                    source.setIsMapped(this);
                    e.setDropCompleted(true);
                } else {
                    e.setDropCompleted(false);
                }
            } else {
                e.setDropCompleted(false);
            }
            // consume all events
            e.consume();
        });
    }

    /**
     * get all contained nodes
     *
     * @return all nodes of device
     */
    public ArrayList<CommandNode> getNodes() {
        return nodes;
    }
    
    /**
     * get the bus we represent
     * @return bus
     */
    public SCOperator getDevice() {
        return device;
    }

    /**
     * set the bus we represent
     *
     * @param device bus
     */
    public void setDevice(SCOperator device) {
        // Must be called after initialize, because the labels and menu items are created there.
        // Nodes are appended to the list, so a second call adds them again.
        this.device = device;
        // add all existing nodes 
        device.getNodes().forEach((n) -> {
            nodes.add(n);
        });
        // show bus settings
        typelabel.setText(device.getObjectType());
        if (device.getIsActualBus()) {
            // An actual bus shows no name until it is mapped; after that it shows the stored bus's
            // name.
            namelabel.setText(null);
        } else {
            namelabel.setText(device.getDisplayName());
        }
        // Height grows by 40 for each full group of eight outputs, using integer division. For
        // example, 16 outputs give 2 * 40 - 4 = 76 and 12 outputs give 36.
        parent.setPrefHeight((device.getNumOut() / 8) * 40 - 4);
        parent.setMaxHeight((device.getNumOut() / 8) * 40 - 4);
        // bus specific menu setup
        newItem.setVisible(device.getIsActualBus());
        deleteItem.setVisible(!device.getIsActualBus());
    }

    /**
     * check for new nodes
     *
     * @return whether new nodes shall be created
     */
    public boolean getIsNew() {
        return isNew.getValue();
    }

    /**
     * set creation of new nodes
     *
     * @param choice whether new nodes shall be created
     */
    public void setIsNew(boolean choice) {
        // Leaving a mapping releases the partner too, so the partner no longer points here.
        if (mappedTo.getValue() != null) {
            mappedTo.getValue().setIsMapped(null);
            mappedTo.setValue(null);
        }
        // Clearing delete first can cascade through both menu listeners and reset new. New is
        // therefore set last, which leaves the requested choice in place with delete off.
        isDeleted.setValue(false);
        isNew.setValue(choice);
    }

    /**
     * check for deleted nodes
     *
     * @return whether nodes shall be deleted
     */
    public boolean getIsDeleted() {
        return isDeleted.getValue();
    }

    /**
     * set deletion of selected nodes
     *
     * @param choice whether nodes shall be deleted
     */
    public void setIsDeleted(boolean choice) {
        if (mappedTo.getValue() != null) {
            mappedTo.getValue().setIsMapped(null);
            mappedTo.setValue(null);
        }
        isNew.setValue(false);
        isDeleted.setValue(choice);
    }

    /**
     * ask for mapping
     *
     * @return controller for stored bus node
     */
    public SCBusNodeController getMappedTo() {
        return mappedTo.getValue();
    }

    /**
     * we are hovered
     *
     * @param h hover
     */
    public void setHover(boolean h) {
        // Sets the hover pseudo class directly, so a row can be highlighted while the pointer is
        // elsewhere, such as on its mapped partner or during a drag.
        parent.pseudoClassStateChanged(hoverClass, h);
    }

    /**
     * map selected nodes to stored bus
     *
     * @param w controller for stored bus node
     */
    public void setIsMapped(SCBusNodeController w) {
        // call method to unmap when mapped
        if (mappedTo.getValue() != null) {
            // The link is cleared on this side before the old partner is told, so the partner's
            // call back into this method finds nothing mapped here, and the mutual unmapping ends
            // after one round instead of recursing.
            SCBusNodeController old = mappedTo.getValue();
            mappedTo.setValue(null);
            old.setIsMapped(null);
            old.setHover(false);
            // reset the name shown on an actual bus
            if (old.getDevice().getIsActualBus()) {
                old.namelabel.setText(null);
            }
        }
        // Clearing new or delete runs their listeners, which unmap. So they are cleared before the
        // new mapping is set, which may be null to unmap.
        isNew.setValue(false);
        isDeleted.setValue(false);
        mappedTo.setValue(w);
        if (w != null) {
            // show mapped name
            if (device.getIsActualBus()) {
                namelabel.setText(w.getDevice().getName());
            }
        }
    }

    /**
     * reset all choices
     */
    public void resetChoice() {
        isNew.setValue(false);
        isDeleted.setValue(false);
        mappedTo.setValue(null);
        if (device.getIsActualBus()) {
            namelabel.setText(null);
        }
    }
    
    /**
     * @return whether a choice (new, delete or mapping) has been made
     */
    public BooleanProperty isOkProperty() {
        return isOk;
    }
    
}
