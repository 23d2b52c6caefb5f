package org.openjfx.programmerfx.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An event frame from a device, posted on the EventBus. cmd is the command byte of the frame and
 * eventData the payload after the 3 header bytes.
 */
@Getter
@AllArgsConstructor
public class EventModel {

    public enum Type {
        EVT
    }

    private final byte typeIdentifier;
    /**
     * Passed as 1 by LoDiRektor.
     */
    private final byte unit;
    private final String source;
    private final Type type;
    private final byte cmd;
    private final byte[] eventData;
}
