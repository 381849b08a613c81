/*
 * Lists the six spells, each with a title, mana cost, price, a combat flag and a description, all
 * fixed per constant.
 */
package ru.dalvora.fogthread;

enum Spell {
    FLASH("Вспышка фонаря", 2, 3, false, "Расширяет область света на 6 секунд."),
    TRACE("След хранителя", 3, 4, false, "Восемь секунд подсказывает ближайший поворот к доступному тайнику, ключу или сундуку."),
    HEAL("Тёплый свет", 3, 5, false, "Возвращает одно потерянное сердце."),
    SPARK("Искра", 2, 3, true, "Следующий ряд кликов наносит +1 урон."),
    WARD("Оберег", 2, 4, true, "Поглощает следующий удар, прошедший через щит."),
    SIGHT("Ясный взгляд", 3, 5, true, "Подсвечивает выгодную перестановку до твоего следующего хода.");

    final String title;
    final int mana;
    final int price;
    final boolean combat;
    final String description;

    Spell(String title, int mana, int price, boolean combat, String description) {
        this.title = title;
        this.mana = mana;
        this.price = price;
        this.combat = combat;
        this.description = description;
    }

    /**
     * Maps a stored index to a spell by declaration order: 0 gives FLASH, 5 gives SIGHT, and 6 or
     * -1 give null, so reordering the constants changes what stored indices mean.
     */
    static Spell fromIndex(int value) {
        Spell[] all = values();
        return value < 0 || value >= all.length ? null : all[value];
    }
}
