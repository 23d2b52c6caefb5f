/*
 * Models one DCC locomotive as JavaFX properties for speed, direction and functions F0 to F12, and
 * turns every change of those properties into a command sent to the DCC device. The constructor
 * binds the inherited info string to all of them and attaches one listener per property. Each
 * listener calls sendSpeed or sendFunction, which build a five-byte addressed payload and pass it
 * to the device under command code 0xc1 or 0xc2. Sending happens only while the device is present
 * and DCC is active. Otherwise a property change just updates the value and the info text.
 */
package org.openjfx.devices.UCon.DCCItems;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.openjfx.devices.UCon.DCC;

public class DccLok extends DccItem {

	private Logger logger = Logger.getLogger(this.getClass().getName());

	private String logMsg;

	enum SpeedSteps {
		step14, step28, step128
	}

	SpeedSteps speedSteps = SpeedSteps.step28;

	IntegerProperty speed = new SimpleIntegerProperty();
	BooleanProperty direction = new SimpleBooleanProperty();
	BooleanProperty f0 = new SimpleBooleanProperty();
	BooleanProperty f1 = new SimpleBooleanProperty();
	BooleanProperty f2 = new SimpleBooleanProperty();
	BooleanProperty f3 = new SimpleBooleanProperty();
	BooleanProperty f4 = new SimpleBooleanProperty();
	BooleanProperty f5 = new SimpleBooleanProperty();
	BooleanProperty f6 = new SimpleBooleanProperty();
	BooleanProperty f7 = new SimpleBooleanProperty();
	BooleanProperty f8 = new SimpleBooleanProperty();
	BooleanProperty f9 = new SimpleBooleanProperty();
	BooleanProperty f10 = new SimpleBooleanProperty();
	BooleanProperty f11 = new SimpleBooleanProperty();
	BooleanProperty f12 = new SimpleBooleanProperty();

	public DccLok(int dccAddr, DCC device, ResourceBundle bundle) {
		super(dccAddr, device, bundle);

		// control data
		// speed, direction, functions

		dccInfo.bind(

				// direction bit
				Bindings.when(direction).then(">").otherwise("<")

						// speed value
						.concat(speed.asString())

						// active functions
						.concat(Bindings.when(f0).then(" F0").otherwise(""))
						.concat(Bindings.when(f1).then(" F1").otherwise("")).concat(Bindings.when(f2).then(" F2").otherwise(""))
						.concat(Bindings.when(f3).then(" F3").otherwise("")).concat(Bindings.when(f4).then(" F4").otherwise(""))
						.concat(Bindings.when(f5).then(" F5").otherwise("")).concat(Bindings.when(f6).then(" F6").otherwise(""))
						.concat(Bindings.when(f7).then(" F7").otherwise("")).concat(Bindings.when(f8).then(" F8").otherwise(""))
						.concat(Bindings.when(f9).then(" F9").otherwise("")).concat(Bindings.when(f10).then(" F10").otherwise(""))
						.concat(Bindings.when(f11).then(" F11").otherwise("")).concat(Bindings.when(f12).then(" F12").otherwise("")));

		// Every speed change is sent at once, whether it comes from the UI or from code; the
		// current direction goes with it and the stop flag is cleared. Setting the same value
		// again fires no change, so nothing is sent.
		speed.addListener((obj, o, n) -> {
			sendSpeed(n.intValue(), direction.get(), false);
		});

		// A direction change resends the current speed, because speed and direction travel in one
		// packet.
		direction.addListener((obj, o, n) -> {
			sendSpeed(speed.get(), n, false);
		});

		// Each function listener passes its fixed function number, 0 to 12, so fN changes are sent
		// as function N.
		f0.addListener((obj, o, n) -> {

			sendFunction(0, n);

		});
		f1.addListener((obj, o, n) -> {

			sendFunction(1, n);

		});
		f2.addListener((obj, o, n) -> {

			sendFunction(2, n);

		});
		f3.addListener((obj, o, n) -> {

			sendFunction(3, n);

		});
		f4.addListener((obj, o, n) -> {

			sendFunction(4, n);

		});
		f5.addListener((obj, o, n) -> {

			sendFunction(5, n);

		});
		f6.addListener((obj, o, n) -> {

			sendFunction(6, n);

		});
		f7.addListener((obj, o, n) -> {

			sendFunction(7, n);

		});
		f8.addListener((obj, o, n) -> {

			sendFunction(8, n);

		});
		f9.addListener((obj, o, n) -> {

			sendFunction(9, n);

		});
		f10.addListener((obj, o, n) -> {

			sendFunction(10, n);

		});
		f11.addListener((obj, o, n) -> {

			sendFunction(11, n);

		});
		f12.addListener((obj, o, n) -> {

			sendFunction(12, n);

		});

	}

