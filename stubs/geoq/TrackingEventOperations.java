/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the trackingevent operations.
 *
 * An event is a row of the application's table "events" with the fields of
 * soa.api.trackingevents.TrackingEvent. Its "event" is the event's name: create sends no such
 * parameter, and its only text naming what happened is the label ("a user readable description
 * of the event"), so an event's "event" is its label. The find and count operations keep the
 * events that match every filter they are given (appName, category, event, label, source, target,
 * type: equal values); find-source and find-target answer at most `items` of them. info/{id}
 * with an appName answers only an event of that appName.
 */
package geoq;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class TrackingEventOperations {

    static final String[] FIELDS = {"appName", "category", "source", "target", "label", "type"};
    static final String[] FILTERS = {"appName", "category", "event", "label", "source", "target", "type"};

    static void register(GeoQServer server) {
        server.register("soa.api.trackingevents.create", TrackingEventOperations::create);
        server.register("soa.api.trackingevents.info", TrackingEventOperations::info);
        server.register("soa.api.trackingevents.find", call -> Reply.page(matches(call), call));
        server.register("soa.api.trackingevents.find-source", call -> Reply.page(matches(call), call));
        server.register("soa.api.trackingevents.find-target", call -> Reply.page(matches(call), call));
        server.register("soa.api.trackingevents.count-events", TrackingEventOperations::count);
        server.register("soa.api.trackingevents.count-source", TrackingEventOperations::count);
        server.register("soa.api.trackingevents.count-target", TrackingEventOperations::count);
    }

    static Reply create(Call call) throws Fault {
        JsonObject event = call.newRow("events", FIELDS);
        event.addProperty("event", call.param("label"));
        return Reply.ok(event);
    }

    static Reply info(Call call) throws Fault {
        JsonObject event = call.app().get("events", call.id);
        String appName = call.param("appName");
        if (appName != null && !appName.equals(UserOperations.text(event, "appName"))) {
            throw Fault.notFound("events " + call.id + " of " + appName);
        }
        return Reply.ok(event);
    }

    static List<JsonObject> matches(Call call) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        Map<String, JsonObject> events = call.app().table("events");
        synchronized (events) {
            for (JsonObject event : events.values()) {
                boolean match = true;
                for (String filter : FILTERS) {
                    String wanted = call.param(filter);
                    match &= wanted == null || wanted.equals(UserOperations.text(event, filter));
                }
                if (match) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    static Reply count(Call call) {
        JsonObject count = new JsonObject();
        count.addProperty("totalItems", String.valueOf(matches(call).size()));
        return Reply.ok(count);
    }
}
