/*
 * Draws an illustration cut into jigsaw-shaped pieces, five to a row. The picture shows only
 * through pieces that the found predicate accepts, and every piece is numbered. onSizeChanged fits
 * the bitmap into the view, builds each piece's outline path and hit region, and merges the found
 * pieces into one clip path; onDraw returns early until that has run. A press and release on the
 * same piece passes that piece's number to the open consumer through performClick. Numbers given
 * to the predicate and the consumer are always first plus the zero-based grid index.
 */
package ru.dalvora.fogthread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

final class StoryMap extends View { 
private static final int COLUMNS = 5;
private final Bitmap illustration;
/**
 * Number shown on and reported for grid index 0; index i maps to first + i.
 */
private final int first;
private final int total;
private final IntPredicate found;
private final IntConsumer open;
/**
 * Per-piece outline and hit region, filled in onSizeChanged; both stay null before the first
 * layout or when the picture cannot fit.
 */
private final Path[] outlines;
private final Region[] targets;
private final RectF picture = new RectF();
private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
/**
 * Union of the found pieces' outlines, used as the clip when the bitmap is drawn.
 */
private Path revealed;
/**
 * Width and height of one grid cell in pixels, set in onSizeChanged.
 */
private float width;
private float height;
/**
 * Grid index under the finger at ACTION_DOWN, or -1; performClick reads it.
 */
private int pressed = -1;

StoryMap(Context context, Bitmap image, int firstPiece, int pieceCount,
		int foundCount, IntPredicate isFound, IntConsumer onOpen) {
	super(context);
	illustration = image;
	first = firstPiece;
	total = pieceCount;
	found = isFound;
	open = onOpen;
	outlines = new Path[pieceCount];
	targets = new Region[pieceCount];
	setClickable(true);
	setContentDescription("Фрагменты карты: " + foundCount + " из "
			+ pieceCount + ". Список фрагментов справа.");
}
@Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
	// Keeps a 3dp margin on each side, and the smaller ratio keeps the bitmap's aspect. Example: a
	// 200×100 bitmap in a 406×306 px view at density 1 gives min(2, 3) = 2, so the picture is
	// 400×200, centred.
	float inset = dp(3);
	float scale = Math.min((w - inset * 2) / illustration.getWidth(),
			(h - inset * 2) / illustration.getHeight());
	// A view too small for the margin gives zero or negative scale, so the outlines stay null and
	// onDraw draws nothing.
	if (scale <= 0) return;
	float halfWidth = illustration.getWidth() * scale / 2;
	float halfHeight = illustration.getHeight() * scale / 2;
	float centerX = w / 2f;
	float centerY = h / 2f;
	picture.set(centerX - halfWidth, centerY - halfHeight,
			centerX + halfWidth, centerY + halfHeight);
	width = picture.width() / COLUMNS;
	// Rounds up: 20 pieces give 4 rows, each picture.height() / 4 tall; 7 pieces give 2 rows,
	// the last one partly filled.
	int rows = (total + COLUMNS - 1) / COLUMNS;
	height = picture.height() / rows;
	// Clip for Region.setPath; it bounds every region to the view.
	Region bounds = new Region(0, 0, w, h);
	Region revealedRegion = new Region();
	for (int piece = 0; piece < total; piece++) {
		int row = piece / COLUMNS;
		int column = piece % COLUMNS;
		float left = picture.left + column * width;
		float right = left + width;
		float top = picture.top + row * height;
		float bottom = top + height;
		// Traced clockwise from the top-left corner: top, right, bottom, left.
		Path outline = new Path();
		outline.moveTo(left, top);
		// Neighbours share each edge: one piece passes +tab, the other passes -tab while tracing
		// the edge in reverse. Both flips cancel, so the two knobs coincide. Edges with no piece
		// beyond them stay flat.
		edge(outline, left, top, right, top, row == 0 ? 0 : tab(row, column));
		// The last piece of a partly filled row has no right neighbour, so that edge stays flat.
		edge(outline, right, top, right, bottom,
				column == COLUMNS - 1 || piece == total - 1 ? 0 : tab(row, column + 1));
		// No piece lies below when index + COLUMNS is past the end; with 7 pieces, index 2 would
		// need index 7.
		edge(outline, right, bottom, left, bottom,
				piece + COLUMNS >= total ? 0 : -tab(row + 1, column));
		edge(outline, left, bottom, left, top,
				column == 0 ? 0 : -tab(row, column));
		outline.close();
		outlines[piece] = outline;
		Region region = new Region();
		region.setPath(outline, bounds);
		targets[piece] = region;
		// Only found pieces join the union, so the bitmap shows through them alone.
		if (found.test(first + piece)) revealedRegion.op(region,
				Region.Op.UNION);
	}
	revealed = revealedRegion.getBoundaryPath();
}
@Override protected void onDraw(Canvas canvas) {
	// Outlines exist only after onSizeChanged has laid out the pieces.
	if (outlines[0] == null) return;
	ink.setStyle(Paint.Style.FILL);
	ink.setColor(0xff7d6a49);
	// Draws a border 2dp beyond the picture, then fills the picture area, so pieces that are not
	// found show a solid fill.
	canvas.drawRect(picture.left - dp(2), picture.top - dp(2),
			picture.right + dp(2), picture.bottom + dp(2), ink);
	ink.setColor(0xff203936);
	canvas.drawRect(picture, ink);
	// save/restore limits the clip to the bitmap draw, so the outlines and labels below draw over
	// every piece.
	canvas.save();
	canvas.clipPath(revealed);
	ink.setColor(0xffffffff);
	canvas.drawBitmap(illustration, null, picture, ink);
	canvas.restore();
	ink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	ink.setTextAlign(Paint.Align.CENTER);
	ink.setTextSize(dp(14));
	for (int piece = 0; piece < total; piece++) {
		boolean discovered = found.test(first + piece);
		ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeWidth(dp(1));
		ink.setColor(discovered ? 0xa2655237 : 0xff54706a);
		canvas.drawPath(outlines[piece], ink);
		// Label centre: middle of the cell horizontally, 78% of the way down it.
		float centerX = picture.left + (piece % COLUMNS + 0.50f) * width;
		float centerY = picture.top + (piece / COLUMNS + 0.78f) * height;
		ink.setStyle(Paint.Style.FILL);
		ink.setColor(discovered ? 0xd72c2419 : 0xff172c2a);
		canvas.drawRoundRect(centerX - dp(12), centerY - dp(10),
				centerX + dp(12), centerY + dp(10), dp(5), dp(5), ink);
		ink.setColor(discovered ? 0xffffe8b6 : 0xffd0ded7);
		// ascent is negative, so shifting the baseline by half of ascent+descent puts the text's
		// vertical centre on centerY.
		canvas.drawText(String.valueOf(first + piece), centerX,
				centerY - (ink.ascent() + ink.descent()) / 2, ink);
	}
}
@Override public boolean onTouchEvent(MotionEvent event) {
	// Every event is hit-tested, so a release over a different piece does not click.
	int piece = pieceAt((int) event.getX(), (int) event.getY());
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
		pressed = piece;
		// ACTION_DOWN is consumed only on a piece, so presses on the frame or margin are not
		// taken.
		return pressed >= 0;
	case MotionEvent.ACTION_UP:
		// performClick runs before pressed is reset, because it reads pressed to choose the piece.
		if (piece >= 0 && piece == pressed) performClick();
		pressed = -1;
		return true;
	case MotionEvent.ACTION_CANCEL:
		pressed = -1;
		return true;
	default:
		// Other actions are claimed only while a press is in progress.
		return pressed >= 0;
	}
}
@Override public boolean performClick() {
	super.performClick();
	// A click without a preceding press on a piece opens nothing.
	if (pressed < 0) return false;
	open.accept(first + pressed);
	return true;
}
/**
 * Returns -1 for points outside every piece, and before layout, when the targets are null.
 */
