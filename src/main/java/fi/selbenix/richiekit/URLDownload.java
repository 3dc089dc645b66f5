package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import fi.selbenix.richiekit.interfaces.UrlConnection;
import fi.selbenix.richiekit.interfaces.UrlConnectionProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Runs one HTTP GET or POST and stores the body either in a destination file or, when no file is
 * given, in memory. doDownload blocks the calling thread; every listener callback is posted to the
 * main looper, so callbacks arrive later than the events they report.
 */
public class URLDownload {

    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_RETRY_COUNT = 3;
    private static final int MAX_RESUME_COUNT = 3;
    private static final int MAX_REDIRECTS = 5;

    /**
     * Listener interface for monitoring the status of a download
     */
    public static abstract class Listener {

        /**
         * called when a download starts
         */
        public void onStart(URLDownload download) { }

        /**
         * called when a response from a download has been received.
         * The HTTP status code and headers are already present at this point,
         * but NOT the response data itself.
         */
        public void onReceivedResponse(URLDownload download) { }

        /**
         * @return true if URLDownload should call <code>onReceivedBytes</code> for dataReceived notifications
         */
        public boolean wantsReceivedBytesNotifications(URLDownload download) {
            return false;
        }

        /**
         * called when data is arriving on download.
         * <b>This method is used only if wantsReceivedBytesNotifications returns true</b>
         *
         */
        public void onReceivedBytes(URLDownload download, byte[] buffer, int bufferOffset, int bufferLen) { }

        /**
         * called when download has made progress.
         */
        public void onDownloadProgress(URLDownload download) { }

        /**
         * called when a download is finished. success tells whether the download succeeded;
         * error holds the last exception that occurred during the download, if any.
         */
        public void onCompletion(URLDownload download, boolean success, Exception error) { }
    }

    /**
     * Called once on the main looper after doDownload finishes, with the duration in milliseconds,
     * the upload size and the body bytes received in the last attempt.
     */
    public interface MetricsListener {
        public void onFinished(URLDownload download, String requestMethod, int responseStatusCode, Map<String, String> request, Map<String, String> response, long duration, long bytesSent, long bytesReceived);
    }

    /**
     * HTTP methods supported by this request
     */
    public enum RequestMethod {
        GET,
        POST,
    };

    private URL mURL;
    private final File mDestinationFile;
    private long mExpectedContentLength = 0;
    private int mReadTimeout = 10000;
    private int mConnectTimeout = 10000;
    private boolean mIsCancelled;
    private URLDownloadQueue mQueue;
    private final Handler mResponseHandler;
    private int mHttpStatusCode;
    private ByteArrayOutputStream mByteArrayOutputStream;
    private Exception mLastException;
    private Listener mListener;
    private long mReceivedResponseLength = 0;
    private RequestMethod mRequestMethod;
    private Map<String, String> mRequestHeaders;
    private Map<String, String> mResponseHeaders;
    private FileOutputStream mFileOutputStream;
    private UrlConnectionProvider mConnectionProvider;
    private boolean mCanTryResume;
    private boolean mAllowsUnsafeRedirects;
    private long mRangeBeginValue;
    private boolean mAllowsSendingCredentialsOverUnsafeConnection;
    private String mContentType;
    private byte[] mBytesToUpload;
    private boolean mRetryWithFullFileCheck;
    private String mEtag;
    private MetricsListener mMetricsListener;

    public URLDownload(String url) {
        this(getUrlFromString(url));
    }

    public URLDownload(URL url) {
        this(url, null);
    }

    public URLDownload(String url, File destinationFile) {
        this(getUrlFromString(url), destinationFile);
    }

    public URLDownload(URL url, File destinationFile) {
        this(url, destinationFile, null);
    }

