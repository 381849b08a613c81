/*
 * Builds a fullscreen, dialog-based story book for two chapters, where chapter 0 uses the garden
 * art and chapter 1 the city art. Each public open method calls prepare() first, then draws one
 * screen and shows the dialog. Every screen starts with layout(), which stops narration and
 * rebuilds two scrolling columns, so moving between screens is just calling another drawing
 * method. The mutable chapter field is shared state: titles, art atlas, map and page range all
 * read it, so it must be set before drawing. The play, searchPage and menu callbacks hand control
 * back to the host after the dialog is dismissed.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class StoryBook {
    /**
     * Chapter 0 scene titles, looked up by sceneTitle with a 1-based index. Index 1 reads the
     * first entry, so the array needs one entry per page in the chapter's range.
     */
    private static final String[] TITLES = {"Перерезанная верёвка",
            "Отметка на стене",
            "Ключ ученицы",
            "Язык колокола",
            "Рисунок лодки",
            "Приказ о шлюзе",
            "След воды",
            "Свидетельство ученицы",
            "Второй канал",
            "Фонарь на ступени"};
    /**
     * Chapter 1 scene titles, fifteen entries, indexed the same 1-based way as TITLES.
     */
    private static final String[] CITY_TITLES = {"Поднятый рычаг",
            "Пустой крюк",
            "Меловая стрелка",
            "Латунная пластина",
            "Цветок против течения",
            "Второй колокол",
            "Запасная шестерня",
            "Журнал лодочника",
            "Холодный луч",
            "Сорванная печать",
            "Три ниши", "Решётка",
            "Янтарный осколок",
            "Сухой настил",
            "Письмо звонаря"};
    private final Activity host;
    private final Dialog dialog;
    private final CampaignProgress progress;
    private final Bitmap gardenArt;
    private final Bitmap cityArt;
    private final Bitmap[] maps;
    private final IntConsumer play;
    private final IntConsumer searchPage;
    private final Runnable menu;
    private final StoryNarrator narrator;
    private FrameLayout root;
    private LinearLayout panels;
    private LinearLayout left;
    private LinearLayout right;
    /**
     * 0 for the garden and 1 for the city. It selects the title array, the atlas, the column
     * count, maps[chapter] and the Campaign page range used by every drawing helper.
     */
    private int chapter;

    StoryBook(Activity host, CampaignProgress progress, Bitmap garden, Bitmap city, Bitmap[] maps,
              StoryNarrator narrator, IntConsumer play, IntConsumer searchPage, Runnable menu) {
        this.host = host;
        this.progress = progress;
        gardenArt = garden;
        cityArt = city;
        this.maps = maps;
        this.play = play;
        this.searchPage = searchPage;
        this.menu = menu;
        this.narrator = narrator;
        // One dialog is reused for every opening; prepare() replaces its content view each time.
        dialog = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        // Narration stops whenever the dialog closes, whichever button or gesture closed it.
        dialog.setOnDismissListener(d -> narrator.stop());
    }

    private void prepare() {
        root = new FrameLayout(host);
        root.setBackgroundColor(0xff162a2a);
        dialog.setContentView(root);
        // The window is read after setContentView, and the immersive flags are reapplied on every
        // opening.
        dialog.getWindow().getDecorView().setSystemUiVisibility(GardenActivity.UI_IMMERSIVE_FLAGS);
    }

    void open(int page) {
        prepare();
        // -1 is a special request for the finale, which belongs to chapter 1. Zero, negative or
        // not-yet-found pages fall back to the shelf. For example, page 0 shows the shelf.
        if (page == -1) {
            chapter = 1;
            finale();
        } else if (page <= 0 || !found(page)) {
            shelf();
        } else {
            // The chapter is derived from the page, so the scene's index and titles match its act;
            // its back action closes the book.
            chapter = Campaign.act(page);
            scene(page, 0, dialog::dismiss);
        }
        dialog.show();
    }

    void openCollection(int chapter) {
        prepare();
        this.chapter = chapter;
        collection();
        dialog.show();
    }

    void openMap(int chapter) {
        prepare();
        this.chapter = chapter;
        fragments();
        dialog.show();
    }

    private boolean found(int page) {
        return progress.storyFound(page);
    }

    private void layout() {
        // Stopping narration here keeps audio from one screen from continuing on the next.
        narrator.stop();
        root.removeAllViews();
        panels = new LinearLayout(host);
        panels.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The left column gets weight 1.05 against 1, so it is slightly wider.
        left = column(1.05f);
        right = column(1f);
        root.addView(panels, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private LinearLayout column(float weight) {
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(9), dp(4), dp(9), dp(8));
        scroll.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A width of 0 with a weight lets the two columns split the row by their weights.
        panels.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, weight));
        return layout;
    }

    private void shelf() {
        layout();
        // chapter is switched to 0 and then 1 because picture() and count() read the field. It is
        // reset to 0 at the end, so the shelf leaves the book on the garden chapter.
        chapter = 0;
        text(left, "Сад без рассвета", 25, true);
        picture(left, 0);
        text(left, count(0) + " из 10 страниц", 17, false);
        button(left, "Открыть книгу «Сад без рассвета»", () -> openChapter(0));
        chapter = 1;
        text(right, "Затопленный город", 25, true);
        // The city book is offered only once its first page is playable.
        if (progress.canPlay(Campaign.first(1))) {
            picture(right, 0);
            text(right, count(1) + " из 15 страниц", 17, false);
            button(right, "Открыть «Затопленный город»", () -> openChapter(1));
        } else {
            text(right, "Книга закрыта", 17, true);
            text(right, "Чтобы открыть город, собери все страницы сада и найди его последний выход.",
                    16, false);
        }
        button(right, "В главное меню", this::goToMenu);
        chapter = 0;
    }

    private void openChapter(int chapter) {
        this.chapter = chapter;
        prologue();
    }

    private int total() {
        // Inclusive range: if first were 11 and last 25, this gives 15 pages.
        return Campaign.last(chapter) - Campaign.first(chapter) + 1;
    }

    private String sceneTitle(int index) {
        // The index is 1-based; an index of 0 or past the array end throws
        // ArrayIndexOutOfBoundsException.
        return (chapter == 0 ? TITLES : CITY_TITLES)[index - 1];
    }

    private int count() {
        return count(chapter);
    }

    private int count(int chapter) {
        int total = 0;
        // Queries progress for each page on every call, so counts reflect the latest state when a
        // screen is redrawn.
        for (int page = Campaign.first(chapter); page <= Campaign.last(chapter); page++) {
            if (found(page)) total++;
        }
        return total;
    }

    private void prologue() {
        layout();
        picture(left, 0);
        button(left, "Все книги", this::shelf);
        text(right, Campaign.actName(Campaign.first(chapter)), 27, true);
        text(right, "Пролог", 17, true);
        passage(chapter == 0 ? "«Я привыкла проверять время по колоколу. Но сегодня он прозвучал под землёй. На лестнице башни осталась только оборванная верёвка, а восток так и не посветлел. Возьму фонарь и пройду по следам звонаря»." :
                "«За сухой аркой я услышала плеск. Под садом стоял целый город, и на каждом доме вода оставила свою отметку. Звонарь прошёл здесь до меня. Найду, кто открыл шлюзы, и доберусь до лестницы наверх»." );
        // The dialog is closed before play receives the chapter.
        button(right, "Пройти", () -> { dialog.dismiss(); play.accept(chapter); });
        button(right, "Карта и рассказ · " + count() + "/" + total(), this::fragments);
        button(right, "Сюжетные находки · " + progress.relics(chapter) + "/" +
                StoryRelic.size(chapter), this::collection);
        // The finale link appears only in the city chapter, and only once Campaign judges it
        // complete from the star counts.
        if (chapter == 1 && Campaign.chapterComplete(chapter, progress::stars)) {
            button(right, "Финал истории", this::finale);
        }
    }

    private void finale() {
        layout();
        // Tile 15 in the city's 4-column atlas is column 15 % 4 = 3, row 15 / 4 = 3, the last
        // cell. open(-1) sets chapter to 1 so this atlas is used.
        picture(left, 15);
        text(right, "Первый рассвет", 27, true);
        passage("Поток ушёл в обходной канал, и на городских ступенях впервые проступил сухой камень. На площадке ждала ученица звонаря. Вместе они подняли фонарь к арке и увидели, как над водой светлеет небо. Утром город снова увидел солнце.");
        button(right, "К карте и находкам", this::fragments);
        button(right, "В главное меню", this::goToMenu);
    }

    private void goToMenu() {
        dialog.dismiss();
        menu.run();
    }

    private void fragments() {
        layout();
        text(left, chapter == 0 ? "План водосброса" : "Схема шлюзов", 23, true);
        // The map receives the chapter's image, page range, found count and found predicate.
        // Tapping a page reads it, with back returning to this map screen.
        left.addView(new StoryMap(host, maps[chapter], Campaign.first(chapter), total(), count(),
                this::found, page -> readPage(page, this::fragments)),
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(206)));
        if (Campaign.chapterComplete(chapter, progress::stars)) {
            text(left, "Все фрагменты собраны.", 15, false);
            // A finished garden leads on to the city book; a finished city leads to the finale.
            if (chapter == 0) button(left, "Открыть книгу «Затопленный город»", () -> openChapter(1));
            else button(left, "Читать финал", this::finale);
        } else {
            int found = count();
            // All pages found but the chapter not complete means only the last maze's exit
            // remains.
            text(left, found == total() ? "Маршрут собран. Найди выход из последнего лабиринта." :
                    "Найдено " + found + " из " + total() + " фрагментов.", 15, false);
            // 0 means no missing page. A search button is offered only when that page is playable.
            int nextPage = Campaign.firstMissingPage(chapter, progress::stars);
            if (nextPage != 0 && progress.canPlay(nextPage)) {
                button(left, "Искать страницу · лабиринт " + nextPage, () -> goToPage(nextPage));
            }
        }
        button(left, "К прологу", this::prologue);
        text(right, "Сцены и находки", 22, true);
        for (int page = Campaign.first(chapter); page <= Campaign.last(chapter); page++) {
            // Copied into a local so the lambda captures a fixed page rather than the loop
            // variable.
            int stored = page;
            button(right, found(page) ? stored + " · " +
                    sceneTitle(stored - Campaign.first(chapter) + 1) : stored + " · Найти сундук",
                    () -> readPage(stored, this::fragments));
        }
    }

    private void readPage(int page, Runnable back) {
        // Found pages open at frame 0 with the caller's back action; others show the locked
        // prompt.
        if (found(page)) scene(page, 0, back);
        else missing(page);
    }

    private void goToPage(int page) {
        dialog.dismiss();
        searchPage.accept(page);
    }

    private void missing(int page) {
        boolean reachable = progress.canPlay(page);
        // This local builder shadows the dialog field. The negative button has a null listener and
        // only closes the alert.
        AlertDialog.Builder dialog = new AlertDialog.Builder(host)
                .setTitle("Лабиринт " + page)
                .setMessage("Записка и фрагмент карты лежат в сундуке." +
                        (reachable ? "" : " Лабиринт откроется после предыдущего уровня."))
                .setNegativeButton("К книге", null);
        // Searching is offered only for playable mazes; otherwise the message says the maze
        // unlocks later.
        if (reachable) dialog.setPositiveButton("Искать страницу", (d, i) -> goToPage(page));
        dialog.show();
    }

    private void scene(int page, int frame, Runnable back) {
        layout();
        // 1-based position in the chapter, e.g. the chapter's first page gives 1.
        int index = page - Campaign.first(chapter) + 1;
        // The last garden page has a second frame with its own picture and text.
        boolean secondOpening = chapter == 0 && index == total();
        picture(left, secondOpening && frame == 1 ? 11 : index);
        if (secondOpening) {
            button(left, frame == 0 ? "Кадр 2 из 2 →" : "← Кадр 1 из 2",
                    () -> scene(page, 1 - frame, back));
        }
        button(left, "Карта и находки", this::fragments);
        if (page > Campaign.first(chapter)) {
            // Neighbours go through readPage with the same back action, so an unfound neighbour
            // opens the locked prompt instead.
            button(left, "Предыдущая записка", () -> readPage(page - 1, back));
        }
        if (page < Campaign.last(chapter)) {
            button(left, "Следующая записка", () -> readPage(page + 1, back));
        }
        text(right, sceneTitle(index), 25, true);
        passage(secondOpening && frame == 1 ?
                "Под аркой всё ещё горел фонарь. Его свет указал ступени, которых не было на старом плане." :
                Campaign.page(page));
        text(right, "Фрагмент карты " + index + " из " + total(), 15, true);
        StoryRelic relic = StoryRelic.forLevel(page);
        if (relic != null) {
            // Returning from the find redraws this same page and frame.
            button(right, "Находка · " + relic.title,
                    () -> item(relic, () -> scene(page, frame, back)));
        }
        // Page p shows Spell.values()[p - 1], so only pages up to the number of Spell constants
        // get a scroll line.
        if (page <= Spell.values().length) {
            text(right, "Свиток · " + Spell.values()[page - 1].title, 15, false);
        }
        button(right, "Вернуться", back);
    }

    private void collection() {
        layout();
        text(left, "Сюжетные находки", 24, true);
        picture(left, 0);
        // Chapter tabs set the field and redraw. The city tab appears only after its first page is
        // playable.
        button(left, "Сад без рассвета", () -> { chapter = 0; collection(); });
        if (progress.canPlay(Campaign.first(1))) {
            button(left, "Затопленный город", () -> { chapter = 1; collection(); });
        }
        button(left, "К книге", this::prologue);
        text(right, Campaign.actName(Campaign.first(chapter)), 23, true);
        int total = progress.relics(chapter), needed = StoryRelic.size(chapter);
        text(right, "Собрано " + total + " из " + needed, 16, false);
        for (StoryRelic relic : StoryRelic.values()) {
            // Each relic is listed under the act its level belongs to, and counts as found when
            // that page is found.
            if (Campaign.act(relic.level) != chapter) continue;
            boolean found = found(relic.level);
            button(right, found ? relic.title : "Не найдено · лабиринт " + relic.level, () -> {
                if (found) item(relic, this::collection);
                else missing(relic.level);
            });
        }
        if (progress.claimedRelics(chapter)) {
            text(right, "Бонус коллекции получен", 15, true);
        } else if (total == needed) {
            button(right, "Получить " + StoryRelic.reward(chapter) + " монет", () -> {
                // The toast depends on claimRelics returning true. The screen is redrawn either
                // way, so it then shows the claimed state.
                if (progress.claimRelics(chapter)) {
                    Toast.makeText(host, "Награда за коллекцию получена", Toast.LENGTH_SHORT).show();
                }
                collection();
            });
        } else {
            text(right, "Награда за полный набор — " + StoryRelic.reward(chapter) + " монет", 15, false);
        }
    }

    private void item(StoryRelic relic, Runnable back) {
        layout();
        // The picture tile is the relic level's 1-based position in the current chapter, the same
        // tile its scene uses.
        picture(left, relic.level - Campaign.first(chapter) + 1);
        button(left, "Назад", back);
        text(right, relic.title, 26, true);
        passage(relic.description);
        text(right, "Лабиринт " + relic.level, 15, false);
        // The scene keeps this item's back action, so leaving the note returns to the item's
        // caller.
        button(right, "Читать записку", () -> scene(relic.level, 0, back));
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(43) is 86.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private void picture(LinearLayout parent, int tile) {
        Bitmap source = chapter == 0 ? gardenArt : cityArt;
        // The garden atlas is 3 columns by 4 rows and the city atlas 4 by 4. Tiles are numbered
        // row by row, so garden tile 11 is column 11 % 3 = 2, row 11 / 3 = 3.
        int columns = chapter == 0 ? 3 : 4;
        int width = source.getWidth() / columns;
        int height = source.getHeight() / 4;
        ImageView image = new ImageView(host);
        image.setImageBitmap(Bitmap.createBitmap(source, tile % columns * width,
                tile / columns * height, width, height));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tile 0 is described by the act name. Other tiles are clamped to total(), so a tile past
        // the page count, such as the extra frame's tile, still maps to a valid title.
        image.setContentDescription(tile == 0 ? Campaign.actName(Campaign.first(chapter)) :
                sceneTitle(Math.min(tile, total())));
        parent.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(145)));
    }

    private void text(LinearLayout parent, String value, int sp, boolean title) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(title ? 0xffffe0a2 : 0xffe6e1d3);
        // Titles use bold serif in amber; other text uses regular sans-serif.
        text.setTypeface(Typeface.create(title ? "serif" : "sans-serif", title ? Typeface.BOLD : Typeface.NORMAL));
        text.setPadding(0, dp(5), 0, dp(5));
        parent.addView(text);
    }

    private void passage(String value) {
        text(right, value, 17, false);
        Button button = button(right, "Озвучить", () -> {});
        // The listener is replaced after creation because it needs the button itself, so
        // narrator.toggle can update the label.
        button.setOnClickListener(view -> narrator.toggle(value, button::setText));
    }

    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextColor(0xffffebc5);
        // Each button gets its own drawable, so backgrounds are not shared between buttons.
        GradientDrawable decor = new GradientDrawable();
        decor.setColor(0xff386052);
        decor.setCornerRadius(dp(10));
        button.setBackground(decor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(43));
        params.topMargin = dp(5);
        parent.addView(button, params);
        button.setOnClickListener(v -> action.run());
        // The button is returned so callers such as passage() can replace its click listener.
        return button;
    }
}
