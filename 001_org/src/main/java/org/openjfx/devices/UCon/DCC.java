/*
 * Keeps the locomotive list for one LoDi-Rektor device and sends its track, accessory and POM CV
 * commands through the device's sendPacket. It also feeds CV replies from the shared event bus
 * back into the open CV table. The list is shown in a Loklist tab and stored as JSON under the
 * home directory, keyed by the device's MAC address. The first read of that list can be seeded
 * from an XML file with the same base name. routes needs setDccItem to have run first. Replies are
 * ignored until changeView has opened the CV list. saveConfig, readConfig(String) and
 * readConfig(null) need populateView to have set the loklist controller.
 */
package org.openjfx.devices.UCon;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DecoderController;
import org.openjfx.programmerfx.controller.LokSettingsController;
import org.openjfx.programmerfx.controller.LoklistController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DccLok;
import org.openjfx.programmerfx.models.DccRecord;
import org.openjfx.programmerfx.models.DccRecords;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DCC extends TreeObject<TreeObject<?>> {
	
    private final static Logger log = LoggerFactory.getLogger(DCC.class);

    /**
     * Device every packet is sent through; it also supplies the event bus and the status bar. Each
     * command method returns false while it is null.
     */
    protected LoDiRektor dev;
    /**
     * Path of the XML list, home directory plus loklist_<mac>.xml. It is only read, as the seed
     * for the JSON list and by readConfig(ObservableList).
     */
    String configFile = null;
    /**
     * Path of the JSON list with the same base name. readDccRecords and the public writeDccRecords
     * use it.
     */
    String filename = null;
    private final ImageView icon;
    
    private final EventBus eventBus;
    /**
     * Each change of this property sends an activate or deactivate packet through the listener set
     * in the constructor.
     */
    private final BooleanProperty dccActive = new SimpleBooleanProperty();
    private AnchorPane dccView;
    private LoklistController loklist;
    /**
     * Set only by changeView for CV_LIST. While it is null, eventReceived drops every event.
     */
    private DecoderController decoder;
    private Timeline timer = null;
    /**
     * Protocol byte sent with the activate packet, 1 unless setProtocol changes it.
     */
    private int protocol = 1;
    private String objectType;
    /**
     * Item whose protocol routes checks and which changeView hands to both controllers. It must be
     * set before either is called.
     */
    private DccItem dccItem;
    private RibbonGroup ribbonGroup;

    public DCC(String name, LoDiRektor dev) {
        super(name);
        this.dev = dev;
        eventBus = this.dev.getRootController().getEventBus();
        // Registering here makes eventReceived run for every EventModel posted on the root
        // controller's bus for the life of this object.
        eventBus.register(this);
        configFile = String.format("%sloklist_%s.xml", Reference.DIR_HOME + File.separator, dev.getMacAddress());
        filename = String.format("%sloklist_%s.json", Reference.DIR_HOME + File.separator, dev.getMacAddress());
        
        setObjectType(ResourceBundleUtil.getString("LokItems"));
        displayName.set(getObjectType());
        
        icon = new ImageView(Reference.DCC_ICON);
        // The timeline has no key frames here. It repeats indefinitely from construction and is
        // reachable through getTimer.
        timer = new Timeline();
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
        // A change listener fires only when the value actually changes, so setting the same value
        // twice sends one packet.
        dccActive.addListener((obj, o, n) -> {
			sendDccActivate(n);
		});
        
        // The node is marked as loaded because createAndAddChild refuses children.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        throw new UnsupportedOperationException("Not supported yet.");
    }	
	
    @Override
    public final ImageView getIcon() {
        return icon;
    }
    
    @Override
    public String getObjectType() {
        return objectType;
    }
    
    @Override
    public void setObjectType(String type) {
        objectType = type;
    }
    
    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup group) {
        ribbonGroup = group;
    }

    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }

    /**
     * Every instance reports the generic LoDi product id, not an id of its own.
     */
    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    }
    
    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Rektor.png";
    }
    
    @Override
    public List<SidebarModel> routes() {

        List<SidebarModel> list = List.of(new SidebarModel(SidebarModel.bar.SETTINGS,
                ResourceBundleUtil.getString("dialog.decoder.basic.settings.text"),
                "LokSettings.fxml", "icons8-settings-32px.png"),
                new SidebarModel(SidebarModel.bar.CV_LIST,
                        ResourceBundleUtil.getString("dialog.decoder.cv.list.text"),
                        "Decoder.fxml", "dcc.png"));

        // The default list has settings and CV list entries. It shrinks to the settings entry
        // alone, with the device image as its icon, when the item's protocol is not DCC or the
        // device offers no CV programming.
        if (dccItem.getProtocol() != ProtocolName.DCC.getId() || !getLoDiRektor().isCvProgAvailable()) {
            list = List.of(new SidebarModel(SidebarModel.bar.SETTINGS,
                    ResourceBundleUtil.getString("dialog.decoder.basic.settings.text"),
                    "LokSettings.fxml", this.getDeviceImageUrl()));
        }

        return list;
    }	
    
    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // SETTINGS gives this object and dccItem to the settings controller. CV_LIST keeps its
        // controller in decoder, which is what lets eventReceived update the CV table.
        switch (sidebarModel.getId()) {
        case SETTINGS:
            LokSettingsController lokSettingsController = (LokSettingsController) loader.getController();
            lokSettingsController.setObject(this, dccItem);
            break;
        case CV_LIST:
            decoder = (DecoderController) loader.getController();
            decoder.setObject(this, dccItem, sidebarModel.getId(), sidebarModel.getName());
            break;
        default:
            break;
        }
    }
    
    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            // Labels come from the translation bundle for the JVM's default locale.
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("Loklist.fxml"));
            this.dccView = (AnchorPane) loader.load();

            dccView.getStylesheets().addAll(
            MainWindow.class.getResource("root.css").toExternalForm(),
            MainWindow.class.getResource("style.css").toExternalForm(),
            MainWindow.class.getResource("dcc.css").toExternalForm()
            ); // Add the stylesheets
            loklist = loader.getController();
            
            view.setContent(dccView);
            view.setClosable(true);
            // The controller receives this object only after the view is in the tab. On an
            // IOException the trace is printed and the tab keeps its old content.
            loklist.setObject(this);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Eventbus callback function
     * @param e EventModel
     */
    @Subscribe
    public void eventReceived(EventModel e) {
        int addr, cv, value;

        if (decoder == null) {
            return;
        }

        // The log line is the type, the command byte and every data byte in hex, for example "<<
        // TYPE (C5) 01 03 00 02 1C 00 05".
        String logMsg = String.format("<< %s (%02X)", e.getType(), e.getCmd());
        for (int i = 0; i < e.getEventData().length; i++) {
            logMsg = logMsg + String.format(" %02X", e.getEventData()[i]);
        }
        log.info(logMsg);

        // POM
        if ((e.getCmd() & 0xFF) == Reference.LODI_CMD_LOCO_CV 
                || (e.getCmd() & 0xFF) == Reference.LODI_CMD_ACCESSORY_CV) {
            // POM reply layout: address little-endian in bytes 1 and 2, op code in byte 3 (0x02,
            // the read op that cvPomRead sends), 0-based CV little-endian in bytes 4 and 5, and
            // the value in byte 6. Shorter replies and other op codes are ignored.
            if (e.getEventData().length < 7) {
                return;
            }
            if (e.getEventData()[3] != 0x02) {
                return;
            }
            // Example: data 01 03 00 02 1C 00 05 gives addr 3, cv 0x1C = 28, which becomes 29
            // after the increment, and value 5.
            addr = e.getEventData()[2] << 8 | e.getEventData()[1] & 0xFF;
            cv = e.getEventData()[5] << 8 | e.getEventData()[4] & 0xFF;
            value = e.getEventData()[6] & 0xFF;
            // The wire CV is 0-based, while rows in the CV table use 1-based numbers.
            cv++;

            log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0xFF, addr, cv, value));

            // Only the first row with a matching CV is updated. A read/write row takes the value
            // as its new value, any other row as its current value, and the row and its task are
            // marked completed.
            for (DecoderModel m : decoder.getCVtable().getItems()) {
                if (m.getCv().equals(cv)) {
                    if (m.getMode().equals(DecoderModel.Mode.RW.getName())) {
                        m.setNewValue(value); // Update textfield                        
                    } else {
                        m.setCurrentValue(value);
                    }
                    m.setStatus(DecoderModel.Status.Completed);
                    m.getTask().setStatus(TaskModel.Status.Completed);
                    m.setMessage("");

                    // The table refresh is queued on the FX application thread, because Guava
                    // delivers the event on whatever thread posted it.
                    Platform.runLater(decoder.getCVtable()::refresh);

                    break;
                }
            }
        }

        // Programming track
        if ((e.getCmd() & 0xFF) == Reference.LODI_CMD_PROG_TRACK_CV) {
            // Programming-track reply layout: address in byte 0, CV big-endian in bytes 2 and 3,
            // value in byte 4.
            if (e.getEventData().length < 5) {
                return;
            }

            addr = e.getEventData()[0] & 0xFF;
            cv = e.getEventData()[2] << 8 | e.getEventData()[3] & 0xFF;
            value = e.getEventData()[4] & 0xFF;
            // The top bit of byte 2 is a flag and not part of the CV, so the CV is rebuilt without
            // it. Example: bytes 80 07 first give a negative number, then 0x07 = 7, which becomes
            // CV 8 after the increment.
            if ((e.getEventData()[2] & 0x80) != 0) {
                cv = (byte) (e.getEventData()[2] & ~0x80) << 8 | e.getEventData()[3] & 0xFF;
            }
            cv++;
            
            log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0xFF, addr, cv, value));
            
            for (DecoderModel m : decoder.getCVtable().getItems()) {
                if (m.getCv().equals(cv)) {
                    if (m.getMode().equals(DecoderModel.Mode.RW.getName())) {
                        m.setNewValue(value); // Set at Progtrack
                    } else {
                        m.setCurrentValue(value); // Just get
                    }
                    // Here the task may be absent. When it is present, it gets the value, the CV
                    // and a response text built from the row by the device's CV programming
                    // instance.
                    if (m.getTask() != null) {
                        m.getTask().setValue(value);
                        m.getTask().setCV(m.getCv());
                        m.getTask().setMessage(dev.getCvProgInstance().createCVresponse(m));
                        m.getTask().setStatus(TaskModel.Status.Completed);
                    }
                    m.setStatus(DecoderModel.Status.Completed);
                    m.setMessage("");

                    Platform.runLater(decoder.getCVtable()::refresh);

                    break;
                }
            }
        }
    }
    
    public LoDiRektor getLoDiRektor() {
        return dev;
    }

    /**
     * Old name of getLoDiRektor.
     */
    public LoDiRektor getDevice() {
        return dev;
    }
	
    public BooleanProperty dccActiveProperty() {
        return dccActive;
    }

    public boolean getDccActive() {
        return dccActive.getValue();
    }

    public void setDccActive(boolean value) {
        this.dccActive.setValue(value);
    }
    
    public int getProtocol() {
        return protocol;
    }

    /**
     * Only affects the next activate packet; a track that is already active is not re-sent.
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }    

    public Timeline getTimer() {
        return timer;
    }

    public DccItem getDccItem() {
        return dccItem;
    }

    public void setDccItem(DccItem dccItem) {
        this.dccItem = dccItem;
    }

    public LoklistController getController() {
        return loklist;
    }
    
    // DCC commands ===========================================================
    
    /**
     * Send DCC Activate
     * @param activate boolean
     * @return boolean
     */
    public boolean sendDccActivate(boolean activate) {
        // Activate sends command 0xCE with one byte holding the protocol, so protocol 1 sends 01.
        // Deactivate sends 0xCF with no payload. The result is true when sendPacket returns a
        // non-null reply.
        if (dev == null) {
            return false;
        }

        byte[] sendData = new byte[1];
        if (activate) {
            sendData[0] = (byte)protocol;
            return (dev.sendPacket((byte) 0xCE, sendData, 0) != null); // Send Activate
        } else {
            return (dev.sendPacket((byte) 0xCF, null, 0) != null); // Send Deactivate
        }
    }

    /**
     * Send DCC Accessory
     * @param addr Accessory address
     * @param direction Direction
     * @param on turnout state (0 or 1)
     * @return boolean
     */
    public boolean sendDccSwitch(int addr, int direction, int on) {
        // Fixes the protocol byte at 1 and otherwise behaves exactly like sendSwitch.
        return sendSwitch(1, addr, direction, on);
    }

    /**
     * Send Accessory Switch
     * @param protocol protocol
     * @param addr Accessory address
     * @param direction Direction
     * @param on turnout state (0 or 1)
     * @return boolean
     */
    public boolean sendSwitch(int protocol, int addr, int direction, int on) {
        if (dev == null) {
            return false;
        }

        log.info(String.format("Protocol: %s Addr: %d, Direction (0/1): %d, Status (O/1): %d", 
                ProtocolName.getProtcol(protocol), addr + 1, direction, on));
        // Packet layout: protocol, address low byte, address high byte, then 0x80 | on << 3 |
        // direction. Example: addr 10, direction 1, on 1 gives p 0A 00 89. The log shows addr + 1.
        byte[] sendData = new byte[4];
        sendData[0] = (byte) (protocol & 0xFF);
        sendData[1] = (byte) (addr & 0xFF);
        sendData[2] = (byte) (addr >> 8);
        // on and direction are not masked, so any value above 1 reaches the neighbouring bits of
        // this byte.
        sendData[3] = (byte) (0x80 | (on << 3) | direction);

        return (dev.sendPacket((byte) 0xC4, sendData, 0) != null);
    }

    /**
     * Write POM
     * @param command command
     * @param addr locoaddress
     * @param cv cv number
     * @param value value
     * @return boolean
     */
    public boolean cvPomWrite(int command, int addr, int cv, int value) {
        // Takes a 1-based CV. CV 0 and negative addresses are refused, and a negative CV passes
        // through unchanged.
        if ((dev == null) || (addr < 0) || (cv == 0)) {
            return false;
        }

        if (cv > 0)
            cv--;
        
        log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d", command, addr + 1, cv + 1, value));
        byte[] sendData = new byte[6];

        // Loco address
        sendData[0] = (byte) 0x01;
        // Address bytes are little-endian. Only the low 16 bits of addr reach the packet.
        sendData[1] = (byte) (addr & 0xFF);
        sendData[2] = (byte) (addr >> 8);

        switch (command) {
            case 0xC5:
                // Byte 3 carries bits 8 and 9 of the 0-based CV in its bits 4 and 5; command 0xC6
                // also sets 0x80. Example: CV 513 becomes 512 = 0x200, so byte 3 is 0x20 and byte
                // 4 is 0x00. Any other command logs a warning and sends nothing.
                sendData[3] = (byte) ((cv >> 4) & 0x30);
                break;
            case 0xC6:
                sendData[3] = (byte) (0x80 | ((cv >> 4) & 0x30));
                break;
            default:
                log.warn(String.format("Command (%02X) unknown.", command));
                return false;
            }

            // CV
            sendData[4] = (byte) (cv & 0xFF);
            // Only the low byte of value is sent.
            sendData[5] = (byte) (value & 0xFF);

            return (dev.sendPacket((byte) command, sendData, 0) != null);
    }

    /**
     * Read POM
     * @param addr locoaddress
     * @param cv cv number
     * @return boolean
     */
    public boolean cvPomRead(int addr, int cv) {
        // Same checks and 1-based to 0-based step as cvPomWrite. The reply arrives later through
        // eventReceived's POM branch, not through the return value.
        if ((dev == null) || (addr < 0) || (cv == 0)) {
            return false;
        }

        if (cv > 0)
            cv--;

        log.info(String.format("Command: %02X, Addr: %d, CV: %d", Reference.LODI_CMD_LOCO_CV, addr + 1, cv + 1));
        // Layout: 01, address low, address high, read op 0x02, CV low, CV high, and 00 as a
        // placeholder value. Example: CV 29 is sent as 1C 00. eventReceived expects the same
        // layout in its reply.
        byte[] sendData = new byte[7];

        // Loco address
        sendData[0] = (byte) 0x01;
        sendData[1] = (byte) (addr & 0xFF);
        sendData[2] = (byte) (addr >> 8);

        // Read op code
        sendData[3] = 0x02;

        // CV
        sendData[4] = (byte) (cv & 0xFF);
        sendData[5] = (byte) (cv >> 8);

        // Value
        sendData[6] = (byte) 0x00;

        return (dev.sendPacket(Reference.LODI_CMD_LOCO_CV.byteValue(), sendData, 0) != null);
    }    
    
    /**
     * POM write to a loco decoder. cv is 0-based here, cvPomWrite takes it 1-based.
     */
    public boolean sendCVLok(int addr, int cv, int value) {
        return cvPomWrite(Reference.LODI_CMD_LOCO_CV, addr, cv + 1, value);
    }

    /**
     * POM write to an accessory decoder. cv is 0-based here, cvPomWrite takes it 1-based.
     */
    public boolean sendCVSwitch(int addr, int cv, int value) {
        return cvPomWrite(Reference.LODI_CMD_ACCESSORY_CV, addr, cv + 1, value);
    }

    // DccItems
    public DccRecords readDccRecords() {
        ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
        DccRecords records = null;

        log.info("Reading file ({}) ...", filename);
        dev.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("FileGetStatus"), filename));
        
        // The XML list is parsed into a local list here, so the loklist view is not touched.
        // readConfig only clears a list after the file has opened.
        if (Paths.get(configFile).toFile().exists()) {
            log.info(String.format("Reading config file (%s) ...", configFile));
            readConfig(dccItems);
        }

        try {
            // When the JSON file exists it wins and the XML items are ignored. Otherwise new
            // records are built from the XML items, copying address, base address, uid, name,
            // protocol and speed steps into fresh items. If neither file exists, an empty record
            // set results.
            if (Paths.get(filename).toFile().exists()) {
                records = new DccRecords().read(filename);
            } else {
                log.info("File ({}) not found. Creating ... ", filename);
                records = new DccRecords();
                // Create from configuration
                for (DccItem item : dccItems) {
                    DccRecord dccRecord = new DccRecord();
                    dccRecord.setItem(new DccItem());
                    dccRecord.getItem().setAddr(item.getAddr());
                    dccRecord.getItem().setBaseAddr(item.getBaseAddr());
                    dccRecord.getItem().setUid(item.getUid());
                    dccRecord.getItem().setName(item.getName());
                    dccRecord.getItem().setProtocol(item.getProtocol());
                    dccRecord.getItem().setSpeedSteps(item.getSpeedSteps());
                    records.getLoks().add(dccRecord);
                }
            }
            return records;
        } catch (Exception e) {
            log.warn("Unable to read file ({}). Exception is ({}).", filename, e.getMessage());
            return null;
        }
    }
    
    public void writeDccRecords(ObservableList<DccItem> dccItems) {
        writeDccRecords(filename, dccItems);
    }

    /**
     * Writes the loklist's locos to file, in the same JSON form as writeDccRecords.
     */
    public void saveConfig(String file) {
        // Needs populateView to have set loklist.
        writeDccRecords(file, loklist.getDccItems());
    }

    /**
     * Replaces the loklist's locos with those of a file written by saveConfig.
     */
    public void readConfig(String file) {
        try {
            // The file is read before the list is cleared, so an IOException leaves the current
            // list as it was.
            DccRecords records = new DccRecords().read(file);
            loklist.getDccItems().clear();
            records.getLoks().forEach(r -> loklist.getDccItems().add(r.getItem()));
        } catch (IOException e) {
            log.info("Unable to read file ({}). Exception is ({}).", file, e.getMessage());
        }
    }

    /**
     * Each item is wrapped in a new record and the whole set is written in one call. A failure is
     * only logged and leaves the target file as the write left it.
     */
    private void writeDccRecords(String filename, ObservableList<DccItem> dccItems) {
        log.info("Write file ({}) ...", filename);
        dev.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("FilePutStatus"), filename));
        
        try {
            DccRecords records = new DccRecords();
            for (DccItem item : dccItems) {
                DccRecord dccRecord = new DccRecord();
                dccRecord.setItem(item);
            
                records.getLoks().add(dccRecord);
            }

            new DccRecords().write(filename, records);
        } catch (Exception e) {
            log.info("Unable to write file ({}}). Exception is ({}),", filename, e.getMessage());
        }
    }    
    
    /**
     * A null argument fills the loklist controller's list, and a non-null one fills the given
     * list. Either target is cleared only after the file opens, so a missing file leaves it
     * unchanged.
     */
    public void readConfig(ObservableList<DccItem> dccItems) {
        dev.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("FileGetStatus"), configFile));
        
        try (InputStream in = new FileInputStream(configFile)) {
            // First create a new XMLInputFactory
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Do not resolve external entities
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // Setup a new eventReader
            XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
            try {

            DccLok lok = null;

            if (dccItems == null) {
                loklist.getDccItems().clear();            
            } else {
                dccItems.clear();
            }
            
            // Read the XML document
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    String elementName = startElement.getName().getLocalPart();
                    switch (elementName) {
                        case "Lok":
                            // Each Lok start element begins a new item. The fields below are
                            // filled from the text event that follows each child element.
                            lok = new DccLok(0, this);
                            break;

                        case "Address":
                            event = eventReader.nextEvent();
                            // An empty element is followed by an end event instead of text, so the
                            // field keeps its default. Integer parsing is not caught here, and
                            // non-numeric text throws NumberFormatException out of this method.
                            if (event.isCharacters()) {
                                lok.setAddr(Integer.valueOf(event.asCharacters().getData()));
                            }
                            break;
                        case "baseAddress":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                                lok.setBaseAddr(Integer.valueOf(event.asCharacters().getData()));
                            }
                            break;                            
                        case "Name":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                                lok.setName(event.asCharacters().getData());
                            }
                            break;
                        case "speedSteps":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                                lok.setSpeedSteps(Integer.parseInt(event.asCharacters().getData()));
                            }
                            break;
                        case "Protocol":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                                lok.setProtocol(Integer.parseInt(event.asCharacters().getData()));
                            }
                            break;                            
                        case "mfxUID":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                                lok.setUid(Integer.parseInt(event.asCharacters().getData()));
                            }
                            break;
                        case "CVs":
                            event = eventReader.nextEvent();
                            if (event.isCharacters()) {
                            }
                            break;                            
                        default:
                            break;
                    }
                }

                // If we reach the end of an item element we add it to the list
                if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    // An item is added only when its Lok end element is reached. A file cut off
                    // inside a Lok adds nothing for that entry.
                    if (endElement.getName().getLocalPart().equals("Lok")) {
                        if (dccItems == null) {                            
                            loklist.getDccItems().add(lok);
                        } else {
                            dccItems.add(lok);
                        }
                    }
                }
            }            
            } finally {
                // The event reader is closed here, and the stream by the try-with-resources block.
                eventReader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // Every IOException or XMLStreamException, including a parse error in an existing
            // file, is logged with the same not-found message.
            log.info(String.format("Loklist (%s) not found", configFile));
        }        
    }
}
