/*
 * Downloads one issue archive to a file through a shared download queue and reports each stage to
 * a Listener on the main thread. The expected call order is configure, then setListener, then
 * optionally startProcessingExistingFile. That step measures any existing file on the file-system
 * executor and posts issueDownloadDidProcessExistingFile. After it, continueDownload either
 * reports success straight away, when the file already has the required length, or queues the
 * network download. Response handling fails the download on any status other than 200 or 206, or
 * when the server's total length contradicts the required length. After cancel, the mCancelled
 * flag stops most later callbacks.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

/** Downloads the full issue archive. This class handles partial downloading,
 * resuming downloads and processing existing files. Sends callbacks to Listener on
 * the main thread. */
public class IssueDownload {
    private final static int BUFFER_SIZE = 8 * 1024;

    private URLDownload mURLDownload;
    private File mDestinationFile;
    /**
     * A negative value means the length is unknown, and it is filled in from the first response. A
     * positive value must equal the server's total length. Zero turns both checks off.
     */
    private long mRequiredContentLength;
    private boolean mCancelled;
    private boolean mIsDownloading;
    private IUrlDownloadQueue mURLDownloadQueue;
    private Executor mFileSystemExecutor;
    private Listener mListener;
    /**
     * This and mProcessingFoundFullFile are written on the file-system executor thread and read
     * later on the main thread, after the posted callback has run.
     */
    private long mProcessedBytesCount;
    private boolean mProcessingFoundFullFile;
    /**
     * Bound to the main looper so that results from the file-system executor reach the listener on
     * the UI thread.
     */
    private Handler mMainThreadHandler;

    //------------------------------------------
    // Public interfaces
    //------------------------------------------

