package org.openjfx.programmerfx.models;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * One entry of a device's sidebar (see TreeObject.routes): id, label, the FXML it opens and its
 * icon. SidebarControl renders the entries and marks the selected one.
 */
@Getter
@RequiredArgsConstructor
public class SidebarModel {

    public enum bar {
        SETTINGS,
        CV_LIST,
        MEASUREMENT,
        NETWORK,
        CURRENT,
        VOLTAGE,
        TEMPERATURE,
        SCAN,
        LED,
        SCREENSHOT
    }

    private final bar id;
    private final String name;
    private final String fxml;
    private final String icon;

    @Setter
    private boolean selected;
}
