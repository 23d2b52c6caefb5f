/*
 * Wraps one locomotive address as JavaFX properties, and their listeners turn each change into a
 * command packet for the device's LoDiRektor. Speed and direction changes go through sendSpeed as
 * a 0xC1 packet, and each of f0 to f12 goes through sendFunction as a 0xC2 packet carrying its own
 * function number. Both build a 5-byte payload: the encoded protocol byte, the address low and
 * high bytes, then two command bytes. Nothing is sent, and false is returned, when the device has
 * no LoDiRektor or DCC is not active. encodeProtocol folds the inherited protocol and speed-step
 * values into one byte.
 */
package org.openjfx.programmerfx.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.SpeedSteps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DccLok extends DccItem {
  private static final Logger log = LoggerFactory.getLogger(DccLok.class);

  private final SpeedSteps speedSteps = SpeedSteps.steps28;

  private final StringProperty name = new SimpleStringProperty();
  private final IntegerProperty speed = new SimpleIntegerProperty();
  private final BooleanProperty direction = new SimpleBooleanProperty();
  private final BooleanProperty f0 = new SimpleBooleanProperty();
  private final BooleanProperty f1 = new SimpleBooleanProperty();
  private final BooleanProperty f2 = new SimpleBooleanProperty();
  private final BooleanProperty f3 = new SimpleBooleanProperty();
  private final BooleanProperty f4 = new SimpleBooleanProperty();
  private final BooleanProperty f5 = new SimpleBooleanProperty();
  private final BooleanProperty f6 = new SimpleBooleanProperty();
  private final BooleanProperty f7 = new SimpleBooleanProperty();
  private final BooleanProperty f8 = new SimpleBooleanProperty();
  private final BooleanProperty f9 = new SimpleBooleanProperty();
  private final BooleanProperty f10 = new SimpleBooleanProperty();
  private final BooleanProperty f11 = new SimpleBooleanProperty();
  private final BooleanProperty f12 = new SimpleBooleanProperty();

  /**
   * Supplies the LoDiRektor connection and the DCC-active flag, both checked again on every send.
   */
  private DCC device;

  public DccLok(int dccAddr, DCC device) {
    this.device = device;
    this.setAddr(dccAddr);

    // add listener
    speed.addListener((obj, o, n) -> sendSpeed(n.intValue(), direction.get(), false));
    // A direction change resends the current speed with the new direction, and a speed change (the
    // listener above) resends with the current direction. Change listeners fire only when the
    // value really differs, so setting the same value sends nothing.
    direction.addListener((obj, o, n) -> sendSpeed(speed.get(), n, false));
    // Each function property is tied to its own number, so f5 turning true sends function 5 with
    // state 1.
    f0.addListener((obj, o, n) -> sendFunction(0, n));
    f1.addListener((obj, o, n) -> sendFunction(1, n));
    f2.addListener((obj, o, n) -> sendFunction(2, n));
    f3.addListener((obj, o, n) -> sendFunction(3, n));
    f4.addListener((obj, o, n) -> sendFunction(4, n));
    f5.addListener((obj, o, n) -> sendFunction(5, n));
    f6.addListener((obj, o, n) -> sendFunction(6, n));
    f7.addListener((obj, o, n) -> sendFunction(7, n));
    f8.addListener((obj, o, n) -> sendFunction(8, n));
    f9.addListener((obj, o, n) -> sendFunction(9, n));
    f10.addListener((obj, o, n) -> sendFunction(10, n));
    f11.addListener((obj, o, n) -> sendFunction(11, n));
    f12.addListener((obj, o, n) -> sendFunction(12, n));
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
   * Sends speed 0 with the stop bit set and keeps the current direction. It calls sendSpeed
   * directly, so speedProperty keeps its old value and no listener fires.
   */
  public void stop() {
    sendSpeed(0, direction.get(), true);
  }


  /*
   * send commands to program to loDiRektor
   */
  private boolean sendSpeed(int speed, boolean direction, boolean stop) {

    // Layout: [0] protocol code, [1] address low byte, [2] address high byte, [3] flags, [4]
    // speed.
    byte[] sendData = new byte[5];

    if (device.getLoDiRektor() != null && device.getDccActive()) {
      log.info(String.format("Addr: %d, Protocol: %s (0x%02X), Speed: %d, Direction (0/1): %b, Stop (O/1): %b", getAddr(),
          ProtocolName.getProtcol(getProtocol()), (byte) encodeProtocol(), speed, direction, stop));

      sendData[0] = (byte) encodeProtocol();
      sendData[1] = (byte) (getAddr() & 0xFF);
      // Address 1000 (0x03E8) gives 0xE8 in byte 1 and 0x03 in byte 2.
      sendData[2] = (byte) (getAddr() >> 8);
      // Bit 7 is direction and bit 6 is stop. Forward with no stop gives 0x80, and a stop in
      // reverse gives 0x40.
      sendData[3] = (byte) ((direction ? (1 << 7) : 0) | (stop ? (1 << 6) : 0));
      // Only the low 8 bits of speed are kept.
      sendData[4] = (byte) (speed & 0xFF);

      // Success means sendPacket returned a non-null reply.
      return device.getLoDiRektor().sendPacket((byte) 0xC1, sendData, 0) != null ? true : false;
    }

    return false;
  }


  public boolean sendFunction(int function, boolean state) {
    byte[] sendData = new byte[5];

    if (this.device.getLoDiRektor() != null && this.device.getDccActive()) {
      log.info(String.format("Addr: %d, Protocol: %s (0x%02X), Function: %d, State (0/1): %b", getAddr(),
          ProtocolName.getProtcol(getProtocol()), (byte) encodeProtocol(), function, state));

      sendData[0] = (byte) encodeProtocol();
      sendData[1] = (byte) (getAddr() & 0xFF);
      sendData[2] = (byte) (getAddr() >> 8);
      // Byte 3 holds the function number (0 to 12 from the listeners), and byte 4 holds 1 for on
      // and 0 for off.
      sendData[3] = (byte) (function & 0xFF);
      sendData[4] = (byte) (state ? 1 : 0);

      return device.getLoDiRektor().sendPacket((byte) 0xC2, sendData, 0) != null ? true : false;
    }

    return false;
  }


  /*
   * encode protocol to loDiRektor specs
   */
  private int encodeProtocol() {
    // Protocol id goes in the low bits and the speed-step code in bits 4 and up. Protocol 1 is
    // DCC, 2 is Motorola, 3 is MFX, and any other value yields 0. DCC with 28 steps gives the DCC
    // id OR 0x30.
    switch (getProtocol()) {
      case 1:
        switch (getSpeedSteps()) {
          case 14:
            return (ProtocolName.DCC.getId() | 1 << 4);
          case 28:
            return (ProtocolName.DCC.getId() | 3 << 4);
          case 128:
          // 126 and 128 steps share code 5.
          case 126:
            return (ProtocolName.DCC.getId() | 5 << 4);
          default:
            // An unlisted DCC step count falls back to the 28-step code 3.
            return (ProtocolName.DCC.getId() | 3 << 4);
        }
      case 2:
        switch (getSpeedSteps()) {
          case 14:
            return (ProtocolName.Motorola.getId() | 1 << 4);
          // For Motorola, 27 steps map to 3 and 28 steps to 4, so 28 steps encode differently than
          // for DCC.
          case 27:
            return (ProtocolName.Motorola.getId() | 3 << 4);
          case 28:
            return (ProtocolName.Motorola.getId() | 4 << 4);
          default:
            return (ProtocolName.Motorola.getId() | 3 << 4);
        }
      case 3:
        // MFX ignores speed steps and always uses code 0.
        return (ProtocolName.MFX.getId() | 0 << 4);
      default:
        // This 0 is still sent as the protocol byte, because both send methods use it unchecked.
        return 0;
    }
  }
}
