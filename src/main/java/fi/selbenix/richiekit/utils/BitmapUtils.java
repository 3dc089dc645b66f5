package fi.selbenix.richiekit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Decodes the image file scaled down by a power of two, so that it is not much larger than
     * the given size.
     *
     * @return the bitmap, or null when the file can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The dimensions stay non-positive when the file can't be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The size is halved while both sides stay at least the maximum. For example, a 4000x3000
        // image with a 1000x1000 maximum gives sample size 2 (2000x1500), because at 4 the height
        // of 750 would fall below the maximum.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
