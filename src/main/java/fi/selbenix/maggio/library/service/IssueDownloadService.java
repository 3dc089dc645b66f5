/*
 * Keeps one IssueMeta per issue id in memory and takes it through download, decryption and
 * preparation for reading. downloadIssue reads the issue's row and configures the reader once. It
 * then reuses the cached IssueMeta, reads one back from disk, or creates a fresh one. load either
 * prepares at once or starts or continues the download, and the LoadDelegate turns reader events
 * into progress updates and into prepare or fail. An issue URI stays in mLoading from load until
 * it is ready, cancelled or failed, and the started state ends when that set is empty. The
 * callbacks stored for a URI are called once on success and dropped on failure.
 */
package fi.selbenix.maggio.library.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.AesDataProcessor;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.reader.IssueMeta;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads, decrypts, extracts and prepares issues for the reader. The library binds it through
 * {@link LibraryClient}; while issues load it is started too, so that it outlives its clients.
 * Progress goes to the issue's row and out as local broadcasts for {@link ProgressChangeHandler};
 * failures go out as {@link #ACTION_ERROR}.
 */
public class IssueDownloadService extends Service {

    /**
     * The deployment's prefixes set the namespace for this action and its extra.
     */
    public static final String ACTION_ERROR = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_ERROR";
    public static final String EXTRA_MESSAGE = LibraryDeployment.INSTANCE.getExtraPrefix() + "MESSAGE";

    /** Progress is kept as per mille: downloading fills the first 900, processing the rest. */
    private static final int PROGRESS_MAX = 1000;
    /**
     * Example: 450 of 1000 bytes downloaded gives 900 * 450 / 1000 = 405, and processing halfway
     * gives 900 + 100 * 0.5 = 950.
     */
    private static final int DOWNLOAD_SHARE = 900;

    /**
     * Columns copied into the row that load() and the LoadDelegate read: URLs, versions and sizes
     * for startDownload, and the keys, IVs, source size and hash for decryption.
     */
    private static final String[] PROJECTION = {
            LibraryContract.RemoteIssues.ID,
            LibraryContract.RemoteIssues.ARCHIVE_URL,
            LibraryContract.RemoteIssues.METADATA_URL,
            LibraryContract.RemoteIssues.PACKAGE_VERSION,
            LibraryContract.RemoteIssues.METADATA_VERSION,
            LibraryContract.RemoteIssues.VARIANT_NAME,
            LibraryContract.RemoteIssues.ARCHIVE_SIZE,
            LibraryContract.RemoteIssues.METADATA_SIZE,
            LibraryContract.RemoteIssues.ENCRYPTION_KEY,
            LibraryContract.RemoteIssues.ENCRYPTION_IV,
            LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV,
            LibraryContract.RemoteIssues.SOURCE_SIZE,
            LibraryContract.RemoteIssues.SOURCE_HASH,
    };

    /**
     * Lets a client bound in the same process call the service directly, because the binder hands
     * back the service instance itself.
     */
    public class LocalBinder extends Binder {
        public IssueDownloadService getService() {
            return IssueDownloadService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Keyed by issue id. Entries are added but never removed here, so a later request for the same
     * issue reuses the in-memory IssueMeta.
     */
    private final Map<String, IssueMeta> mIssueMetas = new HashMap<>();
    /**
     * Holds one callback per issue URI, so a newer request for the same URI replaces the earlier
     * client's callbacks.
     */
    private final Map<Uri, LibraryClient.DownloadCallbacks> mCallbacks = new HashMap<>();
    /**
     * URIs whose loads are in progress; finishLoading uses the set to decide when to stop the
     * started state.
     */
    private final Set<Uri> mLoading = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return mBinder;
    }

    /**
     * Drops the callbacks of a client that goes away; its downloads go on.
     */
    public void removeCallbacks(LibraryClient.DownloadCallbacks callbacks) {
        // values().removeAll removes every entry whose value equals these callbacks, so a client
        // registered for several issues is cleared in one call.
        mCallbacks.values().removeAll(Collections.singleton(callbacks));
    }

    /**
     * Gets the issue of the row ready for reading, downloading it first when needed, and hands
     * the callbacks the intent that opens it.
     */
    public void downloadIssue(final Uri issueUri, LibraryClient.DownloadCallbacks callbacks) {
        final ContentValues row = new ContentValues();
        // When loadInto returns false, the request ends before any callbacks are stored, so the
        // caller learns of it only through the error broadcast.
        if (!LibraryContract.RemoteIssues.loadInto(getContentResolver(), issueUri, PROJECTION, row)) {
            sendError(issueUri);
            return;
        }
        // Without a configured reader nothing can be loaded, so the request fails the same way.
        if (!configureReader()) {
            sendError(issueUri);
            return;
        }
        // The callbacks are stored before loading starts, so even a completion that happens inside
        // load finds them.
        mCallbacks.put(issueUri, callbacks);
        final String issueID = row.getAsString(LibraryContract.RemoteIssues.ID);
        IssueMeta issueMeta = mIssueMetas.get(issueID);
        if (issueMeta != null) {
            // An IssueMeta that is already loading keeps its running load, which reaches the
            // callbacks just stored. Otherwise the issue is loaded again, which may go straight to
            // preparation.
            if (!issueMeta.isLoading()) {
                load(issueUri, row, issueMeta);
            }
            return;
        }
        // Issues live under files/issues/<id>. When that directory is missing, nothing was
        // downloaded yet and a fresh IssueMeta starts from scratch.
        final File path = new File(getFilesDir(), "issues/" + issueID);
        if (!path.exists()) {
            load(issueUri, row, createIssueMeta(issueID, path));
            return;
        }
        // The existing directory is read back asynchronously. If reading it fails, a fresh
        // IssueMeta downloads the issue again into the same path.
        Maggio.getInstance().loadIssueMeta(issueID, path, new Maggio.IssueMetaAdditionListener() {
            @Override
            public void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File localPath) {
                mIssueMetas.put(issueID, issueMeta);
                load(issueUri, row, issueMeta);
            }

            @Override
            public void onFailedLoadingIssueMeta(Maggio maggio, String id, File localPath, Exception error) {
                Log.warn("Downloading " + id + " again: " + error);
                load(issueUri, row, createIssueMeta(issueID, path));
            }
        });
    }

    private IssueMeta createIssueMeta(String issueID, File path) {
        // Caches the new IssueMeta under its id, so later requests for this issue take the reuse
        // branch.
        IssueMeta issueMeta = Maggio.getInstance().createIssueMeta(issueID, path);
        mIssueMetas.put(issueID, issueMeta);
        return issueMeta;
    }

    /**
     * The reader needs the app's ad manager, which exists once the app config names the app.
     */
    private boolean configureReader() {
        // Configured once per process: the Maggio singleton receives the ad manager, the default
        // display and the application.
        if (!Maggio.isInstanceConfigured()) {
            AdManager adManager = ((LibraryApplication) getApplication()).getAdManager();
            if (adManager == null) {
                Log.error("No ad manager, the app config has not arrived");
                return false;
            }
            Maggio.configureInstance(adManager, ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(),
                    getApplication());
        }
        return true;
    }

    private void load(Uri issueUri, ContentValues row, IssueMeta issueMeta) {
        // The service is started as well as bound, so it keeps running when clients unbind
        // mid-download; finishLoading ends that start.
        mLoading.add(issueUri);
        startService(new Intent(this, IssueDownloadService.class));
        // The delegate is replaced on every load, so events report against the URI and row of the
        // latest request.
        issueMeta.setLoadDelegate(new LoadDelegate(issueUri, row));
        // An issue that is already downloaded skips the network and goes straight to preparation,
        // which starts at 900.
        if (issueMeta.isPreparedForPresentation() || issueMeta.isReadyToBePreparedForPresentation()) {
            prepare(issueUri, issueMeta);
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        // A stored reader token, when present, is sent as a header on both fresh and continued
        // downloads.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(Maggio.MAGGIO_TOKEN_KEY, null);
        if (token != null) {
            headers.put(Maggio.MAGGIO_TOKEN_HEADER, token);
        }
        // Marks the row as queued at 0 until the reader reports that the download has started.
        setProgress(issueUri, 0, LibraryContract.RemoteIssues.PROCESS_STATE_QUEUED);
        try {
            // A partly downloaded issue resumes instead of restarting. A new download takes the
            // row's URLs, versions, variant and sizes, and a non-empty encryption key turns
            // decryption on.
            if (issueMeta.isDownloadContinuable()) {
                issueMeta.continueDownload(null, null, headers);
            } else {
                issueMeta.startDownload(new URL(row.getAsString(LibraryContract.RemoteIssues.ARCHIVE_URL)),
                        new URL(row.getAsString(LibraryContract.RemoteIssues.METADATA_URL)),
                        row.getAsInteger(LibraryContract.RemoteIssues.PACKAGE_VERSION),
                        row.getAsInteger(LibraryContract.RemoteIssues.METADATA_VERSION),
                        row.getAsString(LibraryContract.RemoteIssues.VARIANT_NAME),
                        row.getAsLong(LibraryContract.RemoteIssues.ARCHIVE_SIZE),
                        row.getAsLong(LibraryContract.RemoteIssues.METADATA_SIZE),
                        null, null, headers,
                        !TextUtils.isEmpty(row.getAsString(LibraryContract.RemoteIssues.ENCRYPTION_KEY)));
            }
        } catch (Exception e) {
            // Any exception here, such as a malformed archive or metadata URL from new URL, ends
            // the load through fail, which resets the row and notifies listeners.
            Log.error("Starting the download failed", e);
            fail(issueUri);
        }
    }

    private void prepare(final Uri issueUri, IssueMeta issueMeta) {
        // The shown progress restarts at 900, the end of the download share.
        setProgress(issueUri, DOWNLOAD_SHARE, LibraryContract.RemoteIssues.PROCESS_STATE_COMPLETING);
        issueMeta.startPreparingForPresentation(new IssueMeta.PreparationListener() {
            @Override
            public void onIssueMetaPrepared(@NonNull IssueMeta meta) {
                // The row reaches 1000 and the ready state before the callbacks run.
                setProgress(issueUri, PROGRESS_MAX, LibraryContract.RemoteIssues.PROCESS_STATE_READY);
                finishLoading(issueUri);
                // remove makes the callback fire once. A client that has removed its callbacks
                // meanwhile gets nothing, and the issue still ends up ready.
                LibraryClient.DownloadCallbacks callbacks = mCallbacks.remove(issueUri);
                if (callbacks != null) {
                    callbacks.onIssueReady(issueUri, meta.intentForReadingActivity(IssueDownloadService.this, AnalyticsEventWriter.INSTANCE));
                }
            }

            @Override
            public void onIssueMetaPreparationFailed(@NonNull IssueMeta meta, @NonNull Exception error) {
                Log.error("Preparing the issue failed", error);
                fail(issueUri);
            }
        });
    }

    private void setProgress(Uri issueUri, int progress, String state) {
        // The initial capacity of 3 matches the three columns that are written.
        ContentValues values = new ContentValues(3);
        values.put(LibraryContract.RemoteIssues.PROCESS_STATE, state);
        values.put(LibraryContract.RemoteIssues.PROCESS_PROGRESS, progress);
        values.put(LibraryContract.RemoteIssues.PROCESS_MAX, PROGRESS_MAX);
        getContentResolver().update(LibraryContract.RemoteIssues.appendNotify(issueUri, false), values, null, null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                ProgressChangeHandler.createProgressIntent(issueUri, PROGRESS_MAX, progress, state));
    }

    /**
     * Stops the service's start once no issue loads; clients may still hold it bound.
     */
    private void finishLoading(Uri issueUri) {
        mLoading.remove(issueUri);
        // stopSelf() without a start id ends the started state even when newer starts arrived.
        // Clients that are still bound keep the service alive until they unbind.
        if (mLoading.isEmpty()) {
            stopSelf();
        }
    }

    private void fail(Uri issueUri) {
        // Clears the row's process state and broadcasts progress 0 with a null state, which makes
        // IssueViewHolder hide the cell's progress bar.
        finishLoading(issueUri);
        mCallbacks.remove(issueUri);
        LibraryContract.RemoteIssues.clearProcessState(getContentResolver(), issueUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                ProgressChangeHandler.createProgressIntent(issueUri, PROGRESS_MAX, 0, null));
        sendError(issueUri);
    }

    private void sendError(Uri issueUri) {
        Log.warn("Issue not available: " + issueUri);
        // The message text is taken from LocaleContextHolder's context, not from the service's own
        // context.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_download_failed)));
    }

    /**
     * Follows one issue's loading: progress, decryption with the row's keys, and the end.
     */
    private class LoadDelegate implements IssueMeta.LoadDelegate {
        private final Uri mIssueUri;
        private final ContentValues mRow;

        LoadDelegate(Uri issueUri, ContentValues row) {
            mIssueUri = issueUri;
            mRow = row;
        }

        @Override
        public void issueMetaStartedDownload(@NonNull IssueMeta issueMeta) {
            setProgress(mIssueUri, 0, LibraryContract.RemoteIssues.PROCESS_STATE_DOWNLOADING);
        }

        @Override
        public void issueMetaDownloadProgressed(@NonNull IssueMeta issueMeta, long downloadedByteCount, long totalByteCount) {
            // A total of zero or less means the size is unknown, so such updates are skipped
            // instead of dividing by zero.
            if (totalByteCount > 0) {
                // The product is computed as a long before the cast, so large counts do not
                // overflow: 900 * 300000000 / 600000000 = 450.
                setProgress(mIssueUri, (int) (DOWNLOAD_SHARE * downloadedByteCount / totalByteCount),
                        LibraryContract.RemoteIssues.PROCESS_STATE_DOWNLOADING);
            }
        }

        @Override
        public void issueMetaDownloadCompleted(@NonNull IssueMeta issueMeta) {
            // Holds the row at 900 between the end of the download and the first processing
            // update.
            setProgress(mIssueUri, DOWNLOAD_SHARE, LibraryContract.RemoteIssues.PROCESS_STATE_COMPLETING);
        }

        @Override
        public void issueMetaReceivedResponse(@NonNull IssueMeta issueMeta, boolean wasResumed, long bytesDownloadedBeforeResume) {
        }

        @Override
        public void issueMetaReceivedRequiredArchiveDownloadSize(@NonNull IssueMeta issueMeta, long archiveRequiredSize) {
        }

        @Override
        public void issueMetaReadyForPresentationPreparation(@NonNull IssueMeta issueMeta) {
        }

        @Override
        public void issueMetaProcessingProgressed(@NonNull IssueMeta issueMeta, float processingProgress) {
            // Maps the fraction onto 900 to 1000: 0.25 gives 900 + (int) 25.0 = 925, and 1 gives
            // 1000.
            setProgress(mIssueUri, DOWNLOAD_SHARE + (int) ((PROGRESS_MAX - DOWNLOAD_SHARE) * processingProgress),
                    LibraryContract.RemoteIssues.PROCESS_STATE_COMPLETING);
        }

        @Override
        public void issueMetaLoadCancelled(@NonNull IssueMeta issueMeta) {
            // A cancellation clears the same state as fail, but it sends neither a progress
            // broadcast nor an error broadcast.
            finishLoading(mIssueUri);
            mCallbacks.remove(mIssueUri);
            LibraryContract.RemoteIssues.clearProcessState(getContentResolver(), mIssueUri);
        }

        @Override
        public void issueMetaLoadSucceeded(@NonNull IssueMeta issueMeta) {
            // A finished download goes on to the same preparation step that an already downloaded
            // issue takes.
            prepare(mIssueUri, issueMeta);
        }

        @Override
        public void issueMetaLoadFailed(@NonNull IssueMeta issueMeta, @NonNull Exception error) {
            Log.error("Loading the issue failed", error);
            fail(mIssueUri);
        }

        @Override
        public DataProcessor dataProcessorForIssueMeta(@NonNull IssueMeta issueMeta, boolean metadata) {
            // Metadata gets the key with ENCRYPTION_SOURCE_IV, 0 and a null hash. The archive gets
            // the key with ENCRYPTION_IV and the row's source size and hash.
            String key = mRow.getAsString(LibraryContract.RemoteIssues.ENCRYPTION_KEY);
            if (metadata) {
                return new AesDataProcessor(key, mRow.getAsString(LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV), 0, null);
            }
            return new AesDataProcessor(key, mRow.getAsString(LibraryContract.RemoteIssues.ENCRYPTION_IV),
                    mRow.getAsLong(LibraryContract.RemoteIssues.SOURCE_SIZE), mRow.getAsString(LibraryContract.RemoteIssues.SOURCE_HASH));
        }
    }
}
