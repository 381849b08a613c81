/*
 * Checks Maze layouts. The border is all wall, and every item sits on its own cell, reachable from
 * the start at size + 1, which is row 1, column 1. No cell lies farther from the start than the
 * exit, and stepToward walks a distance map down to its target.
 */
package ru.dalvora.fogthread;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MazeTest {
    @Test
    public void mazesAreWalledWithEveryItemOnItsOwnReachableCell() {
        for (int level : new int[] {1, 5}) {
            for (long seed = 0; seed < 20; seed++) {
                Maze maze = new Maze(seed, level);
                for (int edge = 0; edge < maze.size; edge++) {
                    // The first and last rows, then the first and last columns, must all be wall.
                    assertFalse(maze.floor[edge] || maze.floor[(maze.size - 1) * maze.size + edge]);
                    assertFalse(maze.floor[edge * maze.size] || maze.floor[edge * maze.size + maze.size - 1]);
                }
                int[] distance = maze.distancesFrom(maze.size + 1);
                Set<Integer> cells = new HashSet<>();
                for (int cell : new int[] {maze.exit, maze.key, maze.chest, maze.cache, maze.coins[0],
                        maze.coins[1], maze.coins[2], maze.size + 1}) {
                    assertTrue(distance[cell] >= 0);
                    assertTrue(cells.add(cell));
                }
                for (int cell = 0; cell < distance.length; cell++) assertTrue(distance[cell] <= distance[maze.exit]);
            }
        }
    }

    @Test
    public void stepsLeadToTheTarget() {
        Maze maze = new Maze(3, 1);
        int[] distance = maze.distancesFrom(maze.chest);
        int cell = maze.size + 1;
        int steps = 0;
        while (cell != maze.chest) {
            int next = maze.stepToward(cell, distance);
            assertEquals(distance[cell] - 1, distance[next]);
            cell = next;
            steps++;
        }
        // The steps from the start to the chest must equal the chest's distance from the start, so
        // the distance maps agree in both directions.
        assertEquals(maze.distancesFrom(maze.size + 1)[maze.chest], steps);
        // At the target, and from cell 0, a corner wall, there is no step, and the result is -1.
        assertEquals(-1, maze.stepToward(maze.chest, distance));
        assertEquals(-1, maze.stepToward(0, distance));
    }

    @Test
    public void theHeroineStandsOnlyClearOfWalls() {
        Maze maze = new Maze(3, 1);
        // Point 1.5, 1.5 is the middle of the start cell. Point 1.1 lies too near the wall on its
        // left, and a point off the map is refused.
        assertTrue(maze.canStand(1.5f, 1.5f));
        assertFalse(maze.canStand(1.1f, 1.5f));
        assertFalse(maze.canStand(-1f, 1.5f));
    }
}
