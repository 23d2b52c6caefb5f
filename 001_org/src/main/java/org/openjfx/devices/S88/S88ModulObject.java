/*
 * Models one module on an S88 feedback bus and talks to it through the shared S88Commander: it
 * reads and writes the module name and channel names, tracks per-channel occupancy, and can reset
 * the module or flash new firmware. The constructor builds the channels and CRC table, then
 * fetches the name on a background thread. After that fetch succeeds, a rename sends the new name
 * back to the device. Bus replies and GUI changes flow into JavaFX properties, and
 * updateStatusText folds address, programming mode and channel states into one status string. The
 * firmware download reboots the module into its bootloader, sends 128-byte pages with retries,
 * then sends CRCs and optionally reboots it again.
 */
package org.openjfx.devices.S88;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.S88ModuleController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see org.openjfx.devices.S88.S88BusObject S88BusObject
 * 
 *      Class for a S88-Module.
 * 
 */
public abstract class S88ModulObject extends TreeObject<TreeObject<?>> {

	private static final Logger log = LoggerFactory.getLogger(S88ModulObject.class);

	/**
	 * Module bus address; its listener refreshes the display name and status text, and setAddr
	 * folds out-of-range values to 255.
	 */
	private final IntegerProperty addr = new SimpleIntegerProperty();
	/**
	 * Bus number; 0 selects the short "[addr] name" display form in updateDisplayName.
	 */
	private final IntegerProperty busnum = new SimpleIntegerProperty();
	private final BooleanProperty progMode = new SimpleBooleanProperty();
	private final BooleanProperty power = new SimpleBooleanProperty();
	private final BooleanProperty railcom = new SimpleBooleanProperty();
	/**
	 * Set by the version queries only when the device answers the version request.
	 */
	private final BooleanProperty bootloader = new SimpleBooleanProperty();
	private final BooleanProperty coprocessor = new SimpleBooleanProperty();
	protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();
	protected ReadOnlyStringWrapper currentVersionText = new ReadOnlyStringWrapper();
	protected ReadOnlyStringWrapper newVersionText = new ReadOnlyStringWrapper();
	/**
	 * Sized by getChannelCnt() during field initialisation, before any subclass constructor body
	 * runs, so subclasses must return a count that does not depend on their own instance fields.
	 */
	protected S88InputChannel[] channels = new S88InputChannel[this.getChannelCnt()];
	protected int type;
	/**
	 * Shared connection used for every request; stop() clears it, so no request may run after
	 * stop.
	 */
	protected S88Commander dev;
	protected S88BusObject me;
	private AnchorPane moduleView;
	private S88ModuleController module;
	private Stage stage;

	private String versionInfo = null;
	/**
	 * Value returned by getFWVersionAsNumber when the device gives no version reply.
	 */
	private String versionInfoAsNumber = "000000";
	private String coVersionInfo = null;
	private int major;

	/**
	 * Lookup table for a 16-bit CRC with the polynomial below, filled once by initCRC and used to
	 * checksum downloaded firmware.
	 */
	private short crcTable[] = new short[256];
	private short POLYNOMIAL = 0x1021;

	public S88ModulObject(String name, int addr, S88Commander dev, S88BusObject me) {
		super(name);
		this.dev = dev;
		this.me = me;

		initChannels();

		initCRC();

		// The listener is attached before setAddr, so the initial address already updates the
		// display name and status text.
		addrProperty().addListener((obs, oldStatus, newStatus) -> {
			updateDisplayName();
			updateStatusText();
		});

		setAddr(addr);
		progModeProperty().addListener((obs, oldStatus, newStatus) -> {
			updateStatusText();
		});

		// Marks the node as loading until the background name query ends; failure resets it to
		// NOT_LOADED.
		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

		Task<Integer> task = new Task<Integer>() {

			@Override
			protected Integer call() throws Exception {
				// Runs off the FX thread because recvName blocks on a network round trip.
				return recvName() ? 1 : 0;
			}

			@Override
			protected void failed() {
				super.failed();
				setChildrenLoadedStatus(ChildrenLoadedStatus.NOT_LOADED);
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
				// The rename listener is added only after the initial name has been set from the
				// device, so that name is not echoed back; each later change is sent on its own
				// thread.
				nameProperty().addListener((obs, oldStatus, newStatus) -> new Thread(() -> sendName(newStatus)).start());
			}
		};
		new Thread(task).start();
	}

