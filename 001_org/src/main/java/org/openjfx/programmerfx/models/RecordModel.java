package org.openjfx.programmerfx.models;

import org.openjfx.programmerfx.enums.RecordType;

/**
 * One Intel HEX record: data byte count, 16-bit load address, record type and data.
 */
public class RecordModel {
    public int length;
    public int address;
    public RecordType type;
    public byte[] data;
}
