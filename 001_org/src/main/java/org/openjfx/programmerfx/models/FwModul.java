package org.openjfx.programmerfx.models;

import lombok.Data;

/**
 * One firmware module of ./config/update.json. version, message, valid and running are set while
 * the generate-firmware tab fetches it.
 */
@Data
public class FwModul {
    private String id;
    private String name;
    private String productName;
    private String version;
    private String versionsFileName;
    private String localFileName;
    private String message;
    private Boolean valid = false;
    private Boolean running = false;
}
