/*
 * Represents one S88 feedback bus of an S88Commander as a tree node whose children are the modules
 * found on it. The constructor starts a background Task that clears the children and calls
 * recvS88Bus. When the task finishes, it sets the children-loaded status, and stop cancels it.
 * recvS88Bus sends a scan packet through the shared commander. Then, on the JavaFX thread, it
 * stops the old modules, decodes the reply into modules via s88ModuleFactory, sorts them, and
 * replaces both the children and the free-address list. The context menu repeats the scan on
 * demand, and populateView builds the bus view and hands this bus and the commander to its
 * controller.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.S88BusController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S88BusObject extends TreeObject<S88ModulObject> {

	private final static Logger log = LoggerFactory.getLogger(S88BusObject.class);

	/**
	 * Addresses 1 to 96 not taken by a fixed-address module in the last scan; it is replaced only
	 * when its contents differ, so listeners are not notified when the set is unchanged.
	 */
	private final ObservableList<Integer> freeAddresses = FXCollections.observableArrayList();

	private S88Commander dev;
	/**
	 * Same reference as this; passed to every module built by s88ModuleFactory as its owning bus.
	 */
	private S88BusObject me;
	private AnchorPane busView;
	private S88BusController bus = null;
	private Task<Integer> task;
	/**
	 * Chooses which scan entries this node decodes: 1 takes the first dev.getBus1Cnt()*2 entries,
	 * 2 the rest, and 4 all of them split into bus numbers 1 and 2. Any other value takes all
	 * entries and gives each module bus number 2.
	 */
	private int busNum = 0;
	private RibbonGroup ribbonGroup;

	// sorts modules by "[bus-addr] name"
	private Comparator<? super S88ModulObject> comparatorS88ModulObject_byName = new Comparator<S88ModulObject>() {
		@Override
		public int compare(S88ModulObject o1, S88ModulObject o2) {
			// The %02d padding makes addresses below 100 sort numerically within a bus, e.g.
			// "[1-05]" before "[1-12]"; unpadded, "[1-5]" would sort after "[1-12]".
			String o1Name = String.format("[%d-%02d] %s", o1.getBusnum(), o1.getAddr(), o1.getName());
			String o2Name = String.format("[%d-%02d] %s", o2.getBusnum(), o2.getAddr(), o2.getName());
			return o1Name.compareToIgnoreCase(o2Name);
		}
	};

	public S88BusObject(String name, int busNum, S88Commander dev) {
		super(name);

		this.busNum = busNum;
		this.dev = dev;
		me = this;

		// Set to LOADING before the task starts; the task's succeeded or failed callback replaces
		// it.
		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
		task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// Errors inside call are turned into the result 1 rather than thrown, so
				// succeeded() normally runs and maps 0 to LOADED and 1 to NOT_LOADED.
				try {
					getItems().clear();
					if (!recvS88Bus()) return 1;
					return 0;
				} catch (Exception e) {
					log.error(String.format("Unable to receive S88 bus. Exception is (%s).", e.getMessage()));
					return 1;
				}
			}

			@Override
			protected void failed() {
				super.failed();
				setChildrenLoadedStatus(ChildrenLoadedStatus.NOT_LOADED);
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				setChildrenLoadedStatus(getValue() == 0 ? ChildrenLoadedStatus.LOADED : ChildrenLoadedStatus.NOT_LOADED);
			}
		};
		// The scan runs off the JavaFX thread; recvS88Bus posts its tree changes with
		// Platform.runLater.
		new Thread(task).start();
	}

	@Override
	public void stop() {
		// Only the constructor's scan task is held in this field; clearing it makes a later stop
		// skip the cancel.
		if (task != null) {
			task.cancel();
		}
		task = null;

		super.stop();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		// The cast requires the child to be an S88ModulObject; any other TreeObject throws
		// ClassCastException.
		getItems().add((S88ModulObject)d);
	}

	@Override
	public final ImageView getIcon() {
		return new ImageView(Reference.LODI_S88_ICON);
	}

	@Override
	public int getId() {
		return ProductName.LODI_GENERIC.getValue();
	}

	@Override
	public String getObjectType() {
		return getName();
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return this.ribbonGroup;
	}

	@Override
	public void setRibbonGroup(RibbonGroup g) {
		this.ribbonGroup = g;
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return null;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-S88-Commander.png";
	}

	@Override
	public List<SidebarModel> routes() {
		return null;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
	}

	@Override
	public void populateView(Tab view) {
		// Loads S88Bus.fxml with the translation bundle for the default locale and adds both
		// stylesheets to the root pane. On IOException the error is logged and the tab content is
		// left unchanged.
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("S88Bus.fxml"));
			busView = (AnchorPane)loader.load();
			bus = (S88BusController)loader.getController();

			busView.getStylesheets().addAll(MainWindow.class.getResource("style.css").toExternalForm(), MainWindow.class.getResource("s88bus.css").toExternalForm());

			view.setContent(busView);
			view.setClosable(true);
		} catch (IOException e) {
			log.error(String.format("Unable to populate View (%s). Exception is (%s).", view.getId(), e.getMessage()));
			e.printStackTrace();
		}
		// bus stays null until a load has succeeded, in which case setObject is skipped.
		if (bus != null) {
			bus.setObject(this, dev);
		}
	}

	@Override
	protected void createMenu() {
		// The single item rescans on a new thread in this order: scan, dev.recvS88Melder, a
		// 2-second pause, then a filter-list update flag. The loaded status is set from the worker
		// thread: LOADING first, LOADED on success, NOT_LOADED on any failure.
		MenuItem item = new MenuItem(ResourceBundleUtil.getString("RescanBusMenu"));
		item.setOnAction((e) -> {
			setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
			Task task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					try {
						if (!recvS88Bus()) {
							setChildrenLoadedStatus(ChildrenLoadedStatus.NOT_LOADED);
							return 1;
						}
						dev.recvS88Melder();
						Thread.sleep(2000);
						// The flag is raised only once populateView has created the bus
						// controller.
						if(bus != null) {
							dev.setFilterlistupdate(true);
						}
						setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
						return 0;
					} catch (Exception ex) {
						log.error(String.format("createMenu: Unable to receice S88 Bus. Exception is (%s).", ex.getMessage()));
						setChildrenLoadedStatus(ChildrenLoadedStatus.NOT_LOADED);
						return 1;
					}
				}
			};
			new Thread(task).start();
		});
		this.contextMenu = new ContextMenu();
		this.contextMenu.getItems().addAll(item);
	}

	public int getBusNum() {
		return busNum;
	}

	public ObservableList<Integer> getFreeAddresses() {
		return freeAddresses;
	}

	/**
	 * Returns false only when sending fails or throws. True means a reply arrived, but decoding
	 * runs later on the JavaFX thread, so the children are not yet updated when this returns.
	 */
	public boolean recvS88Bus() {
		byte recvData[];
		byte sendData[] = new byte[1];
		sendData[0] = (byte) 0x01;	// s88 bus scan

		try {
			dev.busmodeProperty().set(false);
			dev.rainmodestatusProperty().set(false);

			List<S88ModulObject> list = new ArrayList<>();
			List<Integer> free = new ArrayList<>();
			for (int i = 1; i <= 96; i++) free.add(i);    // start with 96 free addresses

			// Reply layout as decoded below: byte 0 is the entry count n, bytes 1..n are the type
			// entries, and byte 1+i+n is the address of entry i.
			if ((recvData = dev.sendPacket((byte) 0xa0, sendData, 0)) == null) return false;

			Platform.runLater(() -> {
				int busno = 0;
				int bus1cnt = 0;
				// Old modules are stopped before they are dropped from the tree.
				for(S88ModulObject s88Module : this.getItems()) {
					s88Module.stop();
				}
				this.getItems().clear();
				int len = recvData[0] & 0xff;		// length of the type section, the address section follows it
				int cnt = (recvData[0] & 0xff);		// count of received entries
				int start = 0;
				if(this.busNum == 1) {			// S88 Bus 1, evaluate only the first half (if we have two bus)
					// Example: with dev.getBus1Cnt() = 3 and 10 entries, bus 1 decodes entries 0-5
					// and bus 2 entries 6-9, while mode 4 gives entries 0-5 busno 1 and 6-9 busno
					// 2.
					cnt = Math.min(cnt, dev.getBus1Cnt() * 2);
					bus1cnt = cnt;
				} else if(this.busNum == 2) {	// S88 Bus 2, evaluate only the second half (if we have two bus)
					start = dev.getBus1Cnt() * 2;
				} else if (this.busNum == 4) {	// S88 Bus auto, split the entries between bus 1 and bus 2
					// In modes 1 and 4 bus1cnt is non-zero; in mode 2 each module gets
					// busno 2.
					bus1cnt = Math.min(cnt, dev.getBus1Cnt() * 2);
				}
				for (int i = start; i < cnt; i++) {
					if(i < bus1cnt) busno = 1; else busno = 2;
					// Two consecutive zero type entries form one 16-bit generic module, and a
					// single one forms an 8-bit module; the address comes from the address
					// section.
					if (recvData[1 + i] == 0) {		// generic module
						int addr = (int) recvData[1 + i + len] & 0xff;
						// 255 is kept as is, while other values lose bit 7, e.g. 0x85 becomes 5.
						if (addr != 255) addr &= 0x7f;  // mask off highest bit

						// This bound keeps the look-ahead at recvData[2+i] inside the counted
						// entries; a zero entry that is the last one is always decoded as 8-bit.
						if(i + 1< cnt) {
							if (recvData[2 + i] == 0x0) {  // 16Bit module detected
								S88ModulObject obj = s88ModuleFactory((int) addr, (byte) 0x00, 2);
								obj.setBusnum(busno);
								list.add(obj);
								i++;                    // skip second entry because it belongs to this 16 Bit module
							} else {                        // 8Bit module detected
								S88ModulObject obj = s88ModuleFactory(addr, (byte) 0, 1);
								obj.setBusnum(busno);
								list.add(obj);
							}
						} else {
							S88ModulObject obj = s88ModuleFactory(addr, (byte) 0, 1);
							obj.setBusnum(busno);
							list.add(obj);
						}
					} else {
						// Here the entry value itself is the address. Only modules decoded in this
						// branch remove their address from the free list; generic modules never
						// do.
						int addr = recvData[1 + i] & 0xff;
						{	// fixed address module detected, the next entry holds its type
							S88ModulObject obj = s88ModuleFactory(addr, recvData[2 + i], 2);
							obj.setBusnum(busno);
							list.add(obj);
							free.removeIf(m -> (m == addr));    // addr is no longer free
						}
						i++;                            // skip second entry because it belongs to this module
					}
				}
				// Sorted by the "[bus-addr] name" comparator, then swapped in with one setAll.
				list.sort(comparatorS88ModulObject_byName);
				this.getItems().setAll(list);
				// check if free addresses changed
				if((!freeAddresses.containsAll(free)) || (!free.containsAll(freeAddresses))) {
					freeAddresses.setAll(free);
				}
			});
			return true;
		} catch (Exception e) {
			log.error(String.format("Unable to receice S88 Bus. Exception is (%s).", e.getMessage()));
			return false;
		}
	}

	/**
	 * Maps a type byte to a module class, with pairs such as 1 and 49 selecting the same class.
	 * Type 0 uses len to choose 8 or 16 inputs, and any unlisted type falls back to
	 * S88GenericModule16, e.g. type 51 gives S88CarIR8 and type 7 gives S88GenericModule16.
	 */
	private S88ModulObject s88ModuleFactory(int addr, byte type, int len) {
		switch(type) {
			case 0:		// generic S88 Module
				if(len == 1) {
					return new S88GenericModule8(addr, dev, me);
				} else {
					return new S88GenericModule16(addr, dev, me);
				}
			case 1:
			case 49:
				return new S88SCModule8(addr, dev, me);
			case 2:
			case 50:
				return new S88SCModule16(addr, dev, me);
			case 3:
			case 51:
				return new S88CarIR8(addr, dev, me);
			case 4:
			case 52:
				return new S88SCModule8P(addr, dev, me);
		}
		return new S88GenericModule16(addr, dev, me);	// default
	}

	private boolean s88PollProgStatus() {
		byte recvData[];
		byte sendData[] = new byte[1];

		sendData[0] = (byte) 0xff;
		if ((recvData = dev.sendPacket((byte) 0xa6, sendData, 0)) != null) {
			int idx = 1;
			int cnt = recvData[0] & 0xff;
			for (S88ModulObject s88Module : this.getItems()) {
				if (s88Module.isProgrammable()) {
					if (recvData[idx + 1] == s88Module.getType()) {
						s88Module.setProgMode(recvData[idx] == 1);
					}
				} else {
					s88Module.setProgMode(false);
				}
				idx += s88Module.getNumOut() / 8;
			}
			return true;
		}
		return false;
	}

	/**
	 * Addresses outside 1..99 are ignored without sending anything. For a valid address the
	 * address packet is always sent. The name packet follows unless the name is empty or equals
	 * the translated ModuleText default. It carries the address, the length and one byte per char
	 * (low 8 bits), e.g. "Hall" gives addr, 4, then 4 bytes.
	 */
	public void setAddrAndName(int addr, String name) {
		byte sendData[];
		String modName = new String(ResourceBundleUtil.getString("ModuleText"));

		if((addr < 1) || (addr > 99)) return;

		sendData = new byte[1];
		sendData[0] = (byte) addr;
		dev.sendPacket((byte) 0xa1, sendData, 0);

		int len = name.length();
		if((len == 0) || (name.equals(modName))) return;

		sendData = new byte[2+len];
		sendData[0] = (byte) addr;
		sendData[1] = (byte) len;
		for (int i = 0; i < len; i++) {
			sendData[2 + i] = (byte)(name.charAt(i) & 0xff);
		}
		dev.sendPacket((byte) 0xa2, sendData, 0);
	}
}
