/*
 * Picks the release channel the app was built for and checks that channel's manifest for a newer
 * version. installed reads a metadata flag from the app's own package. newerVersion(int) downloads
 * the manifest over HTTP and hands its text to newerVersion(String, int), which compares version
 * codes and returns the new name or null.
 */
package ru.dalvora.fogthread;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

enum ReleaseChannel {
    SITE(
        "version.json",
        "На сайте",
        "Открыть сайт",
        "https://studio.example/fog-thread/"
    ),
    RUSTORE(
        "rustore/version.json",
        "В RuStore",
        "Открыть RuStore",
        "https://www.rustore.ru/catalog/app/ru.dalvora.fogthread"
    );

    private static final String VERSION_ROOT =
        "https://studio.example/fog-thread/";
    /**
     * Metadata key read by installed; only the value rustore selects RUSTORE.
     */
    private static final String CHANNEL_KEY =
        "ru.dalvora.fogthread.channel";
    final String manifestUrl;
    final String source;
    final String button;
    final String destination;

    ReleaseChannel(
        String manifest,
        String source,
        String button,
        String destination
    ) {
        // Manifest paths are relative to VERSION_ROOT, or to the ru.dalvora.fogthread.releases
        // setting when it is given, so RUSTORE reads rustore/version.json under it.
        manifestUrl = System.getProperty("ru.dalvora.fogthread.releases", VERSION_ROOT) + manifest;
        this.source = source;
        this.button = button;
        this.destination = destination;
    }

    /**
     * Falls back to SITE when the metadata is missing, holds another value, or the package lookup
     * fails.
     */
    static ReleaseChannel installed(Context context) {
        try {
            ApplicationInfo info =
                context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
                );
            if (
                info.metaData != null &&
                "rustore".equals(info.metaData.getString(CHANNEL_KEY))
            ) {
                return RUSTORE;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return SITE;
    }

    /**
     * Returns null for a non-200 response or an oversized body; network failures surface as
     * IOException and a malformed manifest as JSONException, so callers must handle both as well
     * as null.
     */
    String newerVersion(int installedVersion)
        throws IOException, JSONException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(manifestUrl).openConnection();
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // Caching is off so each check reads the current manifest.
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                        connection.getInputStream(),
                        StandardCharsets.UTF_8
                    )
                )
            ) {
                StringBuilder body = new StringBuilder();
                char[] part = new char[512];
                int read;
                while ((read = reader.read(part)) != -1) {
                    // Caps the body at 4096 chars: with 3900 already read, another 512 gives 4412
                    // and the method returns null.
                    if (body.length() + read > 4096) {
                        return null;
                    }
                    body.append(part, 0, read);
                }
                return newerVersion(body.toString(), installedVersion);
            }
        } finally {
            // Runs on every way out of the try, the early null returns included.
            connection.disconnect();
        }
    }

    /**
     * versionCode and versionName must be present, or getInt or getString throws. With
     * installedVersion 12, a versionCode of 12 gives null and 13 gives the trimmed name.
     */
    static String newerVersion(String body, int installedVersion)
        throws JSONException {
        JSONObject release = new JSONObject(body);
        if (release.getInt("versionCode") <= installedVersion) {
            return null;
        }
        String name = release.getString("versionName").trim();
        // A blank name or one over 80 characters counts as no update.
        return name.isEmpty() || name.length() > 80 ? null : name;
    }
}
