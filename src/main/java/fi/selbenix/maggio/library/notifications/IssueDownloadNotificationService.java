/*
 * Handles a start request that carries an issue GUID. With no GUID it stops at once. When the
 * issue's row already exists it downloads directly; otherwise it asks for an issue sync and checks
 * again once the result arrives. Every path ends with stopSelf(startId), and that call stops the
 * service only when no newer start has arrived since. The download path creates and connects its
 * own LibraryClient and disconnects it when the issue is ready.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.richiekit.Log;

/**
 * Downloads the issue that a push notification announces, in the background: it syncs the issues
 * when the issue isn't known yet, then has {@link fi.selbenix.maggio.library.service.IssueDownloadService}
 * get it ready.
 */
public class IssueDownloadNotificationService extends Service {

    private static final String EXTRA_ISSUE_GUID = "issue_guid";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent is checked for null before its extra is read, and a missing intent is handled
        // like a missing GUID.
        final String guid = intent != null ? intent.getStringExtra(EXTRA_ISSUE_GUID) : null;
        if (guid == null) {
            stopSelf(startId);
        } else if (LibraryContract.RemoteIssues.issueExists(getContentResolver(), guid)) {
            download(guid, startId);
        } else {
            // The Handler is created here, so onReceiveResult runs on this thread's looper, which
            // is the main thread for onStartCommand.
            Librarian.syncIssues(this, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The row is looked up again because a successful sync need not contain the
                    // issue. The download starts only when both checks pass.
                    if (resultCode == LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS
                            && LibraryContract.RemoteIssues.issueExists(getContentResolver(), guid)) {
                        download(guid, startId);
                    } else {
                        Log.warn("Notified issue not found: " + guid);
                        stopSelf(startId);
                    }
                }
            }, Bundle.EMPTY, true);
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so an unfinished request is not retried.
        return START_NOT_STICKY;
    }

    private void download(String guid, final int startId) {
        final LibraryClient client = new LibraryClient(this, new LibraryClient.ConnectionCallbacksSupport());
        client.connect();
        client.downloadIssue(LibraryContract.RemoteIssues.buildRemoteIssueUri(guid), new LibraryClient.DownloadCallbacks() {
            @Override
            public void onIssueReady(Uri issueUri, Intent openIntent) {
                // Releases the client created for this request before this start is stopped.
                client.disconnect();
                stopSelf(startId);
            }
        });
    }
}
