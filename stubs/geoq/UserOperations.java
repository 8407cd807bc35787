/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the user and user-location
 * operations. An account is a row of the application's "accounts" table; password, refreshToken,
 * deviceId, notificationsToken, key and location (the latest) are kept but never answered.
 */
package geoq;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.UUID;

import geoq.GeoQServer.App;
import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class UserOperations {

    static final String[] HIDDEN = {"password", "refreshToken", "deviceId", "notificationsToken", "key", "location"};

    static void register(GeoQServer server) {
        server.register("soa.api.user.create-anonymous", UserOperations::createAnonymous);
        server.register("soa.api.user.update", UserOperations::update);
        server.register("soa.api.user.location.active-profile", UserOperations::activeProfile);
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

    static Reply activeProfile(Call call) throws Fault {
        JsonObject account = call.account();
        JsonObject location = account != null && account.has("location")
                ? account.getAsJsonObject("location").deepCopy() : new JsonObject();
        location.add("extra", call.app().profile.deepCopy());
        return Reply.ok(location);
    }
}
