package org.openjfx.programmerfx.models;

import java.net.InetAddress;

import lombok.Data;

/**
 * One record of the database log file (see DatabaseLogFileUtil): its type, and per type the
 * image file, the device (name, ip, mac) or a value.
 */
@Data
public class DBLogTypeModel {
    private String type;
    private String file;
    private String name;
    private InetAddress ip;
    private byte[] mac;
    private int value;
}
