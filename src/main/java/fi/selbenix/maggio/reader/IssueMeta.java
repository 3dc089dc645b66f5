/*
 * Tracks one issue's download, extraction and processing on disk, and drives them through an
 * IssueLoadContext built by the Factory. It keeps two LoadState copies. The external one is read
 * by the public methods and changed on the thread whose Handler was captured when a load or
 * preparation started. The internal clone is changed on the file-system executor and saved as
 * state.json, which loadMetadata reads back to resume later. Load-context events hop from the
 * listener to the executor (update and save the internal state), then back through the Handler
 * (update the external state, notify the LoadDelegate), and each hop rechecks that the context is
 * still current. Once enough pages are processed, startPreparingForPresentation loads the issue
 * JSON, checks ads and builds the view model before answering PreparationListeners, after which
 * intentForReadingActivity can build the reading Intent.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.SpeedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a specific Issue and uses {@link IssueLoadContext} to load it.
 */
public class IssueMeta
{
    /**
     * Listener for when the IssueMeta instance has been prepared for presentation. This
     * refers to the process of parsing the downloaded files etc, during which
     * the UI should not be blocked.
     */
    public interface PreparationListener
    {
        /**
         * Issue or partial issue has been successfully prepared for presentation.
         * @param issueMeta the meta that has issue to render, never null.
         */
        void onIssueMetaPrepared(@NonNull final IssueMeta issueMeta);

        /**
         * Issue preparation for presentation failed.
         * @param issueMeta the meta that was still loading.
         * @param error Error describing in more detail what happened.
         */
        void onIssueMetaPreparationFailed(@NonNull IssueMeta issueMeta, @NonNull final Exception error);
    }

    /**
     * Load state of the Issue.
     */
    public static class LoadState
    {
        /**
         * Coarse phase of the load, read by isLoading and the readiness checks;
         * updateStateAfterEvent derives it from the done flags, while the start, continue, cancel
         * and failure paths set it directly.
         */
        protected enum State
        {
            /**
             * isLoading treats this, like INITIALIZED and PROCESSED, as not loading.
             */
            INVALID,
            /**
             * Idle phase that startDownload, continueDownload and continueProcessing require; the
             * constructor, cancel, a failed load, continuePreparation and loadMetadata (when not
             * fully processed) set it, with the done flags left as they are.
             */
            INITIALIZED,
            /**
             * Set by startDownload and continueDownload, and by updateStateAfterEvent whenever the
             * download flag is still false.
             */
            DOWNLOADING,
            /**
             * Set by continueProcessing, and by updateStateAfterEvent once the download is done
             * but processing is not; together with mandatory pages processed it already allows
             * preparation for presentation.
             */
            PROCESSING,
            /**
             * Reached when all three done flags are true (through updateStateAfterEvent or
             * loadMetadata) or when the load-succeeded event arrives; continuePreparation drops
             * from here back to INITIALIZED when ads are missing.
             */
            PROCESSED
        }

        private State mState;
        /**
         * Selects the metadata-N.xml, partial_issue-N.json and issue-N.json file names; zero means
         * nothing has been started or restored, which isDownloadStartable requires and the
         * continuable checks reject.
         */
        private int mMetadataVersion;
        /**
         * Selects the contents-N extraction directory; at zero or below getExtractionDirectory
         * returns null, so the issue can't be prepared for presentation.
         */
        private int mArchiveVersion;
        /**
         * The three done flags are saved to state.json and restored by loadMetadata, which
         * recomputes the phase from them.
         */
        private boolean mIsDoneDownloading;
        private boolean mIsDoneExtracting;
        private boolean mIsDoneProcessing;
        /**
         * Latest processing progress from the load context, documented by LoadDelegate as 0.0 to
         * 1.0; held in memory only and reset to 0 when a load ends.
         */
        private float mProcessingProgress;
        /**
         * Set by the started-download event and cleared when a load ends; not saved, and while
         * true isDownloadStartable returns false.
         */
        private boolean mHasDownloadBegun;
        /**
         * Byte offset reported with the HTTP response of a resumed transfer; reset to 0 when a
         * load ends.
         */
        private long mBytesDownloadedBeforeResume;
        /**
         * Replaced, not summed, by each accepted download progress event; reset to 0 when a load
         * ends.
         */
        private long mTotalBytesDownloaded;
        /**
         * Zero or below means unknown: cleanup sets -1, and the required-size event fills it from
         * the archive size only while it is not positive.
         */
        private long mExpectedTotalBytes;
        /**
         * Size passed to startDownload; a non-positive value is later filled from the required
         * archive size the load context reports.
         */
        private long mArchiveDownloadSize;
        private long mMetadataDownloadSize;
        /**
         * True once the load context reports the issue openable or finishes processing; not
         * written to state.json, so it starts false after loadMetadata.
         */
        private boolean mAreMandatoryPagesProcessed;
        /**
         * Saved to state.json; while true, isProcessingContinuable returns true even after
         * processing is done, so ad pages can be processed later.
         */
        private boolean mHasUnprocessedAdPages;
        /**
         * Value from SpeedTracker.getCurrentSpeed, or -1 while no tracker exists; the constructor
         * starts it at -1.
         */
        private float mCurrentDownloadSpeed;

        /**
         * Field-by-field copy without super.clone, so nothing is thrown; the start and continue
         * methods use it to seed mInternalState from mExternalState, after which the two objects
         * change independently.
         */
        @Override
        protected Object clone()
        {
            LoadState ls = new LoadState();

            ls.mState = mState;
            ls.mMetadataVersion = mMetadataVersion;
            ls.mArchiveVersion = mArchiveVersion;
            ls.mIsDoneDownloading = mIsDoneDownloading;
            ls.mIsDoneExtracting = mIsDoneExtracting;
            ls.mIsDoneProcessing = mIsDoneProcessing;
            ls.mProcessingProgress = mProcessingProgress;
            ls.mHasDownloadBegun = mHasDownloadBegun;
            ls.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
            ls.mTotalBytesDownloaded = mTotalBytesDownloaded;
            ls.mExpectedTotalBytes = mExpectedTotalBytes;
            ls.mArchiveDownloadSize = mArchiveDownloadSize;
            ls.mMetadataDownloadSize = mMetadataDownloadSize;
            ls.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
            ls.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
            ls.mCurrentDownloadSpeed = mCurrentDownloadSpeed;

            return ls;
        }

        protected State getState()
        {
            return mState;
        }

        /**
         * Setters are package-private, so code outside this package can read a LoadState but not
         * change it.
         */
        void setState(final State state)
        {
            mState = state;
        }

        public int getMetadataVersion()
        {
            return mMetadataVersion;
        }

        void setMetadataVersion(final int metadataVersion)
        {
            mMetadataVersion = metadataVersion;
        }

        public int getArchiveVersion()
        {
            return mArchiveVersion;
        }

        void setArchiveVersion(final int archiveVersion)
        {
            mArchiveVersion = archiveVersion;
        }

        public boolean isDoneDownloading()
        {
            return mIsDoneDownloading;
        }

        void setDoneDownloading(final boolean isDoneDownloading)
        {
            mIsDoneDownloading = isDoneDownloading;
        }

        public boolean isDoneExtracting()
        {
            return mIsDoneExtracting;
        }

        void setDoneExtracting(final boolean isDoneExtracting)
        {
            mIsDoneExtracting = isDoneExtracting;
        }

        public boolean isDoneProcessing()
        {
            return mIsDoneProcessing;
        }

