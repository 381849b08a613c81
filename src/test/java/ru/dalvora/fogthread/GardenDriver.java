/*
 * Test harness that drives GardenActivity through Robolectric like a player. It seeds the
 * activity's preferences, starts the activity with LoopbackServer running, and drains the paused
 * main looper after every action. It finds text in showing dialogs, clicks and picks list items,
 * and draws frames onto a recording canvas, which both advances the game and collects the drawn
 * strings. Joystick, next and magic touches are placed in the garden's 700×540 design units.
 * Static helpers build maze attempts and find open neighbouring cells.
 */
package ru.dalvora.fogthread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives GardenActivity as a player and a phone would: start, dialogs, touches and frames. */
final class GardenDriver {
    /**
     * The controller stays usable for pause, resume and destroy. `activity` is fixed at
     * construction, so once the activity is recreated, controller.get() can differ from it.
     */
    final ActivityController<GardenActivity> controller;
    final GardenActivity activity;

    private GardenDriver(ActivityController<GardenActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    /** The activity's preferences ("GardenActivity"), to seed before start(). */
    static SharedPreferences data() {
        // Edits must be committed before start(), so the activity sees them when it is created.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("GardenActivity", Context.MODE_PRIVATE);
    }

    /** Starts the activity with the local replacement servers running, as the start does. */
    static GardenDriver start() {
        try {
            // LoopbackServer.start throws a checked IOException. It is wrapped so a failure ends
            // the test without every caller declaring it.
            LoopbackServer.start();
        } catch (java.io.IOException failed) {
            throw new AssertionError(failed);
        }
        // setup() runs the activity through creation to resume, and idle() then runs whatever it
        // posted.
        GardenDriver driver = new GardenDriver(Robolectric.buildActivity(GardenActivity.class).setup());
        driver.idle();
        return driver;
    }

    void idle() {
        // This runs only tasks already due on the main looper. idleFor also advances its clock so
        // delayed tasks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives the top window focus, as the phone does. */
    void focus(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
        idle();
    }

    Dialog top() {
        // The latest dialog may already be dismissed, so callers check isShowing where it matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Dialogs that are showing, oldest first. */
    List<Dialog> showing() {
        List<Dialog> shown = new ArrayList<>();
        // Robolectric keeps every dialog ever shown, so dismissed ones are filtered out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        return shown;
    }

    /** The view in a showing dialog, newest first, whose text is exactly this one. */
    TextView find(String text) {
        List<Dialog> shown = showing();
        // Searching newest first means a text in the top dialog wins over the same text in a
        // dialog beneath it.
        for (int index = shown.size() - 1; index >= 0; index--) {
            TextView view = find(shown.get(index).getWindow().getDecorView(), text);
            if (view != null) return view;
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // The match is on exact characters, not a prefix, and contentEquals also accepts styled
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                TextView found = find(group.getChildAt(child), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for work on other threads (network) until a showing dialog has this text. */
    TextView await(String text) throws InterruptedException {
        // Background threads run on the real clock, so this waits up to 200 × 25 ms = 5 s. Idling
        // first lets their posted results reach the UI before each search.
        for (int wait = 0; wait < 200; wait++) {
            idle();
            TextView view = find(text);
            if (view != null) return view;
            Thread.sleep(25);
        }
        throw new AssertionError("Never shown: " + text);
    }

    void click(String text) {
        TextView view = find(text);
        // The failure names the missing text, and after the click idle() runs the work it posted.
        assertNotNull("No button " + text, view);
        view.performClick();
        idle();
    }

    /** Picks the item of the top alert list that starts with this text. */
    void pick(String prefix) {
        ListView list = ((AlertDialog) top()).getListView();
        for (int item = 0; item < list.getCount(); item++) {
            // The first item whose text starts with the prefix is clicked.
            if (list.getItemAtPosition(item).toString().startsWith(prefix)) {
                shadowOf(list).performItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + prefix);
    }

    /** Texts of the items of the top alert list. */
    List<String> items() {
        ListView list = ((AlertDialog) top()).getListView();
        List<String> items = new ArrayList<>();
        for (int item = 0; item < list.getCount(); item++) items.add(list.getItemAtPosition(item).toString());
        return items;
    }

    /** The message of the top alert dialog. */
    String message() {
        return ((TextView) top().findViewById(android.R.id.message)).getText().toString();
    }

    View garden() {
        // This is the view the activity set as its content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws one frame of a view, which is what advances the Garden and the duel; returns its texts. */
    static List<String> frame(View view) {
        List<String> texts = new ArrayList<>();
        // The bitmap matches the view's size, so the view must already be laid out. Only the
        // drawText(String, …) overload is recorded.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    /** The Garden's layout unit: it is drawn from a 700×540 design. */
    float scale() {
        // For example, a 1400×540 view gives min(2, 1) = 1.
        return Math.min(garden().getWidth() / 700f, garden().getHeight() / 540f);
    }

    /** Holds the joystick toward (dx, dy) and draws frames as the real clock runs. */
    void walk(float dx, float dy, int frames) throws InterruptedException {
        View garden = garden();
        frame(garden);
        // The joystick centre is at (79, height − 75) design units with radius 57. The touch lands
        // at 90% of the radius along (dx, dy) and is released at the same point after the frames.
        float radius = 57 * scale();
        float joyX = 79 * scale(), joyY = garden.getHeight() - 75 * scale();
        touch(garden, MotionEvent.ACTION_DOWN, joyX + dx * radius * 0.9f, joyY + dy * radius * 0.9f);
        for (int count = 0; count < frames; count++) {
            Thread.sleep(30);
            frame(garden);
        }
        touch(garden, MotionEvent.ACTION_UP, joyX + dx * radius * 0.9f, joyY + dy * radius * 0.9f);
        idle();
    }

    /** Holds the joystick toward the neighbouring cell one step (±1 or ±size) away. */
    void walk(int step, int frames) throws InterruptedException {
        // A step of ±1 moves horizontally, and ±size moves vertically by its sign; for example,
        // step −size gives (0, −1).
        walk(Math.abs(step) == 1 ? step : 0, Math.abs(step) == 1 ? 0 : Integer.signum(step), frames);
    }

    /** Touches the wide button at the bottom right ("Завершить уровень", "Дальше →", ...). */
    void next() {
        View garden = garden();
        frame(garden);
        // The tap lands 100 units from the right edge and 75 from the bottom.
        tap(garden, garden.getWidth() - 100 * scale(), garden.getHeight() - 75 * scale());
        idle();
    }

    /** Touches the field-magic button at the top left. */
    void magic() {
        View garden = garden();
        frame(garden);
        tap(garden, 80 * scale(), 90 * scale());
        idle();
    }

    /** Seeds a saved attempt on level 1 with the heroine at the centre of this cell. */
    static Maze attempt(long seed, int cell, int flags) {
        // The heroine is placed at (cell % size + 0.5, cell / size + 0.5); for example, cell size
        // + 1 gives (1.5, 1.5).
        Maze maze = new Maze(seed, 1);
        data().edit().putInt("attempt_level", 1).putLong("attempt_seed", seed)
                .putFloat("attempt_x", cell % maze.size + 0.5f).putFloat("attempt_y", cell / maze.size + 0.5f)
                .putInt("attempt_flags", flags).commit();
        return maze;
    }

    /** Starts the attempt of seed 3 beside its chest, with these flags, and walks into the chest cell. */
    static GardenDriver enterChest(int flags) throws InterruptedException {
        Maze maze = new Maze(3, 1);
        // The attempt starts on the chest's open neighbour, and walking −step returns into the
        // chest.
        int step = openStep(maze, maze.chest);
        attempt(3, maze.chest + step, flags);
        GardenDriver game = start();
        game.click("Продолжить");
        game.walk(-step, 15);
        return game;
    }

    /** The open neighbour of a cell, as a step (±1 or ±size), or 0. */
    static int openStep(Maze maze, int cell) {
        // Directions are tried in the order +1, −1, +size, −size, and the first open one wins.
        for (int step : new int[] {1, -1, maze.size, -maze.size}) if (maze.floor[cell + step]) return step;
        return 0;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event is recycled after dispatch because
        // obtain() takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        // Down and up are sent back to back with no time between them.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }
}