    public IssueDownload(IUrlDownloadQueue URLDownloadQueue, Executor fileSystemExecutor) {
        mURLDownloadQueue = URLDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public URL getURL() {
        return (mURLDownload == null) ? null : mURLDownload.getURL();
    }

    public void configure(URL URL, File destinationFile, long requiredContentLength) {
        configure(URL, destinationFile, requiredContentLength, null, null);
    }

    /**
     * This replaces mURLDownload and clears the cancel and downloading flags. It must run before
     * setRequestHeaders, startDownload or getTotalDownloadedLength, because those use mURLDownload
     * without a null check.
     */
    public void configure(URL URL, File destinationFile, long requiredContentLength, String user, String password) {
        mRequiredContentLength = requiredContentLength;
        mDestinationFile = destinationFile;
        mCancelled = false;
        mIsDownloading = false;
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(URL, destinationFile);
        mURLDownload.setAllowsUnsafeRedirects(true);
        mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0"); // Tells the server we don't accept gzip etc. compression
        // Both timeouts are 60 * 1000 = 60000 ms, which is one minute.
        mURLDownload.setConnectTimeout(60 * 1000);
        mURLDownload.setReadTimeout(60 * 1000);

        if (user != null && password != null) {
            mURLDownload.setBasicAuthentication(user, password);
        }

        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();

                // mListener is used without a null check, so setListener must be called before the
                // download is queued.
                if (!mCancelled)
                    mListener.issueDownloadDidStart(IssueDownload.this);
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();

                if (!mCancelled) {
                    int httpStatusCode = mURLDownload.getHttpStatusCode();

                    // A 200 response carries the whole body, and a 206 response carries a partial
                    // range, which means the server resumed from existing data.
                    if ((httpStatusCode == 200) || (httpStatusCode == 206)) {
                        boolean resuming = (httpStatusCode == 206);
                        // A range start above zero with a 200 reply means the server ignored the
                        // resume request and is sending the whole file. This is only logged and
                        // does not count as a failure.
                        if (mURLDownload.getRangeBeginValue() > 0 && !resuming) {
                            Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
                        }
                    } else {
                        // Any other status drops the request and reports failure with a null
                        // error.
                        mURLDownload.cancel();
                        mURLDownload = null;
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                        return;
                    }

                    if ((httpStatusCode == 200) || (httpStatusCode == 206)) {
                        long expectedTotalContentLength = mURLDownload.getExpectedTotalContentLength();

                        // Example: with a required length of -1 and a server total of 5000, the
                        // required length becomes 5000 and the listener is told. With required
                        // 5000 and server 4800, the download fails. With required 0, the value is
                        // neither adopted nor checked.
                        if (expectedTotalContentLength > 0) {
                            if (mRequiredContentLength < 0) {
                                mRequiredContentLength = expectedTotalContentLength;
                                mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                            } else if (mRequiredContentLength != expectedTotalContentLength && mRequiredContentLength > 0 && expectedTotalContentLength > 0) {
                                Log.error(String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", expectedTotalContentLength, mRequiredContentLength, mURLDownload.getURL()));
                                mURLDownload.cancel();
                                mURLDownload = null;
                                mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                                return;
                            }
                        }

                        boolean resuming = (httpStatusCode == 206);
                        // For 206 the resume length is the range start, meaning the bytes already
                        // on disk. For 200 it is 0.
                        long resumeLength = resuming ? mURLDownload.getRangeBeginValue() : 0L;
                        mListener.issueDownloadReceivedResponse(IssueDownload.this, resuming, resumeLength);
                    }
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                // Forwards the cumulative received length and the expected total content length.
                // This path does not check mCancelled.
                mListener.issueDownloadBytesReceived(IssueDownload.this, mURLDownload.getReceivedTotalLength(), mURLDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean succeeded, Exception error) {
                Assertions.assertMainThread();

                if (!mCancelled) {
                    // Only cleared when not cancelled, because cancel clears it itself.
                    mIsDownloading = false;

                    if (!succeeded) {
                        // The underlying error is not passed on, so the listener always receives
                        // null here.
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                    } else {
                        int statusCode = mURLDownload.getHttpStatusCode();

                        if ((statusCode != 200) && (statusCode != 206)) {
                            Log.error(String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode));
                            mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                        } else {
                            mListener.issueDownloadDidSucceed(IssueDownload.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Headers are applied to the current mURLDownload, so this must come after configure and
     * before queueing. A null map is ignored.
     */
    public void setRequestHeaders(HashMap<String, String> headers) {
        if (headers != null) {
            for (String header : headers.keySet()) {
                mURLDownload.setRequestHeader(header, headers.get(header));
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Calling this more than once has no further effect. mURLDownload is dropped, so getURL
     * returns null afterwards.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            mIsDownloading = false;
            if (mURLDownload != null) {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public long getTotalDownloadedLength() {
        // When the existing file already had the full length, its size is reported. Otherwise the
        // value comes from the network download, which requires mURLDownload to be non-null.
        return mProcessingFoundFullFile ? mProcessedBytesCount : mURLDownload.getReceivedTotalLength();
    }

    /**
     * Returns false with no callback when there is no file. Otherwise the work runs
     * asynchronously, and issueDownloadDidProcessExistingFile arrives later on the main thread.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists())
            return false;

        mFileSystemExecutor.execute(new Runnable() {
            public void run() {
                readAndNotifyDataForExistingFile();
            }
        });

        return true;
    }

    public void startDownload() {
        mCancelled = false;
        mIsDownloading = true;
        queueDownload();
    }

    public void continueDownload() {
        // Example: required 5000 and an existing file of 5000 bytes give
        // issueDownloadReceivedResponse(resumed, 5000) followed by issueDownloadDidSucceed, with
        // no network request.
        if (mProcessingFoundFullFile) {
            // Notify as if a download had started and finished
            mListener.issueDownloadReceivedResponse(IssueDownload.this, true, mProcessedBytesCount);
            mListener.issueDownloadDidSucceed(IssueDownload.this);
        } else {
            startDownload();
        }
    }

    //------------------------------------------
    // Private implementation
    //------------------------------------------

    private void queueDownload() {
        // A download cancelled before queueing is never handed to the queue.
        if (!mCancelled) {
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        // Example: required 5000 and a file of 3000 bytes leave mProcessingFoundFullFile false, so
        // continueDownload starts the network request. A required length of -1 or 0 can never
        // match a file.
        long existingDataLength = mDestinationFile.length();
        mProcessedBytesCount = existingDataLength;
        mProcessingFoundFullFile = (mRequiredContentLength > 0) && (mRequiredContentLength == existingDataLength);

        // Cancellation is checked here on the background thread. The posted Runnable does not
        // check it again.
        if (!mCancelled) {
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
                }
            });
        }
    }

    //------------------------------------------
    // Subtypes
    //------------------------------------------

    public static abstract class Listener {
        /**
         * Every callback has an empty default body, so subclasses override only the events they
         * need.
         */
        public void issueDownloadDidSucceed(IssueDownload issueDownload) { }

        public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) { }

        public void issueDownloadDidStart(IssueDownload issueDownload) { }

        public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength) { }

        /**
         * downloadedBytesBeforeResume is the range start for a 206 reply and 0 for a 200 reply. In
         * continueDownload's shortcut it is the full size of the existing file.
         */
        public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean downloadResumed, long downloadedBytesBeforeResume) { }

        public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalBytesReceived, long expectedContentLength) { }

        public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) { }
    }
}
