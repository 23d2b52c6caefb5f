/*
 * Lombok @Data gives getters, setters, equals, hashCode and toString for the version, network,
 * bus, command nodes, both operator lists and dimm values.
 */
package org.openjfx.devices.SC.ConfigFile;

import java.util.ArrayList;

import lombok.Data;

/**
 * Whole Shift-Commander configuration as saved to and loaded from XML.
 */
@Data
public class ConfigFile {
    private String commanderVersion;
    private ConfigNetwork configNetwork;
    private ConfigBus configBus;
    private ArrayList<ConfigCommandNode> listOfCommandNodes;
    private ArrayList<ConfigScOperator> listOfScOperators1;
    private ArrayList<ConfigScOperator> listOfScOperators2;
    private ArrayList<ConfigDimmValue> listOfDimmValues;
}
