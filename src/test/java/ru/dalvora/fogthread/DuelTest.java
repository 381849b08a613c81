/*
 * Tests the match-three duel with a guardian in two ways. The UI tests reach a chest through
 * GardenDriver, find the DuelArena inside the combat dialog and tap board cells in its 1040×560
 * design coordinates. Between moves they read the saved "attempt_duel" checkpoint back into a Duel
 * to learn whose turn it is and which move to make. The model tests build Duel objects straight
 * from version-2 checkpoint strings, play one move and check health, shields, wards, attack
 * schedule, casting limits, restore validation and loot.
 */
package ru.dalvora.fogthread;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DuelTest {
    /**
     * fight() sets the dialog and arena, and every tap helper needs them.
     */
    private GardenDriver game;
    private Dialog combat;
    private View arena;

    private void fight() {
        game.click("Сразиться");
        combat = game.top();
        // The arena is searched for rather than looked up by id, and the dialog gets window focus
        // before any touch.
        arena = arena(combat.getWindow().getDecorView());
        game.focus(combat);
    }

    /**
     * A depth-first search returns the first DuelArena met, or null if the tree holds none.
     */
    private static View arena(View view) {
        if (view instanceof DuelArena) return view;
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                View found = arena(((ViewGroup) view).getChildAt(child));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The duel as the game saved it after its last move, with the heroine's saved health. */
    private Duel saved() {
        Vitals heroine = new Vitals();
        heroine.health = GardenDriver.data().getInt("attempt_health", 3);
        // The final restore argument is the board seed used when the text carries no usable board
        // (see the version-1 case below). It is 3 here, the seed of the attempt set up by
        // enterChest.
        return Duel.restore(GardenDriver.data().getString("attempt_duel", null), heroine, Guardian.MOSS, 3);
    }

    private float scale() {
        // This is a uniform scale taken from the tighter axis. For example, a 2080×800 arena gives
        // min(2, 1.43) = 1.43.
        return Math.min(arena.getWidth() / 1040f, arena.getHeight() / 560f);
    }

    private void tapCell(int cell) {
        // The 6×6 board is 390 units square, centred across the arena and starting 82 units down.
        // Cells count row by row, so cell 9 is column 3, row 1, tapped at left + 3.5·side/6, top +
        // 1.5·side/6.
        float side = 390 * scale(), left = (arena.getWidth() - side) / 2, top = 82 * scale();
        GardenDriver.tap(arena, left + (cell % 6 + 0.5f) * side / 6, top + (cell / 6 + 0.5f) * side / 6);
    }

    /** Plays the heroine's turns with the chosen moves, and lets the guardian play its own, to the end. */
    private void playOut(boolean toWin) {
        // Each round draws a frame, which is what advances the duel, then reads the saved state.
        // The test moves only on the heroine's turn, then lets 400 ms of looper time pass for the
        // guardian and animations. The cap of 400 rounds keeps a stuck duel from hanging.
        for (int round = 0; round < 400; round++) {
            GardenDriver.frame(arena);
            Duel duel = saved();
            if (duel.done()) break;
            if (!duel.enemyTurn) {
                MatchBoard.Move move = toWin ? duel.chooseMove(false) : weakest(duel);
                tapCell(move.from);
                tapCell(move.to);
            }
            game.idleFor(400);
        }
        assertTrue(saved().done());
        // After the end the test waits 3 s of looper time. It then taps the arena's middle column
        // at the board's vertical centre (82 + 390/2 units) plus 28 units.
        game.idleFor(3000);
        GardenDriver.frame(arena);
        float centre = (82 + 195 + 28) * scale();
        GardenDriver.tap(arena, arena.getWidth() / 2f, centre);
        game.idle();
    }

    private static MatchBoard.Move weakest(Duel duel) {
        // This is a linear scan. The strict comparison keeps the first of equally weak moves, and
        // the result is null if the board offers no move.
        MatchBoard.Move weakest = null;
        for (MatchBoard.Move move : duel.board.moves()) {
            if (weakest == null || strength(move) < strength(weakest)) weakest = move;
        }
        return weakest;
    }

    /** Blades hurt the guardian; shields and herbs keep the heroine up. */
    private static int strength(MatchBoard.Move move) {
        int[] power = move.matches.power;
        // Index 2 of the power array does not count. For example, power {1, 0, 5, 2} scores 100 +
        // 0 + 20 = 120.
        return power[0] * 100 + power[1] * 10 + power[3] * 10;
    }

    @Test
    public void aWonDuelGivesTheGuardianStarAndLeadsToTheChest() throws Exception {
        // The guardian star is bit 2 of "stars_1", and this first win sets trophy bit 1. The loot
        // dialog does not always appear, so "К сундуку" is clicked only when it is there.
        game = GardenDriver.enterChest(0);
        assertNotNull(game.find("Моховой страж"));
        fight();
        playOut(true);
        assertFalse(combat.isShowing());
        assertEquals(2, GardenDriver.data().getInt("stars_1", 0) & 2);
        assertEquals(1, GardenDriver.data().getInt("guardian_trophies", 0));
        if (game.find("Добыча") != null) game.click("К сундуку");
        assertNotNull(game.find("Сундук"));
        assertNotNull(game.find("Искать ключ"));
    }

    @Test
    public void aLostDuelOffersARetry() throws Exception {
        // Health 1 with the weakest moves makes the loss quick.
        GardenDriver.data().edit().putInt("attempt_health", 1).commit();
        game = GardenDriver.enterChest(0);
        fight();
        playOut(false);
        assertNotNull(game.find("Страж победил"));
        assertNotNull(game.find("Та же карта"));
        assertNotNull(game.find("Новая карта"));
        assertNotNull(game.find("В главное меню"));
        assertEquals(0, GardenDriver.data().getInt("stars_1", 0) & 2);
        // Retrying on the same map keeps seed 3 and clears bit 16 of "attempt_flags".
        game.click("Та же карта");
        assertEquals(3, GardenDriver.data().getLong("attempt_seed", 0));
        assertEquals(0, GardenDriver.data().getInt("attempt_flags", -1) & 16);
    }

    @Test
    public void pausingKeepsTheBoardForLater() throws Exception {
        game = GardenDriver.enterChest(0);
        fight();
        GardenDriver.frame(arena);
        Duel first = saved();
        // A single move already changes the stored checkpoint.
        MatchBoard.Move move = first.chooseMove(false);
        tapCell(move.from);
        tapCell(move.to);
        String played = GardenDriver.data().getString("attempt_duel", null);
        assertFalse(played.equals(first.checkpoint()));
        // A tap at design point (80, 44) closes the duel dialog. The saved board stays exactly as
        // played, both then and after "Продолжить бой" reopens the fight.
        GardenDriver.tap(arena, 80 * scale(), 44 * scale());
        game.idle();
        assertFalse(combat.isShowing());
        assertEquals(played, GardenDriver.data().getString("attempt_duel", null));
        game.click("Продолжить бой");
        assertTrue(game.top().isShowing());
        assertEquals(played, GardenDriver.data().getString("attempt_duel", null));
    }

    /** A board whose move 3 → 9 makes one line of three blades and nothing else. */
    private static final String BOARD = "6558395569342120177:020013310203232230011001123012130321";

    private static Duel duel(Guardian guardian, String weapon, int armor, String spell, int enemyHealth,
            int heroShield, int enemyShield, int attacks, int effects, Vitals heroine) {
        // Fields of the version-2 checkpoint are built from the parameters in the order weapon,
        // armor, 0, spell, 0, enemy health, hero shield, enemy shield, 0, attacks, effects, with
        // board seed 1.
        return Duel.restore("2," + BOARD + "," + weapon + "," + armor + ",0," + spell + ",0," + enemyHealth
                + "," + heroShield + "," + enemyShield + ",0," + attacks + "," + effects, heroine, guardian, 1);
    }

    @Test
    public void heroBladesBreakTheShieldBeforeHealth() {
        // Against BEETLE with an enemy shield of 1, a blade line removes the shield and leaves
        // health at 3, while a hammer line also takes health to 2. With effect bit 2 a blade line
        // also takes 1 health, and the spark is spent.
        Duel blade = duel(Guardian.BEETLE, "BLADE", 0, "-", 3, 0, 1, 0, 0, new Vitals());
        assertNotNull(blade.play(3, 9));
        assertEquals(3, blade.enemyHealth);
        assertEquals(0, blade.enemyShield);
        Duel hammer = duel(Guardian.BEETLE, "HAMMER", 0, "-", 3, 0, 1, 0, 0, new Vitals());
        hammer.play(3, 9);
        assertEquals(2, hammer.enemyHealth);
        Duel sparked = duel(Guardian.BEETLE, "BLADE", 0, "-", 3, 0, 1, 0, 2, new Vitals());
        sparked.play(3, 9);
        assertEquals(2, sparked.enemyHealth);
        assertFalse(sparked.spark);
    }

    @Test
    public void guardianStrikesThroughArmorShieldAndWard() {
        // Against MOSS the heroine drops from 3 to 2. With effect bit 4 the ward takes the first
        // hit instead and is used up. With a hero shield of 1 the shield blocks 1 and the ward is
        // kept.
        Duel plain = duel(Guardian.MOSS, "BLADE", 1, "-", 3, 0, 0, 0, 1, new Vitals());
        plain.play(3, 9);
        assertEquals(2, plain.hero.health);
        Duel warded = duel(Guardian.MOSS, "BLADE", 1, "-", 3, 0, 0, 0, 1 | 4, new Vitals());
        warded.play(3, 9);
        assertEquals(3, warded.hero.health);
        assertTrue(warded.firstEnemyHit.ward);
        assertFalse(warded.ward);
        Duel shielded = duel(Guardian.MOSS, "BLADE", 1, "-", 3, 1, 0, 0, 1 | 4, new Vitals());
        shielded.play(3, 9);
        assertEquals(3, shielded.hero.health);
        assertEquals(1, shielded.firstEnemyHit.blocked);
        assertTrue(shielded.ward);
    }

    @Test
    public void guardianHealsAtMostOncePerTurn() {
        // The guardian's move 31 → 32 here makes runs of four herbs in more than one wave.
        Duel duel = Duel.restore("2,-7417387854254412318:131102203002002121311203223321303002,"
                + "BLADE,0,0,-,0,1,0,1,0,0,1", new Vitals(), Guardian.BEETLE, 1);
        // By the version-2 field order this checkpoint starts the guardian at 1 health. Despite
        // several herb waves it ends at 2, one heal for the turn.
        MatchBoard.Turn turn = duel.play(31, 32);
        assertTrue(turn.waves.size() > 1);
        assertEquals(2, duel.enemyHealth);
    }

    @Test
    public void heavyAndDoubleStrikesFollowTheSchedule() {
        Duel.Attack[] keeper = new Duel.Attack[6];
        for (int attacks = 0; attacks < 6; attacks++) {
            // Only the attack count and the guardian vary between these duels, so nextAttack
            // follows each guardian's own cycle.
            keeper[attacks] = duel(Guardian.KEEPER, "BLADE", 0, "-", 5, 0, 0, attacks, 0, new Vitals()).nextAttack();
        }
        assertArrayEquals(new Duel.Attack[] {Duel.Attack.SINGLE, Duel.Attack.DOUBLE, Duel.Attack.HEAVY,
                Duel.Attack.DOUBLE, Duel.Attack.SINGLE, Duel.Attack.HEAVY}, keeper);
        assertEquals(Duel.Attack.DOUBLE, duel(Guardian.WATCHER, "BLADE", 0, "-", 3, 0, 0, 1, 0, new Vitals()).nextAttack());
        assertEquals(Duel.Attack.SINGLE, duel(Guardian.WATCHER, "BLADE", 0, "-", 3, 0, 0, 2, 0, new Vitals()).nextAttack());
        assertEquals(Duel.Attack.SINGLE, duel(Guardian.MOSS, "BLADE", 0, "-", 3, 0, 0, 1, 0, new Vitals()).nextAttack());
    }

    @Test
    public void spellsAreCastWithinTheirLimits() {
        // A SPARK cast leaves 4 mana and blocks a second cast. WARD is refused after 2 combat
        // casts, with 1 mana, and when effect bit 1 or bit 4 is already set.
        Duel duel = duel(Guardian.MOSS, "BLADE", 0, "SPARK", 3, 0, 0, 0, 0, new Vitals());
        assertTrue(duel.cast());
        assertEquals(4, duel.hero.mana);
        assertFalse(duel.canCast());
        Vitals tired = new Vitals();
        tired.combatCasts = 2;
        assertFalse(duel(Guardian.MOSS, "BLADE", 0, "WARD", 3, 0, 0, 0, 0, tired).canCast());
        Vitals drained = new Vitals();
        drained.mana = 1;
        assertFalse(duel(Guardian.MOSS, "BLADE", 0, "WARD", 3, 0, 0, 0, 0, drained).canCast());
        assertFalse(duel(Guardian.MOSS, "BLADE", 0, "WARD", 3, 0, 0, 0, 1, new Vitals()).canCast());
        assertFalse(duel(Guardian.MOSS, "BLADE", 0, "WARD", 3, 0, 0, 0, 4, new Vitals()).canCast());
    }

    @Test
    public void checkpointsRestoreAndBadOnesGiveNull() {
        Duel duel = duel(Guardian.BEETLE, "HAMMER", 1, "WARD", 2, 3, 2, 4, 6, new Vitals());
        // Restoring a checkpoint and checkpointing again must give the same text.
        assertEquals(duel.checkpoint(), Duel.restore(duel.checkpoint(), new Vitals(), Guardian.BEETLE, 1).checkpoint());

        // The version-1 layout is still read for health, defense rank, weapon, luck and effect
        // flags. Its board is rebuilt from the seed argument 9, as the comparison with
        // MatchBoard(9) shows.
        Duel old = Duel.restore("1,a,b,2,c,d,e,f,g,h,7,HAMMER,1,770,WARD,15", new Vitals(), Guardian.BEETLE, 9);
        assertEquals(2, old.enemyHealth);
        assertEquals(2, old.defenseRank);
        assertEquals(Gear.HAMMER, old.weapon);
        assertEquals(15, old.luck);
        assertFalse(old.enemyTurn);
        assertTrue(old.spark && old.ward && !old.sight);
        assertEquals(new MatchBoard(9).checkpoint(), old.board.checkpoint());

        // Restore gives null for null text, COAT as a weapon, an unknown spell FLASH, enemy health
        // 4 against BEETLE, a hero shield of 5 and effects of 16. It also gives null for a board
        // whose cells are all 0 and for a trailing extra field.
        assertNull(Duel.restore(null, new Vitals(), Guardian.BEETLE, 1));
        assertNull(duel(Guardian.BEETLE, "COAT", 0, "-", 3, 0, 0, 0, 0, new Vitals()));
        assertNull(duel(Guardian.BEETLE, "BLADE", 0, "FLASH", 3, 0, 0, 0, 0, new Vitals()));
        assertNull(duel(Guardian.BEETLE, "BLADE", 0, "-", 4, 0, 0, 0, 0, new Vitals()));
        assertNull(duel(Guardian.BEETLE, "BLADE", 0, "-", 3, 5, 0, 0, 0, new Vitals()));
        assertNull(duel(Guardian.BEETLE, "BLADE", 0, "-", 3, 0, 0, 0, 16, new Vitals()));
        assertNull(Duel.restore("2,1:" + "0".repeat(36) + ",BLADE,0,0,-,0,3,0,0,0,0,0", new Vitals(), Guardian.BEETLE, 1));
        assertNull(Duel.restore(duel.checkpoint() + ",0", new Vitals(), Guardian.BEETLE, 1));
    }

    @Test
    public void lootFollowsTheMapAndLuckAndGuardiansTheLevel() {
        // Loot depends only on the seed and luck, and over 400 seeds luck 25 yields more loot bits
        // than luck 0. The guardian changes at levels 4, 9, 10, 16, 24 and 25.
        assertEquals(Gear.EXTRA_COIN | Gear.RARE_AMULET | Gear.CACHE_KEY, Gear.loot(127, 0));
        assertEquals(Gear.loot(3, 15), Gear.loot(3, 15));
        int plain = 0, lucky = 0;
        for (long seed = 0; seed < 400; seed++) {
            plain += Integer.bitCount(Gear.loot(seed, 0));
            lucky += Integer.bitCount(Gear.loot(seed, 25));
        }
        assertTrue(lucky > plain);
        Guardian[] guardians = new Guardian[26];
        for (int level = 0; level <= 25; level++) guardians[level] = Guardian.forLevel(level);
        assertEquals(Guardian.MOSS, guardians[3]);
        assertEquals(Guardian.BEETLE, guardians[4]);
        assertEquals(Guardian.WATCHER, guardians[9]);
        assertEquals(Guardian.KEEPER, guardians[10]);
        assertEquals(Guardian.CRAB, guardians[16]);
        assertEquals(Guardian.FERRYMAN, guardians[24]);
        assertEquals(Guardian.SLUICE, guardians[25]);
    }
}
