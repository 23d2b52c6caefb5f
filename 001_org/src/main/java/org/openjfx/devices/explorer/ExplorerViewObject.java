package org.openjfx.devices.explorer;

import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonTab;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.ExplorerWindowController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ImageUtils;

/**
 * @brief generic type for mixed type TreeView
 */
public class ExplorerViewObject extends org.openjfx.devices.TreeObject<TreeObject<?>>{
    
    private final ImageView icon;

    private LoDiCon dev;

    private AnchorPane explorerListView;        //!< the container, which contains equipment specific view
    private ExplorerWindowController explorerList;    //!< the controller of the view
    private RibbonTab ribbonTab;                   //!< the own ribbon tab for this device
    private RibbonGroup ribbonGroup;               //!< the ribbon group stored inside the ribbon tab

    /**
     * @brief Constructor
     * @param name  device name
     * @param device LoDi-Rektor Mainboard
     */
    public ExplorerViewObject(String name, LoDiCon device) {
        super(name);
        this.dev = device;
        // Loaded once per object; getIcon always hands back this same ImageView.
        this.icon = new ImageView(ImageUtils.getImage("LoDiRektor.png", true));
    }

    /**
     * @brief stop and destroy the class instance
     */
    @Override
    public void stop() {
        // Clearing the device makes getRootLayoutController return null from here on.
        dev = null;
        super.stop();
    }

    /**
     * @brief the children of this TreeObject
     * @return The items inside the TreeView
     */
    @Override
    public ObservableList<TreeObject<?>> getItems() {
        return super.getItems();
    }

    @Override
    public void createAndAddChild(final TreeObject<?> dev) {
        getItems().add((TreeObject<?>) dev);
    }
    
    /**
     * @brief the icon for the central
     * @return Icon for the treeview
     */
    @Override
    public final ImageView getIcon() {
        return this.icon; 
    }

    /**
     * @brief Get the Id for this generic type of TreeObject
     * @return Generic ProductName id
     */
    @Override
    public int getId() {
        // Every explorer object reports the shared generic LoDi id, not a device-specific one.
        return ProductName.LODI_GENERIC.getValue();
    }

    /**
     * @brief Gui name of the TreeObject used in status Bar
     * @return "µCon Bus"
     */
    @Override
    public String getObjectType() {
        // The escape keeps the micro sign independent of the source file encoding.
        return "\u00b5Con Bus";
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) {
        ribbonGroup = group;
    }

    /**
     * @brief get the RootLayoutController for this TreeObject
     * @return The RootLayoutController
     */
    @Override
    public RootLayoutController getRootLayoutController() {
        // Null once stop() has cleared the device.
        return dev == null ? null : dev.getRootController();
    }

    /**
     * @brief Picture of the device
     * @return String of path to picture
     */
    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Rektor.png";
    }

    /**
     * @brief Side bar routes
     * @return Path to FXML for side bar
     */
    @Override
    public List<SidebarModel> routes() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public void changeView(SidebarModel model, FXMLLoader loader) {

    }

    /**
     * @brief load the ExplorerWindow into the tab
     * @param tabbedView contains the ExplorerWindow
     */
    @Override
    public void populateView(final Tab tabbedView) {
        try {
            final Locale locale = Locale.getDefault();
            
            FXMLLoader loader = new FXMLLoader();
            // Resources must be set before load() so translated keys in the FXML resolve; the
            // bundle follows the default locale, which start() may have set from preferences.
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("ExplorerWindow.fxml"));
            
            explorerListView = (AnchorPane) loader.load();
            explorerList = loader.getController();
            
            // The stylesheet goes on the loaded pane itself, so its rules apply to everything
            // placed in the tab.
            final String css = MainWindow.class.getResource("style.css").toExternalForm();
 
            explorerListView.getStylesheets().add(css);
            
            tabbedView.setContent(explorerListView);
            tabbedView.setClosable(true);   
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // Hands this tree object and its device to the controller that the FXML loader created.
        if (explorerList != null) {
            explorerList.setObject(this, dev);
        }
    }    


    @Override
    protected void closeTab() {
        // Only delegates once populateView has loaded a controller, so closing a tab whose view
        // was never populated does nothing.
        if (explorerList != null) {
            super.closeTab();        
        }
    }
    
    public ObservableList<CentralsModel> getCentralItems() {
        return dev.getCentralItems();
    }
    
    /**
     * @return ExplorerController
     */
    public ExplorerWindowController getExplorerWindowController() {
        return explorerList;              
    }
    
}
