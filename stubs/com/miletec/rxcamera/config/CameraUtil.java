// Stand-in for the camera library's CameraUtil (com.miletec.rxcamera, not served by any registry):
// written from the app's callers.
package com.miletec.rxcamera.config;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Conversions between view coordinates and the camera's area space.
 */
public class CameraUtil {

    private static final int AREA_MIN = -1000;
    private static final int AREA_MAX = 1000;

    /**
     * Maps a point of a view of size outer to a square of side size (in area units) centred on it,
     * in the camera's -1000..1000 area space and kept inside it. For example, the centre of a
     * 1080x1920 view with size 100 gives Rect(-50, -50, 50, 50).
     */
    public static Rect transferCameraAreaFromOuterSize(Point center, Point outer, int size) {
        int centerX = Math.round(center.x * 2000f / outer.x) + AREA_MIN;
        int centerY = Math.round(center.y * 2000f / outer.y) + AREA_MIN;
        int left = clamp(centerX - size / 2, AREA_MIN, AREA_MAX - size);
        int top = clamp(centerY - size / 2, AREA_MIN, AREA_MAX - size);
        return new Rect(left, top, left + size, top + size);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
