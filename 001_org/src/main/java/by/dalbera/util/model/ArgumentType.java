/*
 * Tags an argument with one of two kinds, JVM or APP.
 */
package by.dalbera.util.model;

public enum ArgumentType {
    JVM,
    APP
}
