/*
 * Tree node for one central record of a LoDiCon device. It holds the CentralsModel record and the
 * device, opens a settings tab from CentralSettings.fxml, and hands both to that tab's controller.
 * The constructor starts a java.util.Timer that fires every second. stop() cancels the timer and
 * drops the device, so any later call that reaches dev, such as getCentralItems, throws a
 * NullPointerException. It has no ribbon group, routes or root controller, and children are
 * appended to the inherited list.
 */
package org.openjfx.devices.database;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.CentralSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ImageUtils;

public class CentralSettingsObject extends TreeObject<TreeObject<?>> {
    private final ImageView icon;
    private LoDiCon dev;
    private CentralsModel record;

    private AnchorPane settingsView;
    private CentralSettingsController settings;

    /**
     * Created with new Timer(), whose thread is not a daemon, so it keeps running until stop()
     * cancels it.
     */
    private Timer task;

    public CentralSettingsObject(String name, LoDiCon dev, CentralsModel rec) {
        super(name);
        this.dev = dev;
        this.record = rec;

        icon = new ImageView(ImageUtils.getImage("LoDiRektor.png", true));

        // Loading status is switched to LOADING and back to LOADED inside the constructor, around
        // scheduling the timer with no start delay and a 1000 ms period.
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        task = new java.util.Timer();
        task.schedule(new TimerTask() {
            @Override
            public void run() {

            }
        }, 0, 1000);
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
    }

    @Override
    public void stop() {
        // Guarded so that a second stop() call finds a null timer and skips the cancel.
        if (task != null) {
            task.cancel();
            task = null;
        }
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
        return "µCon Bus";
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) {
        /*do nothing*/
    }

    @Override
    public RootLayoutController getRootLayoutController() { return null; }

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
            // Labels come from the Translation bundle for the default locale; the FXML names its
            // own controller, which is read back after load().
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("CentralSettings.fxml"));
            settingsView = loader.load();
            settings = loader.getController();

            String css = MainWindow.class.getResource("style.css").toExternalForm();
            view.setContent(settingsView);
            view.setClosable(true);
        } catch (Throwable t) {
            // Load failures are only printed; the tab keeps its previous content, and settings
            // keeps whatever an earlier call set, so it may still be null.
            t.printStackTrace();
        }

        // Skipped when no controller was ever loaded; the record and the device go to the
        // controller and the other three arguments are null.
        if (settings != null) {
            settings.setObject(record,null,null,dev,null);
        }
    }

    @Override
    protected void closeTab() {
        // The inherited close runs only once a settings view has been loaded at least once.
        if (settings != null) {
            super.closeTab();
        }
    }

    public ObservableList<CentralsModel> getCentralItems() {
        return dev.getCentralItems();
    }

    public LoDiCon getLoDiCon() {
        return dev;
    }
}
