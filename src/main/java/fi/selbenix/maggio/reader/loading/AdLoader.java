/*
 * Tracks a set of ads as pending and turns the ad manager's per-ad callbacks into this loader's
 * own events. Callers queue ads, set the directory with prepareForLoadingAds, then call
 * startLoading. startLoading snapshots the queue, registers the persistent listener, and for each
 * ad either reports it at once or asks the manager to load it. A callback is handled only while
 * the loader is live, its directory matches and the identifier is still pending. Finishing or
 * cancelling unregisters the listener and sets mCancelled, so onFinished fires at most once and
 * nothing is reported after cancel.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.richiekit.Assertions;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads an issue's persistent ads into its ads directory through the ad manager, and reports each
 * ad, the bytes of them all and the end. An ad that is already there counts as loaded.
 */
class AdLoader {

    /**
     * Methods may be called from inside startLoading itself, for ads already on disk, as well as
     * from the ad manager's callbacks.
     */
    interface Listener {
        /**
         * failed is true when at least one ad reported a load failure; the remaining ads are still
         * waited for before this is called.
         */
        void onFinished(AdLoader adLoader, boolean failed);

        /**
         * totalExpectedBytes is the sum of the queued byte sizes, so an ad already on disk counts
         * there but adds nothing to the downloaded total.
         */
        void onDownloadProgress(AdLoader adLoader, long totalDownloadedBytes, long totalExpectedBytes);

        void onAdLoaded(AdLoader adLoader, String identifier);

        void onAdLoadFailed(AdLoader adLoader, String identifier);
    }

    private static class QueuedAd {
        final String identifier;
        final URL packageURL;
        final long byteSize;

        QueuedAd(String identifier, URL packageURL, long byteSize) {
            this.identifier = identifier;
            this.packageURL = packageURL;
            this.byteSize = byteSize;
        }
    }

    private final AdManager mAdManager;
    /**
     * Copied to a local before each call, so every event reads the field once even if another
     * thread replaces it.
     */
    private volatile Listener mListener;
    private File mAdsContainerDir;
    /**
     * Filled by queueAd under the object lock and read once, as a snapshot, by startLoading.
     */
    private final List<QueuedAd> mQueuedAds = new ArrayList<>();
    /**
     * Identifiers still awaited; an ad leaves on its first success or failure. A duplicate
     * identifier is held twice, and each callback removes one entry.
     */
    private final List<String> mPendingAds = new ArrayList<>();
    /**
     * Latest received count per ad, overwritten on each progress event, so the sum counts every ad
     * once however many events it sends.
     */
    private final Map<String, Long> mDownloadedBytes = new HashMap<>();
    private long mExpectedBytes;
    private boolean mFailed;
    /**
     * Set by cancel and by checkFinished; once set, isPending rejects every callback and
     * checkFinished does nothing.
     */
    private boolean mCancelled;

    private final AdManager.PersistentListener mPersistentListener = new AdManager.PersistentListener() {
        @Override
        public void onLoaded(String identifier, File containerDir) {
            if (isPending(identifier, containerDir)) {
                mPendingAds.remove(identifier);
                Listener listener = mListener;
                if (listener != null) {
                    listener.onAdLoaded(AdLoader.this, identifier);
                }
                checkFinished();
            }
        }

        @Override
        public void onLoadFailed(String identifier, File containerDir) {
            if (isPending(identifier, containerDir)) {
                mPendingAds.remove(identifier);
                mFailed = true;
                Listener listener = mListener;
                if (listener != null) {
                    listener.onAdLoadFailed(AdLoader.this, identifier);
                }
                checkFinished();
            }
        }

        @Override
        public void onDownloadProgress(String identifier, File containerDir, long totalBytesReceived, long totalBytesExpected) {
            if (isPending(identifier, containerDir)) {
                mDownloadedBytes.put(identifier, totalBytesReceived);
                long downloaded = 0;
                // Example: A reports 300 and B 100 while the queued sizes are 500 and 200, so
                // listeners get 400 of 700.
                for (long bytes : mDownloadedBytes.values()) {
                    downloaded += bytes;
                }
                Listener listener = mListener;
                if (listener != null) {
                    listener.onDownloadProgress(AdLoader.this, downloaded, mExpectedBytes);
                }
            }
        }
    };

    AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Must run before startLoading, which passes mAdsContainerDir to the manager and compares
     * callbacks against it. An existing directory is accepted as is; the IOException comes only
     * when the directory is missing and can't be created.
     */
    void prepareForLoadingAds(File adsContainerDir) throws Exception {
        if (!adsContainerDir.isDirectory() && !adsContainerDir.mkdirs()) {
            throw new IOException("Could not create ads directory " + adsContainerDir);
        }
        mAdsContainerDir = adsContainerDir;
    }

    /**
     * Synchronized because startLoading copies the queue under the same lock; ads queued after
     * that copy are not loaded.
     */
    synchronized void queueAd(String identifier, URL packageURL, long byteSize) {
        mQueuedAds.add(new QueuedAd(identifier, packageURL, byteSize));
    }

    /**
     * On the main thread.
     */
    void startLoading() {
        Assertions.assertMainThread();
        List<QueuedAd> ads;
        synchronized (this) {
            ads = new ArrayList<>(mQueuedAds);
        }
        // Registered before any load starts, so no callback from loadAd is missed.
        mAdManager.addPersistentListener(mPersistentListener);
        // Every ad is marked pending before any is reported: an ad already on disk is reported
        // synchronously below, and its checkFinished must not find an empty list while later ads
        // are not yet added.
        for (QueuedAd ad : ads) {
            mPendingAds.add(ad.identifier);
            mExpectedBytes += ad.byteSize;
        }
        for (QueuedAd ad : ads) {
            if (mAdManager.hasLoadedAd(ad.identifier, mAdsContainerDir)) {
                // Goes through the listener, so an ad on disk is handled like a fresh load: it is
                // removed from pending, reported, and may end the run.
                mPersistentListener.onLoaded(ad.identifier, mAdsContainerDir);
            } else {
                mAdManager.loadAd(ad.identifier, ad.packageURL, ad.byteSize, mAdsContainerDir);
            }
        }
        // Covers an empty queue: nothing is pending, so onFinished fires here with failed false.
        // If a synchronous report already finished the run, this does nothing.
        checkFinished();
    }

    /**
     * Does not call onFinished; callbacks that arrive later are dropped by isPending.
     */
    void cancel() {
        mCancelled = true;
        mAdManager.removePersistentListener(mPersistentListener);
    }

    private boolean isPending(String identifier, File containerDir) {
        // The directory check ignores events the manager sends for the same identifier loaded into
        // another directory.
        return !mCancelled && containerDir.equals(mAdsContainerDir) && mPendingAds.contains(identifier);
    }

    private void checkFinished() {
        // mCancelled is set before calling out, so a listener that re-enters, or a late callback,
        // finds the loader done.
        if (mPendingAds.isEmpty() && !mCancelled) {
            mCancelled = true;
            mAdManager.removePersistentListener(mPersistentListener);
            Listener listener = mListener;
            if (listener != null) {
                listener.onFinished(this, mFailed);
            }
        }
    }
}
