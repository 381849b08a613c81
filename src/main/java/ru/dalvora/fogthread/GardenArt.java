/*
 * Renders the maze's fixed scenery once into an offscreen bitmap and copies it each frame. It also
 * draws a background that fills the view and offers two clip helpers for drawing a moving figure.
 * draw rebuilds the cached bitmap through render only when the maze object or the tile width
 * changes. render builds wall and edge paths from maze.floor and layers shadow, paving, masonry
 * faces and raised capstones. The clip helpers take positions in maze pixels (column = x / tilePx,
 * row = y / dropPx) and narrow the canvas clip until the canvas is restored.
 */
package ru.dalvora.fogthread;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;

/** Caches the field in one bitmap: shadow, paving, walls and their edges. */
final class GardenArt {
    /**
     * Fraction of a row height by which capstones are drawn above their cell; clipExplorer raises
     * its rectangles by the same amount so they match the drawn tops.
     */
    private static final float WALL_RISE = 0.38f;
    /**
     * Edge stroke width as a fraction of tilePx; clipExplorer pads its rectangles by half of it so
     * the stroke also covers the figure.
     */
    private static final float EDGE_WIDTH = 0.045f;

    private final Bitmap clearing;
    private final Bitmap masonry;
    private final Bitmap capstone;
    private final Bitmap paving;
    /**
     * Shared by every method, so each step that sets a shader, mask filter, color filter or stroke
     * style clears it again afterwards.
     */
    private final Paint brush = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF clearingBounds = new RectF();
    private final Path walls = new Path();
    private final Path edges = new Path();
    private final Path foreground = new Path();
    private final Path floorUnderShadow = new Path();
    private final ColorFilter terrainFilter;

    /**
     * Cache key for terrain: the maze is compared by reference and the tile width exactly, and
     * dropPx is not part of the key.
     */
    private Maze layout;
    private float cachedTile;
    private Bitmap terrain;

    GardenArt(Bitmap sheet, Bitmap background) {
        this(sheet, background, null);
    }

    /**
     * Cuts three textures from the sheet: capstone from the top-left quarter, masonry from the
     * middle third of the top-right quarter, and paving from the bottom half. For a 512x512 sheet
     * that gives capstone at (4,4) 248x248, masonry at (259,85) 250x85 and paving at (2,258)
     * 508x252.
     */
    GardenArt(Bitmap sheet, Bitmap background, ColorFilter terrainColor) {
        terrainFilter = terrainColor;
        clearing = background;
        int half = sheet.getWidth() / 2;
        int halfH = sheet.getHeight() / 2;
        capstone = Bitmap.createBitmap(sheet, 4, 4, half - 8, halfH - 8);
        int thirdH = halfH / 3;
        masonry = Bitmap.createBitmap(sheet, half + 3, thirdH, half - 6, thirdH);
        paving = Bitmap.createBitmap(sheet, 2, halfH + 2, half * 2 - 4, halfH - 4);
    }

    /**
     * Scales the background to cover the whole view, centres it and crops the overflow, then
     * darkens it with a translucent fill. For a 1080x1920 view and a 1024x1024 image, scale =
     * max(1.05, 1.875) = 1.875, so the image is 1920 px square and spans x from -420 to 1500.
     */
    void backdrop(Canvas canvas, float width, float height) {
        float scale = Math.max(
                width / clearing.getWidth(),
                height / clearing.getHeight());
        float w = clearing.getWidth() * scale / 2f;
        float h = clearing.getHeight() * scale / 2f;
        clearingBounds.set(
                width / 2f - w,
                height / 2f - h,
                width / 2f + w,
                height / 2f + h);
        // Opaque white, so the paint's alpha does not fade the bitmap.
        brush.setColor(0xFFFFFFFF);
        canvas.drawBitmap(clearing, null, clearingBounds, brush);
        brush.setColor(0x29102122);
        canvas.drawRect(0, 0, width, height, brush);
    }

    void draw(Canvas canvas, Maze maze, float leftPx, float topPx, float tilePx, float dropPx) {
        if (maze != layout || tilePx != cachedTile) {
            layout = maze;
            cachedTile = tilePx;
            terrain = render(maze, tilePx, dropPx);
        }
        brush.setColor(0xFFFFFFFF);
        brush.setColorFilter(terrainFilter);
        // The bitmap has a one-tile margin on every side, so it is shifted back by tilePx to put
        // cell (0,0) at leftPx, topPx.
        canvas.drawBitmap(terrain, leftPx - tilePx, topPx - tilePx, brush);
        // Cleared so later uses of the shared brush are not tinted.
        brush.setColorFilter(null);
    }

