/*
 * Stand-in for hardware: simulated devices (and the update server) on a private network, so that
 * the program can be run and tested without real devices. It is a test aid and not part of the
 * program. Start it through stubs/standin.sh, which makes the network namespace.
 */
package standin;

import static standin.Device.b;
import static standin.Device.cat;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

/**
 * Device stand-in: every simulated device has its own address and binds UDP 11090 and 11092 and
 * TCP 11092 there (two-byte length framing); a wildcard socket on UDP 11090 takes the discovery
 * broadcast. LoDi-Con and WS28 devices run an FTP server on port 21 of their address, the DMX
 * interface receives Art-Net on UDP 6454. Subscribed event receivers get one event every 2 s.
 * <p>
 * Usage: {@code StandIn NET UPDATE_DIR [WORK_DIR]}, e.g. {@code StandIn 10.211.0 stubs/update-server /tmp/x}:
 * devices at NET.3, .9, .10, .11, .12, .13, .19, .88 (see Devices); update server on
 * 127.0.0.1:18080 serving UPDATE_DIR; FTP folders under WORK_DIR (default: a temporary folder).
 * Prints "STANDIN READY" once everything listens. The system property standin.log=DEBUG logs every request.
 */
public final class StandIn {
    private static final Logger log = LoggerFactory.getLogger(StandIn.class);
    /** Each device's UDP 11090 socket, which answers the discovery. */
    private static final Map<Device, DatagramSocket> sockets = new ConcurrentHashMap<>();