	@Override
	public String getType() {

		// Throws MissingResourceException if the bundle lacks this key.
		return bundle.getString("DccLocomotive");

	}

	public IntegerProperty speedProperty() {
		return speed;
	}

	public BooleanProperty directionProperty() {
		return direction;
	}

	public BooleanProperty f0Property() {
		return f0;
	}

	public BooleanProperty f1Property() {
		return f1;
	}

	public BooleanProperty f2Property() {
		return f2;
	}

	public BooleanProperty f3Property() {
		return f3;
	}

	public BooleanProperty f4Property() {
		return f4;
	}

	public BooleanProperty f5Property() {
		return f5;
	}

	public BooleanProperty f6Property() {
		return f6;
	}

	public BooleanProperty f7Property() {
		return f7;
	}

	public BooleanProperty f8Property() {
		return f8;
	}

	public BooleanProperty f9Property() {
		return f9;
	}

	public BooleanProperty f10Property() {
		return f10;
	}

	public BooleanProperty f11Property() {
		return f11;
	}

	public BooleanProperty f12Property() {
		return f12;
	}

	/**
	 * Sends speed 0 with the stop flag set and keeps the current direction. The speed property is
	 * not touched, so the info text still shows the last speed.
	 */
	public void stop() {
		sendSpeed(0, direction.get(), true);
	}

	// Addressed Commands (0xc1 / 0xc2)

	// Sends speed, direction and the direct stop flag
	private boolean sendSpeed(int speed, boolean direction, boolean stop) {
		byte[] sendData;
		sendData = new byte[5];

		// If there is no device or DCC is off, nothing is sent and false is returned.
		if ((device.getDevice() != null) && (device.getDccActive())) {

			logMsg = String.format("Addr: %d, Speed: %d, Direction (0/1): %b, Stop (O/1): %b", this.dccAddr.getValue(), speed, direction,
					stop);
			logger.log(Level.INFO, logMsg);

			// Address Command:
			sendData[0] = 49;
			// DCC address, LO byte first
			sendData[1] = (byte) (dccAddr.get() & 0xff);
			// The address goes out low byte first. For address 1234 (0x04D2), byte 1 is 0xD2 and
			// byte 2 is 0x04. Byte 3 packs direction into 0x80 and stop into 0x40, so forward plus
			// stop gives 0xC0. Only the low 8 bits of speed are sent, so 300 would go out as 44.
			sendData[2] = (byte) (dccAddr.get() >> 8);

			// combine direction (bit 7) and stop (bit 6)
			sendData[3] = (byte) ((direction ? 0x80 : 0) | (stop ? 0x40 : 0));

			// speed value
			sendData[4] = (byte) (speed & 0xff);

			// The command counts as sent only when sendPacket returns a non-null result. The
			// listeners ignore the returned boolean.
			if (device.getDevice().sendPacket((byte) 0xc1, sendData, 0) != null) {
				return (true);
			}
			return (false);
		}
		return (false);
	}

	/**
	 * Uses the same address layout as sendSpeed. Byte 3 holds the function number and byte 4 holds
	 * 1 for on or 0 for off.
	 */
	private boolean sendFunction(int function, boolean state) {
		byte[] sendData;
		sendData = new byte[5];

		// Preconditions to send data: Device must be present, DCC must be On
		if ((device.getDevice() != null) && (device.getDccActive())) {

			// Address Command:
			sendData[0] = 49;
			// DCC address, low byte
			sendData[1] = (byte) (dccAddr.get() & 0xff);
			// DCC address, high byte
			sendData[2] = (byte) (dccAddr.get() >> 8);
			// function 0x00..0x0c
			sendData[3] = (byte) (function & 0xff);
			// off/on
			sendData[4] = (byte) (state ? 1 : 0);

			// The packet goes under code 0xc2, and it counts as sent only when sendPacket returns
			// a non-null result.
			if (device.getDevice().sendPacket((byte) 0xc2, sendData, 0) != null) {
				return (true);
			}
			return (false);
		}
		return (false);
	}
}
