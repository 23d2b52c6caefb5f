/*
 * JavaFX controller for a locomotive throttle window. initialize builds the panel with its gauge,
 * knob, slider, direction buttons and function toggles, and leaves the controls disabled;
 * setObject then connects it to a LoDiRektor device through DCC, fills the address autocomplete
 * from stored records and wires up booster power. A loco can be chosen by typing an address,
 * picking an autocomplete entry, double-clicking a popup table row or passing an item in. Each of
 * these paths ends in createNewLok, which builds a DccLok, binds the gauge to its speed, enables
 * the controls and shows the first page of function keys. The slider and knob both write to the
 * gauge, so through that binding they drive the loco's speed.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleNode;

import eu.hansolo.medusa.Gauge;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.LokType;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.SpeedSteps;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DccLok;
import org.openjfx.programmerfx.models.DccRecord;
import org.openjfx.programmerfx.util.AutoCompleteTextField;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.Knob;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.SpeedometerSkin;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the widgets in fields so that setObject, createNewLok and the handlers built in initialize
 * can reach them after construction.
 */
public class ThrottleController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(ThrottleController.class);

	/**
	 * Number of function-key toggles created in initialize, F0 to F31; also the key count used for
	 * DCC and MFX locos.
	 */
	private static int noFKeys = 32;
	/**
	 * Keys shown per page: showButtons puts four in the left box and four in the right.
	 */
	private static int maxFKeys = 8;
	
	/**
	 * Row cap for the popup table; above it the table height stays at ten rows.
	 */
	private static int maxRows = 10;
	
	/**
	 * Table inside the popup, built once by createLoklistWindows and refilled on each double-click
	 * of the address field.
	 */
	private TableView<DccItem> loklist = null;
	private DCC dcc;
	private DccItem dccItem;
    /**
     * Backing list for loklist, cleared and reloaded from the stored records each time the popup
     * opens.
     */
    private ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
	
	private ObservableMap<Integer,String> cvStrings = FXCollections.observableHashMap();
    private ObservableList<Integer> cvs = FXCollections.observableArrayList();

    /**
     * Indexed by function number: entry i is the toggle for Fi, and that index is what the pressed
     * listener sends to the loco.
     */
    private ArrayList<JFXToggleNode> switchbuttons = new ArrayList<JFXToggleNode>();
	private Image lightonimg = ImageUtils.getImage("LoDi-Con/Icons_16x16/Lamp.png", true);
	private Image fwdonimg = ImageUtils.getImage("permission_left_green.png");
	private Image fwdoffimg = ImageUtils.getImage("permission_left_red.png");
	private Image bckonimg = ImageUtils.getImage("permission_right_green.png");
	private Image bckoffimg = ImageUtils.getImage("permission_right_red.png");
	private Image emergencyimg = ImageUtils.getImage("stop.png");

	/**
	 * Index of the first key on the next page, as returned by showButtons; the page button's label
	 * is built from it.
	 */
	private int nextButton = 0;
	/**
	 * Function keys available for the current protocol: 4 for Motorola, otherwise noFKeys.
	 */
	private int noButtons = noFKeys;

	/**
	 * Loco currently driven; createNewLok replaces it and first unbinds the gauge from the old
	 * one.
	 */
	private DccLok lok;

	private JFXButton emergencyButton;
	private JFXButton fwdButton;
	private JFXButton bckButton;

	private JFXToggleNode stopButton;
	/**
	 * Kept in a field because it is registered through a WeakChangeListener; without this strong
	 * reference the listener could be garbage collected and booster changes would stop reaching
	 * the UI.
	 */
	private ChangeListener<Object> boosterPowerListener;

	private BorderPane borderPane;
	private JFXButton showButton;

	private Knob knob;
	private SimpleIntegerProperty knobValue = new SimpleIntegerProperty();
	
	private Slider speedSlider;

	private Scene scene;

	private Stage stage;

	/**
	 * Current protocol id; the gauge-knob handler cycles it 1, 2, 3 and back to 1.
	 */
	private int protocol;
	private int startKey = 0;
	
	private VBox leftbox;
	private VBox rightbox;
	private Gauge gauge;
	private AutoCompleteTextField dccaddress;

	private ToolBar toolbar;
	private TableColumn<DccItem, String> addrCol;
	private TableColumn<DccItem, String> nameCol;
	private TableColumn<DccItem, String> protocolCol;

	private BorderPane toolbarBp = new BorderPane();
	
	/**
	 * One popup reused for the loco list; its content is added once in createLoklistWindows.
	 */
	private Popup popup = new Popup();

	@FXML
	private BorderPane root;
			
	/**
	 * Builds every widget and handler but leaves the throttle controls disabled; setObject must
	 * follow to attach a device, since the handlers use dcc and lok.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {	
		// -------------------------------------------------------------------------------
		// Locomotive -> Toolbar
		VBox toolbarBox = new VBox();
		toolbarBox.setAlignment(Pos.CENTER);
		
		// -----
		// Title/Toolbar			
		BorderPane bpToolbar = new BorderPane();
		bpToolbar.setStyle("-fx-background-color: BLACK;" + 
			" -fx-text-fill: LIGHTGRAY;" +		
			" -fx-border-style: hidden hidden solid hidden;" + 
	        "-fx-border-width: 2;" +
		    " -fx-border-color: LIGHTGRAY; ");
		bpToolbar.setPadding(new Insets(2, 2, 2, 2));
		
		BorderPane bpLabel = new BorderPane();	
		bpLabel.setStyle("-fx-background-color: BLACK; " +
			"-fx-border-style: hidden hidden solid hidden;" + 
	        "-fx-border-color: #2a2a2a; " +
	        "-fx-border-width: 5; " +
			"-fx-font-family: 'Helvetica';" +    
			"-fx-font-size: 32px;" +
			"-fx-font-weight: bold;" +    
			"-fx-text-fill: #3e4444;");

		Hyperlink lbLoDiCon = new Hyperlink(ResourceBundleUtil.getString("LoDiConURL"));
		lbLoDiCon.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
		lbLoDiCon.getStyleClass().add("myHyperlink");
		lbLoDiCon.setStyle("-fx-underline: false");
		lbLoDiCon.setText("LoDi-Con");
		lbLoDiCon.setOnAction(event -> actionLoDiCon(event));
		bpLabel.setCenter(lbLoDiCon);
		BorderPane.setAlignment(lbLoDiCon, Pos.CENTER);
		
		// -------
		// STOP/GO-Button
		stopButton = new JFXToggleNode();
		stopButton.setDisable(false);
		stopButton.setAlignment(Pos.CENTER);
		stopButton.setText(ResourceBundleUtil.getString("stopText"));
		stopButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ThrottleStopButtonTooltip")));
		stopButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
		stopButton.getStyleClass().add("jfx-stop-fbutton");
		stopButton.setPrefWidth(80);
		bpToolbar.setCenter(stopButton);
		BorderPane.setAlignment(stopButton, Pos.CENTER);
		
		toolbarBox.getChildren().add(bpToolbar);
		
		// add buttonbar, forward/backward button
		toolbarBp.setPadding(new Insets(2, 0, 2, 0));

		// Forward starts green and backward red, matching the forward direction that createNewLok
		// sets.
		fwdButton = new JFXButton(null, new ImageView(fwdonimg));
		fwdButton.setButtonType(JFXButton.ButtonType.RAISED);
		fwdButton.setDisable(true);
		fwdButton.setAlignment(Pos.CENTER_LEFT);
		fwdButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ThrottleDirFwdTooltip")));
		toolbarBp.setLeft(fwdButton);
		BorderPane.setAlignment(fwdButton, Pos.CENTER_LEFT);

		// Built here so the popup table and its row handler exist before setObject opens the popup
		// on a double-click.
		createLoklistWindows(popup);

		bckButton = new JFXButton(null, new ImageView(bckoffimg));
		bckButton.setButtonType(JFXButton.ButtonType.RAISED);
		bckButton.setDisable(true);
		bckButton.setAlignment(Pos.CENTER_RIGHT);
		bckButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ThrottleDirBckTooltip")));
		toolbarBp.setRight(bckButton);
		BorderPane.setAlignment(bckButton, Pos.CENTER_RIGHT);

		toolbarBox.getChildren().add(toolbarBp);
							
		// -----
		// Speedometer/Richtungsanzeige 
		gauge = new Gauge();
        gauge.setPrefSize(170, 170);
		gauge.setSkin(new SpeedometerSkin(gauge));
		// background
		gauge.setBackgroundPaint(Color.rgb(128, 0, 0));
        // Top speed step is 28; the slider range and the knob's cap below are both taken from this
        // value.
        gauge.setMaxValue(28);
        gauge.setDecimals(0);
		// needle                
        gauge.setBorderPaint(Color.rgb(135, 206, 235));
        gauge.setForegroundBaseColor(Color.WHITE);
        gauge.setNeedleShape(Gauge.NeedleShape.ANGLED);
        gauge.setNeedleSize(Gauge.NeedleSize.STANDARD);
		// knob
        gauge.setKnobColor(Color.LIGHTGRAY);
        gauge.setKnobType(Gauge.KnobType.STANDARD);
        gauge.setAnimated(false);
        gauge.setDisable(true);
        gauge.setPadding(new Insets(0,0,10,0));
        gauge.setInteractive(true);
        
        // pressing the gauge knob switches to the next protocol
        gauge.setOnButtonPressed(buttonEvent -> {
        	// Speed is zeroed first. Then DCC moves to Motorola with 4 keys, Motorola to MFX, and
        	// anything else back to DCC; for example protocol 2 becomes 3 and noButtons becomes
        	// 32.
        	speedSlider.setValue(0);
        	gauge.setValue(0);
        	switch (protocol) {
		    case 1: // DCC
		    	protocol = 2;
		    	noButtons = 4;
		    	break;
		    case 2: // Motorola
		    	protocol = 3;
		    	noButtons = noFKeys;
		    	break;
	    	default: // MFX
		    	protocol = 1;
		    	noButtons = noFKeys;
		    	break;
        	}

        	// The new protocol is pushed to the device and re-activated, then the key page
        	// restarts at F0.
        	dcc.setProtocol(protocol);
			dcc.sendDccActivate(true);
        	
        	nextButton = showButtons(0);
     		gauge.setTitle(String.format("%s/%d", ProtocolName.getProtcol(protocol), lok.getAddr()));
     		
     		log.info(String.format("Knob pressed. New protocol is (%s) ...", ProtocolName.getProtcol(protocol)));
        });
	
		// -----------------------------------------------------------------------
		// Locomotive -> Knob + Slider -> south border
		VBox vBox = new VBox();
		vBox.setPadding(new Insets(10, 10, 10, 10));
		vBox.setAlignment(Pos.CENTER);
		vBox.setStyle("-fx-background-color: #2a2a2a;");
		
		// Knob
		knob = new Knob();
		knob.getStylesheets().add(MainWindow.class.getResource("dark.css").toExternalForm());
		knob.getStyleClass().add("root");

		// 12.5 degrees per step: the rotation is divided by this to get a speed step.
		knob.setTickSpacing(12.5);
		knob.setShowValue(false);
		knob.setSnapToTicks(true);
		knob.setPrefSize(120,120);
		knob.setDisable(true);
		
		knob.rotationProperty().addListener((obj, o, n) -> {
			// For example 100 degrees gives round(8.0) = 8; anything past 28 steps (350 degrees)
			// is capped at the gauge maximum.
			int v = (int)Math.round(n.doubleValue() / knob.getTickSpacing());
			if (v > gauge.getMaxValue()) v = (int) gauge.getMaxValue();
			gauge.setValue(v);
		});

		// Tick marks show only while Shift is held down on the knob.
		knob.setOnKeyPressed(e -> {
			if(e.getCode() == KeyCode.SHIFT) {
				knob.setShowTickMarks(true);
			}
		});
		
		knob.setOnKeyReleased(e -> {
			if(e.getCode() == KeyCode.SHIFT) {
				knob.setShowTickMarks(false);
			}
		});

        // Slider
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		
		speedSlider = new Slider();
		speedSlider.setPadding(new Insets(5, 10, 5, 10));
		// The value is set before the range, so it starts at the gauge's initial value; min and
		// max then copy the gauge's range.
		speedSlider.setValue(gauge.getValue());
		speedSlider.setMin(gauge.getMinValue());
		speedSlider.setMax(gauge.getMaxValue());
		speedSlider.setBlockIncrement(1);
		// The slider writes to the gauge, whose value is bound to the loco's speed once a loco is
		// chosen, so moving it sets the speed.
		speedSlider.valueProperty().addListener(
	              (observable, oldvalue, newvalue) ->
	              gauge.setValue(newvalue.doubleValue()));
		vBox.getChildren().add(speedSlider);

		// --------
		// emergency button
		emergencyButton = new JFXButton(null, new ImageView(emergencyimg));
		emergencyButton.setButtonType(JFXButton.ButtonType.RAISED);
		emergencyButton.setDisable(true);
		emergencyButton.setAlignment(Pos.CENTER_LEFT);
		emergencyButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ThrottleDirFwdTooltip")));
		hBox.getChildren().add(emergencyButton);

		// -----------------------------------------------------------------------
		// Locomotive -> Center
		
		leftbox = new VBox();
		leftbox.setPadding(new Insets(10, 10, 5, 0));
		leftbox.setPrefWidth(50);;
		leftbox.setPrefHeight(170.0);
		leftbox.setSpacing(5.0);

		rightbox = new VBox();
		rightbox.setPadding(new Insets(10, 0, 5, 10));
		rightbox.setPrefWidth(50);
		rightbox.setPrefHeight(170.0);
		rightbox.setSpacing(5.0);

		// --------
		// Button to show the next function keys
		showButton = new JFXButton();
		showButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
		showButton.getStyleClass().add("jfx-fbutton");
		showButton.setPrefWidth(40);
		showButton.setPrefHeight(40);
		showButton.setDisable(true);
		showButton.setVisible(false);
		
		// Pages through the function keys; each press shows the next eight, starting at
		// nextButton.
		showButton.setOnAction(e -> {
			nextButton = showButtons(nextButton);
		});
		
		// -------------------------------------------------------------------------------
		// Additional buttons
		for (int i = 0; i < noFKeys; i++) {
			JFXToggleNode button = new JFXToggleNode();
			button.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
			button.getStyleClass().add("jfx-toggle-fbutton");
			if (i == 0) {
				button.setGraphic(new ImageView(lightonimg));
			} else {
				button.setText(String.format("F%d",i));
			}
			button.setPrefWidth(40);
			button.setPrefHeight(40);
			button.setDisable(true);

			switchbuttons.add(button);
		}
		
		// -------------------------------------------------------------------------------
		// Eventhandler
		fwdButton.setOnAction(e -> {
			// Changing direction swaps the icons, sets the loco's direction and resets the knob to
			// zero with isFirst set.
			fwdButton.setGraphic(new ImageView(fwdonimg));
			bckButton.setGraphic(new ImageView(bckoffimg));
			lok.directionProperty().set(true);
			knob.setIsFirst(true);
			knob.setValue(0);
		});

		bckButton.setOnAction(e -> {
			fwdButton.setGraphic(new ImageView(fwdoffimg));
			bckButton.setGraphic(new ImageView(bckonimg));
			lok.directionProperty().set(false);
			knob.setIsFirst(true);
			knob.setValue(0);
		});

		stopButton.setOnAction(event -> {
			// The toggle's selection is bound bidirectionally to booster power in setObject, and a
			// toggle updates its selection before firing its action, so the value read here is
			// already the new state. It is sent to all boosters and copied into the DCC active
			// flag.
			dcc.getLoDiRektor().sendAllBoosterPower(dcc.getLoDiRektor().getBoosterPower());
			dcc.setDccActive(dcc.getLoDiRektor().getBoosterPower());
			knob.setValue(0);
			knob.setIsFirst(true);
		});

		// -----------------------------------------------------------------------
		// BorderPane for locomotive
		borderPane = new BorderPane();
		borderPane.setStyle("-fx-background-color: BLACK;" +
					"-fx-effect: dropshadow( three-pass-box , rgba(255,255,255,0.2) , 1, 0.0 , 0 , 1);");
		borderPane.setBorder(new Border(new BorderStroke(Color.rgb(42, 42, 42), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		borderPane.setTop(toolbarBox);
		BorderPane.setAlignment(toolbarBox, Pos.CENTER);

		borderPane.setCenter(gauge);
		BorderPane.setAlignment(gauge, Pos.CENTER);

		borderPane.setLeft(leftbox);			
		BorderPane.setAlignment(leftbox, Pos.CENTER);

		borderPane.setRight(rightbox);			
		BorderPane.setAlignment(rightbox, Pos.CENTER);

		borderPane.setBottom(vBox);
		BorderPane.setAlignment(vBox, Pos.CENTER);

		// get root from fxml loader
		root.setPadding(new Insets(25, 25, 50, 25));
		root.setStyle("-fx-background-color: #2a2a2a;" +
	              "-fx-background-insets: 0,1,4,5,6;" +
	              "-fx-background-radius: 9,8,5,4,3;" +
	              "-fx-font-family: 'Helvetica';" +    
	              "-fx-font-size: 18px;" +
	              "-fx-font-weight: bold;" +    
	              "-fx-text-fill: LIGHTGRAY;" +
	              "-fx-effect: dropshadow( three-pass-box , rgba(255,255,255,0.2) , 1, 0.0 , 0 , 1);");
		root.setTop(bpLabel);
		root.setCenter(borderPane);
		
		switchbuttons.forEach(b -> { 
			// Finds the toggle by comparing its pressed property with each entry's, so the list
			// index becomes the function number. The listener runs on every change of the pressed
			// state and sends the inverse of the toggle's current selection for that function.
			b.pressedProperty().addListener((obj, o, n) -> {
				for (int idx = 0; idx < switchbuttons.size(); idx++) {
					if (switchbuttons.get(idx).pressedProperty() == obj) {
						log.debug(String.format("Idx (%d)", idx));
						lok.sendFunction(idx, !b.selectedProperty().getValue());
						return;
					}
				}
			});
		});
	}
	
	/**
	 * Sizes the table to fit its rows exactly: rows times the fixed cell size, plus the top and
	 * bottom insets, plus the header height (zero before the header row exists). For example, 4
	 * rows at 25 give 100 plus insets and header.
	 */
	private void setTableHeightByRowCount(TableView table, ObservableList data) {
		final int rowCount = data.size();
		final TableHeaderRow headerRow = (TableHeaderRow) table.lookup("TableHeaderRow");
		final double tableHeight = (rowCount * table.getFixedCellSize()) + table.getInsets().getTop() + table.getInsets().getBottom() + (headerRow == null ? 0 : headerRow.getHeight());
		table.setMinHeight(tableHeight);
		table.setMaxHeight(tableHeight);
		table.setPrefHeight(tableHeight);
	}
	
	/**
	 * Resets the protocol to DCC, stores the scene, stage and optional item, and wires the device.
	 * dcc is created only when the device's class is exactly LoDiRektor, so a subclass would not
	 * match; protocol 1 on the device marks DCC active.
	 */
	public void setObject(DeviceObject device, Scene scene, Stage stage, DccItem dccItem) {
		protocol = ProtocolName.DCC.getId();
		this.scene = scene;
		this.stage = stage;
		this.dccItem = dccItem;
		
		if (device.getClass() == LoDiRektor.class) { 
			dcc = new DCC("DCC", (LoDiRektor) device);
			if (dcc.getLoDiRektor().getProtocol() == 1) {
				dcc.setDccActive(true);
			}
			
			// Applied once with the current value, then on each change; runLater moves the update
			// onto the FX application thread, whichever thread fires the change.
			updateBoosterStatus(dcc.getLoDiRektor().getBoosterPower());
			boosterPowerListener = (o, ov, nv) -> Platform.runLater(() -> updateBoosterStatus((boolean) nv));
			dcc.getLoDiRektor().boosterPowerProperty().addListener(new WeakChangeListener<>(boosterPowerListener));							
			stopButton.selectedProperty().bindBidirectional(dcc.getLoDiRektor().boosterPowerProperty());
		}

		// The TreeSet sorts the autocomplete entries and drops exact duplicates; each entry reads
		// "name (protocol/address)".
		final SortedSet<String> entries = new TreeSet<String>();
		for (DccRecord r: dcc.readDccRecords().getLoks()) {
			entries.add(String.format("%s (%s/%s)", r.getItem().getName(), ProtocolName.getProtcol(r.getItem().getProtocol()), String.valueOf(r.getItem().getAddr())));
		} 
		
		dccaddress = new AutoCompleteTextField(entries);
		dccaddress.setOnKeyReleased((EventHandler<KeyEvent>) event -> checkDccInput());
		dccaddress.setTooltip(new Tooltip(ResourceBundleUtil.getString("DccAddrInputText")));
		dccaddress.setStyle("-fx-background-color: LIGHTGRAY; " +
			"-fx-font-family: 'Helvetica'; " +	
			"-fx-font-size: 14px;");

		dccaddress.setPrefColumnCount(3);
		// Each menu action adds a root handler to the chosen item, which parses the last selected
		// entry back into a loco.
		dccaddress.getEntryMenu().setOnAction(e -> {
			((MenuItem) e.getTarget()).addEventHandler(EventType.ROOT, event -> {
				if (dccaddress.getLastSelectedObject() != null) {
					dccaddress.setText(dccaddress.getLastSelectedObject().toString());
					// entries have the form "name (protocol/address)"
					final String[] input = dccaddress.getLastSelectedObject().toString().split("\\((?=[^(]*$)");
					final String[] addrArray = input[1].split("/");
					int protocol = ProtocolName.DCC.getId();
					
					// Any protocol text other than "MFX" or "Motorola" is treated as DCC.
					switch(addrArray[0]) {
					case "MFX":
						protocol = ProtocolName.MFX.getId();
						break;
					case "Motorola":
						protocol = ProtocolName.Motorola.getId();
						break;
					default:
						protocol = ProtocolName.DCC.getId();
					}
					
					DccLok lok = new DccLok(Integer.parseInt(addrArray[1].replace(")", "")), this.dcc);
					lok.setProtocol(protocol);
					lok.setName(input[0]);
					// Defaults to 28 speed steps; a stored record with the same protocol and
					// address overrides the steps and UID, and the last match wins.
					lok.setSpeedSteps(SpeedSteps.steps28.getValue());
					for (DccRecord r: dcc.readDccRecords().getLoks()) {
						if (r.getItem().getProtocol() == protocol && r.getItem().getAddr() == Integer.parseInt(addrArray[1].replace(")", ""))) {
							lok.setSpeedSteps(r.getItem().getSpeedSteps());
							lok.setUid(r.getItem().getUid());
						}
					}
					log.info(String.format("Lok (%s/%d) selected ...", ProtocolName.getProtcol(lok.getProtocol()), lok.getAddr()));
					
					// This lok only supplies values: createNewLok copies its address, protocol,
					// speed steps and UID into a fresh DccLok, and the name is not carried over.
					createNewLok(null, lok);
				}
			});
		});

		dccaddress.setPrefWidth(50);
		dccaddress.setMaxWidth(50);
		dccaddress.setPadding(new Insets(5, 5, 5, 5));
		dccaddress.setAlignment(Pos.CENTER);
		
		dccaddress.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {
				if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
		    		// Opens only on a primary-button double-click while the popup is hidden, and
		    		// only if at least one record exists.
		    		if(mouseEvent.getClickCount() == 2 && !popup.isShowing()){
		    			dccItems.clear();
						for (DccRecord r: dcc.readDccRecords().getLoks()) {
		    				dccItems.add(r.getItem());
		    			}
		    			if (dccItems.size() > 0)   {		    
							loklist.setItems(dccItems);
			    			// Height is capped at maxRows rows (250 at 25 per row); below that,
			    			// one extra row height is added, so 3 items give 100.
			    			loklist.prefHeightProperty().setValue(dccItems.size() > maxRows? loklist.getFixedCellSize() * maxRows : 
			    				(dccItems.size() + 1) * loklist.getFixedCellSize());							
							loklist.refresh();
		    				showPopup(popup, dccaddress);
		    				loklist.getSelectionModel().selectFirst();
		    			}
		    		}
				}				
			}
		});

		toolbarBp.setCenter(dccaddress);
		BorderPane.setAlignment(dccaddress, Pos.CENTER);

		// Controls stay disabled until a loco is chosen.
		enableDialogControls(false);
        // Escape anywhere in the scene zeroes the slider and the gauge, which through the speed
        // binding stops the current loco.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {
                if (ke.getCode() == KeyCode.ESCAPE)
                {
                	speedSlider.setValue(0);
                	gauge.setValue(0);
                    log.debug("Key Pressed: " + ke.getCode());
                }
            }
        });
        
        // A preselected item is loaded at once.
        if (dccItem != null) {
			createNewLok(null, dccItem);
        }
	}
 	
	/**
	 * Puts the popup's top-left corner at the middle of the owner's bottom edge, in screen
	 * coordinates.
	 */
	private void showPopup(Popup popup, Control ownerNode) {
		final Point2D anchorPoint = ownerNode.localToScreen(ownerNode.getWidth() / 2, ownerNode.getHeight());
		popup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_TOP_LEFT);		
		popup.show(ownerNode, anchorPoint.getX(), anchorPoint.getY());
	}
	
	private void createLoklistWindows(Popup popup) {
		loklist = new TableView<DccItem>();
		loklist.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
				MainWindow.class.getResource("style.css").toExternalForm(),
				MainWindow.class.getResource("dcc.css").toExternalForm());
	
		addrCol = new TableColumn<>(ResourceBundleUtil.getString("DccAddr"));
		addrCol.setCellValueFactory(new PropertyValueFactory<>("addr"));
		// Replaces the PropertyValueFactory set just above. Rows matching the MFX type add the UID
		// as eight hex digits, so address 5 with UID 0x1A2B shows "5 (00001A2B)".
		addrCol.setCellValueFactory(t -> {
		    final SimpleObjectProperty<String> property = new SimpleObjectProperty<>();
		    if (t.getValue().getProtocol() == LokType.LOK_MFX.getType()) {
		    	property.setValue(String.format("%d (%08X)", t.getValue().getAddr(), t.getValue().getUid()));
		    } else {
		    	property.setValue(String.valueOf(t.getValue().getAddr()));
		    }
		    return property;
		});
		
		nameCol = new TableColumn<>(ResourceBundleUtil.getString("DccName"));
		nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
		nameCol.setMaxWidth(150);

		protocolCol = new TableColumn<>(ResourceBundleUtil.getString("DccProtocol"));
		protocolCol.setCellValueFactory(new PropertyValueFactory<>("protocol"));
		// Maps protocol ids 0 to 3 to LokType names; any other id shows the unknown name.
		protocolCol.setCellValueFactory(t -> {
		    final SimpleObjectProperty<String> property = new SimpleObjectProperty<>();
		    if (t != null) {
		    	switch (t.getValue().getProtocol()) {
				    case 0: { property.set(LokType.LOK_UNKNOWN.getName()); break; }
				    case 1: { property.set(LokType.LOK_DCC.getName()); break; }
				    case 2: { property.set(LokType.LOK_MOT.getName()); break; }
				    case 3: { property.set(LokType.LOK_MFX.getName()); break; }
				    default: { property.set(LokType.LOK_UNKNOWN.getName()); break; }
		    	}
		    }
		    return property;
		});
		
		loklist.setStyle("-fx-border-color: #d0d0d0; "+
				"-fx-background-insets: 0;");
		
		loklist.getColumns().addAll(addrCol, nameCol, protocolCol);
		// left-align the column header labels once the table is first laid out
		loklist.widthProperty().addListener((src,o,n) -> {
			Platform.runLater(() -> {
				if (o != null && o.intValue() > 0) {
					return;
				}
				for (Node node: loklist.lookupAll(".column-header > .label")) {
					if (node instanceof Label) {
						((Label) node).setAlignment(Pos.BASELINE_LEFT);
					}
				}
			});
		});
		// Keeps the table height in step with its row count when the item list changes.
		loklist.getItems().addListener(
				(ListChangeListener<Object>)c -> setTableHeightByRowCount(loklist, c.getList()));
		// Both height calculations multiply by this fixed row height of 25; the min and max
		// heights follow the preferred height through the bindings.
		loklist.setFixedCellSize(25);
		loklist.minHeightProperty().bind(loklist.prefHeightProperty());
		loklist.maxHeightProperty().bind(loklist.prefHeightProperty());
		
		loklist.setRowFactory( tv -> {
		    TableRow<DccItem> row = new TableRow<>();
		    // Double-clicking a filled row loads that loco, titles the gauge with its protocol and
		    // address, and closes the popup.
		    row.setOnMouseClicked(event -> {
		        if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
		        	DccItem rowData = row.getItem();
		        	createNewLok(null, rowData);
		        	gauge.setTitle(String.format("%s/%d", ProtocolName.getProtcol(rowData.getProtocol()), rowData.getAddr()));
					popup.hide();
		        }
		    });
		   return row ;
		});
		
		final StackPane stackPane = new StackPane(loklist);
		popup.getContent().add(stackPane);
	}
	
	private void updateFKeys(int startKey) {
		final int maxKeys = 8;
		if (startKey + maxKeys <= noFKeys && startKey - maxKeys >= 0) {
			return;
		}
	}
	
	/**
	 * Removes the opposite style class and adds its own. Powered shows STOP with a black gauge and
	 * enables address input; unpowered shows GO with a red gauge and disables it. The null check
	 * covers the first call from setObject, which runs before dccaddress is created.
	 */
	private void updateBoosterStatus(boolean status) {
		if (status) {
			stopButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("BoosterStatusConnectedText")));
			stopButton.getStyleClass().remove("jfx-go-fbutton");
			stopButton.getStyleClass().add("jfx-stop-fbutton");
			stopButton.setText(ResourceBundleUtil.getString("stopText"));
			if (dccaddress != null)
				dccaddress.setDisable(false);
			gauge.setBackgroundPaint(Color.BLACK);
		} else {
			stopButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("BoosterStatusDisconnectedText")));
			stopButton.getStyleClass().remove("jfx-stop-fbutton");
			stopButton.getStyleClass().add("jfx-go-fbutton");
			stopButton.setText(ResourceBundleUtil.getString("goText"));
			if (dccaddress != null)
				dccaddress.setDisable(true);
			gauge.setBackgroundPaint(Color.rgb(128, 0, 0));
		}
	}
	
	/**
	 * Runs on each key release in the address field: a valid address loads a DCC loco at once,
	 * while an invalid one disables the controls. A NumberFormatException is rethrown unchecked.
	 */
	private void checkDccInput() {
		try {
			if (DataValidation.textDccAddress(dccaddress, null, ResourceBundleUtil.getString("DccInvalidAddrErrorText"))) {
				createNewLok(dccaddress.getText(), null);
			} else {
				enableDialogControls(false);
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * With no item, addr is parsed as a DCC address with 28 steps and UID 0; otherwise the item's
	 * values are copied and the field and gauge title are updated. The direction resets to
	 * forward, and enableDialogControls binds the gauge to the new loco's speed, which is why the
	 * old binding is removed first.
	 */
	private void createNewLok(String addr, DccItem dccItem) {
		if (lok != null)
			gauge.valueProperty().unbindBidirectional(lok.speedProperty());
		if (dccItem == null) {
			this.lok = new DccLok(Integer.parseInt(addr), dcc);
			lok.setProtocol(ProtocolName.DCC.getId());
			lok.setSpeedSteps(SpeedSteps.steps28.getValue());
			lok.setUid(0);
			protocol = lok.getProtocol();
		} else {
			this.lok = new DccLok(dccItem.getAddr(), dcc);
			lok.setProtocol(dccItem.getProtocol());
			lok.setSpeedSteps(dccItem.getSpeedSteps());
			lok.setUid(dccItem.getUid());
			protocol = lok.getProtocol();
			dccaddress.setText(String.valueOf(dccItem.getAddr()));
			gauge.setTitle(String.format("%s/%d", ProtocolName.getProtcol(dccItem.getProtocol()), dccItem.getAddr()));
		}
		// Motorola limits the key count to 4; every other protocol uses all noFKeys.
		noButtons = (protocol == ProtocolName.Motorola.getId()) ? 4 : noFKeys;
		lok.directionProperty().set(true);
		fwdButton.setGraphic(new ImageView(fwdonimg));
		bckButton.setGraphic(new ImageView(bckoffimg));

		enableDialogControls(true);
		nextButton = showButtons(0);
	}
	
	/**
	 * Enabling also binds the gauge bidirectionally to the loco's speed, so the slider, knob and
	 * gauge all set it; disabling clears the gauge title. The function toggles follow the knob's
	 * disabled state just set, and are hidden while disabled.
	 */
	private void enableDialogControls(boolean enable) {
		if (enable) {
			if (lok != null) {
				gauge.valueProperty().bindBidirectional(lok.speedProperty());
				gauge.setTitle(String.format("%s/%d", ProtocolName.getProtcol(protocol), lok.getAddr()));
			}
			speedSlider.setDisable(false);
			knob.setDisable(false);
			knob.setIsFirst(true);
			gauge.setDisable(false);
			showButton.setVisible(true);
			leftbox.setDisable(false);
			rightbox.setDisable(false);
			fwdButton.setDisable(false);
			bckButton.setDisable(false);
		} else {
			speedSlider.setDisable(true);
			knob.setDisable(true);
			gauge.setDisable(true); gauge.setTitle("");
			showButton.setVisible(false);
			leftbox.setDisable(true);
			rightbox.setDisable(true);
			fwdButton.setDisable(true);
			bckButton.setDisable(true);
		} 

		switchbuttons.forEach(b -> { b.setDisable(knob.isDisabled()); b.setVisible(!knob.isDisabled());} );
	}

	/**
	 * Opens the configured URL in the system browser; a failure, or a platform without browse
	 * support, is reported in a message window.
	 */
	private void actionLoDiCon(ActionEvent event) {
        Desktop desktop = Desktop.getDesktop(); 
        if(desktop.isSupported(Desktop.Action.BROWSE)) 
        { 
				try {
					desktop.browse(new URI(ResourceBundleUtil.getString("LoDiConURL")));
				} catch (Exception ex) {
					new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), 
							ResourceBundleUtil.getString("ExceptionText"), 
							ResourceBundleUtil.getString("ExceptionInfoText"), 
							ex);
				}
        } 
	    else{ 
	    	new MessageWindow().showInformation(ResourceBundleUtil.getString("PlatformText"), 
					ResourceBundleUtil.getString("ConnectionFailureText"), 
					ResourceBundleUtil.getString("UnsupportedText"), 
					Alert.AlertType.WARNING); 
		} 		
	}
	
	/**
	 * Clears both side boxes and fills them with up to eight toggles starting at index nextButton.
	 * Returns the index after the last one shown, wrapped to 0 when that equals noButtons and
	 * paging is active.
	 */
	private int showButtons(int nextButton) {
    	int newValue = nextButton;
    	int h = 0;
    	int noKeys = 0;

    	leftbox.getChildren().clear();
    	rightbox.getChildren().clear();
    	
    	// first four keys go to the left box, the next four to the right box
    	for (int i = 0; i <= noButtons; i++) {
    		// Keys below nextButton are skipped. h becomes 1 on the first key and 2 on the fifth,
    		// so four go left and the rest right. With noButtons 32, start 0 shows F0–F7 and
    		// returns 8, and start 24 shows F24–F31 and returns 0. With noButtons 4 the loop runs
    		// i from 0 to 4, putting F0–F3 left and F4 right.
    		if (i >= nextButton && noKeys < maxFKeys) {
    			if (noKeys % 4 == 0)
    				h++;
    			JFXToggleNode bt = switchbuttons.get(newValue);
    			if (h == 1)
    				leftbox.getChildren().add(switchbuttons.get(newValue));
    			else
    				rightbox.getChildren().add(switchbuttons.get(newValue));
    			noKeys++;
    			newValue++;
    		}
    	}

		// The page button appears only when there are more keys than fit on one page, and is
		// labelled with the next start, such as "F8+", or "F0+" after the last page.
		if (noButtons > maxFKeys) {
	    	if (newValue == noButtons) newValue = 0;
	    	String text = String.format("F%d+", newValue);

			showButton.setPrefWidth(40);
			showButton.setPrefHeight(40);
			showButton.setVisible(true);
			showButton.setDisable(false);
			showButton.setText(text);
			showButton.setTooltip(new Tooltip(text));
			rightbox.getChildren().add(showButton);
		} else {
			showButton.setVisible(false);
			showButton.setDisable(true);
		}	
		
		return newValue;
    }
}
