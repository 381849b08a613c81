/*
 * Runs a fog-of-war maze game on one custom view. The Garden view restores an attempt from the
 * activity's private preferences, moves the hero each frame from joystick input, and draws the
 * maze, fog, items and on-screen controls. It also opens chains of dialogs for the menu, shop,
 * spells, skills, guardian duels and story book. Every attempt change goes through attemptSnapshot
 * into the same preference keys that restore reads back. The activity creates the shared audio,
 * narrator, rewarded-video and cloud-save services before the Garden, releases them in onPause and
 * onDestroy, and offers a newer release found by a background check only while the main menu has
 * focus.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Full-screen activity whose only content view is the Garden. It holds the services the Garden
 * calls into, such as audio and the narrator, so they must be created in onCreate before the
 * Garden is built.
 */
public final class GardenActivity extends Activity {
    // Immersive sticky full-screen system UI flags.
    static final int UI_IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Null when RewardedVideo.forActivity returns null; showEnergy, onPause and onDestroy each
     * check it before use, and the video button is offered only when it is set.
     */
    private RewardedVideo rewardedVideo;
    private Garden garden;
    private GameAudio audio;
    private StoryNarrator narrator;
    /**
     * Set true in onResume and false in onPause; it gates resuming audio after a rewarded video
     * and showing the update dialog.
     */
    private boolean foreground;
    /**
     * When this is null no CloudSaves is built, and the main menu leaves out its cloud-copies
     * button.
     */
    private SaveAuthorization saveAuthorization;
    private CloudSaves cloudSaves;
    /**
     * Set just before recreate() after a cloud restore, so the onPause that follows does not write
     * the current attempt over the restored snapshot.
     */
    private boolean restoringCloud;
    private ReleaseChannel releaseChannel;
    /**
     * Keeps repeated onStart calls from starting a second version-check thread while one is
     * running; the thread's UI-thread callback clears it.
     */
    private boolean checkingVersion;
    private AlertDialog updateDialog;
    /**
     * A version found by checkVersion that has not yet been shown; offerUpdate consumes it once
     * the menu has focus.
     */
    private String pendingUpdate;
    /**
     * The last version shown, so a later check that returns the same version in this activity
     * instance does not offer it again.
     */
    private String offeredUpdate;

    /**
     * The game view, holding all per-attempt state. Touch sets joystick targets, onDraw advances
     * the hero and redraws, and the dialog methods change the same fields before saving them
     * through attemptSnapshot.
     */
    private final class Garden extends View {
        /**
         * Cells per second at full joystick deflection; onDraw multiplies it by the frame time and
         * by the smoothed direction dx/dy.
         */
        private static final float MOVE_SPEED = 3.45f;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final MazeFog fog = new MazeFog();
        private final MazeCamera camera = new MazeCamera();
        private final RectF viewport = new RectF(), zoomIn = new RectF(), zoomOut = new RectF();
        private final RectF follow = new RectF(), next = new RectF();
        private final Random random = new Random();
        /**
         * The activity-private preferences file, also handed to GameAudio and CloudSaves; it holds
         * the attempt keys, energy, per-level map seeds and the campaign progress read by
         * CampaignProgress.
         */
        private final SharedPreferences data = getPreferences(MODE_PRIVATE);
        private boolean firstMoveLearned = data.getBoolean("first_duel_move", false);
        private final CampaignProgress progress = new CampaignProgress(data);
        private final GardenArt art, cityArt;
        private final ExplorerArt explorer;
        /**
         * Visited cells, indexed row-major as row * maze.size + column; fog.draw uses it to reveal
         * explored corridors.
         */
        private final BitSet path = new BitSet();
        /**
         * Cells entered while Flash is active, or lit by casting it, passed to fog.draw separately
         * from the plain path.
         */
        private final BitSet brightPath = new BitSet();
        /**
         * Hit area of the field-spell button; like the other control rectangles it is recomputed
         * in onDraw, and onTouchEvent tests the last drawn bounds.
         */
        private final RectF fieldMagic = new RectF();
        private final Vitals vitals = new Vitals();
        private int level = 1;
        private Maze maze;
        /**
         * x and y are the hero position in cell units, with a cell centre at +0.5; joyX, joyY and
         * radius are the joystick geometry from the last frame; dx and dy ease toward targetDx and
         * targetDy; retreatX and retreatY hold the position just before the hero entered the
         * current cell.
         */
        private float x, y, radius, joyX, joyY, dx, dy, targetDx, targetDy, retreatX, retreatY;
        /**
         * strideDistance drives the walk animation and wraps at 8; distanceToStep builds toward a
         * footstep every 0.8 cells; the gesture fields remember the last camera-gesture centre and
         * two-finger span.
         */
        private float strideDistance, distanceToStep, gestureX, gestureY, gestureSpan;
        /**
         * Pixel width of a cell and pixel height of a row, set every frame; worldDepth is 0.8 of
         * worldTile, so rows are drawn shorter than columns.
         */
        private float worldTile, worldDepth;
        private long lastFrame;
        private DuelArena activeArena;
        private Dialog mainMenu;
        /**
         * encounter stops walking while a chest or guardian dialog is open; the rest mirror bits
         * of the saved attempt_flags value.
         */
        private boolean encounter, won, opened, hasKey, defeated, failed, cacheKey, cacheOpened;
        /**
         * previousCell of -1 makes the first move count as entering a cell; pointer is the
         * joystick finger's id, or -1 when no finger drives it; direction is the facing index
         * passed to ExplorerArt.
         */
        private int previousCell = -1, runCoins, pointer = -1, direction;
        /**
         * Checkpoint string of an interrupted duel; while it is non-null, resuming the attempt or
         * touching the view reopens the duel.
         */
        private String pausedDuel;
        /**
         * One flag per maze.coins entry, saved as bits 0x20, 0x40 and 0x80 of attempt_flags.
         */
        private final boolean[] collected = new boolean[3];
        /**
         * Target cell whose distance map is cached in routeDistances, so the Trace arrow does not
         * rebuild the map every frame.
         */
        private int routeTarget = -1;
        private int[] routeDistances;
        /**
         * Spell whose cast animation is playing, and its start time in uptime milliseconds; onDraw
         * clears it after SpellLights.CAST_MS.
         */
        private Spell fieldPulse;
        private long fieldPulseAt;
        private final SpellLights spellLights = new SpellLights();
        /**
         * gardenBook and storyMaps load on the first storyBook call; cityBook loads in the
         * constructor because cityArt is cut from it.
         */
        private Bitmap gardenBook, cityBook;
        private Bitmap[] storyMaps;
        private boolean cameraGesture, draggingCamera, resetCamera;
        /**
         * Distance a single finger must move before a viewport touch turns into a camera drag.
         */
        private final int cameraTouchSlop = ViewConfiguration.get(GardenActivity.this)
                .getScaledTouchSlop();

        /**
         * Loads every texture before drawing, and any missing asset throws IllegalStateException
         * from texture. It then restores the saved attempt and starts the music for its act. The
         * menu is posted so it opens once the view is attached to the activity window.
         */
        Garden() {
            super(GardenActivity.this);
            // A sample size of 2 decodes the image at half width and half height.
            Bitmap stone = texture("garden-stone.png", 2);
            art = new GardenArt(stone, texture("night-garden.png", 1));
            cityBook = texture("city-story.png", 1);
            int quarter = cityBook.getWidth() / 4;
            // The city look reuses the garden stone and takes the top-left region, a quarter of
            // the width by a quarter of the height, of the city story image as its backdrop,
            // tinted by a multiply-and-add lighting filter.
            cityArt = new GardenArt(stone, Bitmap.createBitmap(cityBook, 0, 0, quarter, cityBook.getHeight() / 4),
                    new LightingColorFilter(0x9DC1E8, 0x0B141F));
            explorer = new ExplorerArt(texture("explorer.png", 2), texture("explorer-profile-walk.png", 2),
                    texture("explorer-profile-idle.png", 2), texture("garden-gate.png", 2),
                    texture("directions.png", 2), texture("loot.png", 2), texture("guardians.png", 2),
                    texture("city-guardians.png", 2));
            setFocusableInTouchMode(true);
            requestFocus();
            // restore must come before explorationMusic, which picks the track from the restored
            // level.
            restore();
            explorationMusic();
            // Posting defers the dialog until the view is attached, so it is not shown while the
            // activity is still running onCreate.
            post(this::showMenu);
        }

        /**
         * Campaign act 1 uses the city art; every other act uses the garden art.
         */
        GardenArt currentArt() {
            return Campaign.act(level) == 1 ? cityArt : art;
        }

        /**
         * Rebuilds the attempt from the attempt_* keys. With no saved seed it prepares a random
         * map through resetAttempt without spending energy or writing anything, so attempt_seed
         * stays absent until beginAttempt runs.
         */
        private void restore() {
            level = data.getInt("attempt_level", 1);
            // A saved level that is no longer playable falls back to level 1.
            if (!progress.canPlay(level)) level = 1;
            if (!data.contains("attempt_seed")) {
                resetAttempt(new Maze(random.nextLong(), level));
                return;
            }
            // Only the seed is stored; the layout is rebuilt from the seed and the level.
            maze = new Maze(data.getLong("attempt_seed", 0), level);
            x = data.getFloat("attempt_x", 1.5f);
            y = data.getFloat("attempt_y", 1.5f);
            // A saved position the rebuilt maze cannot hold resets to 1.5, 1.5, the centre of the
            // start cell that resetAttempt marks visited.
            if (!maze.canStand(x, y)) {
                x = y = 1.5f;
            }
            // Bit layout shared with attemptSnapshot: 1 key, 2 guardian defeated, 4 chest opened,
            // 8 won, 16 failed, 0x20 shifted by the coin index for coins, 0x100 cache key, 0x200
            // cache opened.
            int flags = data.getInt("attempt_flags", 0);
            hasKey = (flags & 1) != 0;
            defeated = (flags & 2) != 0;
            opened = (flags & 4) != 0;
            won = (flags & 8) != 0;
            failed = (flags & 16) != 0;
            pausedDuel = data.getString("attempt_duel", null);
            // Without saved retreat keys the hero position is used, which gives a zero delta for
            // the facing calculation below.
            retreatX = data.getFloat("attempt_retreat_x", x);
            retreatY = data.getFloat("attempt_retreat_y", y);
            direction = ExplorerArt.facing(x - retreatX, y - retreatY, 0);
            cacheKey = (flags & 0x100) != 0;
            cacheOpened = (flags & 0x200) != 0;
            // maxHealth is recomputed from the current Endurance rank before the saved health and
            // mana are handed to vitals.restore.
            vitals.maxHealth = HeroSkill.health(progress.rank(HeroSkill.ENDURANCE));
            vitals.restore(data.getInt("attempt_health", vitals.maxHealth), data.getInt("attempt_mana", Vitals.MAX_MANA));
            vitals.fieldCasts = data.getInt("attempt_field_casts", 0);
            vitals.combatCasts = data.getInt("attempt_combat_casts", 0);
            vitals.waitingForStrike = data.getBoolean("attempt_magic_wait", false);
            vitals.flashUntil = data.getLong("attempt_flash", 0);
            vitals.traceUntil = data.getLong("attempt_trace", 0);
            // An attempt saved with zero health counts as failed even if bit 16 was not set.
            if (vitals.health == 0) failed = true;
            runCoins = data.getInt("attempt_coins", 0);
            for (int coin = 0; coin < collected.length; coin++) {
                collected[coin] = (flags & (0x20 << coin)) != 0;
            }
            // Or-ing the decoded bits into the existing sets keeps the same BitSet objects that
            // fog.draw and the save code use.
            path.or(BitSet.valueOf(Base64.decode(data.getString("attempt_path", ""), Base64.DEFAULT)));
            brightPath.or(BitSet.valueOf(Base64.decode(data.getString("attempt_bright_path", ""), Base64.DEFAULT)));
            // The next onDraw snaps the camera to the restored hero instead of easing toward it.
            resetCamera = true;
        }

