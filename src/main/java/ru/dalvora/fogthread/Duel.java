/*
 * Runs one match-three duel between the hero and a guardian on a MatchBoard, applying each cascade
 * wave of a swap to whichever side holds the turn. play drives everything: it asks the board for a
 * Turn and feeds each wave either to heroCombo or to the enemy's shield, heal, blade and charge
 * tallies. It then resolves at most one enemy strike and flips enemyTurn unless a wave granted an
 * extra turn. chooseMove scores the board's moves for either side, and cast sets a one-shot effect
 * flag that later play consumes. checkpoint and restore turn the mutable state into a
 * comma-separated string and back.
 */
package ru.dalvora.fogthread;

final class Duel {
    /**
     * Shortest herb run in a single wave that lets the enemy heal; see canHealEnemy.
     */
    static final int FOE_HEAL_RUN = 4;
    /**
     * Blade power at which an enemy strike gains one extra raw damage.
     */
    static final int FOE_BLADE_BONUS_POWER = 3;

    enum Attack {
        SINGLE,
        DOUBLE,
        HEAVY
    }

    /**
     * Outcome of one enemy blow after armor and shield: health the hero lost, the amount
     * heroShield absorbed, and whether a ward cancelled the rest.
     */
    static final class Hit {
        final int damage;
        final int blocked;
        final boolean ward;

        Hit(int damage, int blocked, boolean ward) {
            this.damage = damage;
            this.blocked = blocked;
            this.ward = ward;
        }
    }

    final Vitals hero;
    final Guardian guardian;
    final Gear weapon;
    final int armor;
    final int defenseRank;
    final Spell spell;
    final int luck;
    final MatchBoard board;

    /**
     * heroShield is held at 4 or less and enemyShield at guardian.shieldLimit() or less by the
     * code that raises them.
     */
    int enemyHealth;
    int heroShield;
    int enemyShield;
    int enemyCharge;
    int enemyAttacks;
    boolean enemyTurn;
    boolean spark;
    boolean ward;
    boolean sight;
    Attack lastEnemyAttack;
    /**
     * Report of the latest turn for display; play resets these at its start, so they describe only
     * the most recent call.
     */
    Hit firstEnemyHit;
    Hit secondEnemyHit;
    /**
     * Waves actually applied in the last play; smaller than turn.waves when someone reached zero
     * mid-cascade.
     */
    int appliedWaves;

    Duel(
            Vitals hero,
            Guardian guardian,
            Gear weapon,
            int armor,
            int defenseRank,
            Spell spell,
            int luck,
            long seed
    ) {
        // Builds a fresh board from the seed; restore uses the private constructor to pass in a
        // board rebuilt from a checkpoint.
        this(hero, guardian, weapon, armor, defenseRank, spell, luck, new MatchBoard(seed));
    }

    private Duel(
            Vitals hero,
            Guardian guardian,
            Gear weapon,
            int armor,
            int defenseRank,
            Spell spell,
            int luck,
            MatchBoard board
    ) {
        this.hero = hero;
        this.guardian = guardian;
        this.weapon = weapon;
        this.armor = armor;
        this.defenseRank = defenseRank;
        this.spell = spell;
        this.luck = luck;
        this.board = board;
        // The enemy starts at full guardian health, which canHealEnemy and restore also use as the
        // cap.
        enemyHealth = guardian.health;
        enemyShield = guardian.startingShield();
    }

    /**
     * Health is clamped at zero wherever damage is applied, so equality with zero is enough to end
     * the duel.
     */
    boolean done() {
        return enemyHealth == 0 || hero.health == 0;
    }

    /**
     * Greedy one-ply choice: the first move with the highest score wins ties, and null comes back
     * when the board lists no moves. For the hero, power {1,0,2,0} below max mana scores 6 + 4 =
     * 10, plus 9 if the move grants an extra turn.
     */
    MatchBoard.Move chooseMove(boolean forEnemy) {
        MatchBoard.Move best = null;
        int bestScore = Integer.MIN_VALUE;
        for (MatchBoard.Move move : board.moves()) {
            int[] power = move.matches.power;
            int score = move.matches.extraTurn ? 9 : 0;
            // Lantern and herb power only count for the hero when mana or health is below its
            // maximum.
            score += forEnemy
                    ? enemyPriority(move.matches)
                    : power[0] * 6
                            + power[1] * 3
                            + power[2] * (hero.mana < Vitals.MAX_MANA ? 2 : 0)
                            + power[3] * (hero.health < hero.maxHealth ? 6 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = move;
            }
        }
        return best;
    }

