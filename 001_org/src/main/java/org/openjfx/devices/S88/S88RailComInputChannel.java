/*
 * Represents one RailCom-capable input channel: besides the occupancy it inherits, it holds the
 * DCC addresses currently reported on the channel, plus current, quality value, shortcut and
 * direction values as JavaFX properties. The module classes fill it from device replies and add
 * addresses through addDccAddr on the JavaFX thread. The address list empties itself whenever the
 * channel stops being occupied, so addresses persist only while the channel is occupied.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class S88RailComInputChannel extends S88InputChannel {
//
// This class is the logical object for the RailCom scanner inside an RailCom 8 board
//
    public final ObservableList<DccAddr> dccAddrs = FXCollections.observableArrayList();
    /**
     * Read-only to outsiders through currentProperty; only setCurrent writes it, and qualityValue
     * below works the same way.
     */
    private final ReadOnlyIntegerWrapper current = new ReadOnlyIntegerWrapper();
    private final ReadOnlyIntegerWrapper qualityValue = new ReadOnlyIntegerWrapper();
    /**
     * Unlike current and qualityValue, shortcut and direction are handed out as writable
     * properties, so bound controls can change them too.
     */
    private final BooleanProperty shortcut = new SimpleBooleanProperty();
    private final BooleanProperty direction = new SimpleBooleanProperty();
    private int dccLow;

    @Override
    public void setOccupied(Boolean occupied) {
        super.setOccupied(occupied);
    }

    /**
     * Holds one address and a direction flag; both are exposed only as read-only properties and no
     * setter exists, so an entry keeps its values once it is in the list.
     */
    public class DccAddr {
//
// Helper class to store a DCC address
//
        private final ReadOnlyIntegerWrapper addr = new ReadOnlyIntegerWrapper();
        private final ReadOnlyBooleanWrapper direction = new ReadOnlyBooleanWrapper();
        
        public DccAddr(int dccAddr, boolean direction) {
            this.addr.set(dccAddr);
            this.direction.set(direction);
        }

        public ReadOnlyIntegerProperty addrProperty() {
            return addr.getReadOnlyProperty();
        }
        
        public ReadOnlyBooleanProperty directionProperty() {
            return direction.getReadOnlyProperty();
        }
    }

    public S88RailComInputChannel(int channelNum, S88ModulObject dev) {
        super(channelNum, dev);
        // Clears every stored address as soon as occupancy turns false, so the list only reflects
        // the time the channel was occupied.
        occupiedProperty().addListener((d, o, n) -> {
            if (n == false)
                dccAddrs.clear();
        });
    }
    
    public ObservableList<DccAddr> getDccAddrs() {
        return dccAddrs;
    }
    
    public void addDccAddr(Integer dcc, boolean direction) {
        // filtered builds a view of entries with the same address, so an address already present
        // is ignored even if its direction differs and the first reported direction stays; the
        // Integer is unboxed for ==, so values compare numerically.
        if (dccAddrs.filtered(a -> a.addrProperty().get() == dcc).isEmpty()) {
            dccAddrs.add(new DccAddr(dcc, direction));
        }
    }

    /**
     * Removal is posted to the JavaFX thread rather than done in place, so the method returns
     * before the list changes and callers cannot expect the entry gone on return.
     */
    public final void removeDccAddr(Integer dcc) {
        // Use a Platform.runLater to do the operation asynchronously on the JavaFX thread.
        Platform.runLater(() -> dccAddrs.removeIf(d -> d.addrProperty().get() == dcc));
    }
    
    public ReadOnlyIntegerProperty currentProperty() {
        return current.getReadOnlyProperty();
    }
        
    public Integer getCurrent() {
        return current.get();
    }
    
    public void setCurrent(Integer current) {
        this.current.set(current);
    }
    
    public ReadOnlyIntegerProperty qualityValueProperty() {
        return qualityValue.getReadOnlyProperty();
    }
        
    public Integer getQualityValue() {
        return qualityValue.get();
    }
    
    public void setQualityValue(Integer value) {
        this.qualityValue.set(value);
    }
    
    
    public final BooleanProperty shortcutProperty() {
        return shortcut;
    }
    
    public final Boolean getShortcut() {
        return shortcut.get();
    }
    
    public final void setShortcut(Boolean shortcut) {
        this.shortcut.set(shortcut);
    }
    
    public final BooleanProperty directionProperty() {
        return direction;
    }
    
    public final Boolean getDirection() {
        return direction.get();
    }
    
    public final void setDirection(Boolean direction) {
        this.direction.set(direction);
    }
}
