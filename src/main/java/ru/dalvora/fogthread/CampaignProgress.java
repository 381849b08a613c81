/*
 * Stores a player's campaign progress in SharedPreferences: stars and story finds per level,
 * wallet coins, gear, tonics, guardian trophies, spells and skill ranks. Most reads combine raw
 * keys with game rules; for example, experience and skill points are recomputed from stars on each
 * call rather than stored. Purchases and claims check their rule first and then commit all their
 * key changes in one editor. award and guardianLoot only fill an editor, so the caller decides
 * when those writes are saved.
 */
package ru.dalvora.fogthread;

import android.content.SharedPreferences;

final class CampaignProgress {
    static final int PLAYABLE_LEVELS = 25;
    static final int TROPHY_SET_REWARD = 5;

    private final SharedPreferences data;

    CampaignProgress(SharedPreferences data) {
        this.data = data;
    }

    /**
     * The story find has its own boolean key and is folded in as the Campaign.STORY bit, so
     * callers see one combined bit set per level.
     */
    int stars(int level) {
        int stars = data.getInt("stars_" + level, 0);
        if (data.getBoolean("story_" + level, false)) stars |= Campaign.STORY;
        return stars;
    }

    /**
     * Levels outside 1 to PLAYABLE_LEVELS are refused before the unlock rule is asked.
     */
    boolean canPlay(int level) {
        return level >= 1 && level <= PLAYABLE_LEVELS && Campaign.unlocked(level, this::stars);
    }

    int coins() {
        return data.getInt("wallet", 0);
    }

    boolean storyFound(int level) {
        return (stars(level) & Campaign.STORY) != 0;
    }

    int relics(int act) {
        return StoryRelic.held(act, this::storyFound);
    }

    boolean claimedRelics(int act) {
        return data.getBoolean("relic_reward_" + act, false);
    }

    boolean claimRelics(int act) {
        // Only acts 0 and 1 have relic rewards. Each is paid once, and only when every relic of
        // that act is held.
        if (act < 0 || act > 1 || claimedRelics(act) || relics(act) != StoryRelic.size(act)) {
            return false;
        }
        // commit writes synchronously and returns false if the write fails, so a false result here
        // can also mean the flag and coins were not saved.
        return data.edit()
                .putBoolean("relic_reward_" + act, true)
                .putInt("wallet", coins() + StoryRelic.reward(act))
                .commit();
    }

    int tonics() {
        return data.getInt("tonics", 0);
    }

    /**
     * The blade counts as owned without any stored flag, which lets equipped always fall back to
     * it for the weapon slot.
     */
    boolean owns(Gear gear) {
        return gear == Gear.BLADE || data.getBoolean("gear_" + gear.name(), false);
    }

    /**
     * The stored value is a Gear ordinal; it is used only if it is in range, belongs to this slot
     * and the gear is still owned, otherwise the weapon slot falls back to the blade and other
     * slots to null.
     */
    Gear equipped(Gear.Slot slot) {
        int selected = data.getInt("equipped_" + slot.name(), -1);
        Gear[] all = Gear.values();
        if (selected >= 0 && selected < all.length
                && all[selected].slot == slot && owns(all[selected])) {
            return all[selected];
        }
        return slot == Gear.Slot.WEAPON ? Gear.BLADE : null;
    }

    /**
     * Tonics stack up to TONIC_LIMIT, while any other gear can be bought once; items with a price
     * of zero or less can never be bought.
     */
    boolean canBuy(Gear gear) {
        return gear.price > 0 && coins() >= gear.price
                && (gear == Gear.TONIC ? tonics() < Gear.TONIC_LIMIT : !owns(gear));
    }

    boolean buy(Gear gear) {
        if (!canBuy(gear)) return false;
        SharedPreferences.Editor editor = data.edit()
                .putInt("wallet", coins() - gear.price);
        if (gear == Gear.TONIC) editor.putInt("tonics", tonics() + 1);
        else editor.putBoolean("gear_" + gear.name(), true);
        return editor.commit();
    }

    void equip(Gear gear) {
        // Consumables have no equipped slot, and unowned gear is ignored; apply saves in the
        // background.
        if (gear.slot != Gear.Slot.CONSUMABLE && owns(gear)) {
            data.edit().putInt("equipped_" + gear.slot.name(), gear.ordinal()).apply();
        }
    }

    int armor() {
        Gear equipped = equipped(Gear.Slot.ARMOR);
        return equipped == null ? 0 : equipped.armor;
    }

    int luck() {
        Gear equipped = equipped(Gear.Slot.CHARM);
        return equipped == null ? 0 : equipped.luck;
    }

    int trophies() {
        return data.getInt("guardian_trophies", 0);
    }

    /**
     * Trophies are one bitmask where bit n belongs to the guardian with ordinal n.
     */
    boolean hasTrophy(Guardian guardian) {
        return (trophies() & (1 << guardian.ordinal())) != 0;
    }

    int trophiesInAct(int act) {
        return Integer.bitCount(trophies() & trophyMask(act));
    }

