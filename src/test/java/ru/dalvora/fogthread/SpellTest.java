/*
 * Learns field spells in the spell menu and casts them in the maze through GardenDriver.magic().
 * It checks coins, mana, the stored flash end time and the lit path.
 */
package ru.dalvora.fogthread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpellTest {
    @Test
    public void learnedFieldSpellsAreCastForMana() {
        GardenDriver.attempt(3, 12, 4);
        GardenDriver.data().edit().putInt("wallet", 10).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Заклинания");
        game.pick("Вспышка фонаря");
        game.click("Изучить за 3");
        assertEquals(7, GardenDriver.data().getInt("wallet", 0));
        // A newly learned spell becomes the selected one.
        assertTrue(game.items().get(0).endsWith("выбрано"));
        game.click("Закрыть");
        game.click("Продолжить");

        game.magic();
        assertEquals(4, GardenDriver.data().getInt("attempt_mana", 0));
        // The flash end is kept as wall-clock milliseconds, so right after the cast it must lie
        // ahead of now.
        assertTrue(GardenDriver.data().getLong("attempt_flash", 0) > System.currentTimeMillis());
        assertFalse(GardenDriver.data().getString("attempt_bright_path", "").isEmpty());

        game.activity.onBackPressed();
        game.idle();
        game.click("Заклинания");
        game.pick("След хранителя");
        game.click("Изучить за 4");
        game.click("Закрыть");
        game.click("Продолжить");
        game.magic();
        // With no target for the trace, the cast is refused with a toast, and mana stays at 4.
        assertEquals("Нет доступных целей для Следа", ShadowToast.getTextOfLatestToast());
        assertEquals(4, GardenDriver.data().getInt("attempt_mana", 0));
    }
}
