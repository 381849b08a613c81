/*
 * Draws a fog layer over the maze that is cleared where the player has been and around where the
 * player is now. prepare paints a fixed cloud bitmap and creates an empty explored bitmap, and
 * remember stamps soft circles into explored through memory. draw rebuilds both when the maze or
 * the sizes change and replays the visited cells. It then stamps the eye position if it moved, and
 * composes clouds minus explored minus an opening around the eye.
 */
package ru.dalvora.fogthread;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.BitSet;
import java.util.Random;

final class MazeFog {
    /**
     * Sight radius in tiles for both gradients; the drawn radius is tile * SIGHT_RADIUS * sight,
     * so tile 48 and sight 1 give 58.8 px.
     */
    private static final float SIGHT_RADIUS = 1.225f;

    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * DST_OUT makes whatever this paint draws remove alpha from the layer beneath instead of
     * adding colour.
     */
    private final Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final Matrix position = new Matrix();
    /**
     * layout, tileScale and depthScale record what the bitmaps were built for; draw compares them
     * to decide when to call prepare.
     */
    private Maze layout;
    private float tileScale;
    private float depthScale;
    private Bitmap clouds;
    private Bitmap explored;
    private Canvas memory;
    private RadialGradient opening;
    private RadialGradient trail;
    /**
     * Where and at what radius explored was last stamped, used to skip stamps for tiny moves.
     */
    private float lastX;
    private float lastY;
    private float lastRadius;

    MazeFog() {
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    void draw(
        Canvas canvas,
        Maze maze,
        float x,
        float y,
        float tile,
        float depth,
        float eyeX,
        float eyeY,
        BitSet visited,
        BitSet brightened,
        boolean flash,
        float sight
    ) {
        // prepare creates a blank explored bitmap, so every visited cell has to be stamped into it
        // again.
        if (maze != layout || tile != tileScale || depth != depthScale) {
            prepare(maze, tile, depth);
            // Cells are numbered row by row. For size 5, cell 7 gives col 7 % 5 + 1 = 3 and row 7
            // / 5 + .5 = 1.5. Indices past floor.length are skipped.
            for (int cell = visited.nextSetBit(0); cell >= 0 && cell < maze.floor.length; cell = visited.nextSetBit(cell + 1)) {
                float col = cell % maze.size + 1f;
                float row = cell / maze.size + .5f;
                remember(
                    col * tile,
                    tile * .5f + row * depth,
                    tile,
                    sight * (brightened.get(cell) ? 1.65f : 1f)
                );
            }
            // Moving the last point to -100 makes the distance test below measure from there
            // instead of from a point on the old bitmap.
            lastX = lastY = -100f;
        }
        float cx = (eyeX + .5f) * tile;
        float cy = tile * .5f + eyeY * depth;
        float radius = sight * (flash ? 1.65f : 1f);
        // Stamps only on a radius change or a move over 0.09 tile; with tile 48 that is 4.32 px.
        if (radius != lastRadius || Math.hypot(cx - lastX, cy - lastY) > tile * .09f) {
            remember(cx, cy, tile, radius);
            lastRadius = radius;
            lastX = cx;
            lastY = cy;
        }
        canvas.save();
        // The bitmaps carry a half-tile margin, so their corner sits half a tile up and left of
        // (x, y).
        canvas.translate(x - tile * .5f, y - tile * .5f);
        bounds.set(0f, 0f, clouds.getWidth(), clouds.getHeight());
        // The layer confines the DST_OUT erases to the fog; without it they would cut through what
        // is already on the canvas.
        int stack = canvas.saveLayer(bounds, null);
        brush.setColor(0xffffffff);
        canvas.drawBitmap(clouds, 0f, 0f, brush);
        // At alpha 113, explored areas are only partly cleared, so they stay dimmer than the
        // opening, which erases at full alpha.
        erase.setAlpha(113);
        canvas.drawBitmap(explored, 0f, 0f, erase);
        // The gradients are built around the origin with radius tile * SIGHT_RADIUS. Scaling by
        // radius and then translating moves them onto the circle drawn with them.
        position.setScale(radius, radius);
        position.postTranslate(cx, cy);
        opening.setLocalMatrix(position);
        erase.setAlpha(255);
        erase.setShader(opening);
        canvas.drawCircle(cx, cy, tile * SIGHT_RADIUS * radius, erase);
        erase.setShader(null);
        canvas.restoreToCount(stack);
        canvas.restore();
    }

    /**
     * Uses the default source-over mode, so repeated stamps add up instead of replacing each
     * other.
     */
    private void remember(float x, float y, float tile, float radius) {
        position.setScale(radius, radius);
        position.postTranslate(x, y);
        trail.setLocalMatrix(position);
        brush.setColor(0xffffffff);
        brush.setShader(trail);
        memory.drawCircle(x, y, tile * SIGHT_RADIUS * radius, brush);
        brush.setShader(null);
    }

    /**
     * Replaces both bitmaps, so everything stamped before is lost and draw must replay it.
     */
    private void prepare(Maze maze, float tile, float depth) {
        layout = maze;
        tileScale = tile;
        depthScale = depth;
        // One extra tile on each axis. For example, size 10 and tile 48 give a width of 528 px.
        int width = (int) Math.ceil(maze.size * tile + tile);
        int height = (int) Math.ceil(maze.size * depth + tile);
        clouds = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        explored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        memory = new Canvas(explored);
        Canvas canvas = new Canvas(clouds);
        brush.setShader(
            new LinearGradient(
                0f,
                0f,
                width,
                height,
                0xff152f36,
                0xff1a373b,
                Shader.TileMode.CLAMP
            )
        );
        canvas.drawRoundRect(
            0f,
            tile * .11f,
            width,
            height - tile * .08f,
            tile * .43f,
            tile * .43f,
            brush
        );
        // Seeding with maze.seed gives the same 22 clouds each time a maze is prepared.
        Random noise = new Random(maze.seed);
        for (int i = 0; i < 22; i++) {
            // Centres fall within 6% to 94% of the width and 8% to 92% of the height; radii run
            // from 1.1 to 3.1 tiles.
            float cloudX = (.06f + noise.nextFloat() * .88f) * width;
            float cloudY = height * (.08f + noise.nextFloat() * .84f);
            float radius = tile * (1.1f + noise.nextFloat() * 2f);
            canvas.save();
            canvas.scale(1f, .52f, cloudX, cloudY);
            brush.setShader(
                new RadialGradient(
                    cloudX,
                    cloudY,
                    radius,
                    0x275f9395,
                    0x005f9395,
                    Shader.TileMode.CLAMP
                )
            );
            canvas.drawCircle(cloudX, cloudY, radius, brush);
            canvas.restore();
        }
        brush.setShader(null);
        float sight = tile * SIGHT_RADIUS;
        // opening stays opaque to 58% of its radius and fades from 78% outward; trail is opaque to
        // 59% and then fades straight to zero.
        opening = new RadialGradient(
            0f,
            0f,
            sight,
            new int[] { 0xffffffff, 0xffffffff, 0xbeffffff, 0x00ffffff },
            new float[] { 0f, .58f, .78f, 1f },
            Shader.TileMode.CLAMP
        );
        trail = new RadialGradient(
            0f,
            0f,
            sight,
            new int[] { 0xffffffff, 0xffffffff, 0x00ffffff },
            new float[] { 0f, .59f, 1f },
            Shader.TileMode.CLAMP
        );
    }
}
