/*
 * Base class for a module on the bus behind a LoDiCon. Each instance has a bus address, prog-mode
 * and bootloader flags, and read-only text properties for the UI, and it talks to the module
 * through dev.sendPacket. The constructor builds a CRC table and links the address to the display
 * name. It then reads the version and name on a background Task; only after that succeeds does a
 * listener push later name edits to the module. downloadFirmware sends a parsed hex file in
 * 128-byte blocks and then a CRC packet, reporting progress on the device status bar.
 */
package org.openjfx.devices.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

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

import org.openjfx.devices.TreeObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabaseModulObject extends TreeObject<TreeObject<?>> {

    private static final Logger log = LoggerFactory.getLogger(DatabaseModulObject.class);

    private final IntegerProperty addr = new SimpleIntegerProperty();
    private final BooleanProperty progMode = new SimpleBooleanProperty();
    private final BooleanProperty bootLoader = new SimpleBooleanProperty();

    protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper powerText = new ReadOnlyStringWrapper(this, "powerText", "");
    protected ReadOnlyStringWrapper currentVersionText = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper newVersionText = new ReadOnlyStringWrapper();

    protected int type;
    protected LoDiCon dev;
    protected String version = "";
    protected Locale locale;

    /**
     * Table of 256 precomputed CRC-16 remainders for polynomial 0x1021, filled by initCRC in the
     * constructor before any download can use it.
     */
    private final short[] crcTable = new short[256];
    private final short POLYNOMIAL = 0x1021;

    public DatabaseModulObject(String name, int addr, LoDiCon dev) {
        super(name);
        this.dev = dev;

        initCRC();

        // Registered before setAddr so the first address sets the display name; an address of 0
        // leaves the property unchanged, fires nothing, and leaves the display name unset.
        this.addrProperty().addListener((obs, oldStatus, newStatus) -> {
            updateDisplayName();
        });

        setAddr(addr);
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

        // Runs on a new thread so the constructor returns before the device replies; status
        // becomes LOADED from call(), or NOT_LOADED through failed() if either read throws.
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                recvVersion();
                recvName();

                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                return 0;
            }

            @Override
            protected void failed() {
                log.error("Reading version or name of module failed", getException());
                setChildrenLoadedStatus(ChildrenLoadedStatus.NOT_LOADED);
            }

            @Override
            protected void succeeded() {
                // The name listener is attached only after recvName has run, so the name just read
                // from the module is not written back; each later change is sent on its own
                // thread.
                DatabaseModulObject.this.nameProperty().addListener((obs, oldStatus, newStatus) -> {
                    new Thread(() -> sendName(newStatus)).start();
                });
            }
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
        // An unmodifiable empty list; modules have no children, and createAndAddChild rejects
        // every attempt.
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

    @Override
    protected void updateDisplayName() {
        // Posted to the JavaFX thread because address and name changes may come from the loading
        // task or other threads; address 5 and name Lok give [05] Lok.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                displayName.set(String.format("[%02d] %s", getAddr(), getName()));
            }
        });
    }

    public final IntegerProperty addrProperty() {
        return this.addr;
    }

    public final Integer getAddr() {
        if (addrProperty() != null)
            return addrProperty().get();
        else
            return 0;
    }

    public final void setAddr(Integer addr) {
        this.addrProperty().set(addr);
    }

    public LoDiCon getLoDiCon() {
        return dev;
    }

    public final String getStatusText() {
        return statusText.get();
    }

    public final ReadOnlyStringProperty statusTextProperty() {
        return statusText.getReadOnlyProperty();
    }

    protected void updateStatusText() {
        // Called after every prog-mode or bootloader change; here it only clears the text.
        statusText.set("");
    }

    public final String getPowerText() {
        return powerText.get();
    }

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

    public final BooleanProperty progModeProperty() {
        return progMode;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getBootLoader() {
        return bootLoader.get();
    }

    public void setBootLoader(boolean bm) {
        bootLoader.set(bm);
        updateStatusText();
    }

    public final BooleanProperty bootLoaderProperty() {
        return bootLoader;
    }

    public final ReadOnlyStringProperty currentVersionTextProperty() {
        return currentVersionText.getReadOnlyProperty();
    }

    public final StringProperty newVersionTextProperty() {
        return newVersionText;
    }

    @Override
    public abstract int getId();

    public abstract int getType();

    public abstract byte getTypeIdentifier();

    public DatabaseModulObject getObject() {
        return this;
    }

    //=== Communication with µCon ================================================================================

    public boolean recvVersion() {
        if (dev == null) {
            return false;
        }

        byte[] receiveData;
        byte[] sendData = new byte[1];
        // Only the low 8 bits of the address fit into the one-byte request.
        sendData[0] = (byte) (addr.get() & 0xFF); // ADDR
        // The reply counts only when byte 0 echoes this module's address. Byte 1 then picks the
        // format: 3 and 7 give v03.07, while 127 or more gives Bootloader with the two nibbles of
        // byte 2, so 0x21 gives Bootloader v2.1.
        if (((receiveData = dev.sendPacket((byte) 0x8F, sendData, 0)) != null) && ((receiveData[0] & 0xFF) == getAddr())) {
            if ((receiveData[1] & 255) >= 127)
                version = String.format("Bootloader v%d.%d", receiveData[2] >> 4, receiveData[2] & 0x0F);
            else
                version = String.format("v%02d.%02d", receiveData[1], receiveData[2]);

            return true;
        }
        return false;
    }

    public void recvName() {
        if (dev == null) {
            return;
        }

        byte[] receiveData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (addr.get() & 0xFF); // ADDR
        if ((receiveData = dev.sendPacket((byte) 0xA3, sendData, 0)) != null) {
            // Byte 0 is the name length and bytes 1 to cnt become one character each, so a reply
            // of 3, L, o, k sets the name Lok; a length of 0 keeps the current name.
            int cnt = receiveData[0] & 0xFF;
            if (cnt > 0) {
                String s = "";
                for (int i = 0; i < cnt; i++) {
                    s += (char) (receiveData[i + 1] & 0xFF);
                }
                setName(s);
            }
        }
    }

    public void sendName(String s) {
        if (dev == null) {
            return;
        }

        // Packet layout is address, then length, then one byte per character; each character keeps
        // only its low 8 bits, and so does the length byte.
        int len = s.length();
        byte[] sendData = new byte[len + 2];
        sendData[0] = (byte) (addr.get() & 0xFF); // ADDR
        sendData[1] = (byte) len; // Stringlänge
        for (int i = 0; i < len; i++) {
            sendData[i + 2] = (byte) (s.charAt(i) & 0xFF);
        }

        if (dev != null) {
            dev.sendPacket((byte) 0xA2, sendData, 0);
        }
    }

    /**
     * Logs the wait and then sleeps; an interrupt is printed and the method returns early.
     */
    private void taskDelay(int delay) {
        try {
            log.info(String.format("Waiting for (%d) msec ...", delay));
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public boolean downloadFirmware(File fwFile) {
        byte[] receiveData;
        byte[] sendData;

        // The buffer spans the device's end address and is prefilled with 0xFF, so bytes the hex
        // file does not set stay 0xFF and are sent and checksummed as such.
        byte[] hex_array = new byte[dev.getEndAddr()];
        int len = 0;

        for (int i = 0; i < hex_array.length; i++) {
            hex_array[i] = (byte) 0xFF;
        }
        try {
            // len is the count parseHexfile returns and bounds the block loop; any parse exception
            // aborts the download before anything is sent.
            len = dev.parseHexfile(fwFile.getAbsolutePath(), hex_array);
        } catch (Exception e) {
            return false;
        }
        // A first byte still at the 0xFF fill value is taken to mean nothing was placed at address
        // 0, and the download stops.
        if (hex_array[0] == (byte) 0xFF) {
            return false;
        }

        int offset = 0;
        // Blocks are always 128 bytes, so len 300 sends offsets 0, 128 and 256, and the last block
        // carries fill bytes up to 383. The buffer must reach offset plus 128, or arraycopy
        // throws.
        while (offset < len) {
            sendData = new byte[6 + 128]; //{55h}{AAh}{Mod-Addr}{80h}<HI><LO> - <128 Byte Blockdaten>
            sendData[0] = (byte) 0x55; // Synchronisationzeichen
            sendData[1] = (byte) 0xAA; // Synchronisationzeichen
            sendData[2] = (byte) (getAddr() & 0xFF); // ADDR
            sendData[3] = (byte) 0x80; // Blocklänge
            // The block offset goes high byte first in two bytes, so only its low 16 bits reach
            // the module.
            sendData[4] = (byte) (offset >> 8 & 0xFF);
            sendData[5] = (byte) (offset & 0xFF);
            System.arraycopy(hex_array, offset + 0, sendData, 6, 128);

            dev.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), offset));
            // Blocks fill 0 to 90 percent of the bar; for example, offset 256 of len 300 shows 76.
            // The last 10 percent is left for the CRC step.
            dev.getStatusBar().setProgress(90 * offset / len);
            // A null reply ends the download: the bar is set to 100 with a failure status, and no
            // further block or CRC is sent.
            if ((receiveData = dev.sendPacket((byte) 0xFC, sendData, 11090)) == null) {
                dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
                dev.getStatusBar().setProgress(100);
                return false;
            }

            offset = offset + 128;

            try {
                // A pause of 100 ms follows each block; an interrupt is printed and the loop
                // continues.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        dev.getStatusBar().setProgress(90);

        // Table-driven CRC over the whole buffer, fill bytes included, starting from 0. The &
        // 0x00FF index mask keeps only bits 8 to 15 of the running value, so the bits the int
        // gathers above 16 never affect the result.
        int crc = 0;
        for (int i = 0; i < hex_array.length; i++) {
            crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ hex_array[i]) & 0x00FF];
        }

        sendData = new byte[5];
        sendData[0] = (byte) 0x55; // Synchronisationzeichen
        sendData[1] = (byte) 0xAA; // Synchronisationzeichen
        sendData[2] = (byte) (getAddr() & 0xFF); // ADDR
        // Only bits 8 to 15 and then 0 to 7 of crc are sent, high byte first.
        sendData[3] = (byte) (crc >>> 8);
        sendData[4] = (byte) (crc & 0x00FF);

        if ((receiveData = dev.sendPacket((byte) 0xFD, sendData, 11090)) == null) { //send CRC
            dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
            dev.getStatusBar().setProgress(100);
            return false;
        }

        dev.getStatusBar().setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));
        dev.getStatusBar().setProgress(100);

        return true;
    }

    private void initCRC() {
        // The short counter can hold 256, so the loop ends after b reaches 255 and is incremented
        // past it.
        for (short b = 0; b <= 255; b++) {
            short v = (short) (b << 8);

            // Eight left shifts of the byte placed in the high half; whenever the top bit is set
            // before a shift, the polynomial is XORed in.
            for (int i = 8; i != 0; i--) {
                if ((v & 0x8000) != 0) {
                    v = (short) ((v << 1) ^ POLYNOMIAL);
                } else {
                    v = (short) (v << 1);
                }
            }
            crcTable[b] = v;
        }
    }

    /**
     * Maps an ASCII hex digit to its value: 7 gives 7, and both B and b give 11. Other characters
     * are not rejected.
     */
    private int lookup(int val) throws IOException {
        /*
         * Convenience function to convert an ASCII character
         * to hex value. Basically a custom "hex string to
         * integer"
         */
        if (val < 65)
            return val - 48;// 0-9
        else if (val < 97)
            return val - 65 + 10; // In A-F
        else
            return val - 97 + 10; // In a-f

    }

    /**
     * Reads nibs hex characters, most significant first; with nibs 2 and input 1F it returns 31.
     * It throws IOException when fewer than nibs bytes are available.
     */
    private int readInt(InputStream fstream, int nibs) throws IOException {
        int x, result;
        result = 0;
        /* Assumes that nibbles are in MSB-first order */
        if (fstream.available() >= nibs) {
            for (x = 1; x <= nibs; x++) {
                result = result | (lookup(fstream.read()) << ((nibs - x) * 4));
            }
            return result;
        } else
            throw new IOException();
    }
}