        void setDoneProcessing(final boolean isDoneProcessing)
        {
            mIsDoneProcessing = isDoneProcessing;
        }

        public float getProcessingProgress()
        {
            return mProcessingProgress;
        }

        void setProcessingProgress(final float processingProgress)
        {
            mProcessingProgress = processingProgress;
        }

        public boolean hasDownloadBegun()
        {
            return mHasDownloadBegun;
        }

        void setHasDownloadBegun(final boolean hasDownloadBegun)
        {
            mHasDownloadBegun = hasDownloadBegun;
        }

        public long getBytesDownloadedBeforeResume()
        {
            return mBytesDownloadedBeforeResume;
        }

        void setBytesDownloadedBeforeResume(final long bytesDownloadedBeforeResume)
        {
            mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
        }

        public long getTotalBytesDownloaded()
        {
            return mTotalBytesDownloaded;
        }

        void setTotalBytesDownloaded(final long totalBytesDownloaded)
        {
            mTotalBytesDownloaded = totalBytesDownloaded;
        }

        public long getExpectedTotalBytes()
        {
            return mExpectedTotalBytes;
        }

        void setExpectedTotalBytes(final long expectedTotalBytes)
        {
            mExpectedTotalBytes = expectedTotalBytes;
        }

        public long getArchiveDownloadSize()
        {
            return mArchiveDownloadSize;
        }

        void setArchiveDownloadSize(final long archiveDownloadSize)
        {
            mArchiveDownloadSize = archiveDownloadSize;
        }

        public long getMetadataDownloadSize()
        {
            return mMetadataDownloadSize;
        }

        void setMetadataDownloadSize(final long metadataDownloadSize)
        {
            mMetadataDownloadSize = metadataDownloadSize;
        }

        boolean areMandatoryPagesProcessed()
        {
            return mAreMandatoryPagesProcessed;
        }

        void setMandatoryPagesProcessed(final boolean areMandatoryPagesProcessed)
        {
            mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
        }

        boolean hasUnprocessedAdPages()
        {
            return mHasUnprocessedAdPages;
        }

        void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages)
        {
            mHasUnprocessedAdPages = hasUnprocessedAdPages;
        }

        public float getCurrentDownloadSpeed()
        {
            return mCurrentDownloadSpeed;
        }

