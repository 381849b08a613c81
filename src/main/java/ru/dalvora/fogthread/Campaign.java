/*
 * Maps the 45 levels onto three acts and serves the story page for a level. Completion rules sit
 * on top of this mapping. Progress is never stored here: callers pass an IntUnaryOperator that
 * returns the EXIT, GUARD and STORY bit set for a level number. unlocked and chapterComplete
 * combine these bits with the act ranges from first and last.
 */
package ru.dalvora.fogthread;

import java.util.function.IntUnaryOperator;

/** Pure campaign map: acts, level ranges and story pages. */
final class Campaign {
    /**
     * act() rejects any level outside 1..45, so every other level-taking method throws
     * IllegalArgumentException for such input.
     */
    static final int LEVEL_COUNT = 45;
    // Per-level progress bit flags
    static final int EXIT = 1;
    static final int GUARD = 2;
    static final int STORY = 4;
    /**
     * Inclusive last level of each act: act k spans LAST_LEVEL[k-1]+1 through LAST_LEVEL[k],
     * giving 1-10, 11-25 and 26-45.
     */
    private static final int[] LAST_LEVEL = {10, 25, 45};
    private static final String[] ACT_NAMES = {
        "Сад без рассвета",
        "Затопленный город",
        "Обсерватория пепла"
    };
    /**
     * Indexed by level-1; its 10 entries match act 0's size, as CITY_PAGES' 15 entries match
     * levels 11-25.
     */
    private static final String[] GARDEN_PAGES = {
        "Колокол снова звучал до рассвета, хотя верёвка была перерезана. Завтра осмотрю водосброс.",
        "На влажной стене кто-то начертил время последнего звонка: пять минут до рассвета.",
        "Звонарь оставил ученице ключ от кладовой. В записке он велел искать лестницу под пустой бочкой.",
        "В кладовой лежал язык колокола. Звук всю неделю доносился откуда-то снизу.",
        "Рисунок ученицы показывает лодку под открытым шлюзом. На обороте стоит дата завтрашнего утра.",
        "Распоряжение смотрителя требует закрыть шлюз в полночь. Подпись звонаря перечёркнута.",
        "На стене водосброса виден след воды выше замка. Шлюз открывали уже после того, как сад затопило.",
        "Ученица пишет, что звонарь спустился с фонарём и велел ждать у лестницы. С тех пор сад больше не светлел.",
        "На плане поверх старого русла кто-то начертил второй канал. Он ведёт прямо под сухую арку.",
        "Последняя отметка связывает сухую арку с лестницей. На нижней ступени звонарь оставил свой фонарь."
    };
    private static final String[] CITY_PAGES = {
        "У шлюза рычаг зафиксирован в верхнем положении. Вода идёт в город, хотя табличка велит держать его закрытым.",
        "У переправы на пустом крюке мелом отмечено имя звонаря. Лодочник обещал оставить ему запасной фонарь.",
        "Меловая стрелка ведёт к набережной. Под ней ученик записал: «Не иди на голос из воды».",
        "На латунной пластине вырезаны звёзды и три отметки уровня воды. При нижней отметке верхние ворота отпираются.",
        "Белый цветок из сада проплыл против течения. Под мостом вода уходит в трубу, которую не отметили на городском плане.",
        "Под водой виден второй колокол. Каждый раз, когда течение дёргает цепь, с башни наверху отвечает первый.",
        "В мастерской нашли запасную шестерню. На её бирке говорится, что звонарь просил открыть сухой ход к обсерватории.",
        "Журнал лодочника обрывается на ночной записи: «Я отвёз его к третьему шлюзу. Назад он велел идти по лестнице».",
        "За затопленным окном пробивается холодный свет. Прежде здесь сверяли время по лучу из верхней обсерватории.",
        "Печать на запорном колесе сорвана со стороны лестницы. Кто-то уже пытался направить поток в обход города.",
        "На ступенях три ниши для ламп. Две пусты, а третья отмечена знаком колокольного мастера.",
        "Через решётку виден сухой настил. Достаточно закрыть третий шлюз, чтобы спуститься туда без лодки.",
        "В янтарном осколке застыла стружка от языка колокола. Он подходит к цилиндру на обороте плана.",
        "Цилиндр под рычагом поворачивается. Вода сворачивает к коллектору, оставляя лестницу сухой.",
        "На верхней ступени лежит письмо звонаря: «Сад замер после падения звезды. В обсерватории отыщи её след»."
    };

    /**
     * Act 0 starts at 1; otherwise one past the previous act's end, e.g. first(2) = 25+1 = 26. An
     * act outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    static int first(int act) {
        return act == 0 ? 1 : LAST_LEVEL[act - 1] + 1;
    }

    static int last(int act) {
        return LAST_LEVEL[act];
    }

    static int act(int level) {
        if (level < 1 || level > LEVEL_COUNT) {
            throw new IllegalArgumentException("Invalid level");
        }
        // Two comparisons pick the act: 10 gives 0, 11 and 25 give 1, 26 gives 2.
        return level <= LAST_LEVEL[0] ? 0 : (level > LAST_LEVEL[1] ? 2 : 1);
    }

    static String actName(int level) {
        return ACT_NAMES[act(level)];
    }

    /**
     * Only acts 0 and 1 have pages; levels 26-45 throw. Level 12 reads CITY_PAGES[12-11] =
     * CITY_PAGES[1].
     */
    static String page(int level) {
        int act = act(level);
        if (act == 0) {
            return GARDEN_PAGES[level - 1];
        }
        if (act == 1) {
            return CITY_PAGES[level - first(act)];
        }
        throw new IllegalArgumentException("Story not available");
    }

    static boolean unlocked(int level, IntUnaryOperator flags) {
        int act = act(level);
        // Checked after act(level), so an out-of-range level still throws instead of counting as
        // unlocked.
        if (level == 1) {
            return true;
        }
        if ((flags.applyAsInt(level - 1) & EXIT) == 0) {
            return false;
        }
        // Every earlier act must be complete: unlocking 11 needs act 0, unlocking 26 needs acts 0
        // and 1.
        for (int previous = 0; previous < act; previous++) {
            if (!chapterComplete(previous, flags)) {
                return false;
            }
        }
        return true;
    }

    static boolean chapterComplete(int act, IntUnaryOperator flags) {
        // Complete means the act's last level has EXIT and every level in the act has STORY.
        return (flags.applyAsInt(last(act)) & EXIT) != 0 && firstMissingPage(act, flags) == 0;
    }

    /**
     * Scans the act in level order and returns the first level lacking STORY; 0 means none is
     * missing, which is free because levels start at 1.
     */
    static int firstMissingPage(int act, IntUnaryOperator flags) {
        for (int level = first(act); level <= last(act); level++) {
            if ((flags.applyAsInt(level) & STORY) == 0) {
                return level;
            }
        }
        return 0;
    }
}