    /**
     * Clips out the wall cells that stand in front of a figure at (x, y): three columns starting
     * one left of its column, over its row and the row below. With tilePx 40, dropPx 30, x 100 and
     * y 130, that is columns 1 to 3 and rows 4 to 5.
     */
    void clipExplorer(Canvas canvas, Maze maze, float x, float y, float tilePx, float dropPx) {
        int firstX = Math.max(0, (int) (x / tilePx) - 1);
        int lastX = Math.min(maze.size - 1, firstX + 2);
        int firstY = Math.max(0, (int) (y / dropPx));
        int lastY = Math.min(maze.size - 1, firstY + 1);
        // Half the edge stroke, so the clipped area also hides the outline drawn around the walls.
        float overlap = EDGE_WIDTH * tilePx * .5f;
        foreground.rewind();

        for (int cy = firstY; cy <= lastY; cy++) {
            for (int cx = firstX; cx <= lastX; cx++) {
                if (maze.floor[cy * maze.size + cx]) continue;
                // Each wall rectangle reaches up by the capstone rise, where render draws the
                // raised top, and down only to the bottom of its cell.
                foreground.addRect(
                        cx * tilePx - overlap,
                        cy * dropPx - WALL_RISE * dropPx - overlap,
                        (cx + 1) * tilePx + overlap,
                        (cy + 1) * dropPx,
                        Path.Direction.CW);
            }
        }

        // clipOutPath exists from API 26; older versions get the same subtraction through
        // Region.Op.DIFFERENCE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(foreground);
        } else {
            canvas.clipPath(foreground, Region.Op.DIFFERENCE);
        }
    }

    /**
     * Limits drawing to the floor cells in the 3x3 block around (x, y), so a shadow drawn next
     * stays off the walls. If the block has no floor cells, the path is empty and the clip hides
     * everything.
     */
    void clipGroundShadow(Canvas canvas, Maze maze, float x, float y, float tilePx, float dropPx) {
        int centerX = (int) (x / tilePx);
        int centerY = (int) (y / dropPx);
        floorUnderShadow.rewind();

        for (int cy = Math.max(0, centerY - 1); cy <= Math.min(maze.size - 1, centerY + 1); cy++) {
            for (int cx = Math.max(0, centerX - 1); cx <= Math.min(maze.size - 1, centerX + 1); cx++) {
                if (!maze.floor[cy * maze.size + cx]) continue;
                floorUnderShadow.addRect(
                        cx * tilePx, cy * dropPx,
                        (cx + 1) * tilePx, (cy + 1) * dropPx,
                        Path.Direction.CW);
            }
        }

        canvas.clipPath(floorUnderShadow);
    }

    /**
     * The bitmap is the maze plus one tile on each side for the blur and the raised tops; with
     * size 9, tilePx 40 and dropPx 30, the maze is 360x270 and the bitmap 440x350.
     */
    private Bitmap render(Maze maze, float tilePx, float dropPx) {
        float width = maze.size * tilePx;
        float height = maze.size * dropPx;
        float overhang = WALL_RISE * dropPx;
        float gutter = tilePx * 2f;
        Bitmap bitmap = Bitmap.createBitmap(
                (int) Math.ceil(width + gutter),
                (int) Math.ceil(height + gutter),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(tilePx, tilePx);
        walls.reset();
        edges.reset();

        // Merges each horizontal run of wall cells into one rectangle; the row wall, wall, floor,
        // wall gives the spans [0,2) and [3,4) in tiles.
        for (int y = 0; y < maze.size; y++) {
            int x = 0;
            while (x < maze.size) {
                if (maze.floor[y * maze.size + x]) {
                    x++;
                    continue;
                }
                int end = x + 1;
                while (end < maze.size && !maze.floor[y * maze.size + end]) end++;
                walls.addRect(
                        x * tilePx,
                        y * dropPx,
                        end * tilePx,
                        (y + 1) * dropPx,
                        Path.Direction.CW);
                x = end;
            }
        }

        // Adds a segment on each side of a wall cell that faces floor or the maze border, so
        // adjoining walls get no inner seams.
        for (int y = 0; y < maze.size; y++) {
            for (int x = 0; x < maze.size; x++) {
                int index = y * maze.size + x;
                if (maze.floor[index]) continue;
                float left = x * tilePx;
                float top = y * dropPx;
                // The border checks short-circuit before a neighbour index could fall outside the
                // array.
                if (y == 0 || maze.floor[index - maze.size]) {
                    segment(edges, left, top, left + tilePx, top);
                }
                if (y == maze.size - 1 || maze.floor[index + maze.size]) {
                    segment(edges, left, top + dropPx, left + tilePx, top + dropPx);
                }
                if (x == 0 || maze.floor[index - 1]) {
                    segment(edges, left, top, left, top + dropPx);
                }
                if (x == maze.size - 1 || maze.floor[index + 1]) {
                    segment(edges, left + tilePx, top, left + tilePx, top + dropPx);
                }
            }
        }

        // A blurred shadow under the whole field, reaching 0.26 of a row below it.
        brush.setColor(0x55050C0D);
        brush.setMaskFilter(new BlurMaskFilter(tilePx * .33f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(0, 0, width, height + dropPx * .26f,
                tilePx * .25f, tilePx * .25f, brush);
        brush.setMaskFilter(null);

        // Paving is tiled at one mirrored copy per 6.2 tiles by 3.1 rows, then covered by a
        // translucent darkening layer; the shader must be cleared before that flat fill.
        material(paving, tilePx * 6.2f, dropPx * 3.1f);
        canvas.drawRect(0, 0, width, height, brush);
        brush.setShader(null);
        brush.setColor(0x3413242D);
        canvas.drawRect(0, 0, width, height, brush);

        // The wall shadow is the wall shape, blurred and shifted 0.10 tile right and 0.14 row
        // down.
        brush.setColor(0xB8071112);
        brush.setMaskFilter(new BlurMaskFilter(tilePx * .11f, BlurMaskFilter.Blur.NORMAL));
        canvas.save();
        canvas.translate(tilePx * .10f, dropPx * .14f);
        canvas.drawPath(walls, brush);
        canvas.restore();
        brush.setMaskFilter(null);

        // Masonry fills the walls' own cells; once the capstones are raised, only the lowest
        // WALL_RISE of a row stays visible where floor lies below.
        material(masonry, tilePx * 3.3f, dropPx * 1.1f);
        canvas.drawPath(walls, brush);
        brush.setShader(null);
        brush.setColor(0x48111F28);
        canvas.drawPath(walls, brush);

        // Capstones and edges are drawn shifted up by overhang.
        canvas.save();
        canvas.translate(0, -overhang);
        material(capstone, tilePx * 4.8f, dropPx * 4.1f);
        canvas.drawPath(walls, brush);
        brush.setShader(null);
        brush.setColor(0x29233E39);
        canvas.drawPath(walls, brush);

        // The outline is stroked twice: first dark and wide, then thin and light, 0.025 tile
        // lower.
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeWidth(EDGE_WIDTH * tilePx);
        brush.setColor(0xA32A3C35);
        canvas.drawPath(edges, brush);
        canvas.translate(0, tilePx * .025f);
        brush.setStrokeWidth(tilePx * .022f);
        brush.setColor(0x899EAA85);
        canvas.drawPath(edges, brush);
        // Back to FILL and to the unshifted canvas, so the shared brush is ready for draw and
        // backdrop.
        brush.setStyle(Paint.Style.FILL);
        canvas.restore();
        return bitmap;
    }

    /**
     * Turns the brush into a texture fill in which one copy of source spans tileWidth by
     * tileHeight pixels; MIRROR tiling makes neighbouring copies meet at matching borders.
     */
    private void material(Bitmap source, float tileWidth, float tileHeight) {
        BitmapShader shader = new BitmapShader(
                source, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        Matrix transform = new Matrix();
        transform.setScale(tileWidth / source.getWidth(), tileHeight / source.getHeight());
        shader.setLocalMatrix(transform);
        brush.setColor(0xFFFFFFFF);
        brush.setShader(shader);
    }

    /**
     * moveTo starts a new contour for each segment, so stroked segments are not joined to one
     * another.
     */
    private static void segment(Path path, float x1, float y1, float x2, float y2) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }
}