        void setCurrentDownloadSpeed(final float currentDownloadSpeed)
        {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        /**
         * Dumps every field; IssueMeta.toString embeds it in the Invalidated log lines.
         */
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("LoadState{");
            sb.append("mState=").append(mState);
            sb.append(", mMetadataVersion=").append(mMetadataVersion);
            sb.append(", mArchiveVersion=").append(mArchiveVersion);
            sb.append(", mIsDoneDownloading=").append(mIsDoneDownloading);
            sb.append(", mIsDoneExtracting=").append(mIsDoneExtracting);
            sb.append(", mIsDoneProcessing=").append(mIsDoneProcessing);
            sb.append(", mProcessingProgress=").append(mProcessingProgress);
            sb.append(", mHasDownloadBegun=").append(mHasDownloadBegun);
            sb.append(", mBytesDownloadedBeforeResume=").append(mBytesDownloadedBeforeResume);
            sb.append(", mTotalBytesDownloaded=").append(mTotalBytesDownloaded);
            sb.append(", mExpectedTotalBytes=").append(mExpectedTotalBytes);
            sb.append(", mArchiveDownloadSize=").append(mArchiveDownloadSize);
            sb.append(", mMetadataDownloadSize=").append(mMetadataDownloadSize);
            sb.append(", mAreMandatoryPagesProcessed=").append(mAreMandatoryPagesProcessed);
            sb.append(", mHasUnprocessedAdPages=").append(mHasUnprocessedAdPages);
            sb.append(", mCurrentDownloadSpeed=").append(mCurrentDownloadSpeed);
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * Delegate to get dispatched events regarding issue loading.
     */
    public interface LoadDelegate
    {
        /**
         * The issue has begun downloading.
         * @param issueMeta The issue that has started downloading.
         */
        void issueMetaStartedDownload(@NonNull IssueMeta issueMeta);

        /**
         * Download has progressed for an issue.
         * @param issueMeta The issue that has progressed downloading.
         * @param downloadedByteCount downloaded amount of bytes.
         * @param totalByteCount total amount of bytes.
         */
        void issueMetaDownloadProgressed(@NonNull IssueMeta issueMeta, long downloadedByteCount, long totalByteCount);

        /**
         * Download completed for an issue.
         * @param issueMeta The issue that completed downloading.
         */
        void issueMetaDownloadCompleted(@NonNull IssueMeta issueMeta);

        /**
         * Received HTTP response headers
         * @param issueMeta The issue that received the response.
         * @param wasResumed Was the response for a resumed download.
         * @param bytesDownloadedBeforeResume If response was for a resumed download, how many bytes had been downloaded before the transfer was resumed.
         */
        void issueMetaReceivedResponse(@NonNull IssueMeta issueMeta, boolean wasResumed, long bytesDownloadedBeforeResume);

        /**
         * Received required minimum size for download with HTTP response headers
         * @param issueMeta The issue that received the response.
         * @param archiveRequiredSize Required archive download size.
         */
        void issueMetaReceivedRequiredArchiveDownloadSize(@NonNull IssueMeta issueMeta, long archiveRequiredSize);

        /**
         * The issue is ready to be prepared for presentation.
         * @param issueMeta The issue that is ready.
         */
        void issueMetaReadyForPresentationPreparation(@NonNull IssueMeta issueMeta);

        /**
         * Processing has progressed.
         * @param issueMeta The issue that has made progress in processing.
         * @param processingProgress Processing progress as a float [0.0, 1.0].
         */
        void issueMetaProcessingProgressed(@NonNull IssueMeta issueMeta, float processingProgress);

        /**
         * Issue loading has been cancelled.
         * @param issueMeta The issue that was being loaded.
         */
        void issueMetaLoadCancelled(@NonNull IssueMeta issueMeta);

        /**
         * Issue load has succeeded.
         * @param issueMeta The issue that loaded.
         */
        void issueMetaLoadSucceeded(@NonNull IssueMeta issueMeta);

        /**
         * Issue load has failed.
         * @param issueMeta The issue that was loading when error occurred.
         * @param error Underlying error.
         */
        void issueMetaLoadFailed(@NonNull IssueMeta issueMeta, @NonNull final Exception error);

        /**
         * Retrieve optional pre-processor for download data before storing it to disk.
         * @param issueMeta The meta about to start download.
         * @param metadata true if processor is requested for metadata download, false if for archive.
         * @return a data processor, or null if no processing is required.
         */
        @Nullable
        DataProcessor dataProcessorForIssueMeta(@NonNull IssueMeta issueMeta, boolean metadata);
    }

    // Mandatory state
    private String mIssueID;
    /**
     * Root directory for state.json, download, contents-N, issue-N.json and the ads container;
     * invalidate sets it to null, after which createLoadContext refuses to run.
     */
    private File mBasePath;

    /**
     * Nullable, unlike the other constructor arguments; used to check whether ads are loaded, to
     * fill ad slots and to delete the ads container.
     */
    private AdManager mAdManager;
    /**
     * Builds a fresh IssueLoadContext for each start or continue call.
     */
    private Factory mFactory;
    /**
     * Runs the disk work and the changes to mInternalState: loading the issue JSON for
     * preparation, writing state.json and the issue JSON, deleting the download directory, and
     * clearing state on cancel or invalidate.
     */
    private Executor mFileSystemExecutor;
    /**
     * Volatile because executor tasks and Handler callbacks both read it; when true, public
     * methods log and return their default instead of touching state.
     */
    private volatile boolean mInvalidated;

    /**
     * Most post methods call it without a null check, so it must be set before a load starts;
     * postLoadCancelled and the data-processor lookup tolerate null.
     */
    private LoadDelegate mLoadDelegate;

    //State
    private LoadState mExternalState;
    /**
     * mExternalState is what public methods read and is changed on the callback thread;
     * mInternalState is a clone made when a load starts, changed on the executor and written by
     * saveState, and is null while no load runs.
     */
    private LoadState mInternalState;
    /**
     * Set by the ready-to-open event or by a finished preparation; onPreparationEnded keeps an
     * existing instance rather than replacing it.
     */
    private Issue mIssue;
    /**
     * Built from mIssue in onPreparationEnded and handed on by intentForReadingActivity.
     */
    private IssueViewModel mIssueViewModel;
    /**
     * Created on the thread that starts a load, or a preparation if none exists yet; executor
     * results are posted here, so listener callbacks and mExternalState changes happen on that
     * thread.
     */
    private Handler mCallbackHandler;
    /**
     * Non-null only while a load runs; listener callbacks compare the reporting context with it
     * and ignore events once it is nulled or replaced.
     */
    private IssueLoadContext mLoadContext;

    // Download parameters needed to initiate download
    private URL mArchiveURL;
    /**
     * The URLs and variant name come from startDownload or loadMetadata and are saved; whether
     * they are set separates a continuable issue from a startable one.
     */
    private URL mMetadataURL;
    private String mVariantName;
    /**
     * Passed to the load context for both the archive and the metadata download.
     */
    private boolean mDataNeedsProcessing;
    /**
     * -1 until setCustomMaximumZoomFactor is called; applied to the issue only when positive.
     */
    private float mCustomMaximumZoomFactor;

    //Preparation for presentation
    private boolean mIsPreparedForPresentation;
    /**
     * Non-null while a preparation is under way, and a second startPreparingForPresentation call
     * only adds its listener here. mIsPreparedForPresentation turns true when a preparation ends,
     * even a failed one, and cancel sets it back to false.
     */
    private Set<PreparationListener> mPendingPreparationListeners;

    /**
     * Package-private, so instances are made inside this package. Every argument except adManager
     * is checked for null; the load state starts INITIALIZED with download speed -1 and no custom
     * zoom.
     */
    IssueMeta(@NonNull final String issueID, @NonNull final File basePath, final AdManager adManager,
              @NonNull final Factory factory,
              @NonNull final Executor fileSystemExecutor)
    {
        if (issueID == null)
        {
            throw new IllegalArgumentException("issueID must not be null");
        }
        if (basePath == null)
        {
            throw new IllegalArgumentException("basePath must not be null");
        }
        if (factory == null)
        {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (fileSystemExecutor == null)
        {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;

        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);
        mCustomMaximumZoomFactor = -1;
    }

    /**
     * Derives the phase from the done flags after an extraction, processing or download event. All
     * three done gives PROCESSED; downloaded but not processed gives PROCESSING, even before
     * extraction ends; not yet downloaded gives DOWNLOADING. Example: download done, extraction
     * false, processing false fails the first test and lands on PROCESSING.
     */
    private static void updateStateAfterEvent(@NonNull final IssueMeta.LoadState state)
    {
        if (state.isDoneDownloading() && state.isDoneExtracting() && state.isDoneProcessing())
        {
            state.setState(LoadState.State.PROCESSED);
        }
        else if (state.isDoneDownloading() && !state.isDoneProcessing())
        {
            state.setState(LoadState.State.PROCESSING);
        }
        else if (state.isDoneDownloading() && state.isDoneExtracting())
        {
            state.setState(LoadState.State.INITIALIZED);
        }
        else
        {
            state.setState(LoadState.State.DOWNLOADING);
        }
    }

    public void setLoadDelegate(final LoadDelegate loadDelegate)
    {
        mLoadDelegate = loadDelegate;
    }

    /**
     * Fetch the current state of loading for the Issue.
     * @return the load state, or null if IssueMeta has been invalidated.
     */
    @Nullable
    public LoadState getLoadState()
    {
        // Hands out the live mExternalState object, so a caller holding it sees later changes made
        // on the callback thread.
        LoadState result;

        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
            result = null;
        }
        else
        {
            result = mExternalState;
        }
        return result;
    }

    /**
     * Clamps into 1 to 10 before storing: 0.5 becomes 1, 12 becomes 10, 3 stays 3. The value
     * reaches the Issue only at the end of the next preparation, and once set it can't return to
     * the unset -1.
     */
    public void setCustomMaximumZoomFactor(final float maximumZoomFactor)
    {
        float zoomFactor = maximumZoomFactor;
        if (zoomFactor < 1)
        {
            zoomFactor = 1;
        }
        if (zoomFactor > 10)
        {
            zoomFactor = 10;
        }
        mCustomMaximumZoomFactor = zoomFactor;
    }

    /**
     * Check whether the issue is being downloaded or processed.
     * @return true if the issue is loading, false otherwise or if invalidated.
     */
    public boolean isLoading()
    {
        // Only DOWNLOADING and PROCESSING count as loading.
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            result = (mExternalState.getState() != LoadState.State.INITIALIZED &&
                    mExternalState.getState() != LoadState.State.INVALID &&
                    mExternalState.getState() != LoadState.State.PROCESSED);
        }
        return result;
    }

