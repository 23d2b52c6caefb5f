/*
 * Abstract base for one DCC-addressed item. It keeps the item's address in an observable property
 * alongside the DCC device it controls and the resource bundle for display text, and exposes a
 * string info property that subclasses fill in.
 */
package org.openjfx.devices.UCon.DCCItems;

import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.devices.UCon.DCC;

public abstract class DccItem {

	protected DCC device;
	protected ResourceBundle bundle;
	
	protected IntegerProperty dccAddr = new SimpleIntegerProperty();
	protected StringProperty dccInfo = new SimpleStringProperty();

	public DccItem(int dccAddr, DCC device, ResourceBundle bundle) {
		this.dccAddr.set(dccAddr);
		this.device = device;
		this.bundle = bundle;
	}

	abstract public String getType();

	public int getAddr() {
		return dccAddr.get();
	}

	/**
	 * Throws NumberFormatException for text that is not a decimal integer; the address is left
	 * unchanged in that case.
	 */
	public void setAddr(String addr) {
		dccAddr.setValue(Integer.parseInt(addr));
	}

	public StringProperty infoProperty() {
		return dccInfo;
	}

}
