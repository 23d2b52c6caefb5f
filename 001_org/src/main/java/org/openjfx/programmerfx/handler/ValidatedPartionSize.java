/*
 * Checks that the file store holding a working directory has more than a given number of megabytes
 * free, creating the directory first if it is missing. For example, a minimum of 500 needs more
 * than 524,288,000 usable bytes, and exactly that amount fails.
 */
package org.openjfx.programmerfx.handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatedPartionSize implements ValidateEnvironment {
    private static final Logger log = LoggerFactory.getLogger(ValidatedPartionSize.class);

    private long minMemorySize;
    private File workDir;

    @Override
    public boolean validate() {
        try {
            if (!workDir.exists()) {
                workDir.mkdirs();
            }

            FileStore store = Files.getFileStore(Paths.get(workDir.getAbsolutePath()));
            long res = store.getUsableSpace();

            // minMemorySize is given in megabytes
            return res > minMemorySize * 1024L * 1024L;
        } catch (IOException e) {
            // An IOException while reading the store is logged, and the check still passes.
            log.error("Error", e);
        }

        return true;
    }

    public ValidatedPartionSize(long minMemorySize, File workDir) {
        super();
        this.minMemorySize = minMemorySize;
        this.workDir = workDir;
    }
}
