/*
 * Describes the 16-channel RM 16 S88 module: its icon, image, texts and firmware address range,
 * with identity derived from the commander's module version string. A version starting with "01"
 * selects the first product id and name, the range 0..65535 and auto reboot. Any other version
 * selects the STM32 id, the v2 name, the range 0x3000..0xF800 and no auto reboot.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class S88SCModule16 extends S88ModulObject {
    
    public S88SCModule16(int addr, S88Commander dev, S88BusObject me) {
        super("RM 16", addr, dev, me);
    }
    
    @Override
    public final ImageView getIcon() {
        return new ImageView(Reference.LODI_RM16_ICON);
    }
    
    @Override
    public int getId() {
        if (dev.getModuleVersionAsNumber().startsWith("01"))
            return ProductName.LODI_RM_16.getValue();
        else
            return ProductName.LODI_RM_16_STM32.getValue();
    }
    
    @Override
    public byte getType() {
        // The cast keeps only the low 8 bits of the product id.
        return (byte)getId();
    }
    
    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.objtype.lodi.s88.module.rm16");
    }
    
    /**
     * This module contributes no ribbon group or controller, and setRibbonGroup ignores its
     * argument.
     */
    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }
    
    @Override
    public void setRibbonGroup(RibbonGroup group) {
    }
    
    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }
    
    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-RM-16+.png";
    }
    
    @Override
    public boolean isProgrammable() {
        return true;
    }
    
    @Override
    public int getNumOut() {
        return 16;
    }
    
    @Override
    public int getChannelCnt() {
        return 16;
    }
    
    @Override
    public int getStartAddr() {
        // Uses the same "01" prefix test as getEndAddr, so both ends of the range always come from
        // one version branch.
        return dev.getModuleVersionAsNumber().startsWith("01") ? 0 : 0x3000;
    }
    
    @Override
    public int getEndAddr() {
        return dev.getModuleVersionAsNumber().startsWith("01") ? 65535 : 0xF800;
    }
    
    @Override
    public Boolean autoReboot() {
        return dev.getModuleVersionAsNumber().startsWith("01");
    }
    
    @Override
    public String getProductName() {
        if (dev.getModuleVersionAsNumber().startsWith("01"))
            return ResourceBundleUtil.getString("product.name.lodi.s88.module.rm16");
        else
            return ResourceBundleUtil.getString("product.name.lodi.s88.module.rm16.v2");
    }
}