private int pieceAt(int x, int y) {
	for (int piece = 0; piece < total; piece++)
		if (targets[piece] != null && targets[piece].contains(x, y))
			return piece;
	return -1;
}
/**
 * Converts density-independent units to pixels using the screen density.
 */
private float dp(float value) {
	return value * getResources().getDisplayMetrics().density;
}
/**
 * Checkerboard sign: cells where row + column is even get +0.19 and the rest get -0.19, so knob
 * directions alternate.
 */
private static float tab(int row, int column) {
	return (row + column) % 2 == 0 ? 0.19f : -0.19f;
}
/**
 * Appends a line to (endX, endY) with a knob in its middle third when depth is non-zero. The knob
 * tip is the midpoint pushed along (-deltaY, deltaX) scaled by depth, so its height is depth times
 * the edge length. Example: from (0,0) to (100,0) with depth 0.19 the normal is (0, 19), the tip
 * is at (50, 19), and the straight parts end at x 34 and resume at x 66.
 */
private static void edge(Path path, float startX, float startY, float endX,
		float endY, float depth) {
	if (depth != 0) {
		float deltaX = endX - startX;
		float deltaY = endY - startY;
		float normalX = -deltaY * depth;
		float normalY = deltaX * depth;
		path.lineTo(startX + deltaX * 0.34f, startY + deltaY * 0.34f);
		path.cubicTo(startX + deltaX * 0.43f, startY + deltaY * 0.43f,
				startX + deltaX * 0.33f + normalX,
				startY + deltaY * 0.33f + normalY,
				startX + deltaX * 0.50f + normalX,
				startY + deltaY * 0.50f + normalY);
		path.cubicTo(startX + deltaX * 0.67f + normalX,
				startY + deltaY * 0.67f + normalY,
				startX + deltaX * 0.57f,
				startY + deltaY * 0.57f,
				startX + deltaX * 0.66f, startY + deltaY * 0.66f);
	}
	path.lineTo(endX, endY);
}
}
