/*
 * Crops sprite sheets to their opaque pixels once in the constructor, then draws the explorer, its
 * lantern and shadow, the exit gate, guardians, loot objects and the tinted cache onto a Canvas.
 * Each sprite draw goes through sprite, which scales a crop to a target height with its bottom
 * edge on a given baseline. Every call shares one Paint and one RectF, so a colour filter or
 * shader left on the paint would carry into later draws; cache and glow reset theirs after
 * drawing.
 */
package ru.dalvora.fogthread;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/** Sprite crops and drawing for the explorer view. */
final class ExplorerArt {
    /**
     * Run frames advanced per tile of distance walked: with four frames, distance 1.2 gives (int)
     * 3.0 % 4 = frame 3.
     */
    private static final float STRIDE_FRAMES_PER_TILE = 2.5F;
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final Bitmap directions, idle, run, standing, gate, loot, guardians, cityGuardians;
    private final Rect idleCrop, standingCrop, gateCrop;
    /**
     * Four rows of four crops from the direction sheet, one row per sheet line; explorer picks the
     * row from the facing.
     */
    private final Rect[][] angles = new Rect[4][4];
    private final Rect[] strides = new Rect[4], objects = new Rect[4], guardianCrops = new Rect[3], cityCrops = new Rect[3];
    private final ColorFilter cacheTint = new LightingColorFilter(0x5CA8E5, 0x1623);
    /**
     * Offsets, as a fraction of crop height, that shift a profile sprite so its head rather than
     * its crop centre lands on the draw x.
     */
    private final float strideRootX, standingRootX;

    ExplorerArt(Bitmap idle, Bitmap run, Bitmap standing, Bitmap gate, Bitmap directions, Bitmap loot,
                Bitmap guardians, Bitmap cityGuardians) {
        this.loot = loot;
        this.guardians = guardians;
        this.cityGuardians = cityGuardians;
        // Guardian sheets are three equal-width columns, and each column's opaque bounds become
        // one crop; integer division drops leftover pixels at the right edge.
        int guardian = guardians.getWidth() / 3;
        for (int i = 0; i < guardianCrops.length; i++) {
            guardianCrops[i] = opaqueBounds(guardians, guardian * i, 0, guardian * (i + 1), guardians.getHeight());
        }
        int cityGuardian = cityGuardians.getWidth() / 3;
        for (int i = 0; i < cityCrops.length; i++) {
            cityCrops[i] = opaqueBounds(cityGuardians, cityGuardian * i, 0, cityGuardian * (i + 1), cityGuardians.getHeight());
        }
        // Loot sheet is a 2x2 grid: index i uses column i % 2 and row i / 2, so 0 is top-left, 1
        // top-right, 2 bottom-left and 3 bottom-right.
        int w = loot.getWidth() / 2, h = loot.getHeight() / 2;
        for (int i = 0; i < objects.length; i++) {
            int x = i % 2 * w, y = i / 2 * h;
            objects[i] = opaqueBounds(loot, x, y, x + w, y + h);
        }
        this.directions = directions;
        // Direction sheet is a 4x4 grid; line L fills angles[L] from cells 4L to 4L+3, all sharing
        // one box.
        for (int line = 0; line < 4; line++) alignFrames(directions, angles[line], 4, 4, line * 4);
        this.idle = idle;
        this.run = run;
        this.standing = standing;
        this.gate = gate;
        idleCrop = opaqueBounds(idle, 0, 0, idle.getWidth(), idle.getHeight());
        standingCrop = opaqueBounds(standing, 0, 0, standing.getWidth(), standing.getHeight());
        // Head offset for the standing pose: a crop 100 pixels tall centred at x 50 with its head
        // at x 44 gives (50 - 44) / 100 = 0.06.
        standingRootX = (standingCrop.exactCenterX() - headCenter(standing, standingCrop)) / standingCrop.height();
        gateCrop = opaqueBounds(gate, 0, 0, gate.getWidth(), gate.getHeight());
        strideRootX = alignProfile(run, strides);
    }

    /** Pulsing lantern glow beside the explorer. */
    void lantern(Canvas canvas, float x, float y, float s, int facing, long now) {
        // Facings 2 to 5 put the lantern left of x, the others right; it sits 27% of s to the side
        // and 31% of s up.
        float side = facing >= 2 && facing <= 5 ? -1 : 1;
        float lx = x + side * s * 0.27F, ly = y - s * 0.31F;
        // The glow radius swings by up to 3.5% over one cycle per 2,400,000,000 units of now;
        // taking the modulo first keeps the double argument small.
        float bob = (float) Math.sin((now % 2400000000L) * 2L * Math.PI / 2400000000D) * 0.035F;
        glow(canvas, lx, ly, s * (1.35F + bob), 0x68FFBB58);
    }

    void groundShadow(Canvas canvas, float cx, float bottom, float s) {
        brush.setColor(0x9B10151A);
        canvas.drawOval(cx - s * 0.30F, bottom - s * 0.09F, cx + s * 0.30F, bottom + s * 0.12F, brush);
    }

