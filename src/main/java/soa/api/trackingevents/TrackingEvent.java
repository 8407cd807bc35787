/*
 * Holds a tracking event's id, application name, category, event, source, target, label and type
 * as strings, plus its extras. It has only getters, and every field starts null.
 */
package soa.api.trackingevents;

import java.util.List;
import soa.api.common.Extra;

/**
 * A tracking event.
 */
public class TrackingEvent {

    private String resourceId = null;
    private String appName = null;
    private String category = null;
    private String event = null;
    private String source = null;
    private String target = null;
    private String label = null;
    private String type = null;
    /**
     * Starts null, not empty, so callers must check before iterating. getExtra returns this list
     * itself, so changes made through it change the event.
     */
    private List<Extra> extra = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getAppName() {
        return appName;
    }

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
