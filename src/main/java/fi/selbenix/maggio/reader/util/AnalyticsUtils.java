/*
 * Maps a display's current size, or a Configuration orientation constant, to the orientation
 * strings used in analytics events.
 */
package fi.selbenix.maggio.reader.util;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;

/**
 * Orientation values of analytics events.
 */
public class AnalyticsUtils {

    public static int getOrientationFromResolution(Display display) {
        Point size = new Point();
        display.getSize(size);
        // A display with equal sides counts as portrait.
        return size.x > size.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public static String getAnalyticsOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            // Any other value, such as ORIENTATION_UNDEFINED, becomes "unknown".
            default:
                return "unknown";
        }
    }
}
