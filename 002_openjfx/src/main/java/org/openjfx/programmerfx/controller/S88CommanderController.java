/*
 * Edits the settings of an S88Commander: two spinners hold the module counts of bus 1 and bus 2, a
 * choice box holds the bus speed, and four editable combo boxes hold the switch-on and switch-off
 * delays of each bus. initialize runs on FXML load and installs the value factories, converters
 * and editor handlers. setObject must come after it, because it writes the device's values into
 * those controls. The Apply button sends all seven current values in one sendS88Config call.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

import org.openjfx.devices.S88.S88Commander;

public class S88CommanderController implements Initializable {

    @FXML private Spinner bus1cnt;
	@FXML private Spinner bus2cnt;
	@FXML private ChoiceBox busspeed;
	@FXML private ComboBox bus1switchondelay;
	@FXML private ComboBox bus1switchoffdelay;
	@FXML private ComboBox bus2switchondelay;
	@FXML private ComboBox bus2switchoffdelay;
	@FXML private Button applybutton;
	ResourceBundle bundle;
	S88Commander device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every converter below reads bundle each time a value is shown, so bundle must be stored
        // before any converter is installed.
        this.bundle = rb;

		// Each bus can hold 0 to 48 modules; setObject later writes the device's counts into these
		// factories.
		bus1cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48));
		bus2cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48));

		// Speed codes 0, 1 and 2 show as the fast, normal and slow labels, other codes show as
		// plain numbers, and an empty selection shows as "[none]". Text cannot be turned back into
		// a code.
		busspeed.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer object)
			{
				if(object == null) return "[none]";
				switch(object)
				{
					case 0:
						return bundle.getString("s88FastText");
					case 1:
						return bundle.getString("s88NormalText");
					case 2:
						return bundle.getString("s88SlowText");
					default:
						return object.toString();
				}
			}

			@Override
			public Integer fromString(String string)
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});

		// Each combo box copies the four presets into its own item list, so a number typed into
		// one box is added only to that box.
		ObservableList<Integer> delayOptions = FXCollections.observableArrayList(0, 10, 100, 250);
		bus1switchondelay.getItems().addAll(delayOptions);
		bus1switchoffdelay.getItems().addAll(delayOptions);
		bus2switchondelay.getItems().addAll(delayOptions);
		bus2switchoffdelay.getItems().addAll(delayOptions);

		// The box is editable, so busDelayFromString turns the editor text back into a value and
		// busDelayOnAction handles Enter; the other three boxes are set up the same way.
		bus1switchondelay.setEditable(true);
		bus1switchondelay.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				return busDelayToString(v);
			}

			@Override
			public Integer fromString(String name) 
			{
				return busDelayFromString(name, bus1switchondelay);
			}
		});

		bus1switchondelay.getEditor().setOnAction(e -> busDelayOnAction(bus1switchondelay));

		bus1switchoffdelay.setEditable(true);
		bus1switchoffdelay.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				return busDelayToString(v);
			}

			@Override
			public Integer fromString(String name) 
			{
				return busDelayFromString(name, bus1switchoffdelay);
			}
		});

		bus1switchoffdelay.getEditor().setOnAction(e -> busDelayOnAction(bus1switchoffdelay));
		
		bus2switchondelay.setEditable(true);
		bus2switchondelay.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				return busDelayToString(v);
			}

			@Override
			public Integer fromString(String name) 
			{
				return busDelayFromString(name, bus2switchondelay);
			}
		});

		bus2switchondelay.getEditor().setOnAction(e -> busDelayOnAction(bus2switchondelay));

		bus2switchoffdelay.setEditable(true);
		bus2switchoffdelay.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				return busDelayToString(v);
			}

			@Override
			public Integer fromString(String name) 
			{
				return busDelayFromString(name, bus2switchoffdelay);
			}
		});
		
		bus2switchoffdelay.getEditor().setOnAction(e -> busDelayOnAction(bus2switchoffdelay));
    }

	/**
	 * Presets become translated labels: 10 gives the s88ShortText entry, while 37 gives "37". Null
	 * gives the empty string, which is what a box with no value shows.
	 */
	private String busDelayToString(Integer v)
	{
		if(v != null) {
			System.out.println(v);
			switch(v) {
				case 0:
					return this.bundle.getString("s88NoneText");
				case 10:
					return this.bundle.getString("s88ShortText");
				case 100:
					return this.bundle.getString("s88MediumText");
				case 250:
					return this.bundle.getString("s88LongText");
				default:
					return v.toString();
			}
		}
		return "";
	}

	// parses a typed delay, null if the text is not a number
	private static Integer parseDelay(String text)
	{
		// Surrounding spaces are ignored, so " 37 " gives 37, while "abc" or "" give null.
		if(text == null) return null;
		try {
			return Integer.valueOf(text.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	// maps a shown delay text back to its item, else parses it as a number
	private Integer busDelayParse(String name, ComboBox cb)
	{
		// Labels are checked before numbers, so a translated preset label maps back to its preset
		// value. A typed item such as 37 is labelled "37", so it matches here as well.
		for(Object o : cb.getItems()) {
			if(busDelayToString((Integer) o).equals(name)) return (Integer) o;
		}
		return parseDelay(name);
	}

	/**
	 * Only a box that already has a value is changed. A parsed number that differs from the value
	 * is added to the items if missing and then selected. The box's value is returned, so text
	 * that does not parse leaves the value unchanged. Example: value 10 and text "37" adds 37,
	 * selects it and returns 37. Without a value the text is only parsed as a number, so a preset
	 * label gives null.
	 */
	private Integer busDelayFromString(String name, ComboBox cb)
	{
		if(cb.getValue() != null) {
			// The value is unboxed to int, so the comparison below is numeric; nv is checked for
			// null before it is unboxed.
			int v = (Integer) cb.getValue();
			Integer nv = busDelayParse(name, cb);
			System.out.format("name: %s, v: %d, nv: %d\n", name, v, nv);
			if(nv != null && v != nv) {
				if(!cb.getItems().contains(nv)) {
					cb.getItems().add(nv);
				}
				cb.setValue(nv);
			}
			return (Integer) cb.getValue();
		} else {
			System.out.format("name: %s, nv: %d\n", name, parseDelay(name));
			return parseDelay(name);
		}
	}

	/**
	 * Runs when Enter is pressed in the editor. With no selection, the typed number is selected,
	 * and it is added to the items first if missing. If the number equals the selection, the
	 * selection is set again. Otherwise the number is only added to the items and the old
	 * selection stays: selection 100 with text "37" adds 37 but keeps 100.
	 */
	private void busDelayOnAction(ComboBox cb)
	{
		Integer v = (Integer) cb.getSelectionModel().getSelectedItem();
		Integer nv = parseDelay(cb.getEditor().getText());
		System.out.format("%d, %d\n", v, nv);
		if(null == v) {
			if(cb.getItems().contains(nv)) {
				cb.setValue(nv);
			} else {
				cb.getItems().add(nv);
				cb.setValue(nv);
			}
		} else if(v.equals(nv)) {
			cb.getItems().indexOf(v);
			cb.setValue(v);
		} else {
			if(nv != null && !cb.getItems().contains(nv)) {
				cb.getItems().add(nv);
			}
			cb.setValue(v);
		}
	}

	/**
	 * Maps codes 0 to 3 to the split-bus, one-bus, use-address and compatibility-mode labels,
	 * other codes to their number, and null to "[none]"; text cannot be converted back.
	 */
	private StringConverter<Integer> delayStringConverter = new StringConverter<Integer>()
	{
		@Override
		public String toString(Integer object)
		{
			if(object == null) return "[none]";
			switch(object)
			{
				case 0:
					return bundle.getString("s88SplitBusText");
				case 1:
					return bundle.getString("s88OneBusText");
				case 2:
					return bundle.getString("s88UseAddr");
				case 3:
					return bundle.getString("s88CompatModeText");
				default:
					return object.toString();
			}
		}

		@Override
		public Integer fromString(String string)
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}
	};

	public void setObject(S88Commander device)
	{
		this.device = device;

		// The controls are disabled but still filled below, so a non-operational device's settings
		// stay visible.
		if(!device.isOperational())
		{
			bus1cnt.setDisable(true);
			bus2cnt.setDisable(true);
			busspeed.setDisable(true);
			bus1switchondelay.setDisable(true);
			bus1switchoffdelay.setDisable(true);
			bus2switchondelay.setDisable(true);
			bus2switchoffdelay.setDisable(true);
			applybutton.setDisable(true);
		}

		bus1cnt.getValueFactory().setValue(device.getBus1Cnt());
		bus2cnt.getValueFactory().setValue(device.getBus2Cnt());
		busspeed.getSelectionModel().select(device.getBusSpeed());
		bus1switchondelay.setValue(device.getBus1SwitchOnDelay());
		bus1switchoffdelay.setValue(device.getBus1SwitchOffDelay());
		bus2switchondelay.setValue(device.getBus2SwitchOnDelay());
		bus2switchoffdelay.setValue(device.getBus2SwitchOffDelay());

		// Values are read at click time, so edits made after setObject are what gets sent.
		applybutton.setOnAction(e -> {
			device.sendS88Config((Integer)bus1cnt.getValue(),
				(Integer)bus2cnt.getValue(),
				(Integer)busspeed.getValue(),
				(Integer)bus1switchondelay.getValue(),
				(Integer)bus1switchoffdelay.getValue(),
				(Integer)bus2switchondelay.getValue(),
				(Integer)bus2switchoffdelay.getValue());		
		});
	}
}
