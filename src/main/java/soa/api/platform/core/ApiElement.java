package soa.api.platform.core;

/**
 * A named element of the platform.
 */
public class ApiElement {

    private String name = null;

    public ApiElement() {
    }

    public ApiElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