    // Snaps to one of eight directions, keeping the previous one while the angle stays near it.
    static int facing(float dx, float dy, int fallback) {
        // Movements shorter than 0.001 keep the previous direction.
        if (Math.hypot(dx, dy) <= 1e-3D) return fallback;
        // atan2 times 4/π gives eighths of a turn: 0 along +x, 2 along +y, ±4 along -x.
        double step = Math.atan2(dy, dx) * (4D / Math.PI);
        // IEEEremainder wraps the difference into [-4, 4], so step 7.6 against fallback 0 counts
        // as -0.4. Within 0.62 the old direction is kept to stop flicker at boundaries; otherwise
        // the step is rounded and & 7 turns -1 into 7. Step 1.55 with fallback 1 stays 1; step 1.7
        // becomes 2.
        return Math.abs(Math.IEEEremainder(step - fallback, 8D)) < 0.62D
                ? fallback : ((int) Math.round(step) & 7);
    }

    // East and west use the profile frames (mirrored for west); other directions use the direction sheet.
    void explorer(Canvas canvas, float cx, float bottom, float s, int facing, float distance, boolean moving, long now) {
        // Facings 3 to 5 flip the sprite horizontally about cx, so west reuses the east profile
        // frames and 3 and 5 mirror the rows used for 1 and 7.
        float mirror = facing >= 3 && facing <= 5 ? -1 : 1;
        canvas.save();
        // When idle, the pulse tilts the sprite by up to 0.8 degrees and stretches its height by
        // up to 2.5% about the feet; when moving, pulse is 0.
        float pulse = moving ? 0 : (float) Math.sin((now % 2800000000L) * 2L * Math.PI / 2800000000D);
        canvas.rotate(pulse * 0.8F, cx, bottom);
        canvas.scale(mirror, 1 + pulse * 0.025F, cx, bottom);
        // Idle uses frame 1 of the direction rows.
        int frame = moving ? (int) (distance * STRIDE_FRAMES_PER_TILE) % strides.length : 1;
        if (facing == 0 || facing == 4) {
            if (moving) sprite(canvas, run, strides[frame], cx + strideRootX * s * 0.93F, bottom, s * 0.93F);
            else sprite(canvas, standing, standingCrop, cx + standingRootX * s * 0.93F, bottom, s * 0.93F);
        } else {
            // Remaining facings map to sheet lines: 6 to 0, 2 to 3, 5 and 7 to 1, 1 and 3 to 2.
            int row = facing == 6 ? 0 : facing == 2 ? 3 : facing > 4 ? 1 : 2;
            sprite(canvas, directions, angles[row][frame], cx, bottom, s * 0.93F);
        }
        canvas.restore();
    }

    void exit(Canvas canvas, float cx, float cy, float s) {
        // The glow is centred above cy while the gate's bottom sits below it.
        glow(canvas, cx, cy - s * 0.16F, s * 1.32F, 0x91FFC66A);
        sprite(canvas, gate, gateCrop, cx, cy + s * 0.27F, s * 0.99F);
    }

    void fighter(Canvas canvas, float cx, float bottom, float s) {
        sprite(canvas, idle, idleCrop, cx, bottom, s);
    }

    void guardian(Canvas canvas, Guardian guardian, float cx, float bottom, float s) {
        // MOSS uses loot crop 0; other guardians up to level 10 index the three garden crops by
        // ordinal minus 1, and the rest index the three city crops relative to CRAB. Armored ones
        // are drawn at 68% or 73% of s.
        if (guardian == Guardian.MOSS) sprite(canvas, loot, objects[0], cx, bottom, s);
        else if (guardian.level <= 10) sprite(canvas, guardians, guardianCrops[guardian.ordinal() - 1], cx, bottom,
                guardian.armored() ? s * 0.68F : s);
        else sprite(canvas, cityGuardians, cityCrops[guardian.ordinal() - Guardian.CRAB.ordinal()], cx, bottom,
                guardian.armored() ? s * 0.73F : s);
    }

    void guardChest(Canvas canvas, Maze maze, float unit, float rowUnit, Guardian guardian) {
        // maze.chest is a row-major cell index: column chest % size, row chest / size; the sprite
        // is centred in the column with its baseline 72% down the row.
        guardian(canvas, guardian, (maze.chest % maze.size + 0.5F) * unit,
                (maze.chest / maze.size + 0.72F) * rowUnit, unit * 0.93F);
    }

    void object(Canvas canvas, Maze maze, int cell, float unit, float rowUnit, int index) {
        // Lower loot indices draw larger: 0 at 90% of unit, 1 at 63%, 2 at 40%, 3 at 28%; index 1
        // is also nudged right by 22% of unit.
        float x = (cell % maze.size + 0.5F) * unit, y = (cell / maze.size + 0.56F) * rowUnit,
                size = unit * (index == 0 ? 0.90F : index == 1 ? 0.63F : index == 2 ? 0.40F : 0.28F);
        sprite(canvas, loot, objects[index], x + (index == 1 ? unit * 0.22F : 0F), y + size * 0.19F, size);
    }

