/*
 * Downloads issue metadata into memory, optionally transforms it with a DataProcessor supplied by
 * the listener, and parses it as issue XML on a background executor. The parsed Issue and the
 * processed bytes are then reported back on the main thread. startDownload builds the request,
 * attaches callbacks that first check mCancelled and the listener, and queues the request. A
 * listener must be set, and the instance must not have been cancelled, before startDownload is
 * called.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
    /**
     * A value of zero or below turns the length check off.
     */
    private long mRequiredContentLength;
    private URLDownload mURLDownload;
    /**
     * This is only ever set to true, so a cancelled instance cannot be started again because of
     * the assertion in startDownload.
     */
    private boolean mCancelled;
    private IUrlDownloadQueue mURLDownloadQueue;
    private Listener mListener;
    /**
     * Runs data processing and XML parsing off the main thread.
     */
    private Executor mBackgroundExecutor;

    public interface Listener {
        void metadataDownloadDidStart(MetadataDownload metadataDownload);

        void metadataDownloadDidSucceed(MetadataDownload metadataDownload, byte[] data, Issue issue);

        void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception error);

        void metadataDownloadProgressed(MetadataDownload metadataDownload, long receivedTotalLength, long expectedContentLength);

        /**
         * May return null, in which case the downloaded bytes are parsed unchanged.
         */
        DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload);
    }

    public MetadataDownload(IUrlDownloadQueue URLDownloadQueue, Executor backgroundExecutor) {
        mURLDownloadQueue = URLDownloadQueue;
        mBackgroundExecutor = backgroundExecutor;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Calling this more than once has no further effect. It drops the in-flight request.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            if (mURLDownload != null) {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    public void startDownload(final URL metadataURL, final long requiredMetadataContentLength, String user, String password) {
        Assertions.assertTrue(!mCancelled);
        Assertions.assertTrue(mListener != null);

        mRequiredContentLength = requiredMetadataContentLength;

        // The body is held in memory and read with getDownloadedBytes on completion.
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(metadataURL);
        mURLDownload.setAllowsUnsafeRedirects(true);

        if (user != null && password != null) {
            mURLDownload.setBasicAuthentication(user, password);
        }

        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                if (!mCancelled && mListener != null)
                    mListener.metadataDownloadDidStart(MetadataDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (!mCancelled && mListener != null)
                    mListener.metadataDownloadProgressed(MetadataDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                if (!mCancelled && mListener != null) {
                    if (!success) {
                        // Unlike the HTTP status failure below, this path forwards the transport
                        // error.
                        mListener.metadataDownloadDidFailWithError(MetadataDownload.this, error);
                    } else {
                        int statusCode = mURLDownload.getHttpStatusCode();
                        if ((statusCode != 200) && (statusCode != 206)) {
                            Log.error(String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode));
                            mListener.metadataDownloadDidFailWithError(MetadataDownload.this, null);
                        } else {
                            // The bytes and the processor are taken on the callback thread before
                            // the work moves to the background executor.
                            final byte[] downloadedBytes = download.getDownloadedBytes();
                            final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

                            mBackgroundExecutor.execute(new Runnable() {
                                public void run() {
                                    Issue issueTemp = null;
                                    Exception errorTemp = null;
                                    byte[] processedBytes = downloadedBytes;

                                    if (dataProcessor != null) {
                                        // The whole body is passed to the processor as one chunk.
                                        processedBytes = dataProcessor.processOnlyChunk(processedBytes);
                                    }

                                    // Only a body that is too short fails, and the check uses the
                                    // processed bytes. Example: a required length of 4096 with
                                    // 4000 processed bytes is an error, while 5000 bytes go on to
                                    // parsing.
                                    if (mRequiredContentLength > 0 && processedBytes.length < mRequiredContentLength)
                                        errorTemp = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + processedBytes.length);
                                    else {
                                        IssueXMLParser parser = new IssueXMLParser();
                                        try {
                                            issueTemp = parser.parse(new ByteArrayInputStream(processedBytes));
                                        } catch (XMLParsingException xmlParsingException) {
                                            Log.error("error parsing xml", xmlParsingException);
                                            // A parse failure leaves issueTemp null and wraps the
                                            // cause, so the main-thread step reports failure with
                                            // this exception.
                                            errorTemp = new Exception("XML parsing error", xmlParsingException);
                                        }
                                    }

                                    final Issue issue = issueTemp;
                                    final Exception error = errorTemp;
                                    final byte[] resultBytes = processedBytes;
                                    // A new main-looper Handler is created for each result, so
                                    // listener callbacks always run on the UI thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            // A null issue without an exception still reports
                                            // failure, with a null error. A cancel during the
                                            // parse leaves the listener untold.
                                            if (mCancelled) {
                                                return;
                                            }
                                            if (issue == null || error != null) {
                                                mListener.metadataDownloadDidFailWithError(MetadataDownload.this, error);
                                            } else {
                                                mListener.metadataDownloadDidSucceed(MetadataDownload.this, resultBytes, issue);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        // The request is queued immediately, and every listener callback happens later.
        mURLDownloadQueue.queueDownload(mURLDownload);
    }
}
