/*
 * Static helpers that decode image files into bitmaps downsampled to a requested size and, where
 * an ImageCache offers one, into a reused bitmap. The file and descriptor decoders first read only
 * the image bounds. They turn those bounds into a power-of-two sample size with
 * calculateInSampleSize, then let addInBitmapOptions attach a reusable bitmap before the full
 * decode. The file and region decoders also record in the cache's stats whether a reusable bitmap
 * was offered and whether the decoder actually wrote into it.
 */
package fi.selbenix.maggio.reader.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;

import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils
{
    private BitmapUtils()
    {
    }

    /**
     * Square target: both required sides equal requiredSide.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int requiredSide, ImageCache cache, BitmapFactory.Options decoderOptions)
    {
        return decodeSampledBitmapFromFile(path, requiredSide, requiredSide, cache, decoderOptions);
    }

    /**
     * When decoderOptions is passed, that same object is changed here: its inJustDecodeBounds,
     * inSampleSize and inMutable fields are overwritten, and inBitmap may be set to a cached
     * bitmap.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int requiredWidth, int requiredHeight, ImageCache cache, BitmapFactory.Options decoderOptions)
    {
        // First decode with inJustDecodeBounds=true to check dimensions

        BitmapFactory.Options options;
        if (decoderOptions != null)
        {
            options = decoderOptions;
        }
        else
        {
            options = new BitmapFactory.Options();
        }
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
        // calculateInSampleSize reads them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize

        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Runs after inSampleSize is set, so the options handed to the cache lookup already carry
        // the sample size along with the source size.
        addInBitmapOptions(options, cache);
        Bitmap reusableBitmap = options.inBitmap;

        // Decode bitmap with inSampleSize set

        options.inJustDecodeBounds = false;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(path, options);

        // Reference identity shows whether the decoder wrote into the offered bitmap instead of
        // allocating a new one.
        boolean reuseSucceeded = (decodedBitmap == reusableBitmap);

        cache.getStats().log(requiredWidth, requiredHeight, true, reuseSucceeded, null, reusableBitmap != null);

        return decodedBitmap;
    }

    /**
     * Unlike the path variant, this one always starts from fresh options and logs no stats.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int requiredWidth, int requiredHeight, ImageCache cache)
    {
        // First decode with inJustDecodeBounds=true to check dimensions

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize

        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Decode bitmap with inSampleSize set

        options.inJustDecodeBounds = false;
        // Attached only after the bounds pass, so the options given to the cache lookup carry the
        // source dimensions and sample size.
        addInBitmapOptions(options, cache);

        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight)
    {
        return calculateInSampleSize(options, requiredWidth, requiredHeight, false);
    }

    /**
     * Example: a 4000x3000 source with required 1000x750 gives halves 2000x1500. At 1 both exceed
     * the target, so the size doubles to 2; then 1500/2 = 750 is not above 750, and the loop stops
     * at 2. With ensureRatioBasedOnTotalPixels, 12000000 / 4 = 3000000 pixels exceeds 2 * 750000 =
     * 1500000, so the size rises to 4, and 750000 pixels end the loop.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight, boolean ensureRatioBasedOnTotalPixels)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source no larger than the target in both dimensions keeps sample size 1, so decoding
        // never upscales.
        if (height > requiredHeight || width > requiredWidth)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredHeight
                && (halfWidth / inSampleSize) > requiredWidth)
            {
                inSampleSize *= 2;
            }


            if (ensureRatioBasedOnTotalPixels)
            {
                long totalSourcePixels = (long) width * height;
                // Sampling divides both sides by the sample size, so the pixel count by its
                // square. Each doubling in the loop quarters the estimate again, so the result
                // ends at no more than twice the required pixel count.
                long totalSourcePixelsAfterSampling = totalSourcePixels / ((long) inSampleSize * inSampleSize);
                int totalPixelsRequired = requiredWidth * requiredHeight;

                long maxPixelsAllowed = totalPixelsRequired * 2;
                while (totalSourcePixelsAfterSampling > maxPixelsAllowed)
                {
                    inSampleSize *= 2;
                    totalSourcePixelsAfterSampling = totalSourcePixelsAfterSampling / 4;
                }
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapRegionFromFile(String path, Rect rect, ImageCache cache) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores no alpha channel and uses two bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        addInBitmapOptions(options, cache);

        Bitmap reusableBitmap = options.inBitmap;

        // A new region decoder is opened on every call and recycled once the region is decoded.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
        Bitmap decodedBitmap;
        try {
            // The rect is in source-image coordinates, and an IOException from opening the decoder
            // propagates to the caller.
            decodedBitmap = decoder.decodeRegion(rect, options);
        } finally {
            decoder.recycle();
        }

        boolean reuseSucceeded = (decodedBitmap == reusableBitmap);

        // The stats record the region's size as the requested size.
        cache.getStats().log(rect.width(), rect.height(), true, reuseSucceeded, null, reusableBitmap != null);

        return decodedBitmap;
    }

    public static IntSize decodeSizeFromBitmapFile(String path) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Only the header is read; no pixel memory is allocated.
        BitmapFactory.decodeFile(path, options);

        return new IntSize(options.outWidth, options.outHeight);
    }

    /**
     * Sets inMutable even when no cache is given, since a decoder only reuses mutable bitmaps, and
     * returns whether a reusable bitmap was attached.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean addInBitmapOptions(BitmapFactory.Options options, ImageCache cache)
    {
        options.inMutable = true;

        Bitmap inBitmap = null;
        if (cache != null)
        {
            inBitmap = cache.getBitmapFromReusableSet(options);

            // The debug check avoids building the cache dump string when debug logging is off.
            if (Log.isDebug())
            {
                Log.debug("bitmap for inBitmap found: " + (inBitmap != null) + ", match: " + options.outWidth + "x" + options.outHeight + ", cache: " + cache.dumpToString());
            }

            // With no match, options.inBitmap is left unchanged.
            if (inBitmap != null)
            {
                options.inBitmap = inBitmap;
            }
        }
        return inBitmap != null;
    }
}
