/*
 * Keeps decoded bitmaps in an LruCache sized by their allocated bytes, each wrapped in a
 * ReferenceCount whose first reference is the cache's own. Lookups and insertions add a reference
 * for the caller, and eviction or replacement drops the cache's. When a count reaches zero,
 * onUnreferenced puts a mutable bitmap in a pool that getBitmapFromReusableSet hands out for later
 * decodes. The LruCache and the pool each have their own lock.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decoded bitmaps by key, the least recently used dropped beyond a byte budget. The cache holds
 * one reference to each bitmap; a bitmap that no one references any more is kept for reuse as the
 * memory of a later decode.
 */
public class ImageCache implements ReferenceCount.Owner<Bitmap> {

    /**
     * Counts of what the decodes and lookups did.
     */
    public static class Stats {
        private int mRequests;
        private int mDecodes;
        private int mMemCacheHits;
        private int mReuseAttempts;
        private int mReuses;

        /**
         * Only Boolean.TRUE counts; null and FALSE both mean the step did not happen.
         */
        public synchronized void log(int width, int height, Boolean decodedFromFile, Boolean reuseSucceeded, Boolean memCacheHit, Boolean reuseAttempted) {
            mRequests++;
            if (Boolean.TRUE.equals(decodedFromFile)) {
                mDecodes++;
            }
            if (Boolean.TRUE.equals(memCacheHit)) {
                mMemCacheHits++;
            }
            if (Boolean.TRUE.equals(reuseAttempted)) {
                mReuseAttempts++;
            }
            if (Boolean.TRUE.equals(reuseSucceeded)) {
                mReuses++;
            }
        }

        public synchronized String dumpToString() {
            return String.format(Locale.US, "requests %d, decodes %d, memory cache hits %d, reuses %d of %d",
                    mRequests, mDecodes, mMemCacheHits, mReuses, mReuseAttempts);
        }
    }

    /**
     * Sizes come from sizeOf, so the budget given to the constructor is in bytes.
     */
    private final LruCache<String, ReferenceCount<Bitmap>> mMemoryCache;
    private final Set<SoftReference<Bitmap>> mReusableBitmaps = new LinkedHashSet<>();
    private final Stats mStats = new Stats();

    ImageCache(int maxBytes) {
        mMemoryCache = new LruCache<String, ReferenceCount<Bitmap>>(maxBytes) {
            @Override
            protected int sizeOf(String key, ReferenceCount<Bitmap> value) {
                return value.getObject().getAllocationByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ReferenceCount<Bitmap> oldValue, ReferenceCount<Bitmap> newValue) {
                // Eviction, replacement under the same key and evictAll each drop the cache's
                // reference; a caller still holding one keeps the bitmap out of the pool until it
                // releases.
                oldValue.release();
            }
        };
    }

    /**
     * @return the bitmap, referenced for the caller, or null
     */
    public ReferenceCount<Bitmap> getBitmapFromMemCache(String key) {
        synchronized (mMemoryCache) {
            ReferenceCount<Bitmap> reference = mMemoryCache.get(key);
            if (reference != null) {
                // The caller now owns one reference and must release it when done.
                reference.retain();
            }
            return reference;
        }
    }

    /**
     * @return the cached bitmap, referenced for the caller
     */
    public ReferenceCount<Bitmap> addBitmapToCache(String key, Bitmap bitmap) {
        ReferenceCount<Bitmap> reference = new ReferenceCount<>(bitmap, this);
        // The new count starts at 1 for the cache; this retain makes 2, the second being the
        // caller's.
        reference.retain();
        synchronized (mMemoryCache) {
            mMemoryCache.put(key, reference);
        }
        return reference;
    }

    @Override
    public void onUnreferenced(ReferenceCount<Bitmap> reference) {
        Bitmap bitmap = reference.getObject();
        // Only mutable bitmaps go to the pool; others are left to the garbage collector.
        if (bitmap.isMutable()) {
            synchronized (mReusableBitmaps) {
                // Soft references let the system reclaim pooled bitmaps under memory pressure.
                mReusableBitmaps.add(new SoftReference<>(bitmap));
            }
        }
    }

    /**
     * @return an unused bitmap large enough to decode into with the options, or null
     */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        int sampleSize = Math.max(1, options.inSampleSize);
        // Bytes for the sampled size, 2 per pixel for RGB_565 and 4 otherwise: 1000 by 800 with
        // inSampleSize 2 needs 500 × 400 × 4 = 800,000. The product is long so it cannot overflow
        // int.
        long neededBytes = (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize)
                * (options.inPreferredConfig == Bitmap.Config.RGB_565 ? 2 : 4);
        synchronized (mReusableBitmaps) {
            for (Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator(); iterator.hasNext(); ) {
                Bitmap candidate = iterator.next().get();
                if (candidate == null || candidate.isRecycled()) {
                    iterator.remove();
                } else if (candidate.getAllocationByteCount() >= neededBytes) {
                    // Taken out of the pool before returning, so no two decodes get the same
                    // bitmap.
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    void clear() {
        synchronized (mMemoryCache) {
            // evictAll releases every cached reference, which can add bitmaps to the pool, so the
            // pool is cleared afterwards.
            mMemoryCache.evictAll();
        }
        synchronized (mReusableBitmaps) {
            mReusableBitmaps.clear();
        }
    }

    public Stats getStats() {
        return mStats;
    }

    public String dumpToString() {
        synchronized (mMemoryCache) {
            return mMemoryCache.toString() + ", reusable " + mReusableBitmaps.size();
        }
    }
}