        /**
         * stars is a mask of Campaign.EXIT, GUARD or STORY and coin is a coin index or -1;
         * progress.award records them and returns an editor, and the attempt keys are added before
         * one asynchronous apply. Nothing is written before an attempt has begun, which keeps a
         * restored but unpaid map out of storage.
         */
        private void save(int stars, int coin) {
            if (maze == null || !data.contains("attempt_seed")) return;
            attemptSnapshot(progress.award(level, stars, coin)).apply();
        }

        /**
         * Adds every attempt key to the given editor without applying it, so callers can commit
         * energy, wallet, tonic or loot changes in the same apply. The duel key comes from the
         * live arena's checkpoint when a duel is open, otherwise from pausedDuel. Both path sets
         * are stored as Base64 of their byte arrays.
         */
        private SharedPreferences.Editor attemptSnapshot(SharedPreferences.Editor editor) {
            int flags = (hasKey ? 1 : 0) | (defeated ? 2 : 0) | (opened ? 4 : 0) | (won ? 8 : 0)
                    | (failed ? 16 : 0) | (cacheKey ? 0x100 : 0) | (cacheOpened ? 0x200 : 0);
            for (int coin = 0; coin < collected.length; coin++) {
                if (collected[coin]) flags |= 0x20 << coin;
            }
            return editor.putBoolean("first_duel_move", firstMoveLearned).putInt("attempt_level", level)
                    .putLong("attempt_seed", maze.seed)
                    .putFloat("attempt_x", x).putFloat("attempt_y", y)
                    .putFloat("attempt_retreat_x", retreatX).putFloat("attempt_retreat_y", retreatY)
                    .putString("attempt_duel", activeArena == null ? pausedDuel : activeArena.checkpoint())
                    .putInt("attempt_flags", flags)
                    .putInt("attempt_coins", runCoins).putInt("attempt_health", vitals.health)
                    .putInt("attempt_mana", vitals.mana).putInt("attempt_field_casts", vitals.fieldCasts)
                    .putInt("attempt_combat_casts", vitals.combatCasts)
                    .putBoolean("attempt_magic_wait", vitals.waitingForStrike)
                    .putLong("attempt_flash", vitals.flashUntil).putLong("attempt_trace", vitals.traceUntil)
                    .putString("attempt_bright_path", Base64.encodeToString(brightPath.toByteArray(), Base64.NO_WRAP))
                    .putString("attempt_path", Base64.encodeToString(path.toByteArray(), Base64.NO_WRAP));
        }

        /**
         * Returns early if the menu is already showing. Otherwise it stops the joystick and any
         * camera gesture, saves, and builds a full-screen dialog. The status line is rewritten
         * each time the menu regains focus, so coins spent in a sub-dialog show on return, and
         * offerUpdate is posted at that moment because it needs the menu to hold focus.
         */
        void showMenu() {
            if (mainMenu != null && mainMenu.isShowing()) return;
            release();
            cameraGesture = false;
            save(0, -1);
            mainMenu = new Dialog(GardenActivity.this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            TextView status = menuText("", 15, 0xFFD5E0D0);

            FrameLayout page = new FrameLayout(GardenActivity.this) {
                @Override protected void onDraw(Canvas canvas) {
                    currentArt().backdrop(canvas, getWidth(), getHeight());
                    canvas.drawColor(0x3710201D);
                }
                @Override public void onWindowFocusChanged(boolean focused) {
                    super.onWindowFocusChanged(focused);
                    if (focused) {
                        status.setText(Campaign.actName(level) + "  ·  Лабиринт " + level + "  ·  Монеты: " + progress.coins());
                        post(GardenActivity.this::offerUpdate);
                    }
                }
            };
            page.setWillNotDraw(false);
            LinearLayout layout = new LinearLayout(GardenActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(dp(20), dp(12), dp(20), dp(12));
            TextView title = menuText("Нить тумана", 30, 0xFFFFE7AB);
            title.setTypeface(Typeface.create("serif", Typeface.BOLD));
            layout.addView(title);
            layout.addView(status);
            Button energy = menuButton("", this::showEnergy);
            layout.addView(energy, new LinearLayout.LayoutParams(dp(260), dp(44)));
            // Refreshes the energy countdown once a second; the isAttachedToWindow check ends the
            // chain after the menu is dismissed.
            energy.post(new Runnable() {
                @Override public void run() {
                    if (!energy.isAttachedToWindow()) return;
                    energy.setText(energyLine());
                    energy.postDelayed(this, 1000);
                }
            });
            // The label follows the order resumeAttempt uses: a paused duel first, then a failed
            // attempt, then an existing attempt, otherwise a new attempt that costs one energy.
            layout.addView(menuButton(pausedDuel != null ? "Продолжить бой"
                    : failed ? "Повторить попытку"
                    : data.contains("attempt_seed") ? "Продолжить" : "Начать · 1 энергия",
                    this::resumeAttempt), new LinearLayout.LayoutParams(dp(260), dp(58)));

            LinearLayout sections = new LinearLayout(GardenActivity.this);
            String[] tabTitles = {"Уровни", "Истории", "Сокровища", "Героиня", "Заклинания", "Лавка"};
            // Matched to tabTitles by index; the two arrays must keep the same length and order.
            Runnable[] tabActions = {this::showLevels, this::showJournal,
                this::showTreasury, () -> showHero(false), () -> showBook(false),
                () -> showGear(true)};
            for (int tab = 0; tab < tabActions.length; tab++) {
                LinearLayout.LayoutParams tabLayout = new LinearLayout.LayoutParams(0, dp(54), 1);
                tabLayout.setMargins(dp(2), 0, dp(2), 0);
                sections.addView(menuButton(tabTitles[tab], tabActions[tab]), tabLayout);
            }
            layout.addView(sections, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout secondaryActions = new LinearLayout(GardenActivity.this);
            secondaryActions.addView(menuButton("Навыки · " + progress.skillPoints(), this::showSkills),
                    new LinearLayout.LayoutParams(dp(160), dp(45)));
            secondaryActions.addView(menuButton("Звук", this::showAudio),
                    new LinearLayout.LayoutParams(dp(125), dp(45)));
            // Shown only when cloud saves were set up in onCreate.
            if (cloudSaves != null) {
                secondaryActions.addView(menuButton("Облачные копии", cloudSaves::open),
                        new LinearLayout.LayoutParams(dp(164), dp(45)));
            }
            layout.addView(secondaryActions);
            ScrollView scroll = new ScrollView(GardenActivity.this);
            scroll.setFillViewport(true);
            scroll.addView(layout);
            layout.setGravity(Gravity.CENTER);
            page.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            mainMenu.setContentView(page);
            mainMenu.getWindow().getDecorView().setSystemUiVisibility(UI_IMMERSIVE_FLAGS);
            // onDraw stops rescheduling itself while the view lacks window focus, so invalidating
            // on dismiss restarts the frame loop.
            mainMenu.setOnDismissListener(dialog -> invalidate());
            mainMenu.show();
        }

        /**
         * offerUpdate uses this so the update prompt appears only over the main menu and not over
         * another dialog.
         */
        private boolean menuHasFocus() {
            return mainMenu != null && mainMenu.isShowing()
                    && mainMenu.getWindow().getDecorView().hasWindowFocus();
        }

        /**
         * Converts density-independent pixels, rounding to the nearest pixel: dp(20) at density
         * 2.75 is 55.
         */
        private int dp(float value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }

        /**
         * Lists each HeroSkill with its rank and cap; choosing one opens its detail dialog, which
         * returns here when closed.
         */
        private void showSkills() {
            HeroSkill[] values = HeroSkill.values();
            String[] labels = new String[values.length];
            for (int skill = 0; skill < values.length; skill++) {
                labels[skill] = values[skill].title + " · "
                        + progress.rank(values[skill]) + "/" + values[skill].cap;
            }
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Навыки · Свободные очки " + progress.skillPoints())
                    .setItems(labels, (dialog, skill) -> showSkill(values[skill]))
                    .setNegativeButton("Закрыть", null)
                    .show();
        }

        /**
         * Shows the current and next effect and decides whether an upgrade can be bought now.
         * Back, cancel and a finished purchase all return to the skill list.
         */
        private void showSkill(HeroSkill skill) {
            int rank = progress.rank(skill);
            boolean maxed = rank == skill.cap;
            // Endurance cannot be raised while a duel checkpoint exists.
            boolean gearLocked = pausedDuel != null && skill == HeroSkill.ENDURANCE;
            // Experience still needed for the next point: if XP_PER_POINT were 100 and experience
            // 230, this gives 100 - 30 = 70; at an exact multiple it gives a full XP_PER_POINT,
            // not 0.
            int toNext = HeroSkill.XP_PER_POINT - progress.experience() % HeroSkill.XP_PER_POINT;
            String availability = maxed ? "Максимальная ступень."
                    : gearLocked ? "Выносливость можно улучшить после боя."
                    : progress.skillPoints() == 0
                    ? "До следующего очка навыка осталось " + toNext + " опыта."
                    : "Цена — 1 очко навыка.";
            String text = "Сейчас · " + skill.effect(rank);
            if (!maxed) text += "\nСледующая ступень · " + skill.effect(rank + 1);
            if (pausedDuel != null && skill == HeroSkill.DEFENSE) {
                text += "\nУлучшение вступит в силу в следующем бою.";
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(GardenActivity.this)
                    .setTitle(skill.title)
                    .setMessage(text + "\n\n" + skill.description + "\n\n" + availability)
                    .setNegativeButton("К навыкам", (view, which) -> showSkills())
                    .setOnCancelListener(view -> showSkills());
            // The upgrade button appears only when the skill is below its cap, not locked, and a
            // free point exists.
            if (!maxed && !gearLocked && progress.skillPoints() > 0) {
                dialog.setPositiveButton("Улучшить", (view, which) -> {
                    // After a successful purchase, maxHealth follows any Endurance change, the
                    // attempt is saved, and the menu is rebuilt so its skill-point count is
                    // current.
                    if (progress.learn(skill)) {
                        vitals.maxHealth = HeroSkill.health(progress.rank(HeroSkill.ENDURANCE));
                        save(0, -1);
                        closeMenu();
                        showMenu();
                        invalidate();
                    }
                    showSkills();
                });
            }
            dialog.show();
        }

        private void showAudio() {
            LinearLayout settings = new LinearLayout(GardenActivity.this);
            settings.setOrientation(LinearLayout.VERTICAL);
            settings.setPadding(dp(22), dp(9), dp(22), dp(5));
            addVolume(settings, "Музыка", true);
            addVolume(settings, "Эффекты", false);
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Звук")
                    .setView(settings)
                    .setPositiveButton("Готово", null)
                    .show();
        }

        /**
         * Only user drags change the stored volume. Releasing the effects slider plays the coin
         * sound as a preview at the new level.
         */
        private void addVolume(LinearLayout layout, String name, boolean music) {
            TextView value = menuText(name + " · " + audio.volume(music) + "%", 16, 0xFFEEE5D1);
            layout.addView(value);
            SeekBar bar = new SeekBar(GardenActivity.this);
            bar.setMax(100);
            bar.setProgress(audio.volume(music));
            bar.setContentDescription(name);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    audio.volume(music, progress);
                    value.setText(name + " · " + progress + "%");
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    if (!music) audio.play(GameAudio.Sound.COIN);
                }
            });
            layout.addView(bar);
        }

        /**
         * Act 1 levels play the city track; all others play the garden track.
         */
        void explorationMusic() {
            audio.track(Campaign.act(level) == 1 ? GameAudio.Track.CITY : GameAudio.Track.GARDEN);
        }

        private TextView menuText(String text, float sp, int color) {
            TextView view = new TextView(GardenActivity.this);
            view.setText(text);
            view.setTextSize(sp);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER);
            return view;
        }

