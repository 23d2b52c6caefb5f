/*
 * Stand-in for hardware: one simulated device of the device stand-in (see StandIn). It is a test aid
 * and not part of the program.
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simulated device: a byte store answers reads (key = command and leading payload bytes, the
 * longest stored prefix wins), handlers serve the commands whose write and read layouts differ.
 * A command with neither gets a NACK (3F CMD CNT).
 */
class Device {
    private static final Logger log = LoggerFactory.getLogger(Device.class);

    /** Reply payloads: ACK is an empty reply, NONE sends nothing. */
    static final byte[] ACK = {};
    static final byte[] NONE = {};

    /** Builds the reply payload of one request; null means NACK. */
    interface Handler {
        byte[] handle(Device d, byte[] p, Sink from) throws Exception;
    }

    /** Where a request came from: a UDP address or a TCP connection. */
    abstract static class Sink {
        final String id;

        Sink(String id) {
            this.id = id;
        }

        /** Sends one frame (a datagram, or length-framed over TCP). */
        abstract void send(byte[] frame) throws IOException;

        /** Sends bytes without framing. */
        void raw(byte[] data) throws IOException {
            send(data);
        }
    }

    final String name;
    /** Address; a network config (0xF8) with another address moves the device there. */
    volatile InetAddress ip;
    final int type;
    /** Answers the discovery; the unconfigured device does once it has been given an address. */
    volatile boolean discoverable;
    /** Sockets and servers at the device's address. */
    final List<Closeable> closeables = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> store = new ConcurrentHashMap<>();
    final Map<Integer, Handler> handlers = new HashMap<>();
    /** Receivers of the periodic events (0x01 [01] subscribes, 0x01 [00] unsubscribes). */
    final List<Sink> subscribers = new CopyOnWriteArrayList<>();
    /** Next event frame for the subscribers, or null. */
    Supplier<byte[]> ticker;
    /** FTP folder, or null without FTP server. */
    File home;
    /** Flashed firmware (0xFA), binary when sent by downloadBinFirmware. */
    private Firmware flash;
    private boolean binary;
    private final Set<String> askedNetConfig = ConcurrentHashMap.newKeySet();

    /**
     * @param sub subtype (discovery byte 7); maj, min, pat firmware version
     */
    Device(String name, InetAddress ip, int type, int sub, boolean discoverable, int maj, int min, int pat) {
        this.name = name;
        this.ip = ip;
        this.type = type;
        this.discoverable = discoverable;
        byte[] a = ip.getAddress();
        // discovery and 0x0F: TYPE MAJOR MINOR PATCH SUBTYPE
        put(b(0x0F), b(type, maj, min, pat, sub));
        // 0xF9: ip, netmask, gateway, MAC, port 11090, flags, name
        put(b(0xF9), cat(a, b(255, 255, 255, 0, a[0], a[1], a[2], 1, 2, 0, 0, 0, type, a[3], 0x2B, 0x52, 0), str(name)));
        // the first 0xF9 of each requester is answered late: the program builds its device object
        // while the first exchanges already run (see the protocol notes on the start-up race)
        on(0xF9, (d, p, s) -> {
            if (askedNetConfig.add(s.id)) Thread.sleep(150);
            return d.get(b(0xF9));
        });
        // 0xF8 carries the 0xF9 layout after 55 AA (without a name after 0xF7: the name stays);
        // a new address moves the device
        on(0xF8, (d, p, s) -> {
            byte[] cfg = tail(p, 2);
            if (cfg.length > 21 && cfg[21] == 0) cfg = cat(Arrays.copyOf(cfg, 21), tail(d.get(b(0xF9)), 21));
            d.put(b(0xF9), cfg);
            InetAddress to = InetAddress.getByAddress(Arrays.copyOf(cfg, 4));
            log.info("{}: new network config, address {}, name {}", name, to.getHostAddress(), new String(tail(cfg, 22), "ISO-8859-1"));
            if (!to.equals(d.ip)) StandIn.move(d, to, Arrays.copyOfRange(cfg, 4, 8));
            return ACK;
        });
        on(0xF7, (d, p, s) -> {
            d.put(b(0xF9), cat(Arrays.copyOf(d.get(b(0xF9)), 21), tail(p, 2)));
            return ACK;
        });
        on(0x01, (d, p, s) -> {
            d.subscribers.removeIf(x -> x.id.equals(s.id));
            if (p.length > 0 && p[0] == 1) d.subscribers.add(s);
            return ACK;
        });
        on(0x0C, (d, p, s) -> NONE);
        // firmware: 0xFA [55 AA offHi offLo data[256]] fills the image [0, 0xE000) of
        // DeviceObject.downloadFirmware, which 0xFB [55 AA crcHi crcLo] checks; downloadBinFirmware
        // sends [55 AA pageHi pageLo data[1400]] and ends with 0xFB [55 AA 00 00], no CRC
        on(0xFA, (d, p, s) -> {
            int n = p.length - 4;
            int at = ((p[2] & 0xFF) << 8 | (p[3] & 0xFF)) * (n == 256 ? 1 : n);
            if (at == 0 || flash == null) {
                binary = n != 256;
                flash = new Firmware(0, binary ? 0x100000 : 0xE000);
            }
            flash.write(at, p, 4);
            return ACK;
        });
        on(0xFB, (d, p, s) -> {
            if (!binary) return Firmware.check(name, flash, p, 2);
            log.info("{}: binary firmware stored", name);
            return ACK;
        });
    }

    void on(int cmd, Handler h) {
        handlers.put(cmd, h);
    }

    /** Commands answered with an empty ACK. */
    void ack(int... cmds) {
        for (int c : cmds) put(b(c), ACK);
    }

    void put(byte[] key, byte[] value) {
        store.put(hex(key), value);
    }

    byte[] get(byte[] key) {
        return store.get(hex(key));
    }

    /** The stored reply whose key is the command and the longest leading part of the payload. */
    byte[] lookup(int cmd, byte[] p) {
        for (int n = p.length; n >= 0; n--) {
            byte[] v = store.get(hex(cat(b(cmd), Arrays.copyOf(p, n))));
            if (v != null) return v;
        }
        return null;
    }

    /** Answers one request frame 20 CMD CNT payload; returns the reply frame or null for none. */
    byte[] answer(byte[] f, Sink from) {
        int cmd = f[1] & 0xFF;
        byte[] p = tail(f, 3);
        byte[] r;
        try {
            Handler h = handlers.get(cmd);
            r = h != null ? h.handle(this, p, from) : lookup(cmd, p);
        } catch (Exception e) {
            log.warn("{}: request {} failed: {}", name, hex(f), e.toString());
            r = null;
        }
        if (r == NONE) return null;
        if (r == null) {
            log.info("{}: NACK {}", name, hex(f));
            return b(0x3F, cmd, f[2]);
        }
        return cat(b(0x21, cmd, f[2]), r);
    }

    // ---- byte helpers

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] x : parts) n += x.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] x : parts) {
            System.arraycopy(x, 0, r, n, x.length);
            n += x.length;
        }
        return r;
    }

    static byte[] tail(byte[] p, int from) {
        return from >= p.length ? new byte[0] : Arrays.copyOfRange(p, from, p.length);
    }

    /** Length byte and ISO-8859-1 characters. */
    static byte[] str(String s) {
        byte[] c = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return cat(b(c.length), c);
    }

    static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte x : v) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** Event frame 22 CMD 00 data. */
    static byte[] evt(int cmd, byte[] data) {
        return cat(b(0x22, cmd, 0), data);
    }
}
