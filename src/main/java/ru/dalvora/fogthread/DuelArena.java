/*
 * Runs and draws one match-three duel between the heroine and a guardian as a custom view. Each
 * accepted swap goes through Duel.play, and the board waves, hits and stat changes it produces are
 * then animated against timestamps that play records. onDraw drives the clock by calling advance,
 * which fires delayed sounds, ends finished animations and, once effects settle and the window has
 * focus, announces the guardian's move and plays it 500 ms later. While the rules dialog is open
 * the clock freezes, and every pending timestamp shifts by the pause when it closes. The duel ends
 * through a single Result callback, and save runs after each accepted move or spell cast.
 */
package ru.dalvora.fogthread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Layout is recomputed in every onDraw from the view size, so the hit rectangles and cell are only
 * meaningful after the first draw; before that cellAt returns -1 because cell is still 0.
 */
final class DuelArena extends View {

    /**
     * WON and LOST come from the outcome panel's button, RETREATED from the confirmed retreat
     * dialog, PAUSED from pause().
     */
    enum Outcome { WON, LOST, RETREATED, PAUSED }

    /**
     * Receives the outcome at most once, because finish guards it with the finished flag.
     */
    interface Result { void finish(Outcome outcome); }

    private static final int GOLD = 0xFFFFCA75, CREAM = 0xFFFFE8B8;
    private static final int MIST = 0xFFBFDBD3;
    /**
     * Tile kinds index TILE_EDGE, TILE_SHADE, TILE_LABEL and COMBO_LABEL in parallel, so every
     * tile value on the board must lie in 0..3.
     */
    private static final int[] TILE_EDGE = {0xFFF0A275, 0xFF94D7EF, 0xFFF1CC7D, 0xFFA5D6A1};
    private static final int[] TILE_SHADE = {0xFF723A33, 0xFF254C59, 0xFF675022, 0xFF365346};
    private static final String[] TILE_LABEL = {"Удар", "Щит", "Мана", "Лечение"};
    private static final String[] COMBO_LABEL = {"Клинки", "Щиты", "Фонари", "Листья"};

    /**
     * One wave lasts WAVE_MS, split into a CLEAR_MS flash of matched tiles followed by a FALL_MS
     * drop (115 + 175 = 290).
     */
    private static final long WAVE_MS = 290L;
    private static final long FALL_MS = 175L;
    private static final long CLEAR_MS = 115L;
    private static final long SWAP_MS = 160L;
    /**
     * Length of one hit animation; the guardian only acts once this much time has passed after the
     * last hit lands.
     */
    private static final long IMPACT_MS = 580L;
    /**
     * Delay between the first and second hit of a double attack, for sounds, visuals and the shown
     * stats.
     */
    private static final long DOUBLE_GAP_MS = 265L;

    private final GardenArt backdrop;
    private final ExplorerArt sprites;
    private final GameAudio audio;
    private final Runnable save;
    private final Runnable learnMove;
    private final Result result;
    private final Duel duel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared rectangles set during drawing and reused by onTouchEvent for hit testing; slab is
     * scratch space reused by several drawing helpers.
     */
    private final RectF grid = new RectF(), proceed = new RectF(), retreat = new RectF();
    private final RectF magic = new RectF(), pauseButton = new RectF(), rulesButton = new RectF();
    private final RectF slab = new RectF();
    private final Path symbol = new Path();
    private final SpellLights spellLights = new SpellLights();
    /**
     * Non-null while the rules dialog is showing; onDraw and animating then read the frozen
     * rulesAt instead of the clock.
     */
    private Dialog rules;

    /**
     * Pixel size of one board cell; it stays 0 until the first draw.
     */
    private float cell;
    /**
     * selected is the cell picked by a first tap, and pressed is the cell under ACTION_DOWN; -1
     * means none.
     */
    private int selected = -1, pressed = -1;
    private float downX, downY;
    private boolean dragged;
    /**
     * Cells of a refused swap, animated as a slide there and back for 2 * SWAP_MS before advance
     * clears them.
     */
    private int rejectedFrom = -1, rejectedTo = -1;
    /**
     * started marks the last play call, enemyAt the moment the announced guardian move executes,
     * and effectUntil the end of the feedback text. impactAt starts at -IMPACT_MS so that the
     * impact age at startup is already at least 1 and no hit is drawn.
     */
    private long started, enemyAt, effectUntil, impactAt = -IMPACT_MS;
    /**
     * Set once the result has been delivered; advance and touch handling then do nothing.
     */
    private boolean finished;
    /**
     * True when the last accepted move was the guardian's; it decides who lunges and where shell
     * gain applies.
     */
    private boolean foeActing;
    /**
     * Health changes of each side caused by the last accepted move.
     */
    private int heroDelta, enemyDelta;
    private Duel.Attack enemyAttack;
    /**
     * Hits the heroine took in the last move; secondHit is non-null only for a double attack.
     */
    private Duel.Hit firstHit, secondHit;
    /**
     * True when the last move consumed the spark; the spark glow then stays until impactAt and a
     * burst plays on the guardian.
     */
    private boolean sparkSpent;
    private boolean enemyBlocked;
    /**
     * Makes the win or loss sound play only on the first outcome draw.
     */
    private boolean outcomeHeard;
    /**
     * Shield the armored guardian gained on its own move, drawn as arcs around it.
     */
    private int shellGain;
    private String feedback = "", comboFeedback = "";
    /**
     * Sounds held back until impactAt and impactAt + DOUBLE_GAP_MS, so audio matches the hit
     * visuals.
     */
    private GameAudio.Sound pendingSound, secondSound;
    /**
     * Tutorial move shown until the player makes any accepted move; it is only set when a
     * learnMove callback exists.
     */
    private MatchBoard.Move firstMove;
    /**
     * Guardian move chosen but not yet played; it is highlighted and its windup drawn until
     * enemyAt.
     */
    private MatchBoard.Move announced;
    /**
     * Turn whose swap and waves are still animating; while it is non-null, input and the
     * guardian's move wait.
     */
    private MatchBoard.Turn active;
    /**
     * Copy of the tiles taken before the move, shown during the swap phase because duel.board
     * already holds the result.
     */
    private int[] beforeSwap;
    /**
     * After a double attack, input stays blocked until 155 ms past the second hit; otherwise this
     * is 0.
     */
    private long nextInputAt;
    private long spellCastAt;
    private Spell castEffect;
    private long rulesAt;
    /**
     * Taken from the duel, so a restored checkpoint's luck wins over the constructor argument.
     */
    final int luck;

