/*
 * Lists the story relics, each tied to one level number with a title and a description. forLevel
 * looks a relic up by its level, while held and size count relics per act by applying Campaign.act
 * to each relic's level.
 */
package ru.dalvora.fogthread;

import java.util.function.IntPredicate;

enum StoryRelic {
KEY(3, "Ключ ученицы",
        "Звонарь оставил его ученице, чтобы она смогла открыть кладовую"
                + " и отыскать запасной путь."),
BELL_TONGUE(4, "Язык садового колокола",
        "Тяжёлый бронзовый язык лежал в кладовой. Значит, звук доносился"
                + " от другого колокола."),
BOAT_SKETCH(5, "Рисунок лодки",
        "На обороте стоит дата следующего утра. Рисунок спорит с приказом"
                + " закрыть шлюз в полночь."),
LANTERN(10, "Фонарь звонаря",
        "Фонарь на нижней ступени показал, что сухая лестница на плане"
                + " существует."),
STAR_PLATE(14, "Латунная звёздная пластина",
        "Три отметки на пластине показывают, при каком уровне воды откроются"
                + " верхние ворота."),
FERRY_LOG(18, "Журнал лодочника",
        "Последняя запись указывает на третий шлюз и лестницу, по которой"
                + " звонарь велел возвращаться."),
AMBER_CHIP(23, "Янтарный осколок",
        "Осколок с частицей бронзы подходит к цилиндру на обороте плана"
                + " шлюзов."),
LETTER(25, "Письмо звонаря",
        "Письмо на сухой лестнице объясняет, почему звонарь искал след"
                + " упавшей звезды.");
final int level;
final String title, description;
StoryRelic(int level, String title, String description) {
	this.level = level;
	this.title = title;
	this.description = description;
}
/**
 * Returns null for a level with no relic; the constants' levels are distinct, so at most one
 * matches.
 */
static StoryRelic forLevel(int level) {
	for (StoryRelic relic : values())
		if (relic.level == level) return relic;
	return null;
}
/**
 * Counts relics whose level falls in the given act according to Campaign.act and passes stored.
 */
static int held(int act, IntPredicate stored) {
	int count = 0;
	// Checks all eight relics; because && short-circuits, stored is asked only about relics in the
	// act.
	for (StoryRelic relic : values())
		if (Campaign.act(relic.level) == act
				&& stored.test(relic.level)) count++;
	return count;
}
static int size(int act) {
	// An always-true predicate counts every relic in the act.
	return held(act, level -> true);
}
static int reward(int act) {
	// Act 0 gives 6; every other act gives 8.
	return act == 0 ? 6 : 8;
}
}
