/*
 * Models a LoDi 10A booster plus on the bus behind a LoDiRektor, providing identifiers, images,
 * sidebar routes and the tab view for it. populateView chooses the dashboard or classic
 * LoDi10ABoosterPlus layout by the root controller's interface mode, and links the loaded
 * controller back to this object before logging is enabled. Configuration, measurement polling,
 * settings writes and temperature calibration go through dev.sendPacket with commands 0x93, 0x92,
 * 0x94 and 0x8E. Decoded values are held in fields or pushed into properties, with temperature set
 * on the JavaFX thread.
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
import org.openjfx.programmerfx.controller.LoDi10ABoosterPlusController;
import org.openjfx.programmerfx.controller.UConBoosterChartController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LoDi10ABoosterPlus extends UConBooster {

    /**
     * Only setTemperature writes this, always through Platform.runLater.
     */
    private final FloatProperty temperature = new SimpleFloatProperty();

    private boolean railcom;
    private AnchorPane boosterView;
    private LoDi10ABoosterPlusController booster;
    private DashboardController dashboardController;
    private int maxcurrent;
    /**
     * Set to true when the config reply stops after five bytes and no maximum current is known;
     * maxcurrent is 0 in that case.
     */
    private boolean maxCurrentBoolean;
    private RibbonGroup ribbonGroup;

    public LoDi10ABoosterPlus(String name, int addr, LoDiRektor dev) {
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
        return ProductName.LODI_BOOSTER10APLUS.getValue();
    }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.objtype.lodi.booster.10A.plus");
    }

    @Override
    public String getProductName() {
        return ResourceBundleUtil.getString("product.name.lodi.booster.10A.plus");
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) {
        ribbonGroup = group;
    }

    @Override
    public byte getTypeIdentifier() {
        // Only the low byte of the product id survives the cast, so an id of 300 would yield 44.
        return (byte) getId();
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Booster10A+.png";
    }

    @Override
    protected void createMenu() {
        MenuItem item = new MenuItem(ResourceBundleUtil.getString("RenameMenu"));

        // Renaming reuses the inherited treeCell's inline editor; each createMenu call builds a
        // new contextMenu.
        item.setOnAction(e -> treeCell.startEdit());

        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    public LoDi10ABoosterPlusController getController() {
        return booster;
    }

    @Override
    public int getStartAddr() {
        return 0x0000;
    }

    @Override
    public int getEndAddr() {
        return 0x3800;
    }

    @Override
    public List<SidebarModel> routes() {
        // Immutable route list. The current, voltage and temperature entries load the same chart
        // FXML and differ only in the bar id handed on by changeView.
        List<SidebarModel> list = List.of(
                new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "LoDi10ABoosterPlus_n.fxml", getDeviceImageUrl()),
                new SidebarModel(SidebarModel.bar.CURRENT, ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.VOLTAGE, ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.TEMPERATURE, ResourceBundleUtil.getString("UConBoosterTempMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png")
        );

        return list;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // getController returns whatever the loader loaded for this route, so SETTINGS must have
        // loaded the Plus settings FXML; every other id is routed to the chart controller.
        switch (sidebarModel.getId()) {
            case SETTINGS -> {
                LoDi10ABoosterPlusController loDi10ABoosterPlusController = loader.getController();
                loDi10ABoosterPlusController.setObject(this);
            }
            default -> {
                UConBoosterChartController uConBoosterChartController = loader.getController();
                uConBoosterChartController.setObject(this, sidebarModel.getId(), sidebarModel.getName());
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

            // dev is used here without the null check the task methods make, so a set dev is
            // required.
            if (dev.getRootController().isNewInterfaceModeProperty()) {
                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));

                AnchorPane root = loader.<AnchorPane>load();
                dashboardController = loader.getController();
                view.setContent(root);

                // For example, "name (12)" for a booster at address 12.
                dashboardController.setObject(this, String.format("%s (%s)", getProductName(), getAddr()));
            } else {
                loader.setLocation(MainWindow.class.getResource("LoDi10ABoosterPlus.fxml"));

                // Only classic mode fills booster and boosterView; in dashboard mode booster stays
                // null, and both getController and closeTab see that.
                boosterView = loader.<AnchorPane>load();
                booster = loader.getController();

                String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
                boosterView.getStylesheets().add(css);
                view.setContent(boosterView);

                booster.setObject(this);
            }
            view.setClosable(true);
        } catch (IOException e) {
            // The exception is printed and swallowed, so activateLogging runs even when the FXML
            // fails to load.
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
        // Skipped in dashboard mode, where no classic controller was loaded.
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
        // The poll path calls this, so the property write is queued onto the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                temperatureProperty().set(value);
            }
        });
    }

    /*
     * LoDi 10A booster task methods
     */
    @Override
    protected boolean recvUConBoosterConfig() {
        if (dev == null) {
            return false;
        }

        byte[] recvData;
        byte[] sendData = new byte[1];

        // Addresses above 255 wrap; 256 is sent as 0.
        sendData[0] = (byte) (getAddr() & 0xff);

        // Cmd 0x93: Get current config data for device at specific address
        if ((recvData = dev.sendPacket((byte) 0x93, sendData, 0)) != null) {
            // Note:
            // recvData[0] is currently not handled
            ticks = recvData[1] & 0xff;
            // Bytes 1 to 4 give ticks, offTime, startMode and railcom, with & 0xff keeping values
            // in 0 to 255. Replies shorter than five bytes would throw when indexed.
            offTime = recvData[2] & 0xff;
            startMode = recvData[3] != 0;
            railcom = recvData[4] != 0;
            // The sixth byte is optional: when it is present, maxcurrent takes its value and the
            // flag is false; when it is absent, maxcurrent is 0 and the flag is true.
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

        byte[] recvData;
        byte[] sendData = new byte[1];

        sendData[0] = (byte) (getAddr() & 0xff);

        // Cmd 0x92: Poll current measurements for device at specific address
        if ((recvData = dev.sendPacket((byte) 0x92, sendData, 0)) != null) {
            // Measurements are only taken over when the first byte is 1
            if (recvData[0] == 1) {
                // Voltage is raw * 17 / 146, so raw 73 gives 8.5.
                setVoltage((float) ((recvData[2] & 0xff) * 17.0 / 146.0));
                // This model scales current by 0.1 per step, so raw 100 gives 10.0; bytes 1 and 4
                // are ignored.
                setCurrentA((float) ((recvData[3] & 0xff) * 0.1));
                // Temperature is raw minus 82, so raw 100 gives 18.0.
                setTemperature(((float) ((recvData[5] & 0xff)) - 82.0f));
            }
            // Returns true on any reply, even when the status byte is not 1 and no values changed.
            return true;
        }

        return false;
    }

    @Override
    public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom, int maxcurrent, int powervolateg) {
        if (dev == null) {
            return false;
        }
        // -1 marks maxcurrent as absent and sends a 7-byte frame; otherwise byte 7 carries its low
        // 8 bits, so 255 is sent as 0xFF.
        final int len = (maxcurrent == -1) ? 7 : 8;
        byte[] sendData = new byte[len];

        // The header is 0x55, 0xAA, then the address; the values after it are truncated to a byte
        // each.
        sendData[0] = 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr() & 0xff);

        sendData[3] = (byte) ticks;
        sendData[4] = (byte) offTime;
        sendData[5] = (byte) (startMode ? 1 : 0);
        sendData[6] = (byte) (railcom ? 1 : 0);
        if (len == 8) {
            sendData[7] = (byte) (maxcurrent & 0xff);
        }

        // Cmd 0x94: Send booster settings to device at specific address
        if ((dev.sendPacket((byte) 0x94, sendData, 0)) != null) {
            // The mirror fields update only on a non-null reply, and maxcurrent keeps -1 if that
            // was passed; maxCurrentBoolean is not touched.
            this.offTime = offTime;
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

        byte[] sendData = new byte[3];

        sendData[0] = 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr() & 0xff);

        // Cmd 0x8E: Temp calibration for LoDi booster
        dev.sendPacket((byte) 0x8E, sendData, 0);

        // true only means dev existed; the reply to 0x8E is not checked.
        return true;
    }

}
