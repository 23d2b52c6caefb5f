/*
 * Represents one network device as a tree node: it talks to the device through UDP request frames
 * sent by sendPacket and a TCP client used by sendTcpPacket, and it stores the network settings,
 * firmware versions and flags it reads back. The constructor starts a background task that builds
 * the CRC table, opens the UDP socket, reads the device's settings, version and device-specific
 * parameters through recvAllInitData, and then opens the TCP connection. When that task finishes,
 * a name listener is installed so that later renames are written back to the device by
 * setNetworkConfig. All requests share one class-wide semaphore, so only one request is in flight
 * at a time, and a per-device counter matches each reply to its request. Firmware is sent in
 * numbered blocks, either from a raw binary file or from an Intel HEX image parsed by
 * parseHexfile, and the device is then re-read; encode writes such an image back out, with a
 * leading type 6 info record.
 */
package org.openjfx.devices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.ControllerType;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.RecordType;
import org.openjfx.programmerfx.models.RecordModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.CustomException;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.TcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceObject extends TreeObject<TreeObject<?>> {
    private static final Logger log = LoggerFactory.getLogger(DeviceObject.class);

    /**
     * Radix used to parse each colon-separated MAC token in setNetworkConfig.
     */
    private static final int HEX = 16;

    /**
     * Static, so it is shared by every device object. Both send methods acquire it before building
     * a frame and release it on each return path. A request to one device therefore waits while
     * another device is blocked in receive, which can last up to three timeouts.
     */
    static Semaphore mutex = new Semaphore(1);
    /**
     * Destination of direct UDP requests, and the only sender whose replies sendPacket accepts,
     * even in broadcast mode. setNetworkConfig replaces it after the device acknowledges a new
     * configuration.
     */
    protected InetAddress ipAddress;
    /**
     * Destination of UDP requests while broadcastOnly is set.
     */
    protected InetAddress broadcastIP;
    protected InetAddress netmask;
    protected InetAddress gateway;
    /**
     * UDP port read from bytes 18 and 19 of the network configuration reply. sendPacket uses it
     * when a caller passes port 0.
     */
    protected int port;
    /**
     * The constructor reads this default when it creates the TcpClient, so setCommandPort
     * afterwards does not change that client's port.
     */
    protected int commandPort = 11092;
    /**
     * Six bytes filled by recvNetConfig. getMAC and getMacAddress read indexes 0 to 5, so an array
     * passed to setMac needs at least six entries.
     */
    protected byte[] mac = new byte[6];
    /**
     * Stays null until a network configuration reply carries a positive name length.
     * setNetworkConfig only compares or sends a name while it is non-null.
     */
    protected String deviceName = null;
    protected boolean usedhcp = false;
    protected boolean usewlan = false;
    private String version = "";
    /**
     * Two decimal digits each for major, minor and patch, e.g. "010403" for v01.04.03; a
     * bootloader gets "00" as the last pair.
     */
    private String versionAsNumber = "000000";
    private String moduleVersion = "";
    private String moduleVersionAsNumber = "000000";
    private String coVersion = "";
    private boolean bootLoader = false;
    private boolean coprocessor = false;
    private final BooleanProperty updateStatus = new SimpleBooleanProperty(false);

    /**
     * Written by both recvVersion and recvModuleVersion, so whichever of the two ran last decides
     * these values; a bootloader reply to recvVersion stores 0 in major.
     */
    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int coMajor = 0;
    private int coMinor = 0;
    private int coPatch = 0;

    private int miscInfo = 0;

    private int controllerType = 0;
    private final int coControllerType = 0;

    /**
     * Starts at 0 and changes only through setConnectionType; nothing here reads it.
     */
    private final SimpleIntegerProperty connectionType = new SimpleIntegerProperty();
    /*
     *  Set when the device does not answer directly; requests are then sent to the broadcast address.
     */
    private boolean broadcastOnly = false;
    /**
     * Set to true when the direct configuration request fails, and not reset afterwards. The
     * tooltip built in succeeded uses it to add the duplicate-address text.
     */
    private boolean possibleDoubleIpAddr = false;

    private String logMsg;

    /**
     * UDP socket with an 800 ms default timeout. stop sets it to null, and sendPacket checks for
     * that before each send and receive.
     */
    private DatagramSocket serverSocket;

    private final Socket clientSocket = null;
    private TcpClient client = null;

    /**
     * Incremented before every request and placed in byte 2 of the frame. It wraps from 127 to
     * -128, which does no harm because replies are compared byte to byte.
     */
    private byte cnt = 0;
    /**
     * Reply buffer reused by every sendPacket call on this object. It is zeroed before each
     * request, and the results returned are fresh arrays copied out of it.
     */
    private final byte[] receiveData = new byte[1500];
    private final StatusBarController statusBar;
    private final RootLayoutController root;

    // CRC
    private final short[] crcTable = new short[256];
    /**
     * Generator for the CRC-16 table built in initCRC and used by downloadFirmware.
     */
    private final short POLYNOMIAL = (short) 0x1021;

    private final boolean eof = false;
    /**
     * Numbers parse errors and debug lines.
     */
    private int recordIdx = 0;

    public DeviceObject(String name, InetAddress ip, InetAddress nw, StatusBarController statusBar, RootLayoutController root) {
        super(name);
        ipAddress = ip;
        broadcastIP = nw;
        this.statusBar = statusBar;
        this.root = root;

        connectionType.set(0);
        // The client is built here with the default command port, but its socket is opened only at
        // the end of the background task.
        client = new TcpClient(getIpAddress(), commandPort);

        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);

        // Execute time consuming tasks outside of event thread.
        // open also socket
        Task<Integer> task = new Task<Integer>() {
            // call runs on the new thread. initCRC must run before any firmware download, and
            // openSocket must come before recvAllInitData because sendPacket returns null while
            // serverSocket is null. The TCP socket is opened last.
            @Override
            protected Integer call() throws Exception {
                initCRC();
                openSocket(ip);
                recvAllInitData();
                client.openTcpSocket();

                return 0;
            }

            @Override
            protected void succeeded() {
                // Task.succeeded runs on the JavaFX application thread, so the name, display name
                // and tooltip are set here rather than in call.
                super.succeeded();
                if (deviceName != null) {
                    setName(deviceName);
                    updateDisplayName();
                }
                // Registered only after the device's own name has been set, so loading that name
                // does not send it back. From then on each change, for example through the rename
                // menu, sends the full current network configuration with the new name. o != n
                // compares references.
                nameProperty().addListener((d, o, n) -> {
                    if (o != n) {
                        setNetworkConfig(n, getIpAddress(), getNetmask(), getGateway(), getPort(), getMAC(), getUseDhcp(), getUseWlan());
                    }
                });
                if (possibleDoubleIpAddr) {
                    setTooltip(getObjectType() + "\nIP: " + getIpAddress() + "\nNW: " + getBroadcastIp() + "\n" + ResourceBundleUtil.getString("DuplicateIpAddressText"));
                } else {
                    setTooltip(getObjectType() + "\nIP: " + getIpAddress() + "\nNW: " + getBroadcastIp());
                }
            }
        };
        // The constructor returns at once; the node stays in LOADING until recvAllInitData
        // finishes on this thread.
        new Thread(task).start();
    }

    @Override
    public void stop() {

        // Setting the field to null makes a sendPacket loop on another thread return at its next
        // check. Closing the socket makes a receive that is already blocked throw, which that loop
        // treats as no response.
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
        if (client != null) {
            client.closeTcpSocket();
            client = null;
        }
        super.stop();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        getItems().add(d);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Node getGfx() {
        return null;
    }

    public StatusBarController getStatusBar() {
        return statusBar;
    }

    public RootLayoutController getRootController() {
        return root;
    }

    /**
     * Returns null after stop.
     */
    public TcpClient getClientSocket() {
        return client;
    }

    @Override
    public abstract int getId();

    public abstract byte getTypeIdentifier();

    public abstract int getNetworkType();

    public abstract BooleanProperty getNetworkStatus();

    public abstract int getStartAddr();

    public abstract int getEndAddr();

    public abstract Boolean autoReboot();

    public abstract String getProductName();

    public abstract Boolean withDHCP();

    public abstract Boolean withWLAN();

    public abstract boolean recvDeviceSpecificParams();

    @Override
    public List<SidebarModel> routes() {
        return null;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
    }

    /**
     * If bootloader flag or broadcast only flag is set then device is not operational.
     */
    public boolean isOperational() {
        return !bootLoader && !broadcastOnly;
    }

    public void setBroadcastOnly(boolean b) {
        broadcastOnly = b;
    }

    public String getIpAddress() {
        return (ipAddress != null) ? ipAddress.toString().replace("/", "") : "";
    }

    public String getBroadcastIp() {
        return (broadcastIP != null) ? broadcastIP.toString().replace("/", "") : "";
    }

    public String getNetmask() {
        return (netmask != null) ? netmask.toString().replace("/", "") : "";
    }

    public String getGateway() {
        return (gateway != null) ? gateway.toString().replace("/", "") : "";
    }

    public String getPort() {
        // Port as a decimal string, for example "11090"; it is "0" until recvNetConfig succeeds.
        return String.format("%d", port);
    }

    public int getCommandPort() {
        return commandPort;
    }

    public void setCommandPort(int commandPort) {
        this.commandPort = commandPort;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public String getMAC() {
        // Formatter prints each byte as two unsigned hex digits, so bytes 0x00, 0x1A, 0xFF, ...
        // become "00:1A:FF:...". getMacAddress below gives the same digits without colons.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }

    public String getMacAddress() {
        return String.format("%02X%02X%02X%02X%02X%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }

    public boolean getUseDhcp() {
        return usedhcp;
    }

    public boolean getUseWlan() {
        return usewlan;
    }

    public SimpleIntegerProperty getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int type) {
        connectionType.set(type);
    }

    public BooleanProperty isUpdateRunning() {
        return updateStatus;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionAsNumber() {
        return versionAsNumber;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public String getModuleVersionAsNumber() {
        return moduleVersionAsNumber;
    }

    public String getCoVersion() {
        return coVersion;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getMiscInfo() {
        return miscInfo;
    }

    public int getControllerType() {
        return controllerType;
    }


    public int getCoControllerType() {
        return coControllerType;

    }

    public DatagramSocket getDatagramSocket() {
        return serverSocket;
    }

    public boolean hasBootloader() {
        return bootLoader;
    }

    public boolean hasCoProcessor() {
        return coprocessor;
    }


    @Override
    protected void createMenu() {
        // Starts editing the tree cell. A committed edit changes the name property, which the
        // listener set up in the constructor turns into a setNetworkConfig call.
        MenuItem item = new MenuItem(ResourceBundleUtil.getString("RenameMenu"));
        item.setOnAction(e -> {
            treeCell.startEdit();
        });
        contextMenu = new ContextMenu();
        contextMenu.getItems().add(item);
    }

    /**
     * Binds a new socket to any free local port with an 800 ms receive timeout. If that fails the
     * field keeps its old value, and sendPacket returns null while it is null.
     */
    private void openSocket(InetAddress ip) {
        ipAddress = ip;
        try {
            serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(800);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listed command bytes are logged at debug level and all others at info, both in the send
     * trace and in the matched-reply trace.
     */
    private void logMessage(byte command, String message) {
        switch (command) {
            case (byte) 0x92:
            case (byte) 0x91:
            case (byte) 0xA0:
            case 0x60:
            case 0x6A:
            case 0x78:
                log.debug(message);
                break;
            default:
                log.info(message);
                break;
        }
    }

    /**
     * Sends one framed request over TCP and waits for a matching reply. It returns the payload
     * after the 3-byte header on an Ack, and null on a Nack, on a length of -1, or after three
     * attempts that each ended in an exception.
     */
    public byte[] sendTcpPacket(byte command, byte[] data) {
        int length = 0;
        mutex.acquireUninterruptibly();

        // Frame layout: 0x20, command, counter, then the data bytes. A null data array gives a
        // 3-byte frame.
        byte[] sendData = new byte[3 + (data == null ? 0 : data.length)];
        sendData[0] = 0x20;
        sendData[1] = command;
        sendData[2] = ++cnt;

        if (data != null) {
            System.arraycopy(data, 0, sendData, 3, data.length);
        }

        // The outer loop repeats only when an exception leaves the inner loop, because the inner
        // loop otherwise ends only by returning.
        for (int i = 0; i < 3; i++) {
            try {
                statusBar.setComm();
                logMsg = String.format(">> TCP SEND %04X ", sendData.length);
                for (int idx = 0; idx < sendData.length; idx++) {
                    logMsg += String.format("%02X ", sendData[idx]);
                }
                logMessage(command, logMsg);
                client.sendTcpData(sendData);
                while (true) {
                    length = client.readPacketLen();

                    // A length of 0 means no packet yet, so the length is read again.
                    if (length == 0) {
                        continue;
                    }
                    // A length of -1 ends the request at once with null, without trying again.
                    if (length == -1) {
                        mutex.release();
                        return null;
                    }
                    byte[] receivePacket = client.readTcpExact(length);

                    logMsg = String.format(">> TCP RECV %04X ", receivePacket.length);
                    for (int idx = 0; idx < receivePacket.length; idx++) {
                        logMsg += String.format("%02X ", receivePacket[idx]);
                    }
                    if (receivePacket[0] == (byte) 0x3f) {
                        logMsg += "[Nack]";
                    }
                    if (receivePacket[0] == (byte) 0x21) {
                        logMsg += "[Ack]";
                    }
                    // An event frame goes to eventReceived with its 3-byte header removed. The
                    // loop then keeps waiting for the real reply, unless the event's byte 2 equals
                    // the counter.
                    if (receivePacket[0] == (byte)0x22) {
                        logMsg += "[Evt]";
                        byte[] evt = new byte[Math.max(receivePacket.length - 3, 0)];
                        if (receivePacket.length - 3 >= 0)
                            System.arraycopy(receivePacket, 3, evt, 0, receivePacket.length - 3);
                        eventReceived(receivePacket[1], evt);
                    }
                    if (receivePacket[0] == (byte) 0x23) {
                        logMsg += "[Busy]";
                    }
                    // Only a reply whose byte 2 equals the current counter and whose byte 1 echoes
                    // the command ends the wait.
                    if (receivePacket[2] == cnt) {
                        logMsg += ", Cnt match";
                        logMessage(command, logMsg);
                        // Example: with counter 6 and command 0x0F, the reply 21 0F 06 AA BB
                        // returns {AA, BB}.
                        if ((receivePacket[0] == (byte) 0x21) && (command == receivePacket[1])) {
                            byte[] ret = new byte[receivePacket.length - 3];
                            System.arraycopy(receivePacket, 3, ret, 0, receivePacket.length - 3);
                            mutex.release();
                            return ret;
                        } else if ((receivePacket[0] == (byte) 0x3f) && (command == receivePacket[1])) {
                            mutex.release();
                            return null;
                        } else if ((receivePacket[0] == (byte) 0x23) && (command == receivePacket[1])) {
                            // Busy: the same frame, with the same counter, is sent again after 50
                            // ms, and the loop goes on reading.
                            Thread.sleep(50);
                            client.sendTcpData(sendData);
                        }
                    } else {
                        // A reply to an earlier request is logged and skipped, and reading
                        // continues.
                        logMsg += ", Cnt does not match";
                        log.warn(logMsg);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed read, ends this attempt; the next attempt
                // sends the frame again.
                log.warn(">> Unable to send TCP package. Error ({}).", e.getMessage());
            }
        }
        mutex.release();
        return null;
    }

    public byte[] sendPacket(byte command, byte[] data, int port) {
        // Uses the default 800 ms receive timeout.
        return sendPacket(command, data, port, 800);
    }

    /**
     * UDP counterpart of sendTcpPacket, with the same frame layout and reply rules. Each of up to
     * three attempts sends the frame and waits for replies until one matches, the socket times
     * out, or stop clears the socket. Example: with counter 6, command 0x0F and the reply 21 0F 06
     * AA BB, it returns {AA, BB}.
     */
    public byte[] sendPacket(byte command, byte[] data, int port, int timeout) {
        // Port 0 selects the device port read from the network configuration.
        if (port == 0) {
            port = this.port;
        }
        // Checked before taking the semaphore, so a stopped device returns without blocking.
        if (serverSocket == null) {
            return null;
        }
        mutex.acquireUninterruptibly();

        byte[] sendData = new byte[3 + (data == null ? 0 : data.length)];
        sendData[0] = 0x20;
        sendData[1] = command;
        sendData[2] = ++cnt;

        if (data != null) {
            System.arraycopy(data, 0, sendData, 3, data.length);
        }

        try {
            // The timeout applies to each receive call. Broadcast permission follows
            // broadcastOnly, so the socket can send to the broadcast address.
            serverSocket.setSoTimeout(timeout);
            serverSocket.setBroadcast(broadcastOnly);
        } catch (Exception e1) {
            log.error("Unable to send package. Exception is ({}).", e1.getMessage());
        }
        // Zeroing the buffer keeps bytes from a longer earlier reply from showing up in this one.
        for (int idx = 0; idx < receiveData.length; idx++) {
            receiveData[idx] = 0;
        }

        log.debug(String.format(">> Send message len (%d)", sendData.length));
        // The frame goes to the broadcast address while broadcastOnly is set, and to the device
        // address otherwise.
        DatagramPacket datagramPacket = new DatagramPacket(sendData, sendData.length, (broadcastOnly) ? broadcastIP : ipAddress, port);
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        // A receive timeout throws an IOException and starts the next attempt. With no answer at
        // all, the call returns null after about three times the timeout.
        for (int i = 0; i < 3; i++) {
            try {
                statusBar.setComm();
                logMsg = ">> ";
                for (int idx = 0; idx < datagramPacket.getLength(); idx++) {
                    logMsg += String.format("%02X ", datagramPacket.getData()[idx]);
                }
                logMessage(command, logMsg);

                // Read into a local so that a concurrent stop, which nulls the field, can't change
                // the socket between the check and its use.
                DatagramSocket socket = serverSocket;
                if (socket == null) {
                    break;
                }
                socket.send(datagramPacket);

                while (true) {
                    socket = serverSocket;
                    if (socket == null) {
                        // Stop was called.
                        mutex.release();
                        return null;
                    }
                    // Blocks until a datagram arrives or the timeout expires;
                    // SocketTimeoutException is an IOException and is handled below.
                    socket.receive(receivePacket);

                    // Datagrams from any other host, and replies shorter than the 3-byte header,
                    // are dropped without counting as an attempt.
                    if (receivePacket.getAddress().equals(ipAddress) && receivePacket.getLength() >= 3) {
                        log.debug(String.format(">> Received data len (%d)", receivePacket.getLength()));
                        logMsg = ">> ";
                        for (int idx = 0; idx < receivePacket.getLength(); idx++) {
                            logMsg += String.format("%02X ", receivePacket.getData()[idx]);
                        }
                        if (receivePacket.getData()[0] == (byte) 0x3f) {
                            logMsg += "[Nack]";
                        }
                        if (receivePacket.getData()[0] == (byte) 0x21) {
                            logMsg += "[Ack]";
                        }
                        if (receivePacket.getData()[0] == (byte)0x22) {
                            logMsg += "[Evt]";
                            // Events are passed on without their 3-byte header, and waiting then
                            // continues.
                            byte[] evt = new byte[receivePacket.getLength() - 3];
                            System.arraycopy(receivePacket.getData(), 3, evt, 0, receivePacket.getLength() - 3);
                            eventReceived(receivePacket.getData()[1], evt);
                        }
                        if (receivePacket.getData()[0] == (byte) 0x23) {
                            logMsg += "[Busy]";
                        }
                        if (receivePacket.getData()[2] == cnt) {
                            logMsg += ", Cnt match";
                            logMessage(command, logMsg);
                            if ((receivePacket.getData()[0] == (byte) 0x21) && (command == receivePacket.getData()[1])) {
                                byte[] ret = new byte[receivePacket.getLength() - 3];
                                System.arraycopy(receivePacket.getData(), 3, ret, 0, receivePacket.getLength() - 3);
                                mutex.release();
                                return ret;
                            } else if ((receivePacket.getData()[0] == (byte) 0x3f) && (command == receivePacket.getData()[1])) {
                                mutex.release();
                                return null;
                            } else if ((receivePacket.getData()[0] == (byte) 0x23) && (command == receivePacket.getData()[1])) {
                                // Busy: after 50 ms the same datagram, with the same counter, is
                                // sent again.
                                Thread.sleep(50);
                                socket.send(datagramPacket);
                            }
                        } else {
                            logMsg += ", Cnt does not match";
                            log.warn(logMsg);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Reached when the busy wait is interrupted; the loop then makes its next attempt.
                log.error("Unable to send package. Exception is ({}).", e.getMessage());
            } catch (IOException e) {
                // Covers timeouts and a socket closed by stop. The next attempt checks the socket
                // again before sending.
                log.warn("No response. Try again ...");
            }
        }
        mutex.release();
        return null;
    }

    /**
     * Empty here. It is called from inside both send loops while the semaphore is held, on the
     * thread that sent the request, with the event's command byte and payload.
     */
    protected void eventReceived(byte cmd, byte[] data) {
    }

    /**
     * Reads the network configuration, then the version, and then, only for a device that is
     * neither in bootloader mode nor reachable only by broadcast, the device-specific parameters.
     * It returns true only in that last case. The node is marked LOADED on both paths.
     */
    public boolean recvAllInitData() {


        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);

        statusBar.setStatus(ResourceBundleUtil.getString("RetrievingNetworkConfigStatus"));

        /* Retrieve network configuration */
        broadcastOnly = false;
        // The first request goes directly to the device address and waits up to 1800 ms.
        if (!recvNetConfig(1800)) {
            possibleDoubleIpAddr = true;
            // runLater is used because this method also runs on the background loading thread,
            // where the node's style can't be changed directly.
            Platform.runLater(() -> {
                setStyle("-fx-background-color:red;");
            });

            // Fallback: the configuration is requested once more through the broadcast address,
            // with a shorter 800 ms timeout. Whether it succeeds or not, broadcastOnly stays true,
            // so isOperational reports false.
            broadcastOnly = true;
            recvNetConfig(800);
        }

        // In broadcast mode the version request is also sent to the broadcast address.
        recvVersion();

        if (!bootLoader && !broadcastOnly) {
            log.info("Reading device specific params ...");

            // The return value of this method does not depend on whether the parameters were read.
            recvDeviceSpecificParams();

            setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);

            return true;
        } else {
            setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            return false;
        }
    }


    /**
     * Sends command 0x0f with payload {1} to port 11090 and decodes bytes 1 to 3 of the reply
     * payload. It returns false, leaving all fields unchanged, when there is no reply or the
     * payload has fewer than 4 bytes.
     */
    public Boolean recvVersion() {
        byte[] data = new byte[1];
        data[0] = 1;

        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x0f, data, 11090)) != null && receiveData.length >= 4) {
            // Byte 1 equal to 0xff marks a bootloader. Example: payload bytes 1 to 3 of FF 02 05
            // give "Bootloader 02.05" and "020500", with major 0, minor 2 and patch 5.
            if ((receiveData[1] & 0xff) == 0xff) {
                version = String.format("Bootloader %02d.%02d", receiveData[2], receiveData[3]);
                versionAsNumber = String.format("%02d%02d00", receiveData[2], receiveData[3]);
                bootLoader = true;
                major = 0;
                minor = receiveData[2];
                patch = receiveData[3];
            } else {
                // Example: payload bytes 1 to 3 of 01 04 03 give "v01.04.03" and "010403".
                version = String.format("v%02d.%02d.%02d", receiveData[1], receiveData[2], receiveData[3]);
                versionAsNumber = String.format("%02d%02d%02d", receiveData[1], receiveData[2], receiveData[3]);
                bootLoader = false;
                major = receiveData[1];
                minor = receiveData[2];
                patch = receiveData[3];
            }
            log.info("Version as number is ({}) ...", versionAsNumber);
            return true;
        }

        return false;
    }

    /**
     * Asks one controller, selected by the first payload byte, for its module version with command
     * 0xAB. The request goes over TCP or UDP depending on the network type. The reply also sets
     * bootLoader, major, minor, patch, controllerType, coprocessor and, when long enough, the
     * coprocessor version.
     */
    public Boolean recvModuleVersion(int controller) {
        byte[] data = new byte[2];
        data[0] = ((byte) controller);
        data[1] = 1;

        // Reset before the request, so a failed request leaves no coprocessor and controller type
        // 0.
        coprocessor = false;
        controllerType = 0;

        byte[] receiveData;
        if (getNetworkType() == NetworkType.TCP.getValue()) {
            receiveData = sendTcpPacket((byte) 0xAB, data);
        } else {
            // Port 0 sends the request to the device port from the network configuration.
            receiveData = sendPacket((byte) 0xAB, data, 0);
        }
        // The payload needs at least 5 bytes, because byte 4 is read on both paths.
        if ((receiveData != null) && (receiveData.length > 4)) {
            // A value below 0x0a in byte 1 marks a bootloader. Bytes 2 to 4 then fill major, minor
            // and miscInfo; patch keeps its previous value.
            if ((receiveData[1] & 0xff) < 0x0a) {
                moduleVersion = String.format("Bootloader %02d.%02d", receiveData[2], receiveData[3]);
                moduleVersionAsNumber = String.format("%02d%02d00", receiveData[2], receiveData[3]);
                bootLoader = true;
                major = receiveData[2];
                minor = receiveData[3];
                miscInfo = receiveData[4];
                if (receiveData.length > 5) {
                    controllerType = receiveData[5];
                    // A coprocessor is assumed only when byte 5 equals one of the two product
                    // constants checked here.
                    if ((controllerType == ProductName.LODI_8_GBM_BUS.getValue()) || (controllerType == ProductName.LODI_8_GBM_P_V2.getValue())) {
                        coprocessor = true;
                    }
                }
            } else if ((receiveData[1] & 0xff) > 0) {
                major = receiveData[2];
                minor = receiveData[3];
                // The mask clears bit 6, so a byte 4 of 0x45 gives patch 5.
                patch = receiveData[4] & 0xffffffbf;
                moduleVersion = String.format("v%02d.%02d.%02d", major, minor, patch);
                moduleVersionAsNumber = String.format("%02d%02d%02d", major, minor, patch);
                bootLoader = false;
                // Bit 7 of byte 1 chooses between the two default controller types; byte 5, when
                // present, replaces that choice.
                if ((receiveData[1] & 0x80) > 0) {
                    controllerType = ControllerType.ATmega168.getValue();
                } else {
                    controllerType = ControllerType.NONE.getValue();
                }

                if (receiveData.length > 5) {
                    controllerType = receiveData[5];
                    if ((controllerType == ProductName.LODI_8_GBM_BUS.getValue()) || (controllerType == ProductName.LODI_8_GBM_P_V2.getValue())) {
                        coprocessor = true;
                    }
                }
                // The coprocessor version needs at least 10 payload bytes and is taken from bytes
                // 7 to 9; byte 6 is not read.
                if (receiveData.length > 9) {
                    coMajor = receiveData[7];
                    coMinor = receiveData[8];
                    coPatch = receiveData[9];

                    coVersion = String.format("v%02d.%02d.%02d", coMajor, coMinor, coPatch);
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends command 0xf9 with no data to port 11090 and needs a payload of at least 22 bytes.
     * Payload layout: bytes 4 to 7 are the netmask, 8 to 11 the gateway, 12 to 17 the MAC, 18 and
     * 19 the port (high byte first), 20 the flags, 21 the name length, and the name follows from
     * byte 22. Bytes 0 to 3 are not read, so ipAddress is not changed here.
     */
    public Boolean recvNetConfig(int timeout) {
        byte[] receiveData;

        if ((receiveData = sendPacket((byte) 0xf9, null, 11090, timeout)) != null && receiveData.length >= 22) {
            byte[] addr = new byte[4];
            addr[0] = receiveData[4];
            addr[1] = receiveData[5];
            addr[2] = receiveData[6];
            addr[3] = receiveData[7];
            try {
                netmask = InetAddress.getByAddress(addr);
            } catch (IOException e) {
                log.warn("Unable to netmask by address. Exception is ({}).", e.getMessage());
            }

            addr[0] = receiveData[8];
            addr[1] = receiveData[9];
            addr[2] = receiveData[10];
            addr[3] = receiveData[11];
            try {
                gateway = InetAddress.getByAddress(addr);
            } catch (IOException e) {
                log.warn("Unable to gateway by address. Exception is ({}).", e.getMessage());
            }
            // Big-endian: bytes 0x2B and 0x52 give 0x2B52, which is 11090.
            port = (int) ((receiveData[18] & 0xff) << 8 | (receiveData[19] & 0xff));

            /* Update network config */
            mac[0] = receiveData[12];
            mac[1] = receiveData[13];
            mac[2] = receiveData[14];
            mac[3] = receiveData[15];
            mac[4] = receiveData[16];
            mac[5] = receiveData[17];

            // Flag byte: bit 0 selects DHCP and bit 4 is set when WLAN is off, the same encoding
            // that setNetworkConfig writes.
            byte tmp = receiveData[20];

            usedhcp = false;
            usewlan = false;
            // Only for device with ethernet and wlan.
            if (withDHCP()) {
                // Bit 4 is cleared and DHCP counts as on only if exactly 1 is left: flags 0x11 or
                // 0x01 mean DHCP on, while 0x10 or 0x00 mean off.
                tmp &= ~0x10;
                usedhcp = (tmp == 1) ? true : false;
            }
            if (withWLAN()) {
                // Bit 0 is cleared from a fresh copy of the flags, and WLAN counts as on only if
                // nothing is left: flags 0x00 or 0x01 mean WLAN on, while 0x10 or 0x11 mean off.
                tmp = receiveData[20];
                tmp &= 0xfffffffe;
                usewlan = (tmp == 0) ? true : false;
            }

            if (receiveData[21] > 0) {
                // The length is capped at the bytes actually present. Example: a 25-byte payload
                // that declares 10 characters yields only the 3 characters in bytes 22 to 24.
                int nameLength = Math.min(receiveData[21] & 0xff, receiveData.length - 22);
                deviceName = "";
                for (int i = 0; i < nameLength; i++) {
                    deviceName += (char) receiveData[22 + i];
                }
            }
            return true;
        }
        return false;
    }

    public Boolean setNetworkConfig(String name, String ip, String netmask, String gateway, String port, String mac) {
        // Convenience form that sends DHCP off and WLAN on.
        return setNetworkConfig(name, ip, netmask, gateway, port, mac, false, true);
    }

    /**
     * Validates and converts the new settings, then sends up to two frames: 0xf7 with a name
     * alone, and 0xf8 with the full interface settings, both to port 11090. The 0xf8 frame is sent
     * only when something besides a separately sent name changed. On success the device is re-read
     * from its new address. It returns false for a malformed MAC or a failed 0xf8 request; any
     * exception shows an error window and also returns false.
     */
    public Boolean setNetworkConfig(String name, String ip, String netmask, String gateway, String port, String mac, boolean useDhcp, boolean useWlan) {
        boolean longDeviceName = false;
        boolean interfaceUpdate = false;
        boolean deviceNameUpdate = false;
        try {
            int i = 0;
            // getByName accepts literal addresses; any text it cannot resolve throws, and the
            // handler at the end turns that into an error window and false.
            InetAddress newIP = InetAddress.getByName(ip);
            InetAddress newNetmask = InetAddress.getByName(netmask);
            InetAddress newGateway = InetAddress.getByName(gateway);

            // A negative or non-numeric port throws here, with the same result. Values that don't
            // fit in 16 bits are not rejected; only their low 16 bits are sent.
            int newPort = Integer.parseUnsignedInt(port);

            /* Convert mac address string to byte array */
            byte[] newMac = new byte[6];
            // The MAC must have exactly six colon-separated hex tokens, each at most FF. A wrong
            // count or a larger value returns false without an error window, while a token that is
            // not hex throws.
            StringTokenizer tok = new StringTokenizer(mac, ":");
            if (tok.countTokens() != 6) {
                return false;
            }
            while (tok.hasMoreTokens()) {
                int m = Integer.parseUnsignedInt(tok.nextToken(), HEX);
                if (m < 0x100) {
                    newMac[i++] = (byte) m;
                } else {
                    return false;
                }
            }
            // The IP, netmask, gateway, the DHCP and WLAN choices and a new name not sent on its
            // own decide whether the interface frame is sent. The MAC and port travel along inside it.
            interfaceUpdate = !ipAddress.equals(newIP) ||
                    !this.netmask.equals(newNetmask) ||
                    !this.gateway.equals(newGateway) ||
                    usedhcp != useDhcp ||
                    usewlan != useWlan;

            /* Send new device name */
            if (deviceName != null) {
                // The comparisons just above need netmask and gateway to have been read by
                // recvNetConfig. While they are null the resulting exception ends in the error
                // window.
                deviceNameUpdate = !deviceName.equals(name);

                // For this one product id a changed name goes out in its own 0xf7 frame and is
                // left out of the 0xf8 frame below.
                if (getId() == ProductName.LODI_DMX_INTERFACE.getValue() && deviceNameUpdate) {
                    longDeviceName = true;
                    // Frame layout: 0x55, 0xAA, the name length, then one byte per character (the
                    // low 8 bits). The name "abc" gives 55 AA 03 61 62 63.
                    byte[] data = new byte[3 + name.length()];

                    i = 0;
                    data[i++] = 0x55;
                    data[i++] = (byte) 0xAA;
                    data[i++] = (byte) (name.length() & 0xff);

                    for (int idx = 0; idx < name.length(); idx++) {
                        data[i++] = (byte) (name.charAt(idx) & 0xff);
                    }

                    if (sendPacket((byte) 0xf7, data, 11090) != null) {
                        deviceName = name;
                        nameProperty().set(name);
                        updateDisplayName();
                    } else {
                        setStyle("-fx-background-color:red;");
                    }
                }
            }

            // && binds before ||. A name change that already went out on its own therefore does
            // not cause a 0xf8 frame unless the interface settings changed too.
            if (interfaceUpdate || deviceNameUpdate && !longDeviceName) {
                // Header 2, IP 4, netmask 4, gateway 4, MAC 6, port 2 and flags 1 make 23 bytes,
                // plus the length byte and the name: "abc" gives 27 bytes. On the separate-name
                // path the array is 24 bytes and its last byte stays 0.
                byte[] data = new byte[24 + name.length()];
                if (longDeviceName) {
                    data = new byte[24];
                }

                i = 0;
                data[i++] = 0x55;
                data[i++] = (byte) 0xAA;
                data[i++] = newIP.getAddress()[0];
                data[i++] = newIP.getAddress()[1];
                data[i++] = newIP.getAddress()[2];
                data[i++] = newIP.getAddress()[3];

                data[i++] = newNetmask.getAddress()[0];
                data[i++] = newNetmask.getAddress()[1];
                data[i++] = newNetmask.getAddress()[2];
                data[i++] = newNetmask.getAddress()[3];

                data[i++] = newGateway.getAddress()[0];
                data[i++] = newGateway.getAddress()[1];
                data[i++] = newGateway.getAddress()[2];
                data[i++] = newGateway.getAddress()[3];

                data[i++] = newMac[0];
                data[i++] = newMac[1];
                data[i++] = newMac[2];
                data[i++] = newMac[3];
                data[i++] = newMac[4];
                data[i++] = newMac[5];

                // The port is sent high byte first: 11090 becomes 0x2B, 0x52.
                data[i++] = (byte) (newPort >>> 8);
                data[i++] = (byte) (newPort & 0xff);

                // Example: DHCP on and WLAN off on a device that supports both gives the flag byte
                // 0x11. A feature the device lacks adds nothing.
                int useFlag = 0;
                if (withDHCP()) {
                    useFlag = ((byte) (useDhcp ? 1 : 0));
                }
                if (withWLAN()) {
                    if (!useWlan) {
                        useFlag += 0x10;
                    }
                }
                data[i++] = (byte) useFlag;

                /* Append device name unless it was already sent separately */
                if (!longDeviceName) {
                    data[i++] = (byte) (name.length() & 0xff);
                    for (int idx = 0; idx < name.length(); idx++) {
                        data[i++] = (byte) (name.charAt(idx) & 0xff);
                    }
                }

                if (sendPacket((byte) 0xf8, data, 11090) != null) {
                    this.ipAddress = newIP;
                    this.netmask = newNetmask;
                    this.gateway = newGateway;
                    // recvAllInitData reads the configuration again from the new address. usedhcp
                    // and usewlan are assigned after it, so the requested values replace whatever
                    // was read back.
                    recvAllInitData();
                    usedhcp = useDhcp;
                    usewlan = useWlan;

                    nameProperty().set(name);
                    if (!longDeviceName) {
                        deviceName = name;
                        updateDisplayName();
                    }

                    setStyle(null);
                    return true;
                }
                setStyle("-fx-background-color:red;");
                return false;
            }
            // No 0xf8 frame was needed.
            setStyle(null);
            return true;
        } catch (Exception ex) {
            // Covers every exception above, including failed address parsing and number parsing.
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), ex);
        }
        return false;
    }

    /**
     * Sends the file unchanged in 1400-byte blocks with command 0xfa, then sends 0xfb twice and
     * waits about ten seconds before reading the device again. It returns false as soon as a block
     * gets no answer or the file can't be read, clearing the update flag on those paths as well.
     */
    public boolean downloadBinFirmware(File file) {
        final int bufferSize = 1400;

        updateStatus.set(true);

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[bufferSize];
            int bytesRead = -1;
            int addr = 0;
            int page = 0;

            log.info("Download firmware ({}), len is ({})", file.getAbsolutePath(), file.length());

            // read may return fewer than 1400 bytes, normally only for the last block.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // A new zero-filled array is made for each block, so a short last block is padded
                // with zeros up to the full 1404 bytes.
                byte[] data = new byte[4 + bufferSize];

                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                // page info
                data[2] = (byte) (page >> 8);
                // Block number, high byte first: block 300 is sent as 0x01, 0x2C.
                data[3] = (byte) (page & 0xff);

                System.arraycopy(buffer, 0, data, 4, bytesRead);

                statusBar.setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), addr));
                // Example: with a 7000-byte file the third block starts at address 2800, giving
                // progress 90 * 2800 / 7000 = 36.
                statusBar.setProgress(90 * addr / (int) file.length());

                if (sendPacket((byte) 0xfa, data, 11090) == null) {
                    statusBar.setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
                    statusBar.setProgress(100);
                    updateStatus.set(false);
                    return false;
                }
                // Advances by the full block size even when the last read was shorter.
                addr += bufferSize;
                page++;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            statusBar.setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
            statusBar.setProgress(100);
            updateStatus.set(false);
            return false;
        }
        statusBar.setProgress(90);
        statusBar.setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));

        // The finishing frame is 55 AA 00 00; the result of the first send is not checked.
        byte[] data = new byte[4];
        data[0] = 0x55;
        data[1] = (byte) 0xAA;

        sendPacket((byte) 0xfb, data, 11090);

        // Reopen the socket if the second request gets no answer.
        if ((sendPacket((byte) 0xfb, data, 11090) == null)) {
            // The socket is replaced when the repeated request gets no answer, so later requests
            // on this device use a new socket.
            serverSocket.close();
            openSocket(ipAddress);
        }

        statusBar.setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));

        int i;
        try {
            // Five pauses of 2 s, with progress set to 50, 60, 70, 80 and 90, before the device is
            // queried again.
            for (i = 0; i < 5; i++) {
                statusBar.setProgress(50 + i * 10);
                statusBar.setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));

                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        recvAllInitData();

        statusBar.setProgress(100);

        updateStatus.set(false);
        return true;
    }

    /**
     * Builds a full image of getEndAddr() bytes from an Intel HEX file and sends it in 256-byte
     * blocks with command 0xfa. It then sends a CRC-16 of the whole image with 0xfb, waits about
     * ten seconds, and re-reads the device. It returns false if the first image byte is still 0xff
     * after parsing or if any request gets no answer.
     */
    public boolean downloadFirmware(File file) {
        // Filled with 0xff, so every address the hex file does not cover stays 0xff in the blocks
        // and in the CRC.
        byte[] arr = new byte[getEndAddr()];
        int size = 0;

        updateStatus.set(true);

        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) 0xff;
        }
        // For these three product ids the file is not parsed, and the image stays all 0xff.
        if ((getId() != ProductName.LODI_S88_COMMLX.getValue()) &&
                (getId() != ProductName.LODI_CV_PROGRAMMER.getValue()) &&
                (getId() != ProductName.LODI_CON.getValue())) {
            try {
                size = parseHexfile(file.getAbsolutePath(), arr);
            } catch (Exception e) {
                e.printStackTrace();
                updateStatus.set(false);
                return false;
            }
        }

            /* Error, hex file not parsed correct */
        if (arr[0] == (byte) 0xff) {
            // A first byte still equal to 0xff is treated as a failed parse.
            updateStatus.set(false);
            return false;
        } else {
            // The whole image is sent, not just the part up to the highest parsed address.
            size = arr.length;
        }

        // arr.length must be a multiple of 256, or the last copy runs past the end. The header
        // holds offset bits 8 to 15 and then 0 to 7: offset 0x1200 is sent as 0x12, 0x00.
        for (int offset = 0; offset < size; offset += 256) {
            byte[] data = new byte[4 + 256];
            data[0] = 0x55;
            data[1] = (byte) 0xAA;
            data[2] = (byte) (offset >> 8);
            data[3] = (byte) (offset & 0xff);
            System.arraycopy(arr, offset + 0, data, 4, 256);
            statusBar.setStatus(String.format(ResourceBundleUtil.getString("SendingBlockStatus"), offset));
            // Example: at offset 0x4000 in a 0x8000-byte image, progress is 50 * 16384 / 32768 =
            // 25.
            statusBar.setProgress((int) (50 * offset / arr.length));

            if (sendPacket((byte) 0xfa, data, 11090) == null) {
                statusBar.setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
                statusBar.setProgress(100);
                updateStatus.set(false);
                return false;
            }
        }
        statusBar.setProgress(50);

        /* Calculate CRC16 */
        int crc = 0;
        // Table-driven CRC-16, most significant bit first, with polynomial 0x1021 and start value
        // 0, over every byte of the image including the 0xff fill.
        for (int i = 0; i < arr.length; i++) {
            // Bits above 16 may build up in the int, but only bits 8 to 15 select the table entry
            // and only the low 16 bits are sent, so they have no effect.
            crc = ((crc << 8) ^ (int) crcTable[((crc >>> 8) ^ arr[i]) & 0xff]);
        }
        /* Send CRC value to program image */
        byte[] data = new byte[4];
        // Frame layout: 55 AA, then the CRC high byte and low byte.
        data[0] = 0x55;
        data[1] = (byte) 0xAA;
        data[2] = (byte) (crc >>> 8);
        data[3] = (byte) (crc & 0xff);

        if (sendPacket((byte) 0xfb, data, 11090) == null) {
            statusBar.setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
            statusBar.setProgress(100);
            updateStatus.set(false);
            return false;
        }
        statusBar.setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));

        int i;
        try {
            // Same 10-second wait with stepped progress as in downloadBinFirmware.
            for (i = 0; i < 5; i++) {
                statusBar.setProgress(50 + i * 10);
                statusBar.setStatus(ResourceBundleUtil.getString("DownloadFinishedStatus"));

                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recvAllInitData();

        statusBar.setProgress(100);

        updateStatus.set(false);
        return true;
    }

    /**
     * Fills crcTable with the CRC of each byte value shifted into the top of 16 bits. Example: b =
     * 1 starts as 0x0100 and reaches 0x8000 after seven shifts; the eighth shift carries the top
     * bit out and XORs in the polynomial, so crcTable[1] is 0x1021.
     */
    private void initCRC() {
        int i;
        short b = 0;
        do {
            short r = (short) (b << 8);
            for (i = 8; i != 0; --i) {
                if ((r & (short) 0x8000) != 0) {
                    r = (short) ((r << 1) ^ POLYNOMIAL);
                } else {
                    r <<= 1;
                }
            }
            crcTable[b] = r;
        } while (++b <= 255);
    }

    /**
     * Decodes one Intel HEX line: start character, byte count, 16-bit address, type, data and
     * checksum. It throws for a missing ':', a sum of all bytes that is nonzero modulo 256, a byte
     * count that disagrees with the line length, or an unknown type.
     */
    private RecordModel parseRecord(String line) throws CustomException {
        byte[] record;
        int i;

        RecordModel result = new RecordModel();

        if (!line.startsWith(":")) {
            throw new CustomException("Invalid Intel HEX record (" + recordIdx + ")");
        }
        int lineLength = line.length();

        // Each byte takes two characters after the ':'. The 11-character line ":00000001FF" gives
        // 5 bytes, and the trailing odd character is ignored.
        record = new byte[lineLength / 2];

        // convert command line to binary
        int sum = 0x00;
        for (i = 0; i < record.length; i++) {
            String num = line.substring(2 * i + 1, 2 * i + 3);

            record[i] = (byte) Integer.parseInt(num, 16);
            sum += ((int) record[i]) & 0xff;
        }
        // Every byte, including the checksum itself, must add up to 0 modulo 256: for
        // ":00000001FF", 0x01 + 0xFF = 0x100.
        sum = sum & 0xff;
        if (sum != 0) {
            throw new CustomException("Invalid checksum (" + recordIdx + ")");
        }
        result.length = ((int) record[0]) & 0xff;
        // Byte count, two address bytes, type and checksum add 5 bytes to the data.
        if (result.length + 5 != record.length) {
            throw new CustomException("Invalid record length (" + recordIdx + ")");
        }
        result.data = new byte[result.length];
        System.arraycopy(record, 4, result.data, 0, result.length);

        result.address = ((((int) record[1]) & 0xff) << 8) + (((int) record[2]) & 0xff);
        // RecordType maps the type byte; anything it reports as UNKNOWN ends the record with an
        // exception.
        result.type = RecordType.fromInt(((int) record[3]) & 0xff);
        if (result.type == RecordType.UNKNOWN) {
            throw new CustomException("Unsupported record type " + (((int) record[3]) & 0xff) + " (" + recordIdx + ")");
        }
        return result;
    }

    /**
     * Fills buffer from the hex file, see parseLines.
     */
    public int parseHexfile(String filename, byte[] buffer) {
        // Files.lines decodes as UTF-8. Any type 6 record goes into a scratch 16-byte array that
        // is then discarded. A file that can't be opened gives length 0.
        try (Stream<String> ioStream = Files.lines(Paths.get(filename));) {
            log.info("File is ({}) ...", filename);
            return parseLines(ioStream, filename, buffer, new byte[16]);
        } catch (IOException e) {
            log.warn("Unable to parse file ({}). Exception is ({}).", filename, e.getMessage());
            return 0;
        }
    }

    /**
     * Reads a .hex or .lsd firmware file as parseHexfile does and closes it. In an .lsd file the
     * type 6 record that encode writes first holds the 16-byte info block.
     */
    public int parse(InputStream in, byte[] image, byte[] info) throws IOException {
        // Closing the reader also closes the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return parseLines(reader.lines(), "stream", image, info);
        }
    }

    /**
     * Fills buffer from the hex records and returns the image length, the end of the highest data
     * record; a type 6 record goes to info. The first bad record ends parsing; the error is logged
     * and the length so far is returned. recordIdx is a field and is not reset between files.
     */
    private int parseLines(Stream<String> ioStream, String filename, byte[] buffer, byte[] info) {
        Iterator<String> it;
        String line;
        int page = 0;
        int addr = 0;
        int len = 0;

        try {

            it = ioStream.iterator();

            while (it.hasNext()) {
                line = (String) it.next();

                RecordModel result = parseRecord(line);

                // Only data records (0), upper-address records (4) and info records (6) change
                // anything. An end-of-file record does not stop reading, so lines after it are
                // still parsed.
                switch (result.type.toInt()) {
                    case 0:
                        // Only the low byte of the upper address is used. Example: after a type 4
                        // record with data 00 01, a data record at 0x2000 is stored at 0x12000.
                        addr = (page & (0xff)) << 16 | result.address;

                        log.debug(String.format("(%04d)-%02d 0x%08X 0x%08X 0x%08X %s", recordIdx, result.type.toInt(), page, addr, result.address, line));
                        // Data outside the buffer throws, and parsing stops with the length
                        // reached so far.
                        System.arraycopy(result.data, 0, buffer, addr, result.length);
                        len = Math.max(len, addr + result.length);
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        page = result.data[0] << 8 | result.data[1];
                        log.debug(String.format("(%04d)-%02d New page", recordIdx, result.type.toInt(), page));
                        break;
                    case 5:
                        break;
                    case 6:
                        // info must be at least as long as the record's data, or the copy throws
                        // and parsing stops.
                        System.arraycopy(result.data, 0, info, 0, result.length);
                        break;
                    default:
                        break;
                }
                recordIdx++;
            }
        } catch (Exception e) {
            log.warn("Unable to parse file ({}). Exception is ({}).", filename, e.getMessage());
        }
        return len;
    }

    /**
     * Writes one type 6 record with the device info at address 0, then the image as type 0 records
     * of up to 16 bytes each, then the end-of-file record ":00000001FF". Each line ends with '\n'.
     * It returns true in every case; a write error is only printed.
     */
    public boolean encode(FileOutputStream fstream, byte[] data, byte[] deviceinfo) {
        int x;
        int pos;
        int len;
        int sum;
        try {
            fstream.write(':');     // Start character
            writeInt(fstream, 2, deviceinfo.length);
            writeInt(fstream, 4, 0);    // Address (0000-FFFF)
            writeInt(fstream, 2, 6);   // Record type (00-05)

            // The type byte 6 is added to the checksum sum; the address 0 contributes nothing.
            sum = deviceinfo.length + 6;
            for (x = 0; x < deviceinfo.length; x++) {
                writeInt(fstream, 2, ((deviceinfo[x] & 0xff)));
                sum += deviceinfo[x] & 0xff;
            }
            writeInt(fstream, 2, -sum & 0xff);  // Checksum
            fstream.write('\n');

            pos = 0;
            while (pos < data.length) {
                fstream.write(':');         // Start character
                len = Math.min(data.length - pos, 16);
                writeInt(fstream, 2, len);  // Data length
                writeInt(fstream, 4, pos);  // Address (0000-FFFF)
                writeInt(fstream, 2, 0);   // Record type (00-05)

                // The type byte is 0 here, so the sum starts with the byte count and the two
                // address bytes.
                sum = len + (pos >> 8) + (pos & 0xff);
                for (x = 0; x < 16 && pos < data.length; x++) {
                    sum += data[pos] & 0xff;
                    writeInt(fstream, 2, (data[pos++] & 0xff));
                }
                // Two's complement of the low byte: a 2-byte record at 0x0010 with data 01 02 has
                // sum 0x15, so the checksum is 0xEB.
                writeInt(fstream, 2, -sum & 0xff);  // Checksum
                fstream.write('\n');
            }
            // EOF
            fstream.write(':');     // Start character
            // The end-of-file record: byte count 0, address 0, type 1, checksum 0xFF.
            writeInt(fstream, 2, 0);
            writeInt(fstream, 4, 0);
            writeInt(fstream, 2, 1);
            writeInt(fstream, 2, 0xff);
            fstream.write('\n');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Helper functions
     */
    private int lookup(int x) throws IOException {
        // Turns an ASCII hex digit into its value: '7' gives 7, 'C' gives 12 and 'c' gives 12. No
        // other character is checked.
        if (x < 0x41) {
            return (x - 0x30);
        } else if (x < 0x61) {
            return (x - 0x41 + 0x0a);
        } else {
            return (x - 0x61 + 0x0a);
        }
    }

    /**
     * Writes the value as uppercase hex, zero-padded to len digits: len 4 and value 0x1A give
     * "001A". A larger value simply gets more digits.
     */
    private boolean writeInt(OutputStream w, int len, int value) throws IOException {
        w.write(String.format("%0" + len + "X", value).getBytes());
        return (true);
    }
}
