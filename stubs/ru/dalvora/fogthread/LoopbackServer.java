/*
 * Runs one HTTP server per class loader on a loopback port picked by the system and publishes its
 * root in two system properties. Drive calls are serialized on the instance and keep uploads in
 * memory, grouped by bearer token. Paths under /releases/ are read from the releases folder.
 */
package ru.dalvora.fogthread;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement, on 127.0.0.1, for two servers that can't be reached here:
 * Google Drive v3, for the calls that DriveCloud makes (multipart upload, listing the app-data
 * folder page by page, download), with files kept in memory per bearer token; and the release
 * manifest site that ReleaseChannel reads, served as files from a folder (stubs/releases).
 * One server per class loader; it sets ru.dalvora.fogthread.drive and
 * ru.dalvora.fogthread.releases to its address.
 */
final class LoopbackServer {
    private static LoopbackServer shared;
    /** The folder served under /releases/. */
    volatile Path releases = Paths.get("stubs", "releases");
    private final HttpServer server;
    private final Map<String, List<JSONObject>> drives = new HashMap<>();
    private final Map<String, String> contents = new HashMap<>();
    private int nextId;

    private LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/v3/files", this::drive);
        server.createContext("/upload/drive/v3/files", this::drive);
        server.createContext("/releases/", this::release);
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ru.dalvora.fogthread.drive", root);
        System.setProperty("ru.dalvora.fogthread.releases", root + "/releases/");
    }

    static synchronized LoopbackServer start() throws IOException {
        if (shared == null) shared = new LoopbackServer();
        return shared;
    }

    private void release(HttpExchange exchange) throws IOException {
        Path file = releases.resolve(exchange.getRequestURI().getPath().substring("/releases/".length()));
        if (!Files.isRegularFile(file)) answer(exchange, 404, "");
        else answer(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private synchronized void drive(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            answer(exchange, 401, "{\"error\":\"unauthenticated\"}");
            return;
        }
        // Any bearer token is accepted here and just selects its own file list, unlike Drive,
        // which answers 401 to tokens it did not issue.
        List<JSONObject> files = drives.computeIfAbsent(authorization.substring(7), token -> new ArrayList<>());
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri.getRawQuery());
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange, files);
            } else if (uri.getPath().equals("/drive/v3/files")) {
                list(exchange, files, query);
            } else {
                String id = uri.getPath().substring("/drive/v3/files/".length());
                boolean owned = files.stream().anyMatch(file -> file.optString("id").equals(id));
                // A GET without alt=media gives 404 in this stub, whereas Drive returns the file's
                // metadata.
                if (owned && "media".equals(query.get("alt"))) answer(exchange, 200, contents.get(id));
                else answer(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException | RuntimeException bad) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private void upload(HttpExchange exchange, List<JSONObject> files) throws IOException, JSONException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)")
                .matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) throw new JSONException("No boundary");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = body.split("--" + Pattern.quote(boundary.group(1)));
        JSONObject metadata = new JSONObject(content(parts[1]));
        String id = "file" + (++nextId);
        files.add(new JSONObject().put("id", id).put("name", metadata.getString("name"))
                .put("createdTime", Instant.now().toString())
                .put("appProperties", metadata.optJSONObject("appProperties")));
        contents.put(id, content(parts[2]));
        answer(exchange, 200, new JSONObject().put("id", id).toString());
    }

    /** The body of one multipart part: after its headers, without the closing line break. */
    private static String content(String part) {
        String body = part.substring(part.indexOf("\r\n\r\n") + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    private void list(HttpExchange exchange, List<JSONObject> files, Map<String, String> query)
            throws IOException, JSONException {
        // Only a q of the exact form name = '...' filters here; any other q, and parameters such
        // as spaces or orderBy, are ignored, unlike Drive's query language.
        Matcher name = Pattern.compile("name = '(.*)'").matcher(query.getOrDefault("q", ""));
        List<JSONObject> matching = new ArrayList<>();
        // Files are kept in upload order, so the newest come last.
        for (int index = files.size() - 1; index >= 0; index--) {
            JSONObject file = files.get(index);
            if (!name.matches() || file.getString("name").equals(name.group(1))) matching.add(file);
        }
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JSONArray page = new JSONArray();
        for (int index = from; index < Math.min(matching.size(), from + size); index++) {
            JSONObject file = matching.get(index);
            page.put(new JSONObject().put("id", file.get("id")).put("createdTime", file.get("createdTime"))
                    .putOpt("appProperties", file.optJSONObject("appProperties")));
        }
        JSONObject answer = new JSONObject().put("files", page);
        if (from + size < matching.size()) answer.put("nextPageToken", String.valueOf(from + size));
        answer(exchange, 200, answer.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