    // Draws the cache tile with a tinted chest sprite.
    void cache(Canvas canvas, Maze maze, float unit, float rowUnit) {
        float x = (maze.cache % maze.size + 0.5F) * unit, y = (maze.cache / maze.size + 0.68F) * rowUnit;
        // The tint applies only to this draw; clearing it keeps later sprites untinted.
        brush.setColorFilter(cacheTint);
        sprite(canvas, loot, objects[1], x, y, unit * 0.58F);
        brush.setColorFilter(null);
    }

    private void sprite(Canvas canvas, Bitmap image, Rect crop, float cx, float bottom, float s) {
        // Width keeps the crop's aspect ratio at height s: a 40x80 crop at s 60 is 30 wide,
        // spanning cx ± 15 above bottom.
        float width = crop.width() * s / crop.height();
        bounds.set(cx - width / 2, bottom - s, cx + width / 2, bottom);
        // Resets the colour to opaque white, because the paint's alpha would also fade the bitmap.
        brush.setColor(0xFFFFFFFF);
        canvas.drawBitmap(image, crop, bounds, brush);
    }

    private void glow(Canvas canvas, float cx, float cy, float radius, int color) {
        brush.setColor(0xFFFFFFFF);
        // Fades from color at the centre to the same RGB with zero alpha at the radius, giving a
        // soft edge.
        brush.setShader(new RadialGradient(cx, cy, radius, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, brush);
        brush.setShader(null);
    }

    private static Rect opaqueBounds(Bitmap image, int left, int top, int right, int bottom) {
        // Pixels with an alpha of at least 48 count as opaque.
        int w = right - left, h = bottom - top, pixels[] = new int[w * h];
        // Copies the region into pixels row by row with a stride of w.
        image.getPixels(pixels, 0, w, left, top, w, h);
        // Starts inverted so the first opaque pixel sets every edge; if none is found the rect
        // stays empty and the whole region is returned.
        Rect crop = new Rect(right, bottom, left, top);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The unsigned shift isolates the alpha byte.
            if ((pixels[y * w + x] >>> 24) >= 48) {
                crop.left = Math.min(crop.left, left + x);
                crop.top = Math.min(crop.top, top + y);
                crop.right = Math.max(crop.right, left + x + 1);
                crop.bottom = Math.max(crop.bottom, top + y + 1);
            }
        }
        return crop.isEmpty() ? new Rect(left, top, right, bottom) : crop;
    }

    // All frames of a row share the union of their opaque bounds so they stay aligned.
    private static void alignFrames(Bitmap image, Rect[] frames, int columns, int rows, int first) {
        int w = image.getWidth() / columns, h = image.getHeight() / rows;
        Rect union = new Rect();
        for (int i = 0; i < frames.length; i++) {
            int x = (first + i) % columns * w, y = (first + i) / columns * h;
            Rect own = opaqueBounds(image, x, y, x + w, y + h);
            // Moves each box into cell-local coordinates so boxes from different cells can be
            // unioned.
            own.offset(-x, -y);
            union.union(own);
        }
        for (int i = 0; i < frames.length; i++) {
            // Each frame gets the same box placed back in its own cell, so frames keep one size
            // and position and do not jitter.
            frames[i] = new Rect(union);
            frames[i].offset((first + i) % columns * w, (first + i) / columns * h);
        }
    }

    // Horizontal centre of the head band, between 1/12 and 1/5 of the body height.
    private static int headCenter(Bitmap image, Rect body) {
        // Uses the centre of the band's opaque bounds; a band with no opaque pixels falls back to
        // the body width's centre.
        return opaqueBounds(image, body.left, body.top + body.height() / 12, body.right,
                body.top + body.height() / 5).centerX();
    }

    // Aligns the frames on head centre and feet; returns the union's centre offset relative to its height.
    private static float alignProfile(Bitmap image, Rect[] frames) {
        // The run sheet is read as a 2x2 grid, frame f at column f % 2 and row f / 2.
        int w = image.getWidth() / 2, h = image.getHeight() / 2;
        int[] headX = new int[frames.length];
        int[] feetY = new int[frames.length];
        Rect union = new Rect();
        for (int frame = 0; frame < frames.length; frame++) {
            int x = frame % 2 * w, y = frame / 2 * h;
            Rect body = opaqueBounds(image, x, y, x + w, y + h);
            headX[frame] = headCenter(image, body);
            feetY[frame] = body.bottom;
            // Shifts each body so its head centre sits at x 0 and its feet at y 0; the union then
            // covers every frame around that anchor.
            body.offset(-headX[frame], -feetY[frame]);
            union.union(body);
        }
        for (int frame = 0; frame < frames.length; frame++) {
            frames[frame] = new Rect(union);
            // Putting the anchor back at each frame's own head and feet makes those points land in
            // the same spot for every frame.
            frames[frame].offset(headX[frame], feetY[frame]);
        }
        // The union is measured from the head, so this is the box centre relative to the head,
        // divided by height so it scales with draw size.
        return union.exactCenterX() / union.height();
    }
}
