/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the layer operations.
 *
 * A layer is a row of the application's "layers" table with the fields of soa.api.layer.Layer
 * plus the hidden "subscribers": the ids of the accounts subscribed to it (subscribe/unsubscribe
 * take the layer in the path and the account in "id"; subscription answers an account's layers).
 * A place belongs to the layer named in its layerId: update's addPlacesIds and deletePlacesIds
 * (comma-separated place ids) set that field of the places named, or clear it where it names
 * this layer. generate-kml writes a KML document of the layer's places (a Placemark each, with
 * name, description and Point coordinates "longitude,latitude") into the storage of the
 * application (appname = its api) at /kml/layer-{id}.kml, and answers the file's id.
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class LayerOperations {

    static final String[] FIELDS = {"name", "description", "key", "url", "icon"};

    static void register(GeoQServer server) {
        server.register("soa.api.layer.create", LayerOperations::create);
        server.register("soa.api.layer.info", call -> Reply.ok(view(call.app().get("layers", call.id))));
        server.register("soa.api.layer.update", LayerOperations::update);
        server.register("soa.api.layer.delete", call -> {
            call.app().get("layers", call.id);
            call.app().table("layers").remove(call.id);
            return Reply.ok(ids(call.id));
        });
        server.register("soa.api.layer.list", call -> Reply.page(layers(call, l -> true), call));
        server.register("soa.api.layer.count", call -> {
            JsonObject count = new JsonObject();
            count.addProperty("totalItems", String.valueOf(call.app().table("layers").size()));
            return Reply.ok(count);
        });
        server.register("soa.api.layer.subscribe", call -> subscription(call, true));
        server.register("soa.api.layer.unsubscribe", call -> subscription(call, false));
        server.register("soa.api.layer.subscription", call -> {
            JsonPrimitive id = new JsonPrimitive(call.required("id"));
            return Reply.ok(layers(call, l -> l.getAsJsonArray("subscribers").contains(id)));
        });
        server.register("soa.api.layer.generate-kml", LayerOperations::generateKml);
    }

    static JsonObject view(JsonObject layer) {
        return GeoQServer.without(layer, "subscribers");
    }

    static List<JsonObject> ids(String id) {
        return Collections.singletonList(UserOperations.resourceId(id));
    }

    static Reply create(Call call) throws Fault {
        JsonObject layer = call.newRow("layers", FIELDS);
        layer.add("subscribers", new JsonArray());
        return Reply.ok(UserOperations.resourceId(layer.get("resourceId").getAsString()));
    }

    static Reply update(Call call) throws Fault {
        JsonObject layer = call.app().get("layers", call.id);
        List<JsonObject> added = places(call, "addPlacesIds");
        List<JsonObject> taken = places(call, "deletePlacesIds");
        for (String field : FIELDS) {
            if (call.param(field) != null) {
                layer.addProperty(field, call.param(field));
            }
        }
        if (call.param("extra") != null) {
            layer.add("extra", call.extras("extra"));
        }
        for (JsonObject place : added) {
            place.addProperty("layerId", call.id);
        }
        for (JsonObject place : taken) {
            if (call.id.equals(UserOperations.text(place, "layerId"))) {
                place.remove("layerId");
            }
        }
        return Reply.ok(ids(call.id));
    }

    /** The places a comma-separated list of ids names; 1404 for an unknown one. */
    static List<JsonObject> places(Call call, String param) throws Fault {
        List<JsonObject> found = new ArrayList<JsonObject>();
        String ids = call.param(param);
        if (ids != null && !ids.trim().isEmpty()) {
            for (String id : ids.trim().split("\\s*,\\s*")) {
                found.add(call.app().get("places", id));
            }
        }
        return found;
    }

    static Reply subscription(Call call, boolean subscribe) throws Fault {
        JsonObject layer = call.app().get("layers", call.id);
        String account = call.required("id");
        JsonPrimitive id = new JsonPrimitive(account);
        if (subscribe) {
            call.app().get("accounts", account);
        }
        synchronized (layer) {
            JsonArray subscribers = layer.getAsJsonArray("subscribers");
            subscribers.remove(id);
            if (subscribe) {
                subscribers.add(id);
            }
        }
        return Reply.ok(ids(call.id));
    }

    /** The application's layers that pass the test, as the clients see them. */
    static List<JsonObject> layers(Call call, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        Map<String, JsonObject> layers = call.app().table("layers");
        synchronized (layers) {
            for (JsonObject layer : layers.values()) {
                synchronized (layer) {
                    if (test.test(layer)) {
                        found.add(view(layer));
                    }
                }
            }
        }
        return found;
    }

    static Reply generateKml(Call call) throws Fault {
        JsonObject layer = call.app().get("layers", call.id);
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        kml.append("<name>").append(xml(UserOperations.text(layer, "name"))).append("</name>\n");
        Map<String, JsonObject> places = call.app().table("places");
        synchronized (places) {
            for (JsonObject place : places.values()) {
                if (call.id.equals(UserOperations.text(place, "layerId"))) {
                    kml.append("<Placemark>\n<name>").append(xml(UserOperations.text(place, "name")))
                            .append("</name>\n<description>").append(xml(UserOperations.text(place, "description")))
                            .append("</description>\n<Point><coordinates>").append(xml(UserOperations.text(place, "longitude")))
                            .append(',').append(xml(UserOperations.text(place, "latitude")))
                            .append("</coordinates></Point>\n</Placemark>\n");
                }
            }
        }
        kml.append("</Document>\n</kml>\n");
        String id = StorageOperations.writeFile(call.server, call.app(), call.app().api,
                "/kml/layer-" + call.id + ".kml", kml.toString().getBytes(StandardCharsets.UTF_8));
        return Reply.ok(UserOperations.resourceId(id));
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
