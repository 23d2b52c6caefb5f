/*
 * Stand-in for hardware: the table of simulated devices of the device stand-in (see StandIn). It is a
 * test aid and not part of the program.
 */
package standin;

import static standin.Device.ACK;
import static standin.Device.NONE;
import static standin.Device.b;
import static standin.Device.cat;
import static standin.Device.evt;
import static standin.Device.str;
import static standin.Device.tail;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One device of each kind the program creates after a scan, plus the unconfigured device at host
 * .88 (a DMX interface) that "Set IP" talks to. Initial replies are stored bytes; handlers cover the commands whose
 * write layout differs from the read layout (protocol notes §6).
 */
final class Devices {

    private Devices() {
    }

    static List<Device> create(String net, File work) throws Exception {
        List<Device> l = new ArrayList<>();
        l.add(rektor(ip(net, 3)));
        l.add(shiftCommander(ip(net, 9)));
        l.add(s88(ip(net, 10)));
        l.add(dmx(ip(net, 11), "DMX", true));
        l.add(ws28(ip(net, 12), "WS28", 9, 12, new File(work, "12")));
        l.add(ws28(ip(net, 13), "FastLed", 12, 0, new File(work, "13")));
        l.add(lodiCon(ip(net, 19), net, new File(work, "19")));
        // unconfigured: silent at the discovery until "Set IP" gives it a name and address
        l.add(dmx(ip(net, 88), "NewDevice", false));
        return l;
    }

    private static InetAddress ip(String net, int host) throws Exception {
        return InetAddress.getByName(net + "." + host);
    }

