/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the trigger operations.
 * A trigger is a row of the application's "triggers" table with the fields of
 * soa.api.trigger.Trigger, stored as sent; list filters by layerId and placeId when given.
 */
package geoq;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class TriggerOperations {

    static final String[] FIELDS = {"name", "description", "key", "type", "layerId", "placeId", "events", "days",
            "timeFrom", "timeTo", "text", "template", "url", "data"};

    static void register(GeoQServer server) {
        server.register("soa.api.trigger.create", TriggerOperations::create);
        server.register("soa.api.trigger.list", TriggerOperations::list);
        server.register("soa.api.trigger.delete", call -> {
            call.app().get("triggers", call.id);
            call.app().table("triggers").remove(call.id);
            return Reply.ok(Collections.singletonList(UserOperations.resourceId(call.id)));
        });
    }

    static Reply create(Call call) throws Fault {
        JsonObject trigger = call.newRow("triggers", FIELDS);
        return Reply.ok(UserOperations.resourceId(trigger.get("resourceId").getAsString()));
    }

    static Reply list(Call call) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        synchronized (call.app().table("triggers")) {
            for (JsonObject trigger : call.app().table("triggers").values()) {
                if (matches(trigger, "layerId", call.param("layerId")) && matches(trigger, "placeId", call.param("placeId"))) {
                    found.add(trigger.deepCopy());
                }
            }
        }
        return Reply.page(found, call);
    }

    /** Whether the row's field has the value asked for; any row does when none is asked. */
    static boolean matches(JsonObject row, String field, String wanted) {
        return wanted == null || wanted.equals(UserOperations.text(row, field));
    }
}
