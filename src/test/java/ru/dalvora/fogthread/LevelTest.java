/*
 * Plays the game through its menus under Robolectric and checks the keys left in the stored
 * preferences. A level ends at its exit and leads on to the next one, and the level list locks
 * levels, opens them and keeps their layouts.
 */
package ru.dalvora.fogthread;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    @Test
    public void theExitGivesItsStarAndLeadsToTheNextLevel() {
        Maze maze = GardenDriver.attempt(3, new Maze(3, 1).exit, 0);
        GardenDriver game = GardenDriver.start();
        game.click("Продолжить");
        assertTrue(GardenDriver.frame(game.garden()).contains("Завершить уровень"));
        game.next();
        assertEquals(1, GardenDriver.data().getInt("stars_1", 0));
        assertTrue(GardenDriver.frame(game.garden()).contains("Дальше  →"));
        game.next();
        assertEquals(2, GardenDriver.data().getInt("attempt_level", 0));
        // With the old seed as the default, a missing key also fails, so level 2 must get a new
        // layout.
        assertNotEquals(maze.seed, GardenDriver.data().getLong("attempt_seed", maze.seed));
    }

    @Test
    public void levelListLocksOpensAndKeepsMaps() {
        // One star on level 1 opens level 2 but not level 3, and map_2 keeps a layout seed of 77
        // for level 2.
        GardenDriver.data().edit().putInt("stars_1", 1).putLong("map_2", 77).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Уровни");
        List<String> levels = game.items();
        assertEquals(25, levels.size());
        assertEquals("Лабиринт 3    ☆☆☆    Закрыт", levels.get(2));
        // The trailing space keeps a level apart from others whose labels start the same way, such
        // as level 2 from levels 20 to 25.
        game.pick("Лабиринт 3 ");
        assertNotNull(game.find("Уровень закрыт"));
        game.click("Закрыть");

        game.click("Уровни");
        game.pick("Лабиринт 2 ");
        game.click("Открыть");
        assertEquals(2, GardenDriver.data().getInt("attempt_level", 0));
        assertEquals(77, GardenDriver.data().getLong("attempt_seed", 0));
        assertEquals(9, GardenDriver.data().getInt("energy", 0));

        game.activity.onBackPressed();
        game.idle();
        game.click("Уровни");
        game.pick("Лабиринт 2 ");
        game.pick("Новая планировка");
        assertNotEquals(77, GardenDriver.data().getLong("attempt_seed", 77));
        // A new layout costs one more energy: opening took 10 to 9, and this takes 9 to 8.
        assertEquals(8, GardenDriver.data().getInt("energy", 0));
    }
}
