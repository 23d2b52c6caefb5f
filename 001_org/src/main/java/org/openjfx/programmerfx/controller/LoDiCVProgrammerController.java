/*
 * Builds and drives the JavaFX panel for one LoDi CV programmer device. After FXML calls
 * initialize, which links the max-current spinner and slider, setObject must be called once with
 * the device. That call wires the scan, apply and channel buttons, the converters and the protocol
 * menu, and it adds listeners so device status, current, voltage and temperature appear in labels,
 * panes and charts in the old design, or in the dashboard sidebar in the new one. A scan sets
 * scanIsRunning true and polls it on a daemon thread. When the flag drops to false, the matching
 * scan items are completed and their task messages are filled in. close removes the device
 * listeners and stops the timer and the scan task.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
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
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.models.scanModel;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The boolean isOldDesign picks between two ways of showing the readings: FXML panes and area
 * charts, or sidebar buttons of the device dashboard. Every update method checks it first.
 */
public class LoDiCVProgrammerController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(LoDiCVProgrammerController.class);

	/**
	 * Each chart series is trimmed to this many points, and the x-axis window is this many units
	 * wide.
	 */
	private static final int MAX_DATA_POINTS = 50;
	/**
	 * Upper bound of the max-current spinner and slider, counted in steps. 20 steps times
	 * MAX_CURRENT_FACTOR gives 1.00 A.
	 */
	private static final Integer MAX_CURRENT = 20;
    /**
     * Amperes per step. A step value of 12 is shown as 0.60 A.
     */
    private static final double MAX_CURRENT_FACTOR = 0.05;
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    @FXML
	private GridPane gridpane;
	@FXML
	private HBox maxcurrentgroup;
	@FXML
	private AreaChart currentchart;
	@FXML
	private AreaChart voltagechart;
	@FXML
	private AreaChart temperaturechart;
	@FXML
	private Label channelatext;
	@FXML
	private Label channela;
	@FXML
	private Label voltage;
	@FXML
	private Label temperature;
	/**
	 * Holds raw tick counts, where one tick is shown as 10 ms, so 30 appears as the normal preset
	 * and 20 as "200 ms".
	 */
	@FXML
	private JFXComboBox<Integer> sensitychoice;
	/**
	 * Holds tenths of a volt, so 120 is shown as "12 V".
	 */
	@FXML
	private JFXComboBox<Integer> voltagechoice;
	/**
	 * Pause time in whole seconds, limited to 3..15 by the value factory created in setObject.
	 */
	@FXML
	private Spinner pausespinner;
	/**
	 * Max current in steps, where 0 means unlimited. It stays in sync with the maxcurrent slider
	 * in both directions.
	 */
	@FXML
	private Spinner maxcurrentvalue;
	@FXML
	private JFXSlider maxcurrent;
	/**
	 * progdcccheckbox and progmfxcheckbox act as a pair: the listeners in setObject keep exactly
	 * one of them selected.
	 */
	@FXML
	private CheckBox progdcccheckbox;
	@FXML
	private CheckBox progmfxcheckbox;
	@FXML
	private TitledPane statuspane;
	@FXML
	private TitledPane currentpane;
	@FXML
	private TitledPane voltagepane;
	@FXML
	private TitledPane temperaturepane;
	/**
	 * The scan pane opens and closes opposite to the current, voltage and temperature panes, and
	 * the ribbon scan button toggles it.
	 */
	@FXML
	private TitledPane scanpane;
	@FXML
	private TitledPane firmwarepane;
	@FXML
	private Label currentfirmware;
	@FXML
	private HBox hbox;
	@FXML
	private VBox vbox;
	@FXML
	private JFXButton applybutton;
	@FXML
	private JFXButton scanbutton; // scan topbutton
	@FXML
	private JFXButton tempbutton;
	/**
	 * Long-address choice for a scan. While it is hidden, the scan uses true in its place.
	 */
	@FXML
	private ToggleButton longaddr;


	/**
	 * Set by setObject. Every method except initialize uses it, so none of them may run before
	 * setObject.
	 */
	private LoDiCVProgrammer device;
	private RootLayoutController root;

	/**
	 * Counts animation frames. Every 50th frame takes one sample and resets the count to 0.
	 */
	private int animationCounter = 0;
	/**
	 * Packs the firmware version as major in the high byte and minor in the low byte, so "v01.23"
	 * becomes 0x0117. It stays 0 when the version string doesn't start with "v".
	 */
	private int versionNumber;

	private JFXButton ribbonGroupButton;
	/**
	 * Charted current samples. When channel B is on, one sample adds two points at the same x
	 * here.
	 */
	private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
	private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();
	private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();

	private AnimationTimer animTimer;
	/**
	 * Shared x coordinate of the three series. It goes up once per sample, after the temperature
	 * point is added.
	 */
	private int xSeriesData = 0;
	/**
	 * Kept in a field so that close can remove the same listener instance that setObject added.
	 */
	private final ChangeListener<Boolean> bootLoaderListener = (o, ov, nv) -> {
		if (nv) {
			setBootloaderActive();
		} else {
			setBootloaderInactive();
		}
	};
	/**
	 * One listener instance serves both statusA and statusB, and close removes it from both.
	 */
	private final ChangeListener<Object> statusListener = (obs, oldStatus, newStatus) -> updateChannelStatus();
	private final ChangeListener<Object> currentListener = (obs, oldStatus, newStatus) -> updateCurrent();
	private final ChangeListener<Object> voltageListener = (obs, oldStatus, newStatus) -> updateVoltage();
	private final ChangeListener<Object> temperatureListener = (obs, oldStatus, newStatus) -> updateTemperature();

	/**
	 * Created by createRibbonTab. updateChannelStatus checks it for null because the status may be
	 * updated before the ribbon exists.
	 */
	private JFXButton boosterButton;
	private JFXButton progButton;

	/**
	 * Set true by startScanButtonTask and set false by callers through setScanIsRunning. The
	 * falling edge triggers completion of the scan items.
	 */
	private BooleanProperty scanIsRunning = new SimpleBooleanProperty(false);
    /**
     * Only the most recent scan task is kept, so close cancels just that one.
     */
    private Task task = null;
    /**
     * The ribbon group last published to the root controller.
     */
    private RibbonGroup currentRibbonGroup = null;

    /**
     * Protocol selection menu, filled with check items and added to hbox by setObject. Its text
     * lists the checked protocols.
     */
    private MenuButton protocolconfig = new MenuButton();
    /**
     * Texts of the checked protocol items in the order they were checked. They are joined into the
     * menu button text.
     */
    private ListView<String> selectedItems = new ListView<>();

    /**
     * Bit mask of enabled protocols, rebuilt from zero on every apply press.
     */
    private int activeProts = 0;
    /**
     * Bit mask of protocol options (0x2 for DCC-A, 0x10 for scan), rebuilt from zero on every
     * apply press.
     */
    private int protOptions = 0;
    /**
     * Stays null until setObject builds the menu items. The apply handler iterates it.
     */
    private List<CheckMenuItem> items = null;

    /**
     * These four checkboxes are created in setObject. createOptionList decides which of them sit
     * in vbox.
     */
    private CheckBox scancheckbox;
    private CheckBox autocheckbox;
    private CheckBox railcomcheckbox;
    private CheckBox dccacheckbox;

    /**
     * Starts as true and is replaced in setObject by the inverse of the root controller's
     * new-interface flag.
     */
    private boolean isOldDesign = true;

    /**
     * Runs when FXML loads, before the device is known. It sets up only the max-current controls,
     * which need no device.
     */
    @Override
	public void initialize(URL url, ResourceBundle rb) {

        // Steps from 0 (unlimited) to MAX_CURRENT.
        SpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0, MAX_CURRENT);

        // toString shows 0 as the unlimited text and any other step as amperes, so 4 becomes "0.20
        // A". fromString strips every "A", trims, and parses the rest as an integer step, with
        // empty text giving 0.
        StringConverter<Integer> stringConverter = new StringConverter<Integer>() {

            @Override
            public String toString(Integer value) {
                return value == 0 ? ResourceBundleUtil.getString("SCUnlimited") : String.format("%.2f A", value*MAX_CURRENT_FACTOR);
            }
            @Override
            public Integer fromString(String string) {
                String valueWithoutUnits = string.replaceAll("A", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        };

        valueFactory.setConverter(stringConverter);
        // The formatter shares the factory's converter and starting value. The bidirectional
        // binding below keeps its value and the factory's value the same.
        TextFormatter formatter = new TextFormatter<>(valueFactory.getConverter(),valueFactory.getValue());
        maxcurrentvalue.setValueFactory(valueFactory);
        // The editor text can't be typed in, so the value changes only through the spinner arrows
        // or the slider.
        maxcurrentvalue.setEditable(false);
        maxcurrentvalue.getEditor().setTextFormatter(formatter);
        valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
        // The spinner pushes its step to the slider, and the slider pushes its value back
        // truncated to an int. This stops because setting an equal value fires no change: slider
        // 7.6 gives spinner 7, the slider is set to 7.0, and the spinner stays at 7.
        maxcurrentvalue.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) ->
            maxcurrent.setValue(Double.valueOf(newvalue.toString())));
        maxcurrent.valueProperty().addListener((observable, oldvalue, newvalue) ->
                ((SpinnerValueFactory.IntegerSpinnerValueFactory)maxcurrentvalue.getValueFactory()).valueProperty().setValue(newvalue.intValue()));

        // value factory.
        maxcurrent.setValueFactory(new Callback<JFXSlider, StringBinding>() {
            @Override
            public StringBinding call(JFXSlider slider) {
                // The slider's indicator text is rebuilt on each slider value change and shows
                // amperes, so 10 becomes "0.50".
                return Bindings.createStringBinding(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return String.format("%.2f",maxcurrent.getValue() * MAX_CURRENT_FACTOR);
                    }
                }, maxcurrent.valueProperty());
            }
        });
	}

	/**
	 * Binds this controller to the device, and must run after initialize because it uses the
	 * injected fields. Design-specific wiring comes first, then the version, converters and
	 * bootloader state. Next come the ribbon, device listeners, settings, animation timer and the
	 * protocol menu, with the main ribbon tabs created last.
	 */
	public void setObject(LoDiCVProgrammer device) {
		this.device = device;

		root = device.getLoDiRektor().getRootController();
		// All chart, pane and label work below and in the update methods happens only when this is
		// true.
		isOldDesign = !device.getLoDiRektor().getRootController().isNewInterfaceModeProperty();

		if(isOldDesign) {
            channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
            channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));
            boosterTemperature.setName(ResourceBundleUtil.getString("uConTemperatureLabel"));

            // setAll leaves each chart with exactly one series.
            currentchart.getData().setAll(channelA);
            // The x-axis is set by hand so that addCurrentData can slide a window of
            // MAX_DATA_POINTS across it.
            currentchart.getXAxis().setAutoRanging(false);
            currentchart.getXAxis().setTickLabelsVisible(false);
            currentchart.getXAxis().setTickMarkVisible(false);
            currentchart.getYAxis().setAutoRanging(false);
            currentchart.setVerticalGridLinesVisible(false);
            currentchart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) currentchart.getYAxis()).setTickUnit(1);
            voltagechart.getData().setAll(channelVoltage);
            voltagechart.getXAxis().setAutoRanging(false);
            voltagechart.getXAxis().setTickLabelsVisible(false);
            voltagechart.getXAxis().setTickMarkVisible(false);
            voltagechart.getYAxis().setAutoRanging(false);
            voltagechart.setVerticalGridLinesVisible(false);
            voltagechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) voltagechart.getYAxis()).setTickUnit(5);
            temperaturechart.getData().setAll(boosterTemperature);
            temperaturechart.getXAxis().setAutoRanging(false);
            temperaturechart.getXAxis().setTickLabelsVisible(false);
            temperaturechart.getXAxis().setTickMarkVisible(false);
            temperaturechart.getYAxis().setAutoRanging(false);
            temperaturechart.setVerticalGridLinesVisible(false);
            temperaturechart.setHorizontalGridLinesVisible(true);
            ((NumberAxis) temperaturechart.getYAxis()).setTickUnit(5);
            // The update methods write a short title while a pane is open and a title with the
            // value while it is closed, so each expand or collapse refreshes the title.
            currentpane.expandedProperty().addListener(
                    (obs, wasExpanded, isNowExpanded) -> {
                        updateCurrent();
                    });
            voltagepane.expandedProperty().addListener(
                    (obs, wasExpanded, isNowExpanded) -> {
                        updateVoltage();
                    });
            temperaturepane.expandedProperty().addListener(
                    (obs, wasExpanded, isNowExpanded) -> {
                        updateTemperature();
                    });
            statuspane.expandedProperty().addListener(
                    (obs, wasExpanded, isNowExpanded) -> {
                        updateChannelStatus();
                    });

            // Cleared here and later refilled by createOptionList.
            vbox.getChildren().clear();
            vbox.setSpacing(10);

            // Only the OK button of the confirmation dialog sends the calibration request.
            tempbutton.setOnAction((event) -> {
                Optional<ButtonType> option = new MessageWindow().showConfirm(
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogHeaderText"),
                        ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogText"));
                if (option.get() == ButtonType.OK) {
                    device.sendUConBoosterTempCalibrationRequest();
                }
            });

            // The calibration button is hidden for these two product ids and shown for every other
            // id.
            if (device.getId() == ProductName.LODI_BOOSTER_328.getValue() || device.getId() == ProductName.LODI_CV_PROGRAMMER.getValue()) {
                tempbutton.setVisible(false);
            } else {
                tempbutton.setVisible(true);
            }

            // Status, measurement and scan panes are disabled while the device is in bootloader
            // mode.
            statuspane.disableProperty().bind(device.bootLoaderProperty());
            currentpane.disableProperty().bind(device.bootLoaderProperty());
            // Opening the current pane closes the scan pane, and closing it opens the scan pane.
            // The voltage and temperature panes do the same below. The current pane also has the
            // title listener added above.
            currentpane.expandedProperty().addListener(
                    new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean isCollapse, Boolean isExpanded) {
                            scanpane.setExpanded(!isExpanded);
                        }
                    });
            voltagepane.disableProperty().bind(device.bootLoaderProperty());
            voltagepane.expandedProperty().addListener(
                    new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean isCollapse, Boolean isExpanded) {
                            scanpane.setExpanded(!isExpanded);
                        }
                    });
            temperaturepane.disableProperty().bind(device.bootLoaderProperty());
            temperaturepane.expandedProperty().addListener(
                    new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean isCollapse, Boolean isExpanded) {
                            scanpane.setExpanded(!isExpanded);
                        }
                    });
            scanpane.disableProperty().bind(device.bootLoaderProperty());
            // Selecting one protocol checkbox clears the other, and clearing one selects the
            // other. In both cases the long-address toggle is hidden, and DCC also clears it, so
            // the scan passes true for long address.
            progdcccheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    progmfxcheckbox.setSelected(!newValue);
                    longaddr.setSelected(false);
                    longaddr.setVisible(false);
                }
            });
            progmfxcheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    progdcccheckbox.setSelected(!newValue);
                    longaddr.setVisible(false);
                }
            });
            // Selecting DCC first runs its listener, which clears MFX and hides the long-address
            // toggle.
            progdcccheckbox.setSelected(true);
            // action listener for scan button;
            scanbutton.setOnAction(event -> {
                LocalDateTime now = LocalDateTime.now();
                if (progmfxcheckbox.isSelected()) {
                    // The item's name is the device's simple class name, and the completion
                    // listeners use it to find this device's items.
                    scanModel scan = new scanModel(device.getClass().getSimpleName(),
                            device.getLoDiRektor().getCvProgInstance().getProgMode().booleanValue(),
                            -1, 33, ProtocolName.MFX.getId(), -1, -1,
                            longaddr.isVisible() ? longaddr.isSelected() : true, false);
                    TaskModel task = new TaskModel();
                    task.setCV(33);
                    task.setDedup(false);
                    task.setType(TaskType.TASK_NEW_MFX);
                    task.setProtocol(ProtocolName.MFX.getId());
                    task.setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.scan"),
                            Reference.formatter.format(now), ProtocolName.MFX.name()));
                    scan.setTask(task);
                    device.getTasks().add(task);
                    device.getLoDiRektor().getCvProgInstance().getScanItems().add(scan);
                    startScanButtonTask();
                }
                if (progdcccheckbox.isSelected()) {
                    scanModel scan = new scanModel(device.getClass().getSimpleName(),
                            device.getLoDiRektor().getCvProgInstance().getProgMode().booleanValue(),
                            -1, 1, ProtocolName.DCC.getId(), -1, -1,
                            longaddr.isVisible() ? longaddr.isSelected() : true, false);
                    TaskModel task = new TaskModel();
                    task.setCV(1);
                    task.setDedup(false);
                    task.setType(TaskType.TASK_NEW_DCC);
                    task.setProtocol(ProtocolName.DCC.getId());
                    task.setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.scan"),
                            Reference.formatter.format(now), ProtocolName.DCC.name()));
                    scan.setTask(task);
                    device.getTasks().add(task);
                    device.getLoDiRektor().getCvProgInstance().getScanItems().add(scan);
                    startScanButtonTask();
                }
            });
            // complete the scan items once the scan has finished.
            scanIsRunning.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldStatus, Boolean newStatus) {
                    // Only the change to false is handled, so starting a scan does nothing here.
                    if (newStatus == false) {
                        device.getLoDiRektor().getCvProgInstance().getScanItems().forEach(item -> {
                            if (item.getName().equals(device.getClass().getSimpleName()) && item.getProtocol() == ProtocolName.DCC.getId() && item.getStatus() == scanModel.scanStatus.Read) {
                                // Passes through Running before Completed, so anything watching
                                // the status sees both states.
                                item.setStatus(scanModel.scanStatus.Running);
                                item.getTask().setBaseAddr(item.getAddr());
                                item.getTask().setAddr(item.getValue());
                                if (item.getValue() == -1) {
                                    item.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.no.dcc.response"),
                                            Reference.formatter.format(LocalDateTime.now())));
                                } else {
                                    item.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.dcc.long.response"),
                                            Reference.formatter.format(LocalDateTime.now()),
                                            ResourceBundleUtil.getString("message.loco.long.address"),
                                            item.getTask().getAddr()));
                                }
                                device.getTasks().getTableView().refresh();
                                item.setStatus(scanModel.scanStatus.Completed);
                                scanbutton.setDisable(false);
                            }
                            if (item.getName().equals(device.getClass().getSimpleName()) && item.getProtocol() == ProtocolName.MFX.getId() && item.getStatus() == scanModel.scanStatus.Read) {
                                item.setStatus(scanModel.scanStatus.Running);
                                String mes = item.getTask().getAddr() == -1 ? ResourceBundleUtil.getString("event.loco.no.mfx.response") :
                                        ResourceBundleUtil.getString("event.loco.new.mfx.response");
                                item.getTask().setMessage(String.format(mes,
                                        Reference.formatter.format(LocalDateTime.now()), item.getTask().getAddr(), item.getTask().getUid()));
                                device.getTasks().getTableView().refresh();
                                item.setStatus(scanModel.scanStatus.Completed);
                                scanbutton.setDisable(false);
                            }
                            if (item.getName().equals(device.getLoDiRektor().getCvProgInstance().getController().getTasks().getClass().getSimpleName())
                                    && item.getStatus() == scanModel.scanStatus.Write) {
                                item.setStatus(scanModel.scanStatus.Running);
                                item.setStatus(scanModel.scanStatus.Completed);
                            }
                        });
                    }
                }
            });
            // create notifications Controller.
            device.createNotificationsController();
        }
        // Expects the form "vXX.YY" with two-digit fields at fixed places: "v01.23" gives major 1
        // and minor 23. A string of fewer than six characters, or with non-digits in those places,
        // makes the parse throw.
        if (device.getVersion().startsWith("v")) {
            // parse the string representing device version.
            // eg vXX.YY version
            int major = Integer.parseInt(device.getVersion().substring(1, 3));
            int minor = Integer.parseInt(device.getVersion().substring(4, 6));
            // represents version as an integer value.
            versionNumber = major << 8 | minor;
            log.info(String.format("Version (%s), Version Number %x, %d, %d", device.getVersion(), versionNumber, major, minor));
        }

        // add checkboxes
        dccacheckbox = new CheckBox(ResourceBundleUtil.getString("uConDccAText"));
        scancheckbox = new CheckBox(ResourceBundleUtil.getString("uConScanText"));
        autocheckbox = new CheckBox(ResourceBundleUtil.getString("uConAutoText"));
        railcomcheckbox = new CheckBox(ResourceBundleUtil.getString("uConRailcomText"));

        // toString maps the presets 5, 10, 30, 50 and 70 to named speeds and shows any other tick
        // count as ms. fromString accepts a preset name or text such as "250 ms", "0.4 s" or
        // "120". It keeps the number that follows any leading non-digits, reads ms or no unit as
        // tens of milliseconds and s as hundredths of a second, then clamps to 0..255: "250 ms"
        // gives 25, "0.4 s" gives 40 and "3 s" gives 255.
        sensitychoice.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                log.debug(String.format("converting object (%s)",object));
                if (object == null) {
                    return "[none]";
                } else {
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
                    }
                    return String.format("%d ms",object * 10);
                }
            }

            @Override
            public Integer fromString(String name) {
                if (name == null) {
                    return 0;
                } else {
                    if (name.equals(ResourceBundleUtil.getString("uConTimeVeryFastText"))) {
                        return 5;
                    } else if (name.equals(ResourceBundleUtil.getString("uConTimeFastText"))) {
                        return 10;
                    } else if (name.equals(ResourceBundleUtil.getString("uConTimeNormalText"))) {
                        return 30;
                    } else if (name.equals(ResourceBundleUtil.getString("uConTimeSlowText"))) {
                        return 50;
                    } else if (name.equals(ResourceBundleUtil.getString("uConTimeVerySlowText"))) {
                        return 70;
                    }
                    String valuewithoutunits = new String();
                    // remove leading letters.
                    while (!name.isEmpty() && !(name.charAt(0) >= '0' && name.charAt(0) <= '9')) {
                        name = name.substring(1);
                    }
                    // Collects digits and dots up to the first other character, so "250 ms" yields
                    // "250".
                    for (int i=0;i<name.length();i++) {
                        if (((name.charAt(i) >= '0' && name.charAt(i) <= '9') || name.charAt(i) == '.')) {
                            valuewithoutunits += name.charAt(i);
                        } else {
                            break;
                        }
                    }
                    // Accepts forms such as "12", "1.", "1.5" and ".5". Anything else, including
                    // empty text, gives 0.
                    if (!valuewithoutunits.matches("\\d+\\.?\\d*|\\.\\d+")) {
                        return 0;
                    } else {
                        int value;
                        // "ms" is checked before "s" because "ms" also contains "s". Integer
                        // division truncates, so "255 ms" gives 25.
                        if (name.contains("ms")) {
                            // has ms unit
                            value = Double.valueOf(valuewithoutunits).intValue()/10;
                        } else if (name.contains("s")) {
                            // has s unit
                            Double f = Double.valueOf(valuewithoutunits)*100;
                            value = f.intValue();
                        } else {
                            // assume ms unit
                            value = Double.valueOf(valuewithoutunits).intValue()/10;
                        }
                        // Clamps to 0..255. "3 s" is 300 units and becomes 255.
                        if ( value > 255 ) {
                            value = 255;
                        } else if ( value < 0 ) {
                            value = 0;
                        }
                        return value;
                    }
                }
            }
        });
        // The list offers only four presets. 70, or any other value, has to be typed, which the
        // editable box allows.
        sensitychoice.getItems().addAll(5,10,30,50);
        sensitychoice.setEditable(true);

        // toString shows tenths of a volt as whole volts using integer division, so 95 becomes "9
        // V". fromString removes " V", parses an integer and multiplies by 10, so "12 V" gives
        // 120. Text that is not an integer after the removal makes Integer.valueOf throw.
        voltagechoice.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                log.debug(String.format("converting object (%s)",object));
                if (object == null) {
                    return "[none]";
                } else {
                    return String.format("%d V",object / 10);
                }
            }

            @Override
            public Integer fromString(String name) {
                if (name == null) {
                    return 0;
                } else {
                    return Integer.valueOf(name.replace(" V", "")) * 10;
                }
            }
        });
        voltagechoice.getItems().addAll(90,120,150,200);
        voltagechoice.setEditable(true);

        // Applies the current bootloader state at once, because the listener added next reacts
        // only to later changes.
        if (device.getBootLoader()) {
            setBootloaderActive();
        } else {
            setBootloaderInactive();
        }
        device.bootLoaderProperty().addListener(bootLoaderListener);

		applybutton.disableProperty().bind(device.bootLoaderProperty());

		// Shows the version with every "v" removed, so "v01.23" becomes "01.23".
		currentfirmware.setText(device.getVersion().replace("v", ""));

		// Creates boosterButton and progButton. This must come before the setOnAction calls below,
		// which replace the handlers createRibbonTab gave them.
		createRibbonTab(null);

		// Each listener is followed by a direct update so that labels show values before the first
		// change arrives.
		device.statusAProperty().addListener(statusListener);
		device.statusBProperty().addListener(statusListener);
		updateChannelStatus();

		device.currentAProperty().addListener(currentListener);
		device.currentBProperty().addListener(currentListener);
		device.voltageProperty().addListener(voltageListener);
		device.temperatureProperty().addListener(temperatureListener);
		updateCurrent();
		updateVoltage();
		updateTemperature();

		// Replaces the handler set in createRibbonTab. It passes whether channel A status is
		// nonzero to setChannelA. If a CV controller exists, it sets POM status from channel A
		// being 0 and prog status from channel B being 0, then refreshes its main function name.
		boosterButton.setOnAction(event -> {
			device.setChannelA(device.getStatusA() != 0);
			if (device.getLoDiRektor().getCVcontroller() != null) {
				device.getLoDiRektor().getCVcontroller().setPomStatus(device.getStatusA() == 0);
				device.getLoDiRektor().getCVcontroller().setProgStatus(device.getStatusB() == 0);
				device.getLoDiRektor().getCVcontroller().mainFunctionName(null,false);
			}
		});

		progButton.setOnAction(event -> {
			device.setChannelB(device.getStatusB() != 0);
			if (device.getLoDiRektor().getCVcontroller() != null) {
				device.getLoDiRektor().getCVcontroller().setPomStatus(device.getStatusA() == 0);
				device.getLoDiRektor().getCVcontroller().setProgStatus(device.getStatusB() == 0);
				device.getLoDiRektor().getCVcontroller().progFunctionName(null,false);
			}
		});

        // Pause range 3..15 seconds. The converter adds " s", and fromString removes every "s"
        // before parsing an integer, with empty text giving 0.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                3, 15);
        valueFactory.setConverter( new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return value.toString()+" s";
            }
            @Override
            public Integer fromString(String string) {
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        });
        pausespinner.setValueFactory(valueFactory);

        // Loads the device's current settings into the controls that apply sends back.
        sensitychoice.setValue(device.getTicks());
		pausespinner.getValueFactory().setValue(device.getOffTime());
		voltagechoice.setValue(device.getPowerVoltage());

        // update pane status
        if (device.getMaxCurrentBoolean()) {
            // remove max current if unsupported.
            GridPaneUtils.removeRow(gridpane,GridPane.getRowIndex(maxcurrentgroup));
        } else {
            // This branch runs only when getMaxCurrentBoolean is false, so both controls end up
            // enabled. The spinner listener also pushes the value to the slider, so the slider
            // gets the same value twice.
            maxcurrentvalue.setDisable(device.getMaxCurrentBoolean());
            maxcurrentvalue.getValueFactory().setValue(device.getMaxCurrent());
            maxcurrent.setMax(MAX_CURRENT);
            maxcurrent.setDisable(device.getMaxCurrentBoolean());
            maxcurrent.setValue(device.getMaxCurrent());
        }

        // Stored inverted, and apply inverts it again, so the start mode round-trips unchanged.
        autocheckbox.setSelected(!device.getStartMode());

        railcomcheckbox.setSelected(device.getRailcom());

		// Rebuilds both masks from zero. Item id "0" sets 0x1 and "2" sets 0x4, so DCC plus MFX
		// gives 0x5. DCC-A adds 0x2 and scan adds 0x10, so both options give 0x12. A checkbox that
		// createOptionList has taken out of vbox still counts if it is still selected.
		applybutton.setOnAction(event -> {
            activeProts = 0;
            protOptions = 0;
		    items.forEach((i) -> {
		        if (i.isSelected()) {
		            switch (i.getId()) {
                        case "0": activeProts |= 0x1; break;
                        case "1": activeProts |= 0x2; break;
                        case "2": activeProts |= 0x4; break;
                        case "3": activeProts |= 0x8; break;
                        default: break;
                    }
                }
		    });
		    // set DCC-A option
		    if (dccacheckbox.isSelected())
		        protOptions |= 0x2;
		    // set scan option
		    if (scancheckbox.isSelected())
                protOptions |= 0x10;
			// Settings are sent in this order: ticks, pause seconds, start mode, railcom,
			// max-current steps, voltage in tenths, protocol mask, option mask.
			device.sendUConBoosterSettings(
                    sensitychoice.getValue(),
					((SpinnerValueFactory.IntegerSpinnerValueFactory)pausespinner.getValueFactory()).getValue(),
					!autocheckbox.isSelected(),
					railcomcheckbox.isSelected(),
					((SpinnerValueFactory.IntegerSpinnerValueFactory)maxcurrentvalue.getValueFactory()).getValue(),
					voltagechoice.getValue(),
					activeProts,
                    protOptions
			);
		});

		// Runs on the FX thread once per frame and samples on every 50th frame. At 60 frames per
		// second that is about 1.2 samples per second.
		animTimer = new AnimationTimer() {

			@Override
			public void handle(long now) {

				try {

					if (++animationCounter >= 50) {
						animationCounter = 0;

						addCurrentData();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		animTimer.start();
        // Registered for both designs. JavaFX calls change listeners in the order they were added.
        // In the old design the earlier listener has already moved matching Read items to
        // Completed, so this one finds none of them then.
        scanIsRunning.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldStatus, Boolean newStatus) {
                if (newStatus == false) {
                    device.getLoDiRektor().getCvProgInstance().getScanItems().forEach(item -> {
                        if (item.getName().equals(device.getClass().getSimpleName()) && item.getProtocol() == ProtocolName.DCC.getId() && item.getStatus() == scanModel.scanStatus.Read) {
                            item.setStatus(scanModel.scanStatus.Running);
                            item.getTask().setBaseAddr(item.getAddr());
                            item.getTask().setAddr(item.getValue());
                            if (item.getValue() == -1) {
                                item.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.no.dcc.response"),
                                        Reference.formatter.format(LocalDateTime.now())));
                            } else {
                                item.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.dcc.long.response"),
                                        Reference.formatter.format(LocalDateTime.now()),
                                        ResourceBundleUtil.getString("message.loco.long.address"), item.getTask().getAddr()));
                            }
                            device.getTasks().getTableView().refresh();
                            item.setStatus(scanModel.scanStatus.Completed);
                            scanbutton.setDisable(false);
                        }
                        if (item.getName().equals(device.getClass().getSimpleName()) && item.getProtocol() == ProtocolName.MFX.getId() && item.getStatus() == scanModel.scanStatus.Read) {
                            item.setStatus(scanModel.scanStatus.Running);
                            String mes = item.getTask().getAddr() == -1 ? ResourceBundleUtil.getString("event.loco.no.mfx.response") :
                                    ResourceBundleUtil.getString("event.loco.new.mfx.response");
                            item.getTask().setMessage(String.format(mes,
                                    Reference.formatter.format(LocalDateTime.now()), item.getTask().getAddr(), item.getTask().getUid()));
                            device.getTasks().getTableView().refresh();
                            item.setStatus(scanModel.scanStatus.Completed);
                            scanbutton.setDisable(false);
                        }
                        if (item.getName().equals(device.getLoDiRektor().getCvProgInstance().getController().getTasks().getClass().getSimpleName())
                                && item.getStatus() == scanModel.scanStatus.Write) {
                            item.setStatus(scanModel.scanStatus.Running);
                            item.setStatus(scanModel.scanStatus.Completed);
                        }
                    });
                }
            }
        });

        // Select multiple Protocol Types
        // MenuButtons field to store the selected items

        String sMenuTextEmpty = ResourceBundleUtil.getString("uConBusDisabledTrackText");

        protocolconfig.setText(sMenuTextEmpty);

        // list of selectable protocols.
        CheckMenuItem dcc = new CheckMenuItem();
        dcc.setId("0");
        dcc.setText(ResourceBundleUtil.getString("uConBusDCCTrackText"));
        dcc.setSelected((device.getActiveProts() & 0x1) != 0);
        dccacheckbox.setSelected((device.getProtOptions() & 0x2) != 0);
        CheckMenuItem mfx = new CheckMenuItem();
        mfx.setId("2");
        mfx.setText(ResourceBundleUtil.getString("uConBusMFXTrackText"));
        mfx.setSelected((device.getActiveProts() & 0x4) != 0);
        scancheckbox.setSelected((device.getProtOptions() & 0x10) != 0);

        // add items so they can be referred to later
        items = Arrays.asList(dcc,mfx);

        protocolconfig.getItems().addAll(items);

        // select the items that should be already selected.
        items.forEach((i) -> {
            if (i.isSelected()) {
                selectedItems.getItems().add(i.getText());
            }
        });

        // With both checked the text reads as the two names joined by ", ". With none checked it
        // falls back to the disabled text.
        String sMText = selectedItems.getItems().size() > 0 ? "" : sMenuTextEmpty;
        protocolconfig.setText(sMText + String.join(", ", selectedItems.getItems()));
        //resize MenuButton widths to fit text
        protocolconfig.textProperty().addListener((o, oldText, text) -> {
            double width;
            try {
                TextField iterations = new TextField(protocolconfig.getText());
                if (text.length() <= iterations.getPrefColumnCount()) {
                    width = -1;
                } else {
                    TextFieldSkin skin = (TextFieldSkin) protocolconfig.getSkin();
                    double left = skin.getCharacterBounds(0).getMinX();
                    // offsetByCodePoints(length, -1) gives the index of the last code point, so a
                    // surrogate pair counts as one character.
                    double right = skin.getCharacterBounds(text.offsetByCodePoints(text.length(), -1)).getMaxX();
                    width = (right - left) - 2;
                }
                Platform.runLater(() -> protocolconfig.setPrefWidth(width));
            } catch (Exception e) {
            }
        });

        // register listeners
        for (CheckMenuItem item : items) {
            // Keeps the selected texts and the menu text in step with each check. It then shows
            // the DCC-A option only while DCC is checked and the scan option only while MFX is
            // checked.
            item.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue) selectedItems.getItems().add(item.getText());
                else selectedItems.getItems().remove(item.getText());
                String sMenuText = selectedItems.getItems().size() > 0 ? "" : sMenuTextEmpty;
                protocolconfig.setText(sMenuText + String.join(", ", selectedItems.getItems()));
                boolean dcca =  false;
                boolean scan = false;
                for (CheckMenuItem i : items) {
                    if (i.getId().equals("0")) dcca = i.isSelected();
                    if (i.getId().equals("2")) scan = i.isSelected();
                }
                createOptionList(dcca,scan);
            });
        }

        // add node to hbox.
        hbox.getChildren().add(protocolconfig);

        // add optional items
        createOptionList(dcc.isSelected(),mfx.isSelected());

        // Called after the single-argument form used by createRibbonTab, and here it also passes
        // the device.
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(),device);
	}

    /**
     * Refills vbox from scratch, counting 35 px for each checkbox. Auto and railcom are always
     * added, so the height is at least 70. With both optional boxes it is 140. Removed checkboxes
     * keep their selected state.
     */
    private void createOptionList(Boolean dcca, Boolean scan) {
        int height = 0;
        vbox.getChildren().clear();
        vbox.setSpacing(10);
        if (dcca) {
            vbox.getChildren().add(dccacheckbox);
            height += 35;
        }
        if (scan) {
            vbox.getChildren().add(scancheckbox);
            height += 35;
        }
        vbox.getChildren().add(autocheckbox);
        height += 35;
        vbox.getChildren().add(railcomcheckbox);
        height += 35;
        vbox.setMinHeight(70);
        vbox.setMaxHeight(height);
        vbox.setPrefHeight(height);
    }

    /**
     * Shares the controller's monitor with isScanRunning. Change listeners run on the thread that
     * calls this, and the one that changes to false completes the scan items.
     */
    public void setScanIsRunning(boolean status) {
        synchronized (this) {
            scanIsRunning.set(status);
        }
    }

    /**
     * Read by the polling loop on the background thread, under the same monitor as
     * setScanIsRunning.
     */
    private synchronized boolean isScanRunning() {
        return scanIsRunning.get();
    }

    /**
     * Disables the scan button, sets the flag true and starts a daemon thread that checks the flag
     * every 10 ms until it turns false. The flag is set before the thread starts, so the loop
     * can't exit on its first check. As a Task, succeeded and failed run on the FX thread and
     * reset the button text. The completion listeners re-enable the button.
     */
    public void startScanButtonTask() {
        task = new Task<Object>() {

            @Override
            protected Integer call() throws Exception {
                while (isScanRunning()) {
                    Thread.sleep(10);
                }
                return 0;
            }

            @Override
            protected void failed() {
                log.info("Task (updateScanButtonText) failed ...");
                scanbutton.setText(ResourceBundleUtil.getString("prompt.loco.scan"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                log.info("Task (updateScanButtonText) finished successfully ...");
                scanbutton.setText(ResourceBundleUtil.getString("loco.scan.dialog.title"));
            }
        };

        try {
            scanbutton.setDisable(true);
            scanIsRunning.set(true);
            scanbutton.setText(ResourceBundleUtil.getString("prompt.loco.scan.running"));
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            log.warn(String.format("Thread (updateScanButtonText) finished with error. Exception is (%s).", e.getMessage()));
        }
    }


    /**
     * Requires setObject to have run, because device is dereferenced. It removes the same listener
     * instances that setObject added, closes the task list and clears it from the device, and
     * cancels the latest scan task.
     */
    public void close() {
	    if (animTimer != null)
	        animTimer.stop();
	    device.bootLoaderProperty().removeListener(bootLoaderListener);
	    device.statusAProperty().removeListener(statusListener);
	    device.statusBProperty().removeListener(statusListener);
	    device.currentAProperty().removeListener(currentListener);
	    device.currentBProperty().removeListener(currentListener);
	    device.voltageProperty().removeListener(voltageListener);
	    device.temperatureProperty().removeListener(temperatureListener);
	    if (device.getTasks() != null) {
            device.getTasks().close();
            device.setTasks(null);
        }
        if (task != null)
            task.cancel();
    }

    /**
     * Returns the device's task list, which is null after close.
     */
    public NotificationsController getTasks() {
	    return device.getTasks();
    }

	/**
	 * Only in the old design: closes the status and measurement panes and opens the firmware pane.
	 * A measurement pane that actually closes here makes its listener open the scan pane.
	 */
	void setBootloaderActive() {
        if (!isOldDesign) return;
		statuspane.setExpanded(false);
		currentpane.setExpanded(false);
		voltagepane.setExpanded(false);
		temperaturepane.setExpanded(false);
		firmwarepane.setExpanded(true);
	}

	/**
	 * Only in the old design: opens the status pane and closes the firmware and measurement panes.
	 */
	void setBootloaderInactive() {
        if (!isOldDesign) return;
		statuspane.setExpanded(true);
		currentpane.setExpanded(false);
		voltagepane.setExpanded(false);
		temperaturepane.setExpanded(false);
		firmwarepane.setExpanded(false);
	}

	/**
	 * Status codes map as 0 to off with a red icon, 1 to on with green, and 2 to shortcut with
	 * yellow. Any other code becomes the tooltip as the raw number, and the icon is left
	 * unchanged. Each button is skipped while it is still null.
	 */
	private void updateChannelStatus() {
		if (boosterButton != null) {
			boosterButton.setText(ResourceBundleUtil.getString("MainButtonText"));
            String channelAStatus;
			switch (device.getStatusA()) {
			case 0:
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");
				boosterButton.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
				break;

			case 1:
				boosterButton.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");
				break;

			case 2:
				boosterButton.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
                channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
				break;

			default:
                channelAStatus = String.valueOf(device.getStatusA());
				break;
			}
            boosterButton.setTooltip(new Tooltip(channelAStatus));
		}
		if (progButton != null) {
			progButton.setText(ResourceBundleUtil.getString("ProgButtonText"));
            String channelBStatus;
			switch (device.getStatusB()) {

            case 0:
                progButton.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;

            case 1:
                progButton.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;

            case 2:
                progButton.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
                channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;

			default:
                channelBStatus = String.valueOf(device.getStatusB());
				break;
			}
            progButton.setTooltip(new Tooltip(channelBStatus));
		}
	}

	private void updateCurrent() {
        if (!isOldDesign) return;
		// Shows channel A's current while channel B status is 0, otherwise channel B's current.
		channela.setText(String.format("%2.2f A", device.getStatusB() == 0 ? device.getCurrentA() : device.getCurrentB()));
		// An open pane gets the plain title and the label names the channel. A closed pane puts
		// the channel name and the current into its title, such as "(Main 0.45 A)" after the title
		// text.
		if (currentpane.isExpanded())
            {
                currentpane.setText(ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"));
                channelatext.setText(device.getStatusB() == 0 ? ResourceBundleUtil.getString("MainButtonText") : ResourceBundleUtil.getString("ProgButtonText"));
            }
		else
            {
                if (device.getStatusB() == 0) {
                    currentpane.setText(String.format("%s (%s %2.2f A)", ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"),
                            ResourceBundleUtil.getString("MainButtonText"), device.getCurrentA()));
                } else {
                    currentpane.setText(String.format("%s (%s %2.2f A)",
                            ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"),
                            ResourceBundleUtil.getString("ProgButtonText"), device.getCurrentB()));
                }
            }
	}

	private void updateVoltage() {
        if (!isOldDesign) return;
		// Follows the same open and closed title pattern as updateCurrent, using volts with two
		// decimals.
		voltage.setText(String.format("%2.2f V", device.getVoltage()));
		if (voltagepane.isExpanded())
            {
                voltagepane.setText(ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"));
            }
		else
            {
		        voltagepane.setText(String.format("%s (%s %2.2f V)",
		                ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"),
                        ResourceBundleUtil.getString("uConVoltageText"),device.getVoltage()));
            }
	}

	private void updateTemperature() {
        if (!isOldDesign) return;
		// A reading below -50 °C hides the temperature pane, but its texts are still updated.
		if (device.getTemperature() < -50) {
			temperaturepane.setVisible(false);
		} else {
			temperaturepane.setVisible(true);
		}


		// Shows whole degrees, so 41.6 becomes "42 °C".
		temperature.setText(String.format("%3.0f °C", device.getTemperature()));
		if (temperaturepane.isExpanded())
            {
		        temperaturepane.setText(ResourceBundleUtil.getString("UConBoosterTempMeasurementText"));
            }
		else
            {
                temperaturepane.setText(String.format("%s (%s %3.0f °C)",
                        ResourceBundleUtil.getString("UConBoosterTempMeasurementText"),
                        ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
            }
	}

	/**
	 * In the old design, appends one sample to each series and trims each to MAX_DATA_POINTS. In
	 * the new design, writes the readings into sidebar buttons instead.
	 */
	private void addCurrentData() {

        if (isOldDesign) {
            channelA.getData().add(new XYChart.Data<>(xSeriesData, device.getCurrentA()));
            // Channel B's point shares the x of channel A's point in the same series. While
            // channel B is on, the 50 kept points cover about 25 samples.
            if (device.getStatusB() == 1)
                channelA.getData().add(new XYChart.Data<>(xSeriesData, device.getCurrentB()));
            channelVoltage.getData().add(new XYChart.Data<>(xSeriesData, device.getVoltage()));
            // The post-increment here advances x for the next sample only after all three series
            // have used the current value.
            boosterTemperature.getData().add(new XYChart.Data<>(xSeriesData++, device.getTemperature()));
            // remove points to keep us at no more than MAX_DATA_POINTS
            if (channelA.getData().size() > MAX_DATA_POINTS) {
                channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
            }
            if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
                channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
            }
            if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
                boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
            }

            // update
            ((NumberAxis) currentchart.getXAxis())
                    .setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) currentchart.getXAxis())
                    .setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
            ((NumberAxis) voltagechart.getXAxis())
                    .setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) voltagechart.getXAxis())
                    .setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
            ((NumberAxis) temperaturechart.getXAxis())
                    .setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
            ((NumberAxis) temperaturechart.getXAxis())
                    .setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        } else {
            int i = 0;
            // Sidebar children at positions 2, 3 and 4 receive current, voltage and temperature
            // text. Each must be a Button for the cast to work.
            for (Node p : device.getDashboardController().getSidebarControl().getNavBar().getChildren()) {
                switch (i) {
                    case 2: ((Button)p).setText(String.format("A: %2.2f A, B: %2.2f A", device.getCurrentA(), device.getCurrentB()));
                        break;
                    case 3:((Button)p).setText(String.format("%s %2.2f V", ResourceBundleUtil.getString("uConVoltageText"), device.getVoltage()));
                        break;
                    case 4: ((Button)p).setText(String.format("%s %3.0f °C", ResourceBundleUtil.getString("uConTemperatureText"), device.getTemperature()));
                        break;
                    default:
                        break;
                }
                i++;
            }
        }
	}

    /**
     * Builds a new ribbon group each call with the two channel buttons. In the old design it also
     * adds the non-null entries of buttons and a scan toggle. The group is published unless
     * currentRibbonGroup equals the new one.
     */
    public void createRibbonTab(Button[] buttons) {
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        // channel A button
        boosterButton = new JFXButton();
        boosterButton.setWrapText(true);
        boosterButton.setContentDisplay(ContentDisplay.TOP);
        // setObject replaces this handler right after its own call to this method. When this
        // method is called again later, this handler stays.
        boosterButton.setOnAction((event) -> {
            device.setChannelA(device.getStatusA() != 0);
            if (device.getLoDiRektor().getCVcontroller() != null)
                device.getLoDiRektor().getCVcontroller().setPomStatus(device.getStatusA()!=0);
        });
        ribbonGroup.getNodes().add(boosterButton);

        progButton = new JFXButton();
        progButton.setWrapText(true);
        progButton.setContentDisplay(ContentDisplay.TOP);
        progButton.setOnAction((event) -> {
            device.setChannelB(device.getStatusB() != 0);
            if (device.getLoDiRektor().getCVcontroller() != null)
                device.getLoDiRektor().getCVcontroller().setProgStatus(device.getStatusB()!=0);
        });
        ribbonGroup.getNodes().add(progButton);

        if (isOldDesign) {
            if (buttons != null)
                for (int i=0;i<buttons.length;i++)
                    if (buttons[i] != null) ribbonGroup.getNodes().add(buttons[i]);

            ribbonGroupButton = new JFXButton();
            ribbonGroupButton.setWrapText(true);
            ribbonGroupButton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroupButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-search-property-32px.png")));
            ribbonGroupButton.setText(ResourceBundleUtil.getString("prompt.loco.scan"));

            // Opens or closes the scan pane. The measurement panes' listeners keep it opposite to
            // them.
            ribbonGroupButton.setOnAction(event -> {
                scanpane.setExpanded(!scanpane.isExpanded());
            });

            ribbonGroup.getNodes().add(ribbonGroupButton);

        }

        if (currentRibbonGroup != null && currentRibbonGroup.equals(ribbonGroup)) {
            return;
        } else {
            // Refreshes the channel buttons' icons and tooltips before the group is handed to the
            // device and the root controller.
            updateChannelStatus();
            device.setRibbonGroup(ribbonGroup);
            device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());
            currentRibbonGroup = ribbonGroup;
        }
    }
}
