/*
 * Carries one trigger record as plain string fields plus a list of Extra entries, read through
 * getters only. It points at its place and its layer by id. Its schedule fields (days, timeFrom,
 * timeTo) and its payload fields (text, template, url, data) stay raw strings that nothing here
 * parses or checks, and each field is null until something outside these getters fills it.
 */
package soa.api.trigger;

import java.util.List;
import soa.api.common.Extra;

/**
 * A trigger on a place or a layer.
 */
public class Trigger {

    private String resourceId = null;
    private String name = null;
    private String description = null;
    private String key = null;
    private String type = null;
    private String layerId = null;
    private String placeId = null;
    private String events = null;
    private String days = null;
    private String timeFrom = null;
    private String timeTo = null;
    private String text = null;
    private String template = null;
    private String url = null;
    private String data = null;
    /**
     * getExtra returns this same list object rather than a copy, so a change a caller makes to it
     * also changes this trigger.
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

    public String getType() {
        return type;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getEvents() {
        return events;
    }

    public String getDays() {
        return days;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public String getText() {
        return text;
    }

    public String getTemplate() {
        return template;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
