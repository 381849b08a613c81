/*
 * Checks that MazeCamera clamps its zoom and centre to the map plus a margin.
 */
package ru.dalvora.fogthread;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MazeCameraTest {
    @Test
    public void zoomAndPositionStayWithinThePaddedMap() {
        MazeCamera camera = new MazeCamera();
        camera.layout(400, 300, 1000, 800, 50);
        camera.reset(0, 0);
        assertEquals(1.3f, camera.zoom, 0.001f);
        assertEquals(400 / 2.6f - 32.5f, camera.x, 0.01f);
        camera.adjust(10, 0, 0, 0, 0);
        assertEquals(2.7f, camera.zoom, 0.001f);
        camera.adjust(0.01f, 0, 0, 0, 0);
        // Zoom stops where the padded height fits the view: 800 + 2 × 32.5 = 865 map units in 300
        // pixels. The padded width is then narrower than the view, so it stays centred at x 500.
        assertEquals(300 / 865f, camera.zoom, 0.001f);
        assertEquals(500, camera.x, 0.01f);
        camera.adjust(1.2f, 0, 0, -100, 0);
        assertEquals(1032.5f - 400 / (2 * camera.zoom), camera.x, 0.01f);
    }

    @Test
    public void aSmallMapStaysCentred() {
        MazeCamera camera = new MazeCamera();
        camera.layout(1000, 1000, 200, 100, 10);
        camera.reset(190, 90);
        camera.adjust(1, 0, 0, 500, 500);
        // 213 is the width 200 plus 6.5 on each side. The fitted zoom passes the 2.7 reached
        // above, and neither reset nor adjust moves the centre off the map's middle.
        assertEquals(1000 / 213f, camera.zoom, 0.001f);
        assertEquals(100, camera.x, 0.01f);
        assertEquals(50, camera.y, 0.01f);
    }
}