	@Override
	public void stop() {
		// Dropping the commander detaches this module from the connection before the base class
		// stops.
		dev = null;
		super.stop();
	}

	@Override
	public ObservableList<TreeObject<?>> getItems() {
		// A module is a leaf in the tree, so it offers no children.
		return FXCollections.emptyObservableList();
	}

	@Override
	public void populateView(Tab view) {
		// Address 255 marks an unprogrammed module, which gets only an explanatory text instead of
		// the module form.
		if (getAddr() == 255) {
			TextArea textArea = new TextArea();
			double prefWidth = 1;
			double prefHeight = 1000;
			textArea.setPrefSize(prefWidth, prefHeight);
			textArea.setText(ResourceBundleUtil.getString("S88UnprogrammedViewText"));
			VBox vbox = new VBox(textArea);
			vbox.setPadding(new Insets(10, 10, 10, 10));
			vbox.setSpacing(10);

			view.setContent(vbox);
			return;
		}

		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			// The FXML form is localised with the default-locale translation bundle.
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

			loader.setLocation(MainWindow.class.getResource("S88Module.fxml"));
			moduleView = (AnchorPane) loader.load();
			moduleView.getStylesheets().addAll(MainWindow.class.getResource("style.css").toExternalForm(),
					MainWindow.class.getResource("s88bus.css").toExternalForm());
			module = (S88ModuleController) loader.getController();

			view.setContent(moduleView);

			view.setClosable(true);
			stage = (Stage) moduleView.getScene().getWindow();

			setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

			// Channel names and subclass data are fetched in the background while the form is
			// already shown.
			Task<Integer> task = new Task<Integer>() {

				@Override
				protected Integer call() throws Exception {
					recvChannelNames();
					recvSpecial();

					setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);

					return 0;
				}

			};

			new Thread(task).start();

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Only reached when the FXML loaded; on an IOException the method returns before the
		// controller is bound.
		module.setObject(this);
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		throw new IllegalStateException("Information has no child items");
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public List<SidebarModel> routes() {
		return null;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
	}

	@Override
	protected void createMenu() {
		contextMenu = new ContextMenu();
		MenuItem renameItem = new MenuItem(ResourceBundleUtil.getString("RenameMenu"));
		MenuItem factorySettingsItem = new MenuItem(ResourceBundleUtil.getString("FactorySettingsMenu"));
		renameItem.setOnAction(e -> {
			treeCell.startEdit();

		});
		// Only the exact S88SCModule8P class sets this flag on the commander, and it is set when
		// the menu is built.
		if (this.getClass() == S88SCModule8P.class)
			dev.rainmodestatusProperty().set(true);
		contextMenu.getItems().addAll(renameItem, factorySettingsItem);
		factorySettingsItem.setOnAction(event -> {
			// A module whose view was never opened has no controller yet; one without a view resets it.
			if (module == null)
				(module = new S88ModuleController()).setDevice(this);
			module.resetDeviceClicked();
		});
	}

	/**
	 * Creates one input channel per slot and makes each occupancy change rebuild the status
	 * string.
	 */
	protected void initChannels() {
		for (int idx = 0; idx < this.getChannelCnt(); idx++) {
			channels[idx] = new S88InputChannel(idx, this);
			channels[idx].occupiedProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
		}
		updateStatusText();
	}

