/*
 * Models a LoDi booster reached through a LoDiRektor. It supplies the booster's icons, product id,
 * sidebar routes and tab view, and exchanges configuration and measurement packets with the
 * hardware. Command 0x93 reads settings, 0x94 writes them, 0x92 polls live measurements and 0x8e
 * requests a temperature calibration; every request carries the booster's low address byte.
 * Replies are stored in inherited fields (ticks, offTime, startMode, tempCalibrationValue) and in
 * this class's railcom and max-current fields, which the controllers read back through getters.
 */
package org.openjfx.devices.UCon;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LoDiBoosterController;
import org.openjfx.programmerfx.controller.UConBoosterChartController;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LoDiBooster extends UConBooster {
    /**
     * Only setTemperature writes this property, and it does so on the JavaFX application thread,
     * so UI bindings on it are updated from that thread.
     */
    private final FloatProperty temperature = new SimpleFloatProperty();

    private AnchorPane boosterView;
    private LoDiBoosterController booster;
    private DashboardController dashboardController;
    /**
     * These three fields are filled by recvUConBoosterConfig; maxCurrentBoolean is true when the
     * last configuration reply had no max-current byte.
     */
    private boolean railcom;
    private int maxcurrent;
    private boolean maxCurrentBoolean;
    private RibbonGroup ribbonGroup;

    public LoDiBooster(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);
    }

    @Override
    public final Node getGfx() {
        return new ImageView(Reference.LODI_BOOSTER_ICON);
    }

    @Override
    public final ImageView getIcon() {
        return new ImageView(Reference.LODI_BOOSTER_ICON);
    }

    @Override
    public int getId() {
        // The product id depends on one feature-status bit: if the bit is set the booster reports
        // as the 328 variant, otherwise as the plain LoDi booster.
        if ((getObject().getFeatureStatus() & FeatureType.BIT_01000000.getValueAsByte()) > 0) {
            return ProductName.LODI_BOOSTER_328.getValue();
        } else {
            return ProductName.LODI_BOOSTER.getValue();
        }
    }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.name.lodi.booster");
    }

    @Override
    public String getProductName() {
        return ResourceBundleUtil.getString("product.name.lodi.booster");
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) {
        this.ribbonGroup = group;
    }

    @Override
    public byte getTypeIdentifier() {
        // The cast keeps only the low 8 bits of the product id, so ids above 255 wrap.
        return (byte) getId();
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Booster.png";
    }

    @Override
    protected void createMenu() {

        MenuItem item = new MenuItem(ResourceBundleUtil.getString("RenameMenu"));
        item.setOnAction(event -> {
            // treeCell is inherited; renaming edits the device's tree entry in place.
            treeCell.startEdit();
        });
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    public LoDiBoosterController getController() {
        return booster;
    }

    @Override
    public int getStartAddr() {
        return 0;
    }

    @Override
    public int getEndAddr() {
        // The device's address range runs from 0 up to 0x3800, which is 14336.
        return 0x3800;
    }

    @Override
    public List<SidebarModel> routes() {
        // The three measurement entries share UConBoosterChart.fxml and differ only by their bar
        // id, which changeView passes to the chart controller.
        List<SidebarModel> sidebarModels = List.of(
                new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "LoDiBooster_n.fxml", getDeviceImageUrl()),
                new SidebarModel(SidebarModel.bar.CURRENT, ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.VOLTAGE, ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.TEMPERATURE, ResourceBundleUtil.getString("UConBoosterTempMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png")
        );
        return sidebarModels;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // The loader must already have loaded the FXML for this entry. SETTINGS expects a
        // LoDiBoosterController, and every other id expects a UConBoosterChartController, so a
        // mismatch fails at the assignment with a ClassCastException.
        switch (sidebarModel.getId()) {
            case SETTINGS: {
                LoDiBoosterController loDiBoosterController = loader.getController();
                loDiBoosterController.setObject(this);
                break;
            }

            default: {
                UConBoosterChartController uConBoosterChartController = loader.getController();
                uConBoosterChartController.setObject(this, sidebarModel.getId(), sidebarModel.getName());
                break;
            }
        }
    }

    public boolean getRailcom() {
        return railcom;
    }

    public int getMaxCurrent() {
        return maxcurrent;
    }

    public final boolean getMaxCurrentBoolean() {
        return maxCurrentBoolean;
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            // In the new interface mode only dashboardController is set, so booster keeps its
            // earlier value, which is null if the classic view was never opened.
            if (dev.getRootController().isNewInterfaceModeProperty()) {
                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
                AnchorPane root = loader.load();
                dashboardController = loader.getController();
                view.setContent(root);
                dashboardController.setObject(this, String.format("%s (%s)", this.getProductName(), this.getAddr()));

            } else {
                loader.setLocation(MainWindow.class.getResource("LoDiBooster.fxml"));
                boosterView = loader.load();
                booster = loader.getController();
                String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
                boosterView.getStylesheets().add(css);
                view.setContent(boosterView);
                booster.setObject(this);
            }
            // An IOException is only printed, so logging below is still activated even when the
            // view failed to load.
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        activateLogging(true);
    }

    @Override
    public DashboardController getDashboardController() {
        return dashboardController;
    }

    @Override
    protected void closeTab() {
        // booster is null when only the dashboard view was shown, so the check avoids closing a
        // controller that does not exist.
        if (booster != null) {
            booster.close();
        }
        super.closeTab();
    }

    @Override
    public final FloatProperty temperatureProperty() {
        return temperature;
    }

    @Override
    public final Float getTemperature() {
        return temperatureProperty().get();
    }

    public final void setTemperature(Float value) {
        // The value is applied later on the FX thread, so getTemperature called right after this
        // may still return the previous value.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                temperatureProperty().set(value);
            }
        });
    }

    @Override
    protected boolean recvUConBoosterConfig() {
        if (dev == null) {
            return false;
        }

        byte sendData[] = new byte[1];
        byte recvData[];

        // Only the low address byte is sent; for example, addresses 5 and 261 produce the same
        // request byte.
        sendData[0] = (byte) (getAddr() & 0xff);
        if ((recvData = dev.sendPacket((byte) 0x93, sendData, 0)) != null) {
            /*
             recvData[0]			= Address
             recvData[1]			= Ticks
             recvData[2]			= Offtime
             recvData[3]			= InitialStart
             recvData[4]            = Railcom
             recvData[5]            = Maximale Stromstärke nur bei LoDi Booster
             */

            ticks = recvData[1] & 0xff;
            // Masking with 0xff reads the byte as unsigned, so a raw byte of -1 becomes 255.
            offTime = recvData[2] & 0xff;
            startMode = (recvData[3] != 0 ? true : false);
            railcom = (recvData[4] != 0 ? true : false);
            // The reply must have at least five bytes. A sixth byte carries the max current;
            // without it maxcurrent is set to 0 and maxCurrentBoolean is raised as a marker.
            if (recvData.length > 5) {
                maxcurrent = recvData[5] & 0xff;
                maxCurrentBoolean = false;
            } else {
                maxcurrent = 0;
                maxCurrentBoolean = true;
            }
            return true;
        }

        return false;
    }

    @Override
    protected boolean recvUConPollCurrent() {
        if (dev == null) {
            return false;
        }

        byte sendData[] = new byte[1];
        byte recvData[];

        sendData[0] = (byte) (getAddr() & 0xff);
        if ((recvData = dev.sendPacket((byte) 0x92, sendData, 0)) != null) {
            // The first reply byte must be 1 for the measurements to be applied. Otherwise the old
            // values stay, but the poll still counts as a success.
            if (recvData[0] == 1) {
                // Worked values: a raw voltage of 146 gives 17.0, a raw current of 127 gives 1.5,
                // and a raw temperature of 100 gives 18.
                setVoltage((float) ((recvData[2] & 0xFF) * 17.0 / 146));
                setCurrentA((float) ((recvData[3] & 0xFF) * 1.5 / 127));
                setCurrentB((float) ((recvData[4] & 0xFF) * 1.5 / 127));
                setTemperature((float) ((recvData[5] & 0xFF) - 82));
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom, int maxcurrent, int powervoltage) {
        if (dev == null) {
            return false;
        }
        int len;
        // A maxcurrent of -1 means the max-current byte is left off, which gives a 7-byte packet
        // instead of an 8-byte one.
        if (maxcurrent == -1) {
            len = 7;
        } else {
            len = 8;
        }

        byte sendData[] = new byte[len];
        byte recvData[];

        // Each write and calibration request starts with the two bytes 0x55 and 0xaa before the
        // address.
        sendData[0] = (byte) 0x55;                    	/* Command String	*/
        sendData[1] = (byte) 0xaa;                    	/* Command String	*/
        sendData[2] = (byte) (getAddr() & 0xff);      	/* Address			*/
        // The casts keep only the low 8 bits, so a ticks value of 300 is sent as 44.
        sendData[3] = (byte) ticks;            		/* Ticks			*/
        sendData[4] = (byte) offTime;          		/* Offtime			*/
        sendData[5] = (byte) (startMode ? 1 : 0);     	/* initial start	*/
        sendData[6] = (byte) (railcom ? 1 : 0); 		/* Railcom			*/
        if (len == 8) {
            sendData[7] = (byte) (maxcurrent & 0xff);
        }

        if ((recvData = dev.sendPacket((byte) 0x94, sendData, 0)) != null) {
            /*
             recvData[0]			= Address
             recvData[1]			= Ticks
             recvData[2]			= Offtime
             recvData[3]			= InitialStart
             recvData[4]            = Railcom
             recvData[5]            = Maximale Stromstärke des LoDi Booster
             */

            this.offTime = offTime;
            // After any non-null reply the fields take the values that were sent, not the reply
            // contents; when the max-current byte was left off, maxcurrent is stored as -1.
            this.ticks = ticks;
            this.startMode = startMode;
            this.railcom = railcom;
            this.maxcurrent = maxcurrent;

            return true;
        }

        return false;
    }

    public boolean sendUConBoosterTempCalibrationRequest() {
        if (dev == null) {
            return false;
        }

        byte sendData[] = new byte[3];
        byte recvData[];

        sendData[0] = (byte) 0x55;                        /* Command String	*/
        sendData[1] = (byte) 0xaa;                        /* Command String	*/
        sendData[2] = (byte) (getAddr() & 0xff);          /* Address			*/

        // The first reply byte is stored unsigned as the calibration value, so it ranges from 0 to
        // 255.
        if ((recvData = dev.sendPacket((byte) 0x8e, sendData, 0)) != null) {
            /*
             recvData[0]			= Calibration Value
             */
            tempCalibrationValue = recvData[0] & 0xff;
            return true;
        }

        return false;
    }
}
