/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the storage operations.
 *
 * Each application keeps, per appname, a tree of folders and files in its table "nodes"; a row
 * has the fields of soa.api.storage.Node (resourceId, name, path, type, content, extra) plus the
 * hidden "appname". Paths are absolute, "/" separated ("/docs/a.txt"; a missing leading "/" is
 * added, a trailing one dropped); the root "/" is always there and has no row. A file's row
 * carries "content": the file's bytes in Base64; a folder has no content and answers its
 * children (one level, without their content) from list. Files have type "file", folders the
 * fileFolderType given to create-folder, or "folder". upload-file puts the file, under its own
 * name, in the folder named by path; add-file-to-folder copies the file at fromPath into the
 * folder at toPath; add-properties-file stores at path a properties file (name=value lines)
 * made from the extras. list's extra, when given, keeps only the children carrying every
 * {name, value} of it. Unknown paths and ids answer 1404.
 */
package geoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import geoq.GeoQServer.App;
import geoq.GeoQServer.Call;
import geoq.GeoQServer.Fault;
import geoq.GeoQServer.Reply;

public class StorageOperations {

    static void register(GeoQServer server) {
        server.register("soa.api.storage.create-folder", StorageOperations::createFolder);
        server.register("soa.api.storage.upload-file", StorageOperations::uploadFile);
        server.register("soa.api.storage.get-file", StorageOperations::getFile);
        server.register("soa.api.storage.list", StorageOperations::list);
        server.register("soa.api.storage.delete-file", StorageOperations::deleteFile);
        server.register("soa.api.storage.add-file-to-folder", StorageOperations::addFileToFolder);
        server.register("soa.api.storage.add-properties-file", StorageOperations::addPropertiesFile);
    }

    /**
     * Stores a file at path in the storage of appname of the application (folders made as
     * needed), replacing one already there, and answers its id.
     */
    static String writeFile(GeoQServer server, GeoQServer.App app, String appname, String path, byte[] content) {
        return writeFile(server, app, appname, path, content, new JsonArray());
    }

    static String writeFile(GeoQServer server, App app, String appname, String path, byte[] content, JsonArray extra) {
        Map<String, JsonObject> nodes = app.table("nodes");
        synchronized (nodes) {
            path = normalize(path);
            JsonObject row = find(app, appname, path);
            if (row == null) {
                folders(server, app, appname, parent(path), "folder", new JsonArray());
                row = newNode(server, appname, path, "file", extra);
                nodes.put(row.get("resourceId").getAsString(), row);
            } else {
                row.addProperty("type", "file");
                row.add("extra", extra);
            }
            row.addProperty("content", Base64.getEncoder().encodeToString(content));
            return row.get("resourceId").getAsString();
        }
    }

    /** The text of the file at path in the storage of appname, or null if there is none. */
    static String readText(App app, String appname, String path) {
        JsonObject row = find(app, appname, normalize(path));
        return row == null || !row.has("content") ? null
                : new String(Base64.getDecoder().decode(row.get("content").getAsString()), StandardCharsets.UTF_8);
    }

