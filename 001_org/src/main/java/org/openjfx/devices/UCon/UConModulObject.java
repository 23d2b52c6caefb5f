package org.openjfx.devices.UCon;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class providing some basic routines and graphical components
 *
 */
public abstract class UConModulObject extends TreeObject<TreeObject<?>> {

    @Override
    public abstract int getId();

    /**
     * Getter for the template type of programmer device
     *
     * @return the template type as integer
     */
    public abstract int getType();

    /**
     * Getter for the programator's type as it can be seen in rom
     *
     * @return the Identifier of the programmer
     */
    public abstract byte getTypeIdentifier();
    
    // startaddress of the uCON modul
    public abstract int getStartAddr();
    // endaddress of the uCON modul
    public abstract int getEndAddr();

    /**
     * Getter for the product name
     *
     * @return product name as string.
     */
    public abstract String getProductName();

    @Override
    public abstract List<SidebarModel> routes();

    @Override
    public abstract void changeView(SidebarModel route, FXMLLoader charts);

    public UConModulObject getObject() {
        return this;
    }
    
    private static final Logger log = LoggerFactory.getLogger(UConModulObject.class);

    private final IntegerProperty addr = new SimpleIntegerProperty();
    private final BooleanProperty progMode = new SimpleBooleanProperty();
    private final BooleanProperty bootLoader = new SimpleBooleanProperty();
    protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper powerText = new ReadOnlyStringWrapper(this, "powerText", "");
    protected ReadOnlyStringWrapper currentVersionText = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper newVersionText = new ReadOnlyStringWrapper();
    protected int type;
    protected LoDiRektor dev;
    protected String version = "";
    protected String versionAsNumber = "0000";
    private int featureList;

