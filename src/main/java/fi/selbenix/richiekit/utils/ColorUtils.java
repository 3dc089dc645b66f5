/*
 * Packs colour components into 32-bit ARGB ints, with alpha in the top byte.
 */
package fi.selbenix.richiekit.utils;

import fi.selbenix.richiekit.Log;

public class ColorUtils {
    public static int colorFromRGBA(double r, double g, double b, double a) {
        // Components scale from 0..1 to bytes, so (1,0,0,1) gives 0xFFFF0000.
        return (((int)(a*255)) << 24) | (((int)(r*255)) << 16) | (((int)(g*255)) << 8) | (((int)(b*255)));
    }

    public static int colorFromWhite(double w, double a) {
        // Multiplying by 0x010101 copies the grey byte into all three channels, so w 0.5 gives
        // 0x7F7F7F.
        return (((int)(a*255)) << 24) | (((int)(255*w)) * 0x010101);
    }

    public static int colorFromRGBHexString(String rgbHex) {
        int value = 0;
        if (rgbHex.length() != 6) {
            Log.warn("Hex string is not 6 characters.");
        } else {
            try {
                // Opaque alpha is ORed in, so "FF8000" gives 0xFFFF8000; bad input leaves 0.
                value = 0xFF000000 | Integer.parseInt(rgbHex, 16);
            } catch (NumberFormatException e) {
                Log.warn(e);
            }
        }
        return value;
    }
}