    /** LoDi-Rektor with one module of each kind on its bus. */
    private static Device rektor(InetAddress ip) {
        Device d = new Device("Rektor", ip, 3, 0, true, 1, 2, 3);
        d.put(b(0x0E), b(1));
        // error behaviour, shortcut, CDE^2, DCC offset, default protocol DCC, protocols DCC|MM|mfx
        d.put(b(0x99), b(1, 0, 0, 0, 1, 7));
        // write: bytes 3 and 4 swapped against the read
        d.on(0x99, (x, p, s) -> {
            if (p.length == 0) return x.get(b(0x99));
            byte[] r = x.get(b(0x99)).clone();
            int[] from = {0, 1, 2, 4, 3, 5};
            for (int i = 0; i < r.length; i++) if (from[i] < p.length) r[i] = p[from[i]];
            x.put(b(0x99), r);
            return ACK;
        });
        // bus status, address i: 1 uCon booster, 2 Railspeed, 3 LoDi booster, 4 CDE, 5 Trainspeed,
        // 6 10A booster, 7 10A+ booster, 8 CV programmer (type 10), 10 a CDE in programming mode (0x80)
        d.put(b(0xA0), b(11, 0, 1, 2, 3, 4, 5, 6, 7, 10, 0, 0x84));
        String[] names = {"", "uCon-Booster", "Railspeed", "Booster", "CDE", "Trainspeed", "Booster-10A", "Booster-10A+", "CV-Prog"};
        for (int a = 1; a < names.length; a++) {
            d.put(b(0x8F, a), b(a, 1, a == 3 ? 0x45 : 5));
            d.put(b(0xA3, a), str(names[a]));
        }
        d.put(b(0x8F, 10), b(10, 1, 5));
        d.put(b(0xA3, 10), str("CDE"));
        // 0x93 booster config: addr, ticks, off time, start mode, railcom, max current
        d.put(b(0x93, 1), b(1, 10, 5, 1));
        d.put(b(0x93, 3), b(3, 10, 5, 1, 0, 20));
        d.put(b(0x93, 6), b(6, 10, 5, 1, 0, 100));
        d.put(b(0x93, 7), b(7, 10, 5, 1, 0, 100));
        d.put(b(0x93, 8), b(8, 10, 5, 1, 0, 20));
        d.put(b(0x98, 8), b(8, 1, 160));
        d.put(b(0x97, 8), b(8, 7, 0));
        // 0x9E railspeed / trainspeed: addr, scale in tenths big-endian (870 = 1:87), language, length, tolerance
        d.put(b(0x9E, 2), b(2, 3, 0x66, 0, 1, 1));
        d.put(b(0x9E, 5), b(5, 3, 0x66, 0, 1, 1));
        // 0x91 channel status per module, 0x92 volt/current/current/temperature per module
        d.put(b(0x91), b(6, 1, 1, 1, 3, 1, 1, 4, 1, 0, 6, 1, 0, 7, 1, 0, 8, 1, 0));
        d.put(b(0x92), b(5, 1, 146, 40, 40, 100, 3, 146, 40, 40, 100, 6, 146, 60, 0, 100, 7, 146, 30, 0, 100, 8, 146, 20, 0, 100));
        d.on(0x90, (x, p, s) -> {
            byte[] r = x.get(b(0x91)).clone();
            for (int i = 1; i + 2 < r.length; i += 3) {
                if (p[0] == (byte) 0xFF || p[0] == r[i]) {
                    r[i + 1] = p[1];
                    r[i + 2] = p[2];
                }
            }
            x.put(b(0x91), r);
            return ACK;
        });
        d.on(0x92, (x, p, s) -> {
            byte[] r = x.get(b(0x92));
            if (p.length == 0 || p[0] == (byte) 0xFF) return r;
            for (int i = 1; i + 4 < r.length; i += 5) if (r[i] == p[0]) return cat(b(1), Arrays.copyOfRange(r, i, i + 5));
            return b(0);
        });
        d.on(0x94, write(0x93, 2, 1, 2));
        d.on(0xA2, write(0xA3, 0, 1, 1));
        d.on(0x9B, write(0x9E, 0, 1, 0));
        d.on(0x98, readOrWrite(0x98));
        d.on(0x97, readOrWrite(0x97));
        d.ack(0x9C);
        // [AA 55 addr]: the module in programming mode takes the address and leaves programming mode
        d.on(0x95, (x, p, s) -> {
            byte[] r = x.get(b(0xA0)).clone();
            for (int i = 1; i < r.length; i++) {
                if ((r[i] & 0x80) != 0 && p[2] + 1 < r.length) {
                    r[p[2] + 1] = (byte) (r[i] & 0x7F);
                    if (i != p[2] + 1) r[i] = 0;
                }
            }
            x.put(b(0xA0), r);
            x.put(b(0x8F, p[2]), b(p[2], 1, 5));
            return ACK;
        });
        // track signal, speed, function, accessory and mfx loco ID are only acknowledged; not a
        // device command, for tests: 0x51 answers the last of them received (command, payload)
        for (int cmd : new int[] {0xCC, 0xCE, 0xCF, 0xC1, 0xC2, 0xC4}) {
            d.on(cmd, (x, p, s) -> {
                x.put(b(0x51), cat(b(cmd), p));
                return ACK;
            });
        }
        // temperature calibration [55 AA addr] answers the calibration value and is kept for 0x51 too
        d.on(0x8E, (x, p, s) -> {
            x.put(b(0x51), cat(b(0x8E), p));
            return b(82);
        });
        // not a device command, for tests: 0x52 [cmd, data...] is answered by the event cmd data (such
        // as a measurement 0x9D of a RAILspeed or Trainspeed) before the ACK
        d.on(0x52, (x, p, s) -> {
            s.send(evt(p[0] & 0xFF, tail(p, 1)));
            return ACK;
        });
        // module firmware (UConModulObject.downloadFirmware): 0xFE [55 AA addr] reboots the CV
        // programmer into its bootloader; 0xFC [55 AA addr 80 (offHi2) offHi offLo data[128]];
        // 0xFD [55 AA addr crcHi crcLo] checks the CRC over the flash range of the module's type
        Map<Integer, Firmware> flash = new ConcurrentHashMap<>();
        d.on(0xFC, (x, p, s) -> {
            int a = p[2] & 0xFF;
            int at = p.length == 7 + 128 ? (p[4] & 0xFF) << 16 | (p[5] & 0xFF) << 8 | (p[6] & 0xFF) : (p[4] & 0xFF) << 8 | (p[5] & 0xFF);
            int[] range = uconFlash(x.get(b(0xA0))[1 + a] & 0x0F);
            if (at == range[0] || !flash.containsKey(a)) flash.put(a, new Firmware(range[0], range[1]));
            flash.get(a).write(at, p, p.length - 128);
            return ACK;
        });
        d.on(0xFD, (x, p, s) -> Firmware.check(x.name + " module " + (p[2] & 0xFF), flash.get(p[2] & 0xFF), p, 3));
        d.ack(0xFE);
        cvs(d);
        return d;
    }

