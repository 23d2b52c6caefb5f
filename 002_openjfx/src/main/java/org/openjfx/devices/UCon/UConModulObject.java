/*
 * Represents one module at a bus address on a LoDiRektor link as an editable tree leaf whose
 * display name is "[address] name". The constructor builds the CRC table, ties the display name to
 * the address, and starts a background task that reads the module's version and name through
 * dev.sendPacket. Local name edits are sent back to the module only after that task succeeds. A
 * firmware download parses an Intel HEX file into a 14 KiB image, sends it in 128-byte blocks, and
 * ends with a CRC-16 of the whole image. stop() clears dev, after which recvVersion, recvName and
 * sendName return early.
 */
package org.openjfx.devices.UCon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.openjfx.devices.TreeObject;

public abstract class UConModulObject extends TreeObject<TreeObject<?>> {
    private final IntegerProperty addr = new SimpleIntegerProperty();
    
    protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();
    protected ReadOnlyStringWrapper powerText = new ReadOnlyStringWrapper(this, "powerText", "");

    private final BooleanProperty progMode = new SimpleBooleanProperty();

    private final BooleanProperty bootLoader = new SimpleBooleanProperty();

    protected int type;
    
    /**
     * Read by the background query thread and cleared by stop(); volatile so that thread sees the
     * null.
     */
    protected volatile LoDiRektor dev;
    
    protected String version = "";
    
    protected Locale locale;
    
    public UConModulObject(String name, int addr, LoDiRektor dev) {
        super(name);
        this.dev = dev;
        
        locale = Locale.getDefault();
        // bundle is inherited; downloadFirmware takes its status strings from it.
        bundle = ResourceBundle.getBundle("org.openjfx.translation.Translation", locale);
        // Field initializers for crcTable and POLYNOMIAL run before this constructor body, so both
        // exist here even though they are declared further down.
        initCRC();
        
        // The listener is added before setAddr, so setting the initial address schedules a display
        // name, unless that address is 0 and the property does not change.
        this.addrProperty().addListener((obs, oldStatus, newStatus) -> updateDisplayName());
        this.setAddr(addr);
        
        // Stays LOADING until the background task has read the version and the name.
        this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        
        // The queries run off the FX thread because each sendPacket call waits for the module's
        // reply.
        Task<Integer> task = new Task<Integer>() {
            @Override protected Integer call() throws Exception {
                recvVersion();
                recvName();
                
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);

                return 0;
            }
            // The name listener is attached only here, after recvName, so the name just read from
            // the module is not sent straight back to it. If call throws, succeeded never runs and
            // name edits are never sent.
            @Override protected void succeeded() {
                nameProperty().addListener((obs, oldStatus, newStatus) -> sendName(newStatus) );
            }
        };
        
