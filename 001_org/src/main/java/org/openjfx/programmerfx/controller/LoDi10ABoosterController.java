/*
 * Drives the settings view and live readings of a booster device in a JavaFX window. The FXML
 * loader calls initialize, which links the max-current spinner and slider. setObject must then be
 * called with the device. It chooses between the older layout of panes and charts and the newer
 * dashboard layout, builds the ribbon button, attaches device property listeners and starts a
 * frame timer. The listeners refresh the status button and labels when the device reports changes,
 * while the timer samples current, voltage and temperature into the charts or the dashboard
 * buttons. close stops the timer and detaches the listeners, so it needs setObject to have run
 * first.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.animation.AnimationTimer;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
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
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDi10ABooster;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * Die Steuerung für den Booster. Enthält das Layout sowie die
 * Programmlogik.
 *
 *
 */
public class LoDi10ABoosterController implements Initializable {

    /** Maximaler Einstellwert für die Strombegrenzung. */
    private final static Integer MAX_CURRENT = 200;

    /** Faktor für die Berechung des Stromes. */
    private final static double MAX_CURRENT_FACTOR = 0.05;

    /** Maximale Anzahl von Punkten im Strom-Diagramm. */
    private static final int MAX_DATA_POINTS = 50;

    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");

    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    @FXML
    private GridPane gridpane;

    /**
     * setObject removes this group's grid row when the device's getMaxCurrentBoolean is true.
     */
    @FXML
    private HBox maxcurrentgroup;

    /**
     * The three charts are set up and fed only in the older layout, and each holds one series of
     * at most MAX_DATA_POINTS samples.
     */
    @FXML
    private AreaChart currentchart;

    @FXML
    private AreaChart voltagechart;

    @FXML
    private AreaChart temperaturechart;

    /**
     * These labels show the latest reading, and the update methods write them only in the older
     * layout.
     */
    @FXML
    private Label channela;

    @FXML
    private Label voltage;

    @FXML
    private Label temperature;

    /**
     * Pause in seconds, limited to 3..15 by its value factory and sent by the apply button.
     */
    @FXML
    private Spinner pausespinner;

    /**
     * Holds the raw max-current step from 0 to MAX_CURRENT and stays in step with the maxcurrent
     * slider; it displays amperes, but the raw step is what gets sent.
     */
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

    /**
     * A pane title carries the reading while the pane is collapsed, and each expand or collapse
     * rebuilds that title.
     */
    @FXML
    private TitledPane statuspane;

    @FXML
    private TitledPane currentpane;

    @FXML
    private TitledPane voltagepane;

    @FXML
    private TitledPane temperaturepane;

    @FXML
    private Label currentfirmware;

    /**
     * Starts a temperature calibration after confirmation; it is wired only in the older layout.
     */
    @FXML
    private JFXButton tempbutton;

    /** Das Gerät. */
    private LoDi10ABooster device;

    /** Ein Zäler für Zeichnen der Messwerte. */
    private int animationCounter = 0;

    /** Messwerte für die Diagramm-Linie für Kanal A. */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();

    /** Messwerte für die Diagramm-Linie für Kanal B. */
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();

    /** Messwerte für die Diagramm-Linie der Spannung. */
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();

    /** Messwerte für die Diagramm-Linie der Temperatur. */
    private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();

    /** Der Zeichentimer. */
    private AnimationTimer animTimer;

    /** Zähler für Messwerte. */
    private int xSeriesData = 0;
    /**
     * Kept as fields so close can remove these same listener instances; each one reruns its update
     * method and ignores the old and new values.
     */
    private final ChangeListener<Object> statusListener = (obs, oldStatus, newStatus) -> updateChannelStatus();
    private final ChangeListener<Object> currentListener = (obs, oldStatus, newStatus) -> updateCurrent();
    private final ChangeListener<Object> voltageListener = (obs, oldStatus, newStatus) -> updateVoltage();
    private final ChangeListener<Object> temperatureListener = (obs, oldStatus, newStatus) -> updateTemperature();

