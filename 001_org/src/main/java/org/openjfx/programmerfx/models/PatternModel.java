package org.openjfx.programmerfx.models;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One record of the pattern file (./config/Pattern.json). CommandNode also builds short ones
 * (id, aspects, delay) from the group settings read from the device.
 */
@Data
@NoArgsConstructor
public class PatternModel {
    private Integer id;
    private String name;
    private int aspects;
    private int numouts;
    private int type;
    private int dimmValue;
    private int delay;
    private Boolean delayOption = false;
    private String script;
    private String[] colors;
    /**
     * Image per aspect: slot 0 for aspect < 0, slot n+1 for aspect n.
     */
    private String[] gfx;
    private String bkgd;

    public PatternModel(int id, int aspects, int delay) {
        this.id = id;
        this.aspects = aspects;
        this.delay = delay;
    }
}
