/*
 * Checks the menu screens through GardenDriver: the treasury and trophies, the shop and worn gear,
 * skill ranks bought with experience, and the music slider. Each check looks at what the
 * preferences hold after the clicks.
 */
package ru.dalvora.fogthread;

import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void treasuryCountsAndShowsTrophies() {
        GardenDriver.data().edit().putInt("wallet", 4).putInt("stars_1", 7).putInt("guardian_trophies", 1).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Сокровища");
        String treasury = game.message();
        // Passing the text as the message prints it on failure. stars_1 = 7 sets three star flags,
        // which shows as 30 experience.
        assertTrue(treasury, treasury.startsWith("Монеты: 4\nОпыт: 30\nУровень героини: 1\nКубки сада: 0 из 3"));
        assertTrue(treasury, treasury.contains("Трофеи стражей: 1 из 7\nСюжетные находки: 0 из 8"));
        game.click("К трофеям");
        assertEquals("Трофей не найден · лабиринт 4", game.items().get(1));
        game.pick("Моховой страж · получен");
        assertNotNull(game.find("Трофей · Лабиринт 1"));
        assertNotNull(game.find("Собрано 1 из 4 трофеев"));
    }

    @Test
    public void shopSellsOnlyForEnoughCoinsAndGearChangesTheHeroine() {
        GardenDriver.attempt(3, 12, 0);
        GardenDriver.data().edit().putInt("wallet", 5).putInt("attempt_health", 2).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Лавка");
        game.pick("Тяжёлый молот");
        // The hammer costs 12 against 5 coins, so 7 are missing and no buy button appears.
        assertTrue(game.message().endsWith("Не хватает монет. Нужно ещё 7."));
        assertNull(game.find("Купить · 12"));
        game.click("Назад");
        game.pick("Лечебный настой");
        game.click("Купить · 3");
        // The tonic costs 3, so 5 − 3 = 2 coins remain.
        assertEquals(2, GardenDriver.data().getInt("wallet", 0));
        game.click("Закрыть");

        GardenDriver.data().edit().putInt("wallet", 12).commit();
        game.click("Лавка");
        game.pick("Тяжёлый молот");
        game.click("Купить · 12");
        game.pick("Тяжёлый молот · в сумке");
        game.click("Надеть");
        game.click("Закрыть");
        game.click("Героиня");
        // The worn hammer gives strength 2, and health is still the 2 of 3 stored before the
        // start.
        assertNotNull(game.find("Здоровье  2 / 3\nМана  6 / 6\nСила  2 за ряд из трёх клинков\nБроня  0\nУдача  0"));

        game.click("Снаряжение");
        game.pick("Лечебный настой · в сумке 1/3");
        game.click("Выпить");
        assertEquals(3, GardenDriver.data().getInt("attempt_health", 0));
        // Drinking takes health from 2 to 3 and uses the only tonic. The −1 default means the key
        // must actually be written as 0.
        assertEquals(0, GardenDriver.data().getInt("tonics", -1));
    }

    @Test
    public void experienceBuysOneSkillRank() {
        // Flags 7 and 3 make five stars, which is 50 experience at 10 a star as in the treasury
        // test. That is enough for one skill point, with 50 more needed for the next.
        GardenDriver.data().edit().putInt("stars_1", 7).putInt("stars_2", 3).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Навыки · 1");
        game.pick("Свет фонаря · 0/3");
        game.click("Улучшить");
        assertEquals(1, GardenDriver.data().getInt("skill_LIGHT", 0));
        assertNotNull(game.find("Навыки · 0"));
        game.pick("Свет фонаря · 1/3");
        // One point buys one rank, and with no points left the upgrade button is gone.
        assertNull(game.find("Улучшить"));
        assertTrue(game.message().endsWith("До следующего очка навыка осталось 50 опыта."));
    }

    @Test
    public void musicVolumeIsStored() {
        GardenDriver game = GardenDriver.start();
        game.click("Звук");
        ArrayList<View> found = new ArrayList<>();
        // The slider is found by its content description, not by visible text.
        game.top().getWindow().getDecorView().findViewsWithText(found, "Музыка", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        SeekBar music = (SeekBar) found.get(0);
        // Calling the listener with fromUser true acts as the player's drag; the value must then
        // be stored and shown as a percentage.
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 40, true);
        assertEquals(40, GardenDriver.data().getInt("music_volume", 0));
        assertNotNull(game.find("Музыка · 40%"));
    }
}