    /** Flash range [start, end) of a bus module type (its getStartAddr, getEndAddr). */
    private static int[] uconFlash(int type) {
        return switch (type) {
            case 3, 5, 6, 7 -> new int[] {0, 0x3800};
            case 10 -> new int[] {0x3000, 0x3F800};
            default -> new int[] {0, 0xFFFF};
        };
    }

    /**
     * CV reads and writes; a read is acknowledged and its value follows as event before the ACK. A
     * POM write is answered so too while the CV programmer's RailCom is on (0x93 [8] byte 4), as a
     * RailCom decoder reads the value just written back.
     */
    private static void cvs(Device d) {
        Map<String, Integer> cv = new ConcurrentHashMap<>();
        // POM loco (0xC5) and accessory (0xC6): read [01, aLo, aHi, 02|82, cvLo, cvHi, 00], write
        // [01, aLo, aHi, op, cvLo, cvHi, value] or [01, aLo, aHi, cvBits, cvLo, value]
        for (int cmd : new int[] {0xC5, 0xC6}) {
            d.on(cmd, (x, p, s) -> {
                int addr = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                if (p.length >= 7 && (p[3] & 0x7F) == 2) {
                    int n = (p[4] & 0xFF) | (p[5] & 0xFF) << 8;
                    s.send(evt(cmd, b(1, p[1], p[2], 2, p[4], p[5], cv.getOrDefault(cmd + ":" + addr + ":" + n, cvDefault(n, addr)))));
                } else if (p.length == 6) {
                    cv.put(cmd + ":" + addr + ":" + ((p[4] & 0xFF) | (p[3] & 0x30) << 4), p[5] & 0xFF);
                } else {
                    cv.put(cmd + ":" + addr + ":" + ((p[4] & 0xFF) | (p[5] & 0xFF) << 8), p[6] & 0xFF);
                    if (x.get(b(0x93, 8))[4] != 0) s.send(evt(cmd, b(1, p[1], p[2], 2, p[4], p[5], p[6])));
                }
                return ACK;
            });
        }
        // programming track: read [prog, 01, cvHi, cvLo], write [prog, 01, 80|cvHi, cvLo, value]
        d.on(0xC8, (x, p, s) -> {
            int n = (p[2] & 0x7F) << 8 | (p[3] & 0xFF);
            if (p.length > 4) cv.put("prog:" + n, p[4] & 0xFF);
            s.send(evt(0xC8, b(p[0], p[1], p[2], p[3], cv.getOrDefault("prog:" + n, cvDefault(n, 3)))));
            return ACK;
        });
        // mfx loco info: one mfx loco at address 5
        d.on(0xC9, (x, p, s) -> {
            s.send(evt(0xC9, b(3, 5, 0, 0x78, 0x56, 0x34, 0x12)));
            return ACK;
        });
    }

    /** Value of an unwritten CV (0-based index): address, version, manufacturer, configuration. */
    private static int cvDefault(int n, int addr) {
        return switch (n) {
            case 0 -> addr & 0x7F;
            case 6 -> 10;
            case 7 -> 13;
            case 28 -> 6;
            default -> 0;
        };
    }

