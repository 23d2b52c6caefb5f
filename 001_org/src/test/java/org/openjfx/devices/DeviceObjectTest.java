package org.openjfx.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.beans.property.SimpleBooleanProperty;

import sun.reflect.ReflectionFactory;

class DeviceObjectTest {

    /**
     * The DeviceObject constructor opens sockets and talks to the device, so the instance is made
     * without running any constructor. parse needs none of the fields they set.
     */
    private static DeviceObject offlineDevice() throws Exception {
        Constructor<?> c = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(FwDevice.class, Object.class.getDeclaredConstructor());
        return (DeviceObject) c.newInstance();
    }

    @Test
    void parseFillsImageAtExtendedAddressesAndInfoUntilTheFirstBadRecord(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("fw.lsd");
        Files.writeString(file, String.join("\n",
                ":100000060C01020307E805110000000000000000D3", // info: hw 0x0C, v1.2.3, 2024-05-17
                ":04000000DEADBEEFC4",
                ":020000040001F9",                             // upper address 0x0001
                ":020010001122BB",                             // -> 0x10010
                ":010020003300",                               // bad checksum ends parsing
                ":01003000448B",
                ":00000001FF"));
        byte[] image = new byte[0x20000];
        Arrays.fill(image, (byte) 0xFF);
        byte[] info = new byte[16];

        int len = offlineDevice().parse(new FileInputStream(file.toFile()), image, info);

        assertEquals(0x10012, len);
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF, (byte) 0xFF}, Arrays.copyOf(image, 5));
        assertArrayEquals(new byte[] {0x11, 0x22}, Arrays.copyOfRange(image, 0x10010, 0x10012));
        assertEquals((byte) 0xFF, image[0x10030]);
        assertArrayEquals(new byte[] {0x0C, 1, 2, 3, 0x07, (byte) 0xE8, 5, 17}, Arrays.copyOf(info, 8));
    }

    @Test
    void downloadFirmwareSendsNothingWhenTheHexFileIsNotParsed(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("broken.hex"), ":10000000000102030405060708090A0B0C0D0E0F00\n");
        DeviceObject device = offlineDevice();
        Field status = DeviceObject.class.getDeclaredField("updateStatus");
        status.setAccessible(true);
        status.set(device, new SimpleBooleanProperty());

        // with no socket and status bar, any block sent would throw
        assertFalse(device.downloadFirmware(file.toFile()));
        // and the device's view is usable again
        assertFalse(device.isUpdateRunning().get());
    }
}
