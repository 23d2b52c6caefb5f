/*
 * Read-only log entry that pairs a level, a context string and a message with a timestamp; the
 * timestamp is taken when the object is constructed, not supplied by the caller.
 */
package org.openjfx.programmerfx.util;

import java.util.Date;

public class logRecord {
    private Date timestamp = new Date();
    private logLevel level;
    private String context;
    private String message;

    public logRecord(logLevel level, String context, String message) {
        this.level = level;
        this.context = context;
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public logLevel getLevel() {
        return level;
    }

    public String getContext() {
        return context;
    }

    public String getMessage() {
        return message;
    }

}