    /** Shift-Commander: light operators on bus 1, switch operators and an SC-LED operator on bus 2. */
    private static Device shiftCommander(InetAddress ip) {
        Device d = new Device("Shift", ip, 9, 0, true, 1, 4, 0);
        // handlers: number, aspects, outputs, type (0 switch, 1 signal, 2 lamp); 18 a shunting
        // signal (Sh0, Sh1, dark); 254 is the SC-LED handler
        d.put(b(0x61), b(4, 1, 2, 2, 1, 2, 2, 2, 0, 18, 3, 2, 1, 254, 1, 8, 2));
        d.put(b(0x62, 1), str("Signal|rt|gn"));
        d.put(b(0x62, 2), str("Turnout|gn|ge"));
        d.put(b(0x62, 18), str("Sh|ws|ws"));
        d.put(b(0x62, 254), str("LED|ws|ws|ws|ws"));
        // bus config: bus 1 lights, bus 2 switches; switch config; switch init
        d.put(b(0x64), b(5, 0, 0));
        Nodes n = new Nodes(d, 4, 200, 5);
        n.globalDimm = 40; // the device's range is 0..64
        n.add(b(0, 0, 1, 0), "Signal A");
        n.add(b(0, 16, 2, 0), "Turnout 1");
        n.add(b(0, 132, 254, 0), "LED");
        d.on(0x65, (x, p, s) -> {
            x.put(b(0x64), b(p[2], p[3], p[5]));
            n.globalDelay = p[4] & 0xFF;
            return ACK;
        });
        // bus scan [n, found[n], stored[n]]: bus 1 16-SD-FL, 32-SD-FL150, 2-SD-FSM, WS28, 32-SD-FL50;
        // bus 2 4-WD-AC, 2-WD-FS, 4-WD-DC, 4-WD-ACP, SC-LED
        busScan(d, 1, b(0, 0x80, 0, 0, 0, 0x80, 0x82, 0x83, 4, 0, 0, 0x80));
        busScan(d, 2, b(0x90, 0xA0, 0xC0, 0xE0, 0x81));
        d.on(0x69, (x, p, s) -> {
            int end = p.length;
            while (end > 4 && (p[end - 1] & 0x80) == 0) end--;
            busScan(x, p[2], Arrays.copyOfRange(p, 4, end));
            return ACK;
        });
        for (int level = 1; level <= 2; level++)
            for (int i = 1; i <= 5; i++) d.put(b(0x73, level, i), str("Operator " + level + "." + i));
        d.on(0x72, write(0x73, 0, 2, 2));
        simulationTime(d);
        outputs(d);
        led(d);
        d.ack(0x79);
        return d;
    }

    private static void busScan(Device d, int bus, byte[] ops) {
        d.put(b(0x63, bus), cat(b(ops.length), ops, ops));
    }

    /** Simulation clock: 0x78 reads [tHi, tLo, speed, resume speed], 0x77 sets the time, 0x76 the speed. */
    private static void simulationTime(Device d) {
        d.put(b(0x78), b(0xA8, 0xC0, 1, 1));
        d.on(0x77, (x, p, s) -> {
            byte[] t = x.get(b(0x78)).clone();
            t[0] = p[0];
            t[1] = p[1];
            x.put(b(0x78), t);
            return ACK;
        });
        d.on(0x76, (x, p, s) -> {
            byte[] t = x.get(b(0x78)).clone();
            if (p[0] == 0 && t[2] != 0) t[3] = t[2];
            t[2] = p[0];
            x.put(b(0x78), t);
            return ACK;
        });
    }

    /** 0x60 [startHi, startLo, n]: n outputs, all off. */
    private static void outputs(Device d) {
        d.on(0x60, (x, p, s) -> cat(b(0, p[2]), new byte[p[2] & 0xFF]));
    }