    /**
     * MOSS scores presence rather than amount for blades and wants shields only while it has none.
     * Other guardians weigh blades by power, count only the shield gain that still fits under the
     * limit, and add 2 each for a first charge or a possible heal. Example: power[0] = 2, shield
     * gain 3 with 1 point of room: 12 + 1 * 2 = 14.
     */
    private int enemyPriority(MatchBoard.Matches matches) {
        int[] power = matches.power;
        boolean heals = canHealEnemy(matches);
        if (guardian == Guardian.MOSS) {
            return (power[0] > 0 ? 3 : 0)
                    + (power[1] > 0 && enemyShield == 0 ? 2 : 0)
                    + power[2];
        }
        return power[0] * 6
                + Math.min(
                        guardian.shieldLimit() - enemyShield,
                        shieldGain(matches)
                ) * 2
                + (power[2] > 0 && enemyCharge == 0 ? 2 : 0)
                + (heals ? 2 : 0);
    }

    /**
     * Returns null without touching state when the duel is over or the board rejects the swap.
     */
    MatchBoard.Turn play(int from, int to) {
        if (done()) {
            return null;
        }
        MatchBoard.Turn turn = board.play(from, to);
        if (turn == null) {
            return null;
        }
        boolean extra = false;
        boolean enemyHealedNow = false;
        boolean chargeGained = false;
        int bladePower = 0;
        // Cleared first so a hero turn never reports the enemy attack from an earlier turn.
        lastEnemyAttack = null;
        secondEnemyHit = null;
        firstEnemyHit = null;
        appliedWaves = 0;
        for (MatchBoard.Wave wave : turn.waves) {
            appliedWaves++;
            extra |= wave.matches.extraTurn;
            int[] power = wave.matches.power;
            // Shield gains apply per wave and at most one heal lands per turn, but blades are
            // merged into the single strongest power and resolved as one strike after the cascade.
            if (enemyTurn) {
                enemyShield = Math.min(
                        guardian.shieldLimit(),
                        enemyShield + shieldGain(wave.matches)
                );
                if (!enemyHealedNow && canHealEnemy(wave.matches)) {
                    enemyHealth++;
                    enemyHealedNow = true;
                }
                bladePower = Math.max(bladePower, power[0]);
                chargeGained |= power[2] > 0;
            } else {
                heroCombo(power);
            }
            // Stops applying waves once someone reaches zero, so no further effects land on a
            // finished duel.
            if (done()) {
                break;
            }
        }
        if (enemyTurn) {
            if (bladePower > 0) {
                enemyStrike(bladePower);
            }
            // Charge is held as a single point, and MOSS never gains it.
            if (chargeGained && guardian != Guardian.MOSS) {
                enemyCharge = 1;
            }
        }
        // Sight lasts only through one hero turn and is cleared after any hero play.
        if (!enemyTurn) {
            sight = false;
        }
        // The cast lock set by cast is lifted only when an enemy turn ends without an extra move.
        if (enemyTurn && !extra) {
            hero.waitingForStrike = false;
        }
        // An extra turn keeps the same side moving; otherwise the turn passes, and a new blade is
        // offered to the board just before each hero turn of a live duel.
        if (!extra) {
            enemyTurn = !enemyTurn;
            if (!enemyTurn && !done()) {
                board.offerBlade(turn);
            }
        }
        return turn;
    }

    /**
     * Lantern power adds mana and herb power adds health through hero.restore; shield power plus
     * defenseRank stacks up to 4. A blade hit is weapon damage plus power minus one, plus one if
     * spark was set; the enemy shield absorbs first, then loses the whole hit. Example: weapon 3,
     * power 2, spark on, enemy shield 1: hit 5, enemy loses 4 health and its shield drops to 0.
     */
    private void heroCombo(int[] power) {
        hero.restore(hero.health + power[3], hero.mana + power[2]);
        if (power[1] > 0) {
            heroShield = Math.min(4, heroShield + power[1] + defenseRank);
        }
        if (power[0] > 0) {
            int hit = weapon.damage + power[0] - 1 + (spark ? 1 : 0);
            spark = false;
            enemyHealth = Math.max(0, enemyHealth - Math.max(0, hit - enemyShield));
            enemyShield = Math.max(0, enemyShield - hit);
        }
    }

