/*
 * Represents the uCon bus of a LoDiRektor device as a tree node whose children are the modules
 * found on that bus. A timer started in the constructor polls the device once a second on its own
 * thread with three requests in order: a bus scan, a short status poll and a current poll. Each
 * sends a packet through dev and hands the reply to the JavaFX thread with Platform.runLater,
 * where the child list, the module properties and the free address list change. stop cancels the
 * timer and drops dev, after which every poll returns false without sending. populateView and
 * closeTab attach and detach a UConBusController that shows this object.
 */
package org.openjfx.devices.UCon;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.UConBusController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UConBusObject extends TreeObject<UConModulObject> {
    
    private static final Logger log = LoggerFactory.getLogger(UConBusObject.class);
    
    /**
     * Bus addresses reported empty by the last scan, excluding address 0; changed only on the
     * JavaFX thread and only when the set of addresses differs, so observers are not notified on
     * every poll.
     */
    private final ObservableList<Integer> freeAddresses = FXCollections.observableArrayList();
    /**
     * Device used for every bus request; stop sets it to null, and each sending method checks for
     * that first.
     */
    private LoDiRektor dev;
    private AnchorPane busView;
    private UConBusController bus;
    /**
     * Polling timer whose thread runs the three receive calls every 1000 ms until stop cancels it.
     */
    private Timer task;
    private RibbonGroup ribbonGroup = null;
    
    public UConBusObject(String name, LoDiRektor dev) {
        super(name);
        this.dev = dev;
        
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        
        task = new Timer();
        
        // The first run starts at once on the timer thread, so child modules arrive later through
        // Platform.runLater and the LOADED status below does not wait for them.
        task.schedule(
                new TimerTask() {
                    public void run() {
                        // Throwable is caught because an uncaught exception would end the timer
                        // thread and with it all later polling; a failure in one call also skips
                        // the calls after it in that round.
                        try {
                            recvUConBus();
                            recvUConPollShort();
                            recvUConPollCurrent();
                        } catch (Throwable e) {
                            log.warn(String.format("Unable to receive uCon bus info. Exception is (%s)", e.getMessage()));
                        } // try
                    } // run
                },
                0, // delay
                1000);
        
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
    } // constructor (UConBusObject)
    
    /*
     * @see org.openjfx.devices.TreeObject#stop()
     */
    @Override
    public void stop() {
        // Cancelling stops future runs, but a run already in progress may still finish; nulling
        // dev below makes later receive calls return false without sending.
        if (task != null) {
            task.cancel();
            task = null;
        } // if

        dev = null;
        
        super.stop();
    } // stop
    
    /*
     * @see org.openjfx.devices.TreeObject#getItems()
     */
    @Override
    public ObservableList<UConModulObject> getItems() {
        return super.getItems();
    } // getItems
    
    /*
     * @see org.openjfx.devices.TreeObject#createAndAddChild(org.openjfx.devices.TreeObject)
     */
    @Override
    public void createAndAddChild(TreeObject<?> child) {
        // The cast throws ClassCastException for a child that is not a UConModulObject.
        this.getItems().add((UConModulObject) child);
    } // createAndAddChild
    
    /*
     * Override from TreeObject
     * @see org.openjfx.devices.TreeObject#getIcon()
     */
    @Override
    public final ImageView getIcon() {
        return new ImageView(Reference.UCON_ICON);
    } // getIcon
    
    /**
     * @see org.openjfx.devices.TreeObject#getId()
     */
    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    } // getId

    /**
     * @see org.openjfx.devices.TreeObject#getObjectType()
     */
    @Override
    public String getObjectType() {
    	return ResourceBundleUtil.getString("LoDiBusTextTooltip");
    } // getObjectType

	@Override
	public RibbonGroup getRibbonGroup() {
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup group) {
        this.ribbonGroup = group;		
	}

	/*
	 * ===========================================================================================================
	 * Sidebar
	 * ===========================================================================================================
	 */
	@Override
	public List<SidebarModel> routes() {
		return null;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
	}

	@Override
	public RootLayoutController getRootLayoutController() { 
		return null;
	}

	/*
	 * ===========================================================================================================
	 * View
	 * ===========================================================================================================
	 */
	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-Rektor.png";
	}

    /**
     * Loads the uCon bus view into the given tab
     * @see org.openjfx.devices.TreeObject#populateView(javafx.scene.control.Tab)
     */
    @Override
    public void populateView(Tab view) {
        // Loads UConBus.fxml with the translation bundle for the default locale, gives this object
        // to the controller and adds uconbus.css; any failure is only printed, and the tab keeps
        // its old content.
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("UConBus.fxml"));
            busView = (AnchorPane) loader.load();
            bus = (UConBusController) loader.getController();
            bus.setObject(this);
            String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
            busView.getStylesheets().add(css);
            view.setContent(busView);
            // add close feature to tab here
            view.setClosable(true);

        } catch (Throwable t) {
        	t.printStackTrace();
        }
    } // populateView
    
    /* 
     * @see org.openjfx.devices.TreeObject#closeTab()
     */
    @Override
    protected void closeTab() {
        // bus stays null until populateView has loaded the view, so closing an unpopulated tab
        // skips the controller.
        if (bus != null) {
            bus.close();
        } // if
        super.closeTab();
    } // closeTab
    
    /* 
     *  ===========================================================================================================
     * Local Methods
     * ===========================================================================================================
     */
    public ObservableList<Integer> getFreeAddresses() {
        return freeAddresses;
    } // getFreeAddresses
    
    // Polls the uCon bus (LoDis) to update the connected uCon modules
    // Add or remove modules from table view
    public boolean recvUConBus() {
        
        // Collects the empty addresses of this scan; it is filled inside the runLater block and
        // compared with freeAddresses there.
        List<Integer> free = new ArrayList<>();
        
        byte[] receiveData;
        
        if (dev == null) {
            return false;
        } // if
        
        // A null reply skips the update but still returns true; only a missing dev gives false.
        if ((receiveData = dev.sendPacket((byte) 0xa0, null, 0)) != null) {
            
            // The lambda runs later on the JavaFX thread, so it works on its own copy of the
            // reply.
            final byte[] data = (byte[]) receiveData.clone();
            

            // Start to update this object from JavaFX thread
            // This is not time critical
            // The caller does not need to wait for the result
            Platform.runLater(() -> {
            
            	try {
                    // Byte 0 is the address count and byte i+1 describes address i. A count byte
                    // of 0x80 or more is negative as a Java byte, so the loop does not run. A
                    // reply shorter than the count throws inside this try and is only logged;
                    // earlier addresses stay updated and freeAddresses stays unchanged.
                    int cnt = data[0];
        
                        for (int i = 0; i < cnt; i++) {
                        
                        	// Copied into an effectively final variable so the predicate lambda
                        	// can capture the loop index.
                        	int tempAddr = i;

                            
                        	// normally UConModulObject
                        	Predicate<UConModulObject> modulePredicate = m -> ((m != null)
                                    && (m.getAddr() == tempAddr));

                            // The low four bits give the module type. Types 1 to 7 and 10 create
                            // their module only when none exists at this address, so an existing
                            // module is never replaced here. Other values change nothing. Example:
                            // byte 0x82 is type 2, a Railspeed.
                            switch (data[i + 1] & 0x0f) {
                                case 0: // Nichts angeschlossen
                                    // An empty slot stops every module at that address before
                                    // removing it from the children.
                                    if (this.getItems().filtered(modulePredicate).isEmpty() == false) {
                                    	
                                        this.getItems().filtered(modulePredicate).forEach(m -> m.stop());
                                        
                                        // Remove all UConItems, where the modulePredicate is true
                                        this.getItems().removeIf(modulePredicate);
                                    } // if

                                    // Address 0 is never offered as free, so free holds only
                                    // addresses 1 to cnt-1.
                                    if (i != 0) {
                                    	free.add(i);
                                    } // if
                                    break;
                                case 1: // uCon Booster
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                        this.getItems().add(new UConBooster("Booster", i, dev));
                                    }
                                    break;
                                case 2: // Railspeed
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                        this.getItems().add(new UConRailspeed("Railspeed", i, dev));
                                    }
                                    break;
                                case 3: // LoDi Booster
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                    	this.getItems().add(new LoDiBooster("Booster", i, dev));
                                    }
                                    break;
                                case 4: // CDE
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                        this.getItems().add(new UConCDE("CDE", i, dev));
                                    }
                                    break;
                                case 5: // TrainSpeed
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                    	this.getItems().add(new LoDiTrainspeed("Trainspeed", i, dev));
                                    }
                                    break;
                                case 6: // Booster 10A
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                    	this.getItems().add(new LoDi10ABooster("Booster 10A", i, dev));
                                    }
                                    break;
                                case 7: // Booster 10A+
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                    	this.getItems().add(new LoDi10ABoosterPlus("Booster 10A+", i, dev));
                                    }
                                    break;
                                case 10: // CV Programmer
                                    if (this.getItems().filtered(modulePredicate).isEmpty()) {
                                    	this.getItems().add(new LoDiCVProgrammer("CV Programmer", i, dev));
                                    }
                                    break;
                                default:
                                    break;
                            } // switch

                            // Any module still at the address takes its mode flags from the high
                            // bits: 0x80 for programming mode and 0x40 for the bootloader.
                            // Example: 0x41 gives bootloader true and programming mode false.
                            if (this.getItems().filtered(modulePredicate).isEmpty() == false) {

                            	this.getItems().filtered(modulePredicate).get(0).setProgMode((data[i + 1] & 0x80) != 0); // Bit 8 Programmiermodus
                                
                            	this.getItems().filtered(modulePredicate).get(0).setBootLoader((data[i + 1] & 0x40) != 0); // Bit 7 Bootloader
                                                           
                            } // if
                        } // for
                        
                        // The two-way containsAll compares the lists as sets, ignoring order and
                        // duplicates, so setAll fires listeners only on a real difference.
                        // Example: [2, 5] against [5, 2] leaves the list untouched.
                        if (freeAddresses.containsAll(free) == false || free.containsAll(freeAddresses) == false) {
                            freeAddresses.setAll(free);
                        } // if
                        
                        
                    } catch (Throwable e) {
                        log.warn(String.format("Unable to get uCon bus items. Exception is (%s)", e.getMessage()));
                    } // try

            });
        } // if
        
        return true;
    } // recvUConBus
    
    // gets status of boosters
    public boolean recvUConPollShort() {

    	// Request 0x91 carries the two bytes 0xff and 0. The reply holds a count, then three bytes
    	// per entry: address, status A and status B.
    	byte[] sendData = new byte[2];
        
        sendData[0] = (byte) 0xff;
        sendData[1] = (byte) 0;
        
        byte[] receiveData;
        
        if (dev == null) {
            return false;
        } // if
        
        // Unlike recvUConBus, a null reply returns false.
        if ((receiveData = dev.sendPacket((byte) 0x91, sendData, 0)) != null) {
            
            // The item list is read on the JavaFX thread, which is where it changes.
            Platform.runLater(() -> {
            
            int cnt = receiveData[0];

            // Starts true and is cleared by any booster whose outputs count as off, so an empty
            // reply, or one with no boosters, reports power on.
            boolean allBoosterPowerOn = true;
            
            for (int i = 0; i < cnt; i++) {
            
                // Entry i starts at byte 3*i+1. For i=1 the address is byte 4, status A byte 5 and
                // status B byte 6, with statuses masked to 0..255.
                int addr = receiveData[3 * i + 1];

                final Predicate<UConModulObject> modulePredicate = m -> ((m.getAddr() == addr));

                FilteredList<UConModulObject> modules = this.getItems().filtered(modulePredicate);
                
                if (modules.isEmpty() == false) {

                    // Classes are matched exactly with getClass. UConBooster and LoDiBooster count
                    // as off when either channel is 0, the two 10A types check only channel A, and
                    // the CV programmer counts as off only when both are 0. A CDE gets status A
                    // without affecting the power flag.
                    if (UConBooster.class == modules.get(0).getClass() || LoDiBooster.class == modules.get(0).getClass()) {
                    
                        UConBooster booster = (UConBooster) modules.get(0);
                        
                        booster.setStatusA(receiveData[3 * i + 2] & 0xff);
                        booster.setStatusB(receiveData[3 * i + 3] & 0xff);
                        
                        if (booster.getStatusA() == 0 || booster.getStatusB() == 0) {
                            allBoosterPowerOn = false;
                        } // if
                
                    } else if (LoDi10ABooster.class == modules.get(0).getClass()) {

                        UConBooster booster = (UConBooster) modules.get(0);
                        
                        booster.setStatusA(receiveData[3 * i + 2] & 0xff);
                        
                        if (booster.getStatusA() == 0) {
                            allBoosterPowerOn = false;
                        } // if
                
                    } else if (LoDi10ABoosterPlus.class == modules.get(0).getClass()) {

                        UConBooster booster = (UConBooster) modules.get(0);
                        
                        booster.setStatusA(receiveData[3 * i + 2] & 0xff);
                        
                        if (booster.getStatusA() == 0) {
                            allBoosterPowerOn = false;
                        } // if
                
                    } else if (LoDiCVProgrammer.class == modules.get(0).getClass()) {

                        UConBooster booster = (UConBooster) modules.get(0);
                        
                        booster.setStatusA(receiveData[3 * i + 2] & 0xff);
                        booster.setStatusB(receiveData[3 * i + 3] & 0xff);
                        
                        if (booster.getStatusA() == 0 && booster.getStatusB() == 0) {
                            allBoosterPowerOn = false;
                        } // if
                
                    } else if (UConCDE.class == modules.get(0).getClass()) {

                        ((UConCDE) modules.get(0)).setStatusA(receiveData[3 * i + 2] & 0xff);
                        
                    } // if
                } // if
            } // for
            
            // Checked again because stop can clear dev between sending the request and this block
            // running.
            if (dev != null) {
                dev.setBoosterPower(allBoosterPowerOn);
            } // if
            });
            
        } else {
            return false;
        } // if

        return true;
    } // recvUConPollShort
    
    // Antwort fuer UConPollCurrent
    // periodically asks all boosters for their current & temperature

    public boolean recvUConPollCurrent() {
        
        if (dev == null) {
            return false;
        } // if
        
        byte[] receiveData;
        byte[] sendData = new byte[1];

        // Request 0x92 carries the single byte 0xff. The reply holds a count, then five bytes per
        // entry: address, voltage, current A, current B and temperature.
        sendData[0] = (byte) 0xff;
        
        if ((receiveData = dev.sendPacket((byte) 0x92, sendData, 0)) != null) {

            // The count is read on the timer thread before the block is queued.
            int cnt = receiveData[0];

            // The item list is read on the JavaFX thread, which is where it changes.
            Platform.runLater(() -> {
            for (int i = 0; i < cnt; i++) {

                // Entry i starts at byte 5*i+1, so for i=0 the address is byte 1 and the
                // temperature byte 5.
                int addr = receiveData[5 * i + 1];

                Predicate<UConModulObject> modulePredicate = m -> ((m.getAddr() == addr));

                FilteredList<UConModulObject> modules = this.getItems().filtered(modulePredicate);

                if (modules.isEmpty() == false) {
                    
                    // Exact class match again; a CDE or any other module type gets no
                    // measurements.
                    if (UConBooster.class == modules.get(0).getClass()) {
                        
                        UConBooster b = (UConBooster) modules.get(0);
                        
                        // Every type scales voltage by 17/146 per step: raw 146 gives 17.0 and raw
                        // 73 gives 8.5.
                        b.setVoltage((float) ((receiveData[5 * i + 2] & 0xff) * 17.0 / 146.0));
                        // Full scale 2.5 at raw 127; raw 51 gives about 1.0.
                        b.setCurrentA((receiveData[5 * i + 3] & 0xff) * 2.5f / 127.0f);
                        b.setCurrentB((receiveData[5 * i + 4] & 0xff) * 2.5f / 127.0f);
                        
                    } else if (LoDiBooster.class == modules.get(0).getClass()) {
                        
                        LoDiBooster b = (LoDiBooster) modules.get(0);
                        
                        b.setVoltage((float) ((receiveData[5 * i + 2] & 0xff) * 17.0 / 146.0));
                        // Full scale 1.5 at raw 127 for this type.
                        b.setCurrentA((receiveData[5 * i + 3] & 0xff) * 1.5f / 127.0f);
                        b.setCurrentB((receiveData[5 * i + 4] & 0xff) * 1.5f / 127.0f);
                        // Temperature is the raw byte minus 82, so raw 107 gives 25.0 and raw 0
                        // gives -82.0.
                        b.setTemperature((float) ((receiveData[5 * i + 5] & 0xff) - 82.0));
                        
                    } else if (LoDi10ABooster.class == modules.get(0).getClass()) {
                        
                        LoDi10ABooster b = (LoDi10ABooster) modules.get(0);
                        
                        b.setVoltage((float) ((receiveData[5 * i + 2] & 0xff) * 17.0 / 146.0));
                        // Only channel A is read, at 0.05 per step, so raw 200 gives 10.0; byte 4
                        // is ignored.
                        b.setCurrentA((receiveData[5 * i + 3] & 0xff) * 0.05f);
                        b.setTemperature((float) ((receiveData[5 * i + 5] & 0xff) - 82.0));
                        
                    } else if (LoDi10ABoosterPlus.class == modules.get(0).getClass()) {
                        
                        LoDi10ABoosterPlus b = (LoDi10ABoosterPlus) modules.get(0);
                        
                        b.setVoltage((float) ((receiveData[5 * i + 2] & 0xff) * 17.0 / 146.0));
                        // 0.1 per step: raw 120 gives 12.0.
                        b.setCurrentA((receiveData[5 * i + 3] & 0xff) * 0.1f);
                        b.setTemperature((float) ((receiveData[5 * i + 5] & 0xff) - 82.0));
                        
                    } else if (LoDiCVProgrammer.class == modules.get(0).getClass()) {
                        
                        LoDiCVProgrammer b = (LoDiCVProgrammer) modules.get(0);
                        
                        b.setVoltage((float) ((receiveData[5 * i + 2] & 0xff) * 17.0 / 146.0));
                        // Same 2.5/127 current scale as the uCon booster, plus a temperature.
                        b.setCurrentA((receiveData[5 * i + 3] & 0xff) * 2.5f / 127.0f);
                        b.setCurrentB((receiveData[5 * i + 4] & 0xff) * 2.5f / 127.0f);
                        b.setTemperature((float) ((receiveData[5 * i + 5] & 0xff) - 82.0));
                    } // if
                } // if
            } // for
            });
            
        } else {
            return false;
        } // if 
        
        return true;
    } // recvUConPollCurrent
    
    /**
     * Writes the name for bus address addr with command 0xa2, then always sends command 0x95 for
     * the same address, even when the name is empty.
     */
    public void setAddrAndName(int addr, String name) {
        
        int len;
        
        if (dev == null) {
            return;
        } // if
        
        // Address 0 and anything above 63 are rejected before any packet is sent.
        if (addr < 1 || addr > 63) {
            return;
        } // if

        // A null name throws NullPointerException here; an empty name skips only the 0xa2 packet.
        if ((len = name.length()) > 0) {
            
            // Packet layout is address, length, then one byte per character. Example: addr 5 and
            // name "AB" send 05 02 41 42.
            byte[] sendData = new byte[len + 2];
            
            sendData[0] = (byte) addr;
            // The cast keeps the low eight bits, so a name of 256 characters sends length 0; each
            // character above 0xff likewise keeps only its low byte.
            sendData[1] = (byte) len;
            
            for (int i = 0; i < len; i++) {
                sendData[2 + i] = (byte) (name.charAt(i) & 0xff);
            } // for
            
            dev.sendPacket((byte) 0xa2, sendData, 0);
        } // if
        
        // set startmodule to new address
        byte[] sendData = new byte[3];
        
        sendData[0] = (byte) 0xaa;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) addr;
        
        dev.sendPacket((byte) 0x95, sendData, 0);
        
    } // setAddrAndName
    
} // class UConBusObject