    /** SC-LED operator requests 0x74 [node, sub-command, ...]; reads return what the writes stored. */
    private static void led(Device d) {
        d.on(0x74, (x, p, s) -> {
            int node = p[0] & 0xFF;
            switch (p[1] & 0xFF) {
                case 0xFF: return b(0xFF, 1, 2, 3);
                case 0xF2: return x.get(b(0x74, node, 0xF2)) != null ? x.get(b(0x74, node, 0xF2)) : b(0xF2, 0x2C, 1, 200, 10, 0xE8, 3, 100, 0, 0xB8, 0x0B, 150);
                case 0x87: x.put(b(0x74, node, 0xF2), cat(b(0xF2), tail(p, 3))); return ACK;
                case 0xF3: return x.get(b(0x74, node, 0xF3)) != null ? x.get(b(0x74, node, 0xF3)) : b(0xF3, 0, 0, 0, 0, 0, 0, 0);
                case 0x88: x.put(b(0x74, node, 0xF3), cat(b(0xF3), tail(p, 2))); return ACK;
                case 0xF0: return x.get(b(0x74, node, 0xF0, p[2])) != null ? x.get(b(0x74, node, 0xF0, p[2])) : b(0xF0, p[2], 0, 0, 0, 0, 0, 0, 0);
                case 0x83: x.put(b(0x74, node, 0xF0, p[2]), b(0xF0, p[2], p[8], p[9], p[3], p[4], p[5], p[6], p[7])); return ACK;
                case 0xF1: return x.get(b(0x74, node, 0xF1, p[2])) != null ? x.get(b(0x74, node, 0xF1, p[2])) : b(0xF1, p[2], 0, 0);
                case 0x84: x.put(b(0x74, node, 0xF1, p[2] & 0x0F), cat(b(0xF1), tail(p, 2))); return ACK;
                case 0x81: return ACK;
                default: return null;
            }
        });
    }

