/*
 * Holds a place's id, name, description, position, radius, layer id, key, url and events as
 * strings, plus its extras. It has only getters.
 */
package soa.api.place;

import java.util.List;
import soa.api.common.Extra;

/**
 * A place.
 */
public class Place {

    private String resourceId = null;
    private String name = null;
    private String description = null;
    /**
     * Latitude, longitude and radius are strings, so numeric use needs parsing, and any of them
     * may be null.
     */
    private String latitude = null;
    private String longitude = null;
    private String radius = null;
    private String layerId = null;
    private String key = null;
    private String url = null;
    private String events = null;
    /**
     * Starts null, not empty, so callers must check before iterating. getExtra returns this list
     * itself, so changes made through it change the place.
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

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getRadius() {
        return radius;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getEvents() {
        return events;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
