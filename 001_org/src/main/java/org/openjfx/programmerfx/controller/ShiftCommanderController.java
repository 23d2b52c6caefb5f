/*
 * Drives the bus settings panel of a ShiftCommander device. initialize() links each spinner to its
 * slider and sets the display converters for the four combo boxes. setObject() must run after
 * that. It stores the device, copies the device values into the controls, installs the apply
 * handler, builds the device's ribbon group and passes that group on to createMainRibbonTabs. The
 * device field is shared state: every handler installed here reads it, so it is null until
 * setObject runs.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperatorFile;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.xml.LodiXStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShiftCommanderController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(ShiftCommanderController.class);

    /**
     * Set only by setObject; every event handler and createRibbonTab dereference it, so none of
     * them may run before setObject.
     */
    private ShiftCommander device;

    @FXML
    private JFXButton applybutton;

    @FXML
    private Spinner<Integer> globaldimmspinner;

    @FXML
    private Spinner<Integer> globaldelayspinner;

    @FXML
    private JFXSlider globaldimmscale;

    @FXML
    private JFXSlider globaldelayscale;

    @FXML
    private JFXComboBox<Integer> bus1combo;

    @FXML
    private JFXComboBox<Integer> bus2combo;

    @FXML
    private JFXComboBox<Integer> initswitchescombo;

    @FXML
    private JFXComboBox<Integer> switchcombo;

    @FXML
    private GridPane settingsgrid;

    @FXML
    private CheckBox noscanwarning;

    @FXML
    private Label currentfirmware;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Dimm spinner    
        SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 64);
        // The TextFormatter uses the factory's own converter, so typed text is parsed the same way
        // the spinner formats it. The bidirectional binding below pushes each committed edit into
        // the factory value.
        TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
        globaldimmspinner.setValueFactory(factory);
        globaldimmspinner.setEditable(true);
        globaldimmspinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());
        // Slider to spinner: intValue() truncates, so 12.7 becomes 12. The listener below then
        // sets the slider back to 12.0, which snaps it to whole numbers. The loop stops there
        // because setting an unchanged value fires no further change.
        globaldimmscale.valueProperty().addListener((observable, oldvalue, newvalue) -> {
            factory.valueProperty().setValue(newvalue.intValue());
        });
        factory.valueProperty().addListener((observable, oldvalue, newvalue) -> {
            // A cleared editor converts to null through the integer converter, so the previous
            // value is restored instead of being pushed to the slider.
            if (newvalue == null) { factory.setValue(oldvalue); return; }
            globaldimmscale.setValue(Double.valueOf(newvalue.toString()));
        });
        
        // Delay spinner (steps of 20 ms)
        SpinnerValueFactory factory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 250);
        // The spinner holds delay steps, not milliseconds. The range 0..250 therefore shows as 0
        // ms to 5000 ms.
        factory2.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                // Example: step 7 is shown as "140 ms".
                object = object * 20;
                return object.toString() + " ms";
            }

            @Override
            public Integer fromString(String string) {
                // Strips the unit and converts back to steps with integer division. "140 ms" gives
                // 7, "150 ms" also gives 7 (140 ms), and an empty string gives 0. Text that is not
                // a number makes Integer.valueOf throw NumberFormatException.
                String valuewithoutunits = string.replaceAll("ms", "").trim();
                if (valuewithoutunits.isEmpty()) {
                    return 0;
                }
                return Integer.valueOf(valuewithoutunits) / 20;
            }
        });
        formatter = new TextFormatter(factory2.getConverter(), factory2.getValue());
        globaldelayspinner.setValueFactory(factory2);
        globaldelayspinner.setEditable(true);
        globaldelayspinner.getEditor().setTextFormatter(formatter);
        factory2.valueProperty().bindBidirectional(formatter.valueProperty());
        // Same slider-to-spinner link as the dimm pair, in delay steps rather than milliseconds.
        globaldelayscale.valueProperty().addListener((observable, oldvalue, newvalue) -> {
            factory2.valueProperty().setValue(newvalue.intValue());
        });
        factory2.valueProperty().addListener((observable, oldvalue, newvalue) -> {
            globaldelayscale.setValue(Double.valueOf(newvalue.toString()));
        });

        // Bus1Config
        bus1combo.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                // A null value, as when nothing is selected, shows as "[none]".
                if (object == null) {
                    return "[none]";
                }
                // Codes 0, 1 and 2 show as localized disabled, fast and switch texts. Any other
                // code shows as its number.
                switch (object) {
                    case 0:
                        return ResourceBundleUtil.getString("SCBusDisabledText");
                    case 1:
                        return ResourceBundleUtil.getString("SCBusFastText");
                    case 2:
                        return ResourceBundleUtil.getString("SCBusSwitchText");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                // fromString throws UnsupportedOperationException, so displayed text can never be
                // turned back into a code.
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });

        // Bus2Config
        bus2combo.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                // Same code-to-text mapping as bus 1.
                switch (object) {
                    case 0:
                        return ResourceBundleUtil.getString("SCBusDisabledText");
                    case 1:
                        return ResourceBundleUtil.getString("SCBusFastText");
                    case 2:
                        return ResourceBundleUtil.getString("SCBusSwitchText");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });

        // Init switches
        initswitchescombo.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                // Codes 0, 1 and 2 map to the localized no, last and switch texts for switch
                // initialization.
                switch (object) {
                    case 0:
                        return ResourceBundleUtil.getString("SCInitSwitchesNo");
                    case 1:
                        return ResourceBundleUtil.getString("SCInitSwitchesLast");
                    case 2:
                        return ResourceBundleUtil.getString("SCInitSwitchesSwitch");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });

        // SwitchConfig
        switchcombo.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                // 254 is the switch count that stands for unlimited. The apply handler sends it
                // for combo index 0 and for an unknown index.
                switch (object) {
                    case 254:
                        return ResourceBundleUtil.getString("SCUnlimited");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });

        // Checkbox 
        noscanwarning.setOnAction(e -> {
            // The warning text is shown only while the box is checked. setObject applies the same
            // rule when it loads the stored flag.
            noscanwarning.setText(noscanwarning.isSelected() ? ResourceBundleUtil.getString("SCNoScanWarning") : "");
        });

    }

    /**
     * Requires initialize to have run, because it touches the injected controls. Each call adds
     * another firmware listener, replaces the apply handler and builds a new ribbon group.
     */
    public void setObject(ShiftCommander device) {
        this.device = device;
        
        // For a device that is not operational, only the editing controls and the apply button are
        // disabled. The no-scan checkbox and the ribbon buttons stay enabled.
        if (!device.isOperational()) {
            bus1combo.setDisable(true);
            bus2combo.setDisable(true);
            switchcombo.setDisable(true);
            initswitchescombo.setDisable(true);
            globaldimmspinner.setDisable(true);
            globaldelayspinner.setDisable(true);
            globaldimmscale.setDisable(true);
            globaldelayscale.setDisable(true);
            applybutton.setDisable(true);
        }

        /*
        Setup observers
         */
        device.isUpdateRunning().addListener((o, ov, nv) -> {
            // Fires on every change of the update flag, both when an update starts and when it
            // ends. The worker thread only queues a label refresh on the FX thread, because
            // controls may only be changed there.
            Task<Void> task = new Task<Void>() {

                @Override
                protected Void call() throws Exception {
                    Platform.runLater(() -> {
                        // Strips every "v" from the version string, so "v1.4" becomes "1.4".
                        currentfirmware.setText(device.getVersion().replace("v", ""));
                    });
                    return null;
                }

            };
            new Thread(task).start();
        });
        
        /*
        Initialize the values stored in device
         */
        currentfirmware.setText(device.getVersion().replace("v", ""));
        // The checkbox is enabled only from firmware 1.4 on. Version 1.3 disables it, while 1.4
        // and 2.0 enable it.
        noscanwarning.setDisable((device.getMajor() < 1) || (device.getMajor() == 1 && device.getMinor() < 4));
        // select(int) selects by index, so the stored bus code is used directly as an index into
        // the combo items.
        bus1combo.getSelectionModel().select(device.getBus1Config());
        bus2combo.getSelectionModel().select(device.getBus2Config());
        // Bit 0x10 of the bus configuration holds the no-scan-warning flag. For example, 0x12 &
        // 0x10 = 0x10, which is greater than 0, so the box is checked.
        noscanwarning.setSelected((device.getBusConfig() & 0x10) > 0);
        noscanwarning.setText((device.getBusConfig() & 0x10) > 0 ? ResourceBundleUtil.getString("SCNoScanWarning") : "");

        // Maps the stored switch count to a combo index. Counts 1 to 5 use the same index, 0x0A
        // (10) uses index 6, and anything else, including 254, uses index 0. The apply handler
        // reverses this mapping.
        switch (device.getSwitchConfig()) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
                switchcombo.getSelectionModel().select(device.getSwitchConfig());
                break;
            case 0x0A:
                switchcombo.getSelectionModel().select(6);
                break;
            default:
                switchcombo.getSelectionModel().select(0);
                break;
        }
        initswitchescombo.getSelectionModel().select(device.getSwitchInit());
        // Setting the factory value fires its listener, so the slider follows the device value
        // too.
        globaldimmspinner.getValueFactory().setValue(device.getGlobalDimmValue());
        // The device value is already in 20 ms steps, so it goes in unchanged and is displayed
        // multiplied by 20.
        globaldelayspinner.getValueFactory().setValue(device.getGlobalDelay());
        
        
        /*
        Handle button
         */
        applybutton.setOnAction(e->{ 
            int switchCnt;
            // Inverse of the load mapping. Index 6 becomes 10, and index 0 becomes 254. When
            // nothing is selected the index is -1, which falls to the default of 254.
            switch (switchcombo.getSelectionModel().getSelectedIndex()) {
                case 0:
                    switchCnt = 254;
                    break;
                case 1:
                    switchCnt = 1;
                    break;
                case 2:
                    switchCnt = 2;
                    break;
                case 3:
                    switchCnt = 3;
                    break;
                case 4:
                    switchCnt = 4;
                    break;
                case 5:
                    switchCnt = 5;
                    break;
                case 6:
                    switchCnt = 10;
                    break;
                default:
                    switchCnt = 254;    // if we don't know it use UNLIMITED as default
                    break;
            }
            // The delay is sent in steps, not milliseconds. The bus and init values are the raw
            // combo codes.
            device.setBusConfig(bus1combo.getValue(), bus2combo.getValue(), switchCnt, globaldelayspinner.getValue(), initswitchescombo.getValue(), noscanwarning.isSelected());
            // The dimm value is written with a separate device call after the bus configuration.
            device.setGlobalDimmValue(globaldimmspinner.getValue());
        });
        
        
        /*
        Create ribbon tab
         */
        createRibbonTab();

        /*
        Create main ribbon tabs
         */
        device.getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);

    }
    
    /**
     * This method creates the ribbon group of the device and links its buttons to the device methods.
     * 
     */
    private void createRibbonTab() {
        // Builds four buttons whose actions all delegate to the device. The group is handed to the
        // device at the end, and setObject then reads it through getRibbonGroup. Because of that,
        // this method must run before createMainRibbonTabs.
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        // Show command list button
        Button ribbonGroupShowCommandsMenu = new Button();
        ribbonGroupShowCommandsMenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-dokument-32px.png")));
        ribbonGroupShowCommandsMenu.setText(ResourceBundleUtil.getString("CommandList"));
        ribbonGroupShowCommandsMenu.setWrapText(true);
        ribbonGroupShowCommandsMenu.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupShowCommandsMenu.setOnAction(event -> {
            // The command list is shown for the folder held by the root layout controller.
            device.showCommands(device.getRootLayoutController().getFolder());
        });
        ribbonGroupShowCommandsMenu.setTooltip(new Tooltip(ResourceBundleUtil.getString("CommandListTooltip")));
        ribbonGroup.getNodes().add(ribbonGroupShowCommandsMenu);

        // Open file button
        Button ribbonGroupOpenButton = new Button();
        ribbonGroupOpenButton.setGraphic(new ImageView(ImageUtils.getImage("icons8_Open_32px_3.png")));
        ribbonGroupOpenButton.setText(ResourceBundleUtil.getString("OpenKey"));
        ribbonGroupOpenButton.setWrapText(true);
        ribbonGroupOpenButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupOpenButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            // Only files matching *.xml are offered in the open dialog.
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterXML"), "*.xml");
            fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(extFilter);
            // The dialog has no owner window, and it returns null when cancelled, in which case
            // nothing happens.
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    Locale locale = Locale.getDefault();
                    // The dialog view is localized with the Translation bundle for the default
                    // locale, not with the bundle this controller received.
                    loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                    loader.setLocation(MainWindow.class.getResource("LoadSCConfigDialog.fxml"));
                    AnchorPane view = (AnchorPane) loader.load();

                    LoadSCConfigDialogController controller = loader.getController();

                    // Now load the data
                    LodiXStream xstream = new LodiXStream(new String[]{"org.openjfx.devices.SC.ConfigFile.**"});
                    // The aliases map XML element names to the config classes. For example, a
                    // <configFile> root element becomes a ConfigFile.
                    xstream.alias("configFile", ConfigFile.class);
                    xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
                    xstream.alias("dimmValue", ConfigDimmValue.class);
                    xstream.alias("command", ConfigCommandNode.class);
                    xstream.alias("scOperator", ConfigScOperator.class);
                    // Aliases for ConfigFile
                    xstream.aliasField("network", ConfigFile.class, "configNetwork");
                    xstream.aliasField("bus", ConfigFile.class, "configBus");
                    xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
                    xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
                    xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
                    xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
                    xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
                    xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");

                    // A parse error, or a root element that is not a ConfigFile
                    // (ClassCastException), jumps to the catch block. In that case no dialog is
                    // shown.
                    ConfigFile configFile = (ConfigFile) xstream.fromXML(file);
                    // The dialog controller gets the device and the parsed data before the window
                    // opens, so it can display them at once.
                    controller.setConfigFile(device, configFile);
                                        
                    Scene scene = new Scene(view);
                    scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                            MainWindow.class.getResource("style.css").toExternalForm(),
                            MainWindow.class.getResource("dcc.css").toExternalForm());

                    // Create the dialog Stage.
                    Stage modalStage = new Stage();
                    modalStage.setScene(scene);
                    modalStage.setTitle(ResourceBundleUtil.getString("CheckLoadedDataText"));
                    // The stage is window-modal with a null owner. showAndWait keeps this handler
                    // blocked until the dialog closes.
                    modalStage.initModality(Modality.WINDOW_MODAL);
                    modalStage.initOwner(null);
                    
                    // Show the dialog and wait until the user closes it
                    modalStage.showAndWait();
                    
                } catch (Exception e) {
                    // Any exception from loading the view, parsing the file or showing the dialog
                    // is reported to the user and also logged with its message.
                    new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
                    log.error(String.format("Unable to open 'Load Config Dialog'. Exception is (%s).", e.getMessage()));
                }
            }
        });
        ribbonGroupOpenButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LoadConfigTooltip")));
        ribbonGroup.getNodes().add(ribbonGroupOpenButton);

        // save file button
        Button ribbonGroupSaveButton = new Button();
        ribbonGroupSaveButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-speichern-32px.png")));
        ribbonGroupSaveButton.setText(ResourceBundleUtil.getString("SaveKey"));
        ribbonGroupSaveButton.setWrapText(true);
        ribbonGroupSaveButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupSaveButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterXML"), "*.xml");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(null);
            if (file != null) {
                // Appends the extension when it is missing, so "layout" becomes "layout.xml". The
                // check is case-sensitive, so "a.XML" becomes "a.XML.xml".
                if (!file.getPath().endsWith(".xml")) {
                    file = new File(file.getPath() + ".xml");
                }
                // Writing the file is left entirely to the device; nothing here handles a failed
                // save.
                device.saveConfig(file);
            }
        });
        ribbonGroupSaveButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("SaveConfigTooltip")));
        ribbonGroup.getNodes().add(ribbonGroupSaveButton);

        // clean sc button
        Button ribbonGroupCleanButton = new Button();
        ribbonGroupCleanButton.setGraphic(new ImageView(ImageUtils.getImage("icon_Clean.png")));
        ribbonGroupCleanButton.setText(ResourceBundleUtil.getString("CleanKey"));
        ribbonGroupCleanButton.setWrapText(true);
        ribbonGroupCleanButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupCleanButton.setOnAction(event -> {
            // Removes all nodes straight away, with no confirmation step.
            device.removeAllNodes();
        });
        ribbonGroupCleanButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CleanTooltip")));
        ribbonGroup.getNodes().add(ribbonGroupCleanButton);

        // Hand the ribbon group to the device
        device.setRibbonGroup(ribbonGroup);
    }

}
