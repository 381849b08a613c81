/*
 * Checks the update offer. A release with a higher version code is offered over the focused menu
 * and opens the site, and an equal one is not offered. ReleaseChannel.newerVersion reads a version
 * manifest by fixed rules.
 */
package ru.dalvora.fogthread;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void newerReleaseIsOfferedOverTheFocusedMenu() throws Exception {
        GardenDriver game = GardenDriver.start();
        // The offer opens only once the menu window has focus.
        game.focus(game.top());
        game.await("Доступно обновление");
        assertNotNull(game.find("На сайте доступна версия 1.1."));
        game.click("Открыть сайт");
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ReleaseChannel.SITE.destination, opened.getDataString());
    }

    @Test
    public void sameReleaseIsNotOffered() throws Exception {
        LoopbackServer server = LoopbackServer.start();
        Path folder = Files.createTempDirectory("releases");
        // The version code here equals the installed 1, so nothing may be offered.
        Files.writeString(folder.resolve("version.json"), "{\"versionCode\": 1, \"versionName\": \"1.0\"}");
        server.releases = folder;
        try {
            GardenDriver game = GardenDriver.start();
            game.focus(game.top());
            assertNull(ReleaseChannel.SITE.newerVersion(1));
            assertNull(ReleaseChannel.RUSTORE.newerVersion(1));
            // The check runs on its own thread; the sleep gives it time, and idle runs anything it
            // posted to the main looper.
            Thread.sleep(300);
            game.idle();
            assertNull(game.find("Доступно обновление"));
        } finally {
            // Restores the default release folder even when an assertion fails.
            server.releases = Paths.get("stubs", "releases");
        }
    }

    @Test
    public void manifestRules() throws JSONException {
        // The name comes back trimmed only when the code is above the installed one. Equal or
        // lower codes, a blank name and a name of 81 characters give null, and a missing key
        // throws.
        assertEquals("1.1", ReleaseChannel.newerVersion("{\"versionCode\":2,\"versionName\":\" 1.1 \"}", 1));
        assertNull(ReleaseChannel.newerVersion("{\"versionCode\":1,\"versionName\":\"1.1\"}", 1));
        assertNull(ReleaseChannel.newerVersion("{\"versionCode\":0,\"versionName\":\"1.1\"}", 1));
        assertNull(ReleaseChannel.newerVersion("{\"versionCode\":2,\"versionName\":\"  \"}", 1));
        assertNull(ReleaseChannel.newerVersion("{\"versionCode\":2,\"versionName\":\"" + "9".repeat(81) + "\"}", 1));
        assertTrue(ReleaseChannel.newerVersion("{\"versionCode\":2,\"versionName\":\"" + "9".repeat(80) + "\"}", 1) != null);
        assertThrows(JSONException.class, () -> ReleaseChannel.newerVersion("{\"versionCode\":2}", 1));
        assertThrows(JSONException.class, () -> ReleaseChannel.newerVersion("{\"versionName\":\"1.1\"}", 1));
    }
}
