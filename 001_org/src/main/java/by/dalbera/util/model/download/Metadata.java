package by.dalbera.util.model.download;

import lombok.Data;

/**
 * One file of a Repo: local path (relative to the destination directory), URL relative to a
 * repository, size in bytes (0 if unknown), and whether it is the program's jar (binary) or has
 * to be made executable.
 */
@Data
public class Metadata {

    private String path;

    private String relativeUrl;

    private long size;

    private boolean binary;

    private boolean executable;
}
