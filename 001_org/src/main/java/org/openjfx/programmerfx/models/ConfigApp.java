/*
 * Configuration bean with Lombok-generated accessors, equals, hashCode and toString. The nested
 * Mode enum is not used by any field.
 */
package org.openjfx.programmerfx.models;

import by.dalbera.util.model.download.Repo;

import java.util.List;

import lombok.Data;

@Data
public class ConfigApp {
    private String version;
    private String build_time;
    private String downloadPath;
    private List<String> urls;
    private Repo appFileRepo;

    public enum Mode {
        STABLE,
        BETA,
        TEST,
    }
}
