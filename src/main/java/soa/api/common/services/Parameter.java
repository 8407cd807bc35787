package soa.api.common.services;

/**
 * A named parameter of an application.
 */
public class Parameter {

    private String name = null;
    private String value = null;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
