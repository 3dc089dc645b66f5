package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * The image that a page orientation's thumbnails are made from.
 */
public interface BitmapProvider {
    /**
     * @return the image, or null when there is none
     */
    Bitmap getBitmap();

    /**
     * @return the size to scale the image to for a thumbnail of the given size
     */
    Size getScaledSize(Bitmap bitmap, Size size);
}
