/*
 * Holds a user group's id, name, description and key as strings. It has only getters, and every
 * field starts null.
 */
package soa.api.group;

/**
 * A user group.
 */
public class Data {

    private String resourceId = null;
    private String name = null;
    private String description = null;
    private String key = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }
}
