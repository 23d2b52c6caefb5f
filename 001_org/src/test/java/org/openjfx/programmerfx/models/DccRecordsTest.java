/*
 * Writes a one-loco DccRecords list to a JSON file and reads it back, expecting an equal object.
 * The item carries an address, a name, a protocol, speed steps, a uid and one CV pair. Each of
 * these has to survive the JSON round trip for equals to hold.
 */
package org.openjfx.programmerfx.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON loco list that DCC writes (writeDccRecords, saveConfig) and reads back.
 */
class DccRecordsTest {

    @Test
    void locoListSurvivesWriteAndRead(@TempDir Path dir) throws Exception {
        DccItem item = new DccItem();
        item.setAddr(3);
        item.setName("BR 218");
        item.setProtocol(2);
        item.setSpeedSteps(128);
        item.setUid(0x12345678);
        item.getCvs().add(new CvItem(29, 6));
        DccRecord record = new DccRecord();
        record.setItem(item);
        DccRecords records = new DccRecords();
        records.getLoks().add(record);
        String file = dir.resolve("loklist.json").toString();

        new DccRecords().write(file, records);

        assertEquals(records, new DccRecords().read(file));
    }
}
