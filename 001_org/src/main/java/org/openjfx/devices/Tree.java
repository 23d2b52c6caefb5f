/*
 * Builds a JavaFX TreeView that mirrors an observable list of devices and the nested child lists
 * of each tree object. The constructor wraps the list in a hidden anonymous root object, and
 * createItem turns each object into an expanded TreeItem plus a list listener that adds items for
 * new children and detaches and drops items for removed ones. The listeners map pairs every
 * TreeItem with its listener so detach can unregister a whole subtree. Cells bind text, graphic,
 * tooltip, disable state and style to the object's properties, allow in-place renaming of editable
 * objects, and publish the clicked object through selectedObject.
 */
package org.openjfx.devices;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;

public class Tree
{
    private final TreeView<TreeObject<?>> treeView;
    /**
     * Written only by cell mouse clicks: the clicked cell's object, or null when the clicked cell
     * is empty.
     */
    private ObjectProperty<TreeObject> selectedObject = new SimpleObjectProperty<>();
    /**
     * One entry per TreeItem made by createItem, removed again by detach, so that a removed
     * subtree stops listening to its objects' lists.
     */
    private final Map<TreeItem<TreeObject<?>>, ListChangeListener<TreeObject<?>>> listeners = new HashMap<>();
    /**
     * Classes whose lowercase simple names are toggled as CSS pseudo-classes on cells; an item of
     * any other class gets all four switched off.
     */
    private final List<Class<? extends TreeObject<?>>> itemTypes = Arrays.asList(DeviceObject.class,
                                                                                 SCBusObject.class,
                                                                                 SCOperator.class,
                                                                                 LoDiRektor.class);
    
    public Tree (ObservableList<DeviceObject> devices) 
    {
        treeView = new TreeView<>();
        
        // The root hands back the caller's devices list itself, so adding to or removing from that
        // list changes the tree through createItem's listener; its remaining overrides return null
        // or do nothing because the root is never shown.
        TreeObject<?> root = new TreeObject<DeviceObject>("test")  
        {
            @Override
            public ObservableList<DeviceObject> getItems()
            {
                return devices;
            }
            
            @Override
            public void createAndAddChild(TreeObject<?> d)
            {
                // A child that is not a DeviceObject makes this cast throw ClassCastException.
                getItems().add((DeviceObject) d);
            }

            @Override
            public int getId()
            {
                return ProductName.LODI_GENERIC.getValue();
            }    

            @Override
            public String getObjectType()
            {
                return "root";
            }

            @Override
            public RibbonGroup getRibbonGroup()
            {
                return null;
            }

            @Override
            public void setRibbonGroup(RibbonGroup group){}

            @Override
            public RootLayoutController getRootLayoutController()
            {
                return null;
            }

            @Override
            public List<SidebarModel> routes()
            {
                return null;
            }

            @Override
            public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {}
        };
        
        // createItem builds no items for objects already in the list at this point; children get
        // tree items only as they are added afterwards.
        final TreeItem<TreeObject<?>> treeRoot = createItem(root);
        treeView.setRoot(treeRoot);
        treeView.setShowRoot(false);
        treeView.setEditable(true);
        
        treeView.setCellFactory(tv -> 
        {
            
            // One tooltip per cell, rebound to whichever item the cell currently shows.
            final Tooltip tooltip = new Tooltip();

        
            TreeCell<TreeObject<?>> cell = new TreeCell<TreeObject<?>>()
            {
                private TextField textField;
                
                @Override
                public void startEdit()
                {
                    // Non-editable items return before super.startEdit, so the cell never enters
                    // the editing state for them.
                    if (!getItem().isEditable()) 
                    {
                        return;
                    }
                    super.startEdit();

                    if (textField == null) 
                    {
                        createTextField();
                    }
                    // Text and graphic must be unbound first, since setting a bound property
                    // throws.
                    textProperty().unbind();
                    graphicProperty().unbind();
                    setText(null);
                    setGraphic(textField);
                    textField.selectAll();
                    textField.requestFocus();
                }

                @Override
                public void cancelEdit()
                {
                    super.cancelEdit();
                    // Rebinding restores the live display name and graphic after the text field is
                    // taken away.
                    textProperty().bind(getItem().displayNameProperty());
                    graphicProperty().bind(getItem().gfxProperty());
                }
                
                @Override
                protected void updateItem(TreeObject<?> item, boolean empty)
                {
                    try 
                    {
                        super.updateItem(item, empty);
                        // Unbinding first lets the branches below set or rebind the text without a
                        // bound-value error when the cell is reused.
                        textProperty().unbind();
                        if (!empty && item!=null) 
                        {
                            if (isEditing()) 
                            {
                                if (textField != null) 
                                {
                                    textField.setText(getString());
                                }
                                setText(null);
                                setGraphic(textField);
                                setTooltip(null);
                            } 
                            else
                            {
                                textProperty().bind(item.displayNameProperty());
                                graphicProperty().bind(item.gfxProperty());

                                tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-text-fill:black;");
                                tooltip.textProperty().bind(item.tooltipProperty());
                                setTooltip(tooltip);
                                setContextMenu(item.getMenu(this));
                                // The cell is disabled while the item is disabled or while its
                                // children are in the LOADING state.
                                disableProperty().bind(item.disabledProperty().or(item.childrenLoadedStatusProperty().isEqualTo(TreeObject.ChildrenLoadedStatus.LOADING)));
                                PseudoClass itemPC = asPseudoClass(item.getClass());

                                // For example, an SCOperator item turns on "scoperator" and turns
                                // off "deviceobject", "scbusobject" and "lodirektor", so a
                                // recycled cell loses the previous item's pseudo-class.
                                itemTypes.stream().map(Tree.this::asPseudoClass).forEach(pc -> pseudoClassStateChanged(pc, itemPC.equals(pc)));
                                styleProperty().bind(item.styleProperty());
                            }
                        } 
                        else 
                        {
                            // Empty cells drop every binding and value so a reused cell shows
                            // nothing left over from its last item.
                            itemTypes.stream().map(Tree.this::asPseudoClass).forEach(pc -> pseudoClassStateChanged(pc, false));
                            textProperty().unbind();
                            graphicProperty().unbind();
                            disableProperty().unbind();
                            styleProperty().unbind();
                            setStyle(null);
                            setText(null);
                            setGraphic(null);
                            setTooltip(null);
                            setContextMenu(null);
                        }
                    }
                    catch(Throwable t)
                    {
                        // Failures are printed and swallowed so one bad item does not break the
                        // TreeView's cell update.
                        t.printStackTrace();
                    }
                }
                
                private void createTextField() 
                {
                    // The field starts with the item's current name.
                    textField = new TextField(getString());
                    
                    textField.setOnKeyReleased(new EventHandler<KeyEvent>() 
                    {
                        @Override
                        public void handle(KeyEvent t) 
                        {
                            if (t.getCode() == KeyCode.ENTER) 
                            {
                                // Renaming goes through setName, whose listener refreshes the
                                // display name; commitEdit then receives the same object, not a
                                // new value.
                                getItem().setName(textField.getText());
                                commitEdit(getItem());
                            }
                            else if (t.getCode() == KeyCode.ESCAPE) 
                            {
                                cancelEdit();
                            }
                        }
                    });
                }
                
                private String getString() 
                {
                    // An empty cell edits as an empty string.
                    return getItem() == null ? "" : getItem().getName();
                }
            };

            // Clicking an empty cell clears the selection; clicking a filled cell selects its
            // object.
            cell.setOnMouseClicked((e) -> 
            { 
                if ( cell!=null && cell.getItem() != null)
                {
                     selectedObject.setValue(cell.getItem());
                }
                else
                {
                    selectedObject.setValue(null);
                }

            });
           return cell;
        });  
    }
    
