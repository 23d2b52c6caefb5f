/*
 * Device variant whose settings tab is the GenerateFW view: populateView loads it into a closable
 * tab and passes this device to its GenerateFWController. recvAllInitData fills the same locally
 * derived network settings as DummyDevice, but this device reports UDP rather than TCP. Unlike
 * DummyDevice, it keeps the root controller and a settable ribbon group.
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
import org.openjfx.programmerfx.controller.GenerateFWController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class FwDevice extends DeviceObject {
	/**
	 * Kept apart from the value passed to super so that getRootLayoutController can return it.
	 */
	private final RootLayoutController root;
	//FXML Elements for Settings Page
	private AnchorPane settingsView;
	private GenerateFWController settings;
	/**
	 * Null until setRibbonGroup is called; the getter returns it as is.
	 */
	private RibbonGroup ribbonGroup = null;

	public FwDevice(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar, RootLayoutController root) {
		super(name, ipAddress, broadcastIP, statusBar, root);
		this.root = root;
	}

	@Override
	public int getId() {
		return ProductName.LODI_GENERIC.getValue();
	}

	@Override
	public byte getTypeIdentifier() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getNetworkType() {
		return NetworkType.UDP.getValue();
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
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));  
            loader.setLocation(MainWindow.class.getResource("GenerateFW.fxml"));
			// The generic load infers AnchorPane, so a different root type fails here with
			// ClassCastException.
			settingsView = loader.load();
			settings = loader.getController();
			view.setContent(settingsView);
			view.setClosable(true);
		}
		catch(IOException e) {
			// A load failure is only printed; the early return leaves settings unset and setObject
			// uncalled.
			e.printStackTrace();
			return;
		}
		// Runs only after a successful load, when settings holds the view's controller.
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

			mac[0] = (byte) 2;
			mac[1] = (byte) 0xAF;
			mac[2] = (byte) 0xBE;
			mac[3] = (byte) 7;
			// The last two octets are random, so each call can produce a different MAC; the fixed
			// first four bytes start with 0x02, a locally administered address.
			mac[4] = (byte) (Math.random() * 256);
			mac[5] = (byte) (Math.random() * 256);
			
			port = 11092;

			return true;
		} catch (UnknownHostException ex) {
			// Returning false signals that the init fields may be only partly set.
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public String getObjectType() {
		return ResourceBundleUtil.getString("GenerateFirmware");
	}
	
	@Override
	public boolean recvDeviceSpecificParams() {
		return false;
	}
	
	@Override
	public RibbonGroup getRibbonGroup() {
		return this.ribbonGroup;
	}

	@Override
	public void setRibbonGroup(RibbonGroup group) {
		this.ribbonGroup = group;
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return this.root;
	}
}