    /** S88-Commander with one module of each kind: generic 8, GBM 8, RM 16, CarIR 8, GBM 8P, generic 16, unprogrammed. */
    private static Device s88(InetAddress ip) {
        Device d = new Device("S88", ip, 10, 0, true, 1, 3, 0);
        d.put(b(0x0E), b(10));
        // read: bus1 count, bus2 count, speed, bus config, on1, on2, off1, off2, -, -, -, rain,
        // railcom speed, railcom QoS, railcom enable
        d.put(b(0x35), b(6, 0, 1, 0, 2, 2, 3, 3, 0, 0, 0, 0, 1, 1, 1));
        // write: counts, on1, on2, off1, off2, speed, bus config, 0, 0, rain, speed, QoS, enable
        d.on(0x37, (x, p, s) -> {
            byte[] r = x.get(b(0x35)).clone();
            int[] from = {0, 1, 6, 7, 2, 3, 4, 5, -1, -1, -1, 10, 11, 12, 13};
            for (int i = 0; i < r.length; i++) if (from[i] >= 0 && from[i] < p.length) r[i] = p[from[i]];
            x.put(b(0x35), r);
            return ACK;
        });
        // bus scan: types then addresses; a non-zero type is the address of a fixed module whose
        // type follows (1 GBM 8, 2 RM 16, 3 CarIR 8, 4 GBM 8P); two zero types make a generic 16;
        // the last entry is an unprogrammed module (address 255)
        d.put(b(0xA0, 1), b(12, 0, 11, 1, 12, 2, 13, 3, 14, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 255));
        int[] addrs = {1, 11, 12, 13, 14, 2};
        String[] names = {"Station", "GBM 8", "RM 16", "CarIR 8", "GBM 8P", "Yard"};
        Map<Integer, Integer> inputs = new ConcurrentHashMap<>();
        for (int i = 0; i < addrs.length; i++) {
            d.put(b(0xA3, addrs[i]), str(names[i]));
            inputs.put(addrs[i], 0);
            if (addrs[i] > 10) {
                d.put(b(0xAB, addrs[i]), b(addrs[i], 0x10, 1, 2, 0, 0x30 + addrs[i] - 10));
                d.put(b(0xAA, addrs[i]), b(8, 10, 20, 30, 40, 50, 60, 70, 80));
            }
        }
        d.put(b(0xAB), b(0, 0x10, 1, 3, 0));
        d.put(b(0xA7), b(1, 0, 0, 3));
        d.put(b(0xA8), cat(b(24), fill(8, 20), fill(8, 100), fill(8, 50)));
        d.put(b(0x9D, 14), b(14, 0));
        d.on(0xA2, write(0xA3, 0, 1, 1));
        d.on(0xA9, (x, p, s) -> {
            byte[] r = x.lookup(0xA8, b(p[0])).clone();
            for (int k = 0; k < 3; k++) r[1 + p[2] + 8 * k] = p[3 + k];
            x.put(b(0xA8, p[0]), r);
            return ACK;
        });
        d.on(0x9D, (x, p, s) -> {
            if (p[1] == (byte) 0xFF) return x.lookup(0x9D, p);
            x.put(b(0x9D, p[0]), p);
            return ACK;
        });
        // channel names: [addr, channel, len, chars] written, 16 entries [len, chars] read
        Map<String, String> channel = new ConcurrentHashMap<>();
        d.on(0xA4, (x, p, s) -> {
            channel.put(p[0] + ":" + p[1], new String(tail(p, 3), "ISO-8859-1"));
            return ACK;
        });
        d.on(0xA5, (x, p, s) -> {
            // no name written: empty reply, the program shows its default names
            if (channel.keySet().stream().noneMatch(k -> k.startsWith(p[0] + ":"))) return ACK;
            byte[] r = {};
            for (int c = 0; c < 16; c++) r = cat(r, str(channel.getOrDefault(p[0] + ":" + c, "")));
            return r;
        });
        // occupancy [n, (addr, hi, lo)*n]
        d.on(0x30, (x, p, s) -> {
            byte[] r = b(inputs.size());
            for (Map.Entry<Integer, Integer> e : inputs.entrySet()) r = cat(r, b(e.getKey(), e.getValue() >> 8, e.getValue()));
            return r;
        });
        // every tick one input of the GBM 8 changes: event 22 31 00 01 addr input status
        int[] tick = {0};
        d.ticker = () -> {
            int in = tick[0]++ % 8;
            int v = inputs.merge(11, 1 << in, (o, m) -> o ^ m);
            return evt(0x31, b(1, 11, in + 1, (v >> in) & 1));
        };
        // module firmware (S88ModulObject.downloadFirmware): 0xAC [addr] enters and leaves the
        // bootloader; 0xFC [55 AA addr 82 pos offHi offLo data[128]] the image, 0xFE the same for a
        // second image (".2"); 0xFD [55 AA addr crcHi crcLo] checks the second image over [0, end)
        // if one was sent, else the image over [start, end) (the CarIR8's flash starts at 0x3000)
        Map<Integer, Firmware> flash = new ConcurrentHashMap<>();
        for (int cmd : new int[] {0xFC, 0xFE}) {
            d.on(cmd, (x, p, s) -> {
                int a = p[2] & 0xFF;
                int key = cmd == 0xFE ? a + 256 : a;
                int start = cmd == 0xFC && a == 13 ? 0x3000 : 0;
                int at = (p[5] & 0xFF) << 8 | (p[6] & 0xFF);
                if (at == start || !flash.containsKey(key)) {
                    flash.put(key, new Firmware(start, start == 0 ? 0xFFFF : 0xF800));
                    if (cmd == 0xFC) flash.remove(a + 256);
                }
                flash.get(key).write(at, p, 7);
                return ACK;
            });
        }
        d.on(0xFD, (x, p, s) -> Firmware.check(x.name + " module " + (p[2] & 0xFF), flash.getOrDefault((p[2] & 0xFF) + 256, flash.get(p[2] & 0xFF)), p, 3));
        d.ack(0xA1, 0x9B, 0xA6, 0xAC);
        return d;
    }

    /** DMX interface; its Art-Net input is served by StandIn, its TCP event connection gets the signal strength. */
    private static Device dmx(InetAddress ip, String name, boolean discoverable) {
        Device d = new Device(name, ip, 11, 0, discoverable, 1, 0, 2);
        // node, Art-Net timeout, bus count - 1, init last
        d.put(b(0x32), b(1, 0, 10, 0, 3, 1));
        d.on(0x34, write(0x32, 0, 0, 2));
        // signal strength -60 for the subscribers of the TCP events
        d.ticker = () -> evt(0x3F, b(0, 0xFF, 0xC4));
        // not a device command, for tests: 0x50 [universe] answers the channels last received by Art-Net
        d.on(0x50, (x, p, s) -> x.store.get("artnet" + (p.length > 0 ? p[0] : 0)));
        return d;
    }