    /**
     * Armored guardians gain shields only from a shield run of 4 or more in the wave; otherwise
     * the wave's full shield power counts.
     */
    private int shieldGain(MatchBoard.Matches matches) {
        int index = MatchBoard.Tile.SHIELD.ordinal();
        if (guardian.armored() && matches.longest[index] < 4) {
            return 0;
        }
        return matches.power[index];
    }

    /**
     * MOSS never heals, and no guardian heals above its starting health.
     */
    private boolean canHealEnemy(MatchBoard.Matches matches) {
        return guardian != Guardian.MOSS
                && enemyHealth < guardian.health
                && matches.longest[MatchBoard.Tile.HERB.ordinal()] >= FOE_HEAL_RUN;
    }

    /**
     * Attacks count from zero, so for a boss the 3rd, 6th, 9th and so on are heavy.
     */
    boolean nextHeavyAttack() {
        return guardian.boss() && (enemyAttacks + 1) % 3 == 0;
    }

    /**
     * Every second attack is double for these guardians and bosses unless the same attack is
     * heavy; a boss's 6th attack is heavy, not double.
     */
    boolean nextDoubleAttack() {
        return (guardian == Guardian.WATCHER || guardian == Guardian.FERRYMAN || guardian.boss())
                && (enemyAttacks + 1) % 2 == 0
                && !nextHeavyAttack();
    }

    Attack nextAttack() {
        if (nextHeavyAttack()) {
            return Attack.HEAVY;
        }
        if (nextDoubleAttack()) {
            return Attack.DOUBLE;
        }
        return Attack.SINGLE;
    }

    /**
     * Heavy attacks start from guardian.heavyDamage and others from 1; blade power of 3 or more
     * adds one, and a stored charge adds one and is spent. MOSS always uses raw 1. Example:
     * heavyDamage 3, blade power 4, charged: raw 5.
     */
    private void enemyStrike(int bladePower) {
        lastEnemyAttack = nextAttack();
        enemyAttacks++;
        int raw = guardian == Guardian.MOSS
                ? 1
                : (lastEnemyAttack == Attack.HEAVY ? guardian.heavyDamage : 1)
                        + (bladePower >= FOE_BLADE_BONUS_POWER ? 1 : 0)
                        + enemyCharge;
        enemyCharge = 0;
        firstEnemyHit = foeHit(raw);
        // The second blow of a double attack, raw 1, comes only if the hero survived the first.
        if (lastEnemyAttack == Attack.DOUBLE && hero.health > 0) {
            secondEnemyHit = foeHit(1);
        }
    }

    /**
     * Armor lowers each blow but never below 1, then heroShield absorbs what it can. A fully
     * absorbed blow leaves the ward unspent; otherwise a set ward cancels the remainder once.
     * Example: raw 3, armor 1, shield 1: blow 2, block 1, hero loses 1.
     */
    private Hit foeHit(int raw) {
        int blow = Math.max(1, raw - armor);
        int block = Math.min(heroShield, blow);
        heroShield -= block;
        if (block == blow) {
            return new Hit(0, block, false);
        }
        if (ward) {
            ward = false;
            return new Hit(0, block, true);
        }
        int damage = Math.min(hero.health, blow - block);
        hero.health -= damage;
        return new Hit(damage, block, false);
    }

    /**
     * Casting is a hero-turn action limited to two per combat through hero.combatCasts, needs
     * enough mana, and won't re-arm an effect that is still active.
     */
    boolean canCast() {
        return spell != null
                && !done()
                && !enemyTurn
                && hero.mana >= spell.mana
                && hero.combatCasts < 2
                && !hero.waitingForStrike
                && (spell != Spell.SPARK || !spark)
                && (spell != Spell.WARD || !ward)
                && (spell != Spell.SIGHT || !sight);
    }

    boolean cast() {
        if (!canCast()) {
            return false;
        }
        switch (spell) {
            case SPARK:
                spark = true;
                break;
            case WARD:
                ward = true;
                break;
            case SIGHT:
                sight = true;
                break;
            default:
                return false;
        }
        // waitingForStrike keeps canCast false until play clears it after an enemy turn ends.
        hero.mana -= spell.mana;
        hero.combatCasts++;
        hero.waitingForStrike = true;
        return true;
    }

