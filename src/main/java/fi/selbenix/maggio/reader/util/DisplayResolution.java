/*
 * Derives the portrait and landscape screen sizes from the display's real size, whatever the
 * current rotation. The shorter side becomes the portrait width and the landscape height, and the
 * longer side the other two.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

/**
 * The full screen size in both orientations.
 */
public class DisplayResolution {
    public int portraitScreenWidth;
    public int portraitScreenHeight;
    public int landscapeScreenWidth;
    public int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        Point size = new Point();
        // Unlike getSize, getRealSize includes areas such as the system bars.
        display.getRealSize(size);
        int shorter = Math.min(size.x, size.y);
        int longer = Math.max(size.x, size.y);
        portraitScreenWidth = shorter;
        portraitScreenHeight = longer;
        landscapeScreenWidth = longer;
        landscapeScreenHeight = shorter;
    }
}
