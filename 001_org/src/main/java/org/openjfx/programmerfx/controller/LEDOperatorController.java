/*
 * Connects an SCLEDOperator's curves, effect values and start colour to the view. A combo box
 * picks a curve, and the table edits that curve's observable point list in place. Spinners mirror
 * the effect and start properties through two maps. setObject must come first: it fills the maps,
 * then either shows values already loaded or reads everything from the device. Each device
 * exchange runs in a background Task while the view is disabled, and spinner values reach the
 * properties only when sent.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.openjfx.devices.SC.LED.LEDCurve;
import org.openjfx.devices.SC.LED.LEDPoint;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SC-LED operator: its three curves, the weather effects and the start value, read from and
 * sent to the operator, and curves loaded from or saved to a file.
 */
public class LEDOperatorController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(LEDOperatorController.class);
	/** The point count shares a byte with the curve number on the wire. */
	private static final int MAX_POINTS = 15;
	/** 24 h in 2-second units. */
	private static final int MAX_TIME = 43200;
	/**
	 * Highest value a red, green, blue or white cell accepts.
	 */
	private static final int MAX_CHANNEL = 1023;

	private SCLEDOperator device;
	/**
	 * LinkedHashMap keeps the put order for forEach; both maps stay empty until setObject fills
	 * them.
	 */
	private final Map<Spinner<Integer>, IntegerProperty> effects = new LinkedHashMap<>();
	private final Map<Spinner<Integer>, IntegerProperty> startValue = new LinkedHashMap<>();

	@FXML private VBox content;
	@FXML private Label fwversion;
	@FXML private ComboBox<LEDCurve> curvechoice;
	@FXML private TextField curvename;
	@FXML private TableView<LEDPoint> pointtable;
	@FXML private TableColumn<LEDPoint, Integer> timecolumn;
	@FXML private TableColumn<LEDPoint, Integer> redcolumn;
	@FXML private TableColumn<LEDPoint, Integer> greencolumn;
	@FXML private TableColumn<LEDPoint, Integer> bluecolumn;
	@FXML private TableColumn<LEDPoint, Integer> whitecolumn;
	@FXML private Button addbutton;
	@FXML private Button deletebutton;
	@FXML private Spinner<Integer> lightningduration;
	@FXML private Spinner<Integer> lightningintensity;
	@FXML private Spinner<Integer> lightningprobability;
	@FXML private Spinner<Integer> cloudduration;
	@FXML private Spinner<Integer> cloudintensity;
	@FXML private Spinner<Integer> fireduration;
	@FXML private Spinner<Integer> fireintensity;
	@FXML private Spinner<Integer> startred;
	@FXML private Spinner<Integer> startgreen;
	@FXML private Spinner<Integer> startblue;
	@FXML private Spinner<Integer> startwhite;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The colour columns use text cells with IntegerStringConverter, which turns emptied text
		// into null; the commit handler set up below handles that case.
		timecolumn.setCellFactory(c -> new LEDTimeEditingCell<>());
		for (TableColumn<LEDPoint, Integer> column : List.of(redcolumn, greencolumn, bluecolumn, whitecolumn)) {
			column.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		}
		setupColumn(timecolumn, LEDPoint::timeProperty, MAX_TIME);
		setupColumn(redcolumn, LEDPoint::redProperty, MAX_CHANNEL);
		setupColumn(greencolumn, LEDPoint::greenProperty, MAX_CHANNEL);
		setupColumn(bluecolumn, LEDPoint::blueProperty, MAX_CHANNEL);
		setupColumn(whitecolumn, LEDPoint::whiteProperty, MAX_CHANNEL);

		deletebutton.disableProperty().bind(pointtable.getSelectionModel().selectedItemProperty().isNull());
		curvechoice.getSelectionModel().selectedItemProperty().addListener((o, ov, curve) -> showCurve(curve));
	}

	private void setupColumn(TableColumn<LEDPoint, Integer> column, Function<LEDPoint, IntegerProperty> value, int max) {
		// asObject gives an Integer property bound both ways to the int property, so table edits
		// and model changes stay in step.
		column.setCellValueFactory(p -> value.apply(p.getValue()).asObject());
		column.setOnEditCommit(e -> {
			// A null value is dropped, and refresh redraws the old value in the cell.
			if (e.getNewValue() == null) {
				e.getTableView().refresh();
				return;
			}
			// Clamps into 0..max; for example, 1500 in a colour column becomes 1023 and -5 becomes
			// 0.
			value.apply(e.getRowValue()).set(Math.max(0, Math.min(max, e.getNewValue())));
		});
	}

	public void setObject(SCLEDOperator device) {
		this.device = device;

		// Keys are the spinners and values the device's live properties, so send handlers know
		// where each spinner's value goes.
		effects.put(lightningduration, device.lightningDuration);
		effects.put(lightningintensity, device.lightningIntensity);
		effects.put(lightningprobability, device.lightningProbability);
		effects.put(cloudduration, device.cloudDuration);
		effects.put(cloudintensity, device.cloudIntensity);
		effects.put(fireduration, device.fireDuration);
		effects.put(fireintensity, device.fireIntensity);
		startValue.put(startred, device.getStartValue().redProperty());
		startValue.put(startgreen, device.getStartValue().greenProperty());
		startValue.put(startblue, device.getStartValue().blueProperty());
		startValue.put(startwhite, device.getStartValue().whiteProperty());

		// The curves are listed by number; their names are edited in the text field.
		ObservableList<LEDCurve> curves = device.getCurves();
		curvechoice.setConverter(new StringConverter<LEDCurve>() {
			@Override
			public String toString(LEDCurve curve) {
				// Shows the curve's one-based position; for example, the second curve formats
				// CurveText with 2. LEDCurve does not override equals, so indexOf matches by
				// identity.
				return curve == null ? "" : String.format(ResourceBundleUtil.getString("CurveText"), curves.indexOf(curve) + 1);
			}

			@Override
			public LEDCurve fromString(String string) {
				return null;
			}
		});
		curvechoice.setItems(curves);
		// Selecting the first curve fires the listener added in initialize, which fills the table
		// and name field.
		curvechoice.getSelectionModel().selectFirst();

		// The operator's content is read from the device only the first time its view opens.
		if (device.getContentLoaded()) {
			showValues();
			device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
		} else {
			// The loaded flags are set only after the read task succeeds.
			onRead();
		}
	}

	private void showCurve(LEDCurve curve) {
		if (curve == null) {
			return;
		}
		// The table shares the curve's list, so adding, deleting and editing points change the
		// curve directly.
		pointtable.setItems(curve.getPoints());
		curvename.setText(curve.getCurveName());
		// Rebinding drops the binding to the previous curve's size; the add button disables at 15
		// points.
		addbutton.disableProperty().bind(Bindings.size(curve.getPoints()).greaterThanOrEqualTo(MAX_POINTS));
	}

	private void showValues() {
		fwversion.setText(device.getFWVersion());
		// Only the spinner factories change here; the properties are updated when the matching
		// send button copies the values back.
		effects.forEach((spinner, value) -> spinner.getValueFactory().setValue(value.get()));
		startValue.forEach((spinner, value) -> spinner.getValueFactory().setValue(value.get()));
		showCurve(curvechoice.getValue());
	}

	/**
	 * The selected curve with the name from the text field, or null if the name is not valid.
	 */
	private LEDCurve namedCurve() {
		// DataValidation judges the text as alphanumeric with blanks, with 16 passed as the limit;
		// on failure nothing is sent or saved.
		if (!DataValidation.textAlphanumericWithBlank(curvename, null, ResourceBundleUtil.getString("NameErrorText"), 16)) {
			return null;
		}
		LEDCurve curve = curvechoice.getValue();
		// The name is written into the curve model before sending or saving, so it stays changed
		// even if that later step fails.
		curve.setCurveName(curvename.getText());
		return curve;
	}

	/**
	 * Runs one exchange with the device off the FX thread. The view is locked meanwhile, and a
	 * false result shows the failure in the status bar.
	 */
	private void runTask(Callable<Boolean> work, Runnable done) {
		// Disabling the content blocks edits and further clicks until the task ends, whether it
		// succeeds or fails.
		content.setDisable(true);
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				return work.call();
			}
		};
		task.setOnSucceeded(e -> {
			content.setDisable(false);
			// A false result means one exchange reported failure; done still runs afterwards.
			if (!task.getValue()) {
				device.getDevice().getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
			}
			if (done != null) {
				done.run();
			}
		});
		// On an exception done does not run, so after a failed read the loaded flag stays unset
		// and the next setObject reads again.
		task.setOnFailed(e -> {
			content.setDisable(false);
			log.warn("LED operator exchange failed", task.getException());
		});
		// Each task gets its own thread; the disabled content keeps a second exchange from being
		// started from this view.
		new Thread(task).start();
	}

	@FXML
	private void onRead() {
		runTask(() -> {
			// With three curves the argument pairs tile 0 to 100: firmware 0–10, curve i from
			// 10+25i to 35+25i (10–35, 35–60, 60–85), effects 85–95, start value 95–100.
			boolean ok = device.recvFwVersion(0, 10);
			for (int i = 0; i < device.getCurves().size(); i++) {
				// &= runs every later read even after one reports false.
				ok &= device.recvCurve(device.getCurves().get(i), 10 + 25 * i, 35 + 25 * i);
			}
			ok &= device.recvEffects(85, 95);
			ok &= device.recvStartValue(95, 100);
			return ok;
		}, () -> {
			showValues();
			// The content is marked loaded even when a read returned false, because done runs on
			// any result that was not an exception.
			device.setContentLoaded(true);
			device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
		});
	}

	@FXML
	private void onSendCurve() {
		LEDCurve curve = namedCurve();
		if (curve != null) {
			runTask(() -> device.sendCurve(curve, 0, 100), null);
		}
	}

	@FXML
	private void onSendEffects() {
		// Spinner values are copied into the properties on the FX thread before the background
		// task reads them.
		effects.forEach((spinner, value) -> value.set(spinner.getValue()));
		runTask(() -> device.sendEffects(0, 100), null);
	}

	@FXML
	private void onSendStartValue() {
		startValue.forEach((spinner, value) -> value.set(spinner.getValue()));
		runTask(() -> device.sendStartValue(0, 100), null);
	}

	@FXML
	private void onLoadCurve() {
		FileChooser chooser = curveFileChooser();
		File file = chooser.showOpenDialog(content.getScene().getWindow());
		if (file != null) {
			loadCurve(file);
		}
	}

	/**
	 * Replaces the selected curve with the one in the file.
	 */
	void loadCurve(File file) {
		// Loads into the curve object already selected, so the combo box keeps the same entry and
		// number.
		LEDCurve curve = curvechoice.getValue();
		if (device.loadCurve(curve, file)) {
			showCurve(curve);
		} else {
			new MessageWindow().showInformation(ResourceBundleUtil.getString("ErrorText"), String.format(ResourceBundleUtil.getString("FileLoadDialogHeader"), file.getName()),
					ResourceBundleUtil.getString("FileLoadDialogReadErrorText"), Alert.AlertType.ERROR);
		}
	}

	@FXML
	private void onSaveCurve() {
		LEDCurve curve = namedCurve();
		if (curve == null) {
			return;
		}
		FileChooser chooser = curveFileChooser();
		// The curve name becomes the suggested file name; for example, Sunrise gives Sunrise.json.
		chooser.setInitialFileName(curve.getCurveName() + ".json");
		File file = chooser.showSaveDialog(content.getScene().getWindow());
		// A cancelled dialog gives null and skips saving; only a failed save shows the warning.
		if (file != null && !device.saveCurve(curve, file)) {
			new MessageWindow().showInformation(ResourceBundleUtil.getString("SaveKey"), null, String.format(ResourceBundleUtil.getString("SaveConfigError"), file.getName()), Alert.AlertType.WARNING);
		}
	}

	private FileChooser curveFileChooser() {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterJson"), "*.json"),
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterAll"), "*"));
		return chooser;
	}

	/**
	 * Adds a point behind the selected one (or the last one), halfway to the next point's time.
	 */
	@FXML
	private void onAddPoint() {
		ObservableList<LEDPoint> points = pointtable.getItems();
		// With no selection (-1) the point goes after the last one.
		int i = pointtable.getSelectionModel().getSelectedIndex();
		if (i < 0) {
			i = points.size() - 1;
		}
		LEDPoint point = points.get(i);
		// After the last point the next time is MAX_TIME; for example, 40000 gives (40000 + 43200)
		// / 2 = 41600, and between 100 and 105 integer division gives 102.
		int next = (i + 1 < points.size()) ? points.get(i + 1).getTime() : MAX_TIME;
		// The new point copies the colours of the point before it, and inserting at i + 1 keeps
		// time order when its neighbours are in order.
		points.add(i + 1, new LEDPoint((point.getTime() + next) / 2, point.getRed(), point.getGreen(), point.getBlue(), point.getWhite()));
	}

	/**
	 * A curve keeps at least one point.
	 */
	@FXML
	private void onDeletePoint() {
		// The delete button is disabled without a selection, so the selected index is valid here.
		if (pointtable.getItems().size() > 1) {
			pointtable.getItems().remove(pointtable.getSelectionModel().getSelectedIndex());
		}
	}
}