        /**
         * Builds the shared menu button style; the action runs on each click.
         */
        private Button menuButton(String text, Runnable action) {
            Button button = new Button(GardenActivity.this);
            button.setText(text);
            button.setTextColor(0xFFF0E2BD);
            button.setAllCaps(false);
            button.setBackgroundTintList(ColorStateList.valueOf(0xFF39574B));
            button.setOnClickListener(view -> action.run());
            return button;
        }

        private void closeMenu() {
            if (mainMenu != null && mainMenu.isShowing()) mainMenu.dismiss();
        }

        /**
         * In battle mode only combat spells are listed, and leaving the book returns to the
         * guardian card. Each label shows whether the spell is prepared, learned, or its coin
         * price.
         */
        void showBook(boolean battle) {
            List<Spell> spells = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Spell spell : Spell.values()) {
                if (battle && !spell.combat) continue;
                spells.add(spell);
                boolean ready = progress.prepared(spell.combat) == spell;
                labels.add(spell.title + " · " + spell.mana + " маны · "
                        + (ready ? "выбрано" : progress.learned(spell)
                        ? "изучено" : spell.price + " монет или свиток"));
            }
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Книга заклинаний · " + progress.coins() + " монет")
                    .setItems(labels.toArray(new String[0]), (dialog, item) -> {
                        Spell spell = spells.get(item);
                        boolean learned = progress.learned(spell);
                        new AlertDialog.Builder(GardenActivity.this)
                                .setTitle(spell.title)
                                .setMessage(spell.description + "\nРасход: " + spell.mana + " маны.")
                                .setPositiveButton(learned ? "Подготовить" : "Изучить за " + spell.price,
                                        (view, which) -> {
                                    // An unlearned spell must be bought first and shows a toast if
                                    // coins are short; a learned or just-bought spell is prepared.
                                    // Either way the book reopens to show the new state.
                                    if (!learned && !progress.buy(spell)) {
                                        Toast.makeText(GardenActivity.this,
                                                "Не хватает монет", Toast.LENGTH_SHORT).show();
                                    } else progress.prepare(spell);
                                    showBook(battle);
                                })
                                .setNegativeButton("К книге", (view, which) -> showBook(battle))
                                .setOnCancelListener(view -> showBook(battle))
                                .show();
                    })
                    .setNegativeButton(battle ? "К стражу" : "Закрыть",
                            (dialog, which) -> { if (battle) showSentinel(); })
                    .setOnCancelListener(dialog -> { if (battle) showSentinel(); })
                    .show();
        }

