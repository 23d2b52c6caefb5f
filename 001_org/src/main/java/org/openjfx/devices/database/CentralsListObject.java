/*
 * Tree node listing the centrals of one LoDiCon device. populateView loads CentralsList.fxml into
 * a tab and gives its controller this node and the device. closeTab lets that controller close
 * before the inherited close runs, and getCentralItems reads the list straight from the device. A
 * ribbon group can be stored and returned, and the root layout controller comes from the device.
 * stop() clears the device reference; after that, getRootLayoutController returns null and
 * getCentralItems throws a NullPointerException.
 */
package org.openjfx.devices.database;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.CentralsListController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ImageUtils;

public class CentralsListObject extends TreeObject<TreeObject<?>> {
    private final ImageView icon;
    private LoDiCon dev;

    private BorderPane centralsListView;
    private CentralsListController centralsList;
    /**
     * Starts as null and changes only through setRibbonGroup.
     */
    private RibbonGroup ribbonGroup;

    public CentralsListObject(String name, LoDiCon dev) {
        super(name);
        this.dev = dev;

        icon = new ImageView(ImageUtils.getImage("LoDiRektor.png", true));
    }

    @Override
    public void stop() {
        dev = null;
        super.stop();
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() {
        return super.getItems();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        getItems().add(d);
    }

    @Override
    public final ImageView getIcon() {
        return icon;
    }

    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    }

    @Override
    public String getObjectType() {
        return "LoDi-Con";
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) { ribbonGroup = group; }

    @Override
    public RootLayoutController getRootLayoutController() {
        // Null once stop() has cleared the device.
        if (dev == null) {
            return null;
        }
        return dev.getRootController();
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Rektor.png";
    }

    @Override
    public List<SidebarModel> routes() {
        return null;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {

    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("CentralsList.fxml"));
            centralsListView = loader.load();
            centralsList = loader.getController();

            String css = MainWindow.class.getResource("style.css").toExternalForm();
            view.setContent(centralsListView);
            view.setClosable(true);
        } catch (Throwable t) {
            t.printStackTrace();
            // Returning here keeps setObject from running when the load failed, whether the
            // controller is still null or is left over from an earlier call.
            return;
        }

        // The controller receives this node and the device only after the view is already in the
        // tab.
        centralsList.setObject(this, dev);
    }

    @Override
    protected void closeTab() {
        // A tab closed before populateView succeeded has no controller, so only the inherited
        // close runs.
        if (centralsList != null) {
            centralsList.close();
        }
        super.closeTab();
    }

    public LoDiCon getLoDiCon() {
        return dev;
    }

    public ObservableList<CentralsModel> getCentralItems() {
        return dev.getCentralItems();
    }
}