    /**
     * restore splits on commas and needs exactly 13 fields, so the record only round-trips if
     * board.checkpoint() contains no comma.
     */
    String checkpoint() {
        // Bit flags: 1 enemy turn, 2 spark, 4 ward, 8 sight.
        int effects = (enemyTurn ? 1 : 0)
                | (spark ? 2 : 0)
                | (ward ? 4 : 0)
                | (sight ? 8 : 0);
        return "2," + board.checkpoint() + "," + weapon.name() + "," + armor + ","
                + defenseRank + "," + (spell == null ? "-" : spell.name()) + ","
                + luck + "," + enemyHealth + "," + heroShield + "," + enemyShield
                + "," + enemyCharge + "," + enemyAttacks + "," + effects;
    }

    /**
     * Accepts a 16-field record tagged 1, which rebuilds the board from the seed and keeps only
     * enemy health, gear and the spark, ward and sight flags, or a 13-field record tagged 2 that
     * holds the full state. Any unknown name or unparsable or out-of-range value throws
     * IllegalArgumentException, NumberFormatException included, which becomes null.
     */
    static Duel restore(
            String raw,
            Vitals hero,
            Guardian guardian,
            long seed
    ) {
        // The length cap rejects oversized input before it is split or parsed.
        if (raw == null || raw.length() > 256) {
            return null;
        }
        // Limit -1 keeps trailing empty fields so the field-count checks see them.
        String[] parts = raw.split(",", -1);
        try {
            if (parts.length == 16 && parts[0].equals("1")) {
                int effects = Integer.parseInt(parts[10]);
                // The defense rank field is transformed before the range check: 770 gives (770 -
                // 650) / 60 = 2, and results outside 0..3 are rejected.
                Duel duel = new Duel(
                        hero,
                        guardian,
                        weapon(parts[11]),
                        number(parts[12], 0, 1),
                        number((Integer.parseInt(parts[13]) - 650) / 60, 0, 3),
                        spell(parts[14]),
                        number(parts[15], 0, 100),
                        seed
                );
                duel.enemyHealth = number(parts[3], 0, guardian.health);
                // Mask 14 keeps the spark, ward and sight bits and drops bit 1, so this duel
                // resumes on the hero's turn.
                duel.effects(effects & 14);
                return duel;
            }
            if (parts.length != 13 || !parts[0].equals("2")) {
                return null;
            }
            Duel duel = new Duel(
                    hero,
                    guardian,
                    weapon(parts[2]),
                    number(parts[3], 0, 1),
                    number(parts[4], 0, 3),
                    spell(parts[5]),
                    number(parts[6], 0, 100),
                    MatchBoard.restore(parts[1])
            );
            duel.enemyHealth = number(parts[7], 0, guardian.health);
            duel.heroShield = number(parts[8], 0, 4);
            duel.enemyShield = number(parts[9], 0, 2);
            duel.enemyCharge = number(parts[10], 0, 1);
            // Only non-negative is required; the value places the duel in the heavy and double
            // attack cycle.
            duel.enemyAttacks = number(parts[11], 0, Integer.MAX_VALUE);
            duel.effects(number(parts[12], 0, 15));
            return duel;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Decodes the bit layout written by checkpoint.
     */
    private void effects(int flags) {
        enemyTurn = (flags & 1) != 0;
        spark = (flags & 2) != 0;
        ward = (flags & 4) != 0;
        sight = (flags & 8) != 0;
    }

    /**
     * Gear.valueOf throws IllegalArgumentException for an unknown name, which restore catches like
     * the slot check.
     */
    private static Gear weapon(String name) {
        Gear item = Gear.valueOf(name);
        if (item.slot != Gear.Slot.WEAPON) {
            throw new IllegalArgumentException();
        }
        return item;
    }

    /**
     * "-" stands for no spell; spells without the combat flag are rejected.
     */
    private static Spell spell(String name) {
        if ("-".equals(name)) {
            return null;
        }
        Spell spell = Spell.valueOf(name);
        if (!spell.combat) {
            throw new IllegalArgumentException();
        }
        return spell;
    }

    /**
     * Both overloads signal bad input only through IllegalArgumentException, so restore needs a
     * single catch.
     */
    private static int number(String raw, int min, int max) {
        return number(Integer.parseInt(raw), min, max);
    }

    private static int number(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException();
        }
        return value;
    }
}
