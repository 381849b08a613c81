/*
 * Draws spell glows around a point (x, y) scaled by radius. ready draws a small idle mark, and
 * cast draws one frame of a cast for progress in [0, 1). All shapes share one Paint, Path and
 * RectF, so each draw follows the helper that sets the paint up.
 */
package ru.dalvora.fogthread;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class SpellLights {
    static final long CAST_MS = 1_050;
    static final int HINT = 0xffd5fff9;
    private static final int EMBER = 0xffffa260;
    static final int TRAIL = 0xff87f5ed;
    private static final int GOLD = 0xffffd477;
    private static final int MINT = 0xff9af0ac;
    private static final int WARD = 0xff9fcbff;

    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final RectF bounds = new RectF();

    /**
     * Only WARD and SPARK get a mark; other spells draw nothing here.
     */
    void ready(Canvas canvas, Spell spell, float x, float y, float radius) {
        if (spell == Spell.WARD) {
            shield(canvas, x, y - radius * .46f, radius * .52f, .35f);
        } else if (spell == Spell.SPARK) {
            float cx = x + radius * .25f;
            float cy = y - radius * .53f;
            halo(canvas, cx, cy, radius * .32f, EMBER, .46f);
            line(GOLD, 192f, radius * .016f);
            canvas.drawLine(cx - radius * .043f, cy, cx + radius * .043f, cy, light);
            canvas.drawLine(cx, cy - radius * .043f, cx, cy + radius * .043f, light);
        }
    }

    void cast(Canvas canvas, Spell spell, float x, float y, float radius, float progress) {
        if (progress < 0f || progress >= 1f) {
            return;
        }
        // pop reaches 1 near progress .076, and alpha = pop * (1 - progress²), so progress 0 gives
        // .32, .5 gives .75 and .9 gives .19.
        float pop = Math.min(1f, .32f + progress * 9f);
        float alpha = pop * (1f - progress * progress);
        float cy = y - radius * .46f;
        if (spell == Spell.HEAL) {
            halo(canvas, x, cy, radius * .57f, MINT, .56f * alpha);
            crosses(canvas, x, cy, radius, progress, alpha);
        } else if (spell == Spell.WARD) {
            halo(canvas, x, cy, radius * .77f, WARD, .48f * alpha);
            shield(canvas, x, cy, radius * (.5f + .16f * progress), alpha);
        } else if (spell == Spell.SIGHT) {
            halo(canvas, x, cy, radius * .71f, TRAIL, .43f * alpha);
            brackets(canvas, x, cy, radius * (.53f + .17f * progress), alpha);
        } else {
            // This branch covers FLASH, TRACE and SPARK; FLASH falls through to GOLD.
            int color = spell == Spell.TRACE ? TRAIL : spell == Spell.SPARK ? EMBER : GOLD;
            halo(canvas, x, cy, radius * (.54f + .34f * progress), color, .48f * alpha);
            if (spell == Spell.SPARK) {
                embers(canvas, x, cy, radius, progress, alpha);
            } else {
                // The ring grows from .28 to 1.26 radius wide, is flattened to .56 of that in
                // height, and centres on y instead of cy.
                float span = radius * (.28f + .98f * progress);
                line(color, 200f * alpha, radius * .022f);
                bounds.set(x - span, y - span * .56f, x + span, y + span * .56f);
                if (spell == Spell.TRACE) {
                    // TRACE draws two 106-degree arcs on opposite sides instead of a closed oval.
                    canvas.drawArc(bounds, 198f, 106f, false, light);
                    canvas.drawArc(bounds, 18f, 106f, false, light);
                } else {
                    canvas.drawOval(bounds, light);
                }
            }
        }
    }

    private void halo(Canvas canvas, float x, float y, float radius, int color, float alpha) {
        light.setStyle(Paint.Style.FILL);
        // Opaque white leaves colour and alpha to the gradient, which fades from the colour at the
        // given alpha to fully transparent.
        light.setColor(0xffffffff);
        light.setShader(
            new RadialGradient(
                x,
                y,
                radius,
                alpha(color, 255f * alpha),
                color & 0x00ffffff,
                Shader.TileMode.CLAMP
            )
        );
        canvas.drawCircle(x, y, radius, light);
        light.setShader(null);
    }

    /**
     * Four quadratic curves run from the top point at y - radius to the bottom at y + radius and
     * back. The path is drawn first as a wide faint stroke, then as a thin brighter one.
     */
    private void shield(Canvas canvas, float x, float y, float radius, float alpha) {
        shape.rewind();
        shape.moveTo(x, y - radius);
        shape.quadTo(x + radius * .36f, y - radius * .76f, x + radius * .72f, y - radius * .64f);
        shape.quadTo(x + radius * .7f, y + radius * .6f, x, y + radius);
        shape.quadTo(x - radius * .7f, y + radius * .6f, x - radius * .72f, y - radius * .64f);
        shape.quadTo(x - radius * .36f, y - radius * .76f, x, y - radius);
        shape.close();
        line(WARD, 78f * alpha, radius * .14f);
        canvas.drawPath(shape, light);
        line(WARD, 243f * alpha, radius * .035f);
        canvas.drawPath(shape, light);
    }

    private void brackets(Canvas canvas, float x, float y, float radius, float alpha) {
        line(HINT, 220f * alpha, radius * .045f);
        // Corners sit at ±.84 radius across and ±.68 down, each with two short strokes pointing
        // back toward the centre.
        for (int horizontal = -1; horizontal <= 1; horizontal += 2) {
            for (int vertical = -1; vertical <= 1; vertical += 2) {
                float cornerX = x + horizontal * radius * .84f;
                float cornerY = y + vertical * radius * .68f;
                canvas.drawLine(cornerX, cornerY, cornerX - horizontal * radius * .28f, cornerY, light);
                canvas.drawLine(cornerX, cornerY, cornerX, cornerY - vertical * radius * .26f, light);
            }
        }
    }

    private void crosses(Canvas canvas, float x, float y, float radius, float progress, float alpha) {
        for (int i = 0; i < 5; i++) {
            // Five plus signs from x - .44 radius to x + .44 radius rise .83 radius over the cast;
            // even indices are larger.
            float cx = x + (i - 2) * radius * .22f;
            float cy = y + radius * (.32f - (i % 3) * .17f - .83f * progress);
            float size = radius * (i % 2 == 0 ? .064f : .045f);
            line(MINT, 240f * alpha, radius * .026f);
            canvas.drawLine(cx - size, cy, cx + size, cy, light);
            canvas.drawLine(cx, cy - size, cx, cy + size, light);
        }
    }

    private void embers(Canvas canvas, float x, float y, float radius, float progress, float alpha) {
        line(EMBER, 218f * alpha, radius * .025f);
        for (int i = 0; i < 11; i++) {
            double angle = i * 2.39;
            // Eleven strokes at angles stepping by 2.39 radians move out from .14 radius, at one
            // of three speeds picked by i % 3.
            float inner = radius * (.14f + (.38f + (i % 3) * .15f) * progress);
            float outer = inner + radius * .07f;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(x + cos * inner, y + sin * inner, x + cos * outer, y + sin * outer, light);
        }
    }

    /**
     * Sets a round-capped stroke; call it before any stroke, since halo leaves the paint as a
     * fill.
     */
    private void line(int color, float alpha, float width) {
        light.setStyle(Paint.Style.STROKE);
        light.setStrokeCap(Paint.Cap.ROUND);
        light.setStrokeJoin(Paint.Join.ROUND);
        light.setStrokeWidth(width);
        light.setColor(alpha(color, alpha));
    }

    private static int alpha(int color, float alpha) {
        // Replaces the top byte: alpha(0xff9af0ac, 128f) gives 0x809af0ac.
        return (color & 0x00ffffff) | ((int) alpha << 24);
    }
}
