// Replacement for the association's API server, which can't be had here. It answers the app's
// pages, activities, login, attend and unattend calls on this machine from the data files in
// stubs/data, and keeps attendance in memory while it runs.
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    private static final Path DATA = Paths.get("stubs", "data");

    private final JsonArray mUsers;
    private final JsonArray mActivities;
    private final JsonObject mPages;
    private final HttpServer mServer;

    /**
     * Listens on the loopback address at the given port, under /api.
     */
    public ApiServer(int port) throws IOException {
        mUsers = read("users.json").getAsJsonArray();
        mActivities = read("activities.json").getAsJsonArray();
        mPages = read("pages.json").getAsJsonObject();

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        int status = 200;

        synchronized (this) {
            JsonObject user = findUser(exchange.getRequestHeaders());
            switch (call) {
                case "POST pages":
                    reply = mPages.deepCopy();
                    reply.addProperty("new_activities", countNewActivities(form));
                    break;
                case "GET activities":
                    JsonArray activities = new JsonArray();
                    for (JsonElement element : mActivities) {
                        JsonObject activity = element.getAsJsonObject().deepCopy();
                        activity.addProperty("attending", activity.getAsJsonArray("attendees").size());
                        activities.add(activity);
                    }
                    reply.add("activities", activities);
                    break;
                case "POST login":
                    user = null;
                    for (JsonElement element : mUsers) {
                        JsonObject candidate = element.getAsJsonObject();
                        if (candidate.get("username").getAsString().equals(form.get("username"))
                                && candidate.get("password").getAsString().equals(form.get("password"))) {
                            user = candidate;
                        }
                    }
                    break;
                case "POST attend":
                case "POST unattend":
                    JsonObject activity = findActivity(form.get("activity_id"));
                    if (user == null) {
                        status = 403;
                    } else if (activity == null) {
                        status = 404;
                    } else {
                        JsonArray attendees = activity.getAsJsonArray("attendees");
                        JsonPrimitive userId = new JsonPrimitive(user.get("user_id").getAsInt());
                        attendees.remove(userId);
                        if (call.equals("POST attend")) {
                            attendees.add(userId);
                        }
                        reply.addProperty("attending", attendees.contains(userId));
                    }
                    break;
                default:
                    status = 404;
            }
            if (user != null && status == 200) {
                JsonObject jsonUser = new JsonObject();
                jsonUser.add("user_id", user.get("user_id"));
                jsonUser.add("auth_key", user.get("auth_key"));
                reply.add("user", jsonUser);
            }
        }

        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The user whose id and auth key the request headers carry, or null.
     */
    private JsonObject findUser(Headers headers) {
        for (JsonElement element : mUsers) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("user_id").getAsString().equals(headers.getFirst("X-User-Id"))
                    && user.get("auth_key").getAsString().equals(headers.getFirst("X-Auth-Key"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findActivity(String postId) {
        for (JsonElement element : mActivities) {
            JsonObject activity = element.getAsJsonObject();
            if (activity.get("post_id").getAsString().equals(postId)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Activities held here whose ids are not among the posted activity_ids[i].
     */
    private int countNewActivities(Map<String, String> form) {
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("activity_ids[")) {
                seen.add(field.getValue());
            }
        }
        int count = 0;
        for (JsonElement element : mActivities) {
            if (!seen.contains(element.getAsJsonObject().get("post_id").getAsString())) {
                count++;
            }
        }
        return count;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                form.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
