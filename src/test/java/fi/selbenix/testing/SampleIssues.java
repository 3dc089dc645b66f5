package fi.selbenix.testing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.reader.IssueMeta;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URL;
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
        AdManager adManager = AdsPrivateApi.createAdManager(application, "maggio-demo",
                AppdataNetworkingPrivateApi.createAppdataNetworking(application));
        Maggio.configureInstance(adManager, ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), application);
    }

    public static String path(String issueID) {
        return "/issues/" + issueID + "/";
    }

    public static File archive(String issueID) {
        return new File("stubs/server/data/" + HOST + path(issueID) + "archive.tar");
    }

    /**
     * Downloads the issue into the app's files and waits until it has loaded or failed.
     *
     * @return the delegate's record of what happened
     */
    public static RecordingLoadDelegate download(IssueMeta issueMeta, String issueID) throws Exception {
        RecordingLoadDelegate delegate = new RecordingLoadDelegate();
        issueMeta.setLoadDelegate(delegate);
        String base = "https://" + HOST + path(issueID);
        issueMeta.startDownload(new URL(base + "archive.tar"), new URL(base + "metadata.xml"), 1, 1, "default",
                archive(issueID).length(), 0, null, null, new HashMap<String, String>(), false);
        MainLooper.runUntil(() -> delegate.succeeded || delegate.error != null);
        return delegate;
    }

    public static File issueDirectory(String issueID) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + issueID);
    }

    /**
     * Prepares the issue for presentation and waits for it.
     */
    public static void prepare(IssueMeta issueMeta) throws Exception {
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
            throw (Exception) result[0];
        }
    }

    public static class RecordingLoadDelegate implements IssueMeta.LoadDelegate {
        public boolean succeeded;
        public Exception error;
        public boolean resumed;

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
            return null;
        }
    }
}
