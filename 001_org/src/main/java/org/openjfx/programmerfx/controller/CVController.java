/*
 * Reads and writes decoder configuration variables (CVs) through a LoDiRektor device. initialize
 * wires the kind and CV combo boxes, the address spinner, the eight bit checkboxes and the value
 * field. setObject then binds to the device: it registers on its event bus, builds the ribbon and
 * selects kind 0, which loads a template or a built-in CV list. Read and write actions fill the
 * shared decoder list with DecoderModel tasks, send them from a daemon thread and wait on each
 * one, while eventReceived copies the returned values into the models whose CV number matches.
 * isRunningProperty prevents overlapping operations, and a CV-1 write first reads CV-29 into
 * cvvalues and only then starts CvWriteTask.
 */
package org.openjfx.programmerfx.controller;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.models.DecoderRecord;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(CVController.class);

	/**
	 * Eight boxes in left-to-right order: index 0 stands for bit 7 (value 128) and index 7 for bit
	 * 0 (value 1).
	 */
	private final ArrayList<CheckBox> cvbits = new ArrayList<>();
	/**
	 * Backs the items of cvnumber directly, so clearing or resetting this list changes the combo
	 * box contents at once.
	 */
	private final ObservableList<Integer> cvs = FXCollections.observableArrayList();
	/**
	 * Models of the current read or write. Each operation clears it first, and eventReceived
	 * searches it by CV number.
	 */
	private final ObservableList<DecoderModel> decoder = FXCollections.observableArrayList();
	/**
	 * Set to true before a read or write thread starts and back to false by the task callbacks or
	 * by eventReceived once no model is running. CvRead, CvWrite and CvWriteTask return
	 * immediately while it is true.
	 */
	private final BooleanProperty isRunningProperty = new SimpleBooleanProperty(false);
	/**
	 * Collects CV-29 read results from CvWrite. It is cleared before each new result is added.
	 */
	private final ObservableList<DecoderModel> cvvalues = FXCollections.observableArrayList();
	// Images
	private final ImageView imgfailed = new ImageView(ImageUtils.getImage("icons8-hohes-risiko-32px.png", 16));
	/**
	 * A single node that is placed on whichever button starts an operation. A JavaFX node has at
	 * most one parent, so it shows on one button at a time.
	 */
	private final Node imgrunning = Utils.newProcessIndicator(16);
	private final ImageView imgcompleted = new ImageView(ImageUtils.getImage("icons8-ok-24px.png", 16));

	@FXML
	private VBox vbox;

	@FXML
	private BorderPane borderpane;

	@FXML
	private Ribbon ribbon;

	@FXML
	private JFXComboBox<Integer> cvkindselect;

	@FXML
	private Label cvNumberText;

	@FXML
	private Spinner<Integer> cvaddr;

	@FXML
	private JFXComboBox<Integer> cvnumber;

	@FXML
	private TextField cvvalue;

	@FXML
	private HBox bitlist;

	@FXML
	private JFXButton readbutton;

	@FXML
	private JFXButton writebutton;

	@FXML
	private Label messageText;

	/**
	 * Created in setObject only when the device is a LoDiRektor. The read, write and booster
	 * handlers use it without a null check, so they depend on setObject having received such a
	 * device.
	 */
	private DCC dcc = null;

	private EventBus eventBus;

	/**
	 * Template for the selected kind. It is null when the template file could not be read, and
	 * descriptions then come from resource keys of the form cv.KK.NNN.
	 */
	private DecoderRecord decoderRecord = null;

	private JFXButton ribbonBoosterButton;
	/**
	 * Created in createRibbonTabs in both branches. When selected, accessory addresses are shifted
	 * by the offset during accessory CV writes and reads.
	 */
	private CheckBox dccAddrOffset;

	// Check boxes to select prog/main mode
	private CheckBox progcheckbox = null;
	/**
	 * The main, prog and long-address boxes are created only when a CV programmer is available.
	 * Any code that reaches them when none is available finds them null.
	 */
	private CheckBox longaddrcheckbox = null;
	private CheckBox maincheckbox = null;

	private CheckMenuItem menuitem;
	private RibbonItem dccAddrOffsetRibbonItem;
	private Button ribbonGroupCloseButton;
	/**
	 * Copied from the device in setObject. When true it allows reads, adds the channel boxes and
	 * raises the accepted CV number range from 255 to 1024.
	 */
	private Boolean cvprogAvailable = false;

	/**
	 * Clear N-th bit from given number (5,4,3,2,1,0)
	 * 
	 * @param number
	 * @param bit
	 * @return number - with cleared N-th bit
	 */
	public static int clearNthBit(int number, int bit) {
		// Example: clearNthBit(11, 1) turns 0b1011 into 0b1001, which is 9.
		return number & ~(1 << bit);
	}

	/**
	 * Set N-th bit in given number (5,4,3,2,1,0)
	 * 
	 * @param number
	 * @param bit
	 * @return number - with N-th bit set
	 */
	public static int setNthBit(int number, int bit) {
		// Example: setNthBit(8, 2) turns 0b1000 into 0b1100, which is 12.
		return number | (1 << bit);
	}

	/**
	 * Toggle N-th bit in given number (5,4,3,2,1,0)
	 * 
	 * @param number
	 * @param bit
	 * @return number - with N-th bit toggled
	 */
	public static int toggleNthBit(int number, int bit) {
		// Example: toggleNthBit(5, 0) turns 0b101 into 0b100, which is 4.
		return number ^ (1 << bit);
	}

	/**
	 * Check whether N-th bit is set (1) or not set (0) in given number (5,4,3,2,1,0)
	 * 
	 * @param number
	 * @param bit
	 * @return true if bit is equal to 1, false if bit is equal to 0
	 */
	public static boolean isNthBitSet(int number, int bit) {
		// Shifts the wanted bit into position 0 and masks it. Example: for 6 and bit 1, 6 >> 1 is
		// 3 and 3 & 1 is 1, so the result is true.
		return ((number >> bit) & 1) == 1;
	}

	/**
	 * Runs the continuation after a delay and waits for the delay task to finish.
	 * 
	 * @param millis       milliseconds for sleeper
	 * @param continuation action run when the delay succeeded
	 */
	public static void delay(final long millis, Runnable continuation) {
		// The sleep runs on a new thread. An interrupt ends it early, and the task still completes
		// normally.
		Task<Void> sleeper = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
				return null;
			}
		};
		// Task callbacks run on the JavaFX application thread once the task has finished.
		sleeper.setOnSucceeded(event -> continuation.run());
		new Thread(sleeper).start();
		try {
			// get() blocks the calling thread until the sleep ends. The success handler is queued
			// on the JavaFX thread, so when delay is called from that thread the continuation only
			// runs after delay has returned. Any exception from get() is ignored.
			sleeper.get();
		} catch (Exception e) {
		}
	}

	/**
	 * Message response from eventbus.
	 * 
	 * Reported CV numbers are zero based, so the reported cv number is
	 * incremented before doing comparisons or storing results.
	 * 
	 * @param e
	 */
	@Subscribe
	public void eventReceived(EventModel e) {
		// Logs the event type, the command byte in hex and every data byte as two hex digits.
		String logMsg = String.format("<< %s (%02X)", e.getType(), e.getCmd());
		for (int i = 0; i < e.getEventData().length; i++) {
			logMsg += String.format(" %02X", e.getEventData()[i]);
		}
		log.info(logMsg);
		// Check received message
		if ((e.getCmd() & 0x0ff) == Reference.LODI_CMD_LOCO_CV.intValue()
				|| (e.getCmd() & 0x0ff) == Reference.LODI_CMD_ACCESSORY_CV.intValue()) {
			// Loco and accessory CV replies need at least seven data bytes: address in bytes 1–2
			// (low byte first), a mode byte at 3, the CV in bytes 4–5 (low byte first) and the
			// value at 6.
			if (e.getEventData().length < 7) {
				return;
			}
			// Make sure we are only getting read responses
			if (e.getEventData()[3] != 2) {
				return;
			}
			// Example: data[1] = 0x34 and data[2] = 0x12 give address 0x1234, which is 4660. The
			// CV is assembled the same way.
			int addr = e.getEventData()[2] << 8 | e.getEventData()[1] & 0x0FF;
			int cv = e.getEventData()[5] << 8 | e.getEventData()[4] & 0x0FF;
			int value = e.getEventData()[6] & 0x0FF;
			cv++; // Adjust base cv
			log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0x0ff, addr, cv,
					value));
			// Every queued model whose CV matches takes the value and is marked completed.
			// Example: a reported CV 28 becomes 29 and completes the CV-29 model.
			for (DecoderModel m : decoder) {
				if (m.getCv().equals(cv)) {
					m.setNewValue(value);
					m.setStatus(DecoderModel.Status.Completed);
					// Only models that carry a task get the value, the CV and the device-built
					// response message copied onto that task.
					if (m.getTask() != null) {
						m.getTask().setValue(value);
						m.getTask().setCV(m.getCv());
						m.getTask().setMessage(dcc.getLoDiRektor().getCvProgInstance().createCVresponse(m));
						m.getTask().setStatus(TaskModel.Status.Completed);
					}
				}
			}
			// The running flag is cleared once no queued model of this read still waits.
			if (decoder.stream().noneMatch(DecoderModel::isRunning)) {
				isRunningProperty.set(false);
			}
		}
		// Programming-track replies use another layout and need at least five bytes: address in
		// byte 0, the CV in bytes 2–3 (high byte first) and the value in byte 4.
		if ((e.getCmd() & 0x0ff) == Reference.LODI_CMD_PROG_TRACK_CV.intValue()) {
			if (e.getEventData().length < 5) {
				return;
			}
			int addr = e.getEventData()[0] & 0x0FF;
			int cv = e.getEventData()[2] << 8 | e.getEventData()[3] & 0x0FF; // MSB
			int value = e.getEventData()[4] & 0x0FF;
			// If the top bit of the CV high byte is set, it is masked off before combining.
			// Example: 0x81 and 0x05 give 0x0105, which is 261, and 262 after the base adjustment.
			if ((e.getEventData()[2] & 0x80) != 0) {
				cv = (byte) ((e.getEventData()[2] & (byte) ~0x80)) << 8 | e.getEventData()[3] & 0x0FF; // MSB
			}
			cv++; // Adjust base cv
			log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0x0ff, addr, cv,
					value));
			// Same completion rule as the loco/accessory branch, but the task of a matching model
			// is used without a null check.
			for (DecoderModel m : decoder) {
				if (m.getCv().equals(cv)) {
					m.setNewValue(value);
					m.setStatus(DecoderModel.Status.Completed);
					m.getTask().setValue(value);
					m.getTask().setCV(m.getCv());
					m.getTask().setMessage(dcc.getLoDiRektor().getCvProgInstance().createCVresponse(m));
					m.getTask().setStatus(TaskModel.Status.Completed);
				}
			}
			if (decoder.stream().noneMatch(DecoderModel::isRunning)) {
				isRunningProperty.set(false);
			}
		}
	}

	/**
	 * Initialize CV programmer window and all objects.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// CV kind select item list
		cvkindselect.setItems(FXCollections.observableArrayList(0, 1, 2, 3));
		// Kinds 0–3 are shown with their resource strings, and any other value shows "undefined".
		// fromString maps the resource key names, not the translated text, back to numbers, and
		// unknown text gives 0.
		cvkindselect.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer value) {
				String str = "undefined";
				switch (value) {
				case 0:
					str = ResourceBundleUtil.getString("DccLokKind");
					break;
				case 1:
					str = ResourceBundleUtil.getString("DccSwitchKind");
					break;
				case 2:
					str = ResourceBundleUtil.getString("LoDi83ACKind");
					break;
				case 3:
					str = ResourceBundleUtil.getString("LoDiServoDCCKind");
					break;
				default:
					break;
				}
				return str;
			}

			@Override
			public Integer fromString(String string) {
				Integer ret = 0;
				switch (string) {
				case "DccLokKind":
					ret = 0;
					break;
				case "DccSwitchKind":
					ret = 1;
					break;
				case "LoDi83ACKind":
					ret = 2;
					break;
				case "LoDiServoDCCKind":
					ret = 3;
					break;
				default:
					break;
				}
				return ret;
			}
		});
		// Changing the kind rebuilds the CV list. The template file name is built from the new
		// kind and 0. On success every template CV is added, and the CV-1 entry also sets the
		// address spinner range from its min/max values (starting at 3) and sets the description
		// label.
		cvkindselect.valueProperty().addListener((obj, o, n) -> {
			String filename = String.format(Reference.DEFAULT_LOCO_TEMPLATE_FILE, n, 0);
			log.info("Reading template file ({}) ...", filename);
			decoderRecord = null;
			cvs.clear();
			// Iterate over list to receive current CV number available
			try {
				decoderRecord = new DecoderRecord().read(filename);
				for (int i = 0; i < decoderRecord.getCvs().size(); i++) {
					if (decoderRecord.getCvs().get(i).getCv().equals(1)) {
						cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
								decoderRecord.getCvs().get(i).itemMinValueProperty().get(),
								decoderRecord.getCvs().get(i).itemMaxValueProperty().get(), 0x03));
						cvNumberText.setText(
								ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription()));
						cvNumberText.setTooltip(
								new Tooltip(ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription())));
					}
					cvs.add(decoderRecord.getCvs().get(i).getCv());
					cvnumber.setValue(1);
				}
			} catch (IOException e) {
				// On a read failure decoderRecord stays null and built-in lists are used. Kind 0
				// allows addresses 1–10239 starting at 3; kinds 1–3 allow 1–2048 starting at 1.
				// Any other kind leaves the list cleared.
				log.warn("Unable to read file ({}). Exception is ({}).", filename, e.getMessage());
				switch (n) {
				case 0:
					cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10239, 0x03));
					// Add CVs per kind
					cvs.setAll(1, 2, 3, 4, 5, 6, 7, 8, 29);
					break;
				case 1:
					cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048, 0x01));
					// Add CVs per kind
					cvs.setAll(1, 7, 8, 29);
					break;
				case 2:
					cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048, 0x01));
					// Add CVs per kind
					cvs.setAll(1, 7, 8, 29, 51, 52, 53, 54);
					break;
				case 3:
					cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048, 0x01));
					// Add CVs per kind
					cvs.setAll(1, 7, 8, 29, 33, 34, 35, 36, 41, 42, 57, 58, 61, 62, 108, 109);
					break;
				default:
					break;
				}
				cvnumber.setValue(1); // make sure we are refreshing
				// The description key combines kind and CV. Example: kind 0 with CV 1 gives
				// "cv.00.001".
				cvNumberText.setText(ResourceBundleUtil
						.getString(String.format("cv.%02d.%03d", cvkindselect.getValue(), cvnumber.getValue()), false));
			}
		});
		// CV address spinner (with editor)
		cvaddr.setEditable(true);
		// Each key release re-checks the address text, and reading stays enabled only while it is
		// a number from 1 to 10239.
		cvaddr.setOnKeyReleased(event -> readbutton.setDisable(!DataValidation.textNumericRange(cvaddr.getEditor(), null,
				String.format(ResourceBundleUtil.getString("DccInvalidAddrErrorText")), 1, 10239)));
		// CV address number select item (combo box)
		cvnumber.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer value) {
				if (value == null) {
					return "";
				}
				return value.toString();
			}

			@Override
			public Integer fromString(String string) {
				// Keeps only the leading digits. Example: "29a" gives 29, while "abc" or "" gives
				// 1, so the value always becomes a number.
				String allowedCharacters = "0123456789";
				String currentText = string;
				for (int i = 0; i < currentText.length(); ++i) {
					if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
						currentText = currentText.substring(0, i);
						break;
					}
				}
				if (currentText.length() > 0) {
					return Integer.parseInt(currentText);
				} else {
					return 1;
				}
			}
		});
		// Show readable string instead of raw cv number
		cvnumber.setCellFactory(param -> new ListCell<Integer>() {
			@Override
			protected void updateItem(Integer item, boolean bln) {
				super.updateItem(item, bln);
				// With a template, a cell shows "description (number)" only for CVs found in it,
				// and other items keep the text already on the cell. Without a template, the text
				// comes from the cv.KK.NNN resource key.
				if (decoderRecord != null) {
					for (int i = 0; i < decoderRecord.getCvs().size(); i++) {
						if (decoderRecord.getCvs().get(i).getCv().equals(item)) {
							setText(String.format("%s (%d)",
									ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription(), false),
									item));
							return;
						}
					}
				} else {
					setText(String.format("%s (%d)",
							ResourceBundleUtil.getString(String.format("cv.%02d.%03d", cvkindselect.getValue(), item),
									false),
							item));
				}
			}
		});
		// Update cv number input text
		cvnumber.setEditable(true);
		// Shares the cvs list, so the kind listener updates the choices without resetting the
		// items.
		cvnumber.setItems(cvs);
		// A typed CV number must be 0–1024 with a programmer and 0–255 without one. An
		// out-of-range number disables reading and sets an error tooltip.
		cvnumber.setOnKeyReleased(event -> {
			if (cvprogAvailable) {
				if (DataValidation.textNumericRange(cvnumber.getEditor(), null,
						String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 1024), 0,
						1024)) {
					readbutton.setDisable(false);
				} else {
					cvnumber.setTooltip(new Tooltip(
							String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 1024)));
					readbutton.setDisable(true);
				}
			} else {
				if (DataValidation.textNumericRange(cvnumber.getEditor(), null,
						String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 255), 0,
						255)) {
					readbutton.setDisable(false);
				} else {
					cvnumber.setTooltip(new Tooltip(
							String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 255)));
					readbutton.setDisable(true);
				}
			}
		});
		// Update CV num text when cv changed
		cvnumber.valueProperty().addListener((observable, oldValue, newValue) -> {
			// With a template, a CV that is not in it leaves the label unchanged, because only
			// matching entries set the text.
			if (newValue != null) {
				if (decoderRecord != null) {
					for (int i = 0; i < decoderRecord.getCvs().size(); i++) {
						if (decoderRecord.getCvs().get(i).getCv().equals((Integer) newValue)) {
							cvNumberText
									.setText(ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription()));
							cvNumberText.setTooltip(
									new Tooltip(ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription())));
							return;
						}
					}
				} else {
					cvNumberText.setText(
							ResourceBundleUtil.getString(String.format("cv.%02d.%03d", cvkindselect.getValue(), newValue),
									false));
				}
			}
		});
		/*
		 * CV 0-7 bit mapping
		 */
		for (int i = 0; i < 8; i++) {
			// The eight bit boxes go into bitlist before the byte label, so the label sits to the
			// right of bit 0.
			CheckBox bitBox = new CheckBox();
			cvbits.add(bitBox);
			bitlist.getChildren().add(bitBox);
		}
		Label byteLabel = new Label(ResourceBundleUtil.getString("ByteLabel"));
		byteLabel.setPadding(new Insets(0, 0, 0, 5));
		bitlist.getChildren().add(byteLabel);
		// Update cv value input text from cvbits change
		cvbits.forEach(b -> b.pressedProperty().addListener((obj, o, n) -> {
			// i counts down from 7 as idx counts up, so box idx maps to bit 7 − idx. A selected
			// box clears that bit and an unselected one sets it, applied to the number in cvvalue.
			// Example: value 0 with box 0 unselected gives 128.
			int i = cvbits.size() - 1;
			int cv = 0;
			// An empty field counts as 0. Any other text goes through parseInt, which throws
			// NumberFormatException on non-numeric input.
			if (cvvalue.getText().isEmpty())
				cv = 0;
			else
				cv = Integer.parseInt(cvvalue.getText());
			for (int idx = 0; idx < cvbits.size(); idx++) {
				if (cvbits.get(idx).pressedProperty() == obj) {
					log.debug(String.format("Idx (%d), bit (%d)", idx, i));
					if (cvbits.get(idx).isSelected())
						cv = clearNthBit(cv, i);
					else
						cv = setNthBit(cv, i);
				}
				i--;
			}
			cvvalue.setText(Integer.valueOf(cv).toString());
			// Any bit change enables writing, with no further range check.
			writebutton.setDisable(false);
		}));
		// Update cvbits from cvvalue change
		cvvalue.setOnKeyReleased(event -> checkCvValueInput());
		// Disable buttons (no action available at startup)
		readbutton.setDisable(true);
		// Both buttons start disabled until input validates or setObject enables reading.
		writebutton.setDisable(true);
	}

	/**
	 * Must run after initialize. Only a LoDiRektor device (exact class, not subclasses) gets bus
	 * registration, a DCC wrapper, the ribbon and the channel listeners. Selecting kind 0 at the
	 * end then loads the CV list for any device.
	 */
	@SuppressWarnings("unchecked")
	public void setObject(DeviceObject device, CheckMenuItem menuitem) {
		this.menuitem = menuitem;
		if (device.getClass() == LoDiRektor.class) {
			eventBus = device.getRootController().getEventBus();
			eventBus.register(this);
			dcc = new DCC("DCC", (LoDiRektor) device);
			// Registers this controller with the device, and exitButtonOnAction removes it again.
			dcc.getLoDiRektor().setCVcontroller(this);
			// Has to be read before createRibbonTabs, because it decides which ribbon items and
			// checkboxes are created.
			cvprogAvailable = dcc.getLoDiRektor().isCvProgAvailable();
			// Create ribbon menu tabs
			createRibbonTabs();
			// DCC protocol ?
			if (dcc.getLoDiRektor().getProtocol() == 1) {
				dcc.setDccActive(true);
			}
			// Show current booster power
			updateBoosterStatus(dcc.getLoDiRektor().getBoosterPower());
			// Listen to any booster state changes (connected/disconnected)
			dcc.getLoDiRektor().boosterPowerProperty()
					.addListener((o, ov, nv) -> Platform.runLater(() -> updateBoosterStatus(nv)));
			// The offset box starts from the device setting. The booster listener above uses
			// runLater so the button is updated on the JavaFX thread, whatever thread changes the
			// property.
			dccAddrOffset.setSelected(dcc.getLoDiRektor().getDccAddrOffset());
			// Monitor pom or prog status if cv programmer available
			if (cvprogAvailable) {
				// Prog status channel observer...
				readbutton.setDisable(false);
				// The address spinner is disabled while prog is selected. This fits CvRead and
				// CvWrite, which pass address -1 when channel A status is 0.
				cvaddr.disableProperty().bind(progcheckbox.selectedProperty());
				// A change in either channel status refreshes both boxes from the device.
				dcc.getLoDiRektor().getCvProgInstance().statusAProperty().addListener((obs, oldStatus, newStatus) -> {
					updateChannelStatus();
				});
				dcc.getLoDiRektor().getCvProgInstance().statusBProperty().addListener((obs, oldStatus, newStatus) -> {
					updateChannelStatus();
				});
				// Main/Prog function...
				maincheckbox.setOnAction(event -> {
					// Passing true makes the handler send the channel command before the boxes are
					// re-synced.
					mainFunctionName(event, true);
				});

				progcheckbox.setOnAction(event -> {
					progFunctionName(event, true);
				});
				// Initial sync, so the boxes match the device statuses before any status change
				// arrives.
				updateChannelStatus();
			}
		}
		// Fires the kind listener whenever the current value is not already 0, which loads the
		// template or the built-in list and selects CV 1.
		cvkindselect.setValue(0);
		// Populate CV number description
		if (decoderRecord != null) {
			// With a template, the label shows the description of the selected CV. Without one, it
			// uses the resource key.
			for (int i = 0; i < decoderRecord.getCvs().size(); i++) {
				if (decoderRecord.getCvs().get(i).getCv().equals(cvnumber.getValue())) {
					cvNumberText.setText(ResourceBundleUtil.getString(decoderRecord.getCvs().get(i).getDescription()));
					break;
				}
			}
		} else {
			cvNumberText.setText(
					ResourceBundleUtil.getString(String.format("cv.%02d.%03d", cvkindselect.getValue(), cvnumber.getValue()), false));
		}
		// Task watcher
		isRunningProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldStatus,
					Boolean newStatus) {
				if (newStatus == false) {
				}
			}
		});
	}

	/**
	 * Update channel status checkboxes (main/prog).
	 */
	private void updateChannelStatus() {
		// A nonzero channel A status checks main, and a nonzero channel B status checks prog.
		maincheckbox.setSelected(dcc.getLoDiRektor().getCvProgInstance().getStatusA() != 0);
		progcheckbox.setSelected(dcc.getLoDiRektor().getCvProgInstance().getStatusB() != 0);
	}

	/**
	 * Function for enabling prog
	 * @param event
	 * @param status
	 */
	public void progFunctionName(ActionEvent event, boolean status) {
		// First makes prog and main mutually exclusive. setChannelB then receives whether channel
		// B status is currently nonzero, and updateChannelStatus resets both boxes from the device
		// statuses, so the boxes show the device state rather than the click.
		maincheckbox.setSelected(!progcheckbox.isSelected());
		if (status) {
			dcc.getLoDiRektor().getCvProgInstance().setChannelB(dcc.getLoDiRektor().getCvProgInstance().getStatusB() != 0);
		}
		updateChannelStatus();
	}

	/**
	 * Function for enabling main (pom)
	 * @param event
	 * @param status
	 */
	public void mainFunctionName(ActionEvent event, boolean status) {
		// Mirror of progFunctionName for channel A and the main box.
		progcheckbox.setSelected(!maincheckbox.isSelected());
		if (status) {
			dcc.getLoDiRektor().getCvProgInstance().setChannelA(dcc.getLoDiRektor().getCvProgInstance().getStatusA() != 0);
		}
		updateChannelStatus();
	}

	/**
	 * Update main checkbox status
	 * @param status
	 */
	public void setPomStatus(Boolean status) {
		// Only changes the box; no command is sent to the device.
		maincheckbox.setSelected(status);
	}

	/**
	 * Update prog checkbox status
	 * @param status
	 */
	public void setProgStatus(Boolean status) {
		// Only changes the box; no command is sent to the device.
		progcheckbox.setSelected(status);
	}

	/**
	 * Update booster button status
	 * 
	 * @param status
	 */
	private void updateBoosterStatus(boolean status) {
		// A new ImageView and tooltip are created on each call, chosen by the status.
		ribbonBoosterButton.setText(ResourceBundleUtil.getString("BoosterText"));
		ribbonBoosterButton
				.setGraphic(status ? new ImageView(ImageUtils.getImage("power_green.png"))
						: new ImageView(ImageUtils.getImage("power_red.png")));
		ribbonBoosterButton
				.setTooltip(status
						? new Tooltip(ResourceBundleUtil.getString("BoosterStatusConnectedText"))
						: new Tooltip(ResourceBundleUtil.getString("BoosterStatusDisconnectedText")));
	}

	/**
	 * Check cv value input depending on cv number and cv count supported.
	 */
	private void checkCvValueInput() {
		// Validates the address, the value and the CV number, then enables at most one of the two
		// buttons. With a programmer, an empty value means read and a valid value means write.
		int maxvalue;
		Boolean booleanCvValue;
		// Check DCC address input field
		Boolean booleanDccAddress = DataValidation.textNumericRange(cvaddr.getEditor(), null,
				String.format(ResourceBundleUtil.getString("DccInvalidAddrErrorText")), 1, 10239);
		// Check CV value input field for valid range
		booleanCvValue = true;
		// An empty value field counts as valid, so only the address and CV number decide.
		if (!cvvalue.getText().isEmpty()) {
			// Check each cv value by CV (not all have limited to max 255)
			maxvalue = 255;
			// CV 1 accepts values up to 9999, because long addresses are typed into the CV-1 value
			// field. Non-numeric CV text makes Integer.valueOf throw NumberFormatException.
			if (Integer.valueOf(cvnumber.getEditor().getText()) == 1) {
				maxvalue = 9999;
			}
			booleanCvValue = DataValidation.textNumericRange(cvvalue, null,
					String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), maxvalue), 0, maxvalue);
			if (booleanCvValue) {
				cvvalue.setTooltip(null);
			} else {
				cvvalue.setTooltip(new Tooltip(
						String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), maxvalue)));
			}
		}
		messageText.setText("");
		// Depending on cv programmer availability check cv number input
		// field for valid range
		Boolean booleanCvNumber;
		if (cvprogAvailable) {
			booleanCvNumber = DataValidation.textNumericRange(cvnumber.getEditor(), null,
					String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 1024), 0,
					1024);
		} else {
			booleanCvNumber = DataValidation.textNumericRange(cvnumber.getEditor(), null,
					String.format(ResourceBundleUtil.getString("CvInvalidValueErrorText"), 255), 0,
					255);
		}
		// Toggle read/write button states
		readbutton.setDisable(true);
		// Both buttons are disabled first, so only a branch below can enable one of them.
		writebutton.setDisable(true);
		try {
			// With a programmer: a valid address and CV with an empty value enables reading, and a
			// valid value enables writing. Without one, only writing can be enabled.
			if (cvprogAvailable) {
				if (booleanDccAddress && booleanCvNumber && cvvalue.getText().isEmpty()) {
					setBitMap();
					readbutton.setDisable(false);
					writebutton.setDisable(true);
				} else if (booleanDccAddress && booleanCvNumber && booleanCvValue) {
					setBitMap();
					writebutton.setDisable(false);
					readbutton.setDisable(true);
				}
			} else {
				if (booleanDccAddress && booleanCvNumber && booleanCvValue) {
					setBitMap();
					writebutton.setDisable(false);
					readbutton.setDisable(true);
				}
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException from the checks or from setBitMap is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reset button status to no task available.
	 * 
	 * @param button
	 */
	private void resetButton(JFXButton button) {
		// Removes the status icon and tooltip left on the other button by a previous operation.
		button.setGraphic(null);
		button.setTooltip(null);
	}

	@FXML
	private void CvRead(ActionEvent event) {
		// Reading needs a programmer, and a click while an operation runs is ignored.
		if (isRunningProperty.get() || !cvprogAvailable) {
			return;
		}
		/*
		 * Reset CV read/write window
		 */
		dcc.getLoDiRektor().getCvProgInstance().createNotificationsController();
		// Clears the error styling and the old value, so the result of this read replaces them.
		cvnumber.getEditor().pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), false);
		cvvalue.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), false);
		cvvalue.setText("");
		readbutton.setGraphic(imgrunning);
		readbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.read")));
		resetButton(writebutton);
		// Clear old bitmap pressed state of buttons
		setBitMap();
		// Drops the models of the previous operation before queuing new ones.
		decoder.clear();
		/*
		 * If long DCC address should be read (single steps through cvs 1, 17, 18, 29)
		 *  CV-1: short dcc address
		 *  CV-17 and CV-18: high and low byte of long dcc address
		 *  CV-29: long address flag and speed steps
		 */
		if (longaddrcheckbox.isSelected() && cvnumber.getValue() == 1) {
			// The address is -1 when channel A status is 0 (programming track); otherwise it is
			// the spinner address. The four reads are queued in the order 1, 17, 18, 29.
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 1, TaskType.TASK_CV, 0));
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 17, TaskType.TASK_CV, 0));
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 18, TaskType.TASK_CV, 0));
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 29, TaskType.TASK_CV, 0));
		} else {
			// A plain read queues one model for the selected CV.
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), cvnumber.getValue(), TaskType.TASK_CV, 0));
		}
		// Read cv value from selected dcc address
		Task task = new Task<Object>() {
			@Override
			protected Integer call() throws Exception {
				// Runs on the background thread. Each request is followed by waitForResponse for
				// its model before the next request is sent.
				isRunningProperty.set(true);
				// Send all tasks...
				for (DecoderModel m : decoder) {
					// Through track output
					if (dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
						// Channel A status 0 reads on the programming track by CV only. Otherwise
						// a POM read is sent: kind 0 uses the loco form, and other kinds use the
						// accessory form with the address cast to short and the offset flag.
						dcc.getLoDiRektor().getCvProgInstance().cvProgTrackRead(m.getTask().getCV());
					} else {
						// Through pom
						if (cvkindselect.getValue() == 0) {
							dcc.getLoDiRektor().getCvProgInstance().cvPomRead(m.getTask().getAddr(), m.getTask().getCV());
						} else {
							dcc.getLoDiRektor().getCvProgInstance().cvPomAccRead((short) m.getTask().getAddr(), m.getTask().getCV(), dccAddrOffset.isSelected());
						}
					}
					dcc.getLoDiRektor().getCvProgInstance().waitForResponse(m, null);
				}
				return 0;
			}

			@Override
			protected void failed() {
				log.info("READ task failed ...");
				// Shows the failure icon and marks every queued model and its task as failed, each
				// with a device-built message.
				readbutton.setGraphic(imgfailed);
				readbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.read.failed")));
				isRunningProperty.set(false);
				// Get all cvs and received answers
				for (DecoderModel m : decoder) {
					m.setStatus(DecoderModel.Status.Failed);
					m.getTask().setStatus(TaskModel.Status.Failed);
					m.getTask().setMessage(dcc.getLoDiRektor().getCvProgInstance().createCVresponse(m));
				}
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				// Get all cvs and received answers
				for (DecoderModel m : decoder) {
					// For a long-address scan, getLongAddr combines the queued reads. If the
					// result is above 127, the CV-1 task stores the CV-1 value as base address and
					// the long address as address. The field shows the combined address, and the
					// loop stops at the CV-1 model.
					if (longaddrcheckbox.isSelected() && cvnumber.getValue() == 1) {
						int addr = dcc.getLoDiRektor().getCvProgInstance().getLongAddr(decoder);
						if (m.getCv().equals(1)) {
							if (addr > 127) {
								m.getTask().setBaseAddr(m.getTask().getValue());
								m.getTask().setAddr(addr);
								m.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.cv.read.dcc.long.response"), Reference.formatter.format(LocalDateTime.now()), m.getTask().getBaseAddr(), addr));
							}
							cvvalue.setText(String.valueOf(addr));
							break;
						}
					} else {
						// For a single read the field takes that task's value. With several
						// models, the last one processed would win.
						cvvalue.setText(String.valueOf(m.getTask().getValue()));
					}
				}
				// Calculate bitmap from value
				setBitMap();
				log.info("READ task finished successfully ...");
				readbutton.setGraphic(imgcompleted);
				readbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.read.completed")));
				isRunningProperty.set(false);
			}
		};
		try {
			// Set before the thread starts, so a second click is rejected even before call() runs.
			isRunningProperty.set(true);
			Thread thread = new Thread(task);
			// A daemon thread does not keep the JVM alive if the window closes during a read.
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			log.error(String.format("READ Thread finished with error. Exception is (%s).", e.getMessage()));
		}
	}

	@FXML
	private void CvWrite(ActionEvent event) {
		// If not cv long address (cv=1) continue write operation
		if (cvnumber.getValue().intValue() != 1) {
			// Only CV-1 writes need the CV-29 read first; every other CV goes straight to
			// CvWriteTask.
			CvWriteTask(event);
			return;
		}
		if (isRunningProperty.get()) {
			return;
		}
		/*
		 * Reset CV read/write window
		 */
		dcc.getLoDiRektor().getCvProgInstance().createNotificationsController();
		writebutton.setGraphic(imgrunning);
		writebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.write")));
		resetButton(readbutton);
		decoder.clear();
		/*
		 * Read CV-29 first, so its current value is known when the long
		 * address flag is set or cleared while writing the dcc address.
		 */
		decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 29, TaskType.TASK_CV, 0));
		// Read cv value from selected dcc address
		Task task = new Task<Object>() {
			@Override
			protected Integer call() throws Exception {
				// Same sequential read loop as CvRead, here for the single CV-29 model.
				isRunningProperty.set(true);
				// Send all tasks...
				for (DecoderModel m : decoder) {
					// Through track output
					if (dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
						dcc.getLoDiRektor().getCvProgInstance().cvProgTrackRead(m.getTask().getCV());
					} else {
						// Through pom
						if (cvkindselect.getValue() == 0) {
							dcc.getLoDiRektor().getCvProgInstance().cvPomRead(m.getTask().getAddr(), m.getTask().getCV());
						} else {
							dcc.getLoDiRektor().getCvProgInstance().cvPomAccRead((short) m.getTask().getAddr(), m.getTask().getCV(), dccAddrOffset.isSelected());
						}
					}
					dcc.getLoDiRektor().getCvProgInstance().waitForResponse(m, null);
				}
				return 0;
			}

			@Override
			protected void failed() {
				log.info("READ task failed ...");
				// A failed CV-29 read shows its failure on the write button, and CvWriteTask is
				// not started.
				writebutton.setGraphic(imgfailed);
				writebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.read.failed")));
				isRunningProperty.set(false);
				// Get all cvs and received answers
				for (DecoderModel m : decoder) {
					m.setStatus(DecoderModel.Status.Failed);
					m.getTask().setStatus(TaskModel.Status.Failed);
					m.getTask().setMessage(dcc.getLoDiRektor().getCvProgInstance().createCVresponse(m));
				}
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				// Get all cvs and received answers
				cvvalues.clear();
				for (DecoderModel m : decoder) {
					cvvalues.add(m);
				}
				log.info("READ task finished successfully ...");
				// Must be false before CvWriteTask, which returns immediately while an operation
				// is flagged as running.
				isRunningProperty.set(false);
				// Write cv value to selected dcc address
				CvWriteTask(event);
			}
		};
		try {
			isRunningProperty.set(true);
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			log.error(String.format("READ Thread finished with error. Exception is (%s).", e.getMessage()));
		}
	}

	private void CvWriteTask(ActionEvent event) {
		// Reached from the write button for CVs other than 1, or from CvWrite's read callback for
		// CV 1.
		if (isRunningProperty.get()) {
			return;
		}
		/*
		 * Reset CV read/write window
		 */
		if (dcc.getLoDiRektor().isCvProgAvailable()) {
			dcc.getLoDiRektor().getCvProgInstance().createNotificationsController();
		}
		writebutton.setGraphic(imgrunning);
		writebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.write")));
		resetButton(readbutton);
		decoder.clear();
		// CV-1 writes take the CV-29 value read by CvWrite. It stays 0 when cvvalues holds no
		// CV-29 model.
		if (cvnumber.getValue() == 1) {
			Integer value = 0;
			for (DecoderModel m : cvvalues) {
				if (m.getTask().getCV() == 29) {
					value = m.getTask().getValue();
					break;
				}
			}
			// Addresses above 127 are written to CV-17 and CV-18. Example: 1000 gives CV-17 =
			// (1000 >> 8) + 192 = 195 and CV-18 = 1000 % 256 = 232.
			if (Integer.parseInt(cvvalue.getText()) > 127) {
				/*
				 * Long address: CV-17 holds the high byte (with bits 6 and 7 set),
				 * CV-18 the low byte and bit 5 of CV-29 enables the long address.
				 */
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 17, (Integer.parseInt(cvvalue.getText()) >> 8) + 192, TaskType.TASK_CV, 1));
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 18, Integer.parseInt(cvvalue.getText()) % 256, TaskType.TASK_CV, 1));
				// Sets bit 5 of the read CV-29 value. Example: 6 becomes 6 | 0x20 = 38.
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 29, (byte) (value | 0x20), TaskType.TASK_CV, 1));
			} else {
				// Short address: CV-1 holds the address, CV-17/CV-18 are cleared and the
				// long address flag in CV-29 is reset
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 1, Integer.parseInt(cvvalue.getText()), TaskType.TASK_CV, 1));
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 17, 0, TaskType.TASK_CV, 1));
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 18, 0, TaskType.TASK_CV, 1));
				// Clears bit 5 again. Example: 38 becomes 38 & ~0x20 = 6.
				decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), 29, (byte) (value & ~0x20), TaskType.TASK_CV, 1));
			}
		} else {
			// Any other CV gets one task with the typed value. parseInt throws if the field is not
			// a number.
			decoder.add(dcc.getLoDiRektor().getCvProgInstance().createCVtask(dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0 ? -1 : cvaddr.getValue(), cvnumber.getValue(), Integer.parseInt(cvvalue.getText()), TaskType.TASK_CV, 1));
		}
		// Write cv values to selected dcc address
		Task task = new Task<Object>() {
			@Override
			protected Integer call() throws Exception {
				// The route depends on programmer, kind and channel A status. Kind 0 writes on the
				// track by CV (status 0) or by POM with an address. Accessories with status 0 use
				// the DCC wrapper, with the address plus 3 when the offset is selected or minus 1
				// otherwise (5 becomes 8 or 4). Without a programmer, the wrapper sends loco or
				// accessory writes.
				for (DecoderModel m : decoder) {
					if (dcc.getLoDiRektor().isCvProgAvailable()) {
						// Loco decoder
						if (cvkindselect.getValue() == 0) {
							// Through track output
							if (dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
								dcc.getLoDiRektor().getCvProgInstance().cvProgTrackWrite(m.getTask().getCV(), m.getTask().getValue());
							} else {
								// Through pom
								dcc.getLoDiRektor().getCvProgInstance().cvPomWrite(m.getTask().getAddr(), m.getTask().getCV(), m.getTask().getValue());
							}
						} else {
							if (dcc.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
								dcc.cvPomWrite(Reference.LODI_CMD_ACCESSORY_CV, dccAddrOffset.isSelected() ? m.getTask().getAddr() + 3 : m.getTask().getAddr() - 1, m.getTask().getCV(), m.getTask().getValue());
							} else {
								dcc.getLoDiRektor().getCvProgInstance().cvPomAccWrite(m.getTask().getAddr(), m.getTask().getCV(), m.getTask().getValue(), dccAddrOffset.isSelected());
							}
						}
					} else {
						if (cvkindselect.getValue() == 0) {
							dcc.cvPomWrite(Reference.LODI_CMD_LOCO_CV, m.getTask().getAddr(), m.getTask().getCV(), m.getTask().getValue());
						} else {
							dcc.cvPomWrite(Reference.LODI_CMD_ACCESSORY_CV, dccAddrOffset.isSelected() ? m.getTask().getAddr() + 3 : m.getTask().getAddr() - 1, m.getTask().getCV(), m.getTask().getValue());
						}
					}
					// Called for each model before the next write is sent, as in the read loops.
					dcc.getLoDiRektor().getCvProgInstance().waitForResponse(m, null);
				}
				// Set once every write is sent; succeeded() resets it to false on the JavaFX
				// thread.
				isRunningProperty.set(true);
				return 0;
			}

			@Override
			protected void failed() {
				log.info("WRITE task failed ... No answer expected!");
				// A failure is shown with the completed icon and message, and every model and task
				// is marked Completed, matching the log line that no answer is expected.
				writebutton.setGraphic(imgcompleted);
				writebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.write.completed")));
				isRunningProperty.set(false);
				// Get all cvs and received answers
				for (DecoderModel m : decoder) {
					m.setStatus(DecoderModel.Status.Completed);
					m.getTask().setStatus(TaskModel.Status.Completed);
					m.getTask().setMessage(dcc.getLoDiRektor().getCvProgInstance().createCVresponse(m));
				}
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				log.info("WRITE task finished successfully ...");
				// Clears any validation message left by checkCvValueInput.
				messageText.setText("");
				writebutton.setGraphic(imgcompleted);
				writebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("message.cv.write.completed")));
				isRunningProperty.set(false);
			}
		};
		try {
			isRunningProperty.set(true);
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			log.error(String.format("WRITE Thread finished with error. Exception is (%s).", e.getMessage()));
		}
	}

	@FXML
	private void exitButtonOnAction(ActionEvent event) {
		// Unchecks the window's menu item and detaches from the device and the event bus, so no
		// further events reach this controller once it is closed.
		menuitem.setSelected(false);
		if (dcc != null) {
			dcc.getLoDiRektor().setCVcontroller(null);
		}
		if (eventBus != null) {
			eventBus.unregister(this);
			eventBus = null;
		}
		// The stage is found through the ribbon close button, so the ribbon must have been built.
		// Firing the close request lets the window's close handlers run before close().
		Stage stage = (Stage) ribbonGroupCloseButton.getScene().getWindow();
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		stage.close();
	}

	/**
	 * Set bit checkboxes from cv value.
	 */
	private void setBitMap() {
		// Clear all bits
		for (CheckBox cvbit : cvbits) {
			// All boxes are cleared first, so an empty or "-1" value leaves every bit unchecked.
			cvbit.setSelected(false);
		}
		// "-1" is treated as no value and removed from the field.
		if (cvvalue.getText().isEmpty() || cvvalue.getText().equals("-1")) {
			cvvalue.setText("");
			return;
		}
		// Long addresses (cv-1 above 255) have no bitmap
		if (Integer.valueOf(cvnumber.getEditor().getText()) == 1 && Integer.parseInt(cvvalue.getText()) > 255) {
			return;
		}
		// Box 7 − idx receives bit idx. Example: value 5 checks boxes 7 and 5, which are bits 0
		// and 2.
		int bit, i = cvbits.size();
		for (int idx = 0; idx < 8; idx++) {
			CheckBox c = cvbits.get(i - 1);
			bit = Integer.parseInt(cvvalue.getText());
			c.setSelected(isNthBitSet(bit, idx));
			i--;
		}
	}

	/**
	 * Create ribbon tab control and buttons for user interactions.
	 */
	private void createRibbonTabs() {
		/*
		 * Home ribbon
		 */
		// Create home tab
		RibbonTab homeTab = new RibbonTab();
		// Called once from setObject. It creates the channel, offset and long-address checkboxes
		// that setObject and the read and write code use later.
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));
		/*
		 * Booster button (on/off status)
		 */
		RibbonGroup ribbonGroup = new RibbonGroup();
		ribbonBoosterButton = new JFXButton();
		ribbonBoosterButton.setWrapText(true);
		ribbonBoosterButton.setContentDisplay(ContentDisplay.TOP);
		// Flips the device booster power and sends the new state. The button picture then follows
		// through the booster property listener.
		ribbonBoosterButton.setOnAction((event) -> {
			dcc.getLoDiRektor().setBoosterPower(!dcc.getLoDiRektor().getBoosterPower());
			dcc.getLoDiRektor().sendAllBoosterPower(dcc.getLoDiRektor().getBoosterPower());
		});
		ribbonGroup.getNodes().add(ribbonBoosterButton);
		// Optional scan button
		if (cvprogAvailable) {
			JFXButton ribbonSearchButton = new JFXButton();
			ribbonSearchButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-suche-32px.png")));
			ribbonSearchButton.setText(ResourceBundleUtil.getString("AddrText"));
			ribbonSearchButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("tooltip.scan.decoder.addr")));
			ribbonSearchButton.setWrapText(true);
			ribbonSearchButton.setContentDisplay(ContentDisplay.TOP);
			// The scan selects CV 1, clears the value and bits and turns on long-address mode, so
			// CvRead queues CVs 1, 17, 18 and 29.
			ribbonSearchButton.setOnAction((event) -> {
				cvnumber.setValue(1);
				cvvalue.setText("");
				setBitMap();
				longaddrcheckbox.setSelected(true);
				CvRead(event);
			});
			ribbonGroup.getNodes().add(ribbonSearchButton);
		}
		homeTab.getRibbonGroups().add(ribbonGroup);
		/*
		 * CV programmer ribbon
		 */
		if (cvprogAvailable) {
			// Create group box in ribbon for cv specific commands/buttons
			RibbonGroup cvprogRibbonGroup = new RibbonGroup();
			// The group title comes from the device's programmer instance.
			cvprogRibbonGroup.setTitle(dcc.getLoDiRektor().getCvProgInstance().getDisplayName());
			Column cvprogColumn = new Column();
			// Main button/item
			RibbonItem mainRibbonItem = new RibbonItem();
			mainRibbonItem.setLabel(ResourceBundleUtil.getString("MainButtonText"));
			maincheckbox = new CheckBox();
			mainRibbonItem.setItem(maincheckbox);
			cvprogColumn.getChildren().add(mainRibbonItem);
			// Prog button/item
			RibbonItem progRibbonItem = new RibbonItem();
			progRibbonItem.setLabel(ResourceBundleUtil.getString("ProgButtonText"));
			progcheckbox = new CheckBox();
			progRibbonItem.setItem(progcheckbox);
			cvprogColumn.getChildren().add(progRibbonItem);
			cvprogRibbonGroup.getNodes().add(cvprogColumn);
			homeTab.getRibbonGroups().add(cvprogRibbonGroup);
		}
		/*
		 * Preferences ribbon
		 */
		RibbonGroup prefRibbonGroup = new RibbonGroup();
		prefRibbonGroup.setTitle(ResourceBundleUtil.getString("PreferencesMenu"));
		Column labelColumn = new Column();
		RibbonItem labelRibbonItem = new RibbonItem();
		Column settingsColumn = new Column();
		// The offset box is built in both branches so setObject can always read it. The
		// long-address box exists only with a programmer and starts selected.
		if (cvprogAvailable) {
			Column cvprogColumn = new Column();
			// Decoder address offset by 4: (e.g. address 3 will shown as 3-4 if default
			// offset by 4)
			dccAddrOffsetRibbonItem = new RibbonItem();
			dccAddrOffsetRibbonItem.setLabel(ResourceBundleUtil.getString("DccAddrOffsetLabel"));
			dccAddrOffset = new CheckBox();
			dccAddrOffset.setTooltip(new Tooltip(ResourceBundleUtil.getString("DccAddrOffsetTooltip")));
			dccAddrOffsetRibbonItem.setItem(dccAddrOffset);
			cvprogColumn.getChildren().add(dccAddrOffsetRibbonItem);
			// Long DCC address item (item is selected then checkbox is set as default)
			RibbonItem readCvRibbonItem = new RibbonItem();
			readCvRibbonItem.setLabel(ResourceBundleUtil.getString("label.loco.scan.long.addr"));
			longaddrcheckbox = new CheckBox();
			longaddrcheckbox.setSelected(true);
			readCvRibbonItem.setItem(longaddrcheckbox);
			cvprogColumn.getChildren().add(readCvRibbonItem);
			prefRibbonGroup.getNodes().add(cvprogColumn);
		} else {
			// Decoder address offset by 4: (e.g. address 3 will shown as 3-4 if default
			// offset by 4)
			dccAddrOffsetRibbonItem = new RibbonItem();
			dccAddrOffsetRibbonItem.setLabel(ResourceBundleUtil.getString("DccAddrOffsetLabel"));
			dccAddrOffset = new CheckBox();
			dccAddrOffset.setTooltip(new Tooltip(ResourceBundleUtil.getString("DccAddrOffsetTooltip")));
			dccAddrOffsetRibbonItem.setItem(dccAddrOffset);
			settingsColumn.getChildren().add(dccAddrOffsetRibbonItem);
			prefRibbonGroup.getNodes().add(settingsColumn);
		}
		homeTab.getRibbonGroups().add(prefRibbonGroup);
		/*
		 * Close ribbon
		 */
		// Create group box in ribbon for file specific commands/buttons
		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));
		ribbonGroupCloseButton = new Button();
		ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
		ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
		ribbonGroupCloseButton.setWrapText(true);
		ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
		// Closing goes through exitButtonOnAction, which also uses this button's scene to find the
		// stage.
		ribbonGroupCloseButton.setOnAction((event) -> exitButtonOnAction(event));
		ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupCloseButton);
		homeTab.getRibbonGroups().add(fileRibbonGroup);
		// Add tab to ribbon
		ribbon.getTabs().add(homeTab);
	}

}