    /**
     * A null or unusable checkpoint from Duel.restore falls back to a fresh Duel built from the
     * given gear and seed. The tutorial move is computed only when the heroine moves first and the
     * duel is still running.
     */
    DuelArena(Context context, GardenArt backdrop, ExplorerArt sprites, Vitals vitals, Guardian guardian,
              Gear weapon, int armor, int defenseRank, Spell spell, int luck, long seed, String checkpoint,
              GameAudio audio, Runnable learnMove, Runnable persist, Result result) {
        super(context);
        this.backdrop = backdrop;
        this.sprites = sprites;
        this.audio = audio;
        this.save = persist;
        this.learnMove = learnMove;
        this.result = result;
        // Without a restorable checkpoint a new duel starts from the seed.
        Duel restored = Duel.restore(checkpoint, vitals, guardian, seed);
        duel = restored == null
                ? new Duel(vitals, guardian, weapon, armor, defenseRank, spell, luck, seed)
                : restored;
        // firstMove requires learnMove, because play runs learnMove once the first tutorial move
        // is accepted.
        if (learnMove != null && !duel.enemyTurn && !duel.done()) {
            firstMove = duel.chooseMove(false);
        }
        this.luck = duel.luck;
    }

    /**
     * Serialized duel state, which Duel.restore can later turn back into the same duel.
     */
    String checkpoint() {
        return duel.checkpoint();
    }