    /** WS28 interface (type 9 subtype 12, or type 12); its TCP event connection gets the signal strength. */
    private static Device ws28(InetAddress ip, String name, int type, int sub, File home) throws Exception {
        Device d = new Device(name, ip, type, sub, true, 1, 1, 0);
        d.put(b(0x0E), b(12));
        // bus 1 count/type, bus 2 count/type, switch init, switch config, global dimm, global delay, device info
        d.put(b(0x35), b(2, 0, 1, 0, 0, 0, 100, 5, 0));
        d.on(0x37, write(0x35, 0, 0, 2));
        // 512 dimm values: the program rejects a dimm reply longer than 768 bytes
        Nodes n = new Nodes(d, 5, 512, 5);
        n.add(b(0, 0, 1, 0, 0), "Signal A");
        n.add(b(0, 3, 1, 0, 1), "Signal B");
        simulationTime(d);
        outputs(d);
        // light operator names [01, idx], written by 0x72 [01, idx, len, name]
        for (int i = 1; i <= 2; i++) d.put(b(0x73, 1, i), str("Strip " + i));
        d.on(0x72, write(0x73, 0, 2, 2));
        // group members: 0x69 [AA 55 idx count lenHi lenLo (node state delay)*count], read by 0x75 [idx]
        d.put(b(0x75), b(0));
        d.on(0x69, (x, p, s) -> {
            x.put(b(0x75, p[2]), cat(b(p[3]), tail(p, 6)));
            return ACK;
        });
        d.ack(0x74, 0x79);
        int[] tick = {0};
        d.ticker = () -> evt(0x3F, b(0, 0xFF, 0xC9, 2, tick[0]++ % 32));
        home.mkdirs();
        StandIn.sql(new File(home, "lodi.db"), "CREATE TABLE standin(note TEXT)");
        d.home = home;
        d.on(0xDE, database("lodi.db"));
        return d;
    }

    /** LoDi-Con: lok.db and loco pictures by FTP, database commands, screenshot over TCP, one logbook entry. */
    private static Device lodiCon(InetAddress ip, String net, File home) throws Exception {
        Device d = new Device("LoDiCon", ip, 19, 0, true, 2, 1, 0);
        new File(home, "loks/Upload").mkdirs();
        StandIn.lokDb(new File(home, "lok.db"), net);
        StandIn.png(new File(home, "loks/Upload/br01.png"));
        d.home = home;
        d.on(0xDE, database("lok.db"));
        d.on(0xDF, (x, p, s) -> {
            StandIn.screenshot(s);
            return NONE;
        });
        d.on(0xD3, (x, p, s) -> {
            s.send(evt(0xD3, str("stand-in logbook")));
            return NONE;
        });
        return d;
    }

