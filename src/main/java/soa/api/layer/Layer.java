/*
 * Holds a layer's id, name, description, key, url and icon as strings, plus its extras. It has
 * only getters.
 */
package soa.api.layer;

import java.util.List;
import soa.api.common.Extra;

/**
 * A layer of places.
 */
public class Layer {

    private String resourceId = null;
    private String name = null;
    private String description = null;
    private String key = null;
    private String url = null;
    private String icon = null;
    /**
     * Starts null, not empty, so callers must check before iterating. getExtra returns this list
     * itself, so changes made through it change the layer.
     */
    private List<Extra> extra = null;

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

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