    /**
     * advance only starts the guardian's turn while the window has focus, and the redraw loop may
     * have stopped meanwhile, so regaining focus restarts it.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the rules dialog open the frozen time rulesAt is used and the game state is not
        // advanced.
        long now = rules == null ? SystemClock.uptimeMillis() : rulesAt;
        if (rules == null) advance(now);
        float w = getWidth(), h = getHeight();
        // Everything is laid out on a 1040 x 560 design canvas scaled uniformly to fit; a 2080 x
        // 1200 view gives min(2, 2.14) = 2.
        float scale = Math.min(w / 1040f, h / 560f);
        // A view with zero width or height draws nothing.
        if (scale <= 0f) return;
        float side = 390f * scale;
        grid.set((w - side) / 2f, 82f * scale, (w + side) / 2f, 82f * scale + side);
        cell = side / MatchBoard.SIZE;
        // Each fighter sits at 51 % of the margin beside the board, with the guardian mirrored on
        // the right.
        float unitX = (w * .5f - side * .5f) * .51f;
        float unitY = 363f * scale;
        float guardianX = w - unitX;

        backdrop.backdrop(canvas, w, h);
        paint.setColor(0xA0112024);
        canvas.drawRect(0, 0, w, h, paint);
        title(canvas, "ДУЭЛЬ ЗА СУНДУК", w / 2f, 31f * scale, 15f * scale, GOLD, true);
        title(canvas, duel.guardian.title, w / 2f, 62f * scale, 27f * scale, CREAM, true);
        pauseButton.set(24f * scale, 22f * scale, 139f * scale, 66f * scale);
        button(canvas, pauseButton, "В меню", scale, true);
        rulesButton.set(w - 139f * scale, 22f * scale, w - 24f * scale, 66f * scale);
        button(canvas, rulesButton, "Правила", scale, true);

        drawWindup(canvas, guardianX, unitY, scale, now);
        drawFighter(canvas, unitX, unitY, scale, true, now);
        drawFighter(canvas, guardianX, unitY, scale, false, now);
        drawGuardianImpact(canvas, unitX, guardianX, unitY, scale, now);
        drawMagic(canvas, unitX, guardianX, unitY, scale, now);
        float statsY = 397f * scale;
        drawStats(canvas, unitX, statsY, scale, true, now);
        drawStats(canvas, guardianX, statsY, scale, false, now);
        // Warns of a heavy or double guardian attack once effects have ended, or right away while
        // a guardian move is announced.
        if (!duel.done() && (now >= effectUntil || announced != null)
                && (duel.nextHeavyAttack() || duel.nextDoubleAttack()))
            title(canvas, duel.nextHeavyAttack()
                            ? "Следующий удар тяжёлый" : "Следующий удар двойной",
                    guardianX, 112f * scale, 16f * scale, GOLD, true);

        // Legend entries share the board width evenly, each centered in its own slot.
        for (int i = 0; i < TILE_LABEL.length; i++)
            drawLegend(canvas, i, grid.left + (i + .5f) * grid.width() / TILE_LABEL.length,
                    499f * scale, scale);

        // The spell button is enabled only when no turn is animating and the duel allows a cast.
        // With no spell it is emptied so taps never hit it.
        if (duel.spell != null && !duel.done()) {
            magic.set(unitX - 77f * scale, 463f * scale, unitX + 77f * scale, 508f * scale);
            button(canvas, magic, duel.spell.title + " · " + duel.spell.mana, scale,
                    active == null && duel.canCast());
        } else magic.setEmpty();
        retreat.set(guardianX - 70f * scale, 463f * scale, guardianX + 70f * scale, 508f * scale);
        if (!duel.done()) button(canvas, retreat, "Отступить", scale, active == null);

        drawBoard(canvas, scale, now);
        // The outcome panel waits until animations end; until then the status lines are drawn.
        if (duel.done() && !animating()) drawOutcome(canvas, scale);
        else {
            String turn = duel.enemyTurn ? "Ход стража" : "Твой ход";
            // During the tutorial the instruction replaces the turn label.
            if (firstMove != null) turn = "Поменяй местами подсвеченные фишки";
            String text = effectUntil > now ? feedback : turn;
            // The combo line appears after the swap phase, and the main line moves 10 units lower
            // to make room for it.
            if (now >= started + SWAP_MS && now < effectUntil && !comboFeedback.isEmpty())
                title(canvas, comboFeedback, w / 2f, 519f * scale, 15f * scale, GOLD, true);
            title(canvas, text, w / 2f,
                    (now >= started + SWAP_MS && now < effectUntil && !comboFeedback.isEmpty() ? 544f : 534f) * scale,
                    17f * scale, CREAM, true);
        }
        // Redraws keep being scheduled only while something moves; a plain invalidate restarts the
        // loop after input or dismissing the rules.
        if (rules == null && (active != null || announced != null || now < effectUntil
                || castEffect != null)) postInvalidateOnAnimation();
    }

    /**
     * Freezes the clock at now. On dismissal every timestamp shifts forward by the time spent in
     * the dialog, so animations resume where they stopped. For example, an effectUntil 400 ms
     * ahead when the dialog opened is still 400 ms ahead after closing it.
     */
    private void showRules(long now) {
        if (rules != null) return;
        rulesAt = now;
        rules = DuelRules.create(getContext(), duel.guardian);
        rules.setOnDismissListener(closed -> {
            long pause = SystemClock.uptimeMillis() - rulesAt;
            started += pause;
            enemyAt += pause;
            impactAt += pause;
            effectUntil += pause;
            spellCastAt += pause;
            nextInputAt += pause;
            rules = null;
            invalidate();
        });
        rules.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here also runs the dismiss listener, which clears rules.
        if (rules != null) rules.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the ward and spark glows around the heroine, the cast burst for CAST_MS after a tap on
     * the spell button, the ward burst when its absorbed hit lands, and the spark burst on the
     * guardian timed from impactAt.
     */
    private void drawMagic(Canvas canvas, float heroX, float guardianX, float y, float s, long now) {
        float r = 205f * s;
        if (wardVisible(now)) spellLights.ready(canvas, Spell.WARD, heroX, y, r);
        if (duel.spark || sparkSpent && now < impactAt)
            spellLights.ready(canvas, Spell.SPARK, heroX, y, r);
        if (castEffect != null) {
            float t = (now - spellCastAt) / (float) SpellLights.CAST_MS;
            if (t >= 1f) castEffect = null;
            else spellLights.cast(canvas, castEffect, heroX, y, r, t);
        }
        long wardHit = wardImpact();
        if (wardHit >= 0) spellLights.cast(canvas, Spell.WARD, heroX, y, r,
                (now - wardHit) / (float) SpellLights.CAST_MS);
        if (sparkSpent)
            spellLights.cast(canvas, Spell.SPARK, guardianX, y, r,
                    (now - impactAt) / (float) SpellLights.CAST_MS);
    }

    /**
     * Returns when the ward-absorbed hit lands: impactAt for the first hit, impactAt +
     * DOUBLE_GAP_MS for the second, or -1 when neither was warded.
     */
    private long wardImpact() {
        if (firstHit != null && firstHit.ward) return impactAt;
        if (secondHit != null && secondHit.ward)
            return impactAt + DOUBLE_GAP_MS;
        return -1;
    }

    /**
     * The ward stays drawn until its absorbing hit lands, even though duel.ward is already false
     * after play.
     */
    private boolean wardVisible(long now) {
        return duel.ward || wardImpact() > now;
    }

    private void advance(long now) {
        if (finished) return;
        // Impact sounds wait for the visual hit time set in play.
        if (pendingSound != null && now >= impactAt) {
            audio.play(pendingSound);
            pendingSound = null;
        }
        if (secondSound != null && now >= impactAt + DOUBLE_GAP_MS) {
            audio.play(secondSound);
            secondSound = null;
        }
        // A refused swap slides there and back in 2 * SWAP_MS; after that the cells are cleared so
        // input is allowed again.
        if (rejectedFrom >= 0 && now - started >= 2 * SWAP_MS) rejectedTo = rejectedFrom = -1;
        // The turn animation ends after the swap phase plus one WAVE_MS per wave; two waves end
        // 160 + 580 = 740 ms after started.
        if (active != null && now - started >= SWAP_MS + active.waves.size() * WAVE_MS) {
            // A board refresh is reported for 800 ms once the waves finish.
            if (active.refreshed) {
                feedback = "Поле обновлено · появились новые ходы";
                effectUntil = now + 800;
            }
            active = null;
        }
        // End of the last hit: impactAt, or impactAt + DOUBLE_GAP_MS for a double attack.
        long hitEnd = impactAt + (secondHit == null ? 0 : DOUBLE_GAP_MS);
        // The guardian moves in two steps, on the guardian's turn and only once the last hit
        // animation is over. The first step announces a move and schedules it 500 ms later for the
        // windup and highlight; a later call then plays it through the same path as the heroine's
        // swaps.
        if (hasWindowFocus() && active == null && !duel.done()
                && duel.enemyTurn && now >= hitEnd + IMPACT_MS) {
            if (announced == null) {
                announced = duel.chooseMove(true);
                enemyAt = now + 500;
            } else if (now >= enemyAt) {
                MatchBoard.Move move = announced;
                announced = null;
                play(move.from, move.to, now);
            } else return;
        }
    }

    /**
     * impactAge runs 0..1 over IMPACT_MS, or over 420 ms per hit of a double attack. pulse =
     * sin(age * pi) peaks mid-impact; at 290 ms into a single heavy hit, age is .5 and the lunge
     * is the full 58 units.
     */
    private void drawFighter(Canvas canvas, float x, float y, float scale, boolean explorer, long now) {
        boolean secondImpact = secondHit != null && now >= impactAt + DOUBLE_GAP_MS;
        float impactAge = Math.max(0, Math.min(1,
                (now - (impactAt + (secondImpact ? DOUBLE_GAP_MS : 0))) / (float) (secondHit == null ? IMPACT_MS : 420)));
        float pulse = (float) Math.sin(impactAge * Math.PI);
        // The heroine lunges when her move damaged the guardian or broke its shield; the guardian
        // lunges when its move produced a hit. Each lunges toward the other.
        boolean activeAttack = explorer ? !foeActing && (enemyDelta < 0 || enemyBlocked) : firstHit != null;
        boolean heavyAttack = !explorer && enemyAttack == Duel.Attack.HEAVY;
        float lunge = activeAttack ? (explorer ? 1 : -1) * (heavyAttack ? 58 : 36) * scale * pulse : 0;

        paint.setShader(new RadialGradient(x, y - 24f * scale, 128f * scale,
                explorer ? 0x705DBCA3 : 0x70BE7651, 0x005DBCA3, Shader.TileMode.CLAMP));
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y - 32f * scale, 126f * scale, paint);
        paint.setShader(null);
        paint.setColor(0xA0051418);
        canvas.drawOval(x - 77f * scale, y - 14f * scale, x + 77f * scale, y + 15f * scale, paint);
        Duel.Hit displayedHit = secondImpact ? secondHit : firstHit;
        // The heroine shows the damage of the hit currently landing, or her heal delta. The
        // guardian shows its own change, except during the second impact.
        int showDelta = explorer && displayedHit != null ? -displayedHit.damage
                : explorer ? heroDelta : secondImpact ? 0 : enemyDelta;
        canvas.save();
        float rotation = activeAttack ? (explorer ? 1 : -1) * 10 * pulse
                : showDelta < 0 ? (explorer ? -1 : 1) * 6 * pulse : 0;
        canvas.rotate(rotation, x + lunge, y);
        if (explorer) sprites.fighter(canvas, x + lunge, y, 217f * scale);
        else sprites.guardian(canvas, duel.guardian, x + lunge, y, 236f * scale);
        canvas.restore();
        // The strike arc lasts for the first 76 % of the impact only.
        if (activeAttack && impactAge > 0 && impactAge < .76f)
            drawStrike(canvas, x + lunge, y, scale, explorer, impactAge, heavyAttack, secondImpact);
        if (showDelta != 0 && impactAge > 0 && impactAge < 1) {
            // Alpha fades with impact age and is ORed above the RGB: warm sparks for a loss, green
            // for a gain.
            paint.setColor((int) (180 * (1 - impactAge)) << 24 | (showDelta < 0 ? 0xFFC475 : 0x9FE5B0));
            for (int i = 0; i < 13; i++) {
                double angle = i * 2.39d;
                float range = (18f + impactAge * (38f + i % 3 * 11f)) * scale;
                canvas.drawCircle(x + (float) Math.cos(angle) * range,
                        y - 86f * scale + (float) Math.sin(angle) * range,
                        (4.7f - impactAge * 3f) * scale, paint);
            }
            int color = showDelta < 0 ? 0xFFCB98 : 0xB5F5C2;
            // The number rises 32 units and stays opaque for the first half, then fades: alpha =
            // min(1, (1 - age) * 2).
            title(canvas, (showDelta > 0 ? "+" : "") + showDelta, x, y - (178f + impactAge * 32f) * scale,
                    29f * scale, (int) (Math.min(1f, (1 - impactAge) * 2) * 255) << 24 | color, true);
        }
    }