    public UConModulObject(String name, int addr, LoDiRektor dev) {
        super(name);
        this.dev = dev;
        initCRC();
        // The listener is registered before setAddr so that setting the initial address already
        // produces the "[NN] name" display name.
        addrProperty().addListener((ObservableValue<? extends Object> obs, Object oldStatus, Object newStatus) -> {
            updateDisplayName();
        });
        setAddr(addr);
        // connect to device after displayName is updated, therefore the order is important
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        // Version and name are read on a background thread so the constructor does not block on
        // device traffic; the node stays LOADING until both reads have finished.
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    recvVersion(); // try to update the version string
                    recvName(); // try to update the device name
                } catch (Exception e) {
                    log.error("Reading version or name failed", e);
                }
                setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                return 0;
            }

            // The name listener is attached only after the task has finished, so setName inside
            // recvName does not send the name just received back to the device. Later edits of the
            // name are written to the device.
            @Override
            protected void succeeded() {
                nameProperty().addListener((ObservableValue<? extends Object> obs, Object oldStatus, Object newStatus) -> {
                    sendName((String) newStatus);
                });
            };
        };
        new Thread(task).start();
    }

    @Override
    public void stop() {
        dev = null;
        super.stop();
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() {
        return FXCollections.emptyObservableList();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        throw new IllegalStateException("Information has no child items");
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Updates the display name, attach the uCON address to the modul name
     */
    @Override
    protected void updateDisplayName() {
        // Runs on the FX thread because the address listener may fire from other threads. Address
        // 5 with name "Foo" gives "[05] Foo".
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                displayName.set(String.format("[%02d] %s", getAddr(), getName()));
            }
        });
    }

    /**
     * Represents the uCON address
     *
     * @return A JavaFX property for the address value.
     *
     * @see #getAddr()
     * @see #setAddr(Integer)
     */
    public final IntegerProperty addrProperty() {
        return this.addr;
    }

    /**
     *
     * @return The current value of the address property as int
     * @see #addrProperty()
     * @see #setAddr(Integer)
     */
    public final Integer getAddr() {
        if (this.addrProperty() != null) {
            return this.addrProperty().get();
        } else {
            return 0;
        }
    }

    /**
     *
     * @param addr The new value for the address property
     * @see #addrProperty()
     * @see #getAddr()
     */
    public final void setAddr(Integer addr) {
        this.addrProperty().set(addr);
    }

    /**
     * Get the connected LoDiRektor device
     *
     * @return The device
     */
    public LoDiRektor getLoDiRektor() {
        return dev;
    }

    /**
     * Represents the status text. It returns the string.
     *
     * @return The current status string.
     *
     * @see #statusTextProperty()
     */
    public final String getStatusText() {
        return this.statusText.get();
    }

    /**
     * Represents the status text. It returns the JavaFX ReadOnlyProperty.
     *
     * @return A JavaFX ReadOnlyProperty for the status string.
     */
    public final ReadOnlyStringProperty statusTextProperty() {
        return statusText.getReadOnlyProperty();
    }

    /**
     * Sets the status text for the device. Override this method to set the text
     * with relevance to the device's properties or implement to receive it from
     * the device
     */
    protected void updateStatusText() {
        this.statusText.set("");
    }

    /**
     * Represents the power text. It returns the string.
     *
     * @return The current power string.
     *
     * @see #powerTextProperty()
     */
    public final String getPowerText() {
        return this.powerText.get();
    }

    /**
     * Represents the power text. It returns the JavaFX ReadOnlyProperty.
     *
     * @return A JavaFX ReadOnlyProperty for the power string.
     */
    public final ReadOnlyStringProperty powerTextProperty() {
        return powerText.getReadOnlyProperty();
    }

    public Boolean getProgMode() {
        return progMode.get();
    }

    public void setProgMode(boolean pm) {
        progMode.set(pm);
        updateStatusText();
    }

    /**
     * Represents the programming mode.
     *
     * @return A JavaFX property for the programming mode flag
     *
     * @see #getProgMode()
     * @see #setProgMode(boolean)
     */
    public final BooleanProperty progModeProperty() {
        return progMode;
    }

    /**
     * Getter for the version
     *
     * @return gibt einen lesbaren string zurück mit Versionsnummer. Bsp.: v01.13
     */
    public String getVersion() {
        return version;
    }

    /**
     * Getter for the version number
     *
     * @return gibt einen string zurück mit der Versionsnummer als Ziffernfolge. Bsp.:
     * 011300
     */
    public String getVersionAsNumber() {
        return versionAsNumber;
    }

    public Boolean getBootLoader() {
        return bootLoader.get();
    }

    public void setBootLoader(boolean bm) {
        bootLoader.set(bm);
        updateStatusText();
    }

    /**
     * Represents the bootloader mode.
     *
     * @return A JavaFX property for the bootloader mode flag
     *
     * @see #getBootLoader()
     * @see #setBootLoader(boolean)
     */
    public final BooleanProperty bootLoaderProperty() {
        return bootLoader;
    }

    /**
     * Represents the current version.
     *
     * @return A JavaFX ReadOnlyProperty for the current version string.
     */
    public final ReadOnlyStringProperty currentVersionTextProperty() {
        return currentVersionText.getReadOnlyProperty();
    }

    /**
     * Represents the avaliable version.
     *
     * @return A JavaFX property for the new version string
     */
    public final StringProperty newVersionTextProperty() {
        return newVersionText;
    }
    
    /**
     * A routine to load the version string. The result should be stored in version and versionAsNumber.
     * @return returns boolean. True if successfully and false in case of errors.
     */
    public boolean recvVersion(){
    	LoDiRektor device = dev;
    	if( device == null ) return false;
        byte[] sendData = new byte[1];
        byte[] receiveData;
        // Reset first so a failed or mismatched reply leaves no feature flag from an earlier read.
        featureList = FeatureType.NONE.getValueAsByte();
        int uint8 = 0;
        sendData[0] = (byte)(int)addr.get();
        if( (receiveData = device.sendPacket((byte)0x8F, sendData, 0)) != null ) {
            // The reply counts only if its first byte echoes the queried address.
            if( ((int) receiveData[0] & 0xFF) == getAddr() ) {
            	// check if special feature is there
                if( ((int) receiveData[2] & 0xFF) >= 0x40 ) {
                	// Bit 0x40 of the minor byte flags the feature and is masked off the number.
                	// Example: bytes 1 and 2 = 0x01, 0x4D give the flag, minor 13, "v01.13" and
                	// "011300".
                	featureList |= FeatureType.BIT_01000000.getValueAsByte();
                	uint8 = ((int) receiveData[2] & 0xff) & ~0x40;
                } else {
                	uint8 = ((int) receiveData[2] & 0xff);
                }
                // check if bootloader version is there
                if( ((int) receiveData[1] & 0xFF) >= 0x7F ) {
                	// bootloader version is special
                    version = String.format("Bootloader v%d.%d", (receiveData[2] >> 4), (receiveData[2] & 0x0F));
                    // A major byte of 0x7F or more marks a bootloader; its version is the two
                    // nibbles of byte 2, so 0x12 gives "Bootloader v1.2" and "1200".
                    versionAsNumber = String.format("%d%d00", (receiveData[2] >> 4), (receiveData[2] & 0x0F));
                } else {
                	// no bootloader version 
                    version = String.format("v%02d.%02d", (byte)receiveData[1], uint8);
                    versionAsNumber = String.format("%02d%02d00", (byte)receiveData[1], uint8);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A routine to load the module name. It use the name property to store the received name.
     */
    public void recvName() {
    	LoDiRektor device = dev;
    	if( device == null ) return;
        byte[] sendData = new byte[1];
        byte[] receiveData;
        sendData[0] = (byte)(int)addr.get();
        if(  (receiveData = device.sendPacket((byte)0xA3, sendData, 0)) != null ) {
            // Reply layout: a length byte, then that many characters, one byte each. A length of 0
            // leaves the current name unchanged.
            int cnt = ((int) receiveData[0] & 0xFF);
            if( cnt > 0 ) {
                String s = new String();
                for(int i=0; i<cnt; i++) {
                    s += (char)((int) receiveData[i + 1] & 0xFF);
                }
                setName(s);
            }
        }
    }
    
    /**
     * A routine to store the module name.
     */
    public void sendName(String s) {
    	if( dev == null ) return;
        int len = s.length();
        // Packet layout: address, length, then one byte per character. Only the low 8 bits of each
        // character and of the length are sent.
        byte[] sendData = new byte[len+2];
        sendData[0] = (byte)(int)addr.get();
        sendData[1] = (byte)(int)len;
        for(int i=0; i<len; i++) {
            sendData[2 + i] = (byte) ((int) s.charAt(i) & 0xFF);
        }
        if( dev != null) {
                dev.sendPacket((byte)0xA2, sendData, 0);
        }
    }

    public int getFeatureStatus() {
        return featureList;
    }
    
    private void taskDelay(int delay) {
        // An interrupt ends the wait early and the caller carries on.
        try {
        	log.info(String.format("Waiting for (%d) msec ...", delay));
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A routine to download the firmware into the selected modul.
     * @param fwFile : complate path to hex file
     * @return true if the download was successfully, otherwise the result is false.
     */
    public boolean downloadFirmware( File fwFile ) {
        // The image is indexed by absolute flash address, so the buffer must reach getEndAddr,
        // rounded up to whole 128-byte pages.
        byte[] hex_array = new byte[(getEndAddr() + 127) & ~127];
        byte[] info_array = new byte[16];
        int SPM_PAGESIZE = 128;
        int offset = getStartAddr();
        int send_offset = 0;
        int long_addr = 0;
        int len = 0;
        int i = 0;
        
        // fill the buffer with 0xFF
        for( i=0; i<hex_array.length; i++) { hex_array[i] = (byte)0xff; }
        // clear the additional infobuffer
        for( i=0; i<info_array.length; i++) { info_array[i] = 0; }
        
        try{
            len = dev.parseHexfile(fwFile.getAbsolutePath(), hex_array);
        } catch ( Exception e ) { return false; }
        log.info(String.format("FW len is (%d)", len));
        // If nothing was written at the start address, the file holds no image for this module and
        // nothing is sent.
        if(hex_array[offset] == (byte)0xff) return false;
        // only the LoDiCVProgrammer needs a reboot into the bootloader
        if( getClass() == LoDiCVProgrammer.class ) {
    		log.info(String.format("Start Bootloader for device (%d)", getAddr()));
        	dev.getStatusBar().setStatus(ResourceBundleUtil.getString("RebootModuleStatus"));
            byte[] sendBuf = new byte[3];
            sendBuf[0] = (byte)0x55;
            sendBuf[1] = (byte)0xaa;
            sendBuf[2] = (byte)(getAddr() & 0xFF);  // check if it need not & 0x7f
            // The reply must arrive before the reboot wait; without it the download is abandoned.
            if( dev.sendPacket((byte)0xFE, sendBuf, 0x2b52) == null ) return false;
        	// wait 500 ms for the reboot of the modul
            taskDelay(500);
        }
        
        // now we make a download
    	if( getClass() != LoDiCVProgrammer.class) len = hex_array.length - getStartAddr();	// other devices get the complete buffer
        while(send_offset < len ) {
            // addresses above 0xffff need a third address byte
            long_addr = (offset > 0xffff) ? 1 : 0;
            // Header of 0x55, 0xAA, address, page size, then a 2- or 3-byte address and one
            // 128-byte page. Example: offset 0x10080 gives a 135-byte packet with address bytes
            // 0x01 0x00 0x80.
            byte[] sendData = new byte[6 + long_addr + SPM_PAGESIZE];
            i = 0;
            sendData[i++] = 0x55;
            sendData[i++] = (byte)0xaa;
            sendData[i++] = (byte) (getAddr() & 0xFF); // check if it need not & 0x7f
            sendData[i++] = (byte) (SPM_PAGESIZE & 0xFF);
            if( long_addr > 0 ) sendData[i++] = (byte)(offset >> 16);
            sendData[i++] = (byte)(offset >> 8);
            sendData[i++] = (byte)(offset & 0xFF);
            for( int o=0; o<SPM_PAGESIZE; o++, i++ ) {
                sendData[i] = (byte)hex_array[offset+o];
            }
        	dev.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), offset));
            // Block transfer fills progress up to 90; the CRC check uses the last 10. Example: 640
            // of 1280 bytes sent shows 45.
            dev.getStatusBar().setProgress((90 * send_offset) / len);
            if( (dev.sendPacket((byte)0xFC, sendData, 0x2b52)) == null ) {
                dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
            	dev.getStatusBar().setProgress(100);
            	return false;
			} 
            offset += SPM_PAGESIZE;
            send_offset += SPM_PAGESIZE;
            // Need a delay between the blocks
            taskDelay(50);
        }

        dev.getStatusBar().setProgress(90);
        // generate CRC
        int crc = 0;
        // CRC-16, most significant bit first, using the table from initCRC over the whole range
        // from start to end address. The int keeps growing above 16 bits, but those bits never
        // reach the table index or the two bytes sent.
        for (i = getStartAddr(); i < getEndAddr(); i++) crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ hex_array[i]) & 0xff];
        log.info(String.format("Download completed, CRC is (%02X %02X) ... ", 
        		(byte)(crc >>> 8), (byte)(crc & 0xFF)));
        
        // check CRC
        byte[] sendData = new byte[5];
        sendData[0] = 0x55;
        sendData[1] = (byte)0xaa;
        sendData[2] = (byte)(getAddr() & 0xff); // check if it need not & 0x7f
        sendData[3] = (byte)(crc >>> 8);
        sendData[4] = (byte)(crc & 0xFF);
        if( (dev.sendPacket((byte)0xFD, sendData, 0x2b52)) == null ) {
            dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
        	dev.getStatusBar().setProgress(100);
        	return false;
		} 
        dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));
    	dev.getStatusBar().setProgress(100);
        return true;
    }

    /**
     * Filled by initCRC from the constructor; downloadFirmware needs it filled.
     */
    private short[] crcTable = new short[256];
    private short POLYNOMIAL = 0x1021;
    private void initCRC( ){
        short c;
        // Entry i is the CRC register after shifting byte i through 8 steps from the top of a
        // 16-bit register. The short casts keep each step to 16 bits, so 0x8000 tests the bit
        // about to leave the register.
        for (short i = 0; i <= 255; i++) {
            c = (short)(i << 8);
            for (int j = 8; j != 0; j--) {
                if ((c & ((short)0x8000)) != 0) c = (short)((c << 1) ^ POLYNOMIAL);
                else c = (short)(c << 1);
            }
            crcTable[i] = c;
        }
    }

}
