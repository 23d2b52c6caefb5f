package org.openjfx.programmerfx.models;

import by.dalbera.util.model.download.Metadata;

import java.util.List;

import lombok.Data;

/**
 * Root of ./config/update.json: the firmware modules and the further files of an offline update.
 */
@Data
public class ConfigModule {
    private List<FwModul> module;
    private List<Metadata> resources;
}
