/*
 * Checks that a directory can be used, creating it when it is missing. An existing path passes
 * only if it is both readable and writable. A missing one passes if a directory exists there after
 * mkdirs, and any exception during creation counts as failure.
 */
package org.openjfx.programmerfx.handler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateDir implements ValidateEnvironment {
    private static final Logger log = LoggerFactory.getLogger(ValidateDir.class);
    String dir;

    @Override
    public boolean validate() {
        if (new File(dir).exists()) {
            return Files.isWritable(Paths.get(dir)) && Files.isReadable(Paths.get(dir));
        }

        try {
            log.info("Dir ({}) does not exists. Creating ...", dir);
            File folder = new File(dir);
            // The mkdirs result is ignored; isDirectory alone decides the outcome.
            folder.mkdirs();
            return folder.isDirectory();
        } catch (Exception e) {
            log.error(String.format("Unable to create Directory (%s). Unexpected error (%s) ...", dir, e.getMessage()));
            return false;
        }
    }

    public ValidateDir(String dir) {
        super();
        this.dir = dir;
    }
}