        new Thread(task).start();
    }

    @Override
    public void stop() {
        // Later queries see null and return without touching the device.
        dev = null;
        super.stop();
    }
    
    @Override
    public ObservableList<TreeObject<?>> getItems() {
        // Always empty: a module is a leaf, and createAndAddChild refuses children.
        return FXCollections.<TreeObject<?>>emptyObservableList();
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
        // The text is set on the FX thread because address and name changes can come from the
        // background query thread. For example, address 5 and name Switch give "[05] Switch".
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                displayName.set(String.format("[%02d] %s", getAddr(), getName()));
            }
        });
        
    }
    
    public final javafx.beans.property.IntegerProperty addrProperty() { return addr; }
    public final Integer getAddr() { return (addrProperty() != null) ? addrProperty().get() : 0; }
    public final void setAddr(Integer addr) { addrProperty().set(addr); }
    
    public final String getStatusText() { return statusText.get(); }
    public final ReadOnlyStringProperty statusTextProperty() { return statusText.getReadOnlyProperty(); }
    protected void updateStatusText() {
        statusText.set("");
    }
    
    public final String getPowerText() { return powerText.get(); }
    public final ReadOnlyStringProperty powerTextProperty() { return powerText.getReadOnlyProperty(); }
    
    public void setProgMode(boolean pm) {
        progMode.set(pm);
        updateStatusText();
    }    
    public Boolean getProgMode() {
        return progMode.get();
    }  
    public final BooleanProperty progModeProperty() {
        return progMode;
    }    
    
    public void setBootLoader(boolean bm) {
        bootLoader.set(bm);
        updateStatusText();
    }    

    public String getVersion() {
        return version;
    }
    
    public Boolean getBootLoader() {
        return bootLoader.get();
    }
    public final BooleanProperty bootLoaderProperty() {
        return bootLoader;
    }
        
    public abstract int getType();

    public UConModulObject getObject() {
       return this;
    }

    public boolean recvVersion() {
        // A local copy, so a stop() between the null check and the call cannot leave the reference
        // null.
        LoDiRektor d = dev;
        if (d == null) return false;
        
        byte[] sendData = new byte[1];
        sendData[0] = (byte) addr.get();
        
        byte[] receiveData;
        // Command 0x8F takes the address as payload, and a reply counts only if its first byte
        // echoes this module's address.
        if ( ((receiveData = d.sendPacket((byte) 0x8F, sendData, 0)) != null) && ((receiveData[0] &0xFF) == this.getAddr())) {
            
            // A second byte of 0x7F or more marks a bootloader reply whose version is packed in
            // nibbles, e.g. 0x23 gives "Bootloader v2.3". Otherwise bytes 1 and 2 are major and
            // minor, e.g. 1 and 5 give "v01.05".
            if ((receiveData[1]&0xFF) >= 0x7F) {
                version = String.format("Bootloader v%d.%d", receiveData[2] >> 4, receiveData[2] &0x0F);
            } else {
                version = String.format("v%02d.%02d", receiveData[1], receiveData[2]);
            }

            return true;
        }
        
        return false;
    }
    
    public void recvName() {
        
        if (dev == null) return;
        
        byte[] sendData = new byte[1];
        sendData[0] = (byte) addr.get();
        
        byte[] receiveData;
        if ((receiveData = dev.sendPacket((byte) 0xA3, sendData, 0)) != null) {
           // Reply byte 0 is the name length, and the following bytes are characters, each taken
           // as a value from 0 to 255. A length of 0 keeps the current name.
           int cnt = (int)(receiveData[0]&0xFF);         
           if (cnt > 0) {
              String s = new String();
              for (int i = 0; i < cnt; i++) s += (char) (receiveData[i+1] & 0xFF);
              // During construction this runs on the background task, before the name listener
              // exists.
              setName(s);
           }
        }
    }
   
    public void sendName(String s) {
        if (dev == null) return;
        
        // The payload is address, length, then the low byte of each character. For example, "Lok"
        // at address 3 gives 3, 3, 'L', 'o', 'k'. The length goes into a single byte.
        int len = s.length();
        byte[] sendData = new byte[len + 2];
        sendData[0] = (byte) addr.get();
        sendData[1] = (byte) len;
        for(int i = 0; i < len; i++) {
            sendData[2+i] = (byte) (s.charAt(i) & 0x00FF);
        }
        if (dev != null) dev.sendPacket((byte) 0xA2, sendData, 0);
    }
    
    public boolean downloadFirmware(File fwFile) {
        // The image holds 14336 bytes, prefilled with 0xFF, so addresses the HEX file does not
        // cover are sent as 0xFF.
        byte[] hex_array = new byte[14*1024];
        for(int i = 0; i < hex_array.length; i++) hex_array[i] = (byte)0xFF;
        
        try (FileInputStream fis = new FileInputStream(fwFile)) {
            // A negative parse result means a read error, and any exception opening or reading the
            // file also returns false.
            if (parse( fis, hex_array) < 0) return false;
        }
        catch (Exception e) {
            return false;
        }
        
        // Nothing was loaded at address 0: no usable firmware in the file
        if (hex_array[0] == (byte) 0xFF) return false;
        
        // 14336 / 128 gives 112 blocks. Each packet is 55 AA, address, 0x80, offset high, offset
        // low, then 128 image bytes: 134 bytes in all.
        for (int offset=0; offset < hex_array.length; offset += 128) {
        
            byte[] sendData = new byte[134];
            sendData[0] = (byte) 0x55;
            sendData[1] = (byte) 0xAA;
            sendData[2] = (byte) (this.getAddr() & 0xFF);
            sendData[3] = (byte) (0x80);
            sendData[4] = (byte) (offset >> 8);
            sendData[5] = (byte) (offset & 0xFF);
            for(int i = 0; i < 128; i++) sendData[6 + i] = hex_array[offset + i];

            dev.getStatusBar().setStatus(String.format(bundle.getString("SendingBlockStatus"), offset));
            // Blocks fill 0 to 90 % of the progress bar, e.g. offset 7168 shows 45; the CRC step
            // takes the rest.
            dev.getStatusBar().setProgress(90*offset/hex_array.length);

            // A null reply stops the download at this block, with the failure status and full
            // progress shown.
            if (dev.sendPacket((byte) 0xFC, sendData, 11090) == null) {
                dev.getStatusBar().setStatus(bundle.getString("DownloadFailedStatus"));
                dev.getStatusBar().setProgress(100);

                return false;
            }

            try {
                // Pause between blocks; an interrupt only prints the trace and the loop carries
                // on.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        dev.getStatusBar().setProgress(90);
        
        int crc = 0;
        // Table-driven CRC-16 with polynomial 0x1021, starting at 0, over the whole image
        // including the 0xFF gaps. Only bits 8 to 15 of crc feed the index and only the low 16
        // bits are sent. The higher bits the int gathers from shifting and from sign-extended
        // table entries therefore have no effect.
        for (int i = 0; i < hex_array.length; i++) {
            crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ hex_array[i]) & 0xFF];
        }
        
        // The final packet, under command 0xFD, is 55 AA, address, CRC high byte, CRC low byte.
        byte[] sendData = new byte[5];
        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (this.getAddr() & 0xFF);
        sendData[3] = (byte) (crc >>> 8);
        sendData[4] = (byte) (crc & 0xFF);
         
        if (dev.sendPacket((byte) 0xFD, sendData, 11090) == null) {
            dev.getStatusBar().setStatus(bundle.getString("DownloadFailedStatus"));
            dev.getStatusBar().setProgress(100);
            
            return false;
        }
        
        dev.getStatusBar().setStatus(bundle.getString("DownloadFinishedStatus"));
        dev.getStatusBar().setProgress(100);
            
        return true;
    }

    private short[] crcTable = new short[256];
    private short POLYNOMIAL = (short) 0x1021;
    
    /**
     * Entry b is the CRC of byte b alone. b is moved to the top of 16 bits and shifted left eight
     * times, XORing 0x1021 whenever bit 15 falls out. b is a short, so it can reach 256 and end
     * the loop.
     */
    private void initCRC() {
        for (short b=0; b<=255; b++) {
            short v = (short) (b << 8);
            for (int i=8; i!=0; i--) {
                if ((v & 0x8000) != 0)
                    v = (short) ((v << 1) ^ POLYNOMIAL);
                else
                    v <<= 1;
            }
            crcTable[b] = v;
        }
    }
    
    /**
     * Reads Intel HEX records into arr at their load offsets. Returns the number of data bytes
     * accepted. Any read error ends parsing, and -1 is returned.
     */
    private int parse(FileInputStream fstream, byte arr[])   {
        int current = 1;

        int thisbyte = 0;
        boolean parsing = true;
        int rec_len = 0;
        int load_offset = 0;
        int rec_type = 0;
        int checksum = 0;

        int total_len = 0;
        int arr_pos = 0;

        int DATA_RECORD = 0;
        int END_OF_FILE = 1;
        int EXTENDED_REC = 2;
        int START_SEG = 3;
        int EXTENDED_LIN = 4;
        int START_LINEAR = 5;
        
        try {
           // Each pass handles one record, and the loop ends when the stream has no bytes left.
           while(fstream.available() > 0) {

               // Skips characters such as line endings up to the next ':'. Reaching the end first
               // returns the count so far.
               while (thisbyte != ':') {
                   if (fstream.available() > 0)
                        thisbyte = fstream.read();
                   else 
                       return total_len;
               }

               // Header fields are ASCII hex; for example ":10010000" gives length 16, offset 256
               // and type 0.
               rec_len = readInt(fstream, 2 );
               load_offset = readInt(fstream, 4 );
               rec_type = readInt(fstream, 2 );

               //If record type is 00, data record.
               if ((rec_type == DATA_RECORD) && (load_offset + rec_len <= arr.length)) 
               {
                   // Reached only by data records that fit wholly inside arr; each byte is stored
                   // at its 16-bit offset.
                   total_len += rec_len;
                  for (int x = 0; x < rec_len; x++)
                  {
                      thisbyte = readInt(fstream, 2 );
                      if(arr != null) {
                         arr[load_offset++] = (byte)thisbyte;
                      }
                  }
               } 
               else 
               {
                   // Other record types, and data records that would run past arr's end, have
                   // their bytes read and dropped, so extended address records do not move later
                   // data.
                   for (int x = 0; x < rec_len; x++) {
                        thisbyte = readInt(fstream, 2 );
                   }
               }

               //Get the Checksum. 
               checksum = readInt(fstream, 2 );

               // Reset so the search for the next ':' does not stop at once, now that the checksum
               // field has been consumed.
               thisbyte = 0;
               current++;
           }
         
        }
        catch (Exception e) {
            e.printStackTrace();
            // This also covers readInt's IOException when a record is cut short.
            return -1;
        }

      return total_len;
   }

    private int lookup(int val) throws IOException 
   {
      // Maps one ASCII hex digit. Below 'A' (65) it is read as '0' to '9', below 'a' (97) as 'A'
      // to 'F', and otherwise as 'a' to 'f'. For example, 'B' gives 11 and 'f' gives 15.
      if(val < 65)
      {
         return (val - 48);
      }
      else
      {
         if(val < 97) 
         {
            return (val - 65 + 10); 
         }
            
         return (val - 97 + 10);
      }
   }
   
   private int readInt(InputStream fstream, int nibs ) throws IOException 
   {
      int result = 0;

      // All nibs characters must already be available, or an IOException is thrown. Digits are
      // read most significant first, e.g. nibs 4 on "01A0" gives 0x01A0 = 416.
      if (fstream.available() >= nibs)
      {
         for(int x = 1; x <= nibs; x++)
         {
             result |= (lookup( fstream.read() ) << ( (nibs - x) * 4 ));
         }
         return result;
      }
      throw new IOException();
   }
   
}
