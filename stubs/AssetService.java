/*
 * A small working replacement for the asset and lock services that GLAMble talks to over REST,
 * which can't be had here. An HTTP server on 127.0.0.1 serving exactly the paths that
 * Network_Interface calls, over the users, categories, assets and locks it loads from
 * stubs/asset-service.json and keeps in memory. The codes are in the JSON body (rc, rm), as the
 * app reads them; requests after login must carry the Basic authorization or the KSES-Token that
 * login gave, or get HTTP 401.
 * Start: java -cp target/classes:target/test-classes:<gson jar> stubs.AssetService [port]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AssetService {
    final Gson gson = new Gson();
    final JsonArray users, assets, locks;
    /** The asset categories served. */
    public final JsonArray categories;
    /** Schedule requests received, by lock id. */
    public final Map<String, List<JsonObject>> schedules = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final HttpServer server;

    public AssetService(int port) throws IOException {
        JsonObject data;
        try (FileReader in = new FileReader("stubs/asset-service.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        users = data.getAsJsonArray("users");
        categories = data.getAsJsonArray("categories");
        assets = data.getAsJsonArray("assets");
        locks = data.getAsJsonArray("locks");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AssetService service = new AssetService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Asset and lock service on http://127.0.0.1:" + service.port());
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST") && path.equals("/assetservice/login")) {
            login(exchange, form(body));
            return;
        }
        if (!authorized(exchange)) {
            reply(exchange, 401, null);
            return;
        }
        if (method.equals("GET") && path.equals("/assetservice/system/ping")) {
            reply(exchange, 200, result(200, "pong", null));
        } else if (method.equals("GET") && path.equals("/assetservice/scan/categories")) {
            reply(exchange, 200, result(200, null, categories));
        } else if (method.equals("GET") && path.startsWith("/assetservice/scan/")) {
            reply(exchange, 200, result(200, null, assetByTag(Long.parseLong(path.substring("/assetservice/scan/".length())))));
        } else if (method.equals("POST") && path.equals("/assetservice/scan")) {
            reply(exchange, 200, result(200, "Asset stored", addAsset(JsonParser.parseString(body).getAsJsonObject())));
        } else if (method.equals("GET") && path.equals("/glamservice/lock/auto/min/description")) {
            String filter = form(query).getOrDefault("filter", "").toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonElement lock : locks)
                if (lock.getAsJsonObject().get("description").getAsString().toLowerCase().contains(filter))
                    found.add(lock);
            reply(exchange, 200, result(200, null, found));
        } else if (method.equals("GET") && path.startsWith("/glamservice/lock/find/by/rf/")) {
            JsonObject asset = assetByTag(Long.parseLong(path.substring("/glamservice/lock/find/by/rf/".length())));
            reply(exchange, 200, result(200, null, asset == null || !asset.has("lockId") ? null : lock(asset.get("lockId").getAsString())));
        } else if (method.equals("POST") && path.equals("/glamservice/supervisor/schedule/keyholder")) {
            schedule(exchange, JsonParser.parseString(body).getAsJsonArray());
        } else {
            reply(exchange, 404, null);
        }
    }

    void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = user(form.get("username"), form.get("password"));
        if (user == null) {
            reply(exchange, 401, result(401, "Wrong username or password", null));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("userName").getAsString());
        JsonObject session = new JsonObject();
        session.addProperty("isActive", true);
        session.addProperty("token", token);
        session.addProperty("userId", user.get("userId").getAsString());
        session.addProperty("userName", user.get("userName").getAsString());
        exchange.getResponseHeaders().add("KSES-Token", token);
        reply(exchange, 200, result(200, "Logged in", session));
    }

    /** The user with the name and password (the MD5 the app sends, in either case), or null. */
    JsonObject user(String name, String password) {
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("userName").getAsString().equals(name) && user.get("password").getAsString().equalsIgnoreCase(password))
                return user;
        }
        return null;
    }

    boolean authorized(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("KSES-Token");
        if (token != null && tokens.containsKey(token))
            return true;
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic "))
            return false;
        String[] credentials = new String(Base64.getMimeDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && user(credentials[0], credentials[1]) != null;
    }

    JsonObject assetByTag(long rfid) {
        for (JsonElement asset : assets)
            if (asset.getAsJsonObject().has("tag") && asset.getAsJsonObject().get("tag").getAsLong() == rfid)
                return asset.getAsJsonObject();
        return null;
    }

    JsonObject lock(String lockId) {
        for (JsonElement lock : locks)
            if (lock.getAsJsonObject().get("lockId").getAsString().equals(lockId))
                return lock.getAsJsonObject();
        return null;
    }

    /** Stores a posted GlamAsset as an Asset and answers the stored one. */
    JsonObject addAsset(JsonObject posted) {
        JsonObject asset = new JsonObject();
        asset.addProperty("assetId", assets.size() + 1);
        asset.add("name", posted.get("name"));
        asset.add("description", posted.get("description"));
        asset.add("tag", posted.get("rfId"));
        asset.add("typeId", posted.get("typeId"));
        for (JsonElement category : categories)
            if (category.getAsJsonObject().get("id").getAsString().equals(posted.get("typeId").getAsString()))
                asset.add("category", category.getAsJsonObject().get("name"));
        asset.add("latitude", posted.get("latitude"));
        asset.add("longitude", posted.get("longitude"));
        asset.addProperty("commissionStatus", "New");
        assets.add(asset);
        return asset;
    }

    void schedule(HttpExchange exchange, JsonArray requests) throws IOException {
        for (JsonElement r : requests) {
            String lockId = r.getAsJsonObject().get("lockId").getAsString();
            if (lock(lockId) == null) {
                reply(exchange, 404, result(404, "Unknown lock " + lockId, null));
                return;
            }
        }
        for (JsonElement r : requests)
            schedules.computeIfAbsent(r.getAsJsonObject().get("lockId").getAsString(), k -> new ArrayList<>()).add(r.getAsJsonObject());
        reply(exchange, 200, result(200, "Schedule request sent for approval", new JsonArray()));
    }

    JsonObject result(int rc, String rm, JsonElement result) {
        JsonObject out = new JsonObject();
        out.addProperty("rc", rc);
        out.addProperty("rm", rm);
        out.add("result", result);
        return out;
    }

    static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        return form;
    }

    void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
