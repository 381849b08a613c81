/*
 * Defines the item catalogue, giving each item a slot, a price and stat bonuses. stats gives a
 * one-line stat label per item, and loot makes a seeded roll that returns bit flags.
 */
package ru.dalvora.fogthread;

import java.util.Random;

enum Gear {
    BLADE("Быстрый клинок", Slot.WEAPON, 0, 1, 0, 0,
            "Ряд клинков наносит 1 урон, длинный ряд усиливает удар."),
    HAMMER("Тяжёлый молот", Slot.WEAPON, 12, 2, 0, 0,
            "Ряд клинков наносит 2 урона, длинный ряд усиливает удар."),
    COAT("Стёганый доспех", Slot.ARMOR, 9, 0, 1, 0,
            "Снижает входящий урон на 1 до расчёта щита. Сила удара при этом не падает ниже 1."),
    CHARM("Амулет путника", Slot.CHARM, 8, 0, 0, 15,
            "Повышает шанс дополнительной монеты, ключа тайника и редкой находки."),
    IVY("Янтарный лист", Slot.CHARM, -1, 0, 0, 25,
            "Редкая добыча стражей. Сильнее повышает удачу."),
    TONIC("Лечебный настой", Slot.CONSUMABLE, 3, 0, 0, 0,
            "Возвращает 1 сердце вне боя.");

    enum Slot { WEAPON, ARMOR, CHARM, CONSUMABLE }

    static final int EXTRA_COIN = 1, RARE_AMULET = 2, TONIC_LIMIT = 3, CACHE_KEY = 4;

    final String title, description;
    final Slot slot;
    final int price, damage, armor, luck;

    Gear(String title, Slot slot, int price, int damage, int armor, int luck, String description) {
        this.title = title; this.slot = slot; this.price = price;
        this.damage = damage; this.armor = armor; this.luck = luck;
        this.description = description;
    }

    /**
     * The label shows only the stat that matches the slot; consumables fall through to the healing
     * text.
     */
    String stats() {
        if (slot == Slot.WEAPON) return "Сила: " + damage;
        if (slot == Slot.ARMOR) return "Броня: +" + armor;
        if (slot == Slot.CHARM) return "Удача: +" + luck;
        return "Лечение: 1 сердце";
    }

    /**
     * The same seed always gives the same flags. Three independent percent rolls run in a fixed
     * order, each raised by fortune: coin below 25+fortune, amulet below 8+fortune, key below
     * 18+fortune. With fortune 15 the chances are 40%, 23% and 33%, and from 75 up the coin is
     * certain.
     */
    static int loot(long seed, int fortune) {
        Random rng = new Random(seed ^ 0x4C414E5445524EL);
        int found = rng.nextInt(100) < 25 + fortune ? EXTRA_COIN : 0;
        if (rng.nextInt(100) < 8 + fortune) found |= RARE_AMULET;
        if (rng.nextInt(100) < 18 + fortune) found |= CACHE_KEY;
        return found;
    }
}
