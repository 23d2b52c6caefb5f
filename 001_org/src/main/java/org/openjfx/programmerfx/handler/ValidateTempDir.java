/*
 * Makes sure the JVM temp directory named by java.io.tmpdir exists as a directory. A regular file
 * at that path is deleted, and a missing directory is created, only its last level. An IOException
 * yields false and is logged unless its message contains createScrollWrapper.
 */
package org.openjfx.programmerfx.handler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateTempDir implements ValidateEnvironment {
    private static final Logger log = LoggerFactory.getLogger(ValidateTempDir.class);

    @Override
    public boolean validate() {
        Path folder = Paths.get(System.getProperty("java.io.tmpdir"));

        try {
            if (Files.isRegularFile(folder)) {
                Files.delete(folder);
            }

            if (!Files.exists(folder)) {
                Files.createDirectory(folder);
            }
        } catch (IOException e) {
            if (e.getMessage().contains("createScrollWrapper")) {
                return false;
            }

            log.error("Error", e);
            return false;
        }

        return true;
    }
}
