/*
 * Holds an application injection's name and value as strings. It has only getters, and both start
 * null.
 */
package soa.api.platform.core;

/**
 * An injection of an application.
 */
public class Injection {

    private String name = null;
    private String value = null;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
