/*
 * Binds the issue download service while connected and passes issue requests to it. connect starts
 * the bind; when the service connects, the connection callbacks are told, and a request made
 * before then is sent with the latest download callbacks. disconnect removes those callbacks from
 * the service, then unbinds. Only the latest request made before the connection is held: a second
 * call replaces the first URI.
 */
package fi.selbenix.maggio.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import fi.selbenix.maggio.library.service.IssueDownloadService;

/**
 * The library screen's connection to {@link IssueDownloadService}: it binds the service while
 * connected and asks it for issues, holding a request until the service is there.
 */
public class LibraryClient {

    /**
     * Told when the service connects and when it is lost. The client holds one set, given at
     * construction.
     */
    public interface ConnectionCallbacks {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Callbacks that do nothing, for clients that don't follow the connection.
     */
    public static class ConnectionCallbacksSupport implements ConnectionCallbacks {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }
    }

    public interface DownloadCallbacks {
        void onIssueReady(Uri issueUri, Intent openIntent);
    }

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    /**
     * Set only while the service is connected. It is null before the bind completes, after the
     * service is lost and after disconnect.
     */
    private IssueDownloadService mService;
    /**
     * Whether bindService succeeded. connect uses it to avoid binding twice, and disconnect uses
     * it to unbind only what was bound.
     */
    private boolean mBound;
    /**
     * A URI asked for before the service connected. onServiceConnected sends it and then clears
     * it.
     */
    private Uri mPendingUri;
    /**
     * The callbacks of the latest downloadIssue call. They go with the held request and are
     * removed from the service on disconnect.
     */
    private DownloadCallbacks mDownloadCallbacks;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind leaves mService null. Requests then stay held, and the
            // connection callbacks are not told.
            if (!(binder instanceof IssueDownloadService.LocalBinder)) {
                return;
            }
            mService = ((IssueDownloadService.LocalBinder) binder).getService();
            mConnectionCallbacks.onConnected();
            // The field is cleared before the call, so the held request goes to the service once.
            if (mPendingUri != null) {
                Uri uri = mPendingUri;
                mPendingUri = null;
                mService.downloadIssue(uri, mDownloadCallbacks);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mConnectionCallbacks.onDisconnected();
        }
    };

    public LibraryClient(Context context, ConnectionCallbacks connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (!mBound) {
            // mBound stays false when the bind fails, so a later connect tries again.
            mBound = mContext.bindService(new Intent(mContext, IssueDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        // The callbacks are removed before unbinding, while the service reference is still set.
        if (mService != null && mDownloadCallbacks != null) {
            mService.removeCallbacks(mDownloadCallbacks);
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Replaces the callbacks of any earlier request, including one still held.
     */
    public void downloadIssue(Uri issueUri, DownloadCallbacks callbacks) {
        mDownloadCallbacks = callbacks;
        if (mService != null) {
            mService.downloadIssue(issueUri, callbacks);
        } else {
            mPendingUri = issueUri;
        }
    }
}
