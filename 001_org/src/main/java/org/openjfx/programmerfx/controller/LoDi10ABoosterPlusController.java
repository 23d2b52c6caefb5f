/*
 * Controls the settings and live-monitoring panel for a LoDi10ABoosterPlus device. initialize
 * wires the max-current spinner and slider to each other when the view loads; setObject must
 * follow with the device, and it fills the controls from the device, picks the chart layout or the
 * sidebar layout, adds the channel-A ribbon button and starts a frame timer. The timer appends
 * samples to the charts, or writes them onto sidebar buttons, while property listeners refresh
 * labels and pane titles as the device reports changes. close stops the timer and detaches those
 * listeners.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.animation.AnimationTimer;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDi10ABoosterPlus;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDi10ABoosterPlusController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LoDi10ABoosterPlusController.class);

    /**
     * Highest raw max-current step; the spinner range, the slider maximum and the ampere
     * conversions all count in these raw steps.
     */
    private final static Integer MAX_CURRENT = 255;

    /**
     * Multiplier from a raw step to amperes, so raw 255 shows as 255 × 0.05882353 ≈ "15.00 A" and
     * raw 10 as "0.59 A".
     */
    private final static double MAX_CURRENT_FACTOR = 0.05882353;

    // display max. 50data points on the X-Axes
    private final static int MAX_DATA_POINTS = 50;
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    @FXML
    private GridPane gridpane;

    @FXML
    private GridPane boosterstatus;

    @FXML
    private HBox maxcurrentgroup;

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
    private Label amplimitlabel;

    @FXML
    private JFXComboBox<Integer> amplimitchoice;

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
    private JFXButton downloadbutton;

    @FXML
    private Label firmwaretext;

    @FXML
    private JFXComboBox<String> firmwarelist;

    @FXML
    private JFXButton tempbutton;

    /**
     * Set only by setObject; every update method and close dereference it, so none may run before
     * setObject.
     */
    private LoDi10ABoosterPlus device;

    /**
     * Counts timer frames between chart samples and is reset to 0 after each sample.
     */
    private int animationCounter = 0;

    /**
     * These four series keep their points across samples and are trimmed to MAX_DATA_POINTS by
     * addCurrentData.
     */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();

    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();

    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();

    private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();

    private AnimationTimer animTimer;

    /**
     * Shared x position for all three series; it advances once per sample, so a current, voltage
     * and temperature point taken together share one x value.
     */
    private int xSeriesData = 0;
    /**
     * Held in fields so close can remove the very instances that setObject added to the device
     * properties.
     */
    private final ChangeListener<Object> statusListener = (obs, oldStatus, newStatus) -> updateChannelStatus();
    private final ChangeListener<Object> currentListener = (obs, oldStatus, newStatus) -> updateCurrent();
    private final ChangeListener<Object> voltageListener = (obs, oldStatus, newStatus) -> updateVoltage();
    private final ChangeListener<Object> temperatureListener = (obs, oldStatus, newStatus) -> updateTemperature();

    /**
     * Placeholder until createRibbonTab replaces it with the ribbon button; updateChannelStatus
     * styles whichever instance is held here.
     */
    private Button aon = new Button();
    /**
     * Stays true until setObject reads the root controller's interface mode, and decides whether
     * samples go to charts or to the sidebar buttons.
     */
    private boolean isOldDesign = true;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The spinner holds raw steps 0..MAX_CURRENT, and the converter below turns them into
        // ampere text for display.
        SpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, MAX_CURRENT);

        StringConverter stringConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                // Raw 0 means no limit and shows the localized no-limit text instead of "0.00 A".
                return value == 0 ? ResourceBundleUtil.getString("SCUnlimited")
                        : String.format("%.2f A", value * MAX_CURRENT_FACTOR);
            }

            @Override
            public Integer fromString(String string) {
                // Strips the unit and converts the amperes back to a raw step. Empty text or the
                // no-limit text yields 0, which displays as the no-limit text.
                if (string.trim().equals(ResourceBundleUtil.getString("SCUnlimited"))) {
                    return 0;
                }
                String valueWithoutUnits = string.replaceAll("A", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                }
                Number amperes = NumberFormat.getInstance().parse(valueWithoutUnits, new ParsePosition(0));
                // Rounds to the nearest raw step, so "1.00 A" gives 1.00 / 0.05882353 ≈ 17.
                return (int) Math.round(amperes.doubleValue() / MAX_CURRENT_FACTOR);
            }
        };

        valueFactory.setConverter(stringConverter);
        // The editor's formatter shares the spinner's converter and starts at the same value, so
        // typed text and displayed text use one format.
        TextFormatter formatter = new TextFormatter<>(valueFactory.getConverter(), valueFactory.getValue());

        maxcurrentvalue.setValueFactory(valueFactory);
        // The editor takes no typing, so values change only through the arrows or the slider.
        maxcurrentvalue.setEditable(false);
        maxcurrentvalue.getEditor().setTextFormatter(formatter);
        // The bidirectional binding keeps the formatter's value and the spinner value equal in
        // both directions.
        valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());

        // Spinner and slider mirror each other; the loop stops because writing an equal value back
        // fires no further change.
        maxcurrentvalue.getValueFactory().valueProperty()
                .addListener((observable, oldvalue, newvalue) -> maxcurrent.setValue(Double.valueOf(newvalue.toString())));

        // The slider moves in doubles, and intValue truncates them to whole raw steps for the
        // spinner.
        maxcurrent.valueProperty()
                .addListener((observable, oldvalue, newvalue) -> ((SpinnerValueFactory.IntegerSpinnerValueFactory) maxcurrentvalue.getValueFactory())
                .valueProperty().setValue(newvalue.intValue()));

        // Makes the slider's value indicator show amperes to two decimals instead of the raw step.
        maxcurrent.setValueFactory(new Callback<JFXSlider, StringBinding>() {

            @Override
            public StringBinding call(JFXSlider slider) {
                return Bindings.createStringBinding(new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        return String.format("%.2f", maxcurrent.getValue() * MAX_CURRENT_FACTOR);
                    }
                }, maxcurrent.valueProperty());
            }

        });
    }

    public void setObject(LoDi10ABoosterPlus device) {
        this.device = device;
        // A root controller not in new-interface mode selects the old design, with charts and
        // titled panes.
        isOldDesign = !device.getLoDiRektor().getRootController().isNewInterfaceModeProperty();
        if (isOldDesign) {
            channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
            channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));
            boosterTemperature.setName(ResourceBundleUtil.getString("uConTemperatureLabel"));
            currentchart.getData().setAll(channelA);
            // Each chart gets a fixed x range, which addCurrentData moves by itself, and hidden x
            // ticks; y auto-ranging is also turned off here.
            currentchart.getXAxis().setAutoRanging(false);
            currentchart.getXAxis().setTickLabelsVisible(false);
            currentchart.getXAxis().setTickMarkVisible(false);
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

            amplimitchoice.setConverter(new StringConverter<Integer>() {

                @Override
                public String toString(Integer object) {
                    log.debug(String.format("Converting object (%s) ...", object));
                    if (object == null) {
                        return "[none]";
                    }
                    switch (object) {
                        case 10:
                            return ResourceBundleUtil.getString("uConBoosterAmpNoLimitText");
                        case 20:
                            return ResourceBundleUtil.getString("uConBoosterAmpLimit20Text");
                        case 30:
                            return ResourceBundleUtil.getString("uConBoosterAmpLimit30Text");
                        case 40:
                            return ResourceBundleUtil.getString("uConBoosterAmpLimit40Text");
                        default:
                            return object.toString();
                    }
                }

                @Override
                public Integer fromString(String string) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });

            // Collapsing or expanding a pane re-runs its update, so a collapsed pane's title
            // carries the current reading.
            currentpane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateCurrent();
            });

            voltagepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateVoltage();
            });

            temperaturepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateTemperature();
            });

            statuspane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateChannelStatus();
            });

            // While the device is in bootloader mode the measurement panes are disabled.
            statuspane.disableProperty().bind(device.bootLoaderProperty());
            currentpane.disableProperty().bind(device.bootLoaderProperty());
            voltagepane.disableProperty().bind(device.bootLoaderProperty());
            temperaturepane.disableProperty().bind(device.bootLoaderProperty());

            // The old design hides the amp-limit selector, but its selection is still set below
            // and still read by the apply button.
            amplimitchoice.setVisible(false);
            amplimitlabel.setVisible(false);

            tempbutton.setOnAction(event -> {
                Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogHeaderText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogText"));
                // Only an OK confirmation sends the temperature calibration request.
                if (option.get() == ButtonType.OK) {
                    device.sendUConBoosterTempCalibrationRequest();
                }
            });
        }

        // Maps ticks to a list index, so ticks 30 selects index 2; the apply button turns that
        // back into (2 + 1) × 10 = 30.
        amplimitchoice.getSelectionModel().select((device.getTicks() / 10) - 1);
        applybutton.disableProperty().bind(device.bootLoaderProperty());
        // Shows the firmware version without its "v" characters.
        currentfirmware.setText(device.getVersion().replace("v", ""));
        // Must run before updateChannelStatus, because it creates the ribbon button that the
        // status update sets an icon and tooltip on.
        createRibbonTab();

        device.statusAProperty().addListener(statusListener);

        // Each update also runs once right after its listener is registered, so the labels show
        // the present values before any change arrives.
        updateChannelStatus();

        device.currentAProperty().addListener(currentListener);

        device.voltageProperty().addListener(voltageListener);

        device.temperatureProperty().addListener(temperatureListener);

        updateCurrent();
        updateVoltage();
        updateTemperature();

        // The pause spinner allows 3 to 15, shown with an " s" suffix.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(3, 15);

        valueFactory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return value.toString() + " s";
            }

            @Override
            public Integer fromString(String string) {
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                }
                return Integer.valueOf(valueWithoutUnits);
            }
        });

        pausespinner.setValueFactory(valueFactory);
        pausespinner.getValueFactory().setValue(device.getOffTime());

        // When the device reports a max-current flag, the whole max-current row is removed from
        // the grid; otherwise spinner and slider load the device's raw value.
        if (device.getMaxCurrentBoolean()) {
            GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(maxcurrentgroup));
        } else {
            maxcurrentvalue.setDisable(device.getMaxCurrentBoolean());
            maxcurrentvalue.getValueFactory().setValue(device.getMaxCurrent());

            maxcurrent.setMax(MAX_CURRENT);
            maxcurrent.setDisable(device.getMaxCurrentBoolean());
            maxcurrent.setValue(device.getMaxCurrent());
        }

        // The checkbox shows the inverse of the device start mode, and the apply button inverts it
        // again, so both places must stay in step.
        autocheckbox.setSelected(!device.getStartMode());
        railcomcheckbox.setSelected(device.getRailcom());

        applybutton.setOnAction(event -> {
            // Sends the amp limit, pause seconds, start mode, RailCom flag and raw max current
            // together.
            device.sendUConBoosterSettings((amplimitchoice.getSelectionModel().getSelectedIndex() + 1) * 10,
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) pausespinner.getValueFactory()).getValue(),
                    autocheckbox.isSelected() ? false : true, railcomcheckbox.isSelected(),
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) maxcurrentvalue.getValueFactory()).getValue(),
                    -1);
        });

        // Animation
        animTimer = new AnimationTimer() {
            // Called once per rendered frame on the FX thread; a sample is taken every 50th frame.
            @Override
            public void handle(long now) {
                try {
                    ++animationCounter;
                    // update Chart area
                    if (animationCounter >= 50) {
                        animationCounter = 0;
                        addCurrentData();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        animTimer.start();

        // Registers the device's ribbon group with the main ribbon, this time passing the device
        // as well.
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);
    }

    /**
     * Undoes setObject's side effects: stops sampling and detaches the listeners so device updates
     * no longer reach this controller.
     */
    public void close() {
        if (animTimer != null) {
            animTimer.stop();
        }
        device.statusAProperty().removeListener(statusListener);
        device.currentAProperty().removeListener(currentListener);
        device.voltageProperty().removeListener(voltageListener);
        device.temperatureProperty().removeListener(temperatureListener);
    }

    /**
     * Shows only the firmware pane, collapsing every measurement pane, for use while the
     * bootloader is active.
     */
    void setBootloaderActive() {
        statuspane.setExpanded(false);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(true);
    }

    /**
     * Restores the normal layout with only the status pane open.
     */
    void setBootloaderInactive() {
        statuspane.setExpanded(true);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(false);
    }

    /**
     * Sets the ribbon button's icon and tooltip from status A: 0 off (red), 1 on (green), 2 short
     * circuit (yellow).
     */
    private void updateChannelStatus() {
        aon.setText(ResourceBundleUtil.getString("uConChannelALabel"));

        String channelAStatus = null;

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
                // An unknown status shows its number as the tooltip and keeps the previous icon.
                channelAStatus = String.valueOf(device.getStatusA());
                break;

        }

        aon.setTooltip(new Tooltip(channelAStatus));
    }

    /**
     * Runs only in the old design; the new design shows readings through the sidebar buttons in
     * addCurrentData instead.
     */
    private void updateCurrent() {
        if (!isOldDesign) {
            return;
        }
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        if (currentpane.isExpanded()) {
            currentpane.setText(ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"));
        } else {
            currentpane.setText(String.format("%s (%s %2.2f A)", ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"), ResourceBundleUtil.getString("uConChannelAText"), device.getCurrentA()));
        }
    }

    private void updateVoltage() {
        if (!isOldDesign) {
            return;
        }
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if (voltagepane.isExpanded()) {
            voltagepane.setText(ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"));
        } else {
            voltagepane.setText(String.format("%s (%s %2.2f V)", ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"), ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
        }
    }

    private void updateTemperature() {
        if (!isOldDesign) {
            return;
        }
        // Readings below -50 hide the temperature pane, and it reappears once a reading is -50 or
        // higher.
        if (device.getTemperature() < -50) {
            temperaturepane.setVisible(false);
        } else {
            temperaturepane.setVisible(true);
        }

        temperature.setText(String.format("%3.0f \u00b0C", device.getTemperature()));
        if (temperaturepane.isExpanded()) {
            temperaturepane.setText(ResourceBundleUtil.getString("UConBoosterTempMeasurementText"));
        } else {
            temperaturepane.setText(String.format("%s (%s %3.0f \u00b0C)", ResourceBundleUtil.getString("UConBoosterTempMeasurementText"), ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
        }
    }

    /**
     * In the old design it adds one point per series and slides the x range; in the new design it
     * writes the readings onto sidebar buttons.
     */
    private void addCurrentData() {
        if (isOldDesign) {
            channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
            channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
            boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));

            // Keeps only the newest MAX_DATA_POINTS points per series, dropping the oldest from
            // the front.
            if (channelA.getData().size() > MAX_DATA_POINTS) {
                channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
            }

            if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
                channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
            }

            if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
                boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
            }

            // Update chart x axes
            ((NumberAxis) currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            ((NumberAxis) voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            ((NumberAxis) temperaturechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) temperaturechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        } else {
            // update new design
            int i = 0;
            // Sidebar children by position: child 1 gets current, 2 voltage and 3 temperature, and
            // the others keep their text; each of those three children is cast to Button.
            for (Node p : device.getDashboardController().getSidebarControl().getNavBar().getChildren()) {
                switch (i) {
                    case 1:
                        ((Button) p).setText(String.format("%s %2.2f A", ResourceBundleUtil.getString("uConChannelAText"), device.getCurrentA()));
                        break;
                    case 2:
                        ((Button) p).setText(String.format("%s %2.2f V", ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
                        break;
                    case 3:
                        ((Button) p).setText(String.format("%s %3.0f \u00b0C", ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
                        break;
                }
                i++;
            }
        }
    }

    /**
     * Builds a ribbon group titled with the device name, holding one button that toggles channel
     * A, and stores it on the device.
     */
    private void createRibbonTab() {
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        // Channel A
        aon = new JFXButton();
        aon.setWrapText(true);
        aon.setContentDisplay(ContentDisplay.TOP);
        aon.setOnAction(event -> {
            device.toggleChannelA();
        });

        ribbonGroup.getNodes().add(aon);

        device.setRibbonGroup(ribbonGroup);
        // only add these tabs
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());
    }
}
