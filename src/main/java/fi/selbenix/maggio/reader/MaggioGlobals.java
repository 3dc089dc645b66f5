package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import fi.selbenix.maggio.reader.util.DisplayResolution;

/**
 * State shared by the whole reader.
 */
public class MaggioGlobals {

    /**
     * The largest bitmap that the screen's canvas can draw, known once a page has been drawn;
     * larger images are drawn in tiles.
     */
    public static final CanvasInfo CANVAS = new CanvasInfo();

    public static class CanvasInfo {
        /**
         * Zero until init has run; check isInitialized before relying on them.
         */
        public int MAX_BITMAP_WIDTH;
        public int MAX_BITMAP_HEIGHT;

        private boolean mInitialized;
        private boolean mUnderpoweredDevice;
        private DisplayResolution mResolution;

        /**
         * An underpowered device draws no bitmap larger than its screen in one piece.
         */
        public void setDeviceInfo(boolean underpoweredDevice, DisplayResolution resolution) {
            mUnderpoweredDevice = underpoweredDevice;
            mResolution = resolution;
        }

        public synchronized void init(Canvas canvas) {
            // Only the first canvas counts, so setDeviceInfo must come before the first page is
            // drawn.
            if (mInitialized) {
                return;
            }
            MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
            MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            if (mUnderpoweredDevice && mResolution != null) {
                // Both limits are capped by the portrait height: on a 1080×1920 screen with a
                // canvas limit of 4096, both become 1920.
                int longer = mResolution.portraitScreenHeight;
                MAX_BITMAP_WIDTH = Math.min(MAX_BITMAP_WIDTH, longer);
                MAX_BITMAP_HEIGHT = Math.min(MAX_BITMAP_HEIGHT, longer);
            }
            mInitialized = true;
        }

        public boolean isInitialized() {
            return mInitialized;
        }

        /**
         * Inclusive: a bitmap exactly at the limit fits.
         */
        public boolean isWithinMaxDimensions(int width, int height) {
            return width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT;
        }
    }
}
