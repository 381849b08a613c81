/*
 * Captures a fixed set of game-progress preference keys into an ordered map, turns them into
 * versioned JSON, and checks incoming JSON before writing it back over the preferences. FIELDS is
 * built once in the static block and maps each allowed key to its expected boxed type. capture,
 * decode and write all consult it, so a key missing from FIELDS is dropped on capture, rejected on
 * decode and left untouched on write. restore captures the current state before writing, so a
 * failed commit can be rolled back to it.
 */
package ru.dalvora.fogthread;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudSnapshot {
    /**
     * DriveCloud uses this limit for both uploaded content and downloaded responses: 64 * 1024 =
     * 65536 bytes.
     */
    static final int MAX_BYTES = 64 * 1024;
    /**
     * Insertion order is kept, so capture and write walk the keys in the order they are
     * registered.
     */
    private static final Map<String, Class<?>> FIELDS = new LinkedHashMap<>();
    private final Map<String, Object> values;

    static {
        add(Integer.class, "wallet", "tonics", "guardian_trophies", "field_spell", "combat_spell",
                "attempt_level", "attempt_flags", "attempt_coins", "attempt_health", "attempt_mana",
                "attempt_field_casts", "attempt_combat_casts");
        add(Long.class, "attempt_seed", "attempt_flash", "attempt_trace");
        add(Float.class, "attempt_x", "attempt_y", "attempt_retreat_x", "attempt_retreat_y");
        add(Boolean.class, "attempt_magic_wait", "relic_reward_0", "relic_reward_1");
        add(String.class, "attempt_path", "attempt_bright_path", "attempt_duel");
        // Each level adds four keys. For example, level 2 yields stars_2 and coin_mask_2 as
        // Integer, story_2 as Boolean and map_2 as Long.
        for (int level = 1; level <= CampaignProgress.PLAYABLE_LEVELS; level++) {
            add(Integer.class, "stars_" + level, "coin_mask_" + level);
            add(Boolean.class, "story_" + level);
            add(Long.class, "map_" + level);
        }
        // These keys come from enum constant names, so adding a constant adds a field. Renaming
        // one changes its key, and decode then rejects saves that still carry the old key as
        // unknown.
        for (Gear gear : Gear.values()) add(Boolean.class, "gear_" + gear.name());
        for (Gear.Slot slot : Gear.Slot.values()) add(Integer.class, "equipped_" + slot.name());
        for (Spell spell : Spell.values()) add(Boolean.class, "spell_" + spell.name());
        for (HeroSkill skill : HeroSkill.values()) add(Integer.class, "skill_" + skill.name());
    }

    private CloudSnapshot(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A value is copied only when its stored type is exactly the registered one. An Integer kept
     * under a Long field fails isInstance and is skipped without being converted.
     */
    static CloudSnapshot capture(SharedPreferences preferences) {
        Map<String, ?> raw = preferences.getAll();
        Map<String, Object> captured = new LinkedHashMap<>();
        for (String field : FIELDS.keySet()) {
            Object value = raw.get(field);
            if (value != null && FIELDS.get(field).isInstance(value)) captured.put(field, value);
        }
        return new CloudSnapshot(captured);
    }

    boolean empty() { return values.isEmpty(); }
    /**
     * Map equality ignores insertion order, so a captured snapshot and a decoded one with the same
     * keys and values compare equal.
     */
    boolean sameAs(CloudSnapshot other) { return values.equals(other.values); }

    /**
     * Counts the set bits among the low three bits of each level's mask, after OR-ing in
     * Campaign.STORY when story_N is true. For example, stars_1 = 5 (binary 101) with no story
     * flag adds bitCount(5 & 7) = 2. A missing stars_N counts as mask 0.
     */
    int stars() {
        int total = 0;
        for (int level = 1; level <= CampaignProgress.PLAYABLE_LEVELS; level++) {
            int mask = (Integer) values.getOrDefault("stars_" + level, 0);
            if (Boolean.TRUE.equals(values.get("story_" + level))) mask |= Campaign.STORY;
            total += Integer.bitCount(mask & 7);
        }
        return total;
    }

    /**
     * Falls back to 1 when no attempt is stored, which matches the lower bound that validInteger
     * enforces for attempt_level.
     */
    int level() { return (Integer) values.getOrDefault("attempt_level", 1); }

    String encode() throws JSONException {
        return new JSONObject().put("schema", 1).put("progress", new JSONObject(values)).toString();
    }

    /**
     * The whole decode fails on the first unknown key or bad value, so it never returns a partial
     * snapshot. An empty progress object gives an empty snapshot, which DriveCloud rejects. Keys
     * are sorted so the decoded map's order, and which error is hit first, do not depend on JSON
     * key order.
     */
    static CloudSnapshot decode(String raw) throws JSONException {
        JSONObject root = new JSONObject(raw);
        if (root.getInt("schema") != 1) throw new JSONException("Unsupported cloud save");
        JSONObject node = root.getJSONObject("progress");
        ArrayList<String> names = new ArrayList<>();
        Iterator<String> keys = node.keys();
        while (keys.hasNext()) names.add(keys.next());
        Collections.sort(names);
        Map<String, Object> decoded = new LinkedHashMap<>();
        for (String field : names) {
            Class<?> type = FIELDS.get(field);
            Object value = node.get(field);
            if (type == null) throw new JSONException("Unknown save field");
            // Only an Integer is accepted here. A number too large for int parses as Long, and a
            // number like 3.5 parses as Double, so both are rejected.
            if (type == Integer.class) {
                if (!(value instanceof Integer)) throw new JSONException("Invalid integer");
                int number = (Integer) value;
                if (!validInteger(field, number)) throw new JSONException("Invalid progress value");
                decoded.put(field, number);
            } else if (type == Long.class && (value instanceof Long || value instanceof Integer)) {
                decoded.put(field, ((Number) value).longValue());
            } else if (type == Float.class && value instanceof Number) {
                float number = ((Number) value).floatValue();
                // NaN must be checked explicitly because every comparison with NaN is false, so it
                // would pass both bounds. Infinity fails the upper bound of 19.
                if (Float.isNaN(number) || number < 0f || number > 19f) throw new JSONException("Invalid coordinates");
                decoded.put(field, number);
            } else if (type == Boolean.class && value instanceof Boolean) {
                decoded.put(field, value);
            } else if (type == String.class && value instanceof String
                    && validString(field, (String) value)) {
                decoded.put(field, value);
            } else throw new JSONException("Invalid save field");
        }
        return new CloudSnapshot(decoded);
    }

    /**
     * The rollback's own commit result is ignored. A false return means the new values were not
     * committed, and the rollback was attempted.
     */
    boolean restore(SharedPreferences preferences) {
        CloudSnapshot previous = capture(preferences);
        if (write(preferences)) return true;
        previous.write(preferences);
        return false;
    }

    private boolean write(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing every registered key first stops keys absent from this snapshot from surviving
        // from the old state. Keys not in FIELDS are never touched.
        for (String field : FIELDS.keySet()) editor.remove(field);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else editor.putString(entry.getKey(), (String) value);
        }
        // commit is synchronous and reports success, and restore relies on that result to decide
        // whether to roll back.
        return editor.commit();
    }

    private static void add(Class<?> type, String... fields) {
        for (String field : fields) FIELDS.put(field, type);
    }

    /**
     * Checks run in order, so the first matching prefix or suffix decides the range. The _spell
     * suffix covers field_spell and combat_spell, allowing -1 up to the Spell count minus one.
     * Fields with no rule of their own, such as wallet or attempt_coins, only need to be at least
     * 0.
     */
    private static boolean validInteger(String field, int value) {
        if (field.equals("attempt_level")) return value >= 1 && value <= CampaignProgress.PLAYABLE_LEVELS;
        if (field.startsWith("stars_") || field.startsWith("coin_mask_"))
            return value >= 0 && value <= 7;
        if (field.endsWith("_spell")) return value >= -1 && value < Spell.values().length;
        if (field.startsWith("equipped_")) return value >= -1 && value < Gear.values().length;
        if (field.startsWith("skill_")) return value >= 0 && value <= 3;
        if (field.equals("attempt_flags")) return value >= 0 && value <= 1023;
        if (field.equals("attempt_health")) return value >= 0 && value <= 5;
        if (field.equals("attempt_mana")) return value >= 0 && value <= Vitals.MAX_MANA;
        if (field.equals("attempt_field_casts") || field.equals("tonics"))
            return value >= 0 && value <= 3;
        if (field.equals("attempt_combat_casts")) return value >= 0 && value <= 2;
        if (field.equals("guardian_trophies")) return value >= 0 && value <= 127;
        return value >= 0;
    }

    /**
     * attempt_duel may be up to 256 characters with no further check. Every other string must be
     * at most 96 characters and valid Base64 that decodes to at most 46 bytes. Base64.decode
     * throws IllegalArgumentException on bad input, which is turned into false here.
     */
    private static boolean validString(String field, String value) {
        if (field.equals("attempt_duel")) return value.length() <= 256;
        if (value.length() > 96) return false;
        try { return Base64.decode(value, Base64.DEFAULT).length <= 46; }
        catch (IllegalArgumentException ignored) { return false; }
    }
}
