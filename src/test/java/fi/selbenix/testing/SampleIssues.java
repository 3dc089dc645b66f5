/*
 * Test helpers that set up the reader and load issues served by StubServer. configureReader comes
 * first: it starts the server, grants the network permissions and configures the Maggio instance
 * with an ad manager. download fetches the issue's feed entry for its keys and hands a
 * RecordingLoadDelegate to the IssueMeta. It then starts downloading the archive and the metadata,
 * and runs the main looper until the delegate records success or failure. prepare waits the same
 * way for presentation preparation. rowValue and issueDirectory let tests inspect the library's
 * row and files afterwards.
 */
package fi.selbenix.testing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AesDataProcessor;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.reader.IssueMeta;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import stubserver.StubServer;

/**
 * Sets up the reader as the host app does, and downloads the stand-in server's sample issues.
 */
public final class SampleIssues {

    public static final String HOST = "demo.magg.io";

    private SampleIssues() {
    }

    /**
     * Starts the stand-in server and configures the reader with an ad manager.
     */
    public static void configureReader() throws Exception {
        StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        // Android grants the manifest's normal permissions at install.
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The ad manager is built on the app's own networking, so its requests also reach
        // StubServer.
        AdManager adManager = AdsPrivateApi.createAdManager(application, "maggio-demo",
                AppdataNetworkingPrivateApi.createAppdataNetworking(application));
        Maggio.configureInstance(adManager, ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), application);
    }

    /**
     * Both the archive URL and the metadata URL in download are built under this path.
     */
    public static String path(String issueID) {
        return "/issues/" + issueID + "/";
    }

    /**
     * The issue's entry in the issues feed of a subscriber, keys included.
     */
    public static JSONObject feedEntry(String issueID) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + HOST + "/issues.json?can_auth=true").openConnection();
        // Basic credentials make the feed answer as it would to a subscriber, so the entry
        // includes the encryption keys and the sizes that download and the delegate read.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "reader@example.com:reader-secret".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read before parsing; the stream is closed by the enclosing try.
            JSONArray issues = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8)).getJSONArray("issues");
            for (int i = 0; i < issues.length(); i++) {
                if (issues.getJSONObject(i).getString("id").equals(issueID)) {
                    return issues.getJSONObject(i);
                }
            }
        }
        // Reached when no entry's id string equals issueID, so a test with a wrong ID fails here
        // rather than with a null entry.
        throw new AssertionError("No issue " + issueID);
    }

    /**
     * Downloads the issue into the app's files, decrypting it with its keys from the feed, and
     * waits until it has loaded or failed.
     *
     * @return the delegate's record of what happened
     */
    public static RecordingLoadDelegate download(IssueMeta issueMeta, String issueID) throws Exception {
        return download(issueMeta, issueID, false);
    }

    /**
     * @param extractingAfterProcessing whether the archive's extraction waits until the pages
     *                                  already on disk have been processed
     */
    public static RecordingLoadDelegate download(IssueMeta issueMeta, String issueID, boolean extractingAfterProcessing) throws Exception {
        JSONObject entry = feedEntry(issueID);
        RecordingLoadDelegate delegate = new RecordingLoadDelegate(entry, extractingAfterProcessing);
        issueMeta.setLoadDelegate(delegate);
        String base = "https://" + HOST + path(issueID);
        // The expected archive size comes from the first variant of the entry, and the metadata
        // size from the entry itself.
        issueMeta.startDownload(new URL(base + "archive.tar"), new URL(base + "metadata.xml"), 1, 1, "default",
                entry.getJSONArray("variants").getJSONObject(0).getLong("archive_size"), entry.getLong("metadata_size"),
                null, null, new HashMap<String, String>(), true);
        // The loop stops on either outcome, so a failure still returns and tests can assert on
        // delegate.error; it times out only when neither arrives.
        MainLooper.runUntil(() -> delegate.succeeded || delegate.error != null);
        return delegate;
    }

    /**
     * @return the value of a column in the issue's row of the app's library
     */
    public static String rowValue(String issueID, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryContract.RemoteIssues.buildRemoteIssueUri(issueID), new String[] {column}, null, null, null)) {
            // moveToFirst returns false when the library has no row for this issue ID.
            if (!cursor.moveToFirst()) {
                throw new AssertionError("No issue " + issueID);
            }
            // Only the requested column is in the projection, so it is at index 0.
            return cursor.getString(0);
        }
    }

    public static File issueDirectory(String issueID) {
        // Issues live under issues/<issueID> in the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + issueID);
    }

    /**
     * Prepares the issue for presentation and waits for it.
     */
    public static void prepare(IssueMeta issueMeta) throws Exception {
        // Holds either the prepared meta or the failure; it is null until one of the two callbacks
        // runs.
        final Object[] result = new Object[1];
        issueMeta.startPreparingForPresentation(new IssueMeta.PreparationListener() {
            @Override
            public void onIssueMetaPrepared(IssueMeta meta) {
                result[0] = meta;
            }

            @Override
            public void onIssueMetaPreparationFailed(IssueMeta meta, Exception error) {
                result[0] = error;
            }
        });
        MainLooper.runUntil(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            // The preparation error is rethrown on the test thread so that the test fails with it.
            throw (Exception) result[0];
        }
    }

    public static class RecordingLoadDelegate implements IssueMeta.LoadDelegate {
        private final JSONObject mEntry;
        private final boolean mExtractingAfterProcessing;
        /**
         * Volatile because processingProgressed sets it while processChunk polls it on the
         * extractor's thread.
         */
        private volatile boolean mProcessed;
        /**
         * Plain public fields that tests read once download has returned.
         */
        public boolean succeeded;
        public Exception error;
        public boolean resumed;

        RecordingLoadDelegate(JSONObject entry, boolean extractingAfterProcessing) {
            mEntry = entry;
            mExtractingAfterProcessing = extractingAfterProcessing;
        }

        @Override
        public void issueMetaStartedDownload(IssueMeta issueMeta) {
        }

        @Override
        public void issueMetaDownloadProgressed(IssueMeta issueMeta, long downloadedByteCount, long totalByteCount) {
        }

        @Override
        public void issueMetaDownloadCompleted(IssueMeta issueMeta) {
        }

        @Override
        public void issueMetaReceivedResponse(IssueMeta issueMeta, boolean wasResumed, long bytesDownloadedBeforeResume) {
            // OR-ing keeps resumed true once any response reports a resume, even if later
            // responses do not.
            resumed |= wasResumed;
        }

        @Override
        public void issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta issueMeta, long archiveRequiredSize) {
        }

        @Override
        public void issueMetaReadyForPresentationPreparation(IssueMeta issueMeta) {
        }

        @Override
        public void issueMetaProcessingProgressed(IssueMeta issueMeta, float processingProgress) {
            // Set once progress reaches 1 and never cleared, which releases the waiting chunks in
            // processChunk.
            mProcessed |= processingProgress >= 1;
        }

        @Override
        public void issueMetaLoadCancelled(IssueMeta issueMeta) {
        }

        @Override
        public void issueMetaLoadSucceeded(IssueMeta issueMeta) {
            succeeded = true;
        }

        @Override
        public void issueMetaLoadFailed(IssueMeta issueMeta, Exception error) {
            this.error = error;
        }

        @Override
        public DataProcessor dataProcessorForIssueMeta(IssueMeta issueMeta, boolean metadata) {
            try {
                if (metadata) {
                    // Metadata uses encryption_source_iv with no size or hash check; the archive
                    // below uses encryption_iv together with source_size and source_hash.
                    return new AesDataProcessor(mEntry.getString("encryption_key"), mEntry.getString("encryption_source_iv"), 0, null);
                }
                return new AesDataProcessor(mEntry.getString("encryption_key"), mEntry.getString("encryption_iv"),
                        mEntry.getLong("source_size"), mEntry.getString("source_hash")) {
                    @Override
                    public byte[] processChunk(byte[] data, int offset, int length) {
                        // Runs on the extractor's thread.
                        while (mExtractingAfterProcessing && !mProcessed) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // An interrupt while waiting ends the chunk with an unchecked
                                // exception, since processChunk declares none.
                                throw new IllegalStateException(e);
                            }
                        }
                        return super.processChunk(data, offset, length);
                    }
                };
            } catch (JSONException e) {
                // A feed entry that lacks any of these keys surfaces as an unchecked exception
                // from the delegate.
                throw new IllegalStateException(e);
            }
        }
    }
}
