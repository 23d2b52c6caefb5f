package org.openjfx.programmerfx.models;

/**
 * Row type of the LoDi-Con loco function key table.
 */
public class FKeysModel {
}