    /**
     * The arc sweeps fully by age .76, fading in and out with sin(age / .76 * pi). A thick
     * coloured stroke is drawn first and a thin light core on top, and the paint returns to a
     * round-capped fill state.
     */
    private void drawStrike(Canvas canvas, float x, float y, float scale, boolean explorer,
                            float age, boolean heavy, boolean second) {
        float side = explorer ? 70 : -70;
        float lift = second ? 100 : 121;
        float arc = heavy ? 99f : 62f;
        slab.set(x + side * scale - arc * scale, y - lift * scale - arc * 1.22f * scale,
                x + side * scale + arc * scale, y - lift * scale + arc * 1.22f * scale);
        float fade = (float) Math.sin(age / .76f * Math.PI);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((heavy ? 16 : 9) * scale * fade);
        paint.setColor((int) (105 * fade) << 24 | (explorer ? 0xFFC15E : 0xFC8B62));
        float start = explorer ? -83 : second ? 204 : 102;
        float sweep = explorer ? 104 : second ? 96 : heavy ? -144 : -104;
        canvas.drawArc(slab, start, sweep * age / .76f, false, paint);
        paint.setStrokeWidth(2.6f * scale * fade);
        paint.setColor((int) (230 * fade) << 24 | 0xFFE6B5);
        canvas.drawArc(slab, start, sweep * age / .76f, false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a ring that fills during the 500 ms before an announced guardian move. It is skipped
     * for single attacks and when the move yields no power for tile kind 0, the kind labelled
     * Удар.
     */
    private void drawWindup(Canvas canvas, float x, float y, float scale, long now) {
        if (announced == null || announced.matches.power[0] == 0) return;
        Duel.Attack attack = duel.nextAttack();
        if (attack == Duel.Attack.SINGLE) return;
        // With 250 ms left until enemyAt, age is 1 - 250/500 = .5 and half the ring is drawn.
        float age = Math.max(0, Math.min(1, 1f - (enemyAt - now) / 500f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * scale);
        paint.setColor(attack == Duel.Attack.HEAVY ? 0xFFF1A365 : 0xFFE6C6A9);
        slab.set(x - 91f * scale, y - 31f * scale, x + 91f * scale, y + 31f * scale);
        canvas.drawArc(slab, 180, 360 * age, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * During IMPACT_MS a heavy attack draws a flattened shock ring at the heroine's feet, growing
     * from 27 to 159 units, with eight dots on it. Shell gain draws three pairs of arcs around the
     * guardian.
     */
    private void drawGuardianImpact(Canvas canvas, float x, float guardianX, float y,
                                    float scale, long now) {
        float age = (now - impactAt) / (float) IMPACT_MS;
        if (age < 0 || age >= 1) return;
        if (enemyAttack == Duel.Attack.HEAVY) {
            float grow = 27f + age * 132f;
            float ry = y - 16f * scale;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((5f - age * 3f) * scale);
            paint.setColor((int) (210 * (1 - age)) << 24 | 0xE8A066);
            canvas.drawOval(x - grow * scale, ry - grow * .29f * scale,
                    x + grow * scale, ry + grow * .29f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 8; i++) {
                double angle = i * .785d;
                canvas.drawCircle(x + (float) Math.cos(angle) * grow * scale,
                        ry + (float) Math.sin(angle) * grow * .29f * scale,
                        (2f + (1 - age) * 3f) * scale, paint);
            }
        }
        if (shellGain > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f * scale);
            paint.setColor((int) (205 * (1 - age)) << 24 | 0xF5C57A);
            for (int i = 0; i < 3; i++) {
                float rx = (55f + i * 20f + age * 38f) * scale;
                float ry = y - (73f + i * 25f) * scale;
                slab.set(guardianX - rx, ry - rx * .44f, guardianX + rx, ry + rx * .44f);
                canvas.drawArc(slab, 195 + i * 14, 115 + age * 54, false, paint);
                canvas.drawArc(slab, 15 + i * 14, 115 + age * 54, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * The heroine's health and shield are shown at their values before a hit until that hit lands.
     * For example, health 5 after a 2-damage hit reads 7 until impactAt.
     */
    private void drawStats(Canvas canvas, float centerX, float y, float scale, boolean explorer, long now) {
        int health = explorer ? duel.hero.health : duel.enemyHealth;
        int maxHealth = explorer ? duel.hero.maxHealth : duel.guardian.health;
        int shield = explorer ? duel.heroShield : duel.enemyShield;
        if (explorer && firstHit != null && now < impactAt) {
            health += firstHit.damage;
            shield += firstHit.blocked;
        }
        if (explorer && secondHit != null
                && now < impactAt + DOUBLE_GAP_MS) {
            health += secondHit.damage;
            shield += secondHit.blocked;
        }
        title(canvas, (explorer ? "Героиня" : "Страж") + "   " + health + "/" + maxHealth,
                centerX, y, 18f * scale, CREAM, true);
        // One bar segment per point of maximum health, filled for each point still held.
        float width = 142f * scale, segment = width / maxHealth;
        for (int i = 0; i < maxHealth; i++) {
            float left = centerX - width / 2f + i * segment;
            paint.setColor(i < health ? (explorer ? 0xFF80C8AE : 0xFFDC8970) : 0xFF263535);
            canvas.drawRoundRect(left, y + 11f * scale, left + segment - 4f * scale,
                    y + 22f * scale, 4f * scale, 4f * scale, paint);
        }
        // The guardian's detail line shows Заряжен while its charge is positive; the shield part
        // is added only when positive.
        String detail = explorer ? "Мана " + duel.hero.mana + "/" + Vitals.MAX_MANA
                : duel.enemyCharge > 0 ? "Заряжен" : "";
        if (shield > 0) detail += (detail.isEmpty() ? "" : "  ·  ") + "Щит " + shield;
        if (explorer && wardVisible(now)) detail += "  ·  Оберег";
        if (explorer && duel.spark) detail += "  ·  Искра";
        title(canvas, detail, centerX, y + 44f * scale, 14f * scale, MIST, false);
    }

    /**
     * Chooses what to draw by time since started. During the swap phase the pre-move tiles are
     * drawn with the two cells sliding. Each wave then shows its tiles with matches flashing for
     * CLEAR_MS, then the landed tiles falling from originRows for FALL_MS. The wave index is
     * clamped to the last wave.
     */
    private void drawBoard(Canvas canvas, float scale, long now) {
        slab.set(grid.left - 12 * scale, grid.top - 12 * scale, grid.right + 12 * scale, grid.bottom + 12 * scale);
        frame(canvas, slab, 15 * scale, 0xF00F2428, 0xFF8E8063, 2 * scale);
        int[] tiles = duel.board.tiles;
        int swapFrom = rejectedFrom, swapTo = rejectedTo;
        long matchMask = 0;
        MatchBoard.Wave wave = null;
        float waveAge = 1;
        if (active != null) {
            long age = now - started;
            if (age < SWAP_MS) {
                tiles = beforeSwap;
                swapFrom = active.move.from;
                swapTo = active.move.to;
                waveAge = Math.max(0, age / (float) SWAP_MS);
            } else {
                long waveNow = age - SWAP_MS;
                int index = (int) (waveNow / WAVE_MS);
                MatchBoard.Wave current = active.waves.get(Math.min(index, active.waves.size() - 1));
                waveNow %= WAVE_MS;
                if (waveNow < CLEAR_MS) {
                    tiles = current.tiles;
                    matchMask = current.matches.mask;
                    waveAge = waveNow / (float) CLEAR_MS;
                } else {
                    tiles = current.landed;
                    waveAge = (waveNow - CLEAR_MS) / (float) FALL_MS;
                    wave = current;
                }
            }
        } else if (swapFrom >= 0) {
            long age = now - started;
            // A refused swap uses a triangle 0→1→0 over 2 * SWAP_MS; at 80, 160 and 240 ms the
            // tiles are .5, 1 and .5 of the way across.
            waveAge = Math.max(0, 1 - Math.abs(1 - age / (float) SWAP_MS));
        }
        // Hint priority: the guardian's announced move, then on an idle player turn the tutorial
        // move, then with sight a suggested move from the duel.
        MatchBoard.Move hint = announced;
        if (hint == null && !duel.enemyTurn && !animating()) {
            hint = firstMove;
            if (hint == null && duel.sight) hint = duel.chooseMove(false);
        }
        canvas.save();
        canvas.clipRect(grid);
        for (int i = 0; i < MatchBoard.CELLS; i++) {
            // Swapping cells are skipped here and drawn on top by slide.
            if (i == swapFrom || i == swapTo) continue;
            // The match mask is a 64-bit set with one bit per cell index.
            boolean matched = (matchMask & (1L << i)) != 0;
            // Matched tiles vanish near the end of the clear phase.
            if (matched && waveAge > .88f) continue;
            float flash = matched ? .25f + .75f * waveAge : 0;
            boolean move = hint != null && (i == hint.from || i == hint.to);
            // A white border marks the selected cell and the guardian's announced cells; player
            // hints get the hint colour.
            boolean pointed = i == selected || (move && announced != null);
            float cx = grid.left + (i % MatchBoard.SIZE + .5f) * cell, cy = grid.top + (i / MatchBoard.SIZE + .5f) * cell;
            if (wave != null) {
                float from = grid.top + (wave.originRows[i] + .5f) * cell;
                // Falling uses waveAge squared, so at half the fall time a tile has covered a
                // quarter of its drop.
                cy = from + (cy - from) * waveAge * waveAge;
            }
            tile(canvas, tiles[i], cx, cy, flash, pointed, move && announced == null);
        }
        if (swapFrom >= 0) {
            slide(canvas, tiles, swapFrom, swapTo, waveAge);
            slide(canvas, tiles, swapTo, swapFrom, waveAge);
        }
        canvas.restore();
    }

    /**
     * Draws the tile from cell from moved linearly a fraction t toward cell to, always with the
     * white border.
     */
    private void slide(Canvas canvas, int[] tiles, int from, int to, float t) {
        float startX = grid.left + (from % MatchBoard.SIZE + .5f) * cell, startY = grid.top + (from / MatchBoard.SIZE + .5f) * cell;
        float endX = grid.left + (to % MatchBoard.SIZE + .5f) * cell, endY = grid.top + (to / MatchBoard.SIZE + .5f) * cell;
        tile(canvas, tiles[from], startX + (endX - startX) * t, startY + (endY - startY) * t, 0, true, false);
    }

    private void tile(Canvas canvas, int kind, float cx, float cy, float flash, boolean pointed, boolean move) {
        // A flashing tile shrinks by up to .06 of a cell; the symbol is scaled from a 60-unit
        // design cell.
        float size = cell * (.445f - .06f * flash), sprite = cell / 60f;
        slab.set(cx - size, cy - size, cx + size, cy + size);
        frame(canvas, slab, .17f * cell, flash > 0 ? 0xFFC0B690 : TILE_SHADE[kind],
                pointed ? 0xFFFFFFFF : move ? SpellLights.HINT : TILE_EDGE[kind],
                cell * (pointed || move ? .048f : .022f));
        paint.setColor(0x24FFFFFF);
        canvas.drawRoundRect(cx - size * .85f, cy - size * .87f, cx + size * .85f,
                cy - size * .48f, .09f * cell, .09f * cell, paint);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(sprite, sprite);
        drawSymbol(canvas, kind);
        canvas.restore();
    }

    /**
     * Draws the symbol for a tile kind in a roughly ±18-unit space around the origin. It uses the
     * current fill style and leaves colour and stroke width changed, which callers overwrite
     * before their next draw. Any kind other than 0–2 takes the default branch.
     */
    private void drawSymbol(Canvas canvas, int kind) {
        paint.setColor(TILE_EDGE[kind]);
        symbol.reset();
        switch (kind) {
            case 0:
                symbol.moveTo(14, -18); symbol.lineTo(13, -6); symbol.lineTo(-7, 13);
                symbol.lineTo(-13, 7); symbol.lineTo(6, -13); symbol.close();
                canvas.drawPath(symbol, paint);
                paint.setStrokeWidth(3.2f);
                canvas.drawLine(-16, 3, -3, 16, paint);
                canvas.drawCircle(-14, 14, 3, paint);
                break;
            case 1:
                symbol.moveTo(0, -17); symbol.lineTo(15, -11); symbol.lineTo(12, 6);
                symbol.quadTo(10, 12, 0, 18); symbol.quadTo(-10, 12, -12, 6);
                symbol.lineTo(-15, -11); symbol.close();
                canvas.drawPath(symbol, paint);
                paint.setColor(TILE_SHADE[kind]);
                canvas.drawOval(-4, -10, 4, 10, paint);
                break;
            case 2:
                paint.setStrokeWidth(2.4f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(0, -15, 3.8f, paint);
                paint.setStyle(Paint.Style.FILL);
                symbol.moveTo(-5, -12); symbol.lineTo(5, -12); symbol.lineTo(13, -6);
                symbol.lineTo(10, -2); symbol.lineTo(12, 10); symbol.lineTo(15, 13);
                symbol.lineTo(15, 16); symbol.lineTo(-15, 16); symbol.lineTo(-15, 13);
                symbol.lineTo(-12, 10); symbol.lineTo(-10, -2); symbol.lineTo(-13, -6);
                symbol.close();
                canvas.drawPath(symbol, paint);
                paint.setColor(TILE_SHADE[kind]);
                canvas.drawRoundRect(-7, -5, 7, 10, 2, 2, paint);
                paint.setColor(CREAM);
                symbol.reset(); symbol.moveTo(1, -4); symbol.cubicTo(1, 0, 5, 1, 5, 5);
                symbol.cubicTo(5, 11, -5, 11, -5, 5); symbol.cubicTo(-5, 2, -1, 2, 1, -4);
                symbol.close();
                canvas.drawPath(symbol, paint);
                break;
            default:
                symbol.moveTo(-12, 10); symbol.cubicTo(-18, -6, -2, -16, 15, -15);
                symbol.cubicTo(16, 3, 9, 14, -12, 10); symbol.close();
                canvas.drawPath(symbol, paint);
                paint.setColor(TILE_SHADE[kind]);
                paint.setStrokeWidth(2.4f);
                canvas.drawLine(-15, 15, 7, -7, paint);
        }
    }

    /**
     * Scales a 36-unit icon to 16 * scale pixels and centers icon and label together around
     * centerX.
     */
    private void drawLegend(Canvas canvas, int kind, float centerX, float y, float scale) {
        paint.setTextSize(14 * scale);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        float textWidth = paint.measureText(TILE_LABEL[kind]);
        float icon = 16 * scale;
        canvas.save();
        canvas.translate(centerX - (textWidth + 5 * scale) / 2, y - 5 * scale);
        canvas.scale(icon / 36, icon / 36);
        drawSymbol(canvas, kind);
        canvas.restore();
        title(canvas, TILE_LABEL[kind], centerX + (icon + 5 * scale) / 2, y, 14 * scale, TILE_EDGE[kind], true);
    }

    private void drawOutcome(Canvas canvas, float scale) {
        // The heroine won only if the guardian's health is exactly 0; any other finished state
        // counts as a loss.
        boolean winner = duel.enemyHealth == 0;
        if (!outcomeHeard) {
            outcomeHeard = true;
            audio.play(winner ? GameAudio.Sound.WIN : GameAudio.Sound.LOSS);
        }
        float centerX = getWidth() / 2f, centerY = grid.centerY();
        slab.set(centerX - 180 * scale, centerY - 69 * scale, centerX + 180 * scale, centerY + 69 * scale);
        frame(canvas, slab, 15 * scale, 0xF2192E30, 0xFFB9955E, 2 * scale);
        title(canvas, winner ? "Страж повержен" : "Страж победил", centerX, centerY - 18 * scale, 24 * scale, CREAM, true);
        proceed.set(centerX - 111 * scale, centerY + 3 * scale, centerX + 111 * scale, centerY + 53 * scale);
        button(canvas, proceed, winner ? "К сундуку" : "К выбору повтора", scale, true);
    }

    /**
     * Fills, then strokes the outline, leaving the paint in FILL style for the next caller.
     */
    private void frame(Canvas canvas, RectF rect, float radius, int fill, int line, float width) {
        paint.setColor(fill);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(line);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws text centered horizontally on x with y as the baseline.
     */
    private void title(Canvas canvas, String value, float x, float y, float size, int color, boolean serif) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(serif ? "serif" : "sans-serif", serif ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * enabled only changes the colours; taps on the rectangle are handled the same either way.
     */
    private void button(Canvas canvas, RectF rect, String value, float scale, boolean enabled) {
        frame(canvas, rect, 12 * scale, enabled ? 0xFF29494B : 0xFF213436,
                enabled ? 0xFFBF9D67 : 0xFF536869, 1.4f * scale);
        title(canvas, value, rect.centerX(), rect.centerY() + 5 * scale, 16 * scale,
                enabled ? CREAM : MIST, true);
    }

    /**
     * Snapshots both sides' stats and the tiles, lets the duel apply the swap, then derives the
     * animation state from the differences. A null turn means the swap was refused: the cells
     * slide back and a message shows for 550 ms.
     */
    private void play(int from, int to, long now) {
        boolean foeStarted = duel.enemyTurn;
        int heroHealth = duel.hero.health, enemyHealth = duel.enemyHealth, mana = duel.hero.mana;
        int oldHeroShield = duel.heroShield, oldEnemyShield = duel.enemyShield, oldEnemyCharge = duel.enemyCharge;
        boolean hadWard = duel.ward, hadSpark = duel.spark;
        beforeSwap = duel.board.tiles.clone();
        MatchBoard.Turn turn = duel.play(from, to);
        started = now; selected = -1;
        if (turn == null) {
            rejectedFrom = from; rejectedTo = to;
            feedback = "Здесь ряд не складывается"; comboFeedback = "";
            effectUntil = now + 550; invalidate(); return;
        }
        active = turn;
        // The tutorial ends on the heroine's first accepted move, never on the guardian's.
        if (firstMove != null && !foeStarted) {
            firstMove = null;
            learnMove.run();
        }
        foeActing = foeStarted;
        heroDelta = duel.hero.health - heroHealth;
        enemyDelta = duel.enemyHealth - enemyHealth;
        sparkSpent = hadSpark && !duel.spark;
        enemyAttack = duel.lastEnemyAttack;
        firstHit = duel.firstEnemyHit;
        secondHit = duel.secondEnemyHit;
        // The heroine blocked if her shield dropped or her ward was consumed during the move.
        boolean warded = oldHeroShield > duel.heroShield || hadWard && !duel.ward;
        enemyBlocked = oldEnemyShield > duel.enemyShield;
        // The same side is still to move after the move, so it takes another turn.
        boolean extraTurn = foeActing == duel.enemyTurn && !duel.done();
        // Shield change on the side that just moved; shell gain applies only to an armored
        // guardian on its own move.
        int shieldHit = foeActing ? duel.enemyShield - oldEnemyShield : duel.heroShield - oldHeroShield;
        shellGain = foeActing && duel.guardian.armored() ? Math.max(0, shieldHit) : 0;
        boolean healed = heroDelta > 0 || enemyDelta > 0;
        boolean charged = duel.enemyCharge > oldEnemyCharge;
        // The first matching case names the move, from heavy or double attacks down to a plain
        // combination.
        String what;
        if (enemyAttack == Duel.Attack.HEAVY) what = "тяжёлый удар";
        else if (secondHit != null) what = "двойной удар";
        else if (heroDelta < 0 || enemyDelta < 0) what = "удар";
        else if (warded || enemyBlocked) what = "удар в щит";
        else if (shellGain > 0) what = "панцирь +" + shellGain;
        else if (healed) what = "лечение";
        else if (shieldHit > 0) what = "щит +" + shieldHit;
        else if (duel.hero.mana > mana) what = "мана +" + (duel.hero.mana - mana);
        else if (charged) what = "заряд";
        else what = "комбинация";
        feedback = (foeActing ? "Страж" : "Героиня") + " · " + what
                + (duel.appliedWaves > 1 ? " · каскад ×" + duel.appliedWaves : "")
                + (extraTurn ? " · ещё ход" : "");
        comboFeedback = combination(turn, duel.appliedWaves);
        // The hit lands 57 ms after the swap phase. From now = 10000, a double attack gives
        // impactAt 10217, second hit 10482, nextInputAt 10637 and effectEnd 11062.
        impactAt = now + SWAP_MS + 57;
        long hitFinish = impactAt + (secondHit == null
                ? 0 : DOUBLE_GAP_MS);
        nextInputAt = secondHit == null ? 0 : hitFinish + 155;
        long effectEnd = hitFinish + IMPACT_MS;
        long wardHit = wardImpact();
        if (wardHit >= 0) effectEnd = Math.max(effectEnd,
                wardHit + SpellLights.CAST_MS);
        // Feedback lasts until the latest of the hits, the ward or spark burst, and the board
        // waves; three waves alone reach now + 160 + 870 = now + 1030.
        effectUntil = Math.max(sparkSpent
                        ? Math.max(effectEnd, impactAt + SpellLights.CAST_MS) : effectEnd,
                now + SWAP_MS + turn.waves.size() * WAVE_MS);
        // The sound follows the same idea of priority: a hit on the heroine, then damage or a
        // block on the guardian, then guard, heal, plain match and finally mana.
        pendingSound = firstHit != null
                ? hitSound(firstHit, enemyAttack == Duel.Attack.HEAVY)
                : enemyDelta < 0 ? GameAudio.Sound.HIT
                : enemyBlocked ? GameAudio.Sound.BLOCK
                : shellGain > 0 || shieldHit > 0 && !healed ? GameAudio.Sound.GUARD
                : healed ? GameAudio.Sound.HEAL
                : duel.hero.mana <= mana && !charged ? GameAudio.Sound.MATCH
                : GameAudio.Sound.MANA;
        secondSound = secondHit == null ? null
                : hitSound(secondHit, false);
        // Persists after every accepted move, including the guardian's.
        save.run();
        invalidate();
    }

    /**
     * A hit with zero damage was fully absorbed and sounds as a block.
     */
    private GameAudio.Sound hitSound(Duel.Hit hit, boolean heavy) {
        return hit.damage == 0 ? GameAudio.Sound.BLOCK
                : heavy ? GameAudio.Sound.HEAVY : GameAudio.Sound.HIT;
    }

    /**
     * Takes the longest line of each tile kind over the first filled waves and lists the kinds
     * that matched. For example, a Клинки ×3 wave followed by a wave with Клинки ×4 and Щиты ×3
     * gives "Клинки ×4 · Щиты ×3 · усиление", the suffix added for any line of 4 or more.
     */
    private static String combination(MatchBoard.Turn turn, int filled) {
        int[] high = new int[COMBO_LABEL.length];
        for (int i = 0; i < filled; i++) {
            int[] line = turn.waves.get(i).matches.longest;
            for (int kind = 0; kind < high.length; kind++)
                high[kind] = Math.max(high[kind], line[kind]);
        }
        StringBuilder text = new StringBuilder();
        int longest = 0;
        for (int i = 0; i < high.length; i++) {
            if (high[i] == 0) continue;
            if (text.length() > 0) text.append(" · ");
            text.append(COMBO_LABEL[i]).append(" ×").append(high[i]);
            longest = Math.max(longest, high[i]);
        }
        if (longest >= 4) text.append(" · усиление");
        return text.toString();
    }

    /**
     * True while a turn animates, a refused swap slides back, or the post-double-attack lockout
     * runs; it uses the frozen time while the rules are open.
     */
    private boolean animating() {
        return active != null || rejectedFrom >= 0
                || (rules == null ? SystemClock.uptimeMillis() : rulesAt) < nextInputAt;
    }

    /**
     * Maps a point to row * SIZE + column; with 50-pixel cells, a point 120 right of and 60 below
     * the grid corner gives row 1, column 2.
     */
    private int cellAt(float x, float y) {
        if (!grid.contains(x, y) || cell <= 0) return -1;
        return (int) ((y - grid.top) / cell) * MatchBoard.SIZE + (int) ((x - grid.left) / cell);
    }

    /**
     * ACTION_DOWN always records the start, so buttons and drags compare against it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finished) return true;
        long now = SystemClock.uptimeMillis();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y; dragged = false; pressed = cellAt(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag of at least 0.4 cell along the dominant axis tries one swap toward that
                // neighbour; dragged ensures one gesture swaps at most once, and
                // MatchBoard.adjacent decides if the target is a neighbour.
                if (!dragged && pressed >= 0 && !animating() && !duel.enemyTurn && !duel.done()) {
                    float dx = x - downX, dy = y - downY;
                    if (Math.max(Math.abs(dx), Math.abs(dy)) >= cell * .4f) {
                        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
                        int target = pressed + (horizontal ? dx > 0 ? 1 : -1 : dy > 0 ? MatchBoard.SIZE : -MatchBoard.SIZE);
                        dragged = true;
                        if (MatchBoard.adjacent(pressed, target)) play(pressed, target, now);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Buttons need both down and up inside them, so sliding off cancels. Pause and
                // rules work even during animations, while other taps wait for them to end.
                if (!dragged) {
                    if (pauseButton.contains(downX, downY) && pauseButton.contains(x, y)) pause();
                    else if (rulesButton.contains(downX, downY) && rulesButton.contains(x, y))
                        showRules(now);
                    else if (!animating())
                        tap(x, y, now);
                }
                pressed = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                return true;
            default:
                return true;
        }
    }

    /**
     * Once the duel is done only the outcome button responds. Before that, retreat asks for
     * confirmation, and on the heroine's turn a tap selects a cell; an adjacent second tap swaps,
     * the same cell deselects and another cell moves the selection. A tap off the grid on the
     * spell button casts when the duel accepts it.
     */
    private void tap(float x, float y, long now) {
        if (duel.done()) {
            if (proceed.contains(x, y))
                finish(duel.enemyHealth == 0 ? Outcome.WON : Outcome.LOST);
        } else if (retreat.contains(x, y)) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Отступить?")
                    .setMessage("Героиня вернётся в коридор. Страж восстановит силы.")
                    .setNegativeButton("Остаться", null)
                    .setPositiveButton("Отступить", (dialog, option) -> finish(Outcome.RETREATED))
                    .show();
        } else if (!duel.enemyTurn) {
            int tapped = cellAt(x, y);
            if (tapped >= 0) {
                if (MatchBoard.adjacent(selected, tapped)) play(selected, tapped, now);
                else selected = selected == tapped ? -1 : tapped;
            } else if (magic.contains(x, y) && duel.cast()) {
                castEffect = duel.spell;
                spellCastAt = now;
                audio.play(GameAudio.Sound.MAGIC);
                save.run();
            }
        }
        invalidate();
    }

    /**
     * Guards the callback so later taps, dialogs or pause calls cannot report a second outcome.
     */
    private void finish(Outcome outcome) {
        if (finished) return;
        finished = true;
        result.finish(outcome);
    }

    void pause() { finish(Outcome.PAUSED); }
}
