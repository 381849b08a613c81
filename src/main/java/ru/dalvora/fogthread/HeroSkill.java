/*
 * Defines three hero skills, each with a display title, a level cap and a description, and turns a
 * skill level into its game value and a display line. Light adds ten percent sight per level, and
 * endurance adds one health per level.
 */
package ru.dalvora.fogthread;

enum HeroSkill {
    LIGHT(
            "Свет фонаря", 3,
            "Фонарь рассеивает туман дальше."
    ),

    ENDURANCE(
            "Выносливость", 2,
            "Дополнительное сердце можно заполнить лечением или в новой попытке."
    ),

    DEFENSE(
            "Защита", 3,
            "Ряды щитов дают больше защиты. Запас щита до 4."
    );

    static final int XP_PER_POINT = 50;

    final String title;
    final int cap;
    final String description;

    HeroSkill(String title, int cap, String description) {
        this.title = title;
        this.cap = cap;
        this.description = description;
    }

    String effect(int level) {
        switch (this) {
            case LIGHT:
                return "Радиус фонаря  " + sightPercent(level) + "%";
            case ENDURANCE:
                return "Максимум здоровья  " + health(level);
            default:
                return "Бонус к щиту  +" + level;
        }
    }

    /**
     * Each 50 XP earns a point: 170 XP with 2 spent gives 3 - 2 = 1, and overspending floors at 0.
     */
    static int points(int xp, int spent) {
        return Math.max(0, xp / XP_PER_POINT - spent);
    }

    static int sightPercent(int level) {
        return 100 + level * 10;
    }

    /**
     * Level 3 gives 130 percent, returned as 1.3.
     */
    static float sight(int level) {
        return sightPercent(level) / 100f;
    }

    static int health(int level) {
        return Vitals.MAX_HEALTH + level;
    }
}
