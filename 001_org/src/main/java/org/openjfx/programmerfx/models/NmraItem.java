package org.openjfx.programmerfx.models;

import lombok.Data;

/**
 * One NMRA manufacturer id (the CV8 value) with its name.
 */
@Data
public class NmraItem {
    private Integer decimal;
    private String name;
}
