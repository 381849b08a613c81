/*
 * Exercises cloud backups on three levels. First it drives the save and restore dialogs through
 * GardenDriver against LoopbackServer. Then it checks CloudSnapshot's JSON codec, which must
 * refuse unknown keys, other schemas and out-of-range values. Finally it uses DriveCloud directly,
 * where listing must cover every page and a read must refuse a foreign token or a forged id.
 * Network work runs off the main thread, so the UI test waits with real sleeps while idling the
 * main looper.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Test
    public void savedCopyIsRestoredAfterABackup() throws Exception {
        // The seeded wallet of 7 is what the backup captures, and the later wallet of 3 is what
        // the restore must overwrite.
        GardenDriver.data().edit().putInt("stars_1", 1).putInt("wallet", 7).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Облачные копии");
        game.click("Сохранить");
        game.await("Прогресс сохранён в Google Drive.");
        game.click("Закрыть");

        GardenDriver.data().edit().putInt("wallet", 3).commit();
        game.click("Облачные копии");
        game.click("Выбрать копию");
        game.await("Копии в Google Drive");
        List<String> copies = game.items();
        assertEquals(1, copies.size());
        // Each listed copy reads as a UTC timestamp, the level and the star count.
        assertTrue(copies.get(0), copies.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d UTC · Лабиринт 1 · ★ 1"));
        game.pick(copies.get(0));
        game.await("Восстановить прогресс?");
        game.click("Восстановить");
        // The activity is kept so the test can check that restoring replaces it. The restore
        // completes off the main thread, so the loop polls for up to 200 × 25 ms = 5 s, idling the
        // looper each time.
        Activity before = game.activity;
        for (int wait = 0; wait < 200 && GardenDriver.data().getInt("wallet", 0) != 7; wait++) {
            Thread.sleep(25);
            game.idle();
        }
        assertEquals(7, GardenDriver.data().getInt("wallet", 0));
        assertNotSame(before, game.controller.get());
        assertEquals(2, new DriveCloud(GoogleSaveAuthorization.TOKEN).list().size());
    }

    @Test
    public void snapshotsAcceptOnlyKnownValidFields() throws JSONException {
        SharedPreferences data = GardenDriver.data();
        // Values of int, float and long types are stored under "attempt_" keys, together with an
        // unrelated key. The snapshot must survive an encode and decode round trip unchanged.
        data.edit().putInt("attempt_level", 3).putFloat("attempt_x", 4.5f).putLong("attempt_seed", 1L << 40)
                .putString("unrelated", "kept out").commit();
        CloudSnapshot captured = CloudSnapshot.capture(data);
        assertTrue(captured.sameAs(CloudSnapshot.decode(captured.encode())));
        // Decoding throws for an unknown key, for schema 2, for attempt_level 26 and for attempt_y
        // 19.5.
        assertThrows(JSONException.class, () -> CloudSnapshot.decode(
                "{\"schema\":1,\"progress\":{\"unrelated\":1}}"));
        assertThrows(JSONException.class, () -> CloudSnapshot.decode(
                "{\"schema\":2,\"progress\":{\"wallet\":1}}"));
        assertThrows(JSONException.class, () -> CloudSnapshot.decode(
                "{\"schema\":1,\"progress\":{\"attempt_level\":26}}"));
        assertThrows(JSONException.class, () -> CloudSnapshot.decode(
                "{\"schema\":1,\"progress\":{\"attempt_y\":19.5}}"));
    }

    @Test
    public void driveListsAllPagesAndReadsOnlyValidCopies() throws Exception {
        // The local server must be running before any DriveCloud call.
        LoopbackServer.start();
        GardenDriver.data().edit().putInt("wallet", 1).commit();
        CloudSnapshot snapshot = CloudSnapshot.capture(GardenDriver.data());
        DriveCloud cloud = new DriveCloud("paging-token");
        // 101 saves must all come back from list(), so the listing has to follow every page.
        for (int copy = 0; copy < 101; copy++) cloud.save(snapshot);
        List<DriveCloud.Entry> copies = cloud.list();
        assertEquals(101, copies.size());
        assertTrue(snapshot.sameAs(cloud.read(copies.get(0))));
        // The same entry read with another token fails, and an id of "../files" is refused with
        // IOException.
        assertThrows(IOException.class, () -> new DriveCloud("other-token").read(copies.get(0)));
        JSONObject forged = new JSONObject().put("id", "../files");
        assertThrows(IOException.class, () -> cloud.read(new DriveCloud.Entry(forged)));
    }
}
