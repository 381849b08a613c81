/*
 * Checks that Vitals refills mana and health while exploring, and that castInMaze refuses some
 * field casts and times the flash.
 */
package ru.dalvora.fogthread;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VitalsTest {
    @Test
    public void exploringRestoresManaAndHealth() {
        Vitals vitals = new Vitals();
        vitals.restore(1, 2);
        vitals.explore(0);
        assertEquals(2, vitals.mana);
        // Mana rose at 8 and 16 and health only at 16, while a later 9 adds nothing, so the
        // argument behaves as a running total.
        vitals.explore(8);
        assertEquals(1, vitals.health);
        assertEquals(3, vitals.mana);
        vitals.explore(16);
        assertEquals(2, vitals.health);
        assertEquals(4, vitals.mana);
        vitals.explore(9);
        assertEquals(4, vitals.mana);
    }

    @Test
    public void fieldCastsHaveTheirLimits() {
        Vitals vitals = new Vitals();
        assertFalse(vitals.castInMaze(Spell.SPARK, 0, true));
        assertFalse(vitals.castInMaze(Spell.HEAL, 0, true));
        assertFalse(vitals.castInMaze(Spell.TRACE, 0, false));
        assertTrue(vitals.castInMaze(Spell.FLASH, 1000, true));
        // A flash cast at 1000 lasts 6000 ms, until 7000. A new flash is refused until then, and
        // two flashes leave 2 mana.
        assertEquals(7000, vitals.flashUntil);
        assertFalse(vitals.castInMaze(Spell.FLASH, 6999, true));
        assertTrue(vitals.castInMaze(Spell.FLASH, 7000, true));
        assertEquals(2, vitals.mana);
        assertFalse(vitals.castInMaze(Spell.TRACE, 7000, true));
        vitals.mana = 6;
        vitals.health = 1;
        assertTrue(vitals.castInMaze(Spell.HEAL, 7000, true));
        assertEquals(2, vitals.health);
        assertFalse(vitals.castInMaze(Spell.HEAL, 7000, true));
        // A heal takes 3 mana and adds one health. A second heal at the same moment is refused,
        // even with 3 mana left.
        assertEquals(3, vitals.mana);
    }
}
