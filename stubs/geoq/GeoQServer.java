/*
 * Stand-in for the GeoQ platform server, which can't be had here. A small working replacement,
 * in memory, on the JDK's HTTP server and Gson: logins, sessions and their tokens, the operation
 * endpoint, asynchronous and scheduled calls. The operations of each domain register themselves
 * from the classes beside this one (UserOperations, ...).
 *
 * Scheduled calls take a Quartz cron pattern (seconds first), read in the zone of the timezone
 * header (UTC without it). Error codes: 1000 unknown operation, 1001 bad parameter, 1002 refused
 * login, 1003 missing or unknown token, 1004 unknown refresh token, 1006 expired token,
 * 1404 unknown resource, 1409 resource already there.
 *
 * Run alone: java -cp ... geoq.GeoQServer PORT API APIKEY SECRETKEY
 */
package geoq;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every request gets HTTP 200 and a JSON Reply whose response field is OK, WARNING or ERROR, and a
 * Fault thrown while handling it becomes an ERROR reply with the Fault's code. handle records the
 * URI and reads the query and then the body into one map, so a body parameter replaces a query
 * parameter of the same name. It sends auth and auth/user to login, and sends
 * exec/{api}/{operation}[/{id}] to exec once the token's session is found to belong to that api.
 * exec runs the operation at once, or, for an async or scheduled call, stores a batch under a new
 * ticket and answers WARNING with that ticket. The operation then runs later on the single worker
 * thread, and its result is written into the batch that info-async returns. A session keeps the
 * expiry set by the token lifetime in force when it was opened.
 */
public class GeoQServer {

    /** One operation of the platform: its answer to a call. */
    public interface Operation {
        Reply run(Call call) throws Fault;
    }

    /** A refusal: the reply is ERROR with this code and message. */
    public static class Fault extends Exception {
        final String code;

        public Fault(String code, String message) {
            super(message);
            this.code = code;
        }

        public static Fault notFound(String what) {
            return new Fault("1404", "Unknown " + what);
        }
    }

    /** The JSON reply the clients read. */
    public static class Reply {
        String response = "OK";
        String messageCode;
        String message;
        String type;
        Object data;
        String ticket;
        Map<String, String> paging;
        JsonObject authenticate;

        public static Reply ok(Object data) {
            Reply r = new Reply();
            r.data = data;
            return r;
        }

        public static Reply warning(String ticket) {
            Reply r = new Reply();
            r.response = "WARNING";
            r.ticket = ticket;
            return r;
        }

        public static Reply error(String code, String message) {
            Reply r = new Reply();
            r.response = "ERROR";
            r.messageCode = code;
            r.message = message;
            return r;
        }

