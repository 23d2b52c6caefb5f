/*
 * Tree node for the Lok list of one central. It is built from a CentralsModel and the
 * CentralsListObject it belongs to, and it takes its LoDiCon from that parent once, at
 * construction. populateView loads LoksList.fxml into a tab and passes the controller this node,
 * the device, the central record and the parent list. closeTab lets the controller close first.
 * getLokItems asks the device for the LoksModel entries of this central. After stop(),
 * getRootLayoutController returns null and getLokItems throws a NullPointerException.
 */
package org.openjfx.devices.database;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoksListController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ImageUtils;

public class LoksListObject extends TreeObject<TreeObject<?>> {
    private final ImageView icon;
    private LoDiCon dev;
    private CentralsListObject centralList;
    private CentralsModel centralData;

    /**
     * Starts as an empty list and is replaced, not filled, by each getLokItems call.
     */
    private ObservableList<LoksModel> loks = FXCollections.observableArrayList();

    private BorderPane loksListView;
    private LoksListController loksList;
    private RibbonGroup ribbonGroup;

    public LoksListObject(String name, CentralsModel centralData, CentralsListObject centralList) {
        super(name);
        // The device is read from the parent only here, so a null centralList throws at this line
        // and a later device change on the parent is not seen.
        this.dev = centralList.getLoDiCon();
        this.centralData = centralData;
        this.centralList = centralList;

        icon = new ImageView(ImageUtils.getImage("LoDiRektor.png", true));
    }

    @Override
    public void stop() {
        dev = null;
        super.stop();
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() { return super.getItems(); }

    @Override
    public void createAndAddChild(TreeObject<?> d) { getItems().add(d); }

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
        return "µCon Bus";
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) { ribbonGroup = group; }

    @Override
    public RootLayoutController getRootLayoutController() {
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
            loader.setLocation(MainWindow.class.getResource("LoksList.fxml"));
            loksListView = loader.load();
            loksList = loader.getController();

            String css = MainWindow.class.getResource("style.css").toExternalForm();
            view.setContent(loksListView);
            view.setClosable(true);
        } catch (Throwable t) {
            t.printStackTrace();
            // Returning here keeps setObject from running when the load failed, whether the
            // controller is null or left from an earlier call.
            return;
        }

        // Only reached after the view is in the tab; the controller gets the central record and
        // its parent list along with the device.
        loksList.setObject(this, dev, centralData, centralList);
    }

    @Override
    protected void closeTab() {
        // A tab closed before a successful load has no controller to close, so only the inherited
        // close runs.
        if (loksList != null) {
            loksList.close();
        }
        super.closeTab();
    }

    public ObservableList<LoksModel> getLokItems(String central_id) {
        // The device is queried on every call with centralData's id as a string, so the result
        // always follows the record given to the constructor.
        loks = dev.getLokItems(String.valueOf(centralData.getId()));
        return loks;
    }
}
