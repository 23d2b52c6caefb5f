/*
 * Passes only when the java.io.tmpdir system property is defined.
 */
package org.openjfx.programmerfx.handler;

import java.util.Objects;

public class ValidateTempNull implements ValidateEnvironment {

    @Override
    public boolean validate() {

        return Objects.nonNull(System.getProperty("java.io.tmpdir"));
    }
}