    private StandIn() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        logLevels();
        File work = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("standin").toFile();
        List<Device> devices = Devices.create(args[0], work);
        for (Device d : devices) start(d);
        discovery(devices);
        events(devices);
        if (args.length > 1) UpdateServer.start(Path.of(args[1]).toAbsolutePath().normalize(), new InetSocketAddress("127.0.0.1", 18080));
        log.info("STANDIN READY");
    }

    /** Binds the device's sockets (and servers) at its address. */
    private static void start(Device d) throws Exception {
        DatagramSocket s = bind(d, 11090);
        sockets.put(d, s);
        udp(d, s);
        udp(d, bind(d, 11092));
        tcp(d);
        if (d.home != null) ftp(d);
        if (d.type == 11) artNet(d);
        log.info("{} at {} (type {})", d.name, d.ip.getHostAddress(), d.type);
    }

    /**
     * Moves a device to the address its network config (0xF8) gives: adds the address to the
     * interface unless it is there, binds there and closes the old sockets once the reply to the
     * 0xF8 has left. A moved device answers the discovery.
     */
    static void move(Device d, InetAddress to, byte[] mask) throws Exception {
        if (NetworkInterface.getByInetAddress(to) == null) {
            byte[] bc = to.getAddress();
            for (int i = 0; i < 4; i++) bc[i] |= ~mask[i];
            String at = to.getHostAddress() + "/" + Integer.bitCount(ByteBuffer.wrap(mask).getInt());
            Process ip = new ProcessBuilder("ip", "addr", "add", at, "broadcast", InetAddress.getByAddress(bc).getHostAddress(),
                    "dev", NetworkInterface.getByInetAddress(d.ip).getName()).inheritIO().start();
            if (ip.waitFor() != 0) throw new IOException("ip addr add " + at + " failed");
        }
        List<Closeable> old = List.copyOf(d.closeables);
        d.closeables.clear();
        d.ip = to;
        d.discoverable = true;
        start(d);
        thread(d.name + "-move", () -> {
            Thread.sleep(1000);
            for (Closeable c : old) c.close();
        });
    }

    private static void logLevels() {
        try {
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            ctx.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
            ctx.getLogger("org.apache").setLevel(Level.WARN);
            ctx.getLogger("standin").setLevel(Level.toLevel(System.getProperty("standin.log"), Level.INFO));
        } catch (ClassCastException e) {
            // another slf4j binding: keep its settings
        }
    }

    interface Body {
        void run() throws Exception;
    }

    private static void thread(String name, Body body) {
        new Thread(() -> {
            try {
                body.run();
            } catch (SocketException e) {
                log.debug("{} ended: {}", name, e.toString());
            } catch (Exception e) {
                log.warn("{} ended: {}", name, e.toString());
            }
        }, name).start();
    }

    private static DatagramSocket bind(InetAddress ip, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(ip, port));
        return s;
    }

    /** A socket of the device at its address, closed when it moves. */
    private static DatagramSocket bind(Device d, int port) throws IOException {
        DatagramSocket s = bind(d.ip, port);
        d.closeables.add(s);
        return s;
    }

    private static Device.Sink udpSink(DatagramSocket s, SocketAddress to) {
        return new Device.Sink("udp:" + to) {
            @Override
            void send(byte[] frame) throws IOException {
                s.send(new DatagramPacket(frame, frame.length, to));
            }
        };
    }

    private static void request(Device d, byte[] f, Device.Sink from) {
        // the LoDi-Con logbook request 20 D3 has no counter byte
        if (f.length == 2) f = cat(f, b(0));
        if (f.length < 3 || f[0] != 0x20) return;
        byte[] r = d.answer(f, from);
        log.debug("{} {}: {} -> {}", d.name, from.id, Device.hex(f), r == null ? "-" : Device.hex(r));
        try {
            if (r != null) from.send(r);
        } catch (IOException e) {
            log.warn("{}: reply to {} failed: {}", d.name, from.id, e.toString());
        }
    }

    private static void udp(Device d, DatagramSocket s) {
        thread(d.name + "-udp" + s.getLocalPort(), () -> {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                s.receive(in);
                request(d, Arrays.copyOf(buf, in.getLength()), udpSink(s, in.getSocketAddress()));
            }
        });
    }

    /** Discovery 20 0F n is answered by every device from its own socket; other broadcasts go to the .88 device. */
    private static void discovery(List<Device> devices) throws IOException {
        DatagramSocket w = bind((InetAddress) null, 11090);
        Device setIp = devices.stream().filter(d -> !d.discoverable).findFirst().orElseThrow();
        thread("discovery", () -> {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                w.receive(in);
                byte[] f = Arrays.copyOf(buf, in.getLength());
                if (f.length < 3 || f[0] != 0x20) continue;
                if (f[1] != 0x0F) {
                    request(setIp, f, udpSink(sockets.get(setIp), in.getSocketAddress()));
                    continue;
                }
                log.info("discovery {} from {}", f[2], in.getSocketAddress());
                for (Device d : devices) {
                    if (!d.discoverable) continue;
                    byte[] r = cat(b(0x21, 0x0F, f[2]), d.get(b(0x0F)));
                    sockets.get(d).send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                }
            }
        });
    }

    private static void tcp(Device d) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(d.ip, 11092));
        d.closeables.add(ss);
        thread(d.name + "-tcp", () -> {
            while (true) {
                Socket c = ss.accept();
                thread(d.name + "-tcp-" + c.getPort(), () -> connection(d, c));
            }
        });
    }

    /**
     * One TCP connection: frames LEN_HI LEN_LO frame. Each reply is one write and one segment (no
     * Nagle), as the program reads a frame with a single read.
     */
    private static void connection(Device d, Socket c) throws IOException {
        c.setTcpNoDelay(true);
        OutputStream out = c.getOutputStream();
        Device.Sink sink = new Device.Sink("tcp:" + c.getRemoteSocketAddress()) {
            @Override
            synchronized void send(byte[] frame) throws IOException {
                out.write(cat(b(frame.length >> 8, frame.length), frame));
                out.flush();
            }

            @Override
            synchronized void raw(byte[] data) throws IOException {
                out.write(data);
                out.flush();
            }
        };
        try (c; DataInputStream in = new DataInputStream(c.getInputStream())) {
            while (true) {
                byte[] f = new byte[in.readUnsignedShort()];
                in.readFully(f);
                request(d, f, sink);
            }
        } catch (EOFException | SocketException e) {
            // closed by the program
        } finally {
            d.subscribers.remove(sink);
        }
    }

    /** Every 2 s each device with a ticker sends its next event to its subscribers. */
    private static void events(List<Device> devices) {
        thread("events", () -> {
            while (true) {
                Thread.sleep(2000);
                for (Device d : devices) {
                    if (d.ticker == null || d.subscribers.isEmpty()) continue;
                    byte[] e = d.ticker.get();
                    for (Device.Sink s : d.subscribers) {
                        try {
                            s.send(e);
                        } catch (IOException x) {
                            d.subscribers.remove(s);
                        }
                    }
                }
            }
        });
    }

    /** FTP server on port 21 of the device, user and password as the program uses them. */
    private static void ftp(Device d) throws Exception {
        String ip = d.ip.getHostAddress();
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(ip);
        data.setPassiveExternalAddress(ip);
        data.setPassivePorts("21100-21199");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(ip);
        listener.setPort(21);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        BaseUser user = new BaseUser();
        user.setName("lokstore");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(d.home.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
        // the explorer's login dialog offers the password "digital"
        factory.setPasswordEncryptor(new ClearTextPasswordEncryptor() {
            @Override
            public boolean matches(String given, String stored) {
                return super.matches(given, stored) || "digital".equals(given);
            }
        });
        UserManager users = factory.createUserManager();
        users.save(user);
        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        server.setUserManager(users);
        FtpServer ftp = server.createServer();
        ftp.start();
        d.closeables.add(ftp::stop);
    }

    /** Art-Net (ArtDMX, opcode 0x5000) on UDP 6454 of the DMX interface: kept per universe and logged. */
    private static void artNet(Device d) throws IOException {
        DatagramSocket s = bind(d, 6454);
        thread(d.name + "-artnet", () -> {
            byte[] buf = new byte[1500];
            long logged = 0;
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                s.receive(in);
                int n = in.getLength();
                if (n < 18 || !new String(buf, 0, 8, StandardCharsets.ISO_8859_1).equals("Art-Net\0") || buf[8] != 0 || buf[9] != 0x50) continue;
                int universe = (buf[14] & 0xFF) | (buf[15] & 0xFF) << 8;
                byte[] dmx = Arrays.copyOfRange(buf, 18, Math.min(n, 18 + ((buf[16] & 0xFF) << 8 | (buf[17] & 0xFF))));
                d.store.put("artnet" + universe, dmx);
                if (System.currentTimeMillis() - logged > 1000) {
                    logged = System.currentTimeMillis();
                    log.info("{}: Art-Net universe {}, {} channels, first: {}", d.name, universe, dmx.length, Device.hex(Arrays.copyOf(dmx, Math.min(8, dmx.length))));
                }
            }
        });
    }

    /**
     * LoDi-Con screenshot: 9-byte header (width, height at 5-8), then per line 7 + 2 * width bytes:
     * the program reads the line number at 5-6 and pixel x (RGB565) at 5 + 2x, so pixel 0 is the
     * line number and the last two bytes are unused. Lines are paced: the program reads each line
     * with one read.
     */
    static void screenshot(Device.Sink s) throws Exception {
        int w = 320;
        int h = 240;
        s.raw(b(0x21, 0xDF, 1, 0, 0, w >> 8, w, h >> 8, h));
        for (int y = 0; y < h; y++) {
            byte[] line = new byte[7 + 2 * w];
            for (int x = 0; x < w; x++) {
                int rgb = (x * 31 / w) << 11 | (y * 63 / h) << 5 | (31 - x * 31 / w);
                line[5 + 2 * x] = (byte) (rgb >> 8);
                line[6 + 2 * x] = (byte) rgb;
            }
            System.arraycopy(b(0x22, 0xDF, 0, 0, 0, y >> 8, y), 0, line, 0, 7);
            s.raw(line);
            Thread.sleep(10);
        }
    }

    static void sql(File db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            for (String q : statements) st.executeUpdate(q);
        }
    }

    /** lok.db of the LoDi-Con: the tables and columns the program's SQL uses, two centrals, three locos. */
    static void lokDb(File db, String net) throws Exception {
        db.delete();
        sql(db, "CREATE TABLE centrals(ID INTEGER PRIMARY KEY, NAME TEXT, SSID TEXT, IP TEXT, PORT INTEGER, PROTOCOL INTEGER, TACHOMETER INTEGER, ACTIVE INTEGER)",
                "CREATE TABLE loks(ID INTEGER PRIMARY KEY, CENTRAL_ID INTEGER, NAME TEXT, ADDRESS INTEGER, DECODER TEXT, TACHOMETER INTEGER, MAXIMUM REAL, PICTURE TEXT,"
                        + " LOKTYPE INTEGER, THROTTLE_MODE INTEGER, DRIVE_MODE INTEGER, FKEYS BLOB, SLAVES BLOB, CVS BLOB, UID INTEGER)",
                "CREATE TABLE wifi(SSID TEXT, PWD TEXT, IP TEXT, NETMASK TEXT, GATEWAY TEXT, DHCP INTEGER)",
                "CREATE TABLE switches(CENTRAL_ID INTEGER, NAME TEXT, ADDR INTEGER, TYPE INTEGER, SWITCH_TIME INTEGER, CONFIG BLOB)");
        byte[] fkeys = b(0, 1, 1, 2, 2, 9);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            insert(c, "INSERT INTO centrals (name, ssid, ip, port, protocol, tachometer, active) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    row("LoDi-Rektor", "LoDi-Net", net + ".3", 11090, 1, 0, 1),
                    row("Yard", "LoDi-Net", net + ".3", 11090, 1, 1, 0));
            insert(c, "INSERT INTO loks (central_id, name, address, decoder, tachometer, maximum, picture, loktype, throttle_mode, drive_mode, fkeys, slaves, cvs, uid)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    row(1, "BR 01", 1, "DCC", 0, 120.0, "Upload/br01.png", 0, 0, 0, fkeys, new byte[0], new byte[0], 0),
                    row(1, "V 200", 3, "DCC", 0, 140.0, "", 1, 0, 0, fkeys, new byte[0], new byte[0], 0),
                    row(2, "Koef", 5, "mfx", 0, 30.0, "", 1, 0, 0, fkeys, new byte[0], new byte[0], 0x12345678));
            insert(c, "INSERT INTO wifi (ssid, pwd, ip, netmask, gateway, dhcp) VALUES (?, ?, ?, ?, ?, ?)",
                    row("LoDi-Net", "stand-in", net + ".19", "255.255.255.0", net + ".1", 0));
            insert(c, "INSERT INTO switches (central_id, name, addr, type, switch_time, config) VALUES (?, ?, ?, ?, ?, ?)",
                    row(1, "Turnout 1", 1, 0, 200, b(0)),
                    row(1, "Signal 2", 2, 1, 200, b(0)));
        }
    }

    private static Object[] row(Object... values) {
        return values;
    }

    private static void insert(Connection c, String q, Object[]... rows) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(q)) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) ps.setObject(i + 1, r[i]);
                ps.executeUpdate();
            }
        }
    }

    /** A small plain picture for the loco list. */
    static void png(File f) throws IOException {
        BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 96; x++) img.setRGB(x, y, y < 36 ? 0x3060A0 : 0x303030);
        ImageIO.write(img, "png", f);
    }
}
