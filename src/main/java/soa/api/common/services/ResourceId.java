package soa.api.common.services;

/**
 * Id of a resource a call created or changed.
 */
public class ResourceId {

    private String resourceId = null;

    public String getResourceId() {
        return resourceId;
    }
}
