/*
 * Keeps a camera centre in map units and a zoom for showing a map inside a viewport. layout must
 * run first; it sets the sizes, a padding of 0.65 tile and the zoom that fits the whole padded
 * map. While following, track centres on the hero inside the padded map. follow eases back after a
 * detach, and adjust zooms around a focus point.
 */
package ru.dalvora.fogthread;

final class MazeCamera {
    
    float x;

    
    float y;

    
    float zoom = 1f;
    
    boolean follows = true;
    
    private static final float RETURN_SECONDS = 0.32f;

    
    private float width;

    
    private float height;

    
    private float mapWidth;

    
    private float mapHeight;
    
    private float padding;
    
    private float minZoom;
    
    private float returnX;

    
    private float returnY;

    
    private float returnTime = RETURN_SECONDS;

    
    void layout(float width, float height, float mapWidth, float mapHeight,
                float tile) {
        this.width = width;
        this.height = height;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        padding = tile * 0.65f;
        minZoom = Math.min(width / (mapWidth + padding * 2),
                height / (mapHeight + padding * 2));
        zoom = clamp(zoom, minZoom, maxZoom());
    }

    

    void reset(float heroX, float heroY) {
        zoom = clamp(1.3f, minZoom, maxZoom());
        follows = true;
        returnTime = RETURN_SECONDS;
        track(heroX, heroY, 0);
    }
    
    void follow() {
        if (follows) return;
        follows = true;
        returnX = x;
        returnY = y;
        // Zero time starts the return from the current position; returning stays true until 0.32
        // seconds pass.
        returnTime = 0;
    }
    
    boolean returning() {
        return follows && returnTime < RETURN_SECONDS;
    }
    
    void track(float heroX, float heroY, float delta) {
        x = limit(heroX, width / (zoom * 2), mapWidth, padding);
        y = limit(heroY, height / (zoom * 2), mapHeight, padding);
        if (!returning()) return;
        returnTime = Math.min(RETURN_SECONDS, returnTime + delta);
        // Cubic ease-out from the detached position back to the target
        float fraction = 1 - returnTime / RETURN_SECONDS;
        // At 0.16 s, fraction is 0.5 and ease 0.875, so the camera is seven eighths of the way
        // back.
        float ease = 1 - fraction * fraction * fraction;
        x = returnX + (x - returnX) * ease;
        y = returnY + (y - returnY) * ease;
        constrain();
    }
    
    void adjust(float factor, float focusX, float focusY,
                float movedX, float movedY) {
        float next = clamp(zoom * factor, minZoom, maxZoom());
        x += focusX / zoom - movedX / next;
        y += focusY / zoom - movedY / next;
        zoom = next;
        constrain();
    }
    
    private void constrain() {
        float halfX = width / (zoom * 2);
        float halfY = height / (zoom * 2);
        x = limit(x, halfX, mapWidth, padding);
        y = limit(y, halfY, mapHeight, padding);
    }
    
    private float maxZoom() {
        // Kept at least minZoom so the zoom range stays non-empty when the map is small beside the
        // viewport.
        return Math.max(minZoom, 2.7f);
    }
    
    private static float limit(float position, float viewportHalf,
                               float mapSize, float edge) {
        // A view wider than the padded map centres it; otherwise with map 20, edge 1 and half view
        // 5 the centre is clamped to 4 to 16.
        if (viewportHalf * 2 >= mapSize + edge * 2) return mapSize / 2;
        return clamp(position, viewportHalf - edge,
                mapSize + edge - viewportHalf);
    }
    
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
