/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the messaging operations.
 * send stores one row of the application's "messages" table (fields of soa.api.message.Message,
 * type "message") for each account it reaches, with that account's id in the hidden field "to";
 * the copies share the message's resourceId, which send answers. Every recipient parameter given
 * narrows the accounts reached (none given: all of them): userId (the account), deviceId (its
 * deviceId), groupId (the group's members), layerId (the layer's subscribers), placeId (latest
 * location within the place's radius in metres), platform, connected ("true": accounts with a
 * notifications token, i.e. reachable by push) and extraEqualsTo (a list of {name, value} the
 * account's extras must hold). list answers, a page at a time, the messages addressed to the
 * caller's account, of the type given if any.
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import geoq.GeoQServer.App;
import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class MessagingOperations {

    static void register(GeoQServer server) {
        server.register("soa.api.messaging.send", MessagingOperations::send);
        server.register("soa.api.messaging.list", MessagingOperations::list);
    }

    static Reply send(Call call) throws Fault {
        App app = call.app();
        JsonArray members = call.param("groupId") == null ? null : ids(app.get("groups", call.param("groupId")), "members");
        JsonArray subscribers = call.param("layerId") == null ? null : ids(app.get("layers", call.param("layerId")), "subscribers");
        JsonObject place = call.param("placeId") == null ? null : app.get("places", call.param("placeId"));
        JsonArray extras = call.extras("extraEqualsTo");
        String id = call.server.newId();
        List<JsonObject> accounts;
        synchronized (app.accounts()) {
            accounts = new ArrayList<JsonObject>(app.accounts().values());
        }
        for (JsonObject account : accounts) {
            String to = account.get("resourceId").getAsString();
            if (!TriggerOperations.matches(account, "resourceId", call.param("userId"))
                    || !TriggerOperations.matches(account, "deviceId", call.param("deviceId"))
                    || !TriggerOperations.matches(account, "platform", call.param("platform"))
                    || members != null && !members.contains(new JsonPrimitive(to))
                    || subscribers != null && !subscribers.contains(new JsonPrimitive(to))
                    || place != null && !within(account.getAsJsonObject("location"), place)
                    || "true".equals(call.param("connected")) && !has(account, "notificationsToken")
                    || !holds(account.getAsJsonArray("extra"), extras)) {
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("resourceId", id);
            for (String field : new String[] {"text", "url", "data", "template"}) {
                message.addProperty(field, call.param(field));
            }
            message.addProperty("type", "message");
            message.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            message.addProperty("to", to);
            app.table("messages").put(id + "/" + to, message);
        }
        return Reply.ok(UserOperations.resourceId(id));
    }

    static Reply list(Call call) {
        String to = call.account() == null ? null : call.account().get("resourceId").getAsString();
        List<JsonObject> found = new ArrayList<JsonObject>();
        synchronized (call.app().table("messages")) {
            for (JsonObject message : call.app().table("messages").values()) {
                if (message.get("to").getAsString().equals(to) && TriggerOperations.matches(message, "type", call.param("type"))) {
                    found.add(GeoQServer.without(message, "to"));
                }
            }
        }
        return Reply.page(found, call);
    }

    /** A copy of the row's list of account ids (empty if it has none yet). */
    static JsonArray ids(JsonObject row, String field) {
        synchronized (row) {
            return row.has(field) ? row.getAsJsonArray(field).deepCopy() : new JsonArray();
        }
    }

    static boolean has(JsonObject row, String field) {
        JsonElement value = row.get(field);
        return value != null && !value.isJsonNull() && !value.getAsString().isEmpty();
    }

    /** Whether the location lies within the place's radius. */
    static boolean within(JsonObject location, JsonObject place) {
        return location != null && UserOperations.greatCircle(location.get("latitude").getAsDouble(),
                location.get("longitude").getAsDouble(), place.get("latitude").getAsDouble(),
                place.get("longitude").getAsDouble()) <= (has(place, "radius") ? place.get("radius").getAsDouble() : 0);
    }

    /** Whether the extras (an account's, a file's) hold every {name, value} wanted. */
    static boolean holds(JsonArray extra, JsonArray wanted) {
        for (JsonElement want : wanted) {
            if (extra == null || !extra.contains(want)) {
                return false;
            }
        }
        return true;
    }
}
