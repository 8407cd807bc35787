/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the user and user-location
 * operations. An account is a row of the application's "accounts" table; password, refreshToken,
 * deviceId, notificationsToken, key and location (the latest) are kept but never answered.
 *
 * Registered users (create) log in with their username and password. A password reset
 * (password-lost) answers its ticket in the reply instead of mailing it; the open tickets are
 * rows {accountId} of the "passwordTickets" table, keyed by ticket, each used once by
 * password-change. Locations keep only the newest by timestamp (milliseconds; the time of the call
 * when none is given); nearby measures great-circle distance in metres to it. find-geocells
 * computes base32 geohash cells.
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import geoq.GeoQServer.App;
import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class UserOperations {

    static final String[] HIDDEN = {"password", "refreshToken", "deviceId", "notificationsToken", "key", "location"};

    static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    static final double EARTH_RADIUS = 6371008.8;

    static void register(GeoQServer server) {
        server.register("soa.api.user.create-anonymous", UserOperations::createAnonymous);
        server.register("soa.api.user.create", UserOperations::create);
        server.register("soa.api.user.info", call -> Reply.ok(view(call.app().get("accounts", call.id))));
        server.register("soa.api.user.update", UserOperations::update);
        server.register("soa.api.user.delete", UserOperations::delete);
        server.register("soa.api.user.list", UserOperations::list);
        server.register("soa.api.user.count", UserOperations::count);
        server.register("soa.api.user.find-username", UserOperations::findUsername);
        server.register("soa.api.user.list-in-group", UserOperations::listInGroup);
        server.register("soa.api.user.nearby", UserOperations::nearby);
        server.register("soa.api.user.password-lost", UserOperations::passwordLost);
        server.register("soa.api.user.password-change", UserOperations::passwordChange);
        server.register("soa.api.user.location.update", UserOperations::locationUpdate);
        server.register("soa.api.user.location.update-bulk", UserOperations::locationUpdateBulk);
        server.register("soa.api.user.location.active-profile", UserOperations::activeProfile);
        server.register("soa.api.user.location.find-geocells", UserOperations::findGeocells);
    }

    /** The account as the clients see it. */
    static JsonObject view(JsonObject account) {
        return GeoQServer.without(account, HIDDEN);
    }

    static JsonObject resourceId(String id) {
        JsonObject res = new JsonObject();
        res.addProperty("resourceId", id);
        return res;
    }

    /** A new account of the application with the device fields of the call. */
    static JsonObject newAccount(Call call) throws Fault {
        JsonObject account = new JsonObject();
        account.addProperty("resourceId", call.server.newId());
        for (String field : new String[] {"deviceId", "device", "platform", "version", "notificationsToken", "key"}) {
            account.addProperty(field, call.param(field));
        }
        account.add("extra", call.extras("extra"));
        account.addProperty("refreshToken", UUID.randomUUID().toString());
        return account;
    }

    static Reply createAnonymous(Call call) throws Fault {
        App app = call.app();
        if (call.session.userType != 4 || call.account() != null) {
            throw new Fault("1001", "Not an anonymous session");
        }
        String deviceId = call.required("deviceId");
        JsonObject known = GeoQServer.findAccount(app, "deviceId", deviceId);
        if (known != null) {
            return Reply.warning(known.get("refreshToken").getAsString());
        }
        JsonObject account = newAccount(call);
        app.accounts().put(account.get("resourceId").getAsString(), account);
        call.session.account = account;
        JsonObject data = resourceId(account.get("resourceId").getAsString());
        data.addProperty("refreshToken", account.get("refreshToken").getAsString());
        data.addProperty("token", call.session.token);
        return Reply.ok(data);
    }

    /** A registered user; the token answered is of a new session of that user. */
    static Reply create(Call call) throws Fault {
        App app = call.app();
        String username = call.required("username");
        String password = call.required("password");
        JsonObject account = newAccount(call);
        account.addProperty("username", username);
        account.addProperty("password", password);
        account.addProperty("email", call.param("email"));
        synchronized (app.accounts()) {
            if (GeoQServer.findAccount(app, "username", username) != null) {
                throw new Fault("1409", "Username already taken: " + username);
            }
            app.accounts().put(account.get("resourceId").getAsString(), account);
        }
        JsonObject data = resourceId(account.get("resourceId").getAsString());
        data.addProperty("refreshToken", account.get("refreshToken").getAsString());
        data.addProperty("token", call.server.openSession(app, 2, account));
        return Reply.ok(data);
    }

    static Reply update(Call call) throws Fault {
        JsonObject account = call.app().get("accounts", call.id);
        for (String field : new String[] {"email", "password", "version", "notificationsToken"}) {
            if (call.param(field) != null) {
                account.addProperty(field, call.param(field));
            }
        }
        if (call.param("extra") != null) {
            account.add("extra", call.extras("extra"));
        }
        return Reply.ok(Collections.singletonList(resourceId(call.id)));
    }

    static Reply delete(Call call) throws Fault {
        JsonObject account = call.app().get("accounts", call.id);
        call.app().accounts().remove(call.id);
        call.server.endSessions(account);
        return Reply.ok(Collections.singletonList(resourceId(call.id)));
    }

    /** A snapshot of the application's accounts, in order of creation. */
    static List<JsonObject> accounts(App app) {
        synchronized (app.accounts()) {
            return new ArrayList<JsonObject>(app.accounts().values());
        }
    }

    static Reply list(Call call) {
        String ids = call.param("accounts");
        List<String> wanted = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.trim().split("\\s*,\\s*"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject account : accounts(call.app())) {
            if (wanted == null || wanted.contains(account.get("resourceId").getAsString())) {
                found.add(view(account));
            }
        }
        return Reply.page(found, call);
    }

    static Reply count(Call call) {
        String platform = call.param("platform");
        int count = 0;
        for (JsonObject account : accounts(call.app())) {
            if (platform == null || platform.equals(text(account, "platform"))) {
                count++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalItems", String.valueOf(count));
        return Reply.ok(data);
    }

    static Reply findUsername(Call call) throws Fault {
        String name = call.required("name");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject account : accounts(call.app())) {
            String username = text(account, "username");
            if (username != null && username.contains(name)) {
                found.add(view(account));
            }
        }
        return Reply.page(found, call);
    }

    static Reply listInGroup(Call call) throws Fault {
        JsonObject group = call.app().table("groups").get(call.required("groupId"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (group != null && group.has("members")) {
            synchronized (group) {
                for (JsonElement member : group.getAsJsonArray("members")) {
                    JsonObject account = call.app().accounts().get(member.getAsString());
                    if (account != null) {
                        found.add(view(account));
                    }
                }
            }
        }
        return Reply.page(found, call);
    }

    static Reply nearby(Call call) throws Fault {
        double latitude = call.number("latitude");
        double longitude = call.number("longitude");
        double distance = call.number("distance");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject account : accounts(call.app())) {
            JsonObject location = account.getAsJsonObject("location");
            if (location != null && greatCircle(latitude, longitude, location.get("latitude").getAsDouble(),
                    location.get("longitude").getAsDouble()) <= distance) {
                JsonObject device = resourceId(account.get("resourceId").getAsString());
                device.addProperty("latitude", location.get("latitude").getAsString());
                device.addProperty("longitude", location.get("longitude").getAsString());
                found.add(device);
            }
        }
        return Reply.ok(found);
    }

    /** Haversine distance in metres. */
    static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Reply passwordLost(Call call) throws Fault {
        JsonObject account = null;
        if (call.param("username") != null) {
            account = GeoQServer.findAccount(call.app(), "username", call.param("username"));
        } else if (call.param("email") != null) {
            account = GeoQServer.findAccount(call.app(), "email", call.param("email"));
        }
        if (account == null) {
            throw Fault.notFound("user " + (call.param("username") != null ? call.param("username") : call.param("email")));
        }
        String id = account.get("resourceId").getAsString();
        String ticket = UUID.randomUUID().toString();
        JsonObject reset = new JsonObject();
        reset.addProperty("accountId", id);
        call.app().table("passwordTickets").put(ticket, reset);
        return Reply.ok(Collections.singletonList(resourceId(id))).ticket(ticket);
    }

    static Reply passwordChange(Call call) throws Fault {
        String password = call.required("password");
        JsonObject reset = call.app().table("passwordTickets").remove(call.required("ticket"));
        if (reset == null) {
            throw Fault.notFound("ticket " + call.param("ticket"));
        }
        String id = reset.get("accountId").getAsString();
        call.app().get("accounts", id).addProperty("password", password);
        return Reply.ok(Collections.singletonList(resourceId(id)));
    }

    static Reply locationUpdate(Call call) throws Fault {
        JsonObject account = call.app().get("accounts", call.id);
        call.number("latitude"); // refuses a point that is not numbers
        call.number("longitude");
        store(account, call.required("latitude"), call.required("longitude"), call.param("timestamp"), call.extras("extra"));
        return Reply.ok(Collections.singletonList(resourceId(call.id)));
    }

    static Reply locationUpdateBulk(Call call) throws Fault {
        JsonObject account = call.app().get("accounts", call.id);
        JsonArray updates;
        try {
            updates = JsonParser.parseString(call.required("updates")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Fault("1001", "Not a list of locations: updates");
        }
        for (JsonElement element : updates) {
            try {
                JsonObject update = element.getAsJsonObject();
                JsonElement extra = update.get("extra");
                update.get("latitude").getAsDouble(); // refuses a point that is not numbers
                update.get("longitude").getAsDouble();
                store(account, update.get("latitude").getAsString(), update.get("longitude").getAsString(),
                        text(update, "timestamp"), extra == null || extra.isJsonNull() ? new JsonArray()
                                : GeoQServer.checkedExtras(extra.isJsonArray() ? extra.getAsJsonArray() : JsonParser.parseString(extra.getAsString()).getAsJsonArray()));
            } catch (RuntimeException e) {
                throw new Fault("1001", "Not a location: " + element);
            }
        }
        return Reply.ok(Collections.singletonList(resourceId(call.id)));
    }

    /** Keeps the location as the account's latest unless a newer one is there. */
    static void store(JsonObject account, String lat, String lon, String timestamp, JsonArray extra) throws Fault {
        long time;
        try {
            time = timestamp == null || timestamp.isEmpty() ? System.currentTimeMillis() : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            throw new Fault("1001", "Not a timestamp: " + timestamp);
        }
        synchronized (account) {
            JsonObject latest = account.getAsJsonObject("location");
            if (latest != null && latest.get("timestamp").getAsLong() > time) {
                return;
            }
            JsonObject location = new JsonObject();
            location.addProperty("latitude", lat);
            location.addProperty("longitude", lon);
            location.addProperty("timestamp", String.valueOf(time));
            location.add("extra", extra);
            account.add("location", location);
        }
    }

    static Reply activeProfile(Call call) throws Fault {
        JsonObject account = call.account();
        JsonObject location = account != null && account.has("location")
                ? account.getAsJsonObject("location").deepCopy() : new JsonObject();
        location.add("extra", call.app().profile.deepCopy());
        return Reply.ok(location);
    }

    static Reply findGeocells(Call call) throws Fault {
        double latitude = call.number("latitude");
        double longitude = call.number("longitude");
        int depth = (int) call.number("depth");
        if (depth < 1 || depth > 12) {
            throw new Fault("1001", "Bad depth: " + depth);
        }
        double[] cell = bounds(geohash(latitude, longitude, depth));
        double height = cell[2] - cell[0];
        double width = cell[3] - cell[1];
        double midLat = (cell[0] + cell[2]) / 2;
        double midLon = (cell[1] + cell[3]) / 2;
        Set<String> hashes = new LinkedHashSet<String>();
        hashes.add(geohash(latitude, longitude, depth));
        if ("true".equalsIgnoreCase(call.param("neighbours"))) {
            for (int dLat = -1; dLat <= 1; dLat++) {
                for (int dLon = -1; dLon <= 1; dLon++) {
                    double lat = midLat + dLat * height;
                    double lon = midLon + dLon * width;
                    lon = lon > 180 ? lon - 360 : lon < -180 ? lon + 360 : lon;
                    if (Math.abs(lat) < 90) {
                        hashes.add(geohash(lat, lon, depth));
                    }
                }
            }
        }
        List<JsonObject> cells = new ArrayList<JsonObject>();
        for (String hash : hashes) {
            double[] b = bounds(hash);
            JsonObject row = new JsonObject();
            row.addProperty("geohash", hash);
            row.addProperty("minLatitude", String.valueOf(b[0]));
            row.addProperty("minLongitude", String.valueOf(b[1]));
            row.addProperty("maxLatitude", String.valueOf(b[2]));
            row.addProperty("maxLongitude", String.valueOf(b[3]));
            cells.add(row);
        }
        return Reply.ok(cells);
    }

    /** The base32 geohash of the point, of the given length. */
    static String geohash(double latitude, double longitude, int length) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < length) {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /** The cell's bounds: minLatitude, minLongitude, maxLatitude, maxLongitude. */
    static double[] bounds(String hash) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        boolean even = true;
        for (char c : hash.toCharArray()) {
            int ch = BASE32.indexOf(c);
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = even ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((ch >> bit & 1) == 1) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        return new double[] {lat[0], lon[0], lat[1], lon[1]};
    }

    static String text(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