        /**
         * Casts the prepared field spell. With nothing prepared it opens the book. Trace is
         * refused with no target or when the hero already stands on it. Vitals decides whether
         * mana and timing allow the cast.
         */
        private void castInMaze() {
            release();
            Spell spell = progress.prepared(false);
            if (spell == null) {
                showBook(false);
                return;
            }
            long now = System.currentTimeMillis();
            int trace = traceTarget();
            if (spell == Spell.TRACE && (trace < 0 || trace == currentCell())) {
                Toast.makeText(GardenActivity.this, trace < 0
                        ? "Нет доступных целей для Следа" : "Ты уже у цели", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!vitals.castInMaze(spell, now, trace >= 0)) {
                Toast.makeText(GardenActivity.this, "Сейчас это заклинание недоступно",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Flash lights the cell under the hero at once, since visit lights only cells entered
            // afterwards.
            if (spell == Spell.FLASH) brightPath.set(currentCell());
            fieldPulse = spell;
            // The animation uses uptime, while flashUntil and traceUntil are compared with
            // wall-clock time because they are saved and must survive a restart.
            fieldPulseAt = SystemClock.uptimeMillis();
            audio.play(GameAudio.Sound.MAGIC);
            save(0, -1);
            invalidate();
        }

        /**
         * Row-major cell index: with size 15 at x 3.7, y 2.2 the cell is 2 * 15 + 3 = 33.
         */
        private int currentCell() {
            return (int) y * maze.size + (int) x;
        }

        /**
         * Picks the Trace target in priority order: the unopened cache while its key is held, none
         * once the chest is open, the chest when the key is held, otherwise the key.
         */
        private int traceTarget() {
            if (cacheKey && !cacheOpened) return maze.cache;
            if (opened) return -1;
            return hasKey ? maze.chest : maze.key;
        }

        /**
         * Rebuilds the distance map only when the target changes, then asks the maze for the
         * neighbouring cell one step closer to the target. It returns -1 when no Trace target
         * exists.
         */
        private int traceStep(int target) {
            if (target < 0) return -1;
            if (target != routeTarget || routeDistances == null) {
                routeTarget = target;
                routeDistances = maze.distancesFrom(target);
            }
            return maze.stepToward(currentCell(), routeDistances);
        }

        /**
         * Rotates the canvas so the rotated x axis points from the hero to the next route cell,
         * then draws a shaft and two head strokes along that axis. The length is capped at 0.85 of
         * a tile.
         */
        private void traceArrow(Canvas canvas, float originX, float originY, int cell) {
            float targetX = (cell % maze.size + 0.5f) * worldTile;
            // Rows use worldDepth, so the angle matches the shortened row spacing on screen.
            float targetY = (cell / maze.size + 0.5f) * worldDepth;
            canvas.save();
            canvas.rotate((float) Math.toDegrees(Math.atan2(
                    targetY - originY, targetX - originX)), originX, originY);
            color(SpellLights.TRAIL);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(worldTile * 0.065f);
            float end = originX + Math.min((float) Math.hypot(
                    targetX - originX, targetY - originY), worldTile * 0.85f);
            float tip = end - worldTile * 0.19f;
            canvas.drawLine(tip - worldTile * 0.12f, originY, end, originY, paint);
            canvas.drawLine(tip, originY - worldTile * 0.12f, end, originY, paint);
            canvas.drawLine(tip, originY + worldTile * 0.12f, end, originY, paint);

            // A dot runs along the shaft once every 960 ms; phase rises from 0 to 1 over that
            // period.
            float phase = (SystemClock.uptimeMillis() % 960L) / 960f;
            color(SpellLights.HINT);
            canvas.drawCircle(tip - worldTile * 0.12f
                    + (end - tip + worldTile * 0.12f) * phase,
                    originY, worldTile * 0.045f, paint);
            // The paint is shared by every drawing call, so the round cap set above is reset here.
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.restore();
        }

        /**
         * Lists PLAYABLE_LEVELS entries, where list item i is level i + 1. A locked level explains
         * what unlocks it. Picking the current level offers map options, and any other level asks
         * before ending the current attempt.
         */
        void showLevels() {
            String[] levels = new String[CampaignProgress.PLAYABLE_LEVELS];
            for (int i = 0; i < levels.length; i++) {
                int number = i + 1;
                int stars = progress.stars(number);
                levels[i] = "Лабиринт " + number + "    " + starsLabel(stars)
                        + (progress.canPlay(number) ? "" : "    Закрыт");
            }
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Карта уровней · сад и затопленный город")
                    .setItems(levels, (dialog, item) -> {
                        int number = item + 1;
                        if (!progress.canPlay(number)) {
                            // The first act-1 level has its own unlock message: it is locked
                            // behind the last garden maze and its pages.
                            message("Уровень закрыт", number >= Campaign.first(1)
                                    && !progress.canPlay(Campaign.first(1))
                                    ? "Найди выход из последнего лабиринта сада "
                                            + "и собери все десять его страниц."
                                    : "Сначала найди выход из предыдущего лабиринта.");
                        } else if (number == level) showMapOptions();
                        else new AlertDialog.Builder(GardenActivity.this)
                                .setTitle("Лабиринт " + number)
                                .setMessage(starsLabel(progress.stars(number))
                                        + "    Выход · Страж · Страница\n"
                                        + "Текущая попытка завершится.")
                                .setPositiveButton("Открыть", (menu, which) -> startLevel(number, false))
                                .setNeutralButton("Новая карта", (menu, which) -> startLevel(number, true))
                                .setNegativeButton("Отмена", null)
                                .show();
                    })
                    .show();
        }

        /**
         * Reuses the map seed last stored for that level under map_N unless a fresh map is
         * requested; a level never started gets a random seed. beginAttempt then spends the
         * energy.
         */
        private void startLevel(int number, boolean fresh) {
            if (!progress.canPlay(number)) return;
            long seed = fresh ? random.nextLong() : data.getLong("map_" + number, random.nextLong());
            beginAttempt(number, seed);
        }

        private void showMapOptions() {
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Лабиринт " + level)
                    .setItems(new String[] {"Продолжить", "Повторить эту карту", "Новая планировка"},
                            (dialog, option) -> {
                                // Item 1 replays the current seed, item 2 draws a new layout, and
                                // item 0 continues.
                                if (option == 1) restart(maze.seed);
                                if (option == 2) regenerate();
                                if (option == 0) resumeAttempt();
                            })
                    .show();
        }

        /**
         * One filled or empty star each for the exit, guardian and story bits of the level's mask.
         */
        private String starsLabel(int stars) {
            return ((stars & Campaign.EXIT) != 0 ? "★" : "☆")
                    + ((stars & Campaign.GUARD) != 0 ? "★" : "☆")
                    + ((stars & Campaign.STORY) != 0 ? "★" : "☆");
        }

        void showJournal() {
            openBook(0);
        }

        /**
         * True once the last act-1 level is won and every level of that chapter holds its full set
         * of stars.
         */
        private boolean cityFinished() {
            return won && level == Campaign.last(1) && Campaign.chapterComplete(1, progress::stars);
        }

        /**
         * True after winning the last level of the current act when the next level is still locked
         * and the city finale is not due, which means story pages are still missing.
         */
        private boolean storyIncompleteAtExit() {
            return won && level == Campaign.last(Campaign.act(level))
                    && !progress.canPlay(level + 1) && !cityFinished();
        }

        /**
         * Reaching the exit does not end the level; the player must press the action button, which
         * calls finishLevel while this holds.
         */
        private boolean atExit() {
            return !won && !failed && (int) y * maze.size + (int) x == maze.exit;
        }

        /**
         * Marks the win, stops the joystick and records the exit star.
         */
        private void finishLevel() {
            if (!atExit()) return;
            won = true;
            release();
            save(Campaign.EXIT, -1);
            audio.play(GameAudio.Sound.WIN);
            invalidate();
        }

        void openBook(int firstMissing) {
            storyBook().open(firstMissing);
        }

        /**
         * With no live attempt, or a won attempt, or a failed one without a paused duel, the
         * requested level starts directly. If it is the current level the attempt resumes;
         * otherwise a confirmation warns that the attempt, or its saved duel, will end.
         */
        private void startFromStory(int requestedLevel) {
            if (!data.contains("attempt_seed") || won || failed && pausedDuel == null) {
                startLevel(requestedLevel, false);
            } else if (level == requestedLevel) {
                resumeAttempt();
            } else {
                new AlertDialog.Builder(GardenActivity.this)
                        .setTitle("Лабиринт " + requestedLevel)
                        .setMessage(pausedDuel == null
                                ? "Текущая попытка завершится."
                                : "Если начать другой лабиринт, сохранённый бой завершится.")
                        .setPositiveButton("Начать", (dialog, item) -> startLevel(requestedLevel, false))
                        .setNegativeButton("Отмена", null)
                        .show();
            }
        }

        /**
         * Loads the story textures on first use and builds a new StoryBook each call. Its
         * callbacks play a chapter, start a chosen level, and return to the main menu when the
         * book closes.
         */
        private StoryBook storyBook() {
            if (gardenBook == null) gardenBook = texture("garden-story.png", 1);
            if (storyMaps == null) {
                storyMaps = new Bitmap[] {texture("garden-map.png", 2),
                    texture("city-map.png", 2)};
            }
            return new StoryBook(GardenActivity.this, progress, gardenBook, cityBook,
                    storyMaps, narrator,
                    chapter -> {
                        // When no attempt is live in the chosen chapter, this starts that
                        // chapter's first playable level still lacking an exit star, then the
                        // level of its first missing page, and otherwise shows the level list.
                        // With a live attempt in the chapter it simply resumes.
                        if (won || (failed && pausedDuel == null) || Campaign.act(level) != chapter) {
                            for (int number = Campaign.first(chapter); number <= Campaign.last(chapter); number++) {
                                if (progress.canPlay(number) && (progress.stars(number) & Campaign.EXIT) == 0) {
                                    startFromStory(number);
                                    return;
                                }
                            }
                            int missing = Campaign.firstMissingPage(chapter, progress::stars);
                            if (missing != 0) startFromStory(missing);
                            else showLevels();
                        } else resumeAttempt();
                    },
                    this::startFromStory,
                    this::showMenu);
        }

        /**
         * Hero level is experience / 50 + 1, so 120 experience reads as level 3. Cups are counted
         * per chapter by cups.
         */
        void showTreasury() {
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Сокровищница")
                    .setMessage("Монеты: " + progress.coins()
                            + "\nОпыт: " + progress.experience()
                            + "\nУровень героини: " + (progress.experience() / 50 + 1)
                            + "\nКубки сада: " + cups(0) + " из 3"
                            + "\nКубки города: " + cups(1) + " из 3"
                            + "\nТрофеи стражей: "
                            + Integer.bitCount(progress.trophies()) + " из 7"
                            + "\nСюжетные находки: " + (progress.relics(0)
                            + progress.relics(1)) + " из 8"
                            + "\n\nКубки выдаются за все выходы, полную историю и все звёзды.")
                    .setPositiveButton("К находкам", (dialog, which) -> storyBook().openCollection(
                            Campaign.act(level)))
                    .setNeutralButton("К трофеям", (dialog, which) -> showTrophies(Campaign.act(level)))
                    .setNegativeButton("Закрыть", null)
                    .show();
        }

        /**
         * Lists the guardians whose level lies in the given act. The button that switches between
         * garden and city trophies appears only once the first act-1 level is playable.
         */
        private void showTrophies(int chapter) {
            List<Guardian> guardians = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Guardian guardian : Guardian.values()) {
                if (Campaign.act(guardian.level) != chapter) continue;
                guardians.add(guardian);
                labels.add(progress.hasTrophy(guardian)
                        ? guardian.title + " · получен"
                        : "Трофей не найден · лабиринт " + guardian.level);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(GardenActivity.this)
                    .setTitle(Campaign.actName(Campaign.first(chapter)) + " · Трофеи "
                            + progress.trophiesInAct(chapter) + "/"
                            + CampaignProgress.trophiesRequired(chapter))
                    .setItems(labels.toArray(new String[0]),
                            (view, item) -> showTrophy(chapter, guardians.get(item)))
                    .setNegativeButton("К сокровищам", (view, which) -> showTreasury())
                    .setOnCancelListener(view -> showTreasury());
            if (progress.canPlay(Campaign.first(1))) {
                dialog.setPositiveButton(chapter == 0 ? "К городу" : "К саду",
                        (view, which) -> showTrophies(1 - chapter));
            }
            dialog.show();
        }

        /**
         * The local collected shadows the coin flags field and holds this act's trophy count.
         */
        private void showTrophy(int chapter, Guardian guardian) {
            int required = CampaignProgress.trophiesRequired(chapter);
            int collected = progress.trophiesInAct(chapter);
            String bonus = collected == required
                    ? "Бонус за полный набор получен."
                    : "За полный набор — 5 монет.";
            Runnable back = () -> showTrophies(chapter);
            if (progress.hasTrophy(guardian)) {
                showCharacterCard(guardian, guardian.title,
                        "Трофей · Лабиринт " + guardian.level,
                        "Собрано " + collected + " из " + required + " трофеев",
                        bonus, "", new String[] {"К трофеям"}, new Runnable[] {back}, back);
            } else {
                new AlertDialog.Builder(GardenActivity.this)
                        .setTitle("Трофей не найден")
                        .setMessage("Победи стража в лабиринте " + guardian.level
                                + ".\n\n" + bonus)
                        .setPositiveButton("К трофеям", (dialog, item) -> back.run())
                        .setOnCancelListener(view -> back.run())
                        .show();
            }
        }

        /**
         * Keeps only the star bits set on every level of the chapter, starting from the three low
         * bits. It gives one cup for a shared exit bit, one for a shared story bit, and one more
         * when all three bits are shared: masks 7, 7 and 3 leave 3.
         */
        private int cups(int chapter) {
            int common = 7;
            for (int number = Campaign.first(chapter); number <= Campaign.last(chapter); number++) {
                common &= progress.stars(number);
            }
            return ((common & Campaign.EXIT) != 0 ? 1 : 0)
                    + ((common & Campaign.STORY) != 0 ? 1 : 0)
                    + (common == 7 ? 1 : 0);
        }

        private void message(String title, String text) {
            new AlertDialog.Builder(GardenActivity.this).setTitle(title).setMessage(text)
                    .setPositiveButton("Закрыть", null).show();
        }

        /**
         * Decodes an asset at 1/sample scale. A failed decode becomes an IOException and then an
         * IllegalStateException, so missing art stops the game instead of drawing nothing.
         */
        private Bitmap texture(String name, int sample) {
            try (InputStream source = getAssets().open(name)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeStream(source, null, options);
                if (bitmap == null) throw new IOException("Invalid bitmap");
                return bitmap;
            } catch (IOException error) {
                throw new IllegalStateException("Cannot load " + name, error);
            }
        }

        void regenerate() {
            restart(random.nextLong());
        }

        void restart(long seed) {
            beginAttempt(level, seed);
        }

        /**
         * With no stored keys, energy starts at capacity anchored at now; Energy.at works out the
         * current amount from the stored amount, anchor and time.
         */
        private Energy energyAt(long now) {
            return Energy.at(data.getInt("energy", Energy.CAPACITY),
                    data.getLong("energy_anchor", now), now);
        }

        /**
         * A saved attempt counts as begun; otherwise one is begun on the current level and seed,
         * which spends energy. The first joystick touch on an unpaid restored map goes through
         * here.
         */
        private boolean ensureAttempt() {
            return data.contains("attempt_seed") || beginAttempt(level, maze.seed);
        }

        /**
         * Closes the menu only if an attempt exists or could be paid for. It then reopens a paused
         * duel or the retry dialog, or just returns to walking.
         */
        private void resumeAttempt() {
            if (!ensureAttempt()) return;
            closeMenu();
            if (pausedDuel != null) startDuel();
            else if (failed) showRetry();
        }

        /**
         * Spends one energy; when spend returns null the energy dialog opens and nothing changes.
         * Otherwise it builds the maze, resets the attempt, and in one apply writes the level's
         * map seed, the new energy and anchor, and the full snapshot, which creates attempt_seed.
         */
        private boolean beginAttempt(int requested, long seed) {
            long now = System.currentTimeMillis();
            Energy spent = energyAt(now).spend();
            if (spent == null) {
                showEnergy();
                return false;
            }
            Maze started = new Maze(seed, requested);
            level = requested;
            resetAttempt(started);
            attemptSnapshot(data.edit().putLong("map_" + level, seed)
                    .putInt("energy", spent.amount)
                    .putLong("energy_anchor", spent.anchor)).apply();
            closeMenu();
            invalidate();
            return true;
        }

        private String energyLine() {
            long now = System.currentTimeMillis();
            Energy energy = energyAt(now);
            // Rounds the remaining milliseconds up to whole seconds: 61 001 ms becomes 62 s and
            // reads as 1:02. No countdown is shown when nothing remains.
            long seconds = (energy.remaining(now) + 999) / 1000;
            return "Энергия " + energy.amount + "/" + Energy.CAPACITY
                    + (seconds == 0 ? "" : "   ·   +1 через "
                    + String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        }

        /**
         * Shows the energy status and refreshes it every second while open. The video button
         * appears only when a rewarded video exists and energy is at zero.
         */
        private void showEnergy() {
            AlertDialog.Builder builder = new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Энергия").setMessage("")
                    .setPositiveButton("Закрыть", null);
            boolean offerVideo = rewardedVideo != null
                    && energyAt(System.currentTimeMillis()).amount == 0;
            // The builder gets a null listener; the button's click handler is replaced after
            // show() so a tap starts the video without closing the dialog.
            if (offerVideo) builder.setNeutralButton("Видео · +5", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            Button watch = offerVideo ? dialog.getButton(AlertDialog.BUTTON_NEUTRAL) : null;
            // One-element arrays let the listeners below change the status text and the loading
            // flag, which lambdas could not do to plain locals.
            String[] status = {""};
            boolean[] loading = {false};
            Runnable update = new Runnable() {
                @Override public void run() {
                    if (!dialog.isShowing()) return;
                    dialog.setMessage(energyLine()
                            + "\n\nНовая попытка стоит 1. Продолжение бесплатно. "
                            + "Единица восстанавливается за 5 минут, в том числе вне игры."
                            + status[0]);
                    if (watch != null) watch.setEnabled(!loading[0]
                            && energyAt(System.currentTimeMillis()).amount == 0);
                    postDelayed(this, 1000);
                }
            };
            if (watch != null) {
                watch.setOnClickListener(view -> {
                    if (loading[0]) return;
                    // With no ticket returned, the tap does nothing; with one, the button stays
                    // disabled until the video finishes.
                    String ticket = EnergyReward.open(data, System.currentTimeMillis());
                    if (ticket == null) return;
                    loading[0] = true;
                    watch.setEnabled(false);
                    status[0] = "\n\nЗагружаем видео…";
                    rewardedVideo.show(new RewardedVideo.Listener() {
                        // Set only by earned(), so the finish message tells a credited reward
                        // apart from a failed or skipped video.
                        private boolean credited;
                        @Override public void started() {
                            audio.pause();
                        }
                        @Override public void earned() {
                            credited = EnergyReward.claim(data, ticket,
                                    System.currentTimeMillis());
                        }
                        @Override public void finished(boolean failed) {
                            // Whether or not the reward was claimed, the ticket is passed to
                            // cancel when the video ends.
                            EnergyReward.cancel(data, ticket);
                            loading[0] = false;
                            status[0] = credited ? "\n\nНаграда получена."
                                    : failed
                                    ? "\n\nВидео сейчас недоступно. Можно дождаться восстановления."
                                    : "";
                            // Music resumes only if the activity is still in the foreground, since
                            // onPause already paused it otherwise.
                            if (foreground && !isFinishing() && !isDestroyed()) audio.resume();
                        }
                    });
                });
                // Closing the energy dialog stops any video still loading.
                dialog.setOnDismissListener(item -> rewardedVideo.cancelLoading());
            }
            update.run();
        }

        /**
         * Clears every per-attempt flag, coin, path and cached route for the new maze. It marks
         * the start cell, row 1 column 1 (index size + 1), visited and puts the hero at its
         * centre. It writes nothing to preferences; callers save when they need to.
         */
        private void resetAttempt(Maze seeded) {
            maze = seeded;
            pausedDuel = null;
            cacheOpened = cacheKey = failed = encounter = opened = defeated = hasKey = false;
            Arrays.fill(collected, false);
            runCoins = 0;
            path.clear();
            brightPath.clear();
            routeTarget = -1;
            routeDistances = null;
            fieldPulse = null;
            path.set(maze.size + 1);
            vitals.maxHealth = HeroSkill.health(progress.rank(HeroSkill.ENDURANCE));
            vitals.reset();
            previousCell = -1;
            y = x = 1.5f;
            won = false;
            direction = 0;
            strideDistance = distanceToStep = 0;
            resetCamera = true;
            release();
            explorationMusic();
            invalidate();
        }

        /**
         * Forces full alpha, so translucent colours are set with paint.setColor directly instead.
         */
        private void color(int rgb) {
            paint.setColor(rgb | 0xFF000000);
        }

        private void label(Canvas canvas, String text, float left, float baseline, float size,
                int color, boolean strong) {
            color(color);
            paint.setTypeface(Typeface.create("sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL));
            paint.setTextSize(size);
            canvas.drawText(text, left, baseline, paint);
        }

        /**
         * Each frame advances the hero from the joystick, handles cell entry, then draws the HUD,
         * the world through the camera, and the screen-space controls. Frame time is capped at 35
         * ms, so the first frame, when lastFrame is still 0, or a frame after a stall moves the
         * hero at most 0.035 * MOVE_SPEED cells.
         */
        @Override protected void onDraw(Canvas canvas) {
            long frameNanos = System.nanoTime();
            float deltaTime = Math.min(0.035f, (frameNanos - lastFrame) / 1_000_000_000f);
            lastFrame = frameNanos;
            if (pointer != -1) {
                // Eases toward the joystick at about 22 per second: at a 16 ms frame each step
                // closes 35 % of the gap. Small leftovers snap to 0 once the target is 0, so the
                // hero fully stops.
                float ease = Math.min(1f, deltaTime * 22f);
                dx += (targetDx - dx) * ease;
                dy += (targetDy - dy) * ease;
                if (Math.abs(dx) < 0.002f && targetDx == 0) dx = 0;
                if (Math.abs(dy) < 0.002f && targetDy == 0) dy = 0;
            }
            float oldX = x, oldY = y;
            // Moves along x and then y separately, so a diagonal push against a wall still slides
            // along it.
            if (!won && !failed && !encounter && (dx != 0 || dy != 0)) {
                float distance = deltaTime * MOVE_SPEED;
                float nextX = x + dx * distance, nextY = y + dy * distance;
                boolean blockedX = !maze.canStand(nextX, y);
                if (!blockedX) x = nextX;
                boolean blockedY = !maze.canStand(x, nextY);
                if (!blockedY) y = nextY;
                // When a mostly horizontal push, at least 0.35 and more than 2.4 times the
                // vertical part, is blocked, the cross coordinate is nudged toward a nearby
                // opening; the vertical case mirrors it.
                if (blockedX && Math.abs(dx) >= 0.35f && Math.abs(dx) > Math.abs(dy) * 2.4f) {
                    y = maze.alignNearOpening(x, y, nextX, true,
                            Math.abs(dx * distance));
                } else if (blockedY && Math.abs(dy) >= 0.35f && Math.abs(dy) > Math.abs(dx) * 2.4f) {
                    x = maze.alignNearOpening(y, x, nextY, false,
                            Math.abs(dy * distance));
                }
                // Entering a new cell records the position before this step as the retreat point
                // and runs visit.
                int currentCell = (int) y * maze.size + (int) x;
                if (currentCell != previousCell) {
                    previousCell = currentCell;
                    retreatX = oldX;
                    retreatY = oldY;
                    visit(currentCell);
                }
            }
            float movedBy = (float) Math.hypot(x - oldX, y - oldY);
            distanceToStep += movedBy;
            // One footstep plays per 0.8 cells walked, its volume set by this frame's speed as a
            // fraction of full speed.
            if (distanceToStep >= 0.8f) {
                distanceToStep -= 0.8f;
                if (!won && !encounter) {
                    audio.step(Campaign.act(level) == 1,
                            Math.min(1f, movedBy / (MOVE_SPEED * deltaTime)));
                }
            }
            strideDistance = (strideDistance + movedBy) % 8f;
            direction = ExplorerArt.facing(x - oldX, y - oldY, direction);
            float screenWidth = getWidth(), screenHeight = getHeight();
            // The layout was sized for a 700 by 540 screen: a 1400 by 1080 view gives scale 2, and
            // the smaller ratio keeps everything on screen.
            float scale = Math.min(screenWidth / 700, screenHeight / 540);
            GardenArt art = currentArt();
            art.backdrop(canvas, screenWidth, screenHeight);
            float margin = 22 * scale;
            paint.setTextAlign(Paint.Align.CENTER);
            color(0xFFF1DEAB);
            paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
            paint.setTextSize(25 * scale);
            canvas.drawText("Нить тумана", screenWidth / 2, 29 * scale, paint);
            String hud = won ? "Лабиринт пройден  ·  Монеты: " + runCoins
                    : "Лабиринт " + level + "  ·  ♥ " + vitals.health + "  ·  Мана "
                    + vitals.mana + "  ·  Монеты " + runCoins
                    + (hasKey ? "  ·  Есть ключ" : "");
            label(canvas, hud, screenWidth / 2, 51 * scale,
                    15 * scale, 0xFFBAC9B6, false);
            paint.setTextAlign(Paint.Align.LEFT);
            float tileSize = 47 * scale;
            worldTile = tileSize;
            worldDepth = tileSize * 0.8f;
            // The world viewport starts below the 62-unit title and HUD band.
            viewport.set(0, 62 * scale, screenWidth, screenHeight);
            camera.layout(viewport.width(), viewport.height(), maze.size * tileSize,
                    maze.size * worldDepth, tileSize);
            // A restored or new attempt snaps the camera to the hero once; otherwise it tracks the
            // hero smoothly while following.
            if (resetCamera) {
                camera.reset(x * tileSize, y * worldDepth);
                resetCamera = false;
            }
            if (camera.follows) camera.track(x * tileSize, y * worldDepth, deltaTime);
            canvas.save();
            canvas.clipRect(viewport);
            // Moves the origin to the viewport centre, applies the zoom, then offsets by the
            // camera position, so world coordinates are cell units times tile sizes.
            canvas.translate(viewport.centerX(), viewport.centerY());
            canvas.scale(camera.zoom, camera.zoom);
            canvas.translate(-camera.x, -camera.y);
            // Draw order matters: board, key, cache, coins, chest with guardian, and exit come
            // first so the fog can cover them, then the lantern and hero are drawn above the fog.
            art.draw(canvas, maze, 0, 0, tileSize, worldDepth);
            if (!hasKey && !opened) explorer.object(canvas, maze, maze.key, tileSize, worldDepth, 2);
            if (!cacheOpened) explorer.cache(canvas, maze, tileSize, worldDepth);
            for (int coin = 0; coin < collected.length; coin++) {
                if (!collected[coin]) explorer.object(canvas, maze, maze.coins[coin],
                        tileSize, worldDepth, 3);
            }
            if (!opened) {
                explorer.object(canvas, maze, maze.chest, tileSize, worldDepth, 1);
                if (!defeated) explorer.guardChest(canvas, maze, tileSize, worldDepth,
                        Guardian.forLevel(level));
            }
            explorer.exit(canvas, (maze.exit % maze.size + 0.5f) * tileSize,
                    (maze.exit / maze.size + 0.5f) * worldDepth, tileSize);
            long now = System.currentTimeMillis();
            // The fog gets the Flash state and a sight radius from the Light skill rank.
            fog.draw(canvas, maze, 0, 0, tileSize, worldDepth, x, y, path, brightPath,
                    now < vitals.flashUntil, HeroSkill.sight(progress.rank(HeroSkill.LIGHT)));
            float heroX = x * tileSize, heroY = y * worldDepth;
            explorer.lantern(canvas, heroX, heroY, tileSize, direction, frameNanos);
            canvas.save();
            // The hero is clipped by the art against the walls, and inside that the ground shadow
            // gets its own clip; the nested save and restore pairs undo the two clips in reverse
            // order.
            art.clipExplorer(canvas, maze, heroX, heroY, tileSize, worldDepth);
            canvas.save();
            art.clipGroundShadow(canvas, maze, heroX, heroY, tileSize, worldDepth);
            explorer.groundShadow(canvas, heroX, heroY, tileSize);
            canvas.restore();
            explorer.explorer(canvas, heroX, heroY, tileSize, direction, strideDistance,
                    movedBy > 0.001f, frameNanos);
            canvas.restore();
            // The arrow appears only while Trace is active and a target exists.
            int traceCell = now < vitals.traceUntil ? traceTarget() : -1;
            int traceDirection = traceStep(traceCell);
            if (traceDirection >= 0) traceArrow(canvas, heroX, heroY, traceDirection);
            if (fieldPulse != null) {
                // Fraction of the cast animation elapsed, from 0 to 1 over CAST_MS; once it
                // reaches 1 the pulse is cleared.
                float progressValue = (SystemClock.uptimeMillis() - fieldPulseAt) / (float) SpellLights.CAST_MS;
                if (progressValue >= 1f) fieldPulse = null;
                else spellLights.cast(canvas, fieldPulse, heroX, heroY, tileSize, progressValue);
            }
            // Ends the world transform; the controls below use screen coordinates.
            canvas.restore();

            float controlRight = screenWidth - margin;
            float controlTop = viewport.top + 10 * scale;
            // The rectangles are rebuilt each frame for the current scale, and onTouchEvent
            // hit-tests these last drawn values.
            zoomIn.set(controlRight - 44 * scale, controlTop,
                    controlRight, controlTop + 44 * scale);
            zoomOut.set(controlRight - 94 * scale, controlTop,
                    controlRight - 50 * scale, controlTop + 44 * scale);
            follow.set(controlRight - 190 * scale, controlTop,
                    controlRight - 100 * scale, controlTop + 44 * scale);
            cameraButton(canvas, zoomOut, "−", scale, 23, false);
            cameraButton(canvas, zoomIn, "+", scale, 23, false);
            cameraButton(canvas, follow, "К герою", scale, 13, camera.follows);
            fieldMagic.set(margin, controlTop, margin + 135 * scale,
                    controlTop + 44 * scale);
            Spell magic = progress.prepared(false);
            String magicName = magic == Spell.FLASH ? "Вспышка"
                    : magic == Spell.TRACE ? "След" : magic == Spell.HEAL ? "Лечение"
                    : "Книга заклинаний";
            // The spell button is highlighted while Flash or Trace is in effect.
            cameraButton(canvas, fieldMagic, magicName + (magic == null ? "" : " · " + magic.mana
                    + " маны"), scale, 13, now < vitals.flashUntil || traceCell >= 0);
            if (traceCell >= 0) {
                String target = traceCell == maze.cache ? "к тайнику"
                        : traceCell == maze.key ? "к ключу" : "к сундуку";
                // Seconds left are rounded up, so 1.2 s reads as 2.
                long seconds = (vitals.traceUntil - now + 999) / 1000;
                label(canvas, "След " + target + " · " + seconds + " с", margin,
                        controlTop + 62 * scale, 13 * scale, 0xFFFFD477, true);
            }

            radius = 57 * scale;
            joyX = 79 * scale;
            joyY = screenHeight - 75 * scale;
            paint.setColor(0xB4162C2A);
            canvas.drawCircle(joyX, joyY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scale);
            color(0xFF809382);
            canvas.drawCircle(joyX, joyY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            color(0xFFA7BA9B);
            // The knob moves up to 0.54 of the radius with the smoothed direction.
            canvas.drawCircle(joyX + dx * radius * 0.54f, joyY + dy * radius * 0.54f,
                    radius * 0.4f, paint);
            // First-level hints stay until level 1 has earned its exit star; the joystick hint
            // shows only while just the start cell is visited.
            if (level == 1 && !won && !failed && (progress.stars(1) & Campaign.EXIT) == 0) {
                if (path.cardinality() <= 1 && !atExit()) label(canvas,
                        "Потяни джойстик", margin, joyY - 68 * scale, 15 * scale, 0xFFFFE8B8, true);
                String hint = opened ? "Найди выход из лабиринта"
                        : hasKey ? "Ключ найден · сундук хранит страницу"
                        : "Ищи выход · ключ откроет сундук";
                paint.setTextAlign(Paint.Align.CENTER);
                label(canvas, hint, screenWidth / 2, 85 * scale, 15 * scale, 0xFFFFE8B8, true);
                paint.setTextAlign(Paint.Align.LEFT);
            }

            next.set(screenWidth - 198 * scale, joyY - 25 * scale,
                    screenWidth - 22 * scale, joyY + 25 * scale);
            boolean readyToExit = atExit();
            color(won || readyToExit ? 0xFFE6C982 : 0xFF29473C);
            canvas.drawRoundRect(next, 12 * scale, 12 * scale, paint);
            // Label priority matches the ACTION_DOWN branch for this button: finish at the exit,
            // city finale, next level, missing pages, otherwise the main menu.
            String action = readyToExit ? "Завершить уровень"
                    : cityFinished() ? "Финал истории"
                    : won && progress.canPlay(level + 1) ? "Дальше  →"
                    : storyIncompleteAtExit() ? "К страницам" : "В главное меню";
            label(canvas, action, next.left + 12 * scale, joyY + 6 * scale,
                    16 * scale, won || readyToExit ? 0xFF172C23 : 0xFFD0E7D8, true);
            // Animates at display rate while the joystick is held, a cast is playing or the camera
            // is returning. Otherwise it redraws about every 42 ms, and only while focused and
            // visible, so the loop halts behind dialogs until focus or an invalidate restarts it.
            if (pointer == -1 && fieldPulse == null && !camera.returning()) {
                if (hasWindowFocus() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(42);
            } else postInvalidateOnAnimation();
        }

        /**
         * Restarts the frame loop that onDraw stops while the window lacks focus.
         */
        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) invalidate();
        }

        /**
         * Runs when the hero enters a cell. It rewards exploring a new cell, opens or hints at the
         * cache, lights the cell under Flash, and picks up the key and coins. Entering the
         * unopened chest cell starts an encounter.
         */
        private void visit(int cell) {
            // explore receives the visited count before this cell is added.
            if (!path.get(cell)) vitals.explore(path.cardinality());
            path.set(cell);
            if (cell == maze.cache && !cacheOpened) {
                if (cacheKey) openCache();
                else Toast.makeText(GardenActivity.this,
                        "Синий тайник · ключ может выпасть у стража",
                        Toast.LENGTH_SHORT).show();
            }
            if (System.currentTimeMillis() < vitals.flashUntil) brightPath.set(cell);
            if (cell == maze.key && !opened && !hasKey) {
                hasKey = true;
                audio.play(GameAudio.Sound.KEY);
            }
            for (int coin = 0; coin < collected.length; coin++) {
                if (!collected[coin] && maze.coins[coin] == cell) {
                    collected[coin] = true;
                    runCoins++;
                    audio.play(GameAudio.Sound.COIN);
                    // Each coin is saved with its index as it is picked up, then the general save
                    // records the new position.
                    save(0, coin);
                }
            }
            save(0, -1);
            if (cell == maze.chest && !opened) {
                encounter = true;
                release();
                // visit runs inside onDraw, so the chest or guardian dialog is posted to open
                // after the draw pass; encounter already stops movement.
                post(() -> {
                    if (defeated) showChest();
                    else showSentinel();
                });
            }
        }

        /**
         * Adds three coins to this run and writes the wallet as the current coin total plus three
         * in the same apply as the attempt snapshot.
         */
        private void openCache() {
            cacheKey = false;
            cacheOpened = true;
            runCoins += 3;
            attemptSnapshot(data.edit().putInt("wallet", progress.coins() + 3)).apply();
            audio.play(GameAudio.Sound.CHEST);
            Toast.makeText(GardenActivity.this,
                    "Тайник открыт · +3 монеты", Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows the guardian card. Its buttons map by index to passing by, which ends the
         * encounter, the hero card, the shop, the combat spell book and the duel; the hero, shop
         * and book screens lead back here.
         */
        void showSentinel() {
            Guardian guardian = Guardian.forLevel(level);
            String stats = "Здоровье  " + guardian.health + " / " + guardian.health
                    + "\nСила  1 за удар"
                    + (guardian.boss() ? " · " + guardian.heavyDamage
                    + " при тяжёлом ударе" : "")
                    + "\nБроня  " + guardian.startingShield()
                    + " в начале · щит до " + guardian.shieldLimit();
            String blessing = guardian == Guardian.MOSS
                    ? "Критический удар недоступен."
                    : "Критический удар  +1 урон за ряд из 5 "
                    + "клинков или сильную комбинацию.\n"
                    + "Ряд фонарей заряжает следующий удар на +1.";
            String note = guardian.hint + (guardian == Guardian.MOSS ? "" : "\nЛечение · 4 листа в ряд или больше.")
                    + "\n\n" + (hasKey ? "Ключ от сундука у тебя." : "Ключ спрятан в лабиринте.");
            showCharacterCard(guardian, guardian.title, "Уровень " + guardian.level, stats,
                    blessing, note, new String[] {"Пройти мимо", "Героиня", "Лавка", "Заклинания",
                    "Сразиться"}, new Runnable[] {() -> encounter = false,
                    () -> showHero(true), () -> showGear(true, this::showSentinel),
                    () -> showBook(true), this::startDuel}, () -> encounter = false);
        }

        /**
         * Shows the hero's stats, gear and prepared spells. Before a duel its buttons and cancel
         * return to the guardian card; outside a duel they just close.
         */
        void showHero(boolean beforeDuel) {
            Spell combatSpell = progress.prepared(true);
            Spell fieldSpell = progress.prepared(false);
            Gear weapon = progress.equipped(Gear.Slot.WEAPON);
            int experience = progress.experience(), luck = progress.luck();
            Runnable back = beforeDuel ? this::showSentinel : () -> {};
            showCharacterCard(null, "Героиня",
                    "Уровень " + (experience / 50 + 1)
                            + " · Опыт " + experience,
                    "Здоровье  " + vitals.health + " / " + vitals.maxHealth
                            + "\nМана  " + vitals.mana + " / " + Vitals.MAX_MANA
                            + "\nСила  " + weapon.damage + " за ряд из трёх клинков"
                            + "\nБроня  " + progress.armor()
                            + "\nУдача  " + luck,
                    "Критический удар  +1 урон за каждый клинок сверх трёх в ряду.",
                    weapon.title + "\nДоспех  " + gearName(Gear.Slot.ARMOR)
                            + "\nАмулет  " + gearName(Gear.Slot.CHARM)
                            + "\nВ бою  " + preparedSpellLabel(combatSpell)
                            + "\nВ лабиринте  " + preparedSpellLabel(fieldSpell),
                    new String[] {beforeDuel ? "К стражу" : "Закрыть", "Снаряжение"},
                    new Runnable[] {back, () -> showGear(false, () -> showHero(beforeDuel))}, back);
        }

        private String preparedSpellLabel(Spell spell) {
            return spell == null ? "пустой слот" : spell.title + " · " + spell.mana + " маны";
        }

        /**
         * Builds a full-screen card with an illustration, a scrolling text column and one button
         * per label. actionLabels and actionPlans must have the same length; each button closes
         * the card before running its plan, and back runs cancel.
         */
        private void showCharacterCard(Guardian guardian, String name, String role, String stats,
                String blessing, String note, String[] actionLabels, Runnable[] actionPlans,
                Runnable cancel) {
            Dialog card = new Dialog(GardenActivity.this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            LinearLayout panel = new LinearLayout(GardenActivity.this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(20), dp(10), dp(20), dp(8));
            panel.setBackgroundColor(0xFF162A2A);
            LinearLayout content = new LinearLayout(GardenActivity.this);
            panel.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            View illustration = new View(GardenActivity.this) {
                private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                    // A zero-size pass is skipped, since a gradient needs a positive radius.
                    if (width == 0 || height == 0) return;
                    // The hero card and the guardian card get different backdrop glows.
                    int glow = guardian == null ? 0x997E582D : 0x996C6951;
                    light.setShader(new RadialGradient(width * 0.5f,
                            height * 0.58f, Math.min(width, height) * 0.52f, glow,
                            0x162A2A, Shader.TileMode.CLAMP));
                }

                @Override protected void onDraw(Canvas canvas) {
                    float figureX = getWidth() * 0.5f, figureY = getHeight() * 0.83f;
                    float size = Math.min(getWidth() * 0.66f, getHeight() * 0.72f);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), light);
                    if (guardian == null) explorer.fighter(canvas, figureX, figureY, size);
                    else explorer.guardian(canvas, guardian, figureX, figureY, size);
                }
            };
            content.addView(illustration, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.8f));

            ScrollView statsScroll = new ScrollView(GardenActivity.this);
            content.addView(statsScroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.4f));
            LinearLayout details = new LinearLayout(GardenActivity.this);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(dp(12), dp(6), dp(12), dp(8));
            statsScroll.addView(details);
            TextView heading = menuText(name, 27, 0xFFFFE7AB);
            heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
            heading.setGravity(Gravity.START);
            details.addView(heading);
            addCardText(details, role, 14, 0xFFB5CCBD);
            addCardText(details, stats, 16, 0xFFF0E2BD);
            addCardText(details, blessing, 15, 0xFFFFD991);
            if (!note.isEmpty()) addCardText(details, note, 15, 0xFFD5E0D0);

            LinearLayout actions = new LinearLayout(GardenActivity.this);
            panel.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (int action = 0; action < actionLabels.length; action++) {
                Runnable plan = actionPlans[action];
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(52), 1);
                layout.setMargins(dp(2), 0, dp(2), 0);
                actions.addView(menuButton(actionLabels[action], () -> {
                    card.dismiss(); plan.run();
                }), layout);
            }
            card.setContentView(panel);
            card.setOnCancelListener(view -> cancel.run());
            card.getWindow().getDecorView().setSystemUiVisibility(UI_IMMERSIVE_FLAGS);
            card.show();
        }

        private void addCardText(LinearLayout layout, String value, int textSp, int color) {
            TextView view = menuText(value, textSp, color);
            view.setGravity(Gravity.START);
            view.setPadding(0, dp(8), 0, 0);
            layout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        private String gearName(Gear.Slot slot) {
            Gear gear = progress.equipped(slot);
            return gear == null ? "—" : gear.title;
        }

        void showGear(boolean shop) {
            showGear(shop, null);
        }

        /**
         * shop lists items with a price above zero; the inventory lists owned items, with the
         * tonic owned while at least one is held. back, when given, runs on Back or cancel.
         */
        void showGear(boolean shop, Runnable back) {
            List<Gear> items = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Gear gear : Gear.values()) {
                boolean owned = gear == Gear.TONIC ? progress.tonics() > 0 : progress.owns(gear);
                if (shop ? gear.price <= 0 : !owned) continue;
                items.add(gear);
                String state = gear == Gear.TONIC ? "в сумке " + progress.tonics() + "/"
                        + Gear.TONIC_LIMIT + (shop ? " · " + coinAmount(gear.price) : "")
                        : progress.equipped(gear.slot) == gear ? "надето"
                        : owned ? "в сумке" : coinAmount(gear.price);
                labels.add(gear.title + " · " + state);
            }
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle(shop ? "Лавка · " + coinAmount(progress.coins())
                            : "Снаряжение")
                    .setItems(labels.toArray(new String[0]),
                            (dialog, item) -> showItem(items.get(item), shop, back))
                    .setNegativeButton(back == null ? "Закрыть" : "Назад",
                            (dialog, which) -> { if (back != null) back.run(); })
                    .setOnCancelListener(dialog -> { if (back != null) back.run(); })
                    .show();
        }

        /**
         * Chooses the Russian plural for coins: 21 and 101 take the singular, 3 and 24 the few
         * form, and 11 through 14, 111 and amounts ending in 0 or 5 to 9 the many form.
         */
        private String coinAmount(int amount) {
            int tens = amount % 100;
            if (tens >= 11 && tens <= 14) return amount + " монет";
            int ones = amount % 10;
            return amount + (ones == 1 ? " монета"
                    : ones >= 2 && ones <= 4 ? " монеты" : " монет");
        }

        /**
         * Shows an item and offers one action: buying in the shop, drinking a tonic, or equipping
         * gear. Every path returns to the list with the same shop flag and back target.
         */
        private void showItem(Gear item, boolean shop, Runnable back) {
            Gear current = progress.equipped(item.slot);
            String info = item.stats() + "\n" + item.description;
            if (item.slot != Gear.Slot.CONSUMABLE && current != null && current != item) {
                info += "\nСейчас надето: " + current.title + " · " + current.stats();
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(GardenActivity.this)
                    .setTitle(item.title)
                    .setNegativeButton("Назад", (view, which) -> showGear(shop, back))
                    .setOnCancelListener(view -> showGear(shop, back));
            // The tonic can be bought again up to its limit; other gear only while not owned.
            if (shop && (item == Gear.TONIC || !progress.owns(item))) {
                if (progress.canBuy(item)) {
                    dialog.setPositiveButton("Купить · " + item.price, (view, which) -> {
                        if (!progress.buy(item)) {
                            Toast.makeText(GardenActivity.this,
                                    "Покупка не сохранилась", Toast.LENGTH_SHORT).show();
                        }
                        showGear(true, back);
                    });
                } else {
                    info += item == Gear.TONIC && progress.tonics() >= Gear.TONIC_LIMIT
                            ? "\n\nСумка полна."
                            : "\n\nНе хватает монет. Нужно ещё "
                            + (item.price - progress.coins()) + '.';
                }
            } else if (item == Gear.TONIC) {
                // A tonic can be drunk only while exploring a live attempt below full health, with
                // no duel open or paused.
                if (pausedDuel != null || activeArena != null) {
                    info += "\n\nМожно выпить после боя.";
                } else if (won || failed || !data.contains("attempt_seed")) {
                    info += "\n\nМожно выпить во время исследования.";
                } else if (vitals.health >= vitals.maxHealth) {
                    info += "\n\nЗдоровье полное.";
                } else {
                    dialog.setPositiveButton("Выпить", (view, which) -> {
                        if (progress.tonics() > 0) {
                            // Adds one health and stores one fewer tonic in the same apply as the
                            // snapshot.
                            vitals.health++;
                            attemptSnapshot(data.edit().putInt("tonics",
                                    progress.tonics() - 1)).apply();
                        }
                        showGear(false, back);
                    });
                }
            } else if (item != current) {
                dialog.setPositiveButton("Надеть", (view, which) -> {
                    progress.equip(item);
                    showGear(shop, back);
                });
            }
            dialog.setMessage(info).show();
        }

        /**
         * After fleeing a duel, returns the hero to the position recorded before entering the
         * chest cell. If that spot is the chest cell or cannot hold the hero, the first visited
         * floor cell next to the chest is used, checked left, right, up, then down. previousCell
         * is updated so the new cell is not visited again.
         */
        private void retreatToCorridor() {
            if ((int) retreatY * maze.size + (int) retreatX == maze.chest
                    || !maze.canStand(retreatX, retreatY)) {
                int[] adjacent = {-1, 1, -maze.size, maze.size};
                for (int direction : adjacent) {
                    int nearChest = maze.chest + direction;
                    if (path.get(nearChest) && maze.floor[nearChest]) {
                        x = nearChest % maze.size + 0.5f;
                        y = nearChest / maze.size + 0.5f;
                        break;
                    }
                }
            } else {
                x = retreatX;
                y = retreatY;
            }
            previousCell = (int) y * maze.size + (int) x;
            encounter = false;
            save(0, -1);
            invalidate();
        }

        /**
         * Without the key it only reminds the player; with it, opening the chest uses the key,
         * adds five coins and the story star, and opens the story book at this level.
         */
        private void showChest() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Сундук")
                    .setOnCancelListener(item -> encounter = false);
            if (!hasKey) {
                dialog.setMessage("Найди ключ и возвращайся. Страж уже побеждён.")
                        .setPositiveButton("Искать ключ", (item, which) -> encounter = false)
                        .show();
                return;
            }
            dialog.setMessage("Ключ подходит.")
                    .setNegativeButton("Позже", (item, which) -> encounter = false)
                    .setPositiveButton("Открыть", (item, which) -> {
                        hasKey = false;
                        opened = true;
                        runCoins += 5;
                        audio.play(GameAudio.Sound.CHEST);
                        save(Campaign.STORY, -1);
                        encounter = false;
                        openBook(level);
                        invalidate();
                    })
                    .show();
        }

        /**
         * Opens the duel in a non-cancellable full-screen dialog where Back pauses the fight
         * instead of closing it. The extra guard keeps a second touch from opening another arena
         * while one is active.
         */
        private void startDuel() {
            if (activeArena != null) return;
            encounter = true;
            release();
            Dialog combat = new Dialog(GardenActivity.this,
                    android.R.style.Theme_Material_NoActionBar_Fullscreen) {
                @Override public void onBackPressed() {
                    if (activeArena != null) activeArena.pause();
                }
            };
            combat.setCancelable(false);
            Guardian guardian = Guardian.forLevel(level);
            // The first-move tutorial is offered only on level 1 before its guardian star, and the
            // callback records that it has been seen.
            Runnable firstMoveTaught = level == 1 && !firstMoveLearned
                    && (progress.stars(1) & Campaign.GUARD) == 0
                    ? () -> firstMoveLearned = true : null;
            activeArena = new DuelArena(GardenActivity.this, currentArt(), explorer, vitals, guardian,
                    progress.equipped(Gear.Slot.WEAPON), progress.armor(),
                    progress.rank(HeroSkill.DEFENSE), progress.prepared(true), progress.luck(), maze.seed,
                    pausedDuel, audio, firstMoveTaught, () -> save(0, -1), outcome -> {
                // Luck is read before activeArena is cleared below.
                int duelLuck = activeArena.luck;
                // A paused duel stores its checkpoint and saves before returning to the main menu,
                // where the continue button reopens it.
                if (outcome == DuelArena.Outcome.PAUSED) {
                    pausedDuel = activeArena.checkpoint();
                    activeArena = null;
                    save(0, -1);
                    combat.dismiss();
                    showMenu();
                    return;
                }
                activeArena = null;
                pausedDuel = null;
                combat.dismiss();
                // A guardian already beaten earlier gives no new loot and goes straight to the
                // chest.
                if (outcome == DuelArena.Outcome.WON) {
                    if (defeated) {
                        showChest();
                        return;
                    }
                    int healthBefore = vitals.health, manaBefore = vitals.mana;
                    if (guardian.boss()) vitals.bossVictory();
                    defeated = true;
                    // Loot bits: 1 a coin, 2 the amber leaf (IVY), 4 the cache key.
                    int bonus = Gear.loot(maze.seed, duelLuck);
                    cacheKey = (bonus & Gear.CACHE_KEY) != 0;
                    // The IVY check and collection check must run before guardianLoot writes the
                    // new items, or they would see the items as already owned.
                    boolean ivyFound = (bonus & Gear.RARE_AMULET) != 0 && !progress.owns(Gear.IVY);
                    boolean bossCollectionBonus = progress.completesCollection(guardian);
                    // The guard star, the guardian loot and the attempt state share one editor and
                    // one apply.
                    SharedPreferences.Editor reward = progress.award(level, Campaign.GUARD, -1);
                    progress.guardianLoot(reward, guardian, bonus);
                    attemptSnapshot(reward).apply();
                    // Only gains are listed, and trim drops the leading newline; with nothing
                    // gained the loot dialog is skipped.
                    String rewardText = (vitals.health > healthBefore
                            ? "\nВосстановлено здоровья  +" + (vitals.health - healthBefore) : "")
                            + (vitals.mana > manaBefore
                            ? "\nВосстановлено маны  +" + (vitals.mana - manaBefore) : "")
                            + ((bonus & Gear.EXTRA_COIN) != 0 ? "\n+1 монета" : "")
                            + (ivyFound ? "\nЯнтарный лист" : "")
                            + (cacheKey ? "\nКлюч синего тайника" : "")
                            + (bossCollectionBonus
                            ? "\nПолная коллекция стражей · +5 монет" : "");
                    if (rewardText.isEmpty()) {
                        showChest();
                    } else {
                        new AlertDialog.Builder(GardenActivity.this)
                                .setTitle("Добыча").setMessage(rewardText.trim())
                                .setPositiveButton("К сундуку",
                                        (item, which) -> showChest())
                                .setOnCancelListener(item -> showChest())
                                .show();
                    }
                } else if (outcome == DuelArena.Outcome.LOST) {
                    // A lost duel marks the attempt failed and saves it, and the retry dialog
                    // offers the same map, a new map, or the menu.
                    failed = true;
                    save(0, -1);
                    showRetry();
                } else {
                    // Any other outcome is a retreat from the chest.
                    retreatToCorridor();
                }
            });
            combat.setContentView(activeArena);
            save(0, -1);
            combat.getWindow().getDecorView().setSystemUiVisibility(UI_IMMERSIVE_FLAGS);
            // The duel track starts once the dialog is shown, and dismissing the dialog restores
            // the exploration track.
            combat.setOnDismissListener(dialog -> explorationMusic());
            combat.show();
            audio.track(GameAudio.Track.DUEL);
        }

        /**
         * Not cancellable, so a failed attempt must be replayed, replaced or left through the
         * menu.
         */
        private void showRetry() {
            new AlertDialog.Builder(GardenActivity.this)
                    .setTitle("Страж победил")
                    .setPositiveButton("Та же карта", (dialog, which) -> restart(maze.seed))
                    .setNegativeButton("Новая карта",
                            (dialog, which) -> regenerate())
                    .setNeutralButton("В главное меню", (dialog, which) -> showMenu())
                    .setCancelable(false)
                    .show();
        }

        private void cameraButton(Canvas canvas, RectF area, String text, float scale,
                float textSize, boolean active) {
            paint.setColor(active ? 0xED3C5544 : 0xE3192F2C);
            canvas.drawRoundRect(area, 10 * scale, 10 * scale, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            label(canvas, text, area.centerX(), area.centerY() + textSize * scale * 0.34f,
                    textSize * scale, 0xFFEDF0D8, true);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Drops the joystick finger and zeroes both the current and target motion, so the hero
         * stops at once.
         */
        private void release() {
            pointer = -1;
            dx = dy = targetDx = targetDy = 0;
        }

        /**
         * Uses the first two pointers other than omitted, their midpoint and distance, or one
         * finger's position. Non-move calls only re-anchor the gesture, so adding or lifting a
         * finger does not jump the camera. Pinch zoom uses the span ratio only when both spans
         * exceed 8 pixels.
         */
        private void cameraGesture(MotionEvent event, int omitted, boolean move) {
            int first = -1;
            int second = -1;
            for (int index = 0; index < event.getPointerCount(); index++) {
                if (index == omitted) continue;
                if (first < 0) first = index;
                else {
                    second = index;
                    break;
                }
            }
            if (first < 0) return;
            float currentX = event.getX(first), currentY = event.getY(first);
            float currentSpan = 0;
            if (second >= 0) {
                float otherX = event.getX(second), otherY = event.getY(second);
                currentSpan = (float) Math.hypot(otherX - currentX, otherY - currentY);
                currentX = (currentX + otherX) / 2f;
                currentY = (currentY + otherY) / 2f;
            }
            if (move && (currentX != gestureX || currentY != gestureY
                    || currentSpan != gestureSpan)) {
                // A single finger must travel past the touch slop before the camera starts dragging.
                if (second < 0 && !draggingCamera
                        && Math.hypot(currentX - gestureX, currentY - gestureY) < cameraTouchSlop) {
                    return;
                }
                draggingCamera = true;
                camera.follows = false;
                float zoomFactor = currentSpan > 8 && gestureSpan > 8
                        ? currentSpan / gestureSpan : 1;
                float centerX = viewport.centerX(), centerY = viewport.centerY();
                // The offsets are measured from the viewport centre, so the camera pans by the
                // centroid's movement and zooms about it.
                camera.adjust(zoomFactor, gestureX - centerX, gestureY - centerY,
                        currentX - centerX, currentY - centerY);
            }
            gestureX = currentX;
            gestureY = currentY;
            gestureSpan = currentSpan;
        }

        /**
         * On ACTION_DOWN the first matching target wins: a paused duel resumes, then the action
         * button, spell button, zoom, follow, the joystick within 1.35 radii once an attempt is
         * paid, and finally a camera gesture in the viewport. Later events feed the camera gesture
         * and the joystick.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked(), index = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN) {
                if (pausedDuel != null) {
                    resumeAttempt();
                    return true;
                }
                float touchX = event.getX(), touchY = event.getY();
                if (next.contains(touchX, touchY)) {
                    if (atExit()) finishLevel();
                    else if (cityFinished()) openBook(-1);
                    else if (won && progress.canPlay(level + 1)) startLevel(level + 1, false);
                    else if (storyIncompleteAtExit()) storyBook().openMap(Campaign.act(level));
                    else showMenu();
                } else if (fieldMagic.contains(touchX, touchY) && !won && !failed) {
                    castInMaze();
                } else if (zoomOut.contains(touchX, touchY) || zoomIn.contains(touchX, touchY)) {
                    // Zoom steps of 1.25 and 0.8 are inverses, so one tap in and one out restore
                    // the zoom.
                    camera.adjust(zoomIn.contains(touchX, touchY) ? 1.25f : 0.8f, 0, 0, 0, 0);
                } else if (follow.contains(touchX, touchY)) {
                    camera.follow();
                } else if (!won && !failed && Math.hypot(touchX - joyX, touchY - joyY) <= radius * 1.35f
                        && ensureAttempt()) {
                    pointer = event.getPointerId(0);
                } else if (viewport.contains(touchX, touchY)) {
                    cameraGesture = true;
                    draggingCamera = false;
                    cameraGesture(event, -1, false);
                }
            }
            if (cameraGesture) {
                if (action == MotionEvent.ACTION_MOVE) cameraGesture(event, -1, true);
                if (action == MotionEvent.ACTION_POINTER_DOWN) cameraGesture(event, -1, false);
                // The lifting pointer's index is skipped so the gesture re-anchors on the fingers
                // that remain.
                if (action == MotionEvent.ACTION_POINTER_UP) cameraGesture(event, index, false);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    cameraGesture = false;
                }
            }
            // Cancel always releases; an up event releases only when the lifted finger is the
            // joystick finger.
            if (action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                    && event.getPointerId(index) == pointer) release();
            // While pointer is -1 no index is found, so only the joystick finger steers.
            int joystickSlot = event.findPointerIndex(pointer);
            if (joystickSlot >= 0) {
                float joyDx = event.getX(joystickSlot) - joyX;
                float joyDy = event.getY(joystickSlot) - joyY;
                float distance = (float) Math.hypot(joyDx, joyDy);
                // The first 10 % of the radius is a dead zone and full strength comes at 95 %:
                // halfway out gives (0.5 - 0.10) / 0.85, about 0.47.
                float strength = Math.max(0, Math.min(1, (distance / radius - 0.10f) / 0.85f));
                if (strength > 0) camera.follow();
                // Clamping to 1 avoids a division by zero for a touch exactly on the centre.
                distance = Math.max(distance, 1);
                targetDx = strength * joyDx / distance;
                targetDy = strength * joyDy / distance;
            }
            invalidate();
            return true;
        }
    }

    /**
     * Audio and the narrator must exist before the Garden, whose constructor starts music. Cloud
     * saves are set up only when authorization exists, and their restore callback recreates the
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(UI_IMMERSIVE_FLAGS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audio = new GameAudio(this, getPreferences(MODE_PRIVATE));
        narrator = new StoryNarrator(this, audio);
        rewardedVideo = RewardedVideo.forActivity(this);
        saveAuthorization = SaveAuthorization.forActivity(this);
        if (saveAuthorization != null) {
            cloudSaves = new CloudSaves(this, getPreferences(MODE_PRIVATE), saveAuthorization,
                    () -> { // The restored snapshot must not be overwritten by onPause's save.
                        restoringCloud = true;
                        recreate();
                    });
        }
        garden = new Garden();
        setContentView(garden);
    }

    /**
     * Resuming also retries an update offer that waited for the activity to return to the
     * foreground.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        audio.resume();
        offerUpdate();
    }

    /**
     * Stops video loading, narration and audio, then drops the joystick and saves the attempt
     * unless a cloud restore is about to recreate the activity.
     */
    @Override protected void onPause() {
        foreground = false;
        if (rewardedVideo != null) rewardedVideo.cancelLoading();
        narrator.stop();
        audio.pause();
        if (garden != null) {
            garden.release();
            if (!restoringCloud) garden.save(0, -1);
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (rewardedVideo != null) rewardedVideo.close();
        narrator.close();
        audio.close();
        super.onDestroy();
    }

    /**
     * Back opens the main menu instead of leaving the activity.
     */
    @Override public void onBackPressed() {
        if (garden != null) garden.showMenu();
    }

    /**
     * Passes activity results to the save authorization, which started that request.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (saveAuthorization != null) saveAuthorization.result(request, result, data);
    }

    /**
     * Starts one background version check per start, unless an earlier one is still running.
     */
    @Override protected void onStart() {
        super.onStart();
        if (!checkingVersion) {
            checkingVersion = true;
            if (releaseChannel == null) releaseChannel = ReleaseChannel.installed(this);
            new Thread(this::checkVersion, "release-version").start();
        }
    }

    /**
     * Runs on the background thread. Any failure leaves the result null and logs a line, and the
     * result is handed back to the UI thread, which also clears checkingVersion.
     */
    private void checkVersion() {
        String published = null;
        try {
            int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            published = releaseChannel.newerVersion(current);
        } catch (IOException | JSONException | PackageManager.NameNotFoundException ignored) {
            Log.i("FogThread", "Version check unavailable");
        }
        String version = published;
        runOnUiThread(() -> {
            checkingVersion = false;
            // A version already offered in this instance is not queued again.
            if (version != null && !version.equals(offeredUpdate)) pendingUpdate = version;
            offerUpdate();
        });
    }

    /**
     * Shows the update prompt only when a version is pending, the activity is in the foreground
     * and alive, the main menu holds focus, and no update dialog is open. The pending version is
     * cleared before showing so it is offered once; the button opens the release destination, or
     * shows it in a toast if no app can open it.
     */
    private void offerUpdate() {
        if (pendingUpdate == null || !foreground || isFinishing() || isDestroyed()
                || garden == null || !garden.menuHasFocus()
                || updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        String version = pendingUpdate;
        pendingUpdate = null;
        offeredUpdate = version;
        updateDialog = new AlertDialog.Builder(this)
                .setTitle("Доступно обновление")
                .setMessage(releaseChannel.source + " доступна версия " + version + ".")
                .setNegativeButton("Позже", null)
                .setPositiveButton(releaseChannel.button, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(releaseChannel.destination));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(this, "Откройте " + releaseChannel.destination,
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
}
