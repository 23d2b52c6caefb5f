/*
 * Abstract base for objects shown in the device tree, holding the observable state that tree cells
 * bind to: name, derived display name, graphic, tooltip, disabled flag, style, the child list and
 * a children-loading status. Subclasses supply identity, ribbon, controller, routes and view
 * switching, while hooks such as createMenu, getIcon and populateView have empty, null or throwing
 * defaults. A name change recomputes the display name, and a status change swaps the graphic
 * between a spinner and the icon on the FX thread. showTab and closeTab manage at most one Tab per
 * object, and stop walks the child list recursively before closing the tab.
 */
package org.openjfx.devices;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Utils;

/**
 * T is the type of the children held in items.
 */
public abstract class TreeObject <T extends TreeObject<?>>
{    
    /**
     * LOADING shows a spinner and disables the cell in Tree; NOT_LOADED and LOADED both show the
     * icon.
     */
    public static enum ChildrenLoadedStatus 
    {
        NOT_LOADED,
        LOADING,
        LOADED
    }

    private final StringProperty name = new SimpleStringProperty();

    private final ObjectProperty<Node> gfx = new SimpleObjectProperty<>();

    private final StringProperty tooltip = new SimpleStringProperty();

    private final BooleanProperty disabled = new SimpleBooleanProperty(false);

    private final StringProperty style = new SimpleStringProperty();

    /**
     * The child list that Tree listens to for adding and removing tree items.
     */
    private final ObservableList<T> items = FXCollections.observableArrayList();
    
    private final ObjectProperty<ChildrenLoadedStatus> childrenLoadedStatus = 
            new SimpleObjectProperty<>(ChildrenLoadedStatus.NOT_LOADED);
    
    /**
     * Protected so subclasses can set it through their own updateDisplayName; outsiders only get
     * the read-only view.
     */
    protected ReadOnlyStringWrapper displayName = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper tabName  = new ReadOnlyStringWrapper();
    /**
     * Null while no tab is open; showTab creates it and closeTab clears it.
     */
    protected Tab view = null;
    protected ContextMenu contextMenu = null;
    /**
     * The last cell that asked for the menu through getMenu.
     */
    protected TreeCell<TreeObject<?>> treeCell = null;
   
    public TreeObject(String name)
    {
        // Registered before setName so the initial name fires it; a null name causes no change,
        // and the display name then stays null.
        nameProperty().addListener((obs,oldStatus,newStatus) -> updateDisplayName());

        childrenLoadedStatusProperty().addListener(
                (obs, oldStatus, newStatus) -> updateGfx(newStatus));
        setName(name);
       
        // Tooltip and menu setup are deferred to the FX thread, so they run after this constructor
        // call has returned.
        Platform.runLater(
                () ->
                {
                    setTooltip(getObjectType());
                    createMenu();
                });

    }

    public void stop()
    {
        // Children are stopped depth-first before this object's tab is closed, and the tab closing
        // itself is deferred.
        getItems().forEach(d -> d.stop());
        closeTab();
    }

    public abstract int getId();

    public abstract String getObjectType();

    public void setObjectType(String t) {}

    public abstract RibbonGroup getRibbonGroup();

    public abstract void setRibbonGroup(RibbonGroup g);

    public abstract RootLayoutController getRootLayoutController();

    public abstract List<SidebarModel> routes();

    public abstract void changeView(SidebarModel sidebarModel, FXMLLoader loader);

    public boolean isEditable() 
    {
        // Tree's cells refuse to edit unless a subclass returns true.
        return false;
    }
    
    public final StringProperty nameProperty () 
    {
        return name ;
    }

    public final ContextMenu getContextMenu()
    {
        return contextMenu;
    }
    
    public final String getName () 
    {
        return nameProperty().get();
    }
    
    public final void setName(String name) 
    {
        nameProperty().set(name);
    }
    
    public final String getDisplayName () 
    {
        return displayName.get();
    }
    
    public final ReadOnlyStringProperty displayNameProperty () 
    {
        return displayName.getReadOnlyProperty();
    }
    
    //Sets the display name as default
    protected void updateDisplayName() 
    {
        // For example, the name "Booster 1" becomes the display name "Booster 1" unchanged.
        displayName.set(name.get());
    }
    
    public final ReadOnlyStringProperty tabNameProperty () 
    {
        return tabName.getReadOnlyProperty();
    }
    
    //Sets the tab name
    public void updateTabName(String name) 
    {
        tabName.set(name);
    }