    /**
     * Placeholder until createRibbonTab replaces it with the JFXButton in the ribbon group; the
     * icon, tooltip and handler all end up on that replacement.
     */
    private Button aon = new Button();

    /**
     * Stays true until setObject reads the interface mode; the update methods and addCurrentData
     * branch on it.
     */
    private boolean isOldDesign = true;

    /**
     * Stellt die Steuerung der GUI dar und behandelt Benutzer-Ereignisse.
     *
     * @param url interner Pfad
     * @param rb Resource-Bundle für den Zugriff auf die Übersetzungen
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The spinner holds raw steps from 0 to MAX_CURRENT, and each step is MAX_CURRENT_FACTOR
        // amperes, so 200 means 10.00 A.
        final SpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, MAX_CURRENT);
        StringConverter<Integer> stringConverter = new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                // 0 means no limit and shows the localized text; any other step shows as amperes,
                // e.g. 40 becomes 40 * 0.05 = "2.00 A".
                return value == 0 ? ResourceBundleUtil.getString("SCUnlimited") :
                        String.format("%.2f A", value * MAX_CURRENT_FACTOR);
            }

            @Override
            public Integer fromString(String string) {
                // Strips the unit and parses the rest as an integer step count; an empty remainder
                // maps to 0, the unlimited setting.
                String valueWithoutUnits = string.replaceAll("A", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                }
                return Integer.valueOf(valueWithoutUnits);
            }
        };
        valueFactory.setConverter(stringConverter);

        // Erstellung TextFormater
        TextFormatter<Integer> formatter = new TextFormatter<>(valueFactory.getConverter(), valueFactory.getValue());
        maxcurrentvalue.setValueFactory(valueFactory);
        // Not editable, so the value changes only through the spinner arrows or the slider.
        maxcurrentvalue.setEditable(false);
        maxcurrentvalue.getEditor().setTextFormatter(formatter);

        // Bidirektionale Bindung
        valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());

        // Spinner and slider mirror each other: a spinner change moves the slider, and the slider
        // listener below writes back the integer part.
        maxcurrentvalue.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
            maxcurrent.setValue(Double.valueOf(newvalue.toString()));
        });

        // Truncates the slider's double, e.g. 40.7 sets the spinner to 40. The spinner then moves
        // the slider to 40.0, and the loop ends there because writing an unchanged value fires no
        // further change.
        maxcurrent.valueProperty().addListener((observable, oldvalue, newvalue) -> {
            ((IntegerSpinnerValueFactory)maxcurrentvalue.getValueFactory()).valueProperty().setValue(newvalue.intValue());
        });

        // Replaces the slider's indicator text with amperes, e.g. a value of 120 shows 6.00; the
        // binding recomputes whenever the slider value changes.
        maxcurrent.setValueFactory(new Callback<JFXSlider, StringBinding>() {
            @Override
            public StringBinding call(JFXSlider arg0) {
                return Bindings.createStringBinding(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return String.format("%.2f", maxcurrent.getValue() * MAX_CURRENT_FACTOR);
                    }
                }, maxcurrent.valueProperty());
            }
        });
    }

    /**
     * Initialisiert das Layout für den Booster.
     *
     * @param device Das Modul, für das die GUI gezeigt werden soll
     */
    public void setObject(LoDi10ABooster device) {
        this.device = device;
        
        // The root controller's new-interface mode selects the dashboard layout; otherwise the
        // older layout with panes and charts is built below.
        this.isOldDesign = !device.getLoDiRektor().getRootController().isNewInterfaceModeProperty();
        
        if (isOldDesign) {
            // Kanal-Texte abrufen
            channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
            channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));
            boosterTemperature.setName(ResourceBundleUtil.getString("uConTemperatureLabel"));

