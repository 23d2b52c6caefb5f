/*
 * Plain holder for five Integer values, set together by the constructor and changed one at a time
 * through setters. Only numout carries Gson's @Expose. A Gson built with
 * excludeFieldsWithoutExposeAnnotation therefore reads and writes that field alone, while a
 * default Gson handles all five. Every field may hold null.
 */
package org.openjfx.programmerfx.models;

import com.google.gson.annotations.Expose;

public class rgbModel {
    private @Expose Integer numout;
    private Integer led;
    private Integer port;
    private Integer port2;
    private Integer portnum;

    public rgbModel(Integer numout, Integer led, Integer port, Integer port2, Integer portnum) {
        super();
        this.numout = numout;
        this.led = led;
        this.port = port;
        this.port2 = port2;
        this.portnum = portnum;
    }

    public Integer getNumout() {
        return numout;
    }
    public void setNumout(Integer numout) {
        this.numout = numout;
    }

    public Integer getLed() {
        return led;
    }
    public void setLed(Integer led) {
        this.led = led;
    }

    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getPort2() {
        return port2;
    }
    public void setPort2(Integer port) {
        this.port2 = port;
    }

    public Integer getPortnum() {
        return portnum;
    }
    public void setPortnum(Integer port) {
        this.portnum = port;
    }

}
