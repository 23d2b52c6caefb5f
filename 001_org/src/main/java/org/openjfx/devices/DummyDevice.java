/*
 * Device variant that fills in its own initial network settings: recvAllInitData sets
 * broadcast-only mode, a /24 netmask, a gateway ending in .1, a random locally administered MAC
 * and a fixed port. populateView loads the DummyDeviceSettings view into a tab, then binds this
 * device to that view's controller. Other overrides return constants or null.
 */
package org.openjfx.devices;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DummyDeviceSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class DummyDevice extends DeviceObject {
	//FXML Elements for Settings Page
	private AnchorPane settingsView;
	/**
	 * Controller of the loaded view; null until populateView succeeds.
	 */
	private DummyDeviceSettingsController settings;
	
	public DummyDevice(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar, RootLayoutController root) {
		super(name, ipAddress, broadcastIP, statusBar, root);
	}

	@Override
	public int getId() {
		return ProductName.LODI_GENERIC.getValue();
	}

	@Override
	public byte getTypeIdentifier() {
		// Every call throws UnsupportedOperationException; there is no type identifier for this
		// device.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BooleanProperty getNetworkStatus() {
		return null;
	}

	@Override
	public int getStartAddr() {
		return 0;
	}

	@Override
	public int getEndAddr() {
		// With getStartAddr this spans addresses 0 through 0xFFFF, that is 65535.
		return 0xFFFF;
	}

	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return null;
	}

	@Override
	public Boolean withDHCP() {
		return false;
	}
	
	@Override
	public Boolean withWLAN() {
		return false;
	}
	
	@Override
	public List<SidebarModel> routes() {
		return null;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
	}

	@Override
	public void populateView(final Tab view) {
		try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            // Labels come from the Translation bundle for the default locale; a missing bundle
            // throws MissingResourceException, which the IOException catch does not handle.
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));  
            loader.setLocation(MainWindow.class
                    .getResource("DummyDeviceSettings.fxml"));
			settingsView = (AnchorPane)loader.load();
			settings = loader.getController();
			view.setContent(settingsView);
			view.setClosable(true);
		}
		catch(IOException e) {
			e.printStackTrace();
			// Returning here skips setObject, so a failed load leaves the tab and controller
			// untouched.
			return;
		}
		settings.setObject(this);
	}

	@Override
	public boolean recvAllInitData() {
        try {
            setBroadcastOnly(true);
            netmask = InetAddress.getByName("255.255.255.0");

            byte[] gw = ipAddress.getAddress();
            gw[3] = (byte) 1;
            gateway = InetAddress.getByAddress(gw);

            // First octet 0x02 sets the locally administered bit and clears the multicast bit.
            mac[0] = (byte) 2;
            mac[1] = (byte) 0xAF;
            mac[2] = (byte) 0xBE;
            mac[3] = (byte) 7;
            // The random value is 0..255 after truncation; values over 127 wrap to negative bytes,
            // so 200 becomes -56.
            mac[4] = (byte) (Math.random() * 256);
            mac[5] = (byte) (Math.random() * 256);

            port = 11092;

            return true;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return false;
        }
	}
	
	@Override
	public String getObjectType() {
		return ResourceBundleUtil.getString("UnknownDeviceText");
	}

	@Override
	public int getNetworkType() {
		return NetworkType.TCP.getValue();
	}

	@Override
	public boolean recvDeviceSpecificParams() {
		return false;
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup tab) {
		
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return null;
	}

}
