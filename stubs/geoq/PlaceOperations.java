/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the place operations.
 *
 * A place is a row of the application's "places" table with the fields of soa.api.place.Place,
 * stored as the client sends them (latitude and longitude are strings; none is required). A place
 * belongs to the layer named in its layerId. delete-list deletes every place of the application
 * and answers their ids. list and count filter on layerId when given; find-placename keeps the
 * places whose name contains the name given; nearby answers the places (of layerId, when given)
 * within distance metres, great-circle, of latitude/longitude; places without a position are
 * never near.
 */
package geoq;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class PlaceOperations {

    static final String[] FIELDS = {"name", "description", "latitude", "longitude", "radius", "layerId", "key", "url", "events"};

    static void register(GeoQServer server) {
        server.register("soa.api.place.create", PlaceOperations::create);
        server.register("soa.api.place.info", call -> Reply.ok(call.app().get("places", call.id)));
        server.register("soa.api.place.update", PlaceOperations::update);
        server.register("soa.api.place.delete", call -> {
            call.app().get("places", call.id);
            call.app().table("places").remove(call.id);
            return Reply.ok(Collections.singletonList(UserOperations.resourceId(call.id)));
        });
        server.register("soa.api.place.delete-list", PlaceOperations::deleteList);
        server.register("soa.api.place.list", call -> Reply.page(places(call, inLayer(call)), call));
        server.register("soa.api.place.count", call -> {
            JsonObject count = new JsonObject();
            count.addProperty("totalItems", String.valueOf(places(call, inLayer(call)).size()));
            return Reply.ok(count);
        });
        server.register("soa.api.place.find-placename", call -> {
            String name = call.required("name");
            return Reply.page(places(call, p -> UserOperations.text(p, "name") != null
                    && UserOperations.text(p, "name").contains(name)), call);
        });
        server.register("soa.api.place.nearby", PlaceOperations::nearby);
    }

    static Reply create(Call call) throws Fault {
        return Reply.ok(call.newRow("places", FIELDS));
    }

    static Reply update(Call call) throws Fault {
        JsonObject place = call.app().get("places", call.id);
        for (String field : FIELDS) {
            if (call.param(field) != null) {
                place.addProperty(field, call.param(field));
            }
        }
        if (call.param("extra") != null) {
            place.add("extra", call.extras("extra"));
        }
        return Reply.ok(Collections.singletonList(UserOperations.resourceId(call.id)));
    }

    static Reply deleteList(Call call) {
        Map<String, JsonObject> places = call.app().table("places");
        List<JsonObject> deleted = new ArrayList<JsonObject>();
        synchronized (places) {
            for (String id : places.keySet()) {
                deleted.add(UserOperations.resourceId(id));
            }
            places.clear();
        }
        return Reply.ok(deleted);
    }

    static Reply nearby(Call call) throws Fault {
        double latitude = call.number("latitude");
        double longitude = call.number("longitude");
        double distance = call.number("distance");
        Predicate<JsonObject> layer = inLayer(call);
        return Reply.ok(places(call, p -> {
            try {
                return layer.test(p) && UserOperations.greatCircle(latitude, longitude,
                        Double.parseDouble(UserOperations.text(p, "latitude")),
                        Double.parseDouble(UserOperations.text(p, "longitude"))) <= distance;
            } catch (NullPointerException | NumberFormatException e) {
                return false;
            }
        }));
    }

    /** Places of the layer the call's layerId names, or all when it names none. */
    static Predicate<JsonObject> inLayer(Call call) {
        String layerId = call.param("layerId");
        return p -> layerId == null || layerId.equals(UserOperations.text(p, "layerId"));
    }

    /** The application's places that pass the test, in order of creation. */
    static List<JsonObject> places(Call call, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        Map<String, JsonObject> places = call.app().table("places");
        synchronized (places) {
            for (JsonObject place : places.values()) {
                if (test.test(place)) {
                    found.add(place);
                }
            }
        }
        return found;
    }
}