    static int trophiesRequired(int act) {
        return Integer.bitCount(trophyMask(act));
    }

    /**
     * Builds the bits of every guardian whose level lies in the given act.
     */
    private static int trophyMask(int act) {
        int mask = 0;
        for (Guardian guardian : Guardian.values()) {
            if (Campaign.act(guardian.level) == act) mask |= 1 << guardian.ordinal();
        }
        return mask;
    }

    /**
     * True only when this guardian is the last missing trophy of its act: with required 0b0110 and
     * owned 0b0100, taking ordinal 1 gives 0b0110, so true; if owned is already 0b0110 the first
     * test fails and no set reward is paid twice.
     */
    boolean completesCollection(Guardian guardian) {
        int required = trophyMask(Campaign.act(guardian.level));
        int owned = trophies() & required;
        return owned != required && (owned | (1 << guardian.ordinal())) == required;
    }

    /**
     * Writes into the caller's editor without saving it; one coin for the EXTRA_COIN bit plus
     * TROPHY_SET_REWARD when this trophy finishes the act's set.
     */
    void guardianLoot(SharedPreferences.Editor editor, Guardian guardian, int bits) {
        int mastery = (bits & Gear.EXTRA_COIN) != 0 ? 1 : 0;
        if (completesCollection(guardian)) mastery += TROPHY_SET_REWARD;
        editor.putInt("guardian_trophies", trophies() | (1 << guardian.ordinal()));
        if (mastery != 0) editor.putInt("wallet", coins() + mastery);
        if ((bits & Gear.RARE_AMULET) != 0) editor.putBoolean("gear_" + Gear.IVY.name(), true);
    }

    /**
     * The spell with ordinal i is learned for free once level i + 1 has its story bit, or after
     * being bought.
     */
    boolean learned(Spell spell) {
        return (stars(spell.ordinal() + 1) & Campaign.STORY) != 0
                || data.getBoolean("spell_" + spell.name(), false);
    }

    boolean buy(Spell spell) {
        if (learned(spell) || coins() < spell.price) return false;
        return data.edit()
                .putInt("wallet", coins() - spell.price)
                .putBoolean("spell_" + spell.name(), true)
                .commit();
    }

    /**
     * Uses the stored choice only if it is still learned and of the asked kind, otherwise the
     * first learned spell of that kind in declaration order, or null when none is learned.
     */
    Spell prepared(boolean combat) {
        Spell prepared = Spell.fromIndex(data.getInt(combat ? "combat_spell" : "field_spell", -1));
        if (prepared != null && prepared.combat == combat && learned(prepared)) return prepared;
        for (Spell spell : Spell.values()) if (spell.combat == combat && learned(spell)) return spell;
        return null;
    }

    void prepare(Spell spell) {
        if (learned(spell)) {
            data.edit()
                    .putInt(spell.combat ? "combat_spell" : "field_spell", spell.ordinal())
                    .apply();
        }
    }

    int experience() {
        int total = 0;
        // Every set bit counts 10, story bit included: a level with two stars and its story gives
        // 30.
        for (int level = 1; level <= Campaign.LEVEL_COUNT; level++) total += Integer.bitCount(stars(level)) * 10;
        return total;
    }

    int rank(HeroSkill skill) {
        // Clamps the stored rank to 0 through the skill's cap.
        return Math.max(0, Math.min(skill.cap, data.getInt("skill_" + skill.name(), 0)));
    }

    int skillPoints() {
        int spent = 0;
        for (HeroSkill skill : HeroSkill.values()) spent += rank(skill);
        return HeroSkill.points(experience(), spent);
    }

    boolean learn(HeroSkill skill) {
        int rank = rank(skill);
        // The write runs only when both checks pass, because && stops at the first false.
        return rank < skill.cap && skillPoints() > 0
                && data.edit().putInt("skill_" + skill.name(), rank + 1).commit();
    }

    /**
     * The returned editor is not saved here, so the caller must commit or apply it.
     */
    SharedPreferences.Editor award(int level, int stars, int coinBit) {
        SharedPreferences.Editor editor = data.edit();
        int previous = stars(level);
        // Coins earned by this award, written once so both rewards add up
        int bonus = 0;
        // New stars are written only when none of them were already held: previous 0b001 with
        // stars 0b010 stores 0b011, but stars 0b011 stores nothing; a lone story bit also earns 5
        // coins.
        if (stars != 0 && (previous & stars) == 0) {
            editor.putInt("stars_" + level, previous | stars);
            if (stars == Campaign.STORY) bonus += 5;
        }
        // A negative coinBit means no coin; each coin bit of a level pays one coin the first time
        // only.
        if (coinBit >= 0) {
            int mask = data.getInt("coin_mask_" + level, 0);
            int coin = 1 << coinBit;
            if ((mask & coin) == 0) {
                editor.putInt("coin_mask_" + level, mask | coin);
                bonus += 1;
            }
        }
        if (bonus != 0) editor.putInt("wallet", coins() + bonus);
        return editor;
    }
}
