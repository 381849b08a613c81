/*
 * Stores game saves as files with one fixed name in the Drive app-data folder, using the v3 REST
 * API over HttpURLConnection with a bearer token. list pages through the matching files, newest
 * first, into Entry rows. read downloads one file and decodes it through CloudSnapshot. save
 * uploads a new file as multipart, copying the star count and level into appProperties so list can
 * show them without downloading the save. Every call goes through request, which treats any
 * non-2xx status as an error and caps responses at CloudSnapshot.MAX_BYTES.
 */
package ru.dalvora.fogthread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriveCloud {
    static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    /**
     * The host can be replaced through a JVM system property, and every request path is appended
     * to it.
     */
    private static final String ENDPOINT = System.getProperty("ru.dalvora.fogthread.drive", "https://www.googleapis.com");
    private static final String NAME = "fog-thread-save-v1.json";
    private final String token;

    DriveCloud(String token) { this.token = token; }

    /**
     * Gathers every page until the API stops returning nextPageToken. The seen set makes a
     * repeated token fail instead of looping forever.
     */
    List<Entry> list() throws IOException, JSONException {
        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String next = "";
        do {
            // Filters by the exact save name, sorts newest first and asks only for the fields that
            // Entry reads.
            String path = "/drive/v3/files?spaces=appDataFolder&orderBy=createdTime%20desc&pageSize=100"
                    + "&q=" + URLEncoder.encode("name = '" + NAME + "'", "UTF-8")
                    + "&fields=nextPageToken,files(id,createdTime,appProperties)";
            if (!next.isEmpty()) path += "&pageToken=" + URLEncoder.encode(next, "UTF-8");
            JSONObject root = new JSONObject(request(path, null, null));
            JSONArray files = root.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) entries.add(new Entry(files.getJSONObject(i)));
            next = root.optString("nextPageToken", "");
            if (!next.isEmpty() && !seen.add(next)) throw new IOException("Drive pagination loop");
        } while (!next.isEmpty());
        return entries;
    }

    /**
     * The ID is checked against a strict pattern before it goes into the URL path, so characters
     * such as slash, question mark or ampersand never reach the request.
     */
    CloudSnapshot read(Entry entry) throws IOException, JSONException {
        if (!entry.id.matches("[A-Za-z0-9_-]{1,160}"))
            throw new IOException("Invalid snapshot ID");
        CloudSnapshot snapshot = CloudSnapshot.decode(request("/drive/v3/files/" + entry.id + "?alt=media", null, null));
        if (snapshot.empty()) throw new IOException("Empty game save");
        return snapshot;
    }

    /**
     * Each call creates a new file rather than updating an old one, so list returns every backup.
     * The size limit is measured in UTF-8 bytes, not characters.
     */
    void save(CloudSnapshot snapshot) throws IOException, JSONException {
        if (snapshot.empty()) throw new IOException("Empty game save");
        String content = snapshot.encode();
        if (content.getBytes(StandardCharsets.UTF_8).length > CloudSnapshot.MAX_BYTES)
            throw new IOException("Save exceeds size limit");
        JSONObject properties = new JSONObject()
                .put("stars", String.valueOf(snapshot.stars()))
                .put("level", String.valueOf(snapshot.level()));
        JSONObject metadata = new JSONObject()
                .put("name", NAME)
                .put("parents", new JSONArray().put("appDataFolder"))
                .put("appProperties", properties);
        // A random boundary keeps the multipart delimiter from appearing inside the metadata or
        // save JSON.
        String boundary = "fogthread-" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + metadata + "\r\n--" + boundary
                + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + content + "\r\n--" + boundary + "--\r\n";
        String raw = request("/upload/drive/v3/files?uploadType=multipart&fields=id",
                "multipart/related; boundary=" + boundary,
                body.getBytes(StandardCharsets.UTF_8));
        // A 2xx response alone is not trusted. The reply must also carry a well-formed file ID.
        Object created = new JSONObject(raw).opt("id");
        if (!(created instanceof String) || !((String) created).matches("[A-Za-z0-9_-]{1,160}"))
            throw new IOException("Drive did not confirm the backup ID");
    }

    /**
     * Sends a GET when body is null and a POST otherwise. Redirects are disabled, so a 3xx status
     * falls into the non-2xx error. Connect and read each time out after 7000 ms.
     */
    private String request(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("Drive HTTP " + code);
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // The size is checked before each chunk is appended. For example, with 63000
                    // bytes collected, a 4096-byte read makes 67096 and throws.
                    if (collected.size() + read > CloudSnapshot.MAX_BYTES)
                        throw new IOException("Response too large");
                    collected.write(chunk, 0, read);
                }
                return new String(collected.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    static final class Entry {
        final String id;
        final String time;
        final int level;
        final int stars;

        Entry(JSONObject item) throws JSONException {
            id = item.getString("id");
            String raw = item.optString("createdTime", "");
            // A value shaped like YYYY-MM-DDTHH:MM... is cut to its first 16 characters and shown
            // as YYYY-MM-DD HH:MM UTC. Anything else gets the fallback label.
            time = raw.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}.*")
                    ? raw.substring(0, 16).replace('T', ' ') + " UTC"
                    : "Дата неизвестна";
            JSONObject properties = item.optJSONObject("appProperties");
            // save stores these as strings, and optInt parses them back. A missing or non-numeric
            // value falls back to level 1 and 0 stars.
            level = properties == null ? 1 : properties.optInt("level", 1);
            stars = properties == null ? 0 : properties.optInt("stars", 0);
        }

        String title() { return time + " · Лабиринт " + level + " · ★ " + stars; }
    }
}
