/*
 * Stand-in for the csoec web service and the NewsKit server, which can't be reached from here:
 * a small HTTP server on 127.0.0.1 serving the data files of one folder.
 *   GET .../alertes, .../actualites     the Django-JSON arrays alertes.json, actualites.json
 *   GET .../alertes/{pk}, .../actualites/{pk}   the item of that model and pk in any JSON file of
 *                                       the folder, as a one-element array
 *   GET .../news/bundle/{bundle}/{language}/rss  feed.xml
 *   GET any other path                  the file named by its last segment (images)
 *   POST any path                       kept, with its body, for a run or test to read
 * In JSON and XML files, ${server}/ stands for this server's address. A file that is missing
 * answers 404. pointAppAtServer sets csoec.hostname and newskit.hostname
 * for the current environment mode through the app's own settings.
 */
package com.selvara.stubs;

import com.selvara.environment.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {
    private final HttpServer server;
    private final File dataDir;
    /** "GET /path" for every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Path and body of every POST, in order. */
    public final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public void pointAppAtServer() {
        Map<String, String> hosts = new HashMap<String, String>();
        hosts.put("csoec.hostname", url() + "app/json/");
        hosts.put("newskit.hostname", url());
        Map<Environment.EnvironmentMode, Map<String, String>> properties = new HashMap<Environment.EnvironmentMode, Map<String, String>>();
        properties.put(Environment.getInstance().getCurrentMode(), hosts);
        Environment.getInstance().registerProperties(properties);
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        this.requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                this.posts.add(new String[] {path, new String(body, StandardCharsets.UTF_8)});
                reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] segments = path.split("/");
            String last = segments.length > 0 ? segments[segments.length - 1] : "";
            String parent = segments.length > 1 ? segments[segments.length - 2] : "";
            if (path.endsWith("/rss")) {
                replyFile(exchange, "feed.xml", "application/atom+xml");
            } else if (last.equals("alertes") || last.equals("actualites")) {
                replyFile(exchange, last + ".json", "application/json");
            } else if (parent.equals("alertes") || parent.equals("actualites")) {
                replyItem(exchange, "csoec." + parent, last);
            } else {
                replyFile(exchange, last, last.endsWith(".png") ? "image/png" : "image/jpeg");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void replyFile(HttpExchange exchange, String name, String contentType) throws IOException {
        File file = new File(this.dataDir, name);
        if (name.isEmpty() || !file.isFile()) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] data = Files.readAllBytes(file.toPath());
            if (!contentType.startsWith("image/")) {
                data = withAddress(data);
            }
            reply(exchange, 200, contentType, data);
        }
    }

    private void replyItem(HttpExchange exchange, String model, String pk) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        File[] files = this.dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files != null ? files : new File[0]) {
            JSONArray items = new JSONArray(new String(withAddress(Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                if (model.equals(items.getJSONObject(i).optString("model")) && pk.equals(items.getJSONObject(i).optString("pk"))) {
                    result.put(items.getJSONObject(i));
                }
            }
        }
        if (result.length() == 0) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] withAddress(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).replace("${server}/", url()).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