    public URLDownload(String url, File destinationFile, UrlConnectionProvider connectionProvider) {
        this(getUrlFromString(url), destinationFile, connectionProvider);
    }
    /**
     * A null connection provider selects the default one, which opens a java.net connection and
     * casts it to HttpURLConnection. A non-HTTP URL therefore fails with ClassCastException when
     * the connection is opened.
     */
    public URLDownload(URL url, File destinationFile, UrlConnectionProvider connectionProvider) {
        mURL = url;
        mResponseHandler = new Handler(Looper.getMainLooper());
        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;
        mAllowsUnsafeRedirects = false;
        mAllowsSendingCredentialsOverUnsafeConnection = false;

        mDestinationFile = destinationFile;

        if (connectionProvider != null) {
            mConnectionProvider = connectionProvider;
        } else {
            mConnectionProvider = getDefaultConnectionProvider();
        }
    }

    /**
     * Returns null for a malformed string and only logs the error. The constructors accept that
     * null, so the failure surfaces later, when the download runs.
     */
    public static URL getUrlFromString(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException ex) {
            Log.error(ex);
        }
        return result;
    }

    private UrlConnectionProvider getDefaultConnectionProvider() {
        return new UrlConnectionProvider() {
            @Override
            public UrlConnection getConnection(URL url) throws IOException {
                return new HttpUrlConnection((HttpURLConnection) url.openConnection());
            }
        };
    }

    /**
     * Set this to false to prevent downloader from attempting a resume from the beginning of file,
     * even if the server supports resume function.
     *
     * @param canTryResume
     */
    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    /**
     * By default, this value is true, meaning resuming a failed download from the beginning of file is allowed if
     * server supports it.
     *
     * @return A boolean indicating whether or not this download should attempt a resume if it fails.
     */
    public boolean canTryResume() {
        return mCanTryResume;
    }

    /**
     * By default, redirects from https to http are not allowed.
     */
    public boolean allowsUnsafeRedirects() {
        return mAllowsUnsafeRedirects;
    }

    public void setAllowsUnsafeRedirects(boolean allowsUnsafeRedirects) {
        mAllowsUnsafeRedirects = allowsUnsafeRedirects;
    }

    /**
     * By default, credentials are not allowed to be sent over unsafe (http) connections.
     */
    public boolean allowsSendingCredentialsOverUnsafeConnection() {
        return mAllowsSendingCredentialsOverUnsafeConnection;
    }

    public void setAllowsSendingCredentialsOverUnsafeConnection(boolean allowsSendingCredentialsOverUnsafeConnection) {
        mAllowsSendingCredentialsOverUnsafeConnection = allowsSendingCredentialsOverUnsafeConnection;
    }

    /**
     * If a download has resumed, this value will contain the first required byte offset.
     *
     * @return byte offset from which this download started
     */
    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public URL getURL() {
        return mURL;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    /**
     * Set an HTTP header for the request.
     *
     * @param fieldName the name of the HTTP field. MUST NOT BE NULL.
     * @param value     the value of the HTTP field. MUST NOT BE NULL.
     */
    public void setRequestHeader(String fieldName, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }

        mRequestHeaders.put(fieldName, value);
    }

    /**
     * Read an HTTP header from the request.
     *
     * @return the value of the HTTP field.
     */
    public String getRequestHeader(String s) {
        return mRequestHeaders != null ? mRequestHeaders.get(s) : null;
    }

    public Exception getException() {
        return mLastException;
    }

    /**
     * Read timeout. This specifies the timeout value in milliseconds
     * used when waiting for data.
     */
    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Connect timeout. This specifies the timeout value in milliseconds
     * used when Connection.connect() is used
     */
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /**
     * Returns the expected content length as reported by the HTTP response headers.
     * <p/>
     * Note that this value may not always be "known" by the server and headers may thus report
     * -1 as a "default value".
     *
     * @return the expected content length as returned by the HTTP header
     */
    public long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    /**
     * Adds the resume offset only for a 206 response, where Content-Length covers just the
     * requested range. Example: offset 4000 plus content length 6000 gives 10000. Any negative
     * length, meaning unknown, is normalised to -1.
     */
    public long getExpectedTotalContentLength() {
        long expectedTotalContentLength = getExpectedContentLength();

        if (expectedTotalContentLength <0){
            expectedTotalContentLength = -1;
        }else {
            if (getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
                expectedTotalContentLength += mRangeBeginValue;
            }
        }
        return expectedTotalContentLength;
    }

    /**
     * FOR INTERNAL USE ONLY
     *
     * @param queue
     */
    void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    /**
     * Set listener for callbacks of this download
     *
     * @param listener an object implementing the Listener interface.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public File getDestinationFile(){
        return mDestinationFile;
    }

    /**
     * Check if download was cancelled
     *
     * @return
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Idempotent: the second and later calls do nothing. Every posted callback checks the flag, so
     * once this is set, pending onCompletion and progress events are dropped.
     */
    public void cancel() {
        // if already cancelled
        if (isCancelled()){
            return;
        }

        mIsCancelled = true;

        if (mQueue != null){
            mQueue.cancelDownload(this);
        }
    }
    /**
     * returns the total number of bytes received so far.
     **/
    public long getReceivedTotalLength() {
        long totalLength = getReceivedResponseLength();

        if (getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL){
            totalLength += mRangeBeginValue;
        }
        return totalLength;
    }

    public long getReceivedResponseLength(){
        return mReceivedResponseLength;
    }

    public String getResponseAsUTF8String() {
        byte[] bytes = getDownloadedBytes();
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Returns the HTTP status code returned by the server. If the download
     * has not been run yet, 0 is returned.
     *
     * @return HTTP server status code
     */
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    /**
     * Returns downloaded bytes, if this download used internal memory to store data because
     * file was not set
     *
     * @return byte array
     */
    public byte[] getDownloadedBytes() {
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        }

        if (mByteArrayOutputStream == null) {
            throw new IllegalStateException("mByteArrayOutputStream was null.");
        }

        return mByteArrayOutputStream.toByteArray();
    }

    public String getEtag() {
        return mEtag;
    }

    @Override
    public String toString() {
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{" + "mURL=" + mURL + "}";
    }


    /**
     * Returns true if the HTTP status code indicates a redirect
     *
     * @param statusCode HTTP response code
     * @return True if redirect, false otherwise.
     */
    private boolean isRedirectHttpStatusCode(int statusCode) {
        return (statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_SEE_OTHER);
    }

    /**
     * The order matters here. Headers, method and Range must be set before the body is written,
     * and writing the body starts the request.
     */
    private UrlConnection openConnection(URL url) throws IOException {
        UrlConnection conn = mConnectionProvider.getConnection(url);
        conn.setReadTimeout(mReadTimeout);
        conn.setConnectTimeout(mConnectTimeout);

        if (mContentType != null) {
            conn.setRequestProperty("Content-Type", mContentType);
        }

        boolean urlIsHTTPS = url.getProtocol().equalsIgnoreCase("https");
        // Compares the host against the URL the download was created with. A redirect chain that
        // comes back to the original host therefore gets the Authorization header again.
        boolean urlIsOriginalHost = mURL != null && url.getHost().equalsIgnoreCase(mURL.getHost());

        if (mRequestHeaders != null) {
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                // This is an exact, case-sensitive match. A header stored under a different case,
                // such as "authorization", is sent everywhere without either check.
                if (entry.getKey().equals("Authorization")) {
                    //  Never send Basic Auth credentials via an unsafe connection
                    if (!(urlIsHTTPS || allowsSendingCredentialsOverUnsafeConnection())) {
                        Log.warn("Not sending HTTP Basic Auth credentials over unsafe connection.");
                        continue;
                    }
                    //  Credentials are only sent to the host of the original request
                    if (!urlIsOriginalHost) {
                        Log.warn("Not sending HTTP Basic Auth credentials to a different host after redirect.");
                        continue;
                    }
                }

                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        conn.setRequestMethod(requestMethodString());

        // Asks only for the bytes not yet stored. Example: with 4000 bytes on disk the header is
        // "bytes=4000-", and the server answers 206 with the rest.
        if (mRangeBeginValue > 0 && canTryResume()) {
            Log.debug(String.format(Locale.US, "Resuming download from %d bytes", mRangeBeginValue));
            conn.setRequestProperty("Range", "bytes=" + (mRangeBeginValue) + "-");
        }

        if (mBytesToUpload != null) {
            conn.setDoOutput(true);
            DataOutputStream dStream = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
            dStream.write(mBytesToUpload);
            dStream.flush();
            dStream.close();
        }

        conn.connect();
        return conn;
    }

    /**
     * Follows up to MAX_REDIRECTS hops of 301, 302 or 303, resolving relative Location values
     * against the current URL. Returns null when cancelled, when the Location header is missing,
     * when the scheme change is refused, or when there are too many hops. 307 and 308 are not
     * followed, so they come back as the final response.
     */
    private UrlConnection openConnectionAndGetResponse(URL initialUrl) throws IOException {
        UrlConnection conn = null;
        URL url = initialUrl;
        int redirectCount = 0;
        do {
            if (isCancelled()) {
                return null;
            }

            conn = openConnection(url);
            int statusCode = conn.getResponseCode();

            if (isRedirectHttpStatusCode(statusCode)) {
                String newLocation = conn.getHeaderField("Location");
                Log.debug("HTTP Redirect (" + statusCode + ") from '" + url + "' to '" + newLocation + "'");

                if (newLocation != null) {
                    URL base = url;
                    url = new URL(base, newLocation);

                    // An http to https change is always allowed. An https to http change is
                    // allowed only when unsafe redirects are enabled. Any other change of scheme
                    // stops the chain.
                    boolean isHTTPSchemeChanged = (!base.getProtocol().equals(url.getProtocol()) &&
                            !(base.getProtocol().equals("http") && url.getProtocol().equals("https")) &&
                            !(base.getProtocol().equals("https") && url.getProtocol().equals("http") && allowsUnsafeRedirects()));

                    if (isHTTPSchemeChanged) {
                        Log.error("HTTP scheme changed - won't redirect.");
                        conn.disconnect();
                        conn = null;
                        break;
                    }

                    redirectCount += 1;
                } else {
                    Log.error("HTTP Redirect without Location header. Cannot redirect.");
                    conn.disconnect();
                    conn = null;
                    break;
                }

                // The count reaches 6 on the sixth redirect, so five hops are followed and the
                // sixth is refused.
                if (isRedirectHttpStatusCode(statusCode) && redirectCount > MAX_REDIRECTS) {
                    Log.warn("Too many redirects (" + redirectCount + " performed, " + MAX_REDIRECTS + " allowed");
                    conn.disconnect();
                    conn = null;
                    break;
                }
            } else {
                Log.debug("Successfully performed redirection from " + initialUrl + " to " + url);
                break;
            }
        } while (true);

        return conn;
    }


    /**
     * Makes one network attempt. Returns true on a complete read or when cancelled; callers check
     * isCancelled separately. Returns false on failure and records the exception in
     * mLastException.
     */
    private boolean fetchBytes() {
        boolean downloadCompleted;
        if (isCancelled()) {
            return true; // return value ignored
        }
        mReceivedResponseLength = 0;
        mRangeBeginValue = 0;

        if (mDestinationFile == null && mByteArrayOutputStream == null) {
            mByteArrayOutputStream = new ByteArrayOutputStream();
        }

        if (mDestinationFile != null) {
            try {
                if (!mDestinationFile.getParentFile().exists() && !mDestinationFile.getParentFile().mkdirs()) {
                    Log.error("Couldn't create parent directory for file at " + mDestinationFile.getParentFile());
                    return false;
                }

                // clear it if we're not resuming the download
                mFileOutputStream = new FileOutputStream(mDestinationFile, canTryResume());
                mRangeBeginValue = mDestinationFile.length();

                if (mRetryWithFullFileCheck) {
                    // After a 416, the request asks for the last byte again. A one-byte reply
                    // shows that the local size already matches the server. Example: a 1000-byte
                    // file requests "bytes=999-".
                    mRangeBeginValue -= 1; //Fetch one byte more to make sure file size is as expected
                }
            } catch (FileNotFoundException e) {
                Log.error(e);
                return false;
            }
        } else {
            // Keeps in-memory data from an earlier attempt so that it can be resumed the same way
            // a file is.
            mRangeBeginValue = mByteArrayOutputStream.size();
        }

        BufferedInputStream is = null;
        BufferedOutputStream outputStream = null;
        UrlConnection conn = null;
        boolean listenerWantsToBeNotifiedOfBytes = mListener.wantsReceivedBytesNotifications(this);
        long lastDispatchTimeStamp = 0;
        try {
            conn = openConnectionAndGetResponse(mURL);
            if (isCancelled()) {
                return true;
            }

            if (conn == null) {
                Log.error("Couldn't open connection.");
                return false;
            }

            mHttpStatusCode = conn.getResponseCode();

            if (mHttpStatusCode / 100 == 2) {
                Log.debug("HTTP status code: " + getHttpStatusCode());

                // A 200 response carries the whole body, so stored partial data is discarded.
                // Without this, the full body would be appended after the old bytes.
                if (!canTryResume() || getHttpStatusCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // clear store, because server doesn't support range header
                    if (mFileOutputStream != null) {
                        mFileOutputStream.getChannel().truncate(0);
                    }

                    if (mByteArrayOutputStream != null) {
                        mByteArrayOutputStream.reset();
                    }
                }
            } else {
                Log.warn("Non-200 HTTP status code: " + getHttpStatusCode());
            }

            mEtag = conn.getHeaderField("ETag");
            mResponseHeaders = conn.getHeaderFields();
            mExpectedContentLength = conn.getContentLength();
            Log.debug("Received expectedContentLength %d", mExpectedContentLength);

            // The one-byte probe answered with one byte, so the file is complete. Returns before
            // any listener events or writes happen.
            if (mRetryWithFullFileCheck && mDestinationFile != null && mExpectedContentLength == 1) {
                //Requested range starting at last byte, but that still returned file with one byte. Fine, file has been downloaded.
                Log.debug("Full file exists on disk already.");
                return true;
            }

            notifyListenerOnReceivedResponse();
            notifyListenerOnDownloadProgress();

            if (mExpectedContentLength > 10 * 1024 * 1024 && mDestinationFile == null) {
                Log.warn(String.format(Locale.US, "Downloading large file (content length: %d) into memory.", mExpectedContentLength));
            }

            is = new BufferedInputStream(conn.getInputStream());
            outputStream = new BufferedOutputStream(mByteArrayOutputStream != null ? mByteArrayOutputStream : mFileOutputStream);

            int n;
            byte[] buffer = new byte[BUFFER_SIZE];

            while ((n = is.read(buffer)) != -1) {
                if (isCancelled()) {
                    return true;
                }

                outputStream.write(buffer, 0, n);
                mReceivedResponseLength += n;

                if (listenerWantsToBeNotifiedOfBytes) {
                    notifyListenerOnReceivedBytes(buffer, n);
                }

                long curTimeStamp = SystemClock.elapsedRealtime();

                // Progress callbacks and flushes are throttled to at most one per 100 ms. Because
                // the timestamp starts at 0, the first chunk always triggers one.
                if (curTimeStamp - lastDispatchTimeStamp >= 100) { //update every 100ms
                    outputStream.flush();
                    notifyListenerOnDownloadProgress();
                    lastDispatchTimeStamp = curTimeStamp;
                }
            }

            outputStream.flush();
            downloadCompleted = true;
            notifyListenerOnDownloadProgress();
        } catch (Exception ex) {
            downloadCompleted = false;
            String errorBody = "";
            if (conn != null && conn.getErrorStream() != null) {
                Scanner scanner = new Scanner(conn.getErrorStream(), "UTF-8").useDelimiter("\\A");
                errorBody = scanner.hasNext() ? scanner.next() : "";
            }
            Log.warn("Download failed. Exception: " + ex.getMessage() + "; errorString: '" + errorBody + "'");
            Log.error(ex);
            mLastException = new Exception(errorBody, ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            try {
                if (is != null) {
                    is.close();
                }

                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                if (mFileOutputStream != null) {
                    mFileOutputStream.close();
                }
            } catch (IOException ex) {
                Log.error("Clean-up failed with exception: " + ex.getMessage());
                Log.error(ex);
            }
        }
        return downloadCompleted;
    }

    /**
     * Makes up to MAX_RETRY_COUNT attempts, each of which may resume up to MAX_RESUME_COUNT times.
     * The listener must be set before this is called, because it is dereferenced without a null
     * check.
     */
    public void doDownload() {
        // Start actual download
        boolean success;
        int retryCount = 0;
        mEtag = null;
        mRetryWithFullFileCheck = false;

        // Gives each run a fresh in-memory buffer, so a repeated doDownload does not resume from
        // bytes of a previous run.
        if (mByteArrayOutputStream != null) {
            mByteArrayOutputStream = new ByteArrayOutputStream();
        }

        notifyListenerOnStart();

        long startTime = System.nanoTime();

        do {
            success = executeDownloadOnce();

            if (success) {
                break;
            }

            // A 416 means the local size does not fit the server's file. The next attempt requests
            // the last byte to test whether the file is already complete.
            if (getHttpStatusCode() == 416 && mDestinationFile != null) {
                //Requested range starting from file size. Valid range is not satisfiable as we have different file size than the server.
                mRetryWithFullFileCheck = true;
            }


            if (++retryCount < MAX_RETRY_COUNT) {
                Log.warn("Download failed, will retry: " + this);
                continue;
            }

            Log.warn("Download failed, won't retry: " + this);
            break;

        } while (true);

        long durationNs = System.nanoTime() - startTime;
        long durationMs = durationNs / 1000000;

        notifyListenerOnDownloadProgress();
        notifyListenerOnDownloadComplete(success, mLastException);
        notifyMetricsListener(durationMs);
    }

    private void notifyMetricsListener(final long durationMs) {
        if (mMetricsListener != null) {
            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMetricsListener.onFinished(URLDownload.this,
                            requestMethodString(),
                            getHttpStatusCode(),
                            getRequestHeaders(),
                            getResponseHeaders(),
                            durationMs,
                            getNumBytesToSend(),
                            mReceivedResponseLength);
                }
            });
        }
    }


    /**
     * Repeats fetchBytes while a short body still allows a resume. Afterwards it checks that the
     * file exists and that its size equals the expected total.
     */
    private boolean executeDownloadOnce (){
        boolean success;
        int resumeCount = 0;
        do {
            success = fetchBytes();

            if (isCancelled()) {
                Log.warn("download canceled");
                return success;
            }

            if (!success) {
                break; //Stop quit execution immediately (don't bother checking other failure scenarious below)
            }

            // This is skipped when the length is unknown (-1) or 0.
            if (mExpectedContentLength > 0 && mExpectedContentLength != mReceivedResponseLength) {
                if (mExpectedContentLength > 0 && mReceivedResponseLength != mExpectedContentLength) {

                    if (mDestinationFile != null && mRetryWithFullFileCheck && mExpectedContentLength == 1) {
                        // assumes that this is last byte
                        // we requested range starting at last byte, but that still returned file with one byte.
                        // then file has been downloaded
                        success = true;
                        return success;
                    }

                    // A resume is tried only after some bytes arrived. With MAX_RESUME_COUNT 3
                    // this allows at most two extra fetches per attempt.
                    if (mReceivedResponseLength > 0 && canTryResume() && resumeCount + 1 < MAX_RESUME_COUNT) {
                        resumeCount += 1;
                        Log.warn(String.format(Locale.US, "Received size %d doesn't match expected size %d. Will continue.", mReceivedResponseLength, mExpectedContentLength));
                        continue;
                    }

                    Log.warn(String.format(Locale.US,
                            "Received size %d doesn't match expected size %d. Won't continue.",
                            mReceivedResponseLength, mExpectedContentLength));
                    success = false;
                    break;
                }
            }

            if (mDestinationFile != null && !mDestinationFile.exists()) {
                Log.warn("Destination file was requested, but doesn't exist after download.");
                success = false;
                break;
            }

            if (mDestinationFile != null && mDestinationFile.exists()
                    && getExpectedTotalContentLength()>0 && mDestinationFile.length() != getExpectedTotalContentLength()) {
                Log.warn(String.format(
                        Locale.US,
                        "Destination file exists but is of unexpected size (expected %d, actual %d).",
                        getExpectedTotalContentLength(),
                        mDestinationFile.length()));
                success = false;
                break;
            }

            // Download succeeded
            break;
        } while (true);

        return success;
    }

    private void notifyListenerOnDownloadComplete(final boolean success, final Exception error) {
        Log.verbose ("notifyListenerOnDownloadComplete, success: %s", success);

        mResponseHandler.post(new Runnable() {
            public void run() {
                if (isCancelled()) {
                    Log.warn ("download already canceled, event ignored");
                    return;
                }

                mListener.onCompletion(URLDownload.this, success, error);
            }
        });
    }

    private void notifyListenerOnReceivedResponse() {
        mResponseHandler.post(new Runnable() {
            public void run() {
                if (!isCancelled()) {
                    mListener.onReceivedResponse(URLDownload.this);
                }
            }
        });
    }

    private void notifyListenerOnDownloadProgress() {
        Log.debug ("notifyListenerOnDownloadProgress, bytes received %d", mReceivedResponseLength);

        mResponseHandler.post(new Runnable() {
            public void run() {
                if (isCancelled()) {
                    Log.warn ("download canceled, event ignored");
                    return;
                }

                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    private void notifyListenerOnReceivedBytes(byte[] buffer, int len) {
        // Copies the data because the read buffer is reused for the next chunk before the posted
        // callback runs.
        final byte[] bufferCopy = Arrays.copyOf(buffer, len);

        mResponseHandler.post(new Runnable() {
            public void run() {

                if (!isCancelled()) {
                    mListener.onReceivedBytes(URLDownload.this, bufferCopy, 0, bufferCopy.length);
                }
            }
        });
    }

    private void notifyListenerOnStart() {
        mResponseHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!isCancelled()) {
                    mListener.onStart(URLDownload.this);
                }
            }
        });
    }

    private String requestMethodString() {
        switch (mRequestMethod) {
            case POST:
                return "POST";
            case GET:
                return "GET";
            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * Only stores the header. openConnection decides on each request whether it is sent. The
     * warning fires only when both values are null; a single null is encoded as the text "null".
     */
    public void setBasicAuthentication(String username, String password) {
        if (username == null && password == null) {
            Log.warn("Username or password is nil");
            return;
        }

        String authString = username + ":" + password;
        byte[] authBytes = authString.getBytes(Charset.forName("UTF-8"));
        // NO_WRAP: a line break would make the header value invalid.
        String authStringEnc = Base64.encodeToString(authBytes, Base64.NO_WRAP);
        String value = "Basic " + authStringEnc;

        setRequestHeader("Authorization", value);
    }

    public void setMetricsListener(MetricsListener listener) {
        mMetricsListener = listener;
    }

    private Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    /**
     * Returns response header for given header name. The header name is not case sensitive
     * @param headerName
     * @return returns null if header not found
     */
    public String getResponseHeader(String headerName) {
        // Scans all headers for a case-insensitive match. The null key, which HttpURLConnection
        // uses for the status line, is skipped.
        if (mResponseHeaders != null) {
            for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.toLowerCase(Locale.US).equals(headerName.toLowerCase(Locale.US))) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    private long getNumBytesToSend() {
        return mBytesToUpload != null ? mBytesToUpload.length : 0;
    }

}