            // Strom
            currentchart.getData().setAll(channelA);
            // Both axes are set by hand, and addCurrentData moves the x bounds as samples arrive;
            // x tick labels and marks stay hidden.
            currentchart.getXAxis().setAutoRanging(false);
            currentchart.getXAxis().setTickLabelsVisible(false);
            currentchart.getXAxis().setTickMarkVisible(false);
            currentchart.getYAxis().setAutoRanging(false);
            currentchart.setVerticalGridLinesVisible(false);
            currentchart.setHorizontalGridLinesVisible(true);
            ((NumberAxis)currentchart.getYAxis()).setTickUnit(1.0f);

            // Spannung
            voltagechart.getData().setAll(channelVoltage);
            voltagechart.getXAxis().setAutoRanging(false);
            voltagechart.getXAxis().setTickLabelsVisible(false);
            voltagechart.getXAxis().setTickMarkVisible(false);
            voltagechart.getYAxis().setAutoRanging(false);
            voltagechart.setVerticalGridLinesVisible(false);
            voltagechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis)voltagechart.getYAxis()).setTickUnit(5.0f);

            // Temperatur
            temperaturechart.getData().setAll(boosterTemperature);
            temperaturechart.getXAxis().setAutoRanging(false);
            temperaturechart.getXAxis().setTickLabelsVisible(false);
            temperaturechart.getXAxis().setTickMarkVisible(false);
            temperaturechart.getYAxis().setAutoRanging(false);
            temperaturechart.setVerticalGridLinesVisible(false);
            temperaturechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis)temperaturechart.getYAxis()).setTickUnit(5.0f);

            // Panes Aufklappen
            currentpane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                // The collapsed and expanded titles differ, so each toggle rebuilds the title with
                // the current reading.
                updateCurrent();
            });

            voltagepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateVoltage();
            });

            temperaturepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateTemperature();
            });

            // Panes Aufklappen
            statuspane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
                updateChannelStatus();
            });

            // Deaktiviere Funktionen, falls sich das Gerät im Bootdodemodus befindet.
            statuspane.disableProperty().bind(device.bootLoaderProperty());
            currentpane.disableProperty().bind(device.bootLoaderProperty());
            voltagepane.disableProperty().bind(device.bootLoaderProperty());
            temperaturepane.disableProperty().bind(device.bootLoaderProperty());
        }
        
        // Unlike the panes, the apply button is bound in both layouts, so settings can't be sent
        // while the device is in bootloader mode.
        applybutton.disableProperty().bind(device.bootLoaderProperty());

        // Shows the version with every "v" removed, e.g. "v1.2" becomes "1.2".
        currentfirmware.setText(device.getVersion().replace("v", ""));

        // Must run before the status update and listener setup below, because it replaces aon with
        // the ribbon button those calls decorate.
        createRibbonTab();

        // Status is drawn now and again on each change. Each of the three measurement listeners
        // also gets one explicit refresh, so the display doesn't wait for the first change.
        device.statusAProperty().addListener(statusListener);
        updateChannelStatus();

        device.currentAProperty().addListener(currentListener);

        device.voltageProperty().addListener(voltageListener);

        device.temperatureProperty().addListener(temperatureListener);

        updateCurrent();
        updateVoltage();
        updateTemperature();

        // Gives the ribbon button the same toggle handler createRibbonTab already set; setOnAction
        // replaces the handler rather than adding one, so a click toggles channel A once.
        aon.setOnAction((ActionEvent t) -> {
            device.toggleChannelA();
        });

        // Pause range is 3..15 seconds; the converter shows e.g. 5 as "5 s" and parses by
        // stripping the unit.
        IntegerSpinnerValueFactory valueFactory = new IntegerSpinnerValueFactory(3, 15);
        valueFactory.setConverter(new StringConverter<>() {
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

        // When getMaxCurrentBoolean is true, the whole max-current row leaves the grid. In the
        // other branch it is false, so the setDisable calls enable both controls before the stored
        // limit is loaded.
        if (device.getMaxCurrentBoolean()) {
            GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(maxcurrentgroup));
        } else {
            maxcurrentvalue.setDisable(device.getMaxCurrentBoolean());
            maxcurrentvalue.getValueFactory().setValue(device.getMaxCurrent());
            maxcurrent.setMax((int) MAX_CURRENT);
            maxcurrent.setDisable(device.getMaxCurrentBoolean());
            maxcurrent.setValue(device.getMaxCurrent());
        }

        // The checkbox shows the inverse of the start mode, and the apply handler inverts it
        // again, so an untouched checkbox sends the mode back unchanged.
        autocheckbox.setSelected(!device.getStartMode());
            
        railcomcheckbox.setSelected(device.getRailcom());
        applybutton.setOnAction((evt) -> {
            // Sends the device's current tick value unchanged, along with the pause seconds, start
            // mode, railcom flag and the raw max-current step from 0 to 200 rather than amperes.
            device.sendUConBoosterSettings(
                    device.getTicks(),
                    ((IntegerSpinnerValueFactory)pausespinner.getValueFactory()).getValue(),
                    !autocheckbox.isSelected(),
                    railcomcheckbox.isSelected(),
                    ((IntegerSpinnerValueFactory)maxcurrentvalue.getValueFactory()).getValue(),
                    -1);
        });

        if(isOldDesign) {
            tempbutton.setOnAction((evt) -> {
                Optional<ButtonType> option = new MessageWindow().showConfirm(
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"), 
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogHeaderText"), 
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogText"));

                // The calibration request goes out only when the user confirms with OK.
                if (option.get() == ButtonType.OK) {
                    device.sendUConBoosterTempCalibrationRequest();
                }
            });
        }
        
        // Definiere den Animations-Timer
        animTimer = new AnimationTimer() {
            // handle runs once per rendered frame, and only every MAX_DATA_POINTS-th call samples
            // the device, e.g. at 60 frames per second about every 50/60 ≈ 0.83 s.
            @Override
            public void handle(long now) {
                try {
                    if (++animationCounter >= MAX_DATA_POINTS) {
                        animationCounter = 0;
                        addCurrentData();
                    }
                } catch (Throwable t) {
                    // Errors while sampling are caught and printed, so they don't leave handle and
                    // later frames keep sampling.
                    t.printStackTrace();
                }
            }
        };

        // Starte die automatische Darstellung der Messwerte.
        animTimer.start();

        // Füge das Gerät dem Ribbonmenü hinzu
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);
    }

    /**
     * Stops sampling and detaches the four device listeners added in setObject. The device field
     * must already be set, because it is dereferenced directly.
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
     * Aktualisiert die Status-Anzeige der Fahrstromschiene.
     */
    private void updateChannelStatus() {
        // The label is reset on each call, while the icon and tooltip follow the status code: 0
        // red off, 1 green on, 2 yellow shortcut.
        aon.setText(ResourceBundleUtil.getString("uConChannelALabel"));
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
                // Unknown codes keep the previous icon and show the raw number as the tooltip.
                channelAStatus = String.valueOf(device.getStatusA());
        }

        aon.setTooltip(new Tooltip(channelAStatus));
    }

    /**
     * Aktualisiert die Strom-Anzeige.
     */
    private void updateCurrent() {
        // In the new layout these labels and panes aren't maintained; the readings reach the
        // dashboard buttons through addCurrentData instead.
        if (!isOldDesign) {
            return;
        }
        
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        if (currentpane.isExpanded()) {
            currentpane.setText(ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"));
        } else {
            // A collapsed title includes the reading, e.g. a current of 1.5 appends "(<channel
            // text> 1.50 A)" after the measurement title.
            currentpane.setText(String.format("%s (%s %2.2f A)",
                    ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"),
                    ResourceBundleUtil.getString("uConChannelAText"),
                    device.getCurrentA()));
        }
    }

    /**
     * Aktualisiere die Spannungs-Anzeige.
     */
    private void updateVoltage() {
        if (!isOldDesign) {
            return;
        }
        
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if (voltagepane.isExpanded()) {
            voltagepane.setText(ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"));
        } else {
            voltagepane.setText(String.format("%s (%s %2.2f V)",
                    ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"),
                    ResourceBundleUtil.getString("uConVoltageText"),
                    device.getVoltage()));
        }
    }

    /**
     * Aktualisiere die Temperatur-Anzeige.
     */
    private void updateTemperature() {
        if (!isOldDesign) {
            return;
        }
            
        // Readings below -50 °C hide the pane, while exactly -50 still shows it; the label and
        // title are written in both cases.
        if (device.getTemperature() < -50f) {
            temperaturepane.setVisible(false);
        } else {
            temperaturepane.setVisible(true);
        }

        // %3.0f rounds to whole degrees and pads to three characters, e.g. 23.6 becomes " 24 °C".
        temperature.setText(String.format("%3.0f °C", device.getTemperature()));
        if (temperaturepane.isExpanded()) {
            temperaturepane.setText(ResourceBundleUtil.getString("UConBoosterTempMeasurementText"));
        } else {
            temperaturepane.setText(String.format("%s (%s %3.0f °C)",
                    ResourceBundleUtil.getString("UConBoosterTempMeasurementText"),
                    ResourceBundleUtil.getString("uConTemperatureText"),
                    device.getTemperature()));
        }
    }

    /**
     * Sammelt alle Daten für die Diagramme.
     */
    private void addCurrentData() {
        if(isOldDesign) {
            // All three series share one x value per sample, because xSeriesData advances only in
            // the third add.
            channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
            channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
            boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));

            // Oldest points are dropped so each series keeps at most MAX_DATA_POINTS samples,
            // which normally removes one point per call.
            if (channelA.getData().size() > MAX_DATA_POINTS) {
                channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
            }

            if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
                channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
            }

            // After this trim the x bounds form a sliding window. Until 50 samples the axis spans
            // 0..50, and afterwards xSeriesData-50..xSeriesData-1; e.g. after 60 samples the kept
            // points x=10..59 exactly fill bounds 10..59.
            if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
                boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
            }
                        
            ((NumberAxis) currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0.0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            ((NumberAxis) voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0.0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);

            ((NumberAxis) temperaturechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0.0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) temperaturechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        } else {
            // In the new layout, the dashboard nav bar children at positions 1, 2 and 3 get the
            // current, voltage and temperature text, and all other positions are left alone. Those
            // three must be Buttons, or the cast throws and the timer's catch prints the error.
            int i = 0; 
            for(Node p : device.getDashboardController().getSidebarControl().getNavBar().getChildren()) {
                switch(i) {
                    case 1:
                        ((Button)p).setText(String.format("%s %2.2f A", ResourceBundleUtil.getString("uConChannelAText"), device.getCurrentA()));
                        break;
                    case 2:
                        ((Button)p).setText(String.format("%s %2.2f V", ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
                        break;
                    case 3:
                        ((Button)p).setText(String.format("%s %3.0f °C", ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
                        break;
                    default:
                        break;
                }
                i++;
            }
        }
    }

    /**
     * Füge ein Modul zum Ribbonmenü hinzu.
     */
    private void createRibbonTab() {
        // Builds one ribbon group per device, titled with its display name and holding only the
        // channel-A button.
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        // Replaces the placeholder button; updateChannelStatus fills in its text, icon and tooltip
        // later.
        aon = new JFXButton();
        aon.setWrapText(true);
        aon.setContentDisplay(ContentDisplay.TOP);

        aon.setOnAction((ActionEvent t) -> {
            device.toggleChannelA();
        });
        ribbonGroup.getNodes().add(aon);

        // Stored on the device first, because the root controller is handed the group read back
        // from the device.
        device.setRibbonGroup(ribbonGroup);

        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());
    }

}