    static String normalize(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    static JsonObject find(App app, String appname, String path) {
        Map<String, JsonObject> nodes = app.table("nodes");
        synchronized (nodes) {
            for (JsonObject row : nodes.values()) {
                if (row.get("appname").getAsString().equals(appname) && row.get("path").getAsString().equals(path)) {
                    return row;
                }
            }
        }
        return null;
    }

    static JsonObject newNode(GeoQServer server, String appname, String path, String type, JsonArray extra) {
        JsonObject row = new JsonObject();
        row.addProperty("resourceId", server.newId());
        row.addProperty("appname", appname);
        row.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        row.addProperty("path", path);
        row.addProperty("type", type);
        row.add("extra", extra);
        return row;
    }

    /** The folder at path and those above it, made where missing; the folder's row, or null for the root. */
    static JsonObject folders(GeoQServer server, App app, String appname, String path, String type, JsonArray extra) {
        if (path.equals("/")) {
            return null;
        }
        JsonObject row = find(app, appname, path);
        if (row == null) {
            folders(server, app, appname, parent(path), "folder", new JsonArray());
            row = newNode(server, appname, path, type, extra);
            app.table("nodes").put(row.get("resourceId").getAsString(), row);
        }
        return row;
    }

    /** The node the call names: by the id segment, or by appname and path. */
    static JsonObject node(Call call) throws Fault {
        if (call.id != null) {
            return call.app().get("nodes", call.id);
        }
        String path = normalize(call.required("path"));
        JsonObject row = find(call.app(), call.required("appname"), path);
        if (row == null) {
            throw Fault.notFound("path " + path);
        }
        return row;
    }

    static boolean isFolder(JsonObject row) {
        return !row.has("content");
    }

    static boolean under(JsonObject row, String appname, String folder) {
        String path = row.get("path").getAsString();
        return row.get("appname").getAsString().equals(appname)
                && path.startsWith(folder.equals("/") ? "/" : folder + "/") && !path.equals(folder);
    }

    static Reply createFolder(Call call) throws Fault {
        String appname = call.required("appname");
        String path = normalize(call.required("path"));
        synchronized (call.app().table("nodes")) {
            if (path.equals("/") || find(call.app(), appname, path) != null) {
                throw new Fault("1409", "Already there: " + path);
            }
            String type = call.param("fileFolderType") == null ? "folder" : call.param("fileFolderType");
            JsonObject row = folders(call.server, call.app(), appname, path, type, call.extras("extra"));
            return Reply.ok(UserOperations.resourceId(row.get("resourceId").getAsString()));
        }
    }

    static Reply uploadFile(Call call) throws Fault {
        if (call.file == null || call.fileName == null || call.fileName.isEmpty()) {
            throw new Fault("1001", "Missing file");
        }
        String appname = call.required("appname");
        String folder = normalize(call.required("path"));
        JsonArray extra = call.extras("extra");
        synchronized (call.app().table("nodes")) {
            JsonObject there = find(call.app(), appname, folder);
            if (there != null && !isFolder(there)) {
                throw new Fault("1001", "Not a folder: " + folder);
            }
            return Reply.ok(UserOperations.resourceId(writeFile(call.server, call.app(), appname,
                    folder + "/" + call.fileName, call.file, extra)));
        }
    }

    static Reply getFile(Call call) throws Fault {
        return Reply.ok(GeoQServer.without(node(call), "appname"));
    }

    static Reply list(Call call) throws Fault {
        String appname = call.required("appname");
        String path = normalize(call.required("path"));
        JsonObject folder;
        if (path.equals("/")) {
            folder = new JsonObject();
            folder.addProperty("name", "");
            folder.addProperty("path", "/");
            folder.addProperty("type", "folder");
        } else {
            folder = GeoQServer.without(node(call), "appname");
            if (folder.has("content")) {
                throw new Fault("1001", "Not a folder: " + path);
            }
        }
        JsonArray wanted = call.extras("extra");
        JsonArray children = new JsonArray();
        Map<String, JsonObject> nodes = call.app().table("nodes");
        synchronized (nodes) {
            for (JsonObject row : nodes.values()) {
                if (under(row, appname, path) && parent(row.get("path").getAsString()).equals(path)
                        && MessagingOperations.holds(row.getAsJsonArray("extra"), wanted)) {
                    children.add(GeoQServer.without(row, "appname", "content"));
                }
            }
        }
        folder.remove("appname");
        folder.add("children", children);
        return Reply.ok(folder);
    }

    static Reply deleteFile(Call call) throws Fault {
        Map<String, JsonObject> nodes = call.app().table("nodes");
        List<JsonObject> deleted = new ArrayList<JsonObject>();
        synchronized (nodes) {
            JsonObject row = node(call);
            String appname = row.get("appname").getAsString();
            String path = row.get("path").getAsString();
            for (JsonObject other : new ArrayList<JsonObject>(nodes.values())) {
                if (other == row || under(other, appname, path)) {
                    nodes.remove(other.get("resourceId").getAsString());
                    deleted.add(UserOperations.resourceId(other.get("resourceId").getAsString()));
                }
            }
        }
        return Reply.ok(deleted);
    }

    static Reply addFileToFolder(Call call) throws Fault {
        String appname = call.required("appname");
        String from = normalize(call.required("fromPath"));
        String to = normalize(call.required("toPath"));
        synchronized (call.app().table("nodes")) {
            JsonObject file = find(call.app(), appname, from);
            if (file == null || isFolder(file)) {
                throw Fault.notFound("file " + from);
            }
            JsonObject folder = find(call.app(), appname, to);
            if (!to.equals("/") && (folder == null || !isFolder(folder))) {
                throw Fault.notFound("folder " + to);
            }
            String id = writeFile(call.server, call.app(), appname, normalize(to + "/" + file.get("name").getAsString()),
                    Base64.getDecoder().decode(file.get("content").getAsString()), file.getAsJsonArray("extra").deepCopy());
            return Reply.ok(Collections.singletonList(UserOperations.resourceId(id)));
        }
    }

    static Reply addPropertiesFile(Call call) throws Fault {
        String appname = call.required("appname");
        String path = call.required("path");
        Properties properties = new Properties();
        for (JsonElement e : call.extras("extra")) {
            JsonObject extra = e.getAsJsonObject();
            properties.setProperty(extra.get("name").getAsString(),
                    extra.has("value") && !extra.get("value").isJsonNull() ? extra.get("value").getAsString() : "");
        }
        StringWriter text = new StringWriter();
        try {
            properties.store(text, null);
        } catch (IOException e) {
            throw new Fault("1001", e.getMessage());
        }
        String id = writeFile(call.server, call.app(), appname, path, text.toString().getBytes(StandardCharsets.UTF_8));
        return Reply.ok(Collections.singletonList(UserOperations.resourceId(id)));
    }
}