        /** The page of items that the call's offset and items parameters ask for. */
        public static Reply page(List<?> all, Call call) {
            int offset = call.intParam("offset", 0);
            int items = call.intParam("items", all.size());
            int from = Math.min(Math.max(offset, 0), all.size());
            List<?> page = new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + Math.max(items, 0))));
            Reply r = ok(page);
            r.paging = new LinkedHashMap<String, String>();
            r.paging.put("items", String.valueOf(page.size()));
            r.paging.put("totalItems", String.valueOf(all.size()));
            r.paging.put("offset", String.valueOf(from));
            return r;
        }

        public Reply ticket(String ticket) {
            this.ticket = ticket;
            return this;
        }
    }

    /** An application: its keys, tracking profile and stored resources. */
    public static class App {
        final String api;
        final String apikey;
        final String secretkey;
        /** Extras profileMinUpdateTime, profileMinDistance and profilePeriodicTaskTime. */
        final JsonArray profile = new JsonArray();
        final Map<String, Map<String, JsonObject>> tables = new ConcurrentHashMap<String, Map<String, JsonObject>>();

        public App(String api, String apikey, String secretkey) {
            this.api = api;
            this.apikey = apikey;
            this.secretkey = secretkey;
        }

        public App profile(long minUpdateTime, float minDistance, int periodicTaskTimeSeconds) {
            profile.add(extra("profileMinUpdateTime", String.valueOf(minUpdateTime)));
            profile.add(extra("profileMinDistance", String.valueOf(minDistance)));
            profile.add(extra("profilePeriodicTaskTime", String.valueOf(periodicTaskTimeSeconds)));
            return this;
        }

        /** A named table of this application's resources by id, in order of creation. */
        public Map<String, JsonObject> table(String name) {
            return tables.computeIfAbsent(name, n -> java.util.Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>()));
        }

        /** The row of a table, or a Fault naming what is unknown. */
        public JsonObject get(String table, String id) throws Fault {
            JsonObject row = id == null ? null : table(table).get(id);
            if (row == null) {
                throw Fault.notFound(table + " " + id);
            }
            return row;
        }

        /** The accounts: users and devices, public fields plus password, refreshToken, deviceId. */
        public Map<String, JsonObject> accounts() {
            return table("accounts");
        }
    }

    /** A session a login opened. */
    public static class Session {
        final App app;
        final String token;
        final int userType;
        final long expires;
        volatile JsonObject account;

        Session(App app, String token, int userType, JsonObject account, long expires) {
            this.app = app;
            this.token = token;
            this.userType = userType;
            this.account = account;
            this.expires = expires;
        }
    }

    /** One call of an operation. */
    public static class Call {
        public final GeoQServer server;
        public final Session session;
        public final String operation;
        /** The path segment after the operation, or null. */
        public final String id;
        public final Map<String, String> params;
        public String fileName;
        public byte[] file;

        Call(GeoQServer server, Session session, String operation, String id, Map<String, String> params) {
            this.server = server;
            this.session = session;
            this.operation = operation;
            this.id = id;
            this.params = params;
        }

        public App app() {
            return session.app;
        }

        /** The caller's account, or null for an application or anonymous session. */
        public JsonObject account() {
            return session.account;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String required(String name) throws Fault {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Fault("1001", "Missing parameter " + name);
            }
            return value;
        }

        public int intParam(String name, int otherwise) {
            try {
                return params.containsKey(name) ? Integer.parseInt(params.get(name).trim()) : otherwise;
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        public double number(String name) throws Fault {
            try {
                return Double.parseDouble(required(name).trim());
            } catch (NumberFormatException e) {
                throw new Fault("1001", "Not a number: " + name);
            }
        }

        /** The extras a parameter carries as a JSON list of {name, value}; an empty list if none, 1001 if not such a list. */
        public JsonArray extras(String name) throws Fault {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return new JsonArray();
            }
            try {
                return checkedExtras(JsonParser.parseString(value).getAsJsonArray());
            } catch (RuntimeException e) {
                throw new Fault("1001", "Not a list of extras: " + name);
            }
        }

        /** A new row of the table: a new resourceId, the parameters named and the extras. */
        public JsonObject newRow(String table, String... fields) throws Fault {
            JsonObject row = new JsonObject();
            String id = server.newId();
            row.addProperty("resourceId", id);
            for (String field : fields) {
                row.addProperty(field, params.get(field));
            }
            row.add("extra", extras("extra"));
            app().table(table).put(id, row);
            return row;
        }

        /** The id named by the path segment, or else by the parameter given. */
        public String idOr(String param) {
            return id != null ? id : params.get(param);
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Map<String, App> apps = new ConcurrentHashMap<String, App>();
    private final Map<String, Operation> operations = new ConcurrentHashMap<String, Operation>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, JsonObject> batches = new ConcurrentHashMap<String, JsonObject>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final AtomicLong ids = new AtomicLong();
    private volatile long tokenLifetime = 3600000;
    /** The URI of each request received, as a web server's access log keeps it. */
    public final List<String> accessLog = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public GeoQServer(int port, App... applications) throws IOException {
        for (App app : applications) {
            apps.put(app.api, app);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/1.0/json/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        register("soa.api.scheduler.info-async", call -> {
            JsonObject batch = batches.get(call.required("ticket"));
            if (batch == null) {
                throw Fault.notFound("ticket " + call.param("ticket"));
            }
            return Reply.ok(batch);
        });
        UserOperations.register(this);
        GroupOperations.register(this);
        LayerOperations.register(this);
        PlaceOperations.register(this);
        TriggerOperations.register(this);
        MessagingOperations.register(this);
        StorageOperations.register(this);
        TrackingEventOperations.register(this);
        VoilappOperations.register(this);
    }

    public static void main(String[] args) throws IOException {
        GeoQServer server = new GeoQServer(Integer.parseInt(args[0]), new App(args[1], args[2], args[3]));
        server.start();
        System.out.println("GeoQ stand-in on http://127.0.0.1:" + server.port());
    }

    public GeoQServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        worker.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Tokens issued from now on live this long. */
    public void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    /** Answers the operation that stood under the name before. */
    public Operation register(String operation, Operation op) {
        return operations.put(operation, op);
    }

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public static JsonObject extra(String name, String value) {
        JsonObject extra = new JsonObject();
        extra.addProperty("name", name);
        extra.addProperty("value", value);
        return extra;
    }

    /** The list as it is when each item is an object with a name; a RuntimeException otherwise. */
    public static JsonArray checkedExtras(JsonArray extras) {
        for (JsonElement extra : extras) {
            extra.getAsJsonObject().get("name").getAsString();
        }
        return extras;
    }

    /** A copy of a row without the fields named, for a reply. */
    public static JsonObject without(JsonObject row, String... hidden) {
        JsonObject copy = row.deepCopy();
        for (String name : hidden) {
            copy.remove(name);
        }
        return copy;
    }

    /** Opens a session of the account in the application and answers its token. */
    public String openSession(App app, int userType, JsonObject account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(app, token, userType, account, System.currentTimeMillis() + tokenLifetime));
        return token;
    }

    /** Every session of the account ends. */
    public void endSessions(JsonObject account) {
        sessions.values().removeIf(s -> s.account == account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        accessLog.add(exchange.getRequestURI().toString());
        try {
            String path = exchange.getRequestURI().getRawPath().substring("/1.0/json/".length());
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            Call call = null;
            if (path.startsWith("exec/")) {
                String[] parts = path.substring(5).split("/", 3);
                Session session = session(exchange.getRequestHeaders().getFirst("token"));
                if (parts.length < 2 || !session.app.api.equals(parts[0])) {
                    throw new Fault("1003", "The token is not of this application");
                }
                call = new Call(this, session, parts[1], parts.length > 2 ? parts[2] : null, params);
            }
            readBody(exchange, params, call);
            if (path.equals("auth") || path.equals("auth/user")) {
                reply = login(path.equals("auth"), params);
            } else if (call != null) {
                reply = exec(call, exchange.getRequestHeaders().getFirst("async"),
                        exchange.getRequestHeaders().getFirst("scheduled"), exchange.getRequestHeaders().getFirst("timezone"));
            } else {
                reply = Reply.error("1000", "Unknown path " + path);
            }
        } catch (Fault f) {
            reply = Reply.error(f.code, f.getMessage());
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Session session(String token) throws Fault {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new Fault("1003", "Missing or unknown token");
        }
        if (System.currentTimeMillis() > session.expires) {
            throw new Fault("1006", "Expired token");
        }
        return session;
    }

    private Reply login(boolean asApplication, Map<String, String> params) throws Fault {
        App app = apps.get(String.valueOf(params.get("api")));
        if (app == null || !app.apikey.equals(params.get("apikey"))) {
            throw new Fault("1002", "Unknown application or apikey");
        }
        JsonObject account = null;
        int userType = 4;
        if (asApplication) {
            if (!app.secretkey.equals(params.get("secretkey"))) {
                throw new Fault("1002", "Wrong secret key");
            }
            userType = 1;
        } else if (params.get("user") != null) {
            account = findAccount(app, "username", params.get("user"));
            if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
                throw new Fault("1002", "Wrong user or password");
            }
            userType = 2;
        } else if (params.get("refreshToken") != null) {
            account = findAccount(app, "refreshToken", params.get("refreshToken"));
            if (account == null) {
                throw new Fault("1004", "Unknown refresh token");
            }
            userType = 3;
        }
        JsonObject authenticate = new JsonObject();
        authenticate.addProperty("token", openSession(app, userType, account));
        authenticate.addProperty("serializerClass", "json");
        if (account != null) {
            authenticate.addProperty("resourceId", account.get("resourceId").getAsString());
        }
        Reply reply = new Reply();
        reply.authenticate = authenticate;
        return reply;
    }

    /** The account of the application whose field has this value, or null. */
    public static JsonObject findAccount(App app, String field, String value) {
        synchronized (app.accounts()) {
            for (JsonObject account : app.accounts().values()) {
                JsonElement e = account.get(field);
                if (e != null && !e.isJsonNull() && e.getAsString().equals(value)) {
                    return account;
                }
            }
        }
        return null;
    }

    private Reply exec(Call call, String async, String scheduled, String timezone) throws Fault {
        Operation op = operations.get(call.operation);
        if (op == null) {
            throw new Fault("1000", "Unknown operation " + call.operation);
        }
        boolean later = "true".equals(async);
        if (!later && (scheduled == null || scheduled.isEmpty())) {
            return op.run(call);
        }
        String ticket = UUID.randomUUID().toString();
        JsonObject batch = new JsonObject();
        batch.addProperty("ticket", ticket);
        batch.addProperty("process", call.operation);
        batch.addProperty("timezone", timezone);
        batch.addProperty("pendingTimestamp", System.currentTimeMillis());
        batch.addProperty("processingTimestamp", 0);
        batch.addProperty("endedTimestamp", 0);
        batches.put(ticket, batch);
        long delay = 0;
        if (!later) {
            try {
                ZoneId zone = timezone == null || timezone.isEmpty() ? ZoneId.of("UTC") : ZoneId.of(timezone);
                ExecutionTime time = ExecutionTime.forCron(new CronParser(
                        CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)).parse(scheduled));
                ZonedDateTime now = ZonedDateTime.now(zone);
                delay = java.time.Duration.between(now, time.nextExecution(now).orElseThrow()).toMillis();
            } catch (RuntimeException e) {
                batches.remove(ticket);
                throw new Fault("1001", "Bad schedule: " + e.getMessage());
            }
        }
        worker.schedule(() -> {
            batch.addProperty("processingTimestamp", System.currentTimeMillis());
            Reply reply;
            try {
                reply = op.run(call);
            } catch (Fault f) {
                reply = Reply.error(f.code, f.getMessage());
            } catch (RuntimeException e) {
                reply = Reply.error("1001", String.valueOf(e.getMessage()));
            }
            JsonObject message = new JsonObject();
            message.addProperty("response", reply.response);
            message.addProperty("messageCode", reply.messageCode);
            message.addProperty("message", reply.message);
            batch.add("message", message);
            batch.addProperty("endedTimestamp", System.currentTimeMillis());
        }, Math.max(delay, 0), TimeUnit.MILLISECONDS);
        return Reply.warning(ticket);
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Call call) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null && call != null) {
                    call.fileName = fileName;
                    call.file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else if (name != null) {
                    java.util.regex.Matcher charset = java.util.regex.Pattern.compile("charset=([\\w-]+)").matcher(headers);
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1),
                            charset.find() ? java.nio.charset.Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
