/*
 * Starts the game and finds the main menu by its title. It then checks that starting closes the
 * menu and leaves 9 energy, one under the 10 read as the default.
 */
package ru.dalvora.fogthread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void menuOpensAndStartSpendsOneEnergy() {
        GardenDriver game = GardenDriver.start();
        assertNotNull(game.find("Нить тумана"));
        game.click("Начать · 1 энергия");
        assertFalse(game.top().isShowing());
        assertEquals(9, GardenDriver.data().getInt("energy", 10));
    }
}
