/*
 * Checks the story features: opening the chest with the key, and the book that reads found pages
 * aloud and sends the player to missing ones. It also checks that narration needs an offline
 * Russian voice, that the relic bonus pays once, and how StoryMap turns taps into pieces.
 */
package ru.dalvora.fogthread;

import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    @Test
    public void theKeyOpensTheChestAtItsPage() throws Exception {
        GardenDriver game = GardenDriver.enterChest(1 | 2);
        assertNotNull(game.find("Ключ подходит."));
        game.click("Открыть");
        // Opening adds the chest's flag 4 to the flags 1 and 2 set beforehand and pays 5 coins.
        assertEquals(4, GardenDriver.data().getInt("stars_1", 0) & 4);
        assertEquals(5, GardenDriver.data().getInt("wallet", 0));
        assertNotNull(game.find(Campaign.page(1)));
    }

    @Test
    public void theBookReadsFoundPagesAloudAndSendsToMissingOnes() {
        GardenDriver.data().edit().putBoolean("story_1", true).putInt("stars_1", 1).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Истории");
        game.click("Открыть книгу «Сад без рассвета»");
        game.click("Карта и рассказ · 1/10");
        game.click("1 · Перерезанная верёвка");
        assertNotNull(game.find(Campaign.page(1)));

        game.click("Озвучить");
        // The fifth argument, false, marks the voice as needing no network connection.
        ShadowTextToSpeech.addVoice(new Voice("ru-RU-local", new Locale("ru", "RU"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // The test fires the engine's init callback by hand, and narration speaks only after it.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        game.idle();
        assertEquals(Campaign.page(1),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertNotNull(game.find("Прослушать снова"));

        game.click("Следующая записка");
        assertNotNull(game.find("Лабиринт 2"));
        game.click("Искать страницу");
        assertEquals(2, GardenDriver.data().getInt("attempt_level", 0));
        assertNull(game.find("Следующая записка"));
    }

    @Test
    public void narrationNeedsARussianOfflineVoice() {
        GardenDriver.data().edit().putBoolean("story_1", true).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Истории");
        game.click("Открыть книгу «Сад без рассвета»");
        game.click("Карта и рассказ · 1/10");
        game.click("1 · Перерезанная верёвка");
        game.click("Озвучить");
        ShadowTextToSpeech.addVoice(new Voice("en-US-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        game.idle();
        assertNotNull(game.find("Нет русского офлайн-голоса"));
    }

    @Test
    public void theRelicCollectionPaysOnce() {
        // Story finds on levels 3, 4, 5 and 10 complete the collection, shown as 4/4.
        for (int level : new int[] {3, 4, 5, 10}) GardenDriver.data().edit().putBoolean("story_" + level, true).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Истории");
        game.click("Открыть книгу «Сад без рассвета»");
        game.click("Сюжетные находки · 4/4");
        game.click("Получить 6 монет");
        assertEquals(6, GardenDriver.data().getInt("wallet", 0));
        assertNotNull(game.find("Бонус коллекции получен"));
        assertNull(game.find("Получить 6 монет"));
        // A second claim returns false and pays nothing.
        assertEquals(false, new CampaignProgress(GardenDriver.data()).claimRelics(0));
        assertEquals(6, GardenDriver.data().getInt("wallet", 0));
    }

    @Test
    public void aMapWithAPartRowKeepsEveryPieceInTheGrid() {
        List<Integer> opened = new ArrayList<>();
        // The map has seven pieces numbered from 1. The first callback answers true for every
        // piece, and opened records each opened piece.
        StoryMap map = new StoryMap(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 1, 7, 1, piece -> true, opened::add);
        // A 300-high picture scaled to 200 is 400 × 2/3 ≈ 267 wide, so its left edge sits at (500
        // − 267) / 2 ≈ 117 and its top at (206 − 200) / 2 = 3. 267 / 53 gives five columns, so
        // pieces 1 to 5 fill the first row and 6 and 7 begin the second.
        map.layout(0, 0, 500, 206);
        // The picture is 267 x 200 from x 117, y 3: two rows of pieces 53 wide and 100 tall.
        GardenDriver.tap(map, 143, 173);
        // Piece 3 has no piece below it, so its lower edge is flat: no notch just above it.
        GardenDriver.tap(map, 250, 98);
        // Nothing stands right of piece 7, the last, so no knob reaches out there.
        GardenDriver.tap(map, 230, 153);
        // Inside the picture, the taps land in piece 6 (x 26, y 170), at the bottom of piece 3 (x
        // 133, y 95), and in the empty slot after piece 7 (x 113, y 150). Only the first two open,
        // in tap order.
        assertEquals(Arrays.asList(6, 3), opened);
    }
}
