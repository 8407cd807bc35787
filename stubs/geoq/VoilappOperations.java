/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the voilapp operations,
 * answered from what the application stores.
 *
 * - login-app checks the username and password of an account made by soa.api.user.create and
 *   answers its extras (1002 when they don't match).
 * - info-app answers as parameters the name=value lines of the properties file at path
 *   "/{appname}.properties" in the storage of appname (as add-properties-file stores it, see
 *   StorageOperations); given extras, only the parameters their names name. 1404 without the file.
 * - send-form keeps the form text as a row {resourceId, form, accountId (the caller's, if any)}
 *   of the table "forms".
 * - tracking-info: the place nearest to the point, and the devices (accounts whose latest location
 *   is within NEAR metres of the point) as soa.api.user.Device {resourceId, latitude, longitude}.
 * - find-location: the places whose name or description contains the location text, ignoring
 *   case; find-postal-code: the places whose extra "postalCode" equals the postal code. Both keep,
 *   when a countryCode is given, only places whose extra "countryCode" equals it.
 * - find-location-cell: of the accounts' latest locations whose extras mcc, net, area and cell
 *   equal those given, the newest (by timestamp); 1404 if none.
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Predicate;

import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class VoilappOperations {

    /** How near, in metres, a device is to be in tracking-info. */
    static final double NEAR = 1000;

    static void register(GeoQServer server) {
        server.register("soa.api.voilapp.login-app", VoilappOperations::loginApp);
        server.register("soa.api.voilapp.info-app", VoilappOperations::infoApp);
        server.register("soa.api.voilapp.send-form", VoilappOperations::sendForm);
        server.register("soa.api.voilapp.tracking-info", VoilappOperations::trackingInfo);
        server.register("soa.api.voilapp.find-location", call -> {
            String location = call.required("location").toLowerCase(Locale.ROOT);
            return Reply.ok(places(call, p -> contains(p, "name", location) || contains(p, "description", location)));
        });
        server.register("soa.api.voilapp.find-postal-code", call -> {
            String postalCode = call.required("postalCode");
            return Reply.ok(places(call, p -> postalCode.equals(extra(p.getAsJsonArray("extra"), "postalCode"))));
        });
        server.register("soa.api.voilapp.find-location-cell", VoilappOperations::findLocationCell);
    }

    static Reply loginApp(Call call) throws Fault {
        JsonObject account = GeoQServer.findAccount(call.app(), "username", call.required("username"));
        if (account == null || !account.has("password") || !account.get("password").getAsString().equals(call.param("password"))) {
            throw new Fault("1002", "Wrong user or password");
        }
        return Reply.ok(account.has("extra") ? account.get("extra").deepCopy() : new JsonArray());
    }

    static Reply infoApp(Call call) throws Fault {
        String appname = call.required("appname");
        String text = StorageOperations.readText(call.app(), appname, "/" + appname + ".properties");
        if (text == null) {
            throw Fault.notFound("properties of " + appname);
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(text));
        } catch (IOException | IllegalArgumentException e) {
            throw new Fault("1001", "Not a properties file: " + e.getMessage());
        }
        List<String> wanted = new ArrayList<String>();
        for (JsonElement e : call.extras("extra")) {
            wanted.add(e.getAsJsonObject().get("name").getAsString());
        }
        List<JsonObject> parameters = new ArrayList<JsonObject>();
        for (String name : new java.util.TreeSet<String>(properties.stringPropertyNames())) {
            if (wanted.isEmpty() || wanted.contains(name)) {
                parameters.add(GeoQServer.extra(name, properties.getProperty(name)));
            }
        }
        return Reply.ok(parameters);
    }

    static Reply sendForm(Call call) throws Fault {
        JsonObject form = new JsonObject();
        form.addProperty("resourceId", call.server.newId());
        form.addProperty("form", call.required("form"));
        if (call.account() != null) {
            form.addProperty("accountId", call.account().get("resourceId").getAsString());
        }
        call.app().table("forms").put(form.get("resourceId").getAsString(), form);
        return Reply.ok(Collections.singletonList(UserOperations.resourceId(form.get("resourceId").getAsString())));
    }

    static Reply trackingInfo(Call call) throws Fault {
        double latitude = call.number("latitude");
        double longitude = call.number("longitude");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject place : places(call, p -> true)) {
            try {
                double d = UserOperations.greatCircle(latitude, longitude,
                        place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            } catch (RuntimeException e) {
                // a place without a position is near nothing
            }
        }
        JsonArray devices = new JsonArray();
        for (JsonObject account : UserOperations.accounts(call.app())) {
            JsonObject location = account.getAsJsonObject("location");
            if (location != null && UserOperations.greatCircle(latitude, longitude,
                    location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble()) <= NEAR) {
                JsonObject device = UserOperations.resourceId(account.get("resourceId").getAsString());
                device.addProperty("latitude", location.get("latitude").getAsString());
                device.addProperty("longitude", location.get("longitude").getAsString());
                devices.add(device);
            }
        }
        JsonObject info = new JsonObject();
        info.add("place", nearest);
        info.add("devices", devices);
        return Reply.ok(info);
    }

    static Reply findLocationCell(Call call) throws Fault {
        String[] keys = {"mcc", "net", "area", "cell"};
        call.required("cell");
        JsonObject newest = null;
        for (JsonObject account : UserOperations.accounts(call.app())) {
            JsonObject location = account.getAsJsonObject("location");
            if (location == null) {
                continue;
            }
            boolean match = true;
            for (String key : keys) {
                match &= call.param(key) == null || call.param(key).equals(extra(location.getAsJsonArray("extra"), key));
            }
            if (match && (newest == null
                    || location.get("timestamp").getAsLong() > newest.get("timestamp").getAsLong())) {
                newest = location;
            }
        }
        if (newest == null) {
            throw Fault.notFound("location of cell " + call.param("cell"));
        }
        return Reply.ok(newest.deepCopy());
    }

    /** The application's places that pass the test and, if a countryCode is given, have it. */
    static List<JsonObject> places(Call call, Predicate<JsonObject> test) {
        String countryCode = call.param("countryCode");
        return PlaceOperations.places(call, place -> test.test(place)
                && (countryCode == null || countryCode.equals(extra(place.getAsJsonArray("extra"), "countryCode"))));
    }

    static boolean contains(JsonObject place, String field, String text) {
        JsonElement e = place.get(field);
        return e != null && !e.isJsonNull() && e.getAsString().toLowerCase(Locale.ROOT).contains(text);
    }

    /** The value of the named extra, or null. */
    static String extra(JsonArray extras, String name) {
        if (extras != null) {
            for (JsonElement e : extras) {
                JsonObject extra = e.getAsJsonObject();
                if (name.equals(extra.get("name").getAsString()) && extra.has("value") && !extra.get("value").isJsonNull()) {
                    return extra.get("value").getAsString();
                }
            }
        }
        return null;
    }
}
