/*
 * Processes one issue on a private single-thread executor: it loads the partial issue JSON,
 * collects page orientations that still need image, thumbnail or link work, queues the issue's ads
 * on an AdLoader, and submits a PageOrientationProcessOperation to the RuleEngine once each page's
 * source file or ad is present. Files become available either by scanning the issue folder at
 * start or through addedFileWithRelativePath, and allFilesAdded then fails the run if non-ad pages
 * or link data are still waiting. Operation results come back through Operation.Listener; they
 * update counters, rewrite the partial JSON, and trigger the ready-to-open and finish checks. The
 * waiting lists, counters and operation list are changed only on the internal executor, while
 * listener callbacks are posted to the thread that constructed the processor. Callers set the
 * listener, call beginProcessing once, report files, and may cancel at any time.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener of every operation it submits, so completion and failure of page work
 * arrive through operationDidFinish and operationDidFailWithError.
 */
class IssueProcessor implements Operation.Listener {

    /**
     * Builds one Thumbnail per image size of the orientation except the first size returned by
     * allImageSizes. That list must hold at least one size, because subList(1, 0) on an empty list
     * throws. Each thumbnail gets a JPEG file reference. No file is written here; the operation
     * produces the files later.
     */
    private static ArrayList<Thumbnail> createThumbnails(PageOrientation pageOrientation) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

