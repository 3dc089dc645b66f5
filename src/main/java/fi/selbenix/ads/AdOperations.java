/*
 * Loads ad packages into container directories, keeps each ad's state in the shared AdStates and
 * reports progress through AdManager callbacks. Requests arrive on the main thread. An ad already
 * on disk is reported as loaded. An ad whose URL matches another known ad is copied locally. Any
 * other ad has its zip queued for download, then unzipped and moved from its temp dir into the
 * container. Copy, unzip and delete run on a background HandlerThread and post their results back
 * to the main handler, which updates state. Copies whose source is still downloading wait in a
 * deferred list, one of which is replayed whenever a copy, download or unzip ends.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.Unzip;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class AdOperations {
    private final AdManager mAdManager;
    private final Handler mBackgroundThreadHandler;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mDownloadQueue;
    private final Handler mMainThreadHandler;
    /**
     * Holds the source container of the copy in progress and is cleared by the background thread
     * when that copy ends; volatile so deleteContainer, polling from another thread, sees the
     * change.
     */
    private volatile File mBlockingContainerDir;

    /**
     * Only touched on main-thread paths, so a plain list is enough; it is used first-in first-out
     * through remove(0).
     */
    private final List<Ad> mDeferredCopyAds = new ArrayList<>();

    AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;

        HandlerThread backgroundThread = new HandlerThread("fi.selbenix.ads.adoperations");
        backgroundThread.start();
        mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());
        // Posted as the worker's first message, so it runs on that thread itself, before any copy,
        // unzip or delete, and lowers that thread's priority rather than the caller's.
        mBackgroundThreadHandler.post(new Runnable() {
            public void run() {
                // run this in the new thread: lower it to background priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the ad only when it is in EXISTS and its directory is really present; otherwise
     * null. If the state says EXISTS but the directory is gone, all ad states are re-verified
     * first.
     */
    Ad getAd(String identifier, File containerDir) {
        Assertions.assertMainThread();

        Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            Log.debug("Ad does not exist.");
            ad = null;
        } else if (ad.getState() != Ad.State.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");
            ad = null;
        } else if (!ad.getDir().exists()) {
            // do not trust ad.State.EXISTS (maybe the container dir has been deleted without calling deleteContainer())
            verifyAllAds();
            ad = null;
        }
        return ad;
    }

    void loadAd(String identifier, URL url, long expectedLength, File containerDir) {
        Assertions.assertMainThread();

        Log.debug("Requesting load for ad '" + identifier + "', url '" + url + "', containerDir '" + containerDir.getAbsolutePath() + "'.");

        // When AdStates reports another ad with this URL, the new entry reuses that ad's files
        // instead of downloading them again.
        Ad existingAd = mAdStates.getExistingAdWithUrlIgnoringDetails(url, identifier, containerDir);
        if (existingAd != null) {
            // another ad with the same URL already exists

            Ad ad = createNewAd(identifier, url, expectedLength, containerDir);

            // Copying now would read a download that is still in progress, so the new ad waits in
            // the deferred list and is replayed through loadAd once a load ends. No onLoadStarted
            // is posted on this path.
            if (existingAd.getState() == Ad.State.DOWNLOADING) {
                Log.debug("Ad is still downloading, deferring copy.");

                // add this ad to the deferred ads
                mDeferredCopyAds.add(ad);
            } else {
                copyExistingAd(existingAd, ad);
            }
            return;
        }

        Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            ad = createNewAd(identifier, url, expectedLength, containerDir);
        } else if (!ad.getRemoteURL().equals(url)) {
            // url has changed since last download
            Log.debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
            // The old entry is removed and its directory deleted in the background before a fresh
            // entry with the new URL is registered.
            performDeleteAd(identifier, containerDir);
            ad = createNewAd(identifier, url, expectedLength, containerDir);
        }

        mAdManager.postOnLoadStarted(ad.getIdentifier(), ad.getContainerDir());

        // An ad that is downloading or copying is left alone so it is not fetched twice. An ad in
        // EXISTS with its directory present is reported as loaded at once. One whose directory has
        // vanished falls through to a new download.
        if (ad.isOrWillBeAvailableOnDisk()) {
            if (ad.getState() != Ad.State.EXISTS) {
                Log.debug("Ad is already downloading or copying.");
                return;
            }
            if (ad.getDir().exists()) {
                mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                return;
            }
            // do not trust ad.State.EXISTS (maybe the container dir has been deleted without calling deleteContainer())
            verifyAllAds();
        }

        downloadAd(ad);
    }

    /**
     * Registers the ad in AdStates before any work starts, so later lookups and adHasBeenDeleted
     * can find it.
     */
    private Ad createNewAd(String identifier, URL url, long expectedLength, File containerDir) {
        Ad ad = new Ad(identifier, url, containerDir, mAdManager);
        ad.setByteSize(expectedLength);
        mAdStates.add(ad);
        return ad;
    }

    // delete ad from the main thread (without a callback on the adManager)
    void deleteAd(String identifier, File containerDir) {
        Assertions.assertMainThread();

        performDeleteAd(identifier, containerDir);
    }

    // delete container (blocking while an ad is being copied from it)
    void deleteContainer(File containerDir) {
        // The copy clears mBlockingContainerDir on the background thread before posting its result
        // to the main thread, so waiting here, even on the main thread, cannot stall that copy.
        waitUntilContainerIsFree(containerDir);
        mAdStates.removeContainer(containerDir);
    }

    private void waitUntilContainerIsFree(File containerDir) {
        // Only the source container of the current copy blocks. An interrupt is logged and the
        // waiting goes on.
        while (mBlockingContainerDir != null && mBlockingContainerDir.equals(containerDir)) {
            try {
                // while in blocking state, only check once per 100ms to avoid using the CPU too much.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.error(e);
            }
        }
    }

    /**
     * A null state, meaning no entry, gives false. The result is true exactly when the state is
     * DOWNLOADING or COPYING.
     */
    boolean isLoadingAd(String identifier, File containerDir) {
        Ad.State state = mAdStates.getState(identifier, containerDir);
        boolean adExists = state != null;
        boolean adIsLoading = state == Ad.State.DOWNLOADING || state == Ad.State.COPYING;
        return adExists && adIsLoading;
    }

    private void copyExistingAd(final Ad adToCopy, final Ad newAd) {
        mBlockingContainerDir = adToCopy.getContainerDir();

        Log.debug("Copying ad '" + adToCopy.getIdentifier() + "' to '" + newAd.getIdentifier() + "'...");

        // COPYING is set on the main thread before the work is posted, so isLoadingAd and a
        // repeated loadAd see it at once.
        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());

        // do the copy in the background thread
        mBackgroundThreadHandler.post(new Runnable() {
            public void run() {
                final boolean copiedSuccessfully = performAdCopy(adToCopy, newAd);
                mBlockingContainerDir = null;
                mMainThreadHandler.post(new Runnable() {
                    public void run() {
                        // If the target ad was deleted during the copy, no load callback is sent,
                        // but the deferred list is still served.
                        if (adHasBeenDeleted(newAd)) {
                            checkForDeferredAds();
                            return;
                        }
                        if (copiedSuccessfully) {
                            mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());
                        } else {
                            Log.error("Local copy failed for ad '" + newAd + "'.");
                            // On failure the entry is kept but reset to NEW, unlike download
                            // failures, which remove the entry.
                            mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoadFailed(newAd.getIdentifier(), newAd.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    private boolean performAdCopy(Ad adToCopy, Ad newAd) {
        Assertions.assertNotMainThread();

        boolean success = true;
        // If the copy fails, the partly copied target is deleted so no half-filled directory is
        // left behind. A failed delete is only logged.
        boolean directoryCopied = Helpers.copyDirectory(adToCopy.getDir(), newAd.getDir());
        if (!directoryCopied) {
            Log.error("Error while copying '" + adToCopy.getDir().getPath() + "' to '" + newAd.getDir().getPath() + "', deleting target.");
            boolean deletedOK = Helpers.deleteDirectory(newAd.getDir());
            if (!deletedOK) {
                Log.error("Could not delete '" + newAd.getDir().getPath() + "'.");
            }
            success = false;
        }
        return success;
    }

    private void downloadAd(final Ad ad) {
        // DOWNLOADING is set before the temp dir check, so the ad counts as loading from this
        // point on.
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());

        File tempDir = ad.getTempDir();
        // If the temp dir cannot be created, the entry is removed and the failure reported, so the
        // next loadAd starts from scratch.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            Log.error("Could not create temp directory: " + tempDir.getAbsolutePath());
            // Removed as after a failed download, so the next load starts fresh.
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
            return;
        }
        // The zip goes to <tempDir>/<identifier>.zip, which unzipAd later extracts and deletes.
        File destinationFile = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), destinationFile);
        download.setListener(new URLDownload.Listener() {
            // Each download gets its own listener, and this flag makes sure completion is handled
            // only once, even if onCompletion is delivered again.
            private boolean mDownloadCompleted = false;

            @Override
            public void onStart(URLDownload urlDownload) {
                onAdDownloadStart(urlDownload, ad);
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception error) {
                if (!mDownloadCompleted) {
                    mDownloadCompleted = true;
                    onAdDownloadCompletion(urlDownload, success, ad);
                }
            }

            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                onAdDownloadProgress(urlDownload, ad);
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private void onAdDownloadStart(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        // An ad deleted while its download waited in the queue has the download cancelled and
        // reported as failed.
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        } else {
            mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    private void onAdDownloadCompletion(final URLDownload download, boolean success, Ad ad) {
        Assertions.assertMainThread();

        boolean adHasBeenDeleted = adHasBeenDeleted(ad);
        if (adHasBeenDeleted) {
            Log.debug("Ad no longer exists.");
            // The zip of a deleted ad is removed here. The code below then takes the failure path
            // because adHasBeenDeleted is true.
            download.getDestinationFile().delete();
        }

        // A byte size of zero or less means "unknown" and skips the check. For example, an
        // expected 5000 bytes against 4999 received counts as a failure.
        boolean byteSizeMatches = ad.getByteSize() <= 0 || download.getReceivedTotalLength() == ad.getByteSize();

        // Both 200 and 206 count as success. Any other status, even with success true, removes the
        // entry and reports failure.
        boolean httpCodeOK = download.getHttpStatusCode() == 200 ||
                download.getHttpStatusCode() == 206; // 206 == Partial Content

        if (success && httpCodeOK && byteSizeMatches && !adHasBeenDeleted) {
            adDownloaded(ad, download);
            return;
        }

        Log.error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
        mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
        mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        checkForDeferredAds();
    }

    private void onAdDownloadProgress(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        } else {
            // The size given by the caller wins over the server's. For example, a byte size of 0
            // with a server-reported length of 0 is sent as -1.
            long expectedLength = ad.getByteSize() > 0 ? ad.getByteSize() : download.getExpectedTotalContentLength();
            if (expectedLength <= 0) {
                expectedLength = -1; // indicates unknown content length
            }
            mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(), download.getReceivedTotalLength(), expectedLength);
        }
    }

    // returns true if the download was cancelled, false otherwise
    private boolean cancelDownloadIfNeeded(URLDownload download, Ad ad) {
        boolean cancelled = false;
        if (adHasBeenDeleted(ad)) {
            Log.debug("Ad no longer exists.");
            download.cancel();
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * True when AdStates has no entry for this identifier and container, or when the entry is in
     * DELETED. The lookup is by key, so a newer entry under the same key counts as not deleted.
     */
    private boolean adHasBeenDeleted(Ad adDownloaded) {
        Ad downloadingAd = mAdStates.getAd(adDownloaded.getIdentifier(), adDownloaded.getContainerDir());
        boolean adDeleted = downloadingAd == null;
        if (adDeleted || downloadingAd.getState() == Ad.State.DELETED) {
            adDeleted = true;
        }
        return adDeleted;
    }

    private void adDownloaded(final Ad ad, final URLDownload download) {
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());

        // Unzipping runs on the background thread, and the state change and callbacks run back on
        // the main thread, like every other AdStates update here.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean unzippedSuccessfully = unzipAd(download.getDestinationFile(), ad);

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (unzippedSuccessfully) {
                            mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        } else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }

                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    private void checkForDeferredAds() {
        // Only the oldest deferred ad is resumed per call, by replaying loadAd with its stored
        // identifier, URL, size and container.
        if (mDeferredCopyAds.size() != 0) {
            Log.debug("Deferred ads exist.");
            Ad ad = mDeferredCopyAds.remove(0);
            loadAd(ad);
        }
    }

    private void loadAd(Ad ad) {
        loadAd(ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir());
    }

    private boolean unzipAd(File zipFile, Ad ad) {
        Assertions.assertNotMainThread();

        // Extracts to <tempDir>/<identifier> first and only renames into the container at the end,
        // so an incomplete ad never sits under the container path.
        File destinationDir = new File(ad.getTempDir(), ad.getIdentifier());

        Unzip unzip = new Unzip();
        boolean unzipOK = unzip.extract(zipFile, destinationDir);
        if (!unzipOK) {
            Log.error("Unzipping of ad failed: " + zipFile);
            return false;
        }
        boolean success = true;
        // A failed zip delete and a failed MRAID copy are only logged. Only extraction and the
        // final rename decide the result.
        if (!zipFile.delete()) {
            Log.error("Could not delete file: " + zipFile.getName());
        }

        // copy in mraid.js to the temp dir
        if (!mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir())) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        File adDir = new File(ad.getContainerDir(), ad.getIdentifier());

        // Any older copy of the ad in the container is removed first. If that delete fails, the
        // rename is still tried.
        if (adDir.exists()) {
            Log.debug("Ad directory already exists, deleting.");
            if (!Helpers.deleteDirectory(adDir)) {
                Log.error("Could not delete directory: " + adDir.getName());
                // failed, but try anyway..
            }
        }

        if (!adDir.getParentFile().exists()) {
            Log.debug("trying to rename to dir where parent dir does not exist, creating: " + adDir.getParentFile());
            //noinspection ResultOfMethodCallIgnored
            adDir.getParentFile().mkdirs();
        }

        // The rename moves the extracted directory into <containerDir>/<identifier>, the path that
        // getAd and performDeleteAd use.
        if (!(destinationDir.renameTo(adDir))) {
            Log.error("Could not move ad from temp to container, failed to rename directory: " + destinationDir + " to: " + adDir);
            success = false;
        }

        return success;
    }

    private void performDeleteAd(final String identifier, final File containerDir) {
        Log.debug("Deleting ad '" + identifier + "' from container: " + containerDir.getPath());

        // The entry is removed at once on the calling thread, so an in-flight download or copy
        // sees the deletion through adHasBeenDeleted. The files are deleted later on the
        // background thread, and a missing directory only logs a warning.
        mAdStates.removeAd(identifier, containerDir);

        // delete ads in background
        mBackgroundThreadHandler.post(new Runnable() {
            public void run() {
                File dir = new File(containerDir, identifier);
                if (!dir.exists()) {
                    Log.warn("No ad with identifier '" + identifier + "' found in container: " + containerDir.getPath());
                } else if (Helpers.deleteDirectory(dir)) {
                    Log.debug("Ad '" + identifier + "' deleted.");
                } else {
                    Log.error("Could not delete " + dir.getPath());
                }
            }
        });
    }

    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened because a container directory has been deleted without calling deleteContainer().");
        // Has AdStates re-check every entry. getAd and loadAd call this when an ad in EXISTS has
        // no directory on disk.
        mAdStates.verifyAllAds();
    }
}
