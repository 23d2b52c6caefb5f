/*
 * Shows a uCon booster's channel states, currents and voltage, and lets the user change its
 * settings. setObject wires everything up: it reads the root controller's interface mode, builds
 * the ribbon group holding the channel A/B toggle buttons, attaches listeners to the device's
 * status, current and voltage properties, loads the settings controls from the device, and starts
 * an animation timer that samples readings. In the old design, readings go to labels, titled-pane
 * headers and two scrolling area charts. In the new design, only the status buttons and two
 * dashboard navigation-bar buttons are updated. close stops the timer and detaches the property
 * listeners, and it relies on state that only setObject creates.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.UConBooster;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class for the uCon booster
 *
 */
public class UConBoosterController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(UConBoosterController.class);
    /**
     * Used twice: as the number of animation frames between samples, and as both the number of
     * points each chart series keeps and the width of the visible x window.
     */
    private static final int MAX_DATA_POINTS = 50;
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    @FXML
    private GridPane boosterstatus;
    @FXML
    private AreaChart currentchart;
    @FXML
    private AreaChart voltagechart;
    @FXML
    private Label channela;
    @FXML
    private Label channelb;
    @FXML
    private Label voltage;
    @FXML
    private JFXComboBox<Integer> sensitychoice;
    @FXML
    private Spinner pausespinner;
    @FXML
    private CheckBox autocheckbox;
    @FXML
    private JFXButton applybutton;
    @FXML
    private TitledPane statuspane;
    @FXML
    private TitledPane currentpane;
    @FXML
    private TitledPane voltagepane;

    private UConBooster device;
    /**
     * Frames counted since the last sample; reset to 0 each time it reaches MAX_DATA_POINTS.
     */
    private int animationCounter = 0;
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();
    private AnimationTimer animTimer;
    /**
     * Next x value for the charts; it is incremented once per sample, so it also equals the number
     * of samples taken so far.
     */
    private int xSeriesData = 0;
    /**
     * Kept in fields so close can pass the same instances to removeListener, since a fresh lambda
     * would not match. Channels A and B share statusListener and also share currentListener.
     */
    private final ChangeListener<Object> statusListener = (obs, oldStatus, newStatus) -> updateChannelStatus();
    private final ChangeListener<Object> currentListener = (obs, oldStatus, newStatus) -> updateCurrent();
    private final ChangeListener<Object> voltageListener = (obs, oldStatus, newStatus) -> updateVoltage();
    /**
     * Placeholders only; createRibbonTab replaces both with JFXButtons before any status is
     * written to them.
     */
    private Button aon = new Button();
    private Button bon = new Button();
    /**
     * True unless the root controller reports the new interface mode; set in setObject and checked
     * by updateCurrent, updateVoltage and addCurrentData.
     */
    private boolean isOldDesign = true;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Shows sensitivity values 10 to 50 as localized speed names, e.g. 30 gives the
        // uConTimeNormalText string; any other value is shown as "<n> s", and null as "[none]".
        sensitychoice.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                log.debug(String.format("converting object (%s)", object));
                if (object == null) {
                    return "[none]";
                }
                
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
                        return String.format("%d s", object);
                }
            }

            // Text is never parsed back into a value; calling this throws
            // UnsupportedOperationException.
            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });
    }

    public void setObject(UConBooster device) {
        this.device = device;
        // Computed first because the chart setup below and the update methods branch on it.
        isOldDesign = !device.getLoDiRektor().getRootController().isNewInterfaceModeProperty();

        if (isOldDesign) {
            // Refreshes on expand or collapse so the header switches between the plain title and
            // the title with the readings appended.
            currentpane.expandedProperty().addListener((obs,wasExpanded,isNowExpanded) -> {
                updateCurrent();
                });
            voltagepane.expandedProperty().addListener((obs,wasExpanded,isNowExpanded) -> {
                updateVoltage();
                });
            statuspane.expandedProperty().addListener((obs,wasExpanded,isNowExpanded) -> {
                updateChannelStatus();
                });

            channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
            channelB.setName(ResourceBundleUtil.getString("uConChannelBLabel"));
            channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));

            currentchart.getData().setAll(channelA, channelB);
            // The x range is fixed here and moved by addCurrentData, giving a scrolling window
            // instead of one that rescales with every point.
            currentchart.getXAxis().setAutoRanging(false);
            currentchart.getXAxis().setTickLabelsVisible(false);
            currentchart.getXAxis().setTickMarkVisible(false);
            currentchart.getYAxis().setAutoRanging(false);
            currentchart.setVerticalGridLinesVisible(false);
            currentchart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) currentchart.getYAxis()).setTickUnit(1.);

            voltagechart.getData().setAll(channelVoltage);
            voltagechart.getXAxis().setAutoRanging(false);
            voltagechart.getXAxis().setTickLabelsVisible(false);
            voltagechart.getXAxis().setTickMarkVisible(false);
            voltagechart.getYAxis().setAutoRanging(false);
            voltagechart.setVerticalGridLinesVisible(false);
            voltagechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) voltagechart.getYAxis()).setTickUnit(5.);
        }

        // Must run before updateChannelStatus: it replaces aon and bon, and any status written
        // earlier would land on the discarded placeholder buttons.
        createRibbonTab();
        device.statusAProperty().addListener(statusListener);
        device.statusBProperty().addListener(statusListener);
        // Each update runs once right after its listeners are attached, so the display shows the
        // device's values before the first change event.
        updateChannelStatus();
        device.currentAProperty().addListener(currentListener);
        device.currentBProperty().addListener(currentListener);
        device.voltageProperty().addListener(voltageListener);
        updateCurrent();
        updateVoltage();

        // Limits the pause to 3 to 15 seconds.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(3, 15);
        valueFactory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return value.toString() + " s";
            }

            @Override
            public Integer fromString(String string) {
                // Removes every "s" and then trims, so "7 s" parses as 7; empty text gives 0, and
                // other non-digit text makes Integer.valueOf throw NumberFormatException.
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        });
        pausespinner.setValueFactory(valueFactory);
        // The index is ticks / 10 - 1, e.g. 30 ticks selects index 2; the apply button reverses
        // this as (2 + 1) * 10 = 30.
        sensitychoice.getSelectionModel().select((device.getTicks() / 10) - 1);
        pausespinner.getValueFactory().setValue(device.getOffTime());
        // The checkbox shows the inverse of the device's start mode, and the apply button inverts
        // it back.
        autocheckbox.setSelected(!device.getStartMode());
        applybutton.setOnAction(event -> {
            // Settings reach the device only when the button is pressed; changing the controls
            // alone sends nothing.
            device.sendUConBoosterSettings((sensitychoice.getSelectionModel().getSelectedIndex() + 1) * 10,
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) pausespinner.getValueFactory()).getValue(),
                !autocheckbox.isSelected(), false, -1, -1);
        });

        animTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // handle runs once per frame, and only every MAX_DATA_POINTS-th frame takes a
                // sample, e.g. frames 50, 100 and 150.
                if (++animationCounter >= MAX_DATA_POINTS) {
                    animationCounter = 0;
                    addCurrentData();
                }
            }
        };
        animTimer.start();
        // Uses the ribbon group that createRibbonTab stored on the device above.
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);
    }

    /**
     * Uses animTimer and device, so it needs setObject to have run first.
     */
    public void close() {
        animTimer.stop();
        device.statusAProperty().removeListener(statusListener);
        device.statusBProperty().removeListener(statusListener);
        device.currentAProperty().removeListener(currentListener);
        device.currentBProperty().removeListener(currentListener);
        device.voltageProperty().removeListener(voltageListener);
    }

    private void updateChannelStatus() {
        aon.setText(ResourceBundleUtil.getString("uConChannelALabel"));
        String channelAStatus;
        // Status 0, 1 and 2 map to red, green and yellow icons with the off, on and shortcut
        // texts; any other value keeps the previous icon and shows the raw number as the tooltip.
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
        aon.setTooltip(new Tooltip(channelAStatus));

        bon.setText(ResourceBundleUtil.getString("uConChannelBLabel"));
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
        bon.setTooltip(new Tooltip(channelBStatus));
    }

    private void updateCurrent() {
        // In the new design the labels and panes are left alone; addCurrentData writes the
        // readings to the navigation bar instead.
        if (!isOldDesign) {
            return;
        }

        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        // A collapsed pane hides its labels, so the readings are appended to the header, e.g.
        // title (A-text 1.25 A, B-text 0.80 A).
        if (currentpane.isExpanded()) {
            currentpane.setText(ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"));
        } else {
            currentpane.setText(String.format("%s (%s %2.2f A, %s %2.2f A)", ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"),
                ResourceBundleUtil.getString("uConChannelAText"),
                device.getCurrentA(),
                ResourceBundleUtil.getString("uConChannelBText"),
                device.getCurrentB()));
        }
    }

    private void updateVoltage() {
        if (!isOldDesign) {
            return;
        }

        // Same pattern as updateCurrent, applied to the single voltage reading.
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if (voltagepane.isExpanded()) {
            voltagepane.setText(ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"));
        } else {
            voltagepane.setText(String.format("%s (%s %2.2f V)", ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"),
                ResourceBundleUtil.getString("uConVoltageText"),
                device.getVoltage()));
        }
    }

    /**
     * Each call takes one sample. In the old design it appends to the three series and keeps only
     * the last MAX_DATA_POINTS. The x axes show 0 to 50 until 50 samples exist, then xSeriesData -
     * 50 to xSeriesData - 1; e.g. after 60 samples, points 10 to 59 are kept and shown. In the new
     * design it writes the readings into the dashboard navigation bar.
     */
    private void addCurrentData() {
        if (isOldDesign) {
            channelA.getData().add(new XYChart.Data<Number,Number>(xSeriesData, device.getCurrentA()));
            channelB.getData().add(new XYChart.Data<Number,Number>(xSeriesData, device.getCurrentB()));
            // Only the last add post-increments, so all three points of one sample share the same
            // x.
            channelVoltage.getData().add(new XYChart.Data<Number,Number>(xSeriesData++, device.getVoltage()));

            // limit whole charts to given number of data points
            if (channelA.getData().size() > MAX_DATA_POINTS) {
                // remove(from, to) drops the oldest entries from the front until exactly
                // MAX_DATA_POINTS remain.
                channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
            }
            if (channelB.getData().size() > MAX_DATA_POINTS) {
                channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
            }
            if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
                channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
            }

            // update scrolling chart axis
            ((NumberAxis) currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
            ((NumberAxis) voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        } else {
            int i = 0;
            // Children are matched by position: index 1 gets both currents, index 2 gets the
            // voltage, and the rest are left alone. Each matched child is cast to Button.
            for (Node p : device.getDashboardController().getSidebarControl().getNavBar().getChildren()) {
                switch (i) {
                    case 1:
                        ((Button) p).setText(String.format("A: %2.2f A, B: %2.2f A", device.getCurrentA(), device.getCurrentB()));
                        break;
                    case 2:
                        ((Button) p).setText(String.format("%s %2.2f V", ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
                        break;
                    default:
                        break;
                }
                i++;
            }
        }
    }

    /**
     * Add ribbon group with the channel buttons
     */
    private void createRibbonTab() {
        // The group is titled with the device's display name and stored on the device, from where
        // setObject hands it to the root controller.
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        aon = new JFXButton();
        aon.setWrapText(true);
        // Puts the icon above the text; updateChannelStatus fills in both.
        aon.setContentDisplay(ContentDisplay.TOP);
        // The button does not change its own look; it changes only when statusA changes and
        // statusListener runs updateChannelStatus.
        aon.setOnAction(event -> device.toggleChannelA());
        ribbonGroup.getNodes().add(aon);

        bon = new JFXButton();
        bon.setWrapText(true);
        bon.setContentDisplay(ContentDisplay.TOP);
        bon.setOnAction(event -> device.toggleChannelB());
        ribbonGroup.getNodes().add(bon);

        device.setRibbonGroup(ribbonGroup);
    }
}
