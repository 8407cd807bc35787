package soa.api.common;

/**
 * A named extra value; extras travel as a JSON list of {name, value}.
 */
public class Extra {

    private String name = null;
    private String value = null;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