    /** 0xDE database over UDP 11092: [03] size, [01 size] announce upload, [02 ...] take the upload. */
    private static Device.Handler database(String file) {
        return (x, p, s) -> {
            File f = new File(x.home, file);
            switch (p[0]) {
                case 3: long n = f.length(); return b((int) (n >> 24), (int) (n >> 16), (int) (n >> 8), (int) n);
                case 1: return ACK;
                case 2:
                    File up = new File(x.home, file + ".new");
                    if (up.exists()) Files.move(up.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return ACK;
                default: return null;
            }
        };
    }

    /** Write that is read back by another command: key p[keyAt, keyAt+keyLen), value p[from..]. */
    private static Device.Handler write(int read, int keyAt, int keyLen, int from) {
        return (x, p, s) -> {
            x.put(cat(b(read), Arrays.copyOfRange(p, keyAt, keyAt + keyLen)), tail(p, from));
            return ACK;
        };
    }

    /** One command for both: [addr] reads, [addr, values...] writes. */
    private static Device.Handler readOrWrite(int cmd) {
        return (x, p, s) -> {
            if (p.length <= 1) return x.lookup(cmd, p);
            x.put(b(cmd, p[0]), p);
            return ACK;
        };
    }

    private static byte[] fill(int n, int v) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) v);
        return r;
    }

    /**
     * Command nodes of a Shift-Commander (records of 4 bytes) or WS28 interface (5 bytes): output
     * high/low, handler, delay (, function key), with names, states, scripts and dimm values by
     * node index.
     */
    private static final class Nodes {
        final List<byte[]> recs = new ArrayList<>();
        final Map<Integer, String> names = new HashMap<>();
        final Map<Integer, String> scripts = new HashMap<>();
        final byte[] states = new byte[256];
        final byte[] dimm;
        final int recLen;
        int globalDelay;
        int globalDimm = 100;

        Nodes(Device d, int recLen, int dimmCount, int globalDelay) {
            this.recLen = recLen;
            this.dimm = new byte[dimmCount];
            this.globalDelay = globalDelay;
            d.on(0x66, (x, p, s) -> {
                synchronized (this) {
                    byte[] r = b(this.globalDelay, recs.size());
                    for (byte[] rec : recs) r = cat(r, rec);
                    return r;
                }
            });
            d.on(0x71, (x, p, s) -> {
                byte[] r = b(p[0]);
                for (int i = 1; i <= (p[0] & 0xFF) && i < p.length; i++) r = cat(r, str(names.getOrDefault(p[i] & 0xFF, "")));
                return r;
            });
            d.on(0x6A, (x, p, s) -> cat(b(recs.size()), Arrays.copyOf(states, recs.size())));
            // [AA 55 01 outHi outLo handler delay idx]
            d.on(0x67, (x, p, s) -> {
                set(p[7] & 0xFF, cat(Arrays.copyOfRange(p, 3, 7), new byte[recLen - 4]));
                return ACK;
            });
            d.on(0x6C, (x, p, s) -> {
                states[p[1] & 0xFF] = p[2];
                return ACK;
            });
            d.on(0x70, (x, p, s) -> {
                names.put(p[0] & 0xFF, new String(tail(p, 2), "ISO-8859-1"));
                return ACK;
            });
            // [AA 55 gd n (outHi outLo value)*n]
            d.on(0x6F, (x, p, s) -> {
                globalDimm = p[2] & 0xFF;
                for (int i = 0; p.length > 3 && i < (p[3] & 0xFF) && 6 + 3 * i < p.length; i++) {
                    int out = (p[4 + 3 * i] & 0xFF) << 8 | (p[5 + 3 * i] & 0xFF);
                    if (out < dimm.length) dimm[out] = p[6 + 3 * i];
                }
                return ACK;
            });
            if (recLen == 4) {
                d.on(0x6E, (x, p, s) -> cat(b(globalDimm, dimm.length), dimm));
                return;
            }
            // WS28: 0x6E without payload reads the dimm values, with AA 55 it writes a node:
            // [AA 55 outHi outLo handler delay idx outs aspects dimm type fkey nameLen2 name
            // scriptLen2 script ...]
            d.on(0x6E, (x, p, s) -> {
                if (p.length == 0) return cat(b(globalDimm), dimm);
                int idx = p[6] & 0xFF;
                set(idx, b(p[2], p[3], p[4], p[5], p[11]));
                int nameLen = (p[12] & 0xFF) << 8 | (p[13] & 0xFF);
                names.put(idx, new String(p, 14, nameLen, "ISO-8859-1"));
                int at = 14 + nameLen;
                scripts.put(idx, new String(p, at + 2, (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF), "ISO-8859-1"));
                return ACK;
            });
            d.on(0x80, (x, p, s) -> str(scripts.getOrDefault(p[1] & 0xFF, "")));
        }

        void add(byte[] rec, String name) {
            names.put(recs.size(), name);
            recs.add(rec);
        }

        synchronized void set(int idx, byte[] rec) {
            while (recs.size() <= idx) recs.add(new byte[recLen]);
            recs.set(idx, rec);
        }
    }
}