    /**
     * Checks if this {@link IssueMeta} can start downloading.
     * It's only reported ready if previously nothing has been done.
     * @return true if startDownload() can be issued, false otherwise.
     */
    public boolean isDownloadStartable()
    {
        // True only for an untouched object: no done flags, metadata version zero, no URLs and no
        // download begun. loadMetadata sets the URLs, so a restored issue goes through
        // isDownloadContinuable instead.
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            result = !isLoading() &&
                    !mExternalState.isDoneDownloading() &&
                    !mExternalState.isDoneExtracting() &&
                    mExternalState.getMetadataVersion() == 0 &&
                    mArchiveURL == null &&
                    mMetadataURL == null &&
                    !mExternalState.hasDownloadBegun();
        }
        return result;
    }

    /**
     * Checks if this {@link IssueMeta} can continue downloading either metadata or the archive.
     * @return true if downloading can be continued, false otherwise.
     */
    public boolean isDownloadContinuable()
    {
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            // Extraction counts as part of downloading here: an issue downloaded but not yet
            // extracted is resumed with continueDownload, not continueProcessing.
            result = !isLoading() &&
                    (
                            !mExternalState.isDoneDownloading() ||
                                    !mExternalState.isDoneExtracting()
                    ) &&
                    mExternalState.getMetadataVersion() > 0 && // Do not attempt to continue if can't continue previous state
                    mArchiveURL != null &&
                    mMetadataURL != null;
        }
        return result;
    }

    /**
     * Checks if this {@link IssueMeta} can continue processing the downloaded archive, or start processing the archive
     * again if previously failed.
     * @return true if processing can be continued, false otherwise.
     */
    public boolean isProcessingContinuable()
    {
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            // Needs download and extraction done, then either processing unfinished or ad pages
            // left over. Example: all three done flags true with hasUnprocessedAdPages true still
            // gives true, so continueProcessing can handle the remaining ads.
            result = !isLoading() &&
                    mExternalState.isDoneDownloading() &&
                    mExternalState.isDoneExtracting() &&
                    (
                            !mExternalState.isDoneProcessing() ||
                                    mExternalState.hasUnprocessedAdPages()
                    ) &&
                    mExternalState.getMetadataVersion() > 0 && // Do not attempt to continue if can't continue previous state
                    mArchiveURL != null &&
                    mMetadataURL != null;
        }
        return result;
    }

    /**
     * Checks if preparing this {@link IssueMeta} for presentation can be started.
     * @return true if preparing can be started, false otherwise.
     */
    public boolean isReadyToBePreparedForPresentation()
    {
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            // The && binds tighter than ||, so this reads: an extraction directory exists, and
            // either PROCESSING with mandatory pages processed, or PROCESSED. An archive version
            // of zero makes the directory null and the result false.
            result = getExtractionDirectory() != null &&
                (mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed() ||
                mExternalState.getState() == LoadState.State.PROCESSED);
        }
        return result;
    }

    /**
     * This is a convenience method that gives an intent that can be used to open the current issue in
     * {@link IssueReadingActivity}. Please note that this function can't be called while
     * {@link IssueMeta#isLoading()} returns true.
     * @param context the context to create Intents for
     * @param analyticsListener an object that implements {@link AnalyticsListener}
     * @return a value or null if invalidated.
     */
    @Nullable
    public Intent intentForReadingActivity(@NonNull final Context context, final AnalyticsListener analyticsListener)
    {
        // Same as the three-argument form with no error message extra.
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * This is a convenience method that gives an intent that can be used to open the current issue in
     * {@link IssueReadingActivity}. Please note that this function can't be called while
     * {@link IssueMeta#isLoading()} returns true.
     * @param context the context to create Intents for
     * @param analyticsListener an object that implements {@link AnalyticsListener}
     * @param errorMessage an error message passed to the reading activity
     * @return a value or null if invalidated.
     */
    @Nullable
    public Intent intentForReadingActivity(@NonNull final Context context,
                                           final AnalyticsListener analyticsListener,
                                           final String errorMessage)
    {
        Intent result = null;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            // Throws here, whereas the invalidated case only logs and returns null.
            if (!isPreparedForPresentation())
            {
                throw new IllegalStateException("IssueMeta isn't prepared for presentation");
            }

            final Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo();
            presentationInfo.setIssue(mIssueViewModel);
            presentationInfo.setAnalyticsListener(analyticsListener);

            // The view model is not put into the Intent; it goes to insertNewPresentationInfo, and
            // only the returned identifier string travels as an extra.
            final String identifier = Maggio.getInstance().insertNewPresentationInfo(presentationInfo);

            result = new Intent(context, IssueReadingActivity.class);
            result.putExtra("MaggioReaderIssuePresentationIdentifier", identifier);
            result.putExtra("errorMessage", errorMessage);
        }
        return result;
    }

    /**
     * Check whether this object is prepared for presentation to the user.
     * If not, call {@link IssueMeta#startPreparingForPresentation(PreparationListener)}.
     * @return true if prepared, false otherwise.
     */
    public boolean isPreparedForPresentation()
    {
        boolean result = false;
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            // onPreparationEnded sets the flag even for a failed preparation, so the non-null
            // issue and view model checks are what make a failure read false.
            result = mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
        }
        return result;
    }

    /**
     * Start preparing this object for presentation.
     * @param listener the listener that receives the events. Must not be null.
     */
    public void startPreparingForPresentation(@NonNull final PreparationListener listener)
    {
        // Throws if the listener is null or the issue isn't ready per
        // isReadyToBePreparedForPresentation. Listeners sit in a HashSet, so adding the same one
        // twice yields one callback. A call made while a preparation runs only joins it; otherwise
        // an already prepared object answers through a posted callback, and an unprepared one
        // starts startPreparingIssue.
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            if (listener == null)
            {
                throw new IllegalArgumentException("PreparationListener must not be null");
            }

            if (!isReadyToBePreparedForPresentation())
            {
                throw new IllegalStateException("While issue is being loaded, this method must be " +
                        "called after issueMetaReadyForPresentationPreparation() has been called");
            }

            // Handler() binds to the current thread's Looper, so a caller that never started a
            // load here, such as after loadMetadata, must call from a Looper thread.
            if (mCallbackHandler == null)
            {
                mCallbackHandler = new Handler();
            }

            // Read before the set is created, since a non-null set is the marker of a preparation
            // in progress.
            final boolean isPreparing = mPendingPreparationListeners != null;

            if (mPendingPreparationListeners == null)
            {
                mPendingPreparationListeners = new HashSet<>();
            }
            mPendingPreparationListeners.add(listener);

            if (!isPreparing)
            {
                if (isPreparedForPresentation())
                {
                    if (mIssue == null)
                    {
                        throw new IllegalStateException("Is prepared, but still doesn't have issue");
                    }
                    else
                    {
                        final Issue issue = mIssue;
                        // Posted rather than called inline, so the listener is not invoked from
                        // inside this method.
                        mCallbackHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onPreparationEnded(issue, null, true);
                            }
                        });
                    }
                }
                else
                {
                    startPreparingIssue();
                }
            }
        }
    }

    /**
     * Captures mIssue on the calling thread, then on the executor either reuses it or reads
     * issue-N.json, pointing the new Issue at the contents-N directory and the ads container. A
     * failure is wrapped into an Exception with the issue left null; either result goes back
     * through the Handler to continuePreparation.
     */
    private void startPreparingIssue()
    {
        @SuppressWarnings("ConstantConditions")
        final Issue existingIssue = mIssue;

        mFileSystemExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Issue issue = null;
                Exception error = null;
                if (existingIssue != null)
                {
                    issue = existingIssue;
                }
                else
                {
                    try
                    {
                        // The file name uses the external metadata version, read here on the
                        // executor thread.
                        issue = Issue.loadIssue(getIssueJSONFile());
                        issue.setIssueBasePath(getExtractionDirectory());
                        issue.setAdsContainerPath(getAdsContainerPath());
                    }
                    catch (Exception e)
                    {
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }

                final Issue finalIssue = issue;
                final Exception finalError = error;
                mCallbackHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * If the issue has ads not yet in the ads container and processing had finished, the phase
     * goes back to INITIALIZED, which continueProcessing demands, and processing reruns; the
     * pending listeners stay in place and are answered by that run's ready-to-open event.
     * Otherwise preparation ends here with the loaded issue or the error.
     */
    private void continuePreparation(final Issue issue, final Issue existingIssue, final Exception error)
    {
        // Check whether all ads are loaded
        final boolean isMissingAd = isAnyAdMissing(issue);
        final boolean isProcessingDone = (mExternalState.getState() == LoadState.State.PROCESSED);
        if (isMissingAd && isProcessingDone)
        {
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        }
        else
        {
            onPreparationEnded(issue, error, existingIssue != null);
        }
    }

    /**
     * Returns false for a null issue; otherwise stops at the first ad identifier the ad manager
     * reports as not loaded in the ads container.
     */
    private boolean isAnyAdMissing(final Issue issue)
    {
        boolean result = false;
        if (issue != null)
        {
            final ArrayList<String> identifiers = issue.getAdIdentifiers();

            File basePath = getAdsContainerPath();
            for (final String identifier : identifiers)
            {
                if (!mAdManager.hasLoadedAd(identifier, basePath))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs on the main thread and does nothing unless a preparation is pending, so calls after
     * cancel cleared the listeners are dropped. An issue already in mIssue wins over the argument,
     * with a warning when they differ. The zoom factor is applied before the view model is built,
     * and when the issue names an ad slot, the listeners are answered only from the slot
     * processor's completion callback.
     */
    private void onPreparationEnded(final Issue issue, final Exception error, final boolean issueExisted)
    {
        Assertions.assertMainThread();

        if (mPendingPreparationListeners != null)
        {
            mIsPreparedForPresentation = true;
            if (mIssue == null)
            {
                if (issueExisted)
                {
                    Log.warn("Issue was cleared behind our back.");
                }
                mIssue = issue;
            }
            else if (mIssue != issue)
            {
                Log.warn("Issue changed behind our back.");
            }

            setCustomMaximumZoomFactorForIssue();

            if (mIssue == null)
            {
                // Nothing to present; report the failure to the listeners
                postIssueMetaPrepared(error);
                return;
            }

            // Rebuilt on every preparation that ends with an issue, replacing any earlier view
            // model.
            mIssueViewModel = new IssueViewModel(mIssue);
            if (mIssue.getAdSlotName() != null)
            {
                SlotAdProcessor.processAdSlot(mAdManager, mIssueViewModel, new SlotAdProcessor.CompletionListener()
                {
                    @Override
                    public void onComplete()
                    {
                        postIssueMetaPrepared(error);
                    }
                });
            }
            else
            {
                postIssueMetaPrepared(error);
            }
        }
    }

    private void setCustomMaximumZoomFactorForIssue()
    {
        // The positive test skips the -1 default, since setCustomMaximumZoomFactor never stores
        // anything below 1.
        if (mIssue != null && mCustomMaximumZoomFactor > 0) {
            mIssue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        }
    }

    /**
     * Detaches the listener set before calling out, so a listener that calls
     * startPreparingForPresentation again starts a new preparation instead of adding to the set
     * being iterated. Success is judged by mIssue, not by error: with an issue each listener gets
     * onIssueMetaPrepared, without one onIssueMetaPreparationFailed.
     */
    private void postIssueMetaPrepared(final Exception error)
    {
        final Set<PreparationListener> listeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;

        if (listeners != null)
        {
            for (final PreparationListener listener : listeners)
            {
                if (mIssue != null)
                {
                    listener.onIssueMetaPrepared(this);
                }
                else
                {
                    listener.onIssueMetaPreparationFailed(this, error);
                }
            }
        }
    }

    /**
     * Loads metadata and sets the load state based on the results.
     * State is loaded from the state file.
     * @return null if metadata was loaded successfully, otherwise an Exception describing the error
     */
    @Nullable
    Exception loadMetadata()
    {
        // Restores an issue from its state.json, for example when the app starts again. After
        // loadState fills mExternalState and the URLs, issue-N.json is parsed only to prove it is
        // readable. The phase becomes PROCESSED only with all three done flags, otherwise
        // INITIALIZED, and the readiness and continuable checks then decide what comes next.
        Exception result;
        try
        {
            final InputStream is = new FileInputStream(getStateFile());
            // available() is taken as the file length, and one read fills the buffer with the
            // whole file.
            final int size = is.available();
            final byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();

            final String json = new String(buffer);
            final JSONObject stateJSON = new JSONObject(json);
            loadState(stateJSON);
        }
        catch (Exception e)
        {
            result = new Exception(e);
            Log.error("loadMetadata failed", e);

            return result;
        }

        final File issueFile = getIssueJSONFile();
        final boolean issueFileExists = issueFile.exists();
        // A missing issue file is an error only when the state claims processing is done; an
        // unprocessed issue has no such file yet.
        if (!issueFileExists && mExternalState.isDoneProcessing())
        {
            result = new Exception("Issue json missing");
        }
        else
        {
            // Try to load the issue if a file exists
            if (issueFileExists)
            {
                try
                {
                    Issue.loadIssue(issueFile);
                }
                catch (Exception e)
                {
                    result = new Exception(e);
                    Log.error("loadMetadata failed", e);

                    return result;
                }
            }

            // Update state depending on it
            if (mExternalState.isDoneDownloading() &&
                    mExternalState.isDoneExtracting() &&
                    mExternalState.isDoneProcessing())
            {
                mExternalState.setState(LoadState.State.PROCESSED);
            }
            else
            {
                mExternalState.setState(LoadState.State.INITIALIZED);
            }

            // Processing done while downloading isn't is contradictory and rejected; otherwise the
            // result is success, and a downloaded and extracted issue has its download directory
            // removed.
            if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading())
            {
                result = new Exception("Invalid state");
            }
            else
            {
                result = null;
                checkForDeletingDownloadedArchiveFromState(mExternalState);
            }
        }

        return result;
    }

    /**
     * Cancel the loading of the Issue, if it's in progress.
     */
    public void cancel()
    {
        // Acts only outside INITIALIZED. The load context is cancelled and then nulled, so later
        // callbacks from it fail the identity check and are dropped. Pending preparation listeners
        // are discarded without a callback. Done flags and byte counters stay as they were, so the
        // continuable checks can resume the load later.
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            if (mExternalState.getState() != LoadState.State.INITIALIZED)
            {
                if (mLoadContext != null)
                {
                    mLoadContext.cancel();
                    mLoadContext = null;
                }
                mIsPreparedForPresentation = false;
                mPendingPreparationListeners = null;

                final IssueMeta.LoadState state = mInternalState;
                // Cleared on the executor, the thread that writes mInternalState; the identity
                // test keeps a state created in between by a newer start or continue call.
                mFileSystemExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only clear the internal state if it hasn't been replaced in the meantime
                        if (mInternalState == state)
                        {
                            mInternalState = null;
                        }
                    }
                });
                mExternalState.setState(LoadState.State.INITIALIZED);
            }
        }
    }

    /**
     * Only removes the ads container through the ad manager; other files under the base path are
     * not touched here.
     */
    public void willBeDeleted()
    {
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
        }
        else
        {
            if (mAdManager != null)
            {
                mAdManager.deleteContainer(getAdsContainerPath());
            }
        }
    }

    /**
     * Invalidate the IssueMeta object. Releases its references and makes further operations impossible.
     */
    public void invalidate()
    {
        // Runs once; later calls do nothing. The load context is cancelled and dropped and
        // mExternalState becomes null, which is why the public methods test mInvalidated before
        // touching it. The issue ID and internal state are cleared on the executor, the thread
        // that uses mInternalState.
        if (!mInvalidated)
        {
            mInvalidated = true;
            mBasePath = null;
            mAdManager = null;
            mFactory = null;
            mLoadDelegate = null;

            if (mLoadContext != null)
            {
                mLoadContext.cancel();
                mLoadContext = null;
            }

            mExternalState = null;
            mFileSystemExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    mIssueID = null;
                    mInternalState = null;
                }
            });
        }
    }

    /**
     * Begins a fresh load: validation requires INITIALIZED and no load context, the Handler
     * captures the calling thread for callbacks, and versions and sizes go into mExternalState
     * first because createLoadContext derives the file names from them. Credentials and headers go
     * straight to the load context and are not stored on this object.
     */
    public void startDownload(@NonNull final URL archiveURL,
                              @NonNull final URL metadataURL,
                              final int archiveVersion,
                              final int metadataVersion,
                              @NonNull final String variantName,
                              final long archiveDownloadSize,
                              final long metadataDownloadSize,
                              final String username,
                              final String password,
                              final HashMap<String, String> httpHeaders,
                              final boolean dataNeedsProcessing)
    {
        validateValuesNeededForDownload(archiveURL, metadataURL, archiveVersion, metadataVersion, variantName);

        mCallbackHandler = new Handler();
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        mExternalState.setArchiveDownloadSize(archiveDownloadSize);
        mExternalState.setMetadataDownloadSize(metadataDownloadSize);

        // Cloned after the external fields are set, so state.json written from the internal copy
        // carries the new versions and sizes.
        mInternalState = (LoadState)mExternalState.clone();

        createLoadContext();
        mLoadContext.startDownload(username, password, httpHeaders);
    }

    /**
     * Shared by startDownload and continueDownload. Throws IllegalStateException when invalidated,
     * not INITIALIZED or already loading, and IllegalArgumentException for a missing URL or
     * variant or a version below the Issue minimum.
     */
    private void validateValuesNeededForDownload(@NonNull final URL archiveURL,
                                                 @NonNull final URL metadataURL,
                                                 final int archiveVersion,
                                                 final int metadataVersion,
                                                 final String variantName)
    {
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }
        if (mExternalState.getState() != LoadState.State.INITIALIZED)
        {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null)
        {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (archiveURL == null)
        {
            throw new IllegalArgumentException("archiveURL is null");
        }
        if (metadataURL == null)
        {
            throw new IllegalArgumentException("metadataURL is null");
        }
        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM)
        {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }
        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM)
        {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }
        if (variantName == null)
        {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Resumes with the URLs, versions and variant stored by an earlier startDownload or
     * loadMetadata; credentials and headers aren't saved, so they must be given again.
     * isDownloadContinuable tells whether this call is allowed.
     */
    public void continueDownload(final String username,
                                 final String password,
                                 final HashMap<String, String> httpHeaders)
    {
        validateValuesNeededForDownload(mArchiveURL, mMetadataURL,
                mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);

        mCallbackHandler = new Handler();

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState)mExternalState.clone();

        createLoadContext();
        mLoadContext.continueDownload(username, password, httpHeaders);
    }

    /**
     * Also reached from continuePreparation to handle missing ads after a PROCESSED issue was set
     * back to INITIALIZED. Unlike the download entry points it skips the version checks but
     * demands a finished download.
     */
    public void continueProcessing()
    {
        if (mInvalidated)
        {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }
        if (mExternalState.getState() != LoadState.State.INITIALIZED)
        {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null)
        {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (mArchiveURL == null)
        {
            throw new IllegalStateException("archiveURL is null");
        }
        if (mMetadataURL == null)
        {
            throw new IllegalStateException("metadataURL is null");
        }
        if (mVariantName == null)
        {
            throw new IllegalStateException("Variant name is null");
        }
        if (!mExternalState.isDoneDownloading())
        {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = new Handler();

        // The internal clone is taken after the phase change, mirroring the download entry points.
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState)mExternalState.clone();

        createLoadContext();
        mLoadContext.continueProcessing();
    }

    /**
     * Builds the load context from the current state and wires its listener. With metadata version
     * 3 and archive version 5 it gets metadata-3.xml, partial_issue-3.json, the download directory
     * and contents-5 under the base path. The same processing flag is passed for archive and
     * metadata.
     */
    private void createLoadContext()
    {
        if (mIssueID == null)
        {
            throw new IllegalStateException("IssueID must be set");
        }
        if (mBasePath == null)
        {
            throw new IllegalStateException("BasePath must be set");
        }

        mLoadContext = mFactory.createIssueLoadContext(
                mIssueID,
                mArchiveURL,
                mExternalState.getArchiveDownloadSize(),
                getLoadState().getArchiveVersion(),
                mDataNeedsProcessing,
                mMetadataURL,
                mExternalState.getMetadataDownloadSize(),
                getLoadState().getMetadataVersion(),
                mDataNeedsProcessing,
                new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                getDownloadPath(),
                getExtractionDirectory(),
                getAdsContainerPath());

        // The failed and response-received callbacks change mExternalState without a Handler hop,
        // so they run on the thread the load context calls them on, and cleanupDownload asserts
        // that is the main thread. Most others hop to the executor for mInternalState and
        // state.json, then back through the Handler for mExternalState and the delegate, repeating
        // the identity and invalidation test at each hop because a cancel can land in between.
        mLoadContext.setListener(new IssueLoadContext.Listener()
        {
            // Created on the first response or positive progress event and dropped when the load
            // ends, so speed is measured per load.
            SpeedTracker mSpeedTracker;

            // Returns the object to idle: mLoadContext null, download counters zeroed, expected
            // total -1 (unknown), progress 0 and mInternalState null. Done flags and the phase are
            // left for the calling callback to set.
            private void cleanupDownload()
            {
                Assertions.assertMainThread();

                mLoadContext = null;
                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0);

                mInternalState = null;
                mSpeedTracker = null;
            }

            // Load finished: mandatory pages are marked and saved on the executor, then the
            // external phase becomes PROCESSED, the object is reset to idle and the delegate is
            // told. cleanupDownload runs before postLoadSucceeded, so the delegate sees no load
            // context left.
            @Override
            public void issueLoadContextLoadSucceeded(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setMandatoryPagesProcessed(true);
                                saveState();
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setMandatoryPagesProcessed(true);
                                            mExternalState.setState(LoadState.State.PROCESSED);
                                            mSpeedTracker = null;
                                            cleanupDownload();
                                            postLoadSucceeded();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Resets to idle and INITIALIZED before telling anyone, so the delegate may call
            // continueDownload or continueProcessing at once, which need INITIALIZED and no load
            // context. A pending preparation is answered through onPreparationEnded with a null
            // issue, which reports failure unless mIssue was already set.
            @Override
            public void issueLoadContextLoadFailed(@NonNull final IssueLoadContext loadContext, @NonNull final Exception error)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    cleanupDownload();
                    mExternalState.setState(LoadState.State.INITIALIZED);
                    onPreparationEnded(null, error, false);
                    postLoadFailed(error);
                }
            }

            // Only forwards the event to the delegate; phase, counters and mLoadContext are not
            // changed here.
            @Override
            public void issueLoadContextLoadCancelled(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    postLoadCancelled();
                }
            }

            // Extraction done: the flag is saved, and if the download is done too the download
            // directory is deleted, since the archive is no longer needed; the external phase is
            // then recomputed.
            @Override
            public void issueLoadContextFinishedExtracting(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setDoneExtracting(true);
                                saveState();
                                checkForDeletingDownloadedArchiveFromState(mInternalState);
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setDoneExtracting(true);
                                            updateStateAfterEvent(mExternalState);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Processing done: jsonData is written atomically to issue-N.json before the done
            // flags are set and saved, so state.json doesn't claim processing before the file
            // exists, which loadMetadata would reject. The flags are then mirrored onto
            // mExternalState and the phase recomputed.
            @Override
            public void issueLoadContextFinishedProcessing(@NonNull final IssueLoadContext loadContext,
                                                           @NonNull final Issue issue,
                                                           @NonNull final byte[] jsonData,
                                                           final boolean hasUnprocessedAdPages)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                // Save the JSON contents to the disk
                                final AtomicFile stateAtomicFile = new AtomicFile(getIssueJSONFile());
                                FileOutputStream outputStream = null;

                                try
                                {
                                    outputStream = stateAtomicFile.startWrite();
                                    outputStream.write(jsonData);
                                    stateAtomicFile.finishWrite(outputStream);

                                    mInternalState.setMandatoryPagesProcessed(true);
                                    mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                    mInternalState.setDoneProcessing(true);

                                    saveState();
                                    mCallbackHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (mLoadContext == loadContext && !mInvalidated)
                                            {
                                                mExternalState.setMandatoryPagesProcessed(true);
                                                mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                                mExternalState.setDoneProcessing(true);
                                                // An issue already handed over by the ready-to-open
                                                // event must be the same instance as the processed
                                                // one; a mismatch throws on the callback thread.
                                                if (mIssue != null && mIssue != issue)
                                                {
                                                    throw new IllegalStateException("Issue instances don't match");
                                                }

                                                updateStateAfterEvent(mExternalState);
                                            }
                                        }
                                    });
                                }
                                catch (IOException e)
                                {
                                    // failWrite discards the partial write and keeps any earlier
                                    // issue file; the error then takes the load-failed path
                                    // through the Handler, because that path changes
                                    // mExternalState and asserts the main thread.
                                    Log.error("Failed saving issue.json to disk", e);
                                    IOUtils.failSilently(stateAtomicFile, outputStream);
                                    stateAtomicFile.failWrite(outputStream);

                                    final Exception error = new Exception(e);
                                    // Failure handling touches the external state, so run it on the callback thread
                                    mCallbackHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            issueLoadContextLoadFailed(loadContext, error);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            // Download started: the flag is set on both states but not saved, since state.json has
            // no key for it; then the delegate is told.
            @Override
            public void issueLoadContextStartedDownload(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setHasDownloadBegun(true);
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setHasDownloadBegun(true);
                                            postStartedDownload();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Download done: the flag is saved, the download directory removed if extraction
            // already finished, the phase recomputed (PROCESSING unless everything is done) and
            // the delegate notified.
            @Override
            public void issueLoadContextDownloadComplete(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setDoneDownloading(true);
                                saveState();
                                checkForDeletingDownloadedArchiveFromState(mInternalState);
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setDoneDownloading(true);
                                            updateStateAfterEvent(mExternalState);
                                            postDownloadCompleted();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Called synchronously; returns the delegate's processor for the metadata or the
            // archive, or null when the context is stale, the object is invalidated or no delegate
            // is set.
            @Override
            @Nullable
            public DataProcessor issueLoadContextDataProcessor(@NonNull final IssueLoadContext loadContext, final boolean metadata)
            {
                DataProcessor result = null;
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    final LoadDelegate delegate = mLoadDelegate;
                    if (delegate != null)
                    {
                        result = delegate.dataProcessorForIssueMeta(IssueMeta.this, metadata);
                    }
                }
                return result;
            }

            // Starts the speed tracker if none exists and records the resume offset only on
            // mExternalState; nothing here is saved.
            @Override
            public void issueLoadContextReceivedResponse(@NonNull final IssueLoadContext loadContext,
                                                         final boolean wasResumed,
                                                         final long bytesDownloadedBeforeResume)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    if (mSpeedTracker == null)
                    {
                        mSpeedTracker = new SpeedTracker();
                    }
                    mExternalState.setBytesDownloadedBeforeResume(bytesDownloadedBeforeResume);
                    postDownloadReceivedResponse(wasResumed, bytesDownloadedBeforeResume);
                }
            }

            // Fills sizes only while they are unknown (zero or below), the same way on both
            // states. Example: archive size 0 and expected total -1 with a required count of 2048
            // give both 2048; an archive size of 4096 already set stays, and the expected total
            // then becomes 4096.
            @Override
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(@NonNull final IssueLoadContext loadContext, final long requiredByteCount)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                if (mInternalState.getArchiveDownloadSize() <= 0)
                                {
                                    mInternalState.setArchiveDownloadSize(requiredByteCount);
                                }
                                if (mInternalState.getExpectedTotalBytes() <= 0)
                                {
                                    mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                                }
                                saveState();
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            if (mExternalState.getArchiveDownloadSize() <= 0)
                                            {
                                                mExternalState.setArchiveDownloadSize(requiredByteCount);
                                            }
                                            if (mExternalState.getExpectedTotalBytes() <= 0)
                                            {
                                                mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                            }
                                            postDownloadReceivedRequiredArchiveDownloadSize(requiredByteCount);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // mInternalState saves a new positive expected total only when it differs, so
            // state.json isn't rewritten on every progress tick. On the callback thread positive
            // byte counts feed the speed tracker, the speed becomes -1 when there is no tracker,
            // the downloaded total is replaced, and the expected total is updated only when
            // positive.
            @Override
            public void issueLoadContextProgressedDownload(@NonNull final IssueLoadContext loadContext,
                                                           final long downloadedBytes,
                                                           final long expectedTotalBytes)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                if (expectedTotalBytes > 0 &&
                                        expectedTotalBytes != mInternalState.getExpectedTotalBytes())
                                {
                                    mInternalState.setExpectedTotalBytes(expectedTotalBytes);
                                    saveState();
                                }
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            if (downloadedBytes > 0)
                                            {
                                                if (mSpeedTracker == null)
                                                {
                                                    mSpeedTracker = new SpeedTracker();
                                                }

                                                mSpeedTracker.addCurrentByteCount(downloadedBytes);
                                            }
                                            float currentDownloadSpeed = -1;
                                            if (mSpeedTracker != null)
                                            {
                                                currentDownloadSpeed = (float) mSpeedTracker.getCurrentSpeed();
                                            }
                                            mExternalState.setCurrentDownloadSpeed(currentDownloadSpeed);
                                            mExternalState.setTotalBytesDownloaded(downloadedBytes);
                                            if (expectedTotalBytes > 0)
                                            {
                                                mExternalState.setExpectedTotalBytes(expectedTotalBytes);
                                            }
                                            postDownloadProgressed(downloadedBytes, expectedTotalBytes);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Accepted and ignored; nothing here depends on it.
            @Override
            public void issueLoadContextMetadataDownloaded(@NonNull final IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    // Not using for anything
                }
            }

            // Progress is mirrored on both states but not saved, since state.json has no key for
            // it.
            @Override
            public void issueLoadContextProgressedProcessing(@NonNull final IssueLoadContext loadContext, final float progress)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setProcessingProgress(progress);
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setProcessingProgress(progress);
                                            postProcessingProgressed(progress);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // The issue can be opened before processing ends. The flag is saved and mIssue stored;
            // if preparation listeners are waiting, such as after continuePreparation reran
            // processing for missing ads, that preparation finishes at once, otherwise the
            // delegate is told preparation may start.
            @Override
            public void issueLoadContextIssueReadyToBeOpened(@NonNull final IssueLoadContext loadContext, final Issue issue)
            {
                if (mLoadContext == loadContext && !mInvalidated)
                {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated)
                            {
                                mInternalState.setMandatoryPagesProcessed(true);
                                saveState();
                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated)
                                        {
                                            mExternalState.setMandatoryPagesProcessed(true);
                                            mIssue = issue;
                                            if (mPendingPreparationListeners != null)
                                            {
                                                onPreparationEnded(mIssue, null, true);
                                            }
                                            else
                                            {
                                                postIssueReadyForPreparation();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The paths below are relative to mBasePath; the JSON and contents names embed the current
     * external versions, so a new version switches to a new set of files.
     */
    private File getStateFile()
    {
        return new File(mBasePath, "state.json");
    }

    private File getDownloadPath()
    {
        return new File(mBasePath, "download");
    }

    private File getExtractionDirectory()
    {
        // Null once invalidated or while no positive archive version is known, which keeps
        // isReadyToBePreparedForPresentation false.
        return mBasePath != null && mExternalState.getArchiveVersion() > 0 ? new File(mBasePath, "contents-" + mExternalState.getArchiveVersion()) : null;
    }

    private File getIssueJSONFile()
    {
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    /**
     * Reverse of stateJSONRepresentation, so the keys must stay in step. A different
     * issueFileFormatVersion is rejected before anything else is read. The download-begun flag,
     * the mandatory pages flag and the progress counters other than the expected total are not
     * restored.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadState(@NonNull final JSONObject json) throws JSONException, MalformedURLException
    {
        if (json.getInt("issueFileFormatVersion") != Issue.CURRENT_FILE_FORMAT_VERSION)
        {
            throw new IllegalArgumentException("Wrong issue file format version");
        }

        mIssueID = json.getString("issueID");
        mArchiveURL = new URL(json.getString("archiveURL"));
        mMetadataURL = new URL(json.getString("metadataURL"));
        mVariantName = json.getString("variantName");
        mDataNeedsProcessing = json.getBoolean("dataNeedsProcessing");
        mExternalState.setMetadataVersion(json.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(json.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(json.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(json.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(json.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(json.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(json.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(json.getInt("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(json.getBoolean("hasUnprocessedAdPages"));

        // Rejects versions under the Issue minimums as well as a null ID or variant.
        if (mIssueID == null || mVariantName == null ||
                mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM ||
                mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM)
        {
            Log.error("Invalid state JSON '" + json + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Once downloaded and extracted, the archive in the download directory is no longer needed, so
     * the whole directory is deleted; called after either flag is saved and when metadata loads.
     */
    private void checkForDeletingDownloadedArchiveFromState(@NonNull final LoadState state)
    {
        if (state.isDoneDownloading() && state.isDoneExtracting())
        {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Identity and URL fields come from this object, progress fields from mInternalState, so it
     * can run only while a load is active and the URLs are set; the keys are what loadState reads
     * back.
     */
    @SuppressWarnings("ConstantConditions")
    private JSONObject stateJSONRepresentation() throws JSONException
    {
        final JSONObject result = new JSONObject();

        result.put("issueID", mIssueID);
        result.put("archiveURL", mArchiveURL.toString());
        result.put("metadataURL", mMetadataURL.toString());
        result.put("variantName", mVariantName);
        result.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        result.put("dataNeedsProcessing", mDataNeedsProcessing);
        result.put("metadataVersion", mInternalState.getMetadataVersion());
        result.put("archiveVersion", mInternalState.getArchiveVersion());
        result.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        result.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        result.put("isDoneDownloading", mInternalState.isDoneDownloading());
        result.put("isDoneExtracting", mInternalState.isDoneExtracting());
        result.put("isDoneProcessing", mInternalState.isDoneProcessing());
        result.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        result.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());

        return result;
    }

    /**
     * AtomicFile swaps in the new state.json only on finishWrite, so an interrupted write leaves
     * the previous file readable. Errors are logged and swallowed, so a failed save doesn't stop
     * the load, though a later loadMetadata may then restore older state.
     */
    private void saveState()
    {
        try
        {
            // Save the internal load state into the state file
            final JSONObject json = stateJSONRepresentation();

            final String jsonStr = json.toString();
            final AtomicFile stateAtomicFile = new AtomicFile(getStateFile());
            final FileOutputStream outputStream = stateAtomicFile.startWrite();
            outputStream.write(jsonStr.getBytes());
            stateAtomicFile.finishWrite(outputStream);
        }
        catch (Exception e)
        {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * The post helpers log and forward to mLoadDelegate on the callback thread; only
     * postLoadCancelled checks it for null.
     */
    private void postLoadSucceeded()
    {
        Log.info("Issue load succeeded.");
        mLoadDelegate.issueMetaLoadSucceeded(this);
    }

    private void postLoadFailed(final Exception error)
    {
        Log.error("Issue load failed with error '" + error + "'.");
        mLoadDelegate.issueMetaLoadFailed(this, error);
    }

    private void postStartedDownload() {
        Log.info("Issue download began.");
        mLoadDelegate.issueMetaStartedDownload(this);
    }

    private void postDownloadCompleted() {
        Log.info("Download complete.");
        mLoadDelegate.issueMetaDownloadCompleted(this);
    }

    private void postLoadCancelled() {
        final LoadDelegate delegate = mLoadDelegate;
        if (delegate != null) {
            delegate.issueMetaLoadCancelled(this);
        }
    }

    private void postDownloadReceivedResponse(final boolean wasResumed, final long bytesDownloadedBeforeResume) {
        mLoadDelegate.issueMetaReceivedResponse(this, wasResumed, bytesDownloadedBeforeResume);
    }

    private void postDownloadReceivedRequiredArchiveDownloadSize(final long requiredByteCount) {
        mLoadDelegate.issueMetaReceivedRequiredArchiveDownloadSize(this, requiredByteCount);
    }

    private void postProcessingProgressed(final float progress) {
        mLoadDelegate.issueMetaProcessingProgressed(this, progress);
    }

    private void postDownloadProgressed(final long downloadedBytes, final long expectedTotalBytes) {
        mLoadDelegate.issueMetaDownloadProgressed(this, downloadedBytes, expectedTotalBytes);
    }

    /**
     * Notifies the delegate even when the readiness check fails, logging an error first.
     */
    private void postIssueReadyForPreparation()
    {
        if (!isReadyToBePreparedForPresentation())
        {
            Log.error("Posting issueMetaReadyForPresentationPreparation when not actually ready.");
        }
        Log.info("Issue ready for presentation.");
        mLoadDelegate.issueMetaReadyForPresentationPreparation(this);
    }

    /**
     * Prints fields directly without the mInvalidated check, so it still works inside the
     * Invalidated log lines after invalidate.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("IssueMeta{");
        sb.append("mIssueID='").append(mIssueID).append('\'');
        sb.append(", mBasePath=").append(mBasePath);
        sb.append(", mAdManager=").append(mAdManager);
        sb.append(", mFactory=").append(mFactory);
        sb.append(", mFileSystemExecutor=").append(mFileSystemExecutor);
        sb.append(", mInvalidated=").append(mInvalidated);
        sb.append(", mLoadDelegate=").append(mLoadDelegate);
        sb.append(", mExternalState=").append(mExternalState);
        sb.append(", mInternalState=").append(mInternalState);
        sb.append(", mIssue=").append(mIssue);
        sb.append(", mCallbackHandler=").append(mCallbackHandler);
        sb.append(", mLoadContext=").append(mLoadContext);
        sb.append(", mArchiveURL=").append(mArchiveURL);
        sb.append(", mMetadataURL=").append(mMetadataURL);
        sb.append(", mVariantName='").append(mVariantName).append('\'');
        sb.append(", mDataNeedsProcessing=").append(mDataNeedsProcessing);
        sb.append(", mIsPreparedForPresentation=").append(mIsPreparedForPresentation);
        sb.append(", mPendingPreparationListeners=").append(mPendingPreparationListeners);
        sb.append('}');
        return sb.toString();
    }
}
