/*
 * Contract for a startup check: validate returns true when its condition holds.
 */
package org.openjfx.programmerfx.handler;

public interface ValidateEnvironment {
    boolean validate();
}
