/*
 * Holds a fixed number of ImageCache slots addressed by 1-based id; a slot stays null until
 * setUpCache fills it.
 */
package fi.selbenix.maggio.reader.cache;

/**
 * Image caches numbered from 1, each given a share of the app's memory.
 */
public class ImageCacheManager {

    private final ImageCache[] mCaches;

    public ImageCacheManager(int cacheCount) {
        mCaches = new ImageCache[cacheCount];
    }

    public void setUpCache(int cacheId, float memoryFraction) {
        // The budget is that share of the heap limit: a 256 MiB limit and 0.25 give 64 MiB.
        mCaches[cacheId - 1] = new ImageCache((int) (Runtime.getRuntime().maxMemory() * memoryFraction));
    }

    public ImageCache getCache(int cacheId) {
        return mCaches[cacheId - 1];
    }

    public void clearAllCaches() {
        for (ImageCache cache : mCaches) {
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
