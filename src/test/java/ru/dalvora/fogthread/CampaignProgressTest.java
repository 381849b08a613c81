/*
 * Checks CampaignProgress against a Robolectric SharedPreferences store. Each test seeds raw keys
 * such as "wallet", "stars_N", "story_N", "tonics", "field_spell" and "guardian_trophies" straight
 * into the store, then reads the results back through CampaignProgress. The `progress` object and
 * the `data` field share one preferences object, so a committed edit through `data` is seen by the
 * next `progress` call. Editors returned by award and passed to guardianLoot only change stored
 * values once the test commits them.
 */
package ru.dalvora.fogthread;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CampaignProgressTest {
    private final SharedPreferences data = GardenDriver.data();
    /**
     * Both fields are built per test instance, and `progress` wraps the very store the test seeds.
     */
    private final CampaignProgress progress = new CampaignProgress(data);

    @Test
    public void awardsPayEachStarAndCoinOnce() {
        // The returned editor must be committed before stars or coins are read back. The first
        // award on level 1 gives 1 star and 1 coin, and repeating it adds no coin.
        progress.award(1, 1, 0).commit();
        assertEquals(1, progress.stars(1));
        assertEquals(1, progress.coins());
        progress.award(1, 1, 0).commit();
        assertEquals(1, progress.coins());
        // A better award moves stars from 1 to 5 and coins from 1 to 7. Repeating it again leaves
        // the coins at 7, so a star and a coin are each paid only the first time.
        progress.award(1, 4, 2).commit();
        assertEquals(5, progress.stars(1));
        assertEquals(7, progress.coins());
        progress.award(1, 4, 2).commit();
        assertEquals(7, progress.coins());
        assertEquals(20, progress.experience());
    }

    @Test
    public void gearIsBoughtWithCoinsAndEquippedWhenOwned() {
        // With 14 coins IVY is out of reach. COAT is not owned, so equipping it leaves the armor
        // slot empty. HAMMER then costs 12, since the wallet drops from 14 to 2.
        data.edit().putInt("wallet", 14).commit();
        assertFalse(progress.canBuy(Gear.IVY));
        progress.equip(Gear.COAT);
        assertNull(progress.equipped(Gear.Slot.ARMOR));
        assertTrue(progress.buy(Gear.HAMMER));
        assertEquals(2, progress.coins());
        assertFalse(progress.canBuy(Gear.HAMMER));
        assertFalse(progress.buy(Gear.COAT));
        // BLADE fills the weapon slot while no bought weapon has been equipped.
        assertEquals(Gear.BLADE, progress.equipped(Gear.Slot.WEAPON));
        progress.equip(Gear.HAMMER);
        assertEquals(Gear.HAMMER, progress.equipped(Gear.Slot.WEAPON));
        // With 12 coins and 2 tonics, one purchase brings tonics to 3, and canBuy is false right
        // after it.
        data.edit().putInt("wallet", 12).putInt("tonics", 2).commit();
        assertTrue(progress.buy(Gear.TONIC));
        assertFalse(progress.canBuy(Gear.TONIC));
        assertEquals(3, progress.tonics());
    }

    @Test
    public void spellsComeFromPagesOrCoinsAndPreparedOnesFallBack() {
        // With nothing learned there is no prepared spell. The "story_2" page grants TRACE, while
        // "field_spell" names SPARK, which is not yet learned. So prepared(false) falls back to
        // TRACE and prepared(true) gives null.
        assertNull(progress.prepared(false));
        data.edit().putBoolean("story_2", true).putInt("field_spell", Spell.SPARK.ordinal()).commit();
        assertTrue(progress.learned(Spell.TRACE));
        assertEquals(Spell.TRACE, progress.prepared(false));
        assertNull(progress.prepared(true));
        // With 3 coins WARD is refused, and SPARK takes exactly the 3 coins.
        data.edit().putInt("wallet", 3).commit();
        assertFalse(progress.buy(Spell.WARD));
        assertTrue(progress.buy(Spell.SPARK));
        assertEquals(0, progress.coins());
        progress.prepare(Spell.SPARK);
        assertEquals(Spell.SPARK, progress.prepared(true));
        // After preparing HEAL, prepared(false) still answers TRACE.
        progress.prepare(Spell.HEAL);
        assertEquals(Spell.TRACE, progress.prepared(false));
    }

    @Test
    public void skillPointsComeFromExperience() {
        // Levels 1–4 hold 7+7+7+1 = 22 stars, which yield 2 skill points. Two ENDURANCE ranks use
        // both, so LIGHT is refused. After 14 more stars ENDURANCE is refused again while DEFENSE
        // is accepted.
        data.edit().putInt("stars_1", 7).putInt("stars_2", 7).putInt("stars_3", 7).putInt("stars_4", 1).commit();
        assertEquals(2, progress.skillPoints());
        assertTrue(progress.learn(HeroSkill.ENDURANCE));
        assertTrue(progress.learn(HeroSkill.ENDURANCE));
        assertFalse(progress.learn(HeroSkill.LIGHT));
        assertEquals(2, progress.rank(HeroSkill.ENDURANCE));
        data.edit().putInt("stars_5", 7).putInt("stars_6", 7).commit();
        assertFalse(progress.learn(HeroSkill.ENDURANCE));
        assertTrue(progress.learn(HeroSkill.DEFENSE));
    }

    @Test
    public void guardianLootCompletesTheCollectionOnce() {
        // Three trophy bits are set: WATCHER would not complete the collection but KEEPER would.
        // guardianLoot writes into the caller's editor. The loot gives 6 coins and IVY and brings
        // act 0 to 4 trophies. A second KEEPER loot with no bits then pays no further coins.
        data.edit().putInt("guardian_trophies", 0b111).commit();
        assertFalse(progress.completesCollection(Guardian.WATCHER));
        assertTrue(progress.completesCollection(Guardian.KEEPER));
        SharedPreferences.Editor reward = data.edit();
        progress.guardianLoot(reward, Guardian.KEEPER, Gear.EXTRA_COIN | Gear.RARE_AMULET);
        reward.commit();
        assertEquals(6, progress.coins());
        assertTrue(progress.owns(Gear.IVY));
        assertEquals(4, progress.trophiesInAct(0));
        assertFalse(progress.completesCollection(Guardian.KEEPER));
        reward = data.edit();
        progress.guardianLoot(reward, Guardian.KEEPER, 0);
        reward.commit();
        assertEquals(6, progress.coins());
    }
}