    public final ObjectProperty<Node> gfxProperty () 
    {
        return gfx;
    }

    public Node getGfx()
    {
        return gfx.get();
    }

    protected void setGfx(Node gfx)
    {
        this.gfx.set(gfx);
    }

    private void updateGfx (ChildrenLoadedStatus status)
    {
        // Runs on the FX thread; any status other than LOADING shows getIcon, which is null by
        // default, so no graphic is shown.
        Platform.runLater(
                () ->
                {
                    if (status == ChildrenLoadedStatus.LOADING)
                    {
                        setGfx(getLoading());
                    }
                    else
                    {
                        setGfx(getIcon());
                    }
                });
    }

    public Node getLoading()
    {
        // A fresh 16-pixel indicator on each call, so a node is never shared between cells.
        return Utils.newProcessIndicator(16);
    }

    public String getDeviceImageUrl()
    {
        return "Devices/uCon-Booster.png";
    }
    
    public BooleanProperty disabledProperty () 
    {
        return disabled;
    }
    
    public void setDisabled (boolean d) 
    {
        disabled.setValue(d);
    }

    public StringProperty styleProperty()
    {
        return style;
    }

    public void setStyle(String s)
    {
        style.setValue(s);
    }

    public ImageView getIcon()
    {
        return null;
    }

    public ImageView getUpdateIcon()
    {
        return null;
    }

    public Tab getView()
    {
        return view;
    }

    public final StringProperty tooltipProperty () 
    {
        return tooltip;
    }

    public final String getTooltip () 
    {
        return tooltipProperty().get();
    }
    
    public final void setTooltip (String tooltip) 
    {
        tooltipProperty().set(tooltip);
    }
    
    public final ContextMenu getMenu (TreeCell<TreeObject<?>> tc) 
    {
        // Remembers the asking cell and returns contextMenu, which stays null unless createMenu
        // sets it.
        treeCell = tc;
        return contextMenu;
    }
    
    protected void createMenu() 
    {
        // do nothing 
    }

    public ObservableList<T> getItems () 
    {
        return items;
    }
    
    public abstract void createAndAddChild (TreeObject<?> child);

    public void populateView(Tab view)
    {
        // showTab calls this only when it has just created a tab, so a subclass without an
        // override throws after the tab is already added and stored in view.
        throw new UnsupportedOperationException("Not supported yet.");

        // Default implementation throws exception so implementing this method is optional for each sub-class.
    }

    /*
     * Behaviour:
     * Reopens the tab with existing data if tab is already opened.
     * Otherwise create and open a new tab.
     */
    public final void showTab (TabPane folder) 
    {
        // The first call creates a tab titled by the display name, stores this object as its user
        // data and adds it to folder; later calls only reselect the stored tab.
        if (view == null) 
        {
            view = new Tab() ;
            view.setUserData(this);
            view.textProperty().bind(displayName);
            folder.getTabs().add(view) ;

            // A user close runs closeTab, which clears view so the next showTab builds a fresh
            // tab.
            view.setOnClosed(e -> closeTab());
            populateView(view); 
        }
        folder.getSelectionModel().select(view);
    }

    protected void closeTab()
    {
        // Deferred to the FX thread; when a tab exists it resets the main ribbon tabs through the
        // controller, detaches the tab from its pane and clears view.
        Platform.runLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (view != null)
                            {
                                if (getRootLayoutController() != null)
                                {
                                    getRootLayoutController().createMainRibbonTabs(null);
                                }

                                // The tab may already have left its pane through a user close, so
                                // removal happens only while the pane still lists it.
                                if (view.getTabPane() != null && view.getTabPane().getTabs() != null && view.getTabPane().getTabs().contains(view))
                                {
                                    view.getTabPane().getTabs().remove(view);
                                }
                                view = null;
                            }
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                });

    }

    public void startProcessUpdate()
    {

    }

    public void stopProcessUpdate()
    {

    }

    /**
     * Tree binds cell disabling to this property equalling LOADING, and the constructor's listener
     * swaps the graphic on each change.
     */
    public final ObjectProperty<ChildrenLoadedStatus> childrenLoadedStatusProperty()
    {
        return childrenLoadedStatus;
    }

    public final ChildrenLoadedStatus getChildrenLoadedStatus()
    {
        return childrenLoadedStatusProperty().get();
    }

    public final void setChildrenLoadedStatus(ChildrenLoadedStatus childrenLoadedStatus)
    {
        childrenLoadedStatusProperty().set(childrenLoadedStatus);
    }
 
}