    public TreeView<TreeObject<?>> getTreeView() 
    {
        return treeView;
    }
    
    /**
     * Each object gets an expanded TreeItem and a listener on its own child list, and each child
     * added later gets the same treatment through the recursive call, so the whole hierarchy stays
     * live.
     */
    private TreeItem<TreeObject<?>> createItem(TreeObject<?> object) 
    {
        TreeItem<TreeObject<?>> item = new TreeItem<TreeObject<?>>(object);
        item.setExpanded(true);

        // Keep the tree item's children in sync with the object's items
        ListChangeListener<TreeObject<?>> listener = change ->  
        {
            try 
            {
                while (change.next()) 
                {
                    if (change.wasAdded()) 
                    {
                        List<? extends TreeObject<?>> addedItems = change.getAddedSubList();
                        // New items are appended after the existing children, not placed at the
                        // index where the change happened.
                        item.getChildren().addAll(addedItems.stream().map(Tree.this::createItem).collect(Collectors.toList()));
                    }
                    if (change.wasRemoved()) 
                    {
                        List<? extends TreeObject<?>> removedItems = change.getRemoved();
                        // Removed children are detached first, while they are still reachable
                        // through getChildren, so their listeners and those of their descendants
                        // are unregistered; matching uses equals on the object values.
                        item.getChildren().stream().filter(treeItem -> removedItems.contains(treeItem.getValue())).forEach(Tree.this::detach);
                        item.getChildren().removeIf(treeItem -> removedItems.contains(treeItem.getValue()));
                    }
                }
            }
            catch(Throwable t)
            {
                // Exceptions are printed so a failing change does not propagate into the list that
                // fired it.
                t.printStackTrace();
            }  
        };
        object.getItems().addListener(listener);
        // Recording the listener is what lets detach find and remove it later.
        listeners.put(item, listener);
        return item;
    }

    /**
     * Unregisters this item's listener from its object's list and recurses into all children;
     * items with no recorded listener are skipped but their children are still visited.
     */
    private void detach(TreeItem<TreeObject<?>> treeItem)
    {
        ListChangeListener<TreeObject<?>> listener = listeners.remove(treeItem);
        if (listener != null)
        {
            treeItem.getValue().getItems().removeListener(listener);
        }
        treeItem.getChildren().forEach(this::detach);
    }

    private PseudoClass asPseudoClass(Class<?> clz) 
    {
        // For example, LoDiRektor becomes the pseudo-class "lodirektor".
        return PseudoClass.getPseudoClass(clz.getSimpleName().toLowerCase());
    }

    public ObjectProperty<TreeObject> selectedObjectProperty() 
    {
        return selectedObject;
    }
    
    /**
     * Depth-first, pre-order search that returns the first item whose value equals the given
     * value, or null if none matches or the start item is null; a visited item with a null value
     * makes the equals call throw NullPointerException.
     */
    public static <T> TreeItem<T> getTreeViewItem(TreeItem<T> item, T value) 
    {
        if (item != null) 
        {
            // Check the value
            if (item.getValue().equals(value)) 
            {
                return item;
            }
            // Check the children
            for (TreeItem<T> child : item.getChildren()) 
            {
                TreeItem<T> s = getTreeViewItem(child, value);
                if (s != null) 
                {
                    return s;
                }
            }
        }
        return null;
    }
}
