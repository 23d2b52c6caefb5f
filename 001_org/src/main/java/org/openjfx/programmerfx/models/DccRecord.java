package org.openjfx.programmerfx.models;

import lombok.Data;

/**
 * One loco of the DccRecords file.
 */
@Data
public class DccRecord {
    private DccItem item;
}
