/*
 * Builds and drives the editing view for one S88 bus module and its channels. setObject loads one
 * input view per channel into a row that is scaled to fit, ties labels to the module's railcom,
 * power and rain-mode properties, and starts a background read of levels and settings for the
 * three level-capable module classes. Clicking the module name or a channel goes through
 * selectObject, which records the chosen channel in channelNum and swaps the module and channel
 * edit panes. A channel click also loads its levels into the sliders, which initialize keeps in
 * step with their spinners. The apply buttons hand the slider values to worker threads that write,
 * read back and retry, marking the module LOADING and then LOADED around each transfer.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.openjfx.devices.S88.S88CarIR8;
import org.openjfx.devices.S88.S88InputChannel;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.S88.S88SCModule16;
import org.openjfx.devices.S88.S88SCModule8;
import org.openjfx.devices.S88.S88SCModule8P;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;

public class S88ModuleController implements Initializable {

    /**
     * Set to the default locale in initialize.
     */
    protected Locale locale;
    private S88ModulObject device;
    private RootLayoutController root;

    // internal vars
    private Pane selectedObject = null;
    /**
     * CSS pseudo-class switched on the first child of the selected pane and off on the one
     * selected before.
     */
    private PseudoClass selClass = PseudoClass.getPseudoClass("selected");
    /**
     * Shared scale factor of the channel row, bound in setObject and read by the row's scale and
     * translate bindings.
     */
    private FloatProperty factor = new SimpleFloatProperty();
    /**
     * Index of the selected channel, or -1 while the module header is selected; the level apply
     * button and the channel name apply button both send to this channel.
     */
    private int channelNum = 0;
    /**
     * Amount added to detect and shortcut levels before sending and removed after reading, for the
     * SC 8 and SC 8P modules: 40 outside bootloader mode, 0 in it. A stored level of 100 is
     * therefore shown as 60.
     */
    private int levelOffset = 0;
    /**
     * Given a semi-transparent white style in setObject when the module is in bootloader mode.
     */
    private Tooltip tooltip = new Tooltip();
    /**
     * Holds the firmware version string as read in setObject.
     */
    private String versionInfo;

    // FXML Objects
    @FXML
    private Label modulename;
    @FXML
    private HBox inputparent;
    @FXML
    private StackPane editpane;
    @FXML
    private AnchorPane moduleditpane;
    @FXML
    private AnchorPane channeleditpane;
    @FXML
    private JFXButton modulnameapplybutton;
    @FXML
    private Label currentfirmware;
    @FXML
    private TextField modulenameedit;
    @FXML
    private TextField channelnameedit;
    @FXML
    private JFXButton channelnameapplybutton;
    @FXML
    private ProgressBar current;
    @FXML
    private Slider detectlevel;
    @FXML
    private Slider shortcutlevel;
    @FXML
    private JFXButton levelsapplybutton;
    @FXML
    private Label currentvalue;
    @FXML
    private Label qualityvalue;
    @FXML
    private Spinner<?> detectlevelspinner;
    @FXML
    private Spinner<?> shortcutlevelspinner;
    @FXML
    private JFXButton levelsapplyallbutton;
    @FXML
    private Spinner<?> railcomlevelspinner;
    @FXML
    private Slider railcomlevel;
    @FXML
    private ImageView imageview;
    @FXML
    private GridPane channellevelpane;
    @FXML
    private Label rclabel;
    @FXML
    private Label dcclabel;
    @FXML
    private Button rmbutton;
    @FXML
    private ProgressBar progressbar;


    /**
     * Runs during FXML loading, before setObject, and gives each level spinner an integer factory
     * and a slider link. The channel click handler in setObject depends on these factories being
     * IntegerSpinnerValueFactory instances.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        locale = Locale.getDefault();

        // Detect level spinner accepts 0 to 210. The TextFormatter uses the factory's own
        // converter, so typed text becomes an Integer. The bidirectional bind makes a typed value
        // and the factory value one and the same.
        SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 210);
        TextFormatter formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        detectlevelspinner.setValueFactory(factory);
        detectlevelspinner.setEditable(true);
        detectlevelspinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        // Shortcut level spinner gets the same 0 to 210 range and the same editor wiring.
        factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 210);
        formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        shortcutlevelspinner.setValueFactory(factory);
        shortcutlevelspinner.setEditable(true);
        shortcutlevelspinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        // The railcom spinner range is 0 to 100, so its slider values never pass 100 through the
        // spinner.
        factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100);
        formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        railcomlevelspinner.setValueFactory(factory);
        railcomlevelspinner.setEditable(true);
        railcomlevelspinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        // Slider to spinner: the value is cut to a whole number, so 57.8 becomes 57. The spinner
        // listener then sets the slider back to 57.0, so a dragged slider settles on whole steps.
        detectlevel.valueProperty().addListener((observable, oldvalue, newvalue) ->
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) detectlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue()));
        detectlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
            // A null value, as an emptied editor gives through the integer converter, is put back
            // to the old value, so the slider is never set from null.
            if (newvalue == null) { ((SpinnerValueFactory.IntegerSpinnerValueFactory) detectlevelspinner.getValueFactory()).setValue((Integer) oldvalue); return; }
            detectlevel.setValue(Double.valueOf(newvalue.toString()));
        });
        // Same two-way link for the shortcut slider and spinner.
        shortcutlevel.valueProperty().addListener((observable, oldvalue, newvalue) ->
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) shortcutlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue()));
        shortcutlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
            if (newvalue == null) { ((SpinnerValueFactory.IntegerSpinnerValueFactory) shortcutlevelspinner.getValueFactory()).setValue((Integer) oldvalue); return; }
            shortcutlevel.setValue(Double.valueOf(newvalue.toString()));
        });
        // Same two-way link for the railcom slider and spinner.
        railcomlevel.valueProperty().addListener((observable, oldvalue, newvalue) ->
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) railcomlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue()));
        railcomlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
            if (newvalue == null) { ((SpinnerValueFactory.IntegerSpinnerValueFactory) railcomlevelspinner.getValueFactory()).setValue((Integer) oldvalue); return; }
            railcomlevel.setValue(Double.valueOf(newvalue.toString()));
        });
    }

    /**
     * Attaches the controller to a module and builds everything that depends on it. Each call adds
     * another set of channel views and listeners, so it is meant to run once per controller.
     */
    public void setObject(S88ModulObject device) {
        this.device = device;
        // The root controller is kept to create the ribbon tabs at the end of this method.
        root = device.getDevice().getRootController();

        // set modulname listener
        modulename.textProperty().bind(device.displayNameProperty());
        // Clicking the name selects the header pane with channel -1 and refills the name editor
        // with the stored name, dropping any unsaved edit.
        modulename.setOnMouseClicked(event -> {
            selectObject((Pane) modulename.getParent(), -1);
            modulenameedit.setText(device.getName());
        });

        // set rc label listener
        rclabel.setVisible(device.railcomProperty().get());
        // The label update goes through Platform.runLater, so the label is touched on the FX
        // thread whichever thread changes the property.
        device.railcomProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> rclabel.setVisible(newValue)));

        // set dcc label listener
        if ( device.getClass() == S88CarIR8.class ) {
            dcclabel.setVisible(false);
        } else {
            dcclabel.setVisible(device.powerProperty().get());
        }
        device.powerProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    if ( device.getClass() == S88CarIR8.class ) {
                        dcclabel.setVisible(false);
                    } else {
                        dcclabel.setVisible(newValue);
                    }
                }));

        // set channel inputs
        rmbutton.setVisible(false);
        // For each channel, a fresh FXMLLoader loads S88Input.fxml with the translation bundle and
        // both stylesheets. The view is appended to inputparent, so child order equals channel
        // index, and its controller gets the module and the index.
        for (int i = 0; i < device.getChannelCnt(); i++) {
            try {
                // Local copy that shadows the locale field. It is used only for this loader's
                // bundle.
                Locale locale = Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation(MainWindow.class.getResource("S88Input.fxml"));
                AnchorPane inputView = (AnchorPane) loader.load();
                inputView.getStylesheets().addAll(MainWindow.class.getResource("style.css").toExternalForm(), MainWindow.class.getResource("s88bus.css").toExternalForm());

                S88InputController input = (S88InputController) loader.getController();
                inputparent.getChildren().add(inputView);
                input.setObject(device, i);

                // on mouse clicked listener
                if (device.isProgrammable()) {
                    // Effectively final copy of the loop index for use in the click handler.
                    int chNum = i;
                    // Channels respond to clicks only on programmable modules. A click selects the
                    // channel, fills the name editor, binds the railcom readouts and loads the
                    // stored levels into the sliders, which push them on into the spinners.
                    inputView.setOnMouseClicked(event -> {
                        selectObject(inputView, chNum);
                        S88InputChannel channel = device.getChannel(chNum);
                        channelnameedit.setText(channel.getChannelName());

                        // railcom values
                        if (channel.getClass() == S88RailComInputChannel.class) {
                            S88RailComInputChannel rc = (S88RailComInputChannel) channel;
                            if (device.hasCurrent()) {
                                // The current reading, 0 to 255, is mapped to the bar's 0 to 1
                                // range; 128 gives about 0.50. Binding again on the next channel
                                // click replaces this channel's binding.
                                current.progressProperty().bind(rc.currentProperty().divide(255.0));
                                current.setVisible(true);
                                currentvalue.textProperty().bind(rc.currentProperty().asString("%d"));
                            } else {
                                current.setVisible(false);
                            }
                            // Without a quality value the label keeps whatever it showed before.
                            if (device.hasQualityValue()) {
                                qualityvalue.textProperty().bind(rc.qualityValueProperty().asString("%d"));
                            }
                        }

                        // set level offsets and values
                        if ( device.getClass() == S88SCModule8.class || device.getClass() == S88SCModule8P.class ) {
                            // The offset is decided here before the levels are read, so the
                            // sliders show the value without the offset.
                            if (device.bootloaderProperty().get()) {
                                levelOffset = 0;
                            } else {
                                levelOffset = 40;
                            }
                        }
                        if (device.getClass() == S88SCModule8.class) {
                            // The & 0xFF reads the stored byte as 0 to 255. A stored byte of -56
                            // becomes 200, and minus the offset of 40 it shows as 160. The railcom
                            // level is shown as stored.
                            detectlevel.setValue((((S88SCModule8) device).getDetectLevel(chNum) & 0xFF) - levelOffset);
                            shortcutlevel.setValue((((S88SCModule8) device).getShortcutLevel(chNum) & 0xFF) - levelOffset);
                            railcomlevel.setValue((((S88SCModule8) device).getRailcomLevel(chNum) & 0xFF));
                        }
                        if ( device.getClass() == S88SCModule8P.class  ) {
                            // Same loading for the SC 8P module.
                            detectlevel.setValue((((S88SCModule8P) device).getDetectLevel(chNum) & 0xFF) - levelOffset);
                            shortcutlevel.setValue((((S88SCModule8P) device).getShortcutLevel(chNum) & 0xFF) - levelOffset);
                            railcomlevel.setValue((((S88SCModule8P) device).getRailcomLevel(chNum) & 0xFF));
                        }
                        if (device.getClass() == S88CarIR8.class) {
                            // For Car IR8 only the detect level is loaded, with no offset; the
                            // shortcut and railcom sliders keep their previous values.
                            detectlevel.setValue((((S88CarIR8) device).getDetectLevel(chNum) & 0xFF));
                        }

                    });
                }
            } catch (IOException e) {
                // A channel view that fails to load is reported and left out of the row. The later
                // channels are still loaded.
                e.printStackTrace();
            }
        }
        // factor = min((row width - 5) / (first child width * channel count), row height / 275).
        // For a row 805 wide and 220 high, with child width 100 and 8 channels, that is
        // min(800/100/8 = 1.0, 0.8) = 0.8. An empty row makes get(0) throw.
        factor.bind(Bindings.min(inputparent.widthProperty().subtract(5).divide(((Pane) inputparent.getChildren().get(0)).widthProperty()).divide((float) device.getChannelCnt()), inputparent.heightProperty().divide(275.0)));
        inputparent.scaleXProperty().bind(factor);
        inputparent.scaleYProperty().bind(factor);
        // Scaling pivots on the node centre. Adding factor*w/2 - w/2 moves the scaled row back to
        // the left and top edges: with width 800 and factor 0.8 the shift is 320 - 400 = -80 px.
        inputparent.translateXProperty().bind(factor.multiply(inputparent.widthProperty().divide(2)).subtract(inputparent.widthProperty().divide(2)));
        inputparent.translateYProperty().bind(factor.multiply(inputparent.heightProperty().divide(2)).subtract(inputparent.heightProperty().divide(2)));

        // load current level, loco addresses and settings in background
        if ( device.getClass() == S88SCModule8.class) {
            // LOADING marks the module busy until current level, loco addresses and settings have
            // been received. If a receive throws, the error is logged and the LOADING mark is cleared.
            device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
            S88SCModule8 rcdev = (S88SCModule8) device;
            // call runs on a new thread and reads current level, loco addresses and settings in
            // that order. LOADED is set only after the last read, or by failed on the FX thread.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected void failed() {
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                }
                @Override
                protected Integer call() throws Exception {
                    rcdev.recvCurrentLevel();
                    rcdev.recvLokAddrs();
                    rcdev.recvSettings();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }
            };
            new Thread(task).start();
        }
        if ( device.getClass() == S88SCModule8P.class) {
            // Same background read for the SC 8P module, with the same LOADING and LOADED marking.
            device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
            S88SCModule8P rcdev = (S88SCModule8P) device;
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected void failed() {
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                }
                @Override
                protected Integer call() throws Exception {
                    rcdev.recvCurrentLevel();
                    rcdev.recvLokAddrs();
                    rcdev.recvSettings();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }
            };
            new Thread(task).start();
        }
        if ( device.getClass() == S88CarIR8.class) {
            // Same background read for the Car IR8 module.
            device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
            S88CarIR8 rcdev = (S88CarIR8) device;
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected void failed() {
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                }
                @Override
                protected Integer call() throws Exception {
                    rcdev.recvCurrentLevel();
                    rcdev.recvLokAddrs();
                    rcdev.recvSettings();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }
            };
            new Thread(task).start();
        }

        // select module
        selectObject((Pane) modulename.getParent(), -1);

        // firmware version
        versionInfo = device.getFWVersion();
        // A missing version shows the localized unknown text. Every "v" is removed from the text,
        // so "v1.2" displays as "1.2".
        currentfirmware.setText((device.getFWVersion() == null ? ResourceBundleUtil.getString("label.unknown.text") : device.getFWVersion()).replace("v", ""));
        // In bootloader mode a factory settings menu entry is added to the module's context menu.
        // Its text is checked first, so repeated calls do not add it twice.
        if (device.bootloaderProperty().get()) {
            boolean found = false;
            for (MenuItem item1: device.getContextMenu().getItems()) {
                if ( item1.getText().equals(ResourceBundleUtil.getString("FactorySettingsMenu")) ) {
                    found = true;
                }
            }
            if ( !found ) {
                MenuItem factorySettingsItem = new MenuItem(ResourceBundleUtil.getString("FactorySettingsMenu"));
                device.getContextMenu().getItems().add(factorySettingsItem);
            }
            tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-text-fill:black;");
        }

        // module name
        modulenameedit.setText(device.getName());
        // The name is checked on every key release, and checked again when apply is pressed.
        modulenameedit.setOnKeyReleased(event -> DataValidation.textAlphanumericWithBlankAndComma(modulenameedit, null, ResourceBundleUtil.getString("NameErrorText"), 16));
        modulnameapplybutton.setOnAction(event -> moduleNameApplyButtonPressed());

        // channel name
        channelnameedit.setOnKeyReleased(event -> DataValidation.textAlphanumericWithBlank(channelnameedit, null, ResourceBundleUtil.getString("NameErrorText"), 16));
        // The channel name editor gets the same pattern, but its check does not allow commas.
        channelnameapplybutton.setOnAction(event -> channelNameApplyButtonPressed());

        // change values buttons (if module is not in bootloader mode)
        if ( !device.bootloaderProperty().get() ) {
            // Outside bootloader mode both level buttons follow power: disabled while power is
            // off. In bootloader mode they stay enabled whatever the power state.
            levelsapplybutton.disableProperty().bind(device.powerProperty().not());
            levelsapplyallbutton.disableProperty().bind(device.powerProperty().not());
        }
        // A bound property cannot be set directly, so the power bindings are dropped before both
        // buttons are disabled for the transfer. enableLevelButtons restores them when the task
        // ends.
        levelsapplybutton.setOnAction(event -> {
            levelsapplybutton.disableProperty().unbind();
            levelsapplyallbutton.disableProperty().unbind();
            levelsapplybutton.setDisable(true);
            levelsapplyallbutton.setDisable(true);
            Task<Integer> task1 = new Task<Integer>() {
                // Selection and levels are taken on the FX thread when the task is created, the
                // levels as the whole numbers the spinners show and the module stores.
                private final int channelNum = S88ModuleController.this.channelNum;
                // The cast to int drops the fraction before the value is stored as double, so 57.8
                // becomes 57.0. This is what makes the read-back comparison with whole bytes
                // possible.
                private final double detect = (int) detectlevel.getValue();
                private final double shortcut = (int) shortcutlevel.getValue();
                private final double railcom = (int) railcomlevel.getValue();
                @Override
                protected Integer call() throws Exception {
                    // The offset is decided again here because bootloader mode may have changed
                    // since the channel was clicked.
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    if ( device.getClass() == S88SCModule8.class || device.getClass() == S88SCModule8P.class ) {
                        if (device.bootloaderProperty().get()) {
                            levelOffset = 0;
                        } else {
                            levelOffset = 40;
                        }
                    }
                    if ( device.getClass() == S88SCModule8.class ) {
                        S88SCModule8 rcdev = (S88SCModule8) device;
                        // Write-and-verify: send the three levels, give the module 1000 ms, read
                        // the settings back, and repeat until every read-back value equals what
                        // was sent. After ten rounds that do not match, the task ends in failed().
                        int tries = 0;
                        do {
                            if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                            // Sent as byte with the offset added: a detect level of 160 gives 200,
                            // which is cast to -56 and read back through & 0xFF as 200, so the
                            // comparison matches. The spinner maximum of 210 plus 40 stays below
                            // 256.
                            rcdev.setDetectLevel(channelNum, (byte) (detect + levelOffset));
                            rcdev.setShortcutLevel(channelNum, (byte) (shortcut + levelOffset));
                            // Railcom levels are always sent and compared without an offset.
                            rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                            rcdev.sendSettings(channelNum);
                            taskDelay(1000);
                            rcdev.recvSettings();
                        } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + levelOffset) || (rcdev.getShortcutLevel(channelNum) & 0xFF) != (shortcut + levelOffset) || (rcdev.getRailcomLevel(channelNum) & 0xFF) != (railcom + 0));
                    }
                    if ( device.getClass() == S88SCModule8P.class ) {
                        // Same write-and-verify loop for the SC 8P module, with the offset and the
                        // 1000 ms wait.
                        S88SCModule8P rcdev = (S88SCModule8P) device;
                        int tries = 0;
                        do {
                            if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                            rcdev.setDetectLevel(channelNum, (byte) (detect + levelOffset));
                            rcdev.setShortcutLevel(channelNum, (byte) (shortcut + levelOffset));
                            rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                            rcdev.sendSettings(channelNum);
                            taskDelay(1000);
                            rcdev.recvSettings();
                        } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + levelOffset) || (rcdev.getShortcutLevel(channelNum) & 0xFF) != (shortcut + levelOffset) || (rcdev.getRailcomLevel(channelNum) & 0xFF) != (railcom + 0));
                    }
                    if ( device.getClass() == S88CarIR8.class ) {
                        // Car IR8 uses no offset. All three levels are sent, but only the detect
                        // level decides whether another round is needed.
                        S88CarIR8 rcdev = (S88CarIR8) device;
                        int tries = 0;
                        do {
                            if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                            rcdev.setDetectLevel(channelNum, (byte) (detect + 0));
                            rcdev.setShortcutLevel(channelNum, (byte) (shortcut + 0));
                            rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                            rcdev.sendSettings(channelNum);
                            taskDelay(1000);
                            rcdev.recvSettings();
                        } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + 0));
                    }
                    // For a module of any other class, such as SC 16, call only marks LOADING and
                    // then LOADED and sends nothing.
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }
                @Override
                protected void failed() {
                    // Runs on the FX thread when call throws, including after ten unmatched
                    // rounds. It logs the error, clears the LOADING mark and frees the buttons.
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    enableLevelButtons();
                }
                @Override
                protected void succeeded() {
                    // Runs on the FX thread only after call() returns normally. It restores the
                    // power binding unless the module is in bootloader mode. If call() throws,
                    // failed() logs the error and does the same.
                    super.succeeded();
                    enableLevelButtons();
                }
            };
            new Thread(task1).start();
        });

        // change values (for all channels) button
        levelsapplyallbutton.setOnAction(event -> {
            levelsapplybutton.disableProperty().unbind();
            levelsapplyallbutton.disableProperty().unbind();
            levelsapplybutton.setDisable(true);
            levelsapplyallbutton.setDisable(true);
            Task<Integer> task1 = new Task<Integer>() {
                // Levels are taken on the FX thread when the task is created, as whole numbers.
                private final double detect = (int) detectlevel.getValue();
                private final double shortcut = (int) shortcutlevel.getValue();
                private final double railcom = (int) railcomlevel.getValue();
                @Override
                protected Integer call() throws Exception {
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    // call runs off the FX thread, so the progress bar is reset and shown through
                    // Platform.runLater.
                    Platform.runLater(() -> {
                        progressbar.setProgress(0);
                        progressbar.setVisible(true);
                    });
                    if ( device.getClass() == S88SCModule8.class || device.getClass() == S88SCModule8P.class ) {
                        if (device.bootloaderProperty().get()) {
                            levelOffset = 0;
                        } else {
                            levelOffset = 40;
                        }
                    }
                    if ( device.getClass() == S88SCModule8.class ) {
                        S88SCModule8 rcdev = (S88SCModule8) device;
                        // Channels are written one after another. If a channel fails ten rounds,
                        // the exception ends the task and the later channels are not written.
                        for (int cnt = 0; cnt < device.getChannelCnt(); cnt++) {
                            int channelNum = cnt;
                            int tries = 0;
                            do {
                                if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                                rcdev.setDetectLevel(channelNum, (byte) (detect + levelOffset));
                                rcdev.setShortcutLevel(channelNum, (byte) (shortcut + levelOffset));
                                rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                                rcdev.sendSettings(channelNum);
                                taskDelay(500);
                                rcdev.recvSettings();
                            } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + levelOffset) || (rcdev.getShortcutLevel(channelNum) & 0xFF) != (shortcut + levelOffset) || (rcdev.getRailcomLevel(channelNum) & 0xFF) != (railcom + 0));
                            // Progress is counted in eighths: after channel index 2 it is 3/8 =
                            // 0.375, and after the eighth channel it is 1.0.
                            double progress = (cnt + 1) / 8.0;
                            Platform.runLater(() -> progressbar.setProgress(progress));
                        }
                    }
                    if ( device.getClass() == S88SCModule8P.class ) {
                        // Same loop for the SC 8P module.
                        S88SCModule8P rcdev = (S88SCModule8P) device;
                        for (int cnt = 0; cnt < device.getChannelCnt(); cnt++) {
                            int channelNum = cnt;
                            int tries = 0;
                            do {
                                if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                                rcdev.setDetectLevel(channelNum, (byte) (detect + levelOffset));
                                rcdev.setShortcutLevel(channelNum, (byte) (shortcut + levelOffset));
                                rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                                rcdev.sendSettings(channelNum);
                                taskDelay(500);
                                rcdev.recvSettings();
                            } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + levelOffset) || (rcdev.getShortcutLevel(channelNum) & 0xFF) != (shortcut + levelOffset) || (rcdev.getRailcomLevel(channelNum) & 0xFF) != (railcom + 0));
                            double progress = (cnt + 1) / 8.0;
                            Platform.runLater(() -> progressbar.setProgress(progress));
                        }
                    }
                    if ( device.getClass() == S88CarIR8.class ) {
                        // Car IR8 loop without an offset. Only the detect level is checked on
                        // read-back.
                        S88CarIR8 rcdev = (S88CarIR8) device;
                        for (int cnt = 0; cnt < device.getChannelCnt(); cnt++) {
                            int channelNum = cnt;
                            int tries = 0;
                            do {
                                if (tries++ == 10) throw new IOException(String.format("Levels of channel (%d) were not taken.", channelNum));
                                rcdev.setDetectLevel(channelNum, (byte) (detect + 0));
                                rcdev.setShortcutLevel(channelNum, (byte) (shortcut + 0));
                                rcdev.setRailcomLevel(channelNum, (byte) (railcom + 0));
                                rcdev.sendSettings(channelNum);
                                taskDelay(500);
                                rcdev.recvSettings();
                            } while ((rcdev.getDetectLevel(channelNum) & 0xFF) != (detect + 0));
                            double progress = (cnt + 1) / 8.0;
                            Platform.runLater(() -> progressbar.setProgress(progress));
                        }
                    }
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    // Hidden through runLater on success. On failure, failed hides it directly
                    // because it already runs on the FX thread.
                    Platform.runLater(() -> progressbar.setVisible(false));
                    return 0;
                }

                @Override
                protected void failed() {
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    // failed also hides the progress bar, because the runLater at the end of call
                    // was never reached.
                    progressbar.setVisible(false);
                    enableLevelButtons();
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    enableLevelButtons();
                }
            };
            new Thread(task1).start();
        });

        // set image view (on module type)
        progressbar.getStyleClass().add("gray-bar");
        // The picture is chosen by exact module class. For SC 8 and SC 8P the product id then
        // picks between two pictures, and any other class hides the image.
        if ( device.getClass() == S88SCModule8.class) {
            if ( device.getId() == ProductName.LODI_8_GBM_BUS.getValue() ) {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-8-GBMv2.png"));
            } else {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-8-GBM.png"));
            }
        } else if (device.getClass() == S88SCModule8P.class) {
            if ( device.getId() == ProductName.LODI_8_GBM_P_V2.getValue() ) {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-8-GBM-P-v2.png"));
            } else {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-8-GBM-P.png"));
            }
            // When the bus device is in rain mode, the button is shown, the module's rain-mode
            // state is read and the button style is updated. The listener below repeats this on
            // each change, on the FX thread.
            if ( device.getDevice().rainmodeProperty().get() ) {
                rmbutton.setVisible(device.getDevice().rainmodeProperty().get());
                ((S88SCModule8P) device).recvRainmodeStatus();
                setRainmodeStatus();
            }
            device.getDevice().rainmodeProperty().addListener((observable, oldValue, newValue) ->
                    Platform.runLater(() -> {
                        rmbutton.setVisible(newValue);
                        ((S88SCModule8P) device).recvRainmodeStatus();
                        setRainmodeStatus();
                    }));
        } else if (device.getClass() == S88SCModule16.class) {
            // A firmware number starting with "01" selects LoDi-RM-16+.png, any other number the
            // v2 picture. The level pane is hidden for this class.
            if ( device.getFWVersionAsNumber().startsWith("01") ) {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-RM-16+.png"));
            } else {
                imageview.setImage(ImageUtils.getImage("Devices/LoDi-RM-16+v2.png"));
            }
            channellevelpane.setVisible(false);
        } else if (device.getClass() == S88CarIR8.class) {
            imageview.setImage(ImageUtils.getImage("Devices/LoDi-Car-IR8.png"));
        } else {
            imageview.setVisible(false);
        }
        // Ribbon tabs are created only when the module reports a product name.
        if ( device.getProductName() != null ) {
            root.createMainRibbonTabs(null, device);
        }
    }

    // highlight the given pane and show the module or channel edit pane
    void selectObject(Pane obj, int chNum) {
        // A null pane leaves the selection, channelNum and the edit panes unchanged.
        if (obj == null) {
            return;
        }
        // negate old selection
        if (selectedObject != null) {
            ((Node) selectedObject.getChildren().get(0)).pseudoClassStateChanged(selClass, false);
        }
        // Set selected css property to obj
        ((Node) obj.getChildren().get(0)).pseudoClassStateChanged(selClass, true);
        // The pane is remembered so the next selection can clear its highlight.
        selectedObject = obj;
        channelNum = chNum;
        // Exactly one edit pane is visible: the module pane for -1, the channel pane for any index
        // from 0 up.
        moduleditpane.setVisible(chNum == -1);
        channeleditpane.setVisible(chNum > -1);
    }

    /**
     * Frees the level apply buttons after a transfer. Outside bootloader mode they follow the power
     * state again.
     */
    private void enableLevelButtons() {
        // Called from the task callbacks, which run on the FX thread, so the buttons are changed
        // directly.
        levelsapplybutton.setDisable(false);
        levelsapplyallbutton.setDisable(false);
        // The bootloader state is read at this moment, so the buttons follow power only if the
        // module is not in bootloader mode now.
        if ( !device.bootloaderProperty().get() ) {
            levelsapplybutton.disableProperty().bind(device.powerProperty().not());
            levelsapplyallbutton.disableProperty().bind(device.powerProperty().not());
        }
    }

    /**
     * Sleeps the calling thread; the callers are worker threads. An interruption is printed and
     * ends the wait early, and the loop goes on with its read-back.
     */
    private void taskDelay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only replaces the module reference. The bindings, channel views and listeners made by
     * setObject stay tied to the earlier module.
     */
    public void setDevice(S88ModulObject device) {
        this.device = device;
    }

    // reset device
    public void resetDeviceClicked() {
        // Any answer other than OK leaves the module untouched.
        Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("ConfirmResetDeviceDialogTitle"), ResourceBundleUtil.getString("ConfirmResetDeviceDialogHeader"), ResourceBundleUtil.getString("ResetDeviceText"));
        if ( option.get() != ButtonType.OK ) {
            return;
        }

        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // resetDevice runs on a worker thread and its result becomes 1 or 0.
                return (device.resetDevice()) ? 1 : 0;
            }

            @Override
            protected void succeeded() {
                // Runs on the FX thread. After the reset a background thread waits 2000 ms and
                // rescans the whole bus, whatever resetDevice() returned.
                super.succeeded();
                try {
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    device.getDevice().getStatusBar().setStatus(ResourceBundleUtil.getString("RescanBusMenu"));
                    // The 2000 ms wait and the rescan of the whole bus run on a further thread, so
                    // the FX thread is not blocked. LOADED is set after the rescan returns.
                    new Thread(() -> {
                        try {
                            taskDelay(2000);
                            device.getMe().recvS88Bus();
                            device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }).start();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(task).start();
    }

    // change name if module edit name is pressed
    private void moduleNameApplyButtonPressed() {
        // Sends nothing when the name fails the check, and the button stays enabled.
        boolean nameBoolean = DataValidation.textAlphanumericWithBlankAndComma(modulenameedit, null, ResourceBundleUtil.getString("NameErrorText"), 16);
        if ( nameBoolean ) {
            modulnameapplybutton.setDisable(true);
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // setName runs on the worker thread between LOADING and LOADED. The button is
                    // enabled again in succeeded only.
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    device.setName(modulenameedit.getText());
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    modulnameapplybutton.setDisable(false);
                }
            };
            new Thread(task).start();
        }
    }

    // change name if channel edit name is pressed
    private void channelNameApplyButtonPressed() {
        // The name goes to the channel in channelNum. The channel edit pane is shown only while a
        // channel is selected, so that value is then 0 or more.
        boolean nameBoolean = DataValidation.textAlphanumericWithBlank(channelnameedit, null, ResourceBundleUtil.getString("NameErrorText"), 16);
        if ( nameBoolean ) {
            channelnameapplybutton.setDisable(true);
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // Same LOADING and LOADED marking and button handling as the module name
                    // apply.
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    device.getChannel(channelNum).sendChannelName(channelnameedit.getText());
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    channelnameapplybutton.setDisable(false);
                }
            };
            new Thread(task).start();
        }
    }

    // rainmode button
    @FXML
    public void onRMButtonPressed(ActionEvent event) {
        // Only SC 8P modules have rain mode. The flag is flipped and the module is sent 0 to
        // switch it off, or the bus device's rain-mode level to switch it on. Then the button is
        // restyled.
        if ( device.getClass() == S88SCModule8P.class ) {
            S88SCModule8P obj = (S88SCModule8P) device;
            if (obj.getRainmode()) {
                obj.setRainmode(false);
                ((S88SCModule8P) device).sendRainmodeStatus(0);
            } else {
                obj.setRainmode(true);
                ((S88SCModule8P) device).sendRainmodeStatus(device.getDevice().getRainModeLevel());
            }
            setRainmodeStatus();
        }
    }

    /**
     * The button shows a light grey background with black text while rain mode is on, and red with
     * white text while it is off.
     */
    private void setRainmodeStatus() {
        if ( device.getClass() == S88SCModule8P.class ) {
            S88SCModule8P obj = (S88SCModule8P) device;
            if (obj.getRainmode()) {
                rmbutton.setStyle("-fx-border-color: #A4C4DE; -fx-background-color: ececec; -fx-text-fill: black; ");
            } else {
                rmbutton.setStyle("-fx-border-color: #A4C4DE; -fx-background-color: red; -fx-text-fill: white; ");
            }
        }
    }
}
