/*
 * Describes a generic 8-input S88 module built by the bus scan for a lone generic entry. It
 * reports 8 channels and 8 outputs, is not programmable, spans the full 16-bit address range and
 * auto-reboots. It has no product name, ribbon group or root controller, and starts with its
 * children marked LOADING.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class S88GenericModule8 extends S88ModulObject {

	public S88GenericModule8(int addr, S88Commander dev, S88BusObject me) {
		super("Generic 8", addr, dev, me);

		// Nothing in this class changes the LOADING status after construction.
		this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
	}


	@Override
	public final ImageView getIcon() {
		return new ImageView(Reference.LODI_S88_MODULE8_ICON);
	}

	@Override
	public int getId() {
		return ProductName.LODI_GENERIC.getValue();
	}

	@Override
	public byte getType() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getObjectType() {
		// The object type text is read from the product-name key for generic 8-input modules.
		return ResourceBundleUtil.getString("product.name.s88.module.generic8");
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup g) {
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return null;
	}

	@Override
	public boolean isProgrammable() {
		return false;
	}

	@Override
	public int getNumOut() {
		return 8;
	}

	@Override
	public int getChannelCnt() {
		return 8;
	}

	@Override
	public int getStartAddr() {
		// Start and end span the whole 0x0000-0xFFFF range, as in S88GenericModule16.
		return 0x0000;
	}

	@Override
	public int getEndAddr() {
		return 0xffff;
	}

	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return null;
	}
}
