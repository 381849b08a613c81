/*
 * Plays the maze of seed 3 on level 1 through the real activity. A saved attempt is seeded at a
 * chosen cell, the test continues it, and it walks with the joystick. After a walk it reads the
 * saved position and flags while the activity is paused. One test walks into a wall and then onto
 * the key. The other shows that a new start after the activity is destroyed resumes from the same
 * position, and that Back opens the menu.
 */
package ru.dalvora.fogthread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void joystickWalksStopsAtWallsAndTakesTheKey() throws Exception {
        Maze maze = new Maze(3, 1);
        // The start cell is the key's open neighbour: with openStep s, from = key − (−s) = key +
        // s, and stepping toKey from there lands on the key. If several sides are walls, the last
        // one in the loop order is kept.
        int toKey = -GardenDriver.openStep(maze, maze.key);
        int from = maze.key - toKey;
        int wall = 0;
        for (int step : new int[] {1, -1, maze.size, -maze.size}) if (!maze.floor[from + step]) wall = step;
        assertNotEquals(0, wall);
        GardenDriver.attempt(3, from, 0);
        GardenDriver game = GardenDriver.start();
        game.click("Продолжить");

        game.walk(wall, 15);
        game.controller.pause();
        float x = GardenDriver.data().getFloat("attempt_x", 0), y = GardenDriver.data().getFloat("attempt_y", 0);
        // After the wall push the heroine is still in her cell, with |dx| + |dy| about 0.31 cells
        // from its centre.
        assertEquals(from, (int) y * maze.size + (int) x);
        assertEquals(0.31f, Math.abs(x - (from % maze.size + 0.5f)) + Math.abs(y - (from / maze.size + 0.5f)), 0.02f);
        game.controller.resume();

        game.walk(toKey, 15);
        // Reaching the key sets bit 1 of "attempt_flags", and the drawn status line reports the
        // key.
        assertEquals(1, GardenDriver.data().getInt("attempt_flags", 0) & 1);
        assertTrue(GardenDriver.frame(game.garden()).stream().anyMatch(text -> text.endsWith("Есть ключ")));
    }

    @Test
    public void aNewStartRestoresTheAttemptAndBackOpensTheMenu() throws Exception {
        Maze maze = new Maze(3, 1);
        // Cell size + 1 is row 1, column 1, so the heroine starts at (1.5, 1.5) with one coin.
        GardenDriver.attempt(3, maze.size + 1, 1 | 0x20);
        GardenDriver.data().edit().putInt("attempt_coins", 1).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Продолжить");
        int step = GardenDriver.openStep(maze, maze.size + 1);
        game.walk(step, 4);
        // This is the full teardown, and the test checks that 4 frames moved her more than 0.1
        // from the centre.
        game.controller.pause().stop().destroy();
        float x = GardenDriver.data().getFloat("attempt_x", 0), y = GardenDriver.data().getFloat("attempt_y", 0);
        assertTrue(Math.abs(x - 1.5f) + Math.abs(y - 1.5f) > 0.1f);

        GardenDriver again = GardenDriver.start();
        again.click("Продолжить");
        // The restored status line shows level 1, 3 health, 6 mana, 1 coin and the key.
        assertTrue(GardenDriver.frame(again.garden()).contains(
                "Лабиринт 1  ·  ♥ 3  ·  Мана 6  ·  Монеты 1  ·  Есть ключ"));
        again.controller.pause();
        // The fresh activity must keep the exact saved position.
        assertEquals(x, GardenDriver.data().getFloat("attempt_x", 0), 0f);
        assertEquals(y, GardenDriver.data().getFloat("attempt_y", 0), 0f);
        again.controller.resume();

        assertNull(again.find("Нить тумана"));
        again.activity.onBackPressed();
        again.idle();
        assertNotNull(again.find("Нить тумана"));
    }
}
