/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the group operations.
 * A group is a row of the application's "groups" table with the fields of soa.api.group.Data;
 * its members, a list of account ids, are kept in the hidden field "members" (read also by
 * soa.api.user.list-in-group). join/leave take the group in the path and the account in "id".
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class GroupOperations {

    static void register(GeoQServer server) {
        server.register("soa.api.group.create", GroupOperations::create);
        server.register("soa.api.group.delete", call -> {
            call.app().get("groups", call.id);
            call.app().table("groups").remove(call.id);
            return Reply.ok(Collections.singletonList(UserOperations.resourceId(call.id)));
        });
        server.register("soa.api.group.list", call -> Reply.page(groups(call, g -> true), call));
        server.register("soa.api.group.find-groupname", call -> {
            String name = call.required("name");
            return Reply.page(groups(call, g -> g.get("name").getAsString().contains(name)), call);
        });
        server.register("soa.api.group.join", call -> membership(call, true));
        server.register("soa.api.group.leave", call -> membership(call, false));
        server.register("soa.api.group.subscription", call -> {
            JsonPrimitive id = new JsonPrimitive(call.app().get("accounts", call.required("id")).get("resourceId").getAsString());
            return Reply.page(groups(call, g -> g.getAsJsonArray("members").contains(id)), call);
        });
    }

    static Reply create(Call call) throws Fault {
        JsonObject group = new JsonObject();
        String id = call.server.newId();
        group.addProperty("resourceId", id);
        group.addProperty("name", call.required("name"));
        group.addProperty("description", call.param("description"));
        group.addProperty("key", call.param("key"));
        group.add("members", new JsonArray());
        call.app().table("groups").put(id, group);
        return Reply.ok(UserOperations.resourceId(id));
    }

    /** The groups of the application that pass the test, as the clients see them. */
    static List<JsonObject> groups(Call call, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        synchronized (call.app().table("groups")) {
            for (JsonObject group : call.app().table("groups").values()) {
                synchronized (group) {
                    if (test.test(group)) {
                        found.add(GeoQServer.without(group, "members"));
                    }
                }
            }
        }
        return found;
    }

    /** Adds the account named by "id" to the group of the path, or takes it out. */
    static Reply membership(Call call, boolean join) throws Fault {
        JsonObject group = call.app().get("groups", call.id);
        JsonPrimitive account = new JsonPrimitive(call.app().get("accounts", call.required("id")).get("resourceId").getAsString());
        synchronized (group) {
            JsonArray members = group.getAsJsonArray("members");
            members.remove(account);
            if (join) {
                members.add(account);
            }
        }
        return Reply.ok(Collections.singletonList(UserOperations.resourceId(call.id)));
    }
}
