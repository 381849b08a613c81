/*
 * Lists the guardian enemies with their level, health and heavy-hit damage, and picks one for a
 * given level. Boss status and shield rules come from which constant the guardian is.
 */
package ru.dalvora.fogthread;

enum Guardian {
    MOSS("Моховой страж", 1, 3, 1,
            "Меняй соседние фишки нажатием или свайпом. Ряд клинков бьёт, ряд щитов защищает. Этот страж не лечится."),
    BEETLE("Каменный жук", 4, 3, 1, "Начинает со щитом. Восстанавливает панцирь рядом из четырёх щитов или длиннее."),
    WATCHER("Смотритель водосброса", 7, 3, 1, "Каждая вторая атака может нанести два удара."),
    KEEPER("Хранитель сада", 10, 5, 2, "Каждая третья атака тяжёлая. На остальных ходах возможны двойные удары."),
    CRAB("Панцирник шлюза", 11, 4, 1, "Начинает с панцирем. Ряд из четырёх щитов или длиннее восстанавливает его."),
    FERRYMAN("Утопший лодочник", 17, 4, 1, "Каждая вторая атака может нанести два удара веслом."),
    SLUICE("Механизм шлюза", 25, 6, 2, "Каждая третья атака тяжёлая. Копи щиты перед ударом поршня.");

    final String title, hint;
    final int level, health, heavyDamage;

    Guardian(String title, int level, int health, int heavyDamage, String hint) {
        this.title = title; this.level = level; this.health = health;
        this.heavyDamage = heavyDamage; this.hint = hint;
    }

    /**
     * Levels 1 to 3 give MOSS, 4 to 6 BEETLE, 7 to 9 WATCHER, 10 KEEPER and 11 to 16 CRAB. Levels
     * 17 to 24 and any level above 25 give FERRYMAN, and 25 gives SLUICE. Zero or negative levels
     * give MOSS.
     */
    static Guardian forLevel(int level) {
        if (level == 25) return SLUICE;
        if (level >= 17) return FERRYMAN;
        if (level >= 11) return CRAB;
        if (level == 10) return KEEPER;
        if (level >= WATCHER.level) return WATCHER;
        return level >= BEETLE.level ? BEETLE : MOSS;
    }
    boolean boss() { return this == KEEPER || this == SLUICE; }
    boolean armored() { return this == BEETLE || this == CRAB; }
    /**
     * Armored guardians start with one shield and can hold two; the others start with none and can
     * hold at most one.
     */
    int startingShield() { return armored() ? 1 : 0; }
    int shieldLimit() { return armored() ? 2 : 1; }
}