	@Override
	protected void updateDisplayName() {
		// The display name is a bound UI property, so it is updated on the FX thread.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					// E.g. bus 0, address 5, name "Yard" gives "[5] Yard"; bus 2 gives "[2-05]
					// Yard".
					if (busnum.get() == 0)
						displayName.set(String.format("[%d] %s", getAddr(), getName()));
					else
						displayName.set(String.format("[%d-%02d] %s", busnum.get(), getAddr(), getName()));
				} catch (Exception e) {
					displayName.set(String.format("[%d] %s", getAddr(), getName()));
					log.error(String.format("Unable to update display name [%d-%d] %s. Exception is %s", busnum.get(),
							getAddr(), getName(), e.getMessage()));
				}
			}

		});
	}

	public final S88BusObject getMe() {
		return me;
	}

	public final S88ModuleController getController() {
		return module;
	}

	public int getBusnum() {
		return busnum.get();
	}

	public void setBusnum(int busnum) {
		this.busnum.set(busnum);
	}

	public final String getStatusText() {
		return statusText.get();
	}

	public final ReadOnlyStringProperty statusTextProperty() {
		return statusText.getReadOnlyProperty();
	}

	/**
	 * Builds "addr:progMode:channels" with one digit per channel: 0 free, 1 occupied, 2 RailCom
	 * shortcut. E.g. address 5, programming mode off, 8 channels with channels 0 and 2 occupied
	 * gives "5:0:10100000".
	 */
	protected void updateStatusText() {
		String status = new String();
		status += getAddr();
		status += ":";
		status += getProgMode() ? 1 : 0;
		status += ":";

		for (int i = 0; i < this.getChannelCnt(); i++) {
			// The shortcut state of a RailCom channel takes precedence over its occupancy.
			if (channels[i].getClass() == S88RailComInputChannel.class)
				status += ((S88RailComInputChannel) channels[i]).getShortcut() == true ? "2"
						: (channels[i].getOccupied() == true ? "1" : "0");
			else
				status += channels[i].getOccupied() == true ? "1" : "0";
		}
		statusText.set(status);
	}

	public final IntegerProperty addrProperty() {
		return addr;
	}

	public final Integer getAddr() {
		if (this.addrProperty() != null) {
			return this.addrProperty().get();
		}
		return 0;
	}

	/**
	 * Values above 99 other than 255 first lose bit 7; if still above 99 they become 255. E.g. 200
	 * & 0x7f = 72 is kept, while 228 & 0x7f = 100 becomes 255.
	 */
	public final void setAddr(Integer addr) {
		if (addr > 99 && addr != 255)
			addr = addr & 0x7f;
		if (addr > 99 && addr != 255)
			addr = 255;

		this.addrProperty().set(addr);
	}

	public final ReadOnlyStringProperty currentVersionTextProperty() {
		return currentVersionText.getReadOnlyProperty();
	}

	public final StringProperty newVersionTextProperty() {
		return newVersionText;
	}

	public final Integer getMajor() {
		return major;
	}

	public final S88InputChannel getChannel(int channelNum) {
		// Indexes at or above the channel count yield null instead of throwing.
		if (channelNum < this.getChannelCnt())
			return channels[channelNum];
		else
			return null;
	}

	public void setInput(int channelIdx, boolean status) {
		if (channelIdx < this.getChannelCnt())
			channels[channelIdx].setOccupied(status);
	}

	/**
	 * Bit i of the input mask drives channel i; e.g. inputs 5 (binary 101) occupies channels 0 and
	 * 2 and frees the rest.
	 */
	public void setInputs(Integer inputs) {
		log.info(String.format("Addr (%d), Value (%d)", getAddr(), inputs));
		for (int i = 0; i < this.getChannelCnt(); i++) {
			channels[i].setOccupied((inputs & (1 << i)) > 0);
		}
	}

	public Boolean getProgMode() {
		return progMode.get();
	}

	public void setProgMode(boolean pm) {
		progMode.set(pm);
		updateStatusText();
	}
	
	/**
	 * Clears the bootloader and coprocessor flags and the cached version, then sets them only if
	 * the device replies; any exception is swallowed and null is returned.
	 */
	public String getFWVersion() {
		bootloader.set(false);
		coprocessor.set(false);
		versionInfo = null;
		try {
			if (dev.recvModuleVersion(addr.get())) {
				bootloader.set(true);

				versionInfo = dev.getModuleVersion();
				coVersionInfo = dev.getCoVersion();
				coprocessor.set(dev.hasCoProcessor());
				
			}
		} catch (Exception e) {
		}
		return versionInfo;
	}
	
	/**
	 * Same query as getFWVersion, but it returns the numeric form and falls back to "000000".
	 */
	public String getFWVersionAsNumber() {
		versionInfoAsNumber = "000000";
		bootloader.set(false);
		coprocessor.set(false);
		try {
			if (dev.recvModuleVersion(addr.get())) {
				bootloader.set(true);

				versionInfoAsNumber = dev.getModuleVersionAsNumber();
				coVersionInfo = dev.getCoVersion();
				coprocessor.set(dev.hasCoProcessor());
				
			}
		} catch (Exception e) {
		}
		return versionInfoAsNumber;
	}

	public String getCoVersion() {

		return coVersionInfo;
	}

	public BooleanProperty bootloaderProperty() {
		return bootloader;
	}

	public BooleanProperty coprocessorProperty() {
		return coprocessor;
	}

	public BooleanProperty powerProperty() {
		return power;
	}

	public Boolean getPower() {
		return power.get();
	}

	public void setPower(boolean pw) {
		power.set(pw);
	}

	public BooleanProperty railcomProperty() {
		return railcom;
	}

	public Boolean getRailcom() {
		return railcom.get();
	}

	public void setRailcom(boolean rc) {
		railcom.set(rc);
	}

	public final BooleanProperty progModeProperty() {
		return progMode;
	};

	public abstract byte getType();

	public abstract int getNumOut();

	public abstract int getChannelCnt();

	public abstract int getStartAddr();

	public abstract int getEndAddr();

	public abstract Boolean autoReboot();

	public abstract String getProductName();

	public S88ModulObject getObject() {
		return this;
	}

	public S88Commander getDevice() {
		return dev;
	}

	/*
	 * return if this module is programmable or not.
	 */
	public abstract boolean isProgrammable();

	/*
	 * return if this module has railcom or not.
	 */
	public boolean hasRailCom() {
		return false;
	}

	/*
	 * return if this module has current or not.
	 */
	public boolean hasCurrent() {
		return false;
	}

	/*
	 * return if this module has quality value or not.
	 */
	public boolean hasQualityValue() {
		return false;
	}

	/**
	 * Addresses above 99 are not queried; the module gets the unprogrammed label and false is
	 * returned.
	 */
	public Boolean recvName() {
		if (this.getAddr() > 99) {
			this.setName(ResourceBundleUtil.getString("S88UnprogrammedText"));
			return false;
		}

		byte[] sendData = new byte[1];
		byte[] receiveData;

		sendData[0] = (byte) addr.get();
		if (dev.getNetworkType() == NetworkType.UDP.getValue())
			receiveData = dev.sendPacket((byte) 0xA3, (byte[]) sendData, 0);
		else
			receiveData = dev.sendTcpPacket((byte) 0xA3, (byte[]) sendData);

		if (receiveData == null)
			return false;

		// The reply is length-prefixed: byte 0 is the character count, and each following byte
		// maps directly to one char from 0 to 255.
		int cnt = receiveData[0] & 0xff;

		if (cnt > 0) {
			String s = new String();
			for (int i = 0; i < cnt; i++)
				s += (char) (receiveData[i + 1] & 0xff);

			setName(s);
			return true;
		}
		return false;
	}

	/**
	 * Inverse of recvName: it sends address, length, then the low byte of each character; address
	 * 0 or an empty name sends nothing.
	 */
	private void sendName(String s) {
		int len = s.length();
		if (0 == getAddr() || len == 0)
			return;

		byte[] sendData = new byte[len + 2];
		sendData[0] = (byte) addr.get();
		sendData[1] = (byte) len;

		for (int i = 0; i < len; i++)
			sendData[2 + i] = (byte) (s.charAt(i) & 0xff);
		if (dev.getNetworkType() == NetworkType.UDP.getValue())
			dev.sendPacket((byte) 0xA2, (byte[]) sendData, 0);
		else
			dev.sendTcpPacket((byte) 0xA2, (byte[]) sendData);
	}

	/**
	 * Only programmable or unprogrammed (255) modules are asked for names; others get numbered
	 * default labels such as label + "1" to label + "N".
	 */
	private boolean recvChannelNames() {
		if (isProgrammable() || getAddr() == 255) {
			byte[] sendData = new byte[1];
			byte[] receiveData;

			sendData[0] = (byte) addr.get();
			if (dev.getNetworkType() == NetworkType.UDP.getValue())
				receiveData = dev.sendPacket((byte) 0xA5, (byte[]) sendData, 0);
			else
				receiveData = dev.sendTcpPacket((byte) 0xA5, (byte[]) sendData);

			if (receiveData != null) {
				// An empty reply means the device stores no names, so every channel gets its
				// numbered default.
				if (receiveData.length == 0) {
					for (int channelIdx = 0; channelIdx < this.getChannelCnt(); channelIdx++) {
						this.getChannel(channelIdx).setChannelName(
								ResourceBundleUtil.getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
					}

					return true;
				}
				// The reply is a run of length-prefixed names, one per channel in order; e.g.
				// {3,'I','n','1',0,...} names channel 0 "In1" and leaves channel 1 unchanged
				// because its count is 0.
				int idx = 0;
				for (int channelIdx = 0; channelIdx < this.getChannelCnt(); channelIdx++) {
					int cnt = receiveData[idx++] & 0xff;

					if (cnt > 0) {
						String s = new String();
						for (int i = 0; i < cnt; i++)
							s += (char) (receiveData[idx++] & 0xff);

						if (s.isEmpty()) {
							this.getChannel(channelIdx).setChannelName(
									ResourceBundleUtil.getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
						} else {
							this.getChannel(channelIdx).setChannelName(s);
						}
					}
				}
				return true;
			} else
				return false;
		} else {
			for (int channelIdx = 0; channelIdx < this.getChannelCnt(); channelIdx++) {
				this.getChannel(channelIdx)
						.setChannelName(ResourceBundleUtil.getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
			}
		}
		return true;
	}

	/**
	 * Hook run after the channel names when the view opens; subclasses override it to load extra
	 * device data.
	 */
	protected boolean recvSpecial() {
		return true;
	}

	/**
	 * Sends the factory-reset request and reports true without waiting for or checking a reply.
	 */
	public boolean resetDevice() {
		byte[] sendData = new byte[1];

		log.info(String.format("Start reset device (%d) to factory settings", addr.get()));

		sendData[0] = (byte) addr.get();
		if (dev.getNetworkType() == NetworkType.UDP.getValue())
			dev.sendPacket((byte) 0x9B, (byte[]) sendData, 0);
		else
			dev.sendTcpPacket((byte) 0x9B, (byte[]) sendData);

		return true;
	}

	/**
	 * An interrupt is printed and swallowed, so the caller always continues after the wait.
	 */
	private void taskDelay(int delay) {
		try {
			log.info(String.format("Waiting for (%d) msec ...", delay));
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flashes the module from an Intel-hex style file parsed into a buffer pre-filled with 0xFF.
	 * An optional companion file "<name>.2" is flashed after the main image. Returns false if the
	 * reboot, parsing or a page fails after the allowed attempts.
	 */
	public boolean downloadFirmware(File fwFile) {
		final int SPM_PAGESIZE = 128;
		final int S88_MAX_ATTEMPT = 5;
		int packageno = 0;
		int offset = getStartAddr();
		int attempt = 0;
		int delayReboot = 2000;
		int len = 0;
		int pos = 0;
		int crc = 0;
		int specialCRC = 0;

		int send_offset = 0;
		// The companion file is found by appending ".2" to the full path of the main file.
		String additionalFileName = String.format("%s.2", fwFile.getAbsolutePath());
		File additionalFile = new File(additionalFileName);
		boolean additionalFwFile = false;
		Instant startTime;
		Instant endTime;
		boolean sendStatus = true;

		if (additionalFile.exists()) {
			additionalFwFile = true;
			log.info(String.format("Found additional firmware file (%s) ... ", additionalFile.getAbsolutePath()));
		}

		startTime = Instant.now();
		byte[] hex_array = new byte[getEndAddr()];

		String fwVersion = getFWVersion();
		// A version string that starts with "Bootloader" means the module already runs its loader,
		// so the reboot request and its 2 s wait are skipped.
		if (fwVersion != null && fwVersion.startsWith("Bootloader")) {
			log.info(String.format("Device (%d) is already in Bootloadermode", addr.get()));

		} else {
			log.info(String.format("Start Bootloader for device (%d)", addr.get()));
			dev.getStatusBar().setStatus(ResourceBundleUtil.getString("RebootModuleStatus"));
			byte[] sendBuf = new byte[1];
			sendBuf[0] = (byte) addr.get();

			if (dev.sendPacket((byte) 0xAC, (byte[]) sendBuf, 0) == null)
				return false;

			taskDelay(delayReboot);
		}

		// Untouched bytes stay 0xFF, so the page data and the CRC see erased-flash values wherever
		// the hex file has no data.
		for (int i = 0; i < hex_array.length; i++)
			hex_array[i] = (byte) 0xff;

		try {
			len = dev.parseHexfile(fwFile.getAbsolutePath(), hex_array);
		} catch (Exception e) {
			log.error(String.format("Unable to read file (%s). Exception is (%s).", fwFile.getAbsolutePath(),
					e.getMessage()));
			return false;
		}

		log.info(String.format("FW len is (%d)", len));

		// No data at the start address means nothing usable was parsed for this module.
		if ((hex_array[offset] & 0xff) == 255)
			return false;

		packageno = 1;

		// The loop ends only after a successful page; a failed page keeps its offset and is resent
		// until 5 consecutive failures abort the download. E.g. len 4096 needs 32 pages, and
		// progress shows 90 * 2048 / 4096 = 45 halfway.
		while (send_offset < len) {
			// Frame layout: 0x55, 0xAA, address, payload length 130 (page plus the 2 offset
			// bytes), pos, offset high, offset low, then 128 data bytes, 135 bytes in all.
			byte[] sendData = new byte[7 + SPM_PAGESIZE];
			sendData[0] = 0x55;
			sendData[1] = (byte) 0xaa;
			sendData[2] = (byte) addr.get();
			sendData[3] = (byte) ((SPM_PAGESIZE + 2) & 0xff);
			sendData[4] = (byte) pos;
			sendData[5] = (byte) (offset >> 8);
			sendData[6] = (byte) (offset & 0xff);

			// Reads a full page even past len, so startAddr plus len rounded up to 128 must not
			// exceed getEndAddr().
			for (int i = 0; i < SPM_PAGESIZE; i++)
				sendData[7 + i] = hex_array[offset + i];

			dev.getStatusBar()
					.setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), send_offset));
			dev.getStatusBar().setProgress(90 * send_offset / len);

			if (dev.sendPacket((byte) 0xFC, (byte[]) sendData, 11090) == null) {
				sendStatus = false;
			} else {
				sendStatus = true;
			}

			if (!sendStatus) {
				if (++attempt >= S88_MAX_ATTEMPT) {
					log.info(String.format("Unable to send package (%d), addr is (%d), offset is (%d), len is (%d)",
							packageno, addr.get(), offset, len));
					dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
					dev.getStatusBar().setProgress(100);
					return false;
				} else {
					log.info(String.format("Unable to send package (%d), addr is (%d), attempt (%d) ... ", packageno,
							addr.get(), attempt));
				}
			} else {
				attempt = 0;
				packageno++;
				send_offset += SPM_PAGESIZE;
				offset += SPM_PAGESIZE;
			}
		}

		// The CRC covers the whole range from start to end address, including 0xFF padding; only
		// its low 16 bits reach the frame, because higher bits never affect the table index or the
		// two bytes sent.
		if (getStartAddr() > 0) {
			for (int i = getStartAddr(); i < getEndAddr(); i++) {
				crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ hex_array[i]) & 0Xff];
			}

			log.info(String.format("Download completed, CRC is (%02X %02X) ... ", (byte) (crc >>> 8), (byte) (crc & 0Xff)));

			byte[] sendData = new byte[5];
			sendData[0] = 0x55;
			sendData[1] = (byte) 0xaa;
			sendData[2] = (byte) addr.get();
			sendData[3] = (byte) (crc >>> 8);
			sendData[4] = (byte) (crc & 0Xff);

			// A failed CRC send is only logged; the download still counts as completed.
			if (dev.sendPacket((byte) 0xFD, (byte[]) sendData, 11090) == null) {
				log.warn(String.format("Unable to send CRC (%02X %02X) to addr (%d) ...", (byte) (crc & 0Xff),
						(byte) (crc >>> 8), addr.get()));
			}

		}

		endTime = Instant.now();
		Duration interval = Duration.between(startTime, endTime);

		log.info(String.format(
				"Firmware (%s) has been successfully downloaded in (%d) seconds, addr is (%d), no of packages (%d), len is (%d)",
				fwFile.getPath(), interval.getSeconds(), addr.get(), packageno, len));

		// Download second part
		// Check for .2 firmware file

		packageno = 1;
		offset = 0;
		// The companion image starts at offset 0 and is sent as whole pages up to the buffer
		// length with its own command, so getEndAddr() must be a multiple of 128.
		if (additionalFwFile) {
			byte[] hex_array2 = new byte[getEndAddr()];

			startTime = Instant.now();

			for (int i = 0; i < hex_array2.length; i++)
				hex_array2[i] = (byte) 0xff;

			try {
				len = dev.parseHexfile(additionalFileName, hex_array2);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// A first byte of 0xFF is taken to mean the companion file holds no data, and nothing
			// more is sent for it.
			if ((hex_array2[0] & 0xff) != 255) {
				while (offset < hex_array2.length) {
					byte[] sendData = new byte[7 + SPM_PAGESIZE];
					sendData[0] = 0x55;
					sendData[1] = (byte) 0xaa;
					sendData[2] = (byte) addr.get();
					sendData[3] = (byte) ((SPM_PAGESIZE + 2) & 0xff);
					sendData[4] = (byte) pos;
					sendData[5] = (byte) (offset >> 8);
					sendData[6] = (byte) (offset & 0xff);

					for (int i = 0; i < SPM_PAGESIZE; i++)
						sendData[7 + i] = hex_array2[offset + i];

					dev.getStatusBar()
							.setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), offset));
					dev.getStatusBar().setProgress(90 * offset / hex_array2.length);

					if (dev.sendPacket((byte) 0xFE, (byte[]) sendData, 11090) == null) {
						sendStatus = false;
					} else {
						sendStatus = true;
					}

					if (!sendStatus) {
						if (++attempt >= S88_MAX_ATTEMPT) {
							log.info(String.format("Unable to send package (%d), addr is (%d), offset is (%d), len is (%d)",
									packageno, addr.get(), offset, len));
							dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
							dev.getStatusBar().setProgress(100);
							return false;
						} else {
							log.info(String.format("Unable to send package (%d), addr is (%d), attempt (%d) ... ",
									packageno, addr.get(), attempt));
						}
					} else {
						attempt = 0;
						packageno++;
						offset += SPM_PAGESIZE;
					}
				}

				// Unlike the main image, this CRC covers the entire companion buffer from offset
				// 0.
				for (int i = 0; i < hex_array2.length; i++) {
					specialCRC = (specialCRC << 8) ^ crcTable[((specialCRC >>> 8) ^ hex_array2[i]) & 0Xff];
				}

				log.info(String.format("Special download completed, CRC is (%02X %02X) ... ",
						(byte) (specialCRC >>> 8), (byte) (specialCRC & 0Xff)));

				byte[] sendData = new byte[5];
				sendData[0] = 0x55;
				sendData[1] = (byte) 0xaa;
				sendData[2] = (byte) addr.get();
				sendData[3] = (byte) (specialCRC >>> 8);
				sendData[4] = (byte) (specialCRC & 0Xff);

				if (dev.sendPacket((byte) 0xFD, (byte[]) sendData, 11090) == null) {
					log.warn(String.format("Unable to send CRC (%02X %02X) to addr (%d) ...", (byte) (specialCRC & 0Xff),
							(byte) (specialCRC >>> 8), addr.get()));
				}

				endTime = Instant.now();
				interval = Duration.between(startTime, endTime);

				log.info(String.format(
						"Firmware (%s) has been successfully downloaded in (%d) seconds, addr is (%d), no of packages (%d), len is (%d)",
						additionalFile.getPath(), interval.getSeconds(), addr.get(), packageno, len));
			}

		}

		// For modules that want it, the same request used to enter the bootloader is sent after a
		// 2 s wait to restart the module.
		if (autoReboot()) {
			dev.getStatusBar().setProgress(90);
			log.info(String.format("Download completed, sending zero boot request to addr (%d), CRC is (%02X %02X)",
					addr.get(), (byte) (crc >>> 8), (byte) (crc & 0Xff)));
			taskDelay(delayReboot);
			byte[] sendData = new byte[1];
			sendData[0] = (byte) addr.get();
			dev.sendPacket((byte) 0xAC, (byte[]) sendData, 0);

		}
		dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));
		dev.getStatusBar().setProgress(100);

		return true;
	}

	/**
	 * Builds the MSB-first table: each byte value is shifted into the high byte and run through 8
	 * shift and XOR steps. E.g. b = 1 starts at 0x0100, reaches 0x8000 after 7 shifts, and the 8th
	 * gives 0x10000 ^ 0x1021, which truncates to 0x1021.
	 */
	private void initCRC() {
		short v = 0;
		for (short b = 0; b <= 0xFF; b++) {
			v = (short) (b << 8);
			for (int i = 8; i != 0; i--) {
				if ((v & 0x8000) != 0) {
					v = (short) ((v << 1) ^ POLYNOMIAL);
				} else {
					v <<= 1;
				}
			}
			crcTable[b] = v;
		}
	}

	/**
	 * Maps one ASCII hex digit to its value: '7' gives 7, 'C' and 'c' both give 12. Input is not
	 * validated, so other characters yield meaningless numbers.
	 */
	private int lookup(int val) throws IOException {
		if (val < 'A')
			return val - '0';
		if (val < 'a')
			return val - 'A' + 10;

		return val - 'a' + 10;
	}

	/**
	 * Reads nibs hex digits, most significant first; e.g. "1A" with nibs 2 gives (1 << 4) | 10 =
	 * 26. It throws IOException if the stream reports fewer available bytes than needed.
	 */
	private int readInt(InputStream fstream, int nibs) throws IOException {
		int result = 0;

		if (fstream.available() >= nibs) {
			for (int x = 1; x <= nibs; x++) {
				result |= lookup(fstream.read()) << ((nibs - x) * 4);
			}
			return result;
		} else {
			throw new IOException();
		}
	}

}
