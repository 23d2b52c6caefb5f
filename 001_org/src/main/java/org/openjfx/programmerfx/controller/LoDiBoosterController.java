/*
 * Drives the settings and monitoring view of a booster device. setObject wires the view to one
 * LoDiBooster: it fills the controls from the device's settings, listens to its status, current,
 * voltage, temperature and bootloader properties, and starts a timer that samples readings. The
 * root controller's interface mode chooses between two layouts. The old design uses titled panes
 * and area charts, while the new design skips the pane updates and writes readings into the
 * dashboard's sidebar buttons. The apply button sends all edited settings back to the device in
 * one call. initialize runs before setObject, and close undoes the timer and device listeners that
 * setObject installed.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import eu.hansolo.medusa.Gauge;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.animation.AnimationTimer;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiBooster;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class for uCON booster
 *
 */
public class LoDiBoosterController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LoDiBoosterController.class);

    /**
     * Serves three roles: the number of frame pulses between two samples, the number of samples
     * kept per chart series, and the width of the visible x range.
     */
    private static final int MAX_DATA_POINTS = 50;
    /**
     * Upper bound of the max-current spinner and slider, in device steps; with MAX_CURRENT_FACTOR
     * the top step shows as 46 × 0.05 = 2.30 A.
     */
    private static final Integer MAX_CURRENT = 46;
    /**
     * Converts a device current step to amperes for display, e.g. step 20 shows as 1.00 A.
     */
    private static final double MAX_CURRENT_FACTOR = 0.05;
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    @FXML
    private GridPane gridpane;
    @FXML
    private HBox maxcurrentgroup;  // may be removed if there is no current limitation.
    @FXML
    private AreaChart currentchart;
    @FXML
    private AreaChart voltagechart;
    @FXML
    private AreaChart temperaturechart;

    @FXML
    private Label channela;
    @FXML
    private Label channelb;
    @FXML
    private Label voltage;
    @FXML
    private Label temperature;
    @FXML
    private JFXComboBox<Integer> sensitychoice;
    @FXML
    private Spinner pausespinner;

    @FXML
    private Spinner maxcurrentvalue;
    @FXML
    private JFXSlider maxcurrent;

    @FXML
    private CheckBox autocheckbox;
    @FXML
    private CheckBox railcomcheckbox;
    @FXML
    private JFXButton applybutton;
    @FXML
    private TitledPane statuspane;
    @FXML
    private TitledPane currentpane;
    @FXML
    private TitledPane voltagepane;
    @FXML
    private TitledPane temperaturepane;
    @FXML
    private TitledPane firmwarepane;
    @FXML
    private Label currentfirmware;
    @FXML
    private JFXButton tempbutton;
    @FXML
    private GridPane pane;

    /**
     * Set by setObject; the update methods and close read it, so none of them can run before
     * setObject.
     */
    private LoDiBooster device;
    /**
     * Counts frame pulses of animTimer and is reset to 0 each time a sample is taken.
     */
    private int animationCounter = 0;
    /**
     * Holds the major version in the high byte and the minor in the low byte; it stays 0 when the
     * version string has no leading v, which selects the older sensitivity scale.
     */
    private int versionNumber;
    /**
     * The four series hold the samples drawn by the old-design charts, with x values taken from
     * xSeriesData.
     */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();
    private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();
    private AnimationTimer animTimer;
    /**
     * Shared x coordinate of the next sample; it only grows, so the x axis bounds slide forward
     * with it.
     */
    private int xSeriesData = 0;
    /**
     * Kept as a field so close can remove the same instance; it switches which panes are expanded
     * when the device enters or leaves bootloader mode.
     */
    private final ChangeListener<Boolean> bootLoaderListener = (o, ov, nv) -> {
        if (nv == true) {
            setBootloaderActive();
        } else {
            setBootloaderInactive();
        }
    };
    /**
     * The four listeners are fields for the same reason; each one redraws its part whenever the
     * device reports a new value.
     */
    private final ChangeListener<Object> statusListener = (obs, oldStatus, newStatus) -> updateChannelStatus();
    private final ChangeListener<Object> currentListener = (obs, oldStatus, newStatus) -> updateCurrent();
    private final ChangeListener<Object> voltageListener = (obs, oldStatus, newStatus) -> updateVoltage();
    private final ChangeListener<Object> temperatureListener = (obs, oldStatus, newStatus) -> updateTemperature();
    /**
     * Placeholders only; createRibbonTab replaces both with the ribbon buttons that
     * updateChannelStatus labels.
     */
    private Button aon = new Button();
    private Button bon = new Button();
    /**
     * Stays true until setObject reads the root controller's interface mode; it gates the
     * old-design UI updates.
     */
    private boolean isOldDesign = true;
    private Gauge gaugeChannela;
    private Gauge gaugeChannelb;
    private Gauge gaugeVoltage;
    private Gauge gaugeTemp;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Range is 0 to MAX_CURRENT steps, and the converter below shows 0 as unlimited.
        SpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, MAX_CURRENT);
        StringConverter stringConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                // Worked: value 46 gives 46 × 0.05 = 2.30 A, and value 0 gives the localized
                // unlimited text.
                return (value == 0) ? ResourceBundleUtil.getString("SCUnlimited")
                        : String.format("%.2f A", value * MAX_CURRENT_FACTOR);
            }

            @Override
            public Integer fromString(String string) {
                // Strips the unit and parses the rest as an integer; empty text maps to 0, the
                // unlimited value.
                String valueWithoutUnits = string.replaceAll("A", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        };
        valueFactory.setConverter(stringConverter);

        // The formatter shares the factory's converter, so the editor text is rendered the same
        // way as the spinner value.
        TextFormatter formatter = new TextFormatter(valueFactory.getConverter(), valueFactory.getValue());
        maxcurrentvalue.setValueFactory(valueFactory);
        maxcurrentvalue.setEditable(false);
        maxcurrentvalue.getEditor().setTextFormatter(formatter);
        // Binding both ways keeps the editor's formatted value and the spinner value in step.
        valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());

        // connecting slider with spinner and vice versa
        maxcurrentvalue.getValueFactory().valueProperty()
                .addListener((observable, oldvalue, newvalue)
                        -> {
                    // Goes through toString so the Integer step becomes a Double slider value.
                    maxcurrent.setValue(Double.valueOf(newvalue.toString()));
                });
        // The two listeners mirror slider and spinner without looping forever, because setting a
        // property to its current value fires no change; e.g. slider 20.5 sets spinner 20, which
        // sets slider 20.0, which sets spinner 20 again and stops.
        maxcurrent.valueProperty()
                .addListener((ObservableValue<? extends Number> observable, Number oldvalue, Number newvalue)
                        -> {
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) maxcurrentvalue.getValueFactory()).valueProperty()
                            .setValue(newvalue.intValue());
                });
        // formatting the slider
        maxcurrent.setValueFactory(new Callback<JFXSlider, StringBinding>() {
            @Override
            public StringBinding call(JFXSlider arg0) {
                return Bindings.createStringBinding(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The slider's thumb label shows amperes to two decimals, e.g. slider
                        // value 30 shows 1.50.
                        return String.format("%.2f", maxcurrent.getValue() * MAX_CURRENT_FACTOR);
                    }
                }, maxcurrent.valueProperty());
            }
        });
    }

    /**
     * Sets the device to this view.
     *
     * @param device uCON booster
     */
    public void setObject(LoDiBooster device) {
        this.device = device;
        // Must be read before anything below, since the setBootloader methods and the update
        // methods return early unless isOldDesign is true.
        this.isOldDesign = !device.getLoDiRektor().getRootController().isNewInterfaceModeProperty();

        // setting names for chart data dependent on locale text
        if (isOldDesign) {
            channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
            channelB.setName(ResourceBundleUtil.getString("uConChannelBLabel"));
            channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));
            boosterTemperature.setName(ResourceBundleUtil.getString("uConTemperatureLabel"));

            // Each chart gets its series and fixed axes, and addCurrentData moves the x bounds; x
            // tick labels and marks are hidden because the x values are only sample counters.
            currentchart.getData().setAll(channelA, channelB);
            currentchart.getXAxis().setAutoRanging(false);
            currentchart.getXAxis().setTickLabelsVisible(false);
            currentchart.getXAxis().setTickMarkVisible(false);
            // With y autoranging off, the y bounds do not follow the data.
            currentchart.getYAxis().setAutoRanging(false);
            currentchart.setVerticalGridLinesVisible(false);
            currentchart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) currentchart.getYAxis()).setTickUnit(1.0);
            voltagechart.getData().setAll(channelVoltage);
            voltagechart.getXAxis().setAutoRanging(false);
            voltagechart.getXAxis().setTickLabelsVisible(false);
            voltagechart.getXAxis().setTickMarkVisible(false);
            voltagechart.getYAxis().setAutoRanging(false);
            voltagechart.setVerticalGridLinesVisible(false);
            voltagechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) voltagechart.getYAxis()).setTickUnit(5.0);
            temperaturechart.getData().setAll(boosterTemperature);
            temperaturechart.getXAxis().setAutoRanging(false);
            temperaturechart.getXAxis().setTickLabelsVisible(false);
            temperaturechart.getXAxis().setTickMarkVisible(false);
            temperaturechart.getYAxis().setAutoRanging(false);
            temperaturechart.setVerticalGridLinesVisible(false);
            temperaturechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) temperaturechart.getYAxis()).setTickUnit(5.0);

            // setting listeners to the expand property to update the status on expand
            currentpane.expandedProperty()
                    .addListener((ObservableValue<? extends Boolean> obs, Boolean wasExpanded, Boolean isNowExpanded) -> {
                        // Re-running the update on expand or collapse switches the pane title
                        // between the plain caption and the caption with the latest reading.
                        updateCurrent();
                    });
            voltagepane.expandedProperty()
                    .addListener((ObservableValue<? extends Boolean> obs, Boolean wasExpanded, Boolean isNowExpanded) -> {
                        updateVoltage();
                    });
            temperaturepane.expandedProperty()
                    .addListener((ObservableValue<? extends Boolean> obs, Boolean wasExpanded, Boolean isNowExpanded) -> {
                        updateTemperature();
                    });
            statuspane.expandedProperty()
                    .addListener((ObservableValue<? extends Boolean> obs, Boolean wasExpanded, Boolean isNowExpanded) -> {
                        updateChannelStatus();
                    });

            // temperature calibration after confirmation
            tempbutton.setOnAction((event) -> {
                // The dialog's result decides whether the calibration request is sent, and only OK
                // sends it.
                Optional<ButtonType> option = new MessageWindow().showConfirm(
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogHeaderText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogText")
                );
                if (option.get() == ButtonType.OK) {
                    device.sendUConBoosterTempCalibrationRequest();
                }
            });

            tempbutton.setVisible(true);

            // disabling all panes if the device is in bootloader state
            statuspane.disableProperty().bind(device.bootLoaderProperty());
            // Binding rather than setting keeps these panes disabled for exactly as long as the
            // device stays in bootloader mode.
            currentpane.disableProperty().bind(device.bootLoaderProperty());
            voltagepane.disableProperty().bind(device.bootLoaderProperty());
            temperaturepane.disableProperty().bind(device.bootLoaderProperty());
        }
        // getting version Number
        String version = device.getVersion();
        // Expects a v followed by a two-digit major, one separator character and a two-digit
        // minor; e.g. v02.05 gives major 2, minor 5 and versionNumber 0x205.
        if (version.startsWith("v")) {
            int major = Integer.parseInt(version.substring(1, 3));
            int minor = Integer.parseInt(version.substring(4, 6));
            versionNumber = (major << 8) | minor;
            log.info(String.format("Version (%s), Version Number %x, %d, %d", version, versionNumber, major, minor));
        }
        // In the packed form 0x204 is major 2, minor 4; versions up to it use the fixed 10–50
        // list, and later ones use the 5–70 list with free entry.
        if (versionNumber <= 0x204) {
            sensitychoice.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer object) {
                    log.debug(String.format("converting object (%s)", object));
                    if (object == null) {
                        // A cleared combo value shows as [none] instead of reaching the switch,
                        // which would fail unboxing null.
                        return "[none]";
                    }
                    // Only the five listed values get localized names; any other value shows as
                    // its plain number.
                    switch (object) {
                        case 10:
                            return ResourceBundleUtil.getString("uConTimeVeryFastText");
                        case 20:
                            return ResourceBundleUtil.getString("uConTimeFastText");
                        case 30:
                            return ResourceBundleUtil.getString("uConTimeNormalText");
                        case 40:
                            return ResourceBundleUtil.getString("uConTimeSlowText");
                        case 50:
                            return ResourceBundleUtil.getString("uConTimeVerySlowText");
                        default:
                            return object.toString();
                    }
                }

                @Override
                public Integer fromString(String string) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
            sensitychoice.getItems().addAll(10, 20, 30, 40, 50);
        } else {
            sensitychoice.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer object) {
                    log.debug(String.format("converting object (%s)", object));
                    if (object == null) {
                        return "[none]";
                    }
                    switch (object) {
                        case 5:
                            return ResourceBundleUtil.getString("uConTimeVeryFastText");
                        case 10:
                            return ResourceBundleUtil.getString("uConTimeFastText");
                        case 30:
                            return ResourceBundleUtil.getString("uConTimeNormalText");
                        case 50:
                            return ResourceBundleUtil.getString("uConTimeSlowText");
                        case 70:
                            return ResourceBundleUtil.getString("uConTimeVerySlowText");
                        default:
                            // Values count 10 ms units, so an unnamed value 25 shows as 250 ms.
                            return String.format("%d ms", object * 10);
                    }
                }

                @Override
                public Integer fromString(String name) {
                    // A null entry maps to 0.
                    if (name == null) {
                        return 0;
                    }
                    // Named entries map back to the same numbers toString uses, so picking a list
                    // item round-trips unchanged.
                    if (name.equals(ResourceBundleUtil.getString("uConTimeVeryFastText"))) {
                        return 5;
                    }
                    if (name.equals(ResourceBundleUtil.getString("uConTimeFastText"))) {
                        return 10;
                    }
                    if (name.equals(ResourceBundleUtil.getString("uConTimeNormalText"))) {
                        return 30;
                    }
                    if (name.equals(ResourceBundleUtil.getString("uConTimeSlowText"))) {
                        return 50;
                    }
                    if (name.equals(ResourceBundleUtil.getString("uConTimeVerySlowText"))) {
                        return 70;
                    }
                    String valuewithoutunits = new String();
                    // Drops all leading non-digit text, e.g. about 1.5 s becomes 1.5 s before the
                    // number is collected.
                    while (!name.isEmpty() && (name.charAt(0) < '0' || name.charAt(0) > '9')) {
                        name = name.substring(1);
                    }
                    // collect the leading number including a decimal point
                    int i = 0;
                    while (i < name.length()
                            && ((name.charAt(i) >= '0' && name.charAt(i) <= '9')
                            || (name.charAt(i) == '.'))) {
                        valuewithoutunits += name.charAt(i);
                        i++;
                    }
                    // Text with no digits, or with two dots such as 1.2.3, maps to 0 instead of
                    // reaching Double.valueOf.
                    if (!valuewithoutunits.matches("\\d+\\.?\\d*|\\.\\d+")) {
                        return 0;
                    }
                    int value;
                    // The ms test has to come first because ms also contains s. Worked: 250 ms
                    // gives 250 / 10 = 25, 1.5 s gives 1.5 × 100 = 150, and a bare 300 is read as
                    // milliseconds and gives 30.
                    if (name.contains("ms")) {
                        value = (Double.valueOf(valuewithoutunits).intValue()) / 10;
                    } else if (name.contains("s")) {
                        Double f = Double.valueOf(valuewithoutunits) * 100;
                        value = f.intValue();
                    } else {
                        value = (Double.valueOf(valuewithoutunits).intValue() / 10);
                    }
                    // Clamped to 0..255, e.g. 3 s gives 300 and is stored as 255.
                    if (value > 255) {
                        value = 255;
                    } else if (value < 0) {
                        value = 0;
                    }
                    return value;
                }
            });
            sensitychoice.getItems().addAll(5, 10, 30, 50, 70);
            // Only the newer scale is editable, since only its converter parses typed text.
            sensitychoice.setEditable(true);
        }
        // Sets the initial pane layout; the listener added below keeps it in sync afterwards.
        if (device.getBootLoader()) {
            setBootloaderActive();
        } else {
            setBootloaderInactive();
        }

        // switching the pane layout when the bootloader state changes
        device.bootLoaderProperty()
                .addListener(bootLoaderListener);
        // Apply stays disabled for as long as the device is in bootloader mode.
        applybutton.disableProperty().bind(device.bootLoaderProperty());
        // Shows the version without any v, e.g. v02.05 becomes 02.05.
        currentfirmware.setText(device.getVersion().replace("v", ""));

        // Must run before updateChannelStatus, because it replaces aon and bon with the ribbon
        // buttons that method labels.
        createRibbonTab();
        // Both channel statuses share one listener, since updateChannelStatus redraws both buttons
        // on every call.
        device.statusAProperty()
                .addListener(statusListener);
        device.statusBProperty()
                .addListener(statusListener);

        // The initial draws make the views show values before the first change event arrives.
        updateChannelStatus();
        device.currentAProperty()
                .addListener(currentListener);
        device.currentBProperty()
                .addListener(currentListener);
        device.voltageProperty()
                .addListener(voltageListener);
        device.temperatureProperty()
                .addListener(temperatureListener);
        updateCurrent();
        updateVoltage();
        updateTemperature();

        // setting pause value factory and bindings
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(3, 15);
        // Pause range is 3 to 15 seconds, shown with an s suffix.
        valueFactory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return value.toString() + " s";
            }

            @Override
            public Integer fromString(String string) {
                // Removing every s lets typed text like 5 s parse as 5; empty text gives 0.
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        });
        pausespinner.setValueFactory(valueFactory);

        // Settings are loaded after the converters are in place, so the initial values render
        // through them.
        sensitychoice.setValue(device.getTicks());
        pausespinner.getValueFactory().setValue(device.getOffTime());

        // cutting of unused grid if no current regulation
        if (device.getMaxCurrentBoolean()) {
            // When the flag is true, the whole max-current row is removed from the grid.
            GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(maxcurrentgroup));
        } else {
            // In this branch the flag is false, so both controls end up enabled and show the
            // device's stored limit.
            maxcurrentvalue.setDisable(device.getMaxCurrentBoolean());
            maxcurrentvalue.getValueFactory().setValue(device.getMaxCurrent());
            maxcurrent.setMax(MAX_CURRENT);
            maxcurrent.setDisable(device.getMaxCurrentBoolean());
            maxcurrent.setValue(device.getMaxCurrent());
        }
        // The auto checkbox shows the inverse of the start mode, and apply inverts it back, so an
        // unchanged checkbox sends the same mode.
        autocheckbox.setSelected(!device.getStartMode());
        railcomcheckbox.setSelected(device.getRailcom());

        // Reads every control at click time and sends them in one call; the pause and max-current
        // values come from their value factories, not the editor text.
        applybutton.setOnAction((event) -> {
            device.sendUConBoosterSettings(sensitychoice.getValue(), ((SpinnerValueFactory.IntegerSpinnerValueFactory) pausespinner.getValueFactory()).getValue(),
                    !autocheckbox.isSelected(), railcomcheckbox.isSelected(),
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) maxcurrentvalue.getValueFactory()).getValue(), -1);
        });

        // Runs on each JavaFX frame pulse, and only every MAX_DATA_POINTS-th pulse samples the
        // device, so the sampling rate follows the frame rate.
        animTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // Any error from a sample is printed and the timer keeps running, so later samples
                // still happen.
                try {
                    animationCounter++;
                    if (animationCounter >= MAX_DATA_POINTS) {
                        animationCounter = 0;
                        addCurrentData();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        animTimer.start();
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);
    }

    /**
     * Expects setObject to have run; it stops sampling and detaches the field listeners, while the
     * pane and slider listeners stay on this view's own controls.
     */
    public void close() {
        if (animTimer != null) {
            animTimer.stop();
        }
        device.bootLoaderProperty().removeListener(bootLoaderListener);
        device.statusAProperty().removeListener(statusListener);
        device.statusBProperty().removeListener(statusListener);
        device.currentAProperty().removeListener(currentListener);
        device.currentBProperty().removeListener(currentListener);
        device.voltageProperty().removeListener(voltageListener);
        device.temperatureProperty().removeListener(temperatureListener);
    }

    /**
     * Collapses the measurement panes and opens only the firmware pane; in the new design it does
     * nothing.
     */
    void setBootloaderActive() {
        if (!isOldDesign) {
            return;
        }
        this.statuspane.setExpanded(false);
        this.currentpane.setExpanded(false);
        this.voltagepane.setExpanded(false);
        this.temperaturepane.setExpanded(false);
        this.firmwarepane.setExpanded(true);
    }

    /**
     * Restores the normal layout, with the status pane open and the measurement and firmware panes
     * collapsed.
     */
    void setBootloaderInactive() {
        if (!isOldDesign) {
            return;
        }
        this.statuspane.setExpanded(true);
        this.currentpane.setExpanded(false);
        this.voltagepane.setExpanded(false);
        this.temperaturepane.setExpanded(false);
        this.firmwarepane.setExpanded(false);
    }

    /**
     * Unlike the other update methods, it runs in both designs. Codes 0, 1 and 2 pick a red, green
     * or yellow icon and a localized tooltip, while any other code keeps the previous icon and
     * shows the raw number.
     */
    private void updateChannelStatus() {
        this.aon.setText(ResourceBundleUtil.getString("uConChannelALabel"));
        String channelAStatus;
        switch (device.getStatusA()) {
            case 0:
                aon.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;
            case 1:
                aon.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;
            case 2:
                aon.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;
            default:
                channelAStatus = String.valueOf(device.getStatusA());
                break;
        }
        this.aon.setTooltip(new Tooltip(channelAStatus));
        // channel B
        this.bon.setText(ResourceBundleUtil.getString("uConChannelBLabel"));
        String channelBStatus;
        switch (device.getStatusB()) {
            case 0:
                bon.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;
            case 1:
                bon.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;
            case 2:
                bon.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;
            default:
                channelBStatus = String.valueOf(device.getStatusB());
                break;
        }
        this.bon.setTooltip(new Tooltip(channelBStatus));
    }

    /**
     * Labels get two decimals, e.g. 1.234 shows as 1.23 A; a collapsed pane puts both readings in
     * its title so they stay visible.
     */
    private void updateCurrent() {
        if (!isOldDesign) {
            return;
        }
        this.channela.setText(String.format("%2.2f A", device.getCurrentA()));
        this.channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        if (this.currentpane.isExpanded()) {
            this.currentpane.setText(ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"));
        } else {
            this.currentpane.setText(String.format("%s (%s %2.2f A, %s %2.2f A)",
                    ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"),
                    ResourceBundleUtil.getString("uConChannelAText"), device.getCurrentA(),
                    ResourceBundleUtil.getString("uConChannelBText"), device.getCurrentB()));
        }
    }

    private void updateVoltage() {
        if (!isOldDesign) {
            return;
        }
        this.voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if (this.voltagepane.isExpanded()) {
            this.voltagepane.setText(ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"));
        } else {
            this.voltagepane.setText(String.format("%s (%s %2.2f V)",
                    ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"),
                    ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
        }
    }

    private void updateTemperature() {
        if (!isOldDesign) {
            return;
        }
        // Readings below -50 °C hide the whole temperature pane, and it reappears as soon as a
        // higher reading arrives.
        if (device.getTemperature() < -50.0f) {
            temperaturepane.setVisible(false);
        } else {
            temperaturepane.setVisible(true);
        }
        // %3.0f rounds to whole degrees, e.g. 41.6 shows as 42 °C.
        this.temperature.setText(String.format("%3.0f °C", device.getTemperature()));
        if (this.temperaturepane.isExpanded()) {
            this.temperaturepane.setText(ResourceBundleUtil.getString("UConBoosterTempMeasurementText"));
        } else {
            this.temperaturepane.setText(String.format("%s (%s %3.0f °C)",
                    ResourceBundleUtil.getString("UConBoosterTempMeasurementText"),
                    ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
        }
    }

    /**
     * Called from animTimer. The new design keeps no history and only rewrites the sidebar button
     * texts.
     */
    private void addCurrentData() {
        // Worked for the x window: before 50 samples it stays at 0..50, and after the sample at x
        // 59 xSeriesData is 60, giving bounds 10..59, which holds exactly the 50 kept points.
        if (isOldDesign) {
            channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
            channelB.getData().add(new XYChart.Data(xSeriesData, device.getCurrentB()));
            channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
            // Only this last add advances xSeriesData, so all four series share the same x for one
            // sample.
            boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));

            // Trimming from the front keeps the newest MAX_DATA_POINTS samples; since one point is
            // added per call, at most one is removed.
            if (channelA.getData().size() > MAX_DATA_POINTS) {
                channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
            }
            if (channelB.getData().size() > MAX_DATA_POINTS) {
                channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
            }
            if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
                channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
            }
            if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
                boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
            }

            // currentchart
            ((NumberAxis) currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            // voltagechart
            ((NumberAxis) voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            // temperaturechart
            ((NumberAxis) temperaturechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) temperaturechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        } else {
            // Children at positions 1, 2 and 3 of the nav bar get current, voltage and
            // temperature, and every other child is skipped; those three have to be Buttons for
            // the casts to hold.
            int i = 0;
            for (Node p : device.getDashboardController().getSidebarControl().getNavBar().getChildren()) {
                switch (i) {
                    case 1:
                        ((Button) p).setText(
                                String.format("A: %2.2f A, B: %2.2f A",
                                        device.getCurrentA(),
                                        device.getCurrentB()));
                        break;
                    case 2:
                        ((Button) p).setText(
                                String.format("%s %2.2f V",
                                        ResourceBundleUtil.getString("uConVoltageText"),
                                        device.getVoltage()));
                        break;
                    case 3:
                        ((Button) p).setText(
                                String.format("%s %3.0f °C",
                                        ResourceBundleUtil.getString("uConTemperatureText"),
                                        device.getTemperature()));
                        break;
                }
                i++;
            }
        }
    }

    /**
     * Stacks a colored, centered caption above the given gauge.
     */
    private VBox getTopicBox(String TEXT, Color COLOR, Gauge GAUGE) {
        Label label = new Label(TEXT);
        label.setTextFill(COLOR);
        label.setAlignment(Pos.CENTER);

        VBox vBox = new VBox(label, GAUGE);
        vBox.setAlignment(Pos.CENTER);

        return vBox;
    }

    /**
     * Builds the ribbon group holding the two channel toggle buttons and hands it to the device
     * and the root controller; setObject later calls createMainRibbonTabs again, passing the
     * device as well.
     */
    private void createRibbonTab() {

        // Main Group
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());
        // JFXButton instances replace the placeholders, and updateChannelStatus sets their text,
        // icon and tooltip.
        aon = new JFXButton();
        aon.setWrapText(true);
        aon.setContentDisplay(ContentDisplay.TOP);
        // Clicking only asks the device to toggle; the button changes once the device reports a
        // new status through statusListener.
        aon.setOnAction((event) -> {
            device.toggleChannelA();
        });
        ribbonGroup.getNodes().add(aon);
        bon = new JFXButton();
        bon.setWrapText(true);
        bon.setContentDisplay(ContentDisplay.TOP);
        bon.setOnAction((event) -> {
            device.toggleChannelB();
        });
        ribbonGroup.getNodes().add(bon);

        device.setRibbonGroup(ribbonGroup);
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());
    }
}
