/*
 * A check that always passes; validate has no condition.
 */
package org.openjfx.programmerfx.handler;

public class ValidateUpdate implements ValidateEnvironment {

    @Override
    public boolean validate() {
        return true;
    }
}
