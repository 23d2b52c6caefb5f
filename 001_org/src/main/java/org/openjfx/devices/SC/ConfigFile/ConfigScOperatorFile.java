package org.openjfx.devices.SC.ConfigFile;

import java.util.ArrayList;

import lombok.Data;

/**
 * Configuration of a single SC-Operator: the operator, its command nodes and dimm values.
 */
@Data
public class ConfigScOperatorFile {
    private ConfigScOperator scOperator;
    private ArrayList<ConfigCommandNode> listOfCommandNodes;
    private ArrayList<ConfigDimmValue> listOfDimmValues;
}
