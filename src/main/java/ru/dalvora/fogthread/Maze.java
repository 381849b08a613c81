/*
 * Generates a seeded square maze as a row-major grid of floor cells. It places an exit, a key, a
 * chest, three coins and a cache by walking distance from the start at cell (1,1). Carving is a
 * depth-first backtrack over odd coordinates, followed by a few extra openings that add loops. One
 * breadth-first distance fill serves placement, distancesFrom and stepToward.
 */
package ru.dalvora.fogthread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class Maze {
    
    final long seed;

    
    final int size;

    
    final boolean[] floor;
    
    final int exit;

    
    final int key;

    
    final int chest;

    
    final int cache;

    
    final int[] coins;

    
    private final int[] steps;

    Maze(long seed, int level) {
        this.seed = seed;
        // Side is 11 at level 1, 15 at level 3 and 19 from level 5 on.
        size = 11 + Math.min(level - 1, 4) * 2;
        floor = new boolean[size * size];
        Random random = new Random(seed);
        int start = size + 1;
        steps = new int[]{1, -1, size, -size};
        int[] options = new int[4];
        ArrayDeque<Integer> path = new ArrayDeque<>();
        floor[start] = true;
        path.push(start);
        while (!path.isEmpty()) {
            int cursor = path.peek();
            int open = 0;
            for (int step : steps) {
                int next = cursor + step * 2;
                // Horizontal jumps landing in another row are skipped; the next check keeps
                // targets off the top and bottom rows and off carved cells.
                if (Math.abs(step) == 1 && cursor / size != next / size)
                    continue;
                if (next <= size || next >= floor.length - size
                        || floor[next]) continue;
                options[open++] = step;
            }
            if (open == 0) {
                path.pop();
                continue;
            }
            int step = options[random.nextInt(open)];
            int next = cursor + step * 2;
            floor[next] = true;
            floor[cursor + step] = true;
            path.push(next);
        }
        for (int i = 0; i < size * 2; i++) {
            int x = random.nextInt(size - 2) + 1;
            int y = random.nextInt(size - 2) + 1;
            int cell = y * size + x;
            // Cells with one odd and one even coordinate are walls between carved cells; each of
            // the size * 2 draws opens one with chance 1 in 5.
            if (!floor[cell] && x % 2 != y % 2 && random.nextInt(5) == 0)
                floor[cell] = true;
        }
        int[] distance = new int[floor.length];
        exit = fillDistances(start, distance);
        List<Integer> ordered = new ArrayList<>();
        for (int cell = 0; cell < floor.length; cell++)
            if (distance[cell] > 0 && cell != exit) ordered.add(cell);
        ordered.sort(Comparator.comparingInt(cell -> distance[cell]));
        // Picks by distance rank: with 100 candidates the key is at index 20 and the chest at
        // index 66.
        key = ordered.get(ordered.size() / 5);
        chest = ordered.get(ordered.size() * 2 / 3);
        ordered.remove(Integer.valueOf(key));
        ordered.remove(Integer.valueOf(chest));
        coins = new int[]{ordered.get(0), ordered.get(ordered.size() / 2),
                ordered.get(ordered.size() * 4 / 5)};
        for (int coin : coins) ordered.remove(Integer.valueOf(coin));
        // Prefer the farthest dead end for the cache
        int fallbackCache = ordered.get(ordered.size() / 2);
        for (int index = ordered.size() - 1; index >= 0; index--) {
            int cell = ordered.get(index);
            int open = 0;
            // A dead end has exactly one floor neighbour; if none is found, the cache takes the
            // middle remaining cell.
            for (int step : steps) if (floor[cell + step]) open++;
            if (open == 1) {
                fallbackCache = cell;
                break;
            }
        }
        cache = fallbackCache;
    }

    

    /**
     * Marks unreached cells -1 and returns the first cell reached at the greatest distance.
     * Neighbours are read without bounds checks, so the start must not lie on the outer ring,
     * which carving never opens.
     */
    private int fillDistances(int start, int[] distance) {
        Arrays.fill(distance, -1);
        distance[start] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        int farthest = start;
        while (!queue.isEmpty()) {
            int cell = queue.remove();
            if (distance[cell] > distance[farthest]) farthest = cell;
            for (int step : steps) {
                int next = cell + step;
                if (!floor[next] || distance[next] >= 0) continue;
                distance[next] = distance[cell] + 1;
                queue.add(next);
            }
        }
        return farthest;
    }
    
    int[] distancesFrom(int cell) {
        int[] distance = new int[floor.length];
        fillDistances(cell, distance);
        return distance;
    }
    
    /**
     * Returns the first neighbour, in the order right, left, down, up, that is one step closer to
     * the map's source; -1 at the source or on an unreached cell.
     */
    int stepToward(int cell, int[] distance) {
        if (distance[cell] <= 0) return -1;
        for (int step : steps) {
            int next = cell + step;
            if (distance[next] == distance[cell] - 1) return next;
        }
        return -1;
    }
    
    /**
     * All four corners of a square 0.38 wide centred on the point must be floor.
     */
    boolean canStand(float x, float y) {
        float pad = 0.19f;
        return open(x - pad, y - pad) && open(x + pad, y - pad)
                && open(x - pad, y + pad) && open(x + pad, y + pad);
    }
    
    /**
     * Moves the free coordinate toward its cell centre by at most step, if it is within 0.4 of the
     * centre and the centred spot fits. For example, free 3.2 with step 0.1 becomes 3.3. Returns
     * free unchanged when the new spot does not fit.
     */
    float alignNearOpening(float pos, float free, float fixed,
                           boolean vertical, float step) {
        float centre = (int) free + 0.5f;
        float offset = centre - free;
        if (Math.abs(offset) > 0.4f) return free;
        if (vertical ? !canStand(fixed, centre) : !canStand(centre, fixed))
            return free;
        float aligned = free
                + Math.copySign(Math.min(Math.abs(offset), step), offset);
        return (vertical ? canStand(pos, aligned) : canStand(aligned, pos))
                ? aligned : free;
    }
    
    boolean open(float x, float y) {
        // Bounds are checked before indexing, so points outside the grid count as wall.
        return x >= 0 && y >= 0 && x < size && y < size
                && floor[(int) y * size + (int) x];
    }
}
