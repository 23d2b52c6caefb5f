/*
 * Stand-in for hardware: a firmware image flashed into a simulated device or module of the device
 * stand-in (see StandIn). It is a test aid and not part of the program.
 */
package standin;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The flash of a device or module: blocks are stored at their offset into an image of 0xFF bytes,
 * and a CRC request is answered with ACK only when it equals the CRC of the image's range.
 */
final class Firmware {
    private static final Logger log = LoggerFactory.getLogger(Firmware.class);

    final int start;
    final int end;
    private final byte[] image;
    private int top;

    /** Flash range [start, end), the range the program's CRC covers. */
    Firmware(int start, int end) {
        this.start = start;
        this.end = end;
        image = new byte[end];
        Arrays.fill(image, (byte) 0xFF);
    }

    /** Stores p[from..] at offset at (cut at the end of the flash). */
    void write(int at, byte[] p, int from) {
        int n = Math.max(0, Math.min(p.length - from, end - at));
        System.arraycopy(p, from, image, at, n);
        top = Math.max(top, at + n);
    }

    /** CRC-16, polynomial 0x1021, initial value 0, most significant bit first, over [start, end). */
    int crc() {
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc ^= (image[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** ACK when crcHi crcLo at p[at] match the image, otherwise NACK (null). */
    static byte[] check(String who, Firmware f, byte[] p, int at) {
        int want = (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF);
        if (f != null && f.crc() == want) {
            log.info("{}: firmware flashed, {} bytes up to 0x{}, CRC {} ok", who, f.top - f.start, Integer.toHexString(f.top), String.format("%04X", want));
            return Device.ACK;
        }
        log.warn("{}: firmware CRC {} does not match the image ({})", who, String.format("%04X", want), f == null ? "nothing flashed" : String.format("%04X", f.crc()));
        return null;
    }
}
