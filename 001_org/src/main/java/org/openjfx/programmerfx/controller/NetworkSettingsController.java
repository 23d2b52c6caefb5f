/*
 * Edits a device's network configuration: name, address, netmask, gateway, port, MAC and DHCP/WLAN
 * flags. `initialize` attaches per-keystroke validators, and `setObject` then fills the fields
 * from the device and adapts the form to its exact class. A `DummyDevice` gets a picker of local
 * interfaces that prefills suggested addresses; other devices show their own values and lose the
 * picker row. `setObject` also registers listeners that redraw the signal-strength icon and gate
 * the apply button. `checkDhcp` locks fields by the DHCP box and, for a `LoDiCon`, by expert mode.
 * `applyButtonPressed` revalidates every field, asks for confirmation and hands all values to
 * `setNetworkConfig`.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.DummyDevice;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSettingsController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(NetworkSettingsController.class);

    private final Image connectionPoorImage = ImageUtils.getImage("icons8-connection-poor-16px.png", true);
    private final Image connectionLikelyImage = ImageUtils.getImage("icons8-connection-likely-16px.png", true);
    private final Image connectionStrongImage = ImageUtils.getImage("icons8-connection-strong-16px.png", true);
    private DeviceObject device;
    /**
     * The maximum device-name length is set in `setObject` and used both by the key-release check
     * and by `applyButtonPressed`, so `setObject` must run before apply is used.
     */
    private int nameLength;
    @FXML
    private TextField devicename;
    @FXML
    private HBox conntype;
    @FXML
    private TextField ipaddress;
    @FXML
    private TextField networkmask;
    @FXML
    private TextField gateway;
    @FXML
    private Label udpportlabel;
    @FXML
    private TextField udpport;
    @FXML
    private TextField macaddress;
    @FXML
    private JFXButton applybutton;
    @FXML
    private JFXComboBox<InterfaceAddress> niChoice;
    @FXML
    private GridPane gridpane;
    @FXML
    private VBox vbox;
    @FXML
    private CheckBox dhcp;
    @FXML
    private CheckBox wlan;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ipaddress.setOnKeyReleased(event -> DataValidation.ipAddressFormat(ipaddress, null, ResourceBundleUtil.getString("IpAddressErrorText")));
        networkmask.setOnKeyReleased(event -> DataValidation.ipAddressFormat(networkmask, null, ResourceBundleUtil.getString("NetmaskErrorText")));
        gateway.setOnKeyReleased(event -> DataValidation.ipAddressFormat(gateway, null, ResourceBundleUtil.getString("GatewayErrorText")));
        udpport.setOnKeyReleased(event -> DataValidation.textPortNumber(udpport, null, ResourceBundleUtil.getString("PortErrorText")));
        macaddress.setOnKeyReleased(event -> DataValidation.macAddressFormat(macaddress, null, ResourceBundleUtil.getString("MacAddressErrorText")));
        applybutton.setOnAction(event -> applyButtonPressed());
        dhcp.setOnAction(event -> checkDhcp());
        // The WLAN box starts locked and is only unlocked by `setObject` for devices that report
        // DHCP support.
        wlan.setDisable(true);
    }

    public void setObject(DeviceObject device) {
        this.device = device;
        // The exact class is compared, so a subclass of `LoDiDMXInterface` gets the 16-character
        // limit, not 32.
        if (device.getClass() == LoDiDMXInterface.class) {
            nameLength = 32;
        } else {
            nameLength = 16;
        }
        devicename.setOnKeyReleased(event -> DataValidation.textAlphanumeric(devicename, null, ResourceBundleUtil.getString("NameErrorText"), nameLength));

        // Only a `DummyDevice` gets the interface picker, since it has no stored network values of
        // its own to show.
        if (device.getClass() == DummyDevice.class) {
            niChoice.setMaxWidth(1000.0);

            ObservableList<InterfaceAddress> nwInterfaces = FXCollections.observableArrayList();
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // Loopback interfaces are skipped because they are not reachable from another
                    // device.
                    if (networkInterface.isLoopback()) {
                        continue;
                    }
                    log.info(String.format("Interface name (%s)", networkInterface.getDisplayName()));
                    // Only addresses with a broadcast address are listed
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // `getBroadcast` returns null for IPv6 addresses, so only IPv4 networks
                        // are offered; this also lets the converter below call `getBroadcast`
                        // without a null check.
                        if (broadcast == null) {
                            continue;
                        }
                        log.info(String.format("Network (%s)", interfaceAddress.getAddress().getHostAddress()));
                        nwInterfaces.add(interfaceAddress);
                    }
                }
            } catch (SocketException ex) {
                // If enumeration fails, the list keeps whatever was collected so far, possibly
                // nothing, and the form still opens.
                ex.printStackTrace();
            }
            // The listener is added before `setItems` and `selectFirst`, so the first selection
            // already fills the address, mask and gateway fields.
            niChoice.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
                // Suggest IP (last octet 88) and gateway (last octet 1) within the selected network
                byte[] ip = nv.getAddress().getAddress().clone();
                String nm;
                switch (nv.getNetworkPrefixLength()) {
                    case 8:
                        nm = "255.0.0.0";
                        break;
                    case 16:
                        nm = "255.255.0.0";
                        break;
                    case 22:
                        nm = "255.255.252.0";
                        break;
                    case 23:
                        nm = "255.255.254.0";
                        break;
                    case 24:
                        nm = "255.255.255.0";
                        break;
                    case 25:
                        nm = "255.255.255.128";
                        break;
                    case 26:
                        nm = "255.255.255.192";
                        break;
                    default:
                        nm = "255.255.255.0";
                }
                ip[3] = 88;
                try {
                    ipaddress.setText(InetAddress.getByAddress(ip).getHostAddress());
                } catch (UnknownHostException ex1) {
                    ex1.printStackTrace();
                }
                networkmask.setText(nm);
                ip[3] = 1;
                try {
                    gateway.setText(InetAddress.getByAddress(ip).getHostAddress());
                } catch (UnknownHostException ex1) {
                    ex1.printStackTrace();
                }
            });
            niChoice.setConverter(new InterfaceAddressConverter());
            niChoice.setItems(nwInterfaces);
            // With an empty list nothing gets selected, so the listener never runs and the fields
            // stay as set below.
            niChoice.getSelectionModel().selectFirst();
        }

        devicename.setText(device.getName());
        // Real devices show their stored values, and the row holding the picker is removed from
        // the grid.
        if (device.getClass() != DummyDevice.class) {
            ipaddress.setText(device.getIpAddress());
            networkmask.setText(device.getNetmask());
            gateway.setText(device.getGateway());
            GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(niChoice));
        }
        udpport.setText(device.getPort());
        // The port is shown read-only here, but it is still validated and sent on apply.
        udpport.setDisable(true);
        macaddress.setText(device.getMAC());
        if (device.getClass().equals(LoDiCon.class)) {
            // For a LoDiCon, the DHCP/WLAN boxes keep the device's flags, checkDhcp applies its
            // expert-mode locks, and the DHCP/WLAN row is dropped.
            dhcp.setSelected(device.getUseDhcp());
            wlan.setSelected(device.getUseWlan());
            // `checkDhcp` runs after the box is set, so the field locks match the device's stored
            // DHCP flag.
            checkDhcp();
            GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(vbox));
        } else {
            // Only devices reporting DHCP support get usable DHCP/WLAN boxes; the rest lose the
            // row, but both box states are still passed to `setNetworkConfig` on apply.
            if (device.withDHCP()) {
                dhcp.setDisable(false);
                dhcp.setSelected(device.getUseDhcp());
                checkDhcp();
                wlan.setDisable(false);
                wlan.setSelected(device.getUseWlan());
                // Without WLAN support, the checkbox is taken out of the box and that grid row is
                // resized to fit the remaining content.
                if (!device.withWLAN()) {
                    vbox.getChildren().remove(wlan);
                    GridPaneUtils.setPrefHeight(gridpane, GridPane.getRowIndex(vbox), 20, 35, 35);
                }
            } else {
                GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(vbox));
            }
        }
        // Disable the applybutton while the network is down
        if (device.getNetworkStatus() != null) {
            // Apply is disabled whenever the network status turns false, and for a `LoDiCon` also
            // while expert mode is off. This only reacts to changes, so the initial state comes
            // from `checkDhcp` or the FXML.
            device.getNetworkStatus().addListener((obs, wasSelected, isNowSelected) -> applybutton.setDisable(!isNowSelected || ((device.getClass() == LoDiCon.class) && !device.getRootController().isExpertProperty())));
        }
        // The icon is rebuilt through `Platform.runLater`, so it runs on the JavaFX application
        // thread whichever thread changes the value.
        device.getConnectionType().addListener((obj, oldvalue, newvalue) -> Platform.runLater(() -> updateConnectionType()));
        if (device.getNetworkStatus() != null) {
            device.getNetworkStatus().addListener((obs, wasSelected, isNowSelected) -> applybutton.setDisable(!isNowSelected || ((device.getClass() == LoDiCon.class) && !device.getRootController().isExpertProperty())));
        }
        updateConnectionType();

        // The connection value is a negative dBm figure, so -75 becomes 75, which exceeds 70 and
        // shows the weak-WiFi warning once while the form is set up.
        if ((device.getConnectionType().get() * -1) > 70) {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("ImportantNodeText"), ResourceBundleUtil.getString("WiFiHeaderText"), ResourceBundleUtil.getString("WifiStrengthMessageText"), Alert.AlertType.WARNING);
        }
    }

    /**
     * Shows an icon for the connection strength. For a LoDiCon the strength is shown as unknown.
     */
    private void updateConnectionType() {
        // Negating the dBm value makes a larger number mean a weaker signal: -95 is above 90
        // (poor), -80 is above 70 (likely), and -60 is strong. A value of 0 is treated as no
        // reading and shows no icon, except for a `LoDiCon`, which then gets the strong icon with
        // an "unknown" tooltip.
        int strength = device.getConnectionType().get() * -1; // Reverse the dBm value
        // The box is cleared first so repeated updates replace the icon instead of stacking new
        // ones.
        conntype.getChildren().clear();
        if ((device.getClass() == LoDiCon.class) || (strength != 0)) {
            Label label = new Label();
            if (strength > 90) {
                label.setGraphic(new ImageView(connectionPoorImage));
            } else if (strength > 70) {
                label.setGraphic(new ImageView(connectionLikelyImage));
            } else {
                label.setGraphic(new ImageView(connectionStrongImage));
            }
            if (device.getClass() == LoDiCon.class) {
                label.setTooltip(new Tooltip(String.format("%s: %s", ResourceBundleUtil.getString("ConnectionStrengthText"), ResourceBundleUtil.getString("label.unknown.text"))));
            } else {
                label.setTooltip(new Tooltip(String.format("%s: %d dBm", ResourceBundleUtil.getString("ConnectionStrengthText"), device.getConnectionType().get())));
            }
            conntype.setSpacing(10);
            conntype.getChildren().add(label);
        }
    }

    private void checkDhcp() {
        // A checked DHCP box locks the address fields and the MAC field; unchecking unlocks them,
        // unless the device-specific rules below lock them again.
        ipaddress.setDisable(dhcp.isSelected());
        networkmask.setDisable(dhcp.isSelected());
        gateway.setDisable(dhcp.isSelected());
        macaddress.setDisable(dhcp.isSelected());
        /*
         * For a LoDiCon or s88-commLX relabel the port and lock the MAC address
         */
        if (((device.getClass() == S88Commander.class) && (device.getId() == ProductName.LODI_S88_COMMLX.getValue())) || (device.getClass() == LoDiCon.class)) {
            udpportlabel.setText(ResourceBundleUtil.getString("PortText"));
            macaddress.setDisable(true);
            if (device.getClass() == LoDiCon.class) {
                // For a `LoDiCon`, these lines run last and override the DHCP-based locks. Every
                // field, the DHCP box and apply follow expert mode alone, so in expert mode the
                // address fields stay editable even with DHCP checked.
                devicename.setDisable(!device.getRootController().isExpertProperty());
                ipaddress.setDisable(!device.getRootController().isExpertProperty());
                networkmask.setDisable(!device.getRootController().isExpertProperty());
                gateway.setDisable(!device.getRootController().isExpertProperty());
                macaddress.setDisable(!device.getRootController().isExpertProperty());
                dhcp.setDisable(!device.getRootController().isExpertProperty());
                applybutton.setDisable(!device.getRootController().isExpertProperty());
            }
        }
    }

    private void applyButtonPressed() {
        // All six checks run as separate statements before the combined test, so every field is
        // validated even when an earlier one fails.
        boolean nameBoolean = DataValidation.textAlphanumeric(devicename, null, ResourceBundleUtil.getString("NameErrorText"), nameLength);

        boolean ipBoolean = DataValidation.ipAddressFormat(ipaddress, null, ResourceBundleUtil.getString("IpAddressErrorText"));
        boolean maskBoolean = DataValidation.ipAddressFormat(networkmask, null, ResourceBundleUtil.getString("NetmaskErrorText"));
        boolean gwBoolean = DataValidation.ipAddressFormat(gateway, null, ResourceBundleUtil.getString("GatewayErrorText"));
        boolean portBoolean = DataValidation.textPortNumber(udpport, null, ResourceBundleUtil.getString("PortErrorText"));
        boolean macBoolean = DataValidation.macAddressFormat(macaddress, null, ResourceBundleUtil.getString("MacAddressErrorText"));
        if (nameBoolean && ipBoolean && maskBoolean && gwBoolean && portBoolean && macBoolean) {
            Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("NetworkSettingsText"), ResourceBundleUtil.getString("dialog.network.confirm.header"), ResourceBundleUtil.getString("dialog.network.confirm.text"));
            // The settings are applied only when OK is chosen; the values of locked fields are
            // sent as well.
            if ((option.get() == ButtonType.OK) && (device != null)) {
                device.setNetworkConfig(devicename.getText(), ipaddress.getText(), networkmask.getText(), gateway.getText(), udpport.getText(), macaddress.getText(), dhcp.isSelected(), wlan.isSelected());
            }
        }
    }

    class InterfaceAddressConverter extends StringConverter<InterfaceAddress> {
        @Override
        public String toString(InterfaceAddress interfaceAddress) {
            return String.format("%s (%s)", interfaceAddress.getAddress().getHostAddress(), interfaceAddress.getBroadcast().getHostAddress());
        }

        @Override
        public InterfaceAddress fromString(String string) {
            return null;
        }
    }
}
