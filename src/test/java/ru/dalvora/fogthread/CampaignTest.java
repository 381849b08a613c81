/*
 * Checks Campaign's static rules, which read per-level flag bits through a function rather than
 * from storage. The test backs that function with a map where an absent level counts as 0. The
 * tests cover which levels are unlocked, which story page is first missing, when a chapter is
 * complete, and how levels map to acts and page texts.
 */
package ru.dalvora.fogthread;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CampaignTest {
    private final Map<Integer, Integer> flags = new HashMap<>();

    private int flags(int level) {
        // A level never put in the map reads as 0, meaning no flags.
        return flags.getOrDefault(level, 0);
    }

    @Test
    public void theCityOpensOnlyAfterTheWholeGarden() {
        assertTrue(Campaign.unlocked(1, this::flags));
        assertFalse(Campaign.unlocked(2, this::flags));
        // EXIT on levels 1–10 opens every garden level up to 10 but not 11, and the first missing
        // page is still level 1.
        for (int level = 1; level <= 10; level++) flags.put(level, Campaign.EXIT);
        assertTrue(Campaign.unlocked(10, this::flags));
        assertFalse(Campaign.unlocked(11, this::flags));
        assertEquals(1, Campaign.firstMissingPage(0, this::flags));
        // All ten levels get EXIT|STORY except level 5, so page 5 is the first missing one and the
        // chapter is incomplete.
        for (int level = 1; level <= 10; level++) flags.put(level, Campaign.EXIT | Campaign.STORY);
        flags.put(5, Campaign.EXIT);
        assertEquals(5, Campaign.firstMissingPage(0, this::flags));
        assertFalse(Campaign.chapterComplete(0, this::flags));
        // With level 5 holding STORY but no EXIT, the chapter counts as complete and level 11
        // opens, yet level 6 is locked again. Leaving level 10 with STORY alone breaks completion.
        flags.put(5, Campaign.STORY);
        assertEquals(0, Campaign.firstMissingPage(0, this::flags));
        assertTrue(Campaign.chapterComplete(0, this::flags));
        assertTrue(Campaign.unlocked(11, this::flags));
        assertFalse(Campaign.unlocked(6, this::flags));
        flags.put(10, Campaign.STORY);
        assertFalse(Campaign.chapterComplete(0, this::flags));
    }

    @Test
    public void levelsBelongToTheirActsAndPages() {
        // Act 0 ends at level 10 and act 1 runs from 11 to 25, which is why first(1) is 11.
        assertEquals(0, Campaign.act(10));
        assertEquals(1, Campaign.act(11));
        assertEquals(1, Campaign.act(25));
        assertEquals(2, Campaign.act(26));
        assertEquals(11, Campaign.first(1));
        assertTrue(Campaign.page(11).startsWith("У шлюза"));
        assertTrue(Campaign.page(25).startsWith("На верхней ступени"));
    }
}