        Page page = pageOrientation.getPage();
        ArrayList<Size> thumbnailSizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());
        thumbnailSizes = new ArrayList<Size>(thumbnailSizes.subList(1, thumbnailSizes.size()));
        for (Size thumbnailSize : thumbnailSizes) {
            // Sizes are formatted with a cast to long, so a fractional width or height would give
            // a misleading file name; the assertions require whole numbers.
            Assertions.assertTrue((int) thumbnailSize.width == thumbnailSize.width);
            Assertions.assertTrue((int) thumbnailSize.height == thumbnailSize.height);

            PageFileReference.PageFileReferenceType fileType = PageFileReference.PageFileReferenceType.JPEG;

            // Thumbnails of non-ad pages with an image file go into the same folder as that image file
            String fileFolderName = "";
            // Ad pages and pages without a file path keep an empty folder, so their thumbnail path
            // is a bare file name relative to the issue base path.
            if (!pageOrientation.getPage().isAdPage() && pageOrientation.getPageFileReference().getFilePath() != null) {
                // getParent returns null for a path with no separator, which the null check below
                // treats the same as an empty folder.
                fileFolderName = new File(pageOrientation.getPageFileReference().getFilePath()).getParent();
            }

            // Locale.US keeps digits and lower-casing independent of the device locale. For
            // example, zero-based page index 2, orientation PORTRAIT and size 200x300 give
            // "thumb_3_portrait_200x300." followed by the JPEG extension.
            String thumbnailFileName = String.format(Locale.US, "thumb_%d_%s_%dx%d.%s",
                    page.getIndexInIssue() + 1,
                    pageOrientation.getOrientation().toString().toLowerCase(Locale.US),
                    (long) thumbnailSize.width, (long) thumbnailSize.height,
                    fileType.getFileExtension());

            String thumbnailPath = thumbnailFileName;
            if (fileFolderName != null && fileFolderName.length() > 0) {
                thumbnailPath = fileFolderName + File.separator + thumbnailFileName;
            }

            PageFileReference thumbnailFileReference = new PageFileReference();
            thumbnailFileReference.setFilePath(thumbnailPath);
            thumbnailFileReference.setType(fileType);

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(thumbnailFileReference);
            thumbnail.setSize(thumbnailSize);

            thumbnails.add(thumbnail);
        }
        return thumbnails;
    }

    /**
     * Every callback is posted to the constructing thread's Handler, and none is delivered after
     * cancel or while no listener is set.
     */
    public interface Listener {
        /**
         * jsonData is the final issue JSON encoded with the platform default charset.
         * hasUnprocessedAdPages is true when some ad's pages were left unprocessed because the ad
         * failed to load.
         */
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] jsonData, boolean hasUnprocessedAdPages);
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception error);
        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float percentage);
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long downloadedBytes, long expectedBytes);
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
    }

    private final AdManager mAdManager;

    /**
     * Read once at start, rewritten atomically after each finished operation that does not
     * complete the issue, and deleted by removeTempFiles.
     */
    private final File mPartialIssueJSONPath;
    /**
     * Root that every relative file path is resolved against. Files already inside it count as
     * ready at start.
     */
    private final File mIssueBasePath;
    private final File mAdsContainerDir;
    private final RuleEngine mRuleEngine;

    private Issue mIssue;

    /**
     * Volatile because the public entry points, the executor and the callback thread all read it.
     * Once set, further entry points and ad callbacks are ignored.
     */
    private volatile boolean mDone;
    /**
     * Set on the caller's thread by cancel and checked inside queued tasks and posted callbacks,
     * so work queued before the cancel still stops.
     */
    private volatile boolean mCancelled;

    /**
     * True once the AdLoader reports it has finished, or right away when the issue has no ads.
     * Finishing requires it.
     */
    private boolean mAdsHaveBeenLoaded;
    /**
     * Guards didFinish. isDone can become true in several checks before mDone is set by the
     * success path.
     */
    private boolean mFinished;
    /**
     * Counts completed or failed operations plus ad orientations given up on. It is decremented
     * when a failed ad orientation is requeued, and it is used only in the progress log.
     */
    private int mTotalProcessedPageOrientations;
    private int mTotalUnprocessedPageOrientations;
    /**
     * Orientations, not yet processed at start, of the spreads shown by the TOC grid for page 0.
     * They decide readiness to open and the progress value. The list stays null when nothing was
     * waiting at start.
     */
    private ArrayList<PageOrientation> mRequiredProcessedPageOrientations;
    private int mProcessedRequiredPageOrientationsCount;
    /**
     * Ad orientations whose ad failed to load. They are taken out of the waiting list and can
     * return there if the same ad later loads.
     */
    private HashSet<PageOrientation> mFailedAdPageOrientations;
    private boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    /**
     * Orientations whose work has not been submitted yet, either because their file or ad is not
     * available or because processing has not started.
     */
    private ArrayList<PageOrientation> mWaitingPageOrientations;
    /**
     * Orientations with a content data path but no links yet. They leave this list once their
     * links file has been read.
     */
    private ArrayList<PageOrientation> mWaitingLinkPageOrientations;

    private boolean mAllFilesHaveBeenAdded;
    /**
     * Relative paths of files that have arrived. It is an ArrayList, so contains is linear and the
     * same path can appear twice without harm.
     */
    private ArrayList<String> mFilesReadyForProcessing;

    private Listener mListener;
    private AdLoader mAdLoader;
    /**
     * Operations submitted to the RuleEngine that have not reported back. They are cancelled
     * together on failure or cancel.
     */
    private ArrayList<Operation> mOperations;
    private boolean mHasBegun;
    /**
     * Bound to the looper of the constructing thread. It delivers listener callbacks and drives
     * the AdLoader.
     */
    private Handler mCallbackHandler;
    /**
     * A single thread, so every queued step runs in submission order and never concurrently with
     * another step.
     */
    private Executor mInternalExecutor;

    IssueProcessor(AdManager adManager, File issueJSONPath,
                   File issueBasePath, File adsContainerDir, RuleEngine ruleEngine) {
        mAdManager = adManager;
        mPartialIssueJSONPath = issueJSONPath;
        mIssueBasePath = issueBasePath;
        mRuleEngine = ruleEngine;
        mAdsContainerDir = adsContainerDir;

        // Looper.myLooper() is the constructing thread's looper, so that thread must have one for
        // callbacks to be delivered.
        mCallbackHandler = new Handler(Looper.myLooper());
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mFilesReadyForProcessing = new ArrayList<String>();
        mOperations = new ArrayList<Operation>();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Cancelling is final and idempotent; after completion or failure it does nothing. Operations
     * are cancelled on the internal executor, and the ad loader on the callback thread.
     */
    public void cancel() {
        if (mCancelled || mDone) {
            return;
        }
        // Set before queuing the cleanup so that tasks already queued and callbacks already posted
        // see it and return early.
        mCancelled = true;
        // The operations list belongs to the internal executor, so they are cancelled there.
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cancelOperationsAndAdLoading();
            }
        });
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    /**
     * Runs on the calling thread only to flip mHasBegun; all loading and scheduling happens in the
     * executor task. A second call throws, while a call after cancel or completion only logs.
     */
    public void beginProcessing() {
        if (mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }
        if (hasBegunProcessing()) {
            throw new IllegalStateException("Processing already began");
        }
        mHasBegun = true;
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure to read or parse the partial JSON ends processing through the
                    // failure callback, since nothing can be scheduled without an issue.
                    mIssue = Issue.loadIssue(mPartialIssueJSONPath);
                    mIssue.setIssueBasePath(mIssueBasePath);
                    mIssue.setAdsContainerPath(mAdsContainerDir);
                } catch (Exception e) {
                    Log.error(e);
                    IssueProcessor.this.failedWithError(new Exception(e));
                    return;
                }

                // Must run before ad loading and thumbnail creation, which both work on the
                // waiting lists built here. The AdLoader callbacks are queued behind this task, so
                // they cannot see those lists missing.
                gatherPageOrientations();

                startLoadingAds();
                // Ads that cannot be prepared fail the processing.
                if (mDone) {
                    return;
                }

                // Covers an issue that was fully processed in an earlier session and has no ads.
                // The link waiting list is not consulted on this path.
                if (mWaitingPageOrientations.size() == 0 && mAdsHaveBeenLoaded) {
                    // We're already done since all pages (including ads) have been processed
                    IssueProcessor.this.didFinish();
                } else {
                    // Thumbnail descriptors must exist before any operation is started for an
                    // orientation, so this precedes the scan and the scheduling.
                    createThumbnailSizes();
                    // Files written in an earlier session are treated like newly reported ones.
                    readFilesAlreadyOnDisk();

                    if (isReadyForProcessing()) {
                        checkForStartingProcessing();

                        // If all files have already been reported, run the final checks now
                        if (mAllFilesHaveBeenAdded) {
                            // allFilesAdded may have run before this task, when mIssue was still
                            // null, so it only set the flag. Calling it again queues the final
                            // completeness checks now that the issue exists.
                            IssueProcessor.this.allFilesAdded();
                        }
                    }
                }
            }
        });
    }

    /**
     * Safe to call before beginProcessing: the path is recorded, and scheduling waits until the
     * issue has been loaded.
     */
    public void addedFileWithRelativePath(final String relativePath) {
        if (mCancelled || mDone) {
            Log.warn("already canceled or done, not adding file: %s", relativePath);
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the executor because cancel may happen after the task was queued
                // but before it runs.
                if (mCancelled) {
                    Log.warn("already canceled not adding file: %s", relativePath);
                    return;
                }
                Log.verbose("adding file to mFilesReadyForProcessing: %s", relativePath);
                mFilesReadyForProcessing.add(relativePath);
                if (!isReadyForProcessing()) {
                    Log.warn("not yet ready for processing, skipping processing start for path %s", relativePath);
                } else {
                    checkForStartingProcessing();
                }
            }
        });
    }

    /**
     * Declares that no more files will arrive. After a last scheduling pass it fails the run if
     * link data or any non-ad orientation is still waiting. Ad orientations may keep waiting,
     * since their ads can still be loading.
     */
    public void allFilesAdded() {
        if (mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mAllFilesHaveBeenAdded = true;
                if (!isReadyForProcessing()) {
                    return;
                }
                checkForStartingProcessing();

                if (mWaitingLinkPageOrientations.size() > 0) {
                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for link processing: '" + mWaitingLinkPageOrientations + "'.");
                    IssueProcessor.this.failedWithError(new Exception("All files added but there are still pageOrientations waiting for link processing, total: " + mWaitingPageOrientations.size() + ", first: " + (mWaitingPageOrientations.size() > 0 ? mWaitingPageOrientations.get(0) : null)));
                    return;
                }

                // make sure we don't still have pending page operations for non-ad pages
                for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                    if (pageOrientation.getPage().isAdPage()) {
                        continue;
                    }
                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for processing: '" + mWaitingPageOrientations + "'.");
                    IssueProcessor.this.failedWithError(new Exception("Non-ad files waiting for processing to start even after all files have been added"));
                    return;
                }
            }
        });
    }

    /**
     * Deletes the partial JSON on the calling thread. It does nothing after cancel or completion
     * and when no path was given.
     */
    public void removeTempFiles() {
        if (mCancelled || mDone) {
            return;
        }
        if (mPartialIssueJSONPath == null) {
            return;
        }
        mPartialIssueJSONPath.delete();
    }

    @Override
    public void operationDidFinish(final Operation operation, Object result) {
        if (mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;
                checkIsIssueReadyToBeOpened();
                // The percentage uses float division, for example 3 of 8 orientations logs
                // "(37%)".
                Log.debug("Processing progress (all page orientations): " + mTotalProcessedPageOrientations + "/" + mTotalUnprocessedPageOrientations + " (" + (int)(100*(float) mTotalProcessedPageOrientations / mTotalUnprocessedPageOrientations) + "%)");
                checkForFinish();
                // The completed issue's JSON is produced by didFinish, so the partial file is only
                // refreshed while work remains.
                if (!isDone()) {
                    // Save the latest info for future use
                    writePartialJSONToDisk();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, final Exception error) {
        if (mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;
                if (operation.isRequired()) {
                    IssueProcessor.this.failedWithError(error);
                } else {
                    // An optional operation may have been the last one.
                    checkIsIssueReadyToBeOpened();
                    checkForFinish();
                }
            }
        });
    }

    /**
     * Runs on the executor because it clears mOperations. Clearing mAdLoader first makes any
     * AdLoader callback already queued fail its "mAdLoader != adLoader" check.
     */
    private void cancelOperationsAndAdLoading() {
        if (mAdLoader != null) {
            final AdLoader adLoader = mAdLoader;
            mAdLoader = null;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is removed before cancel so that the loader's reaction to the
                    // cancel cannot reach this processor.
                    adLoader.setListener(null);
                    adLoader.cancel();
                }
            });
        }
        if (mOperations != null && !mOperations.isEmpty()) {
            for (Operation operation : mOperations) {
                operation.cancel();
            }
            mOperations.clear();
        }
    }

    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    private void readFilesAlreadyOnDisk() {
        readFilesAlreadyOnDiskInternal(mIssueBasePath, "");
    }

    /**
     * Walks the folder recursively and records each regular file by its path relative to the issue
     * base path. For example, base/pages/p1.jpg is recorded as "pages/p1.jpg" with the platform
     * separator. A folder that cannot be listed returns null and is skipped.
     */
    private void readFilesAlreadyOnDiskInternal(File folder, String folderPathInsideIssueBasePath) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + folder + ", path: " + folderPathInsideIssueBasePath);
        }
        File[] contents = folder.listFiles();
        if (contents != null) {
            for (File contentFile : contents) {
                String filePath = contentFile.getName();
                if (folderPathInsideIssueBasePath.length() > 0) {
                    filePath = folderPathInsideIssueBasePath + File.separator + filePath;
                }
                if (contentFile.isDirectory()) {
                    readFilesAlreadyOnDiskInternal(contentFile, filePath);
                } else if (contentFile.isFile()) {
                    mFilesReadyForProcessing.add(filePath);
                }
            }
        }
    }

    /**
     * Must run once per processor, as the assertions check. An orientation can land in both lists:
     * one for missing image or thumbnail work, and one for a content data file whose links are not
     * loaded yet.
     */
    private void gatherPageOrientations() {
        Assertions.assertTrue(mWaitingPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);

        ArrayList<PageOrientation> waitingPageOrientations = new ArrayList<PageOrientation>();
        ArrayList<PageOrientation> waitingLinkPageOrientations = new ArrayList<PageOrientation>();

        for (Page page : mIssue.getPages()) {
            for (PageOrientation potentialPageOrientation : page.getPageOrientations()) {
                if (!potentialPageOrientation.isLargeImageProcessed() ||
                        !potentialPageOrientation.areThumbnailsProcessed()) {
                    waitingPageOrientations.add(potentialPageOrientation);
                }
                if (potentialPageOrientation.getPageFileReference().getContentDataPath() != null && potentialPageOrientation.getLinks() == null) {
                    waitingLinkPageOrientations.add(potentialPageOrientation);
                }
            }
        }

        mWaitingPageOrientations = waitingPageOrientations;
        mWaitingLinkPageOrientations = waitingLinkPageOrientations;
        // Fixed here as the denominator of the progress log; later requeues of ad orientations do
        // not change it.
        mTotalUnprocessedPageOrientations = mWaitingPageOrientations.size();
        mFailedAdPageOrientations = new HashSet<PageOrientation>();

        if (mWaitingPageOrientations.size() != 0) {
            ArrayList<PageOrientation> requiredProcessedPageOrientations = new ArrayList<PageOrientation>();
            // Only orientations of the spreads the TOC grid shows first are required before the
            // issue can be opened, so a reader can start before the rest is processed.
            ArrayList<Spread> tocPages = mIssue.getVisibleSpreadsForTOCGridWithCurrentPage(0);

            for (Spread spread : tocPages) {
                for (Page page : spread.getPages()) {
                    for (PageOrientation pageOrientation : page.getPageOrientations()) {
                        if (!pageOrientation.isLargeImageProcessed() ||
                                !pageOrientation.areThumbnailsProcessed()) {
                            requiredProcessedPageOrientations.add(pageOrientation);
                        }
                    }
                }
            }

            mRequiredProcessedPageOrientations = requiredProcessedPageOrientations;
            mProcessedRequiredPageOrientationsCount = 0;

            // Reports 0 progress only when there is work, so an issue with nothing waiting gets no
            // progress callback from here.
            notifyOfProgress(0f);
        }
    }

    /**
     * Runs on the executor inside beginProcessing. Each AdLoader callback is moved onto the
     * executor and ignored if processing ended or the loader was replaced or cleared.
     */
    private void startLoadingAds() {
        ArrayList<String> adIDs = mIssue.getAdIdentifiers();

        // With no ads there is nothing to wait for, so ad loading counts as finished at once and
        // the finish notification is still sent.
        if (adIDs == null || adIDs.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }

        mAdsHaveBeenLoaded = false;

        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onFinished(final AdLoader adLoader, boolean failed) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) {
                            return;
                        }
                        Log.info("onFinished AdLoader");
                        mAdsHaveBeenLoaded = true;
                        notifyOfAdDownloadFinished();
                        IssueProcessor.this.checkIsIssueReadyToBeOpened();
                        IssueProcessor.this.checkForFinish();
                    }
                });
            }

            @Override
            public void onDownloadProgress(final AdLoader adLoader, final long totalDownloadedBytes, final long totalExpectedBytes) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) {
                            return;
                        }
                        // Guards against an unknown total. For example, 512 of 2048 bytes gives
                        // 25, while an expected size of 0 prints no percentage.
                        long percentage = totalExpectedBytes > 0 ? 100 * totalDownloadedBytes / totalExpectedBytes : 0;

                        String percentageString = "";
                        if (totalExpectedBytes > 0) {
                            percentageString = ", " + percentage + "%";
                        }
                        Log.debug("onDownloadProgress " + totalDownloadedBytes + "/" + totalExpectedBytes + percentageString);
                        notifyOfAdDownloadProgress(totalDownloadedBytes, totalExpectedBytes);
                    }
                });
            }

            @Override
            public void onAdLoaded(final AdLoader adLoader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) {
                            return;
                        }
                        IssueProcessor.this.didEndLoadingAd(identifier, true);
                    }
                });
            }

            @Override
            public void onAdLoadFailed(final AdLoader adLoader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) {
                            return;
                        }
                        IssueProcessor.this.didEndLoadingAd(identifier, false);
                    }
                });
            }
        });

        try {
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch (Exception e) {
            IssueProcessor.this.failedWithError(e);
            return;
        }

        // Every identifier is queued before loading starts; the start itself is posted to the
        // callback thread.
        for (String adId : adIDs) {
            AdInfo adInfo = mIssue.getAdInfo(adId);
            mAdLoader.queueAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize());
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loader is cleared when processing is cancelled or fails
                AdLoader adLoader = mAdLoader;
                if (adLoader != null) {
                    adLoader.startLoading();
                }
            }
        });
    }

    /**
     * Shared entry used after the issue loads, after each file arrives and after allFilesAdded. It
     * schedules whatever became possible and then checks whether everything is done.
     */
    private void checkForStartingProcessing() {
        Assertions.assertNotMainThread();
        if (!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }
        startProcessablePageOrientations();
        checkForFinish();
    }

    /**
     * Skips orientations whose thumbnails are processed or already listed, for example those
     * restored from the partial JSON, so file names are created only once per orientation.
     */
    private void createThumbnailSizes() {
        Assertions.assertNotMainThread();
        for (PageOrientation pageOrientation : mWaitingPageOrientations) {
            // Processed thumbnails must come with a non-empty list; an empty list there would mean
            // the saved data is inconsistent.
            Assertions.assertTrue(!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails().size() > 0);

            if (pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() != null) {
                continue;
            }
            ArrayList<Thumbnail> thumbnails = createThumbnails(pageOrientation);
            pageOrientation.setThumbnails(thumbnails);
        }
    }

    /**
     * Done means no outstanding operations, no unscheduled orientations, no missing link data and
     * ad loading finished. Failed ad orientations do not block it because they are no longer in
     * the waiting list.
     */
    private boolean isDone() {
        return (mOperations == null || mOperations.isEmpty()) && mWaitingPageOrientations.isEmpty() && mAdsHaveBeenLoaded && mWaitingLinkPageOrientations.isEmpty();
    }

    /**
     * Called repeatedly; each call schedules only what its inputs now allow. The index is
     * decremented after each removal so the element that shifts into the removed slot is not
     * skipped.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();
        if (mIssue.getIssueBasePath() == null) {
            throw new IllegalStateException("Issue base path is null");
        }

        if (mWaitingLinkPageOrientations.size() > 0) {
            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {
                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);
                String linksFileRelativePath = pageOrientation.getPageFileReference().getContentDataPath();

                // The links file has not arrived yet; the orientation stays in the list for a
                // later pass.
                if (!mFilesReadyForProcessing.contains(linksFileRelativePath)) {
                    continue;
                }
                File linksFile = new File(mIssue.getIssueBasePath(), linksFileRelativePath);
                ContentDataLoader contentDataLoader = new ContentDataLoader();
                ArrayList<ContentDataLink> links = contentDataLoader.loadContentDataLinks(linksFile);
                // Links stay null when the file gives none. The orientation is removed from the
                // list anyway, so the file is not read again.
                if (links != null && links.size() > 0) {
                    pageOrientation.setLinks(links);
                }
                mWaitingLinkPageOrientations.remove(i);
                i--;
            }
        }

        for (int i = 0; i < mWaitingPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingPageOrientations.get(i);

            if (pageOrientation.getPage().getAdID() == null) {
                String baseFilePath = pageOrientation.getPageFileReference().getFilePath();
                if (!mFilesReadyForProcessing.contains(baseFilePath)) {
                    // No base image available yet, so we can't create thumbnails from it
                    continue;
                }

                // For a non-ad page the arrival of its image file is what makes the large image
                // count as processed; only thumbnails may still need an operation.
                pageOrientation.setLargeImageProcessed(true);
            } else if (!pageOrientation.getPage().isAdLoaded()) {
                continue;
            }

            // Everything is in place, start processing the page orientation
            mWaitingPageOrientations.remove(i);
            i--;

            // An orientation whose work is already complete leaves the waiting list without an
            // operation. For example, a page restored from partial JSON with processed thumbnails
            // just needs its file to arrive.
            if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                Operation pageOrientationProcessOperation;

                // Ad pages with a loaded ad read their bitmaps through AdPageBitmapProvider; all
                // others use PageBitmapProvider and pass true instead of false as the third
                // argument.
                if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
                    pageOrientationProcessOperation = new PageOrientationProcessOperation(pageOrientation, new AdPageBitmapProvider(pageOrientation), false);
                } else {
                    pageOrientationProcessOperation = new PageOrientationProcessOperation(pageOrientation, new PageBitmapProvider(pageOrientation), true);
                }
                // The listener is set before the RuleEngine can run the operation, so no result is
                // missed. A result that arrives early is queued on this executor behind the
                // current task, which adds the operation to mOperations before that result removes
                // it.
                pageOrientationProcessOperation.setListener(this);
                mRuleEngine.addOperation(pageOrientationProcessOperation);
                mOperations.add(pageOrientationProcessOperation);
            }
        }
    }

    /**
     * Moves the orientations of one ad between the waiting list and the failed set, then reruns
     * scheduling and both checks. A failure is counted as processed so that progress still moves;
     * a later success undoes that count.
     */
    private void didEndLoadingAd(String adIdentifier, boolean succeeded) {
        Assertions.assertNotMainThread();
        if (succeeded) {
            // Move previously failed page orientations of this ad without processed thumbnails back to waiting ones
            for (PageOrientation waitingPageOrientation : (HashSet<PageOrientation>) mFailedAdPageOrientations.clone()) {
                if (waitingPageOrientation.getPage().getAdID().equals(adIdentifier) && !waitingPageOrientation.areThumbnailsProcessed()) {
                    Assertions.assertTrue(!mWaitingPageOrientations.contains(waitingPageOrientation));
                    Assertions.assertTrue(mFailedAdPageOrientations.contains(waitingPageOrientation));
                    mWaitingPageOrientations.add(waitingPageOrientation);
                    mFailedAdPageOrientations.remove(waitingPageOrientation);
                    mTotalProcessedPageOrientations--;
                }
            }

            // Mark the pages of this ad as loaded so they can be processed
            for (PageOrientation waitingPageOrientation : mWaitingPageOrientations) {
                // Setting the flag on the page is what lets startProcessablePageOrientations
                // schedule its orientations below.
                if (waitingPageOrientation.getPage().getAdID() != null && waitingPageOrientation.getPage().getAdID().equals(adIdentifier) && !waitingPageOrientation.getPage().isAdLoaded()) {
                    waitingPageOrientation.getPage().setAdLoaded(true);
                }
            }
        } else {
            // Move any page orientation with the ad to failed ones
            for (PageOrientation waitingPageOrientation : (ArrayList<PageOrientation>) mWaitingPageOrientations.clone()) {
                if (waitingPageOrientation.getPage().getAdID() != null && waitingPageOrientation.getPage().getAdID().equals(adIdentifier)) {
                    Assertions.assertTrue(mWaitingPageOrientations.contains(waitingPageOrientation));
                    Assertions.assertTrue(!mFailedAdPageOrientations.contains(waitingPageOrientation));
                    mFailedAdPageOrientations.add(waitingPageOrientation);
                    mWaitingPageOrientations.remove(waitingPageOrientation);
                    mTotalProcessedPageOrientations++;
                }
            }
        }

        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * Recounts the required orientations on every call, reports progress when the count changed,
     * and notifies readiness once no required orientation is blocking. It throws if called before
     * beginProcessing, which would mean a wrong call order.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }

        if (!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }

        if (mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            return;
        }

        boolean requiredPageOrientationsProcessed = true;

        if (mRequiredProcessedPageOrientations != null) {
            int newProcessedRequiredPageOrientationsCount = 0;

            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {

                Page page = pageOrientation.getPage();

                boolean imageProcessed = pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed();
                boolean adLoadingFailed = mFailedAdPageOrientations.contains(pageOrientation);
                // An orientation whose page has an ad ID always has
                // imageProcessedOrAdForSureMissing true, so errorCondition can only hold for
                // orientations of pages without an ad ID whose image or thumbnails are unfinished.
                boolean adLoadedOrWillNever = !(page.getAdID() != null && !page.isAdLoaded() && !adLoadingFailed);
                boolean imageProcessedOrAdForSureMissing = imageProcessed || page.getAdID() != null;
                boolean errorCondition = adLoadedOrWillNever && !imageProcessedOrAdForSureMissing && !adLoadingFailed;

                if (errorCondition) {
                    requiredPageOrientationsProcessed = false;
                } else {
                    newProcessedRequiredPageOrientationsCount++;
                }
            }

            // Progress is the fraction of required orientations not blocking. For example, 3 pages
            // without an ad ID of which 1 is done, plus 1 ad page, give 2 of 4, so 0.5 is
            // reported. With no required list, readiness follows at once.
            if (mProcessedRequiredPageOrientationsCount != newProcessedRequiredPageOrientationsCount) {
                mProcessedRequiredPageOrientationsCount = newProcessedRequiredPageOrientationsCount;
                notifyOfProgress((float) mProcessedRequiredPageOrientationsCount / (float)mRequiredProcessedPageOrientations.size());
            }
        }

        if (!requiredPageOrientationsProcessed) {
            return;
        }

        issueIsReadyToBeOpened();
    }

    /**
     * The flag set here makes the notification fire at most once per processor. The RuleEngine is
     * told the issue's ID so it can act on the mandatory pages being done.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;

        mRuleEngine.mandatoryPagesProcessed(mIssue.getID());

        notifyIssueIsReadyToBeOpened(mIssue);
    }

    private void checkForFinish() {
        Assertions.assertNotMainThread();
        if (!isDone()) {
            return;
        }
        didFinish();
    }

    /**
     * The ready check runs first so a listener always receives the ready-to-open callback before
     * success. The JSON is built on the callback thread, and the remaining steps return to the
     * executor because failedWithError and the success path assert they are off the main thread.
     */
    private void didFinish() {
        // Several checks can see the issue done before mDone is set; it finishes once.
        if (mFinished) {
            return;
        }
        mFinished = true;
        checkIsIssueReadyToBeOpened();
        notifyOfProgress(1f);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mIssue.setMandatoryPagesProcessed(true);
                JSONObject jsonObject;
                try {
                    jsonObject = mIssue.jsonRepresentation();
                } catch (final JSONException e) {
                    Log.error(e);
                    mInternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            IssueProcessor.this.failedWithError(new Exception(e));
                        }
                    });
                    return;
                }
                final JSONObject finalJsonObject = jsonObject;
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // getBytes() uses the platform default charset.
                        byte[] jsonData = finalJsonObject.toString().getBytes();
                        succeededWithIssueDataRepresentation(mIssue, jsonData);
                    }
                });
            }
        });
    }

    /**
     * The integrity check reports its own failure, so a false result just returns. mDone is set
     * before notifying so that any later entry point or operation result is ignored.
     */
    private void succeededWithIssueDataRepresentation(Issue issue, byte[] dataRepresentation) {
        Assertions.assertNotMainThread();
        boolean integrityOK = assertIntegrity();

        if (mCancelled || !integrityOK) {
            return;
        }

        // Any ad orientation still in the failed set means some ad pages were never rendered.
        boolean hasUnprocessedAdPages = mFailedAdPageOrientations.size() > 0;
        mDone = true;
        notifyDidSucceed(issue, dataRepresentation, hasUnprocessedAdPages);
    }

    /**
     * Checks only non-ad pages: each orientation must have its large image and thumbnails marked
     * processed and every thumbnail file must exist under the issue base path. Each failure is
     * reported here before returning false.
     */
    private boolean assertIntegrity() {
        try {
            for (Page page : mIssue.getPages()) {
                if (mCancelled) {
                    return false;
                }
                if (page.isAdPage()) {
                    continue;
                }
                for (PageOrientation pageOrientation : page.getPageOrientations()) {
                    if (!pageOrientation.isLargeImageProcessed()) {
                        IssueProcessor.this.failedWithError(new Exception("Large image not processed"));
                        return false;
                    }
                    if (!pageOrientation.areThumbnailsProcessed()) {
                        IssueProcessor.this.failedWithError(new Exception("Thumbnails not processed"));
                        return false;
                    }
                    // A portrait orientation on a spread that uses landscape layout for thumbnails
                    // may have an empty thumbnail list; every other orientation needs at least one
                    // thumbnail.
                    boolean hasAllThumbnails = (page.getSpread().getShouldUseLandscapeLayoutForThumbnails() && pageOrientation.getOrientation() == Issue.Orientation.PORTRAIT) || pageOrientation.getThumbnails().size() > 0;
                    if (!hasAllThumbnails) {
                        IssueProcessor.this.failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }
                    for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                        if (thumbnail.getFileReference().getFilePath() == null) {
                            IssueProcessor.this.failedWithError(new Exception("Thumbnail doesn't have file path"));
                            return false;
                        }
                        File thumbnailFile = new File(mIssueBasePath, thumbnail.getFileReference().getFilePath());
                        if (!thumbnailFile.exists()) {
                            IssueProcessor.this.failedWithError(new Exception("Thumbnail file doesn't exist"));
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("unexpected error from assertIntegrity", e);
            // Fail explicitly so that the listener gets a callback
            IssueProcessor.this.failedWithError(new Exception(e));
            return false;
        }
        return true;
    }

    /**
     * Writes the partial issue metadata JSON to disk.
     */
    private void writePartialJSONToDisk() {
        Assertions.assertNotMainThread();

        JSONObject jsonObject;
        try {
            jsonObject = mIssue.jsonRepresentation();
        } catch (JSONException e) {
            Log.error(e);
            // Do not notify about failures that happen when writing the Partial Issue JSON to disk. It is written again on the next finished operation.
            return;
        }
        byte[] rawData = jsonObject.toString().getBytes();
        // AtomicFile keeps the previous complete file if the write does not finish, so a crash
        // does not leave a truncated partial JSON for the next start.
        AtomicFile metadataJSONFile = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = metadataJSONFile.startWrite();
            fileOutputStream.write(rawData);
            metadataJSONFile.finishWrite(fileOutputStream);
            return;
        } catch (IOException e) {
            Log.error(e);
        }
        // Reached only when writing threw; a successful write returns before this line.
        IOUtils.failSilently(metadataJSONFile, fileOutputStream);
    }

    /**
     * Ignored after cancel. Setting mDone stops the public entry points and the ad callbacks, and
     * the cancellation of outstanding operations and the ad loader must run here on the executor.
     */
    private void failedWithError(Exception error) {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }
        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(error);
    }

    /**
     * Each notify method posts to the callback thread and rechecks shouldNotNotify when it runs,
     * so a cancel that happens after posting still suppresses the callback.
     */
    private void notifyDidSucceed(final Issue issue, final byte[] data, final boolean hasUnprocessedAdPages) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, data, hasUnprocessedAdPages);
            }
        });
    }

    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
            }
        });
    }

    /**
     * The value is a fraction from 0 to 1, not a percentage: 0 when work is gathered, the required
     * ratio during processing and 1 when finished.
     */
    private void notifyOfProgress(final float percentage) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, percentage);
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long downloadedBytes, final long expectedByte) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, downloadedBytes, expectedByte);
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
            }
        });
    }

    private void notifyFailedWithError(final Exception error) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorFailure(IssueProcessor.this, error);
            }
        });
    }

    /**
     * mDone is not part of this check, so the final success or failure callback is still delivered
     * after mDone has been set.
     */
    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }
}
