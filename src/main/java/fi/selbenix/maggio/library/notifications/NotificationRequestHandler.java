/*
 * Sends push-notification register, deregister and acknowledge requests as JSON POST bodies
 * through a shared download queue, taking the URLs from the user profile's push configuration.
 * configure must run first: it stores the profile and queue and subscribes this singleton to
 * app-config updates, and each public request method throws IllegalStateException before that.
 * sendRequest looks up the URL for the request type; with a URL the request is posted to the main
 * looper and queued, and without one it is held in mDeferredRequests. When the profile reports an
 * updated app config, onAppConfigUpdated resends every deferred request.
 */
package fi.selbenix.maggio.library.notifications;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A single-element enum gives one process-wide instance, so every caller shares the same profile,
 * queue and deferred list.
 */
public enum NotificationRequestHandler implements UserProfile.AppConfigListener {
    INSTANCE;

    public static final int REQUEST_TYPE_REGISTER = 0;
    public static final int REQUEST_TYPE_DEREGISTER = 1;
    public static final int REQUEST_TYPE_ACKNOWLEDGE = 2;

    /**
     * Holds requests made while no URL was available, in arrival order; it is emptied and replayed
     * by onAppConfigUpdated.
     */
    private final List<Request> mDeferredRequests = new ArrayList<>();

    /**
     * Both stay null until configure runs, which is what the IllegalStateException guards check.
     */
    private @Nullable UserProfile mUserProfile;
    private @Nullable IUrlDownloadQueue mDownloadQueue;

    /**
     * Pairs a request type with the JSON body to POST, so a deferred request can be resent
     * unchanged later.
     */
    private static class Request {
        private final @RequestType int mRequestType;
        private final @NonNull JSONObject mBody;

        public Request(@RequestType int requestType, @NonNull JSONObject body) {
            this.mRequestType = requestType;
            this.mBody = body;
        }

        public JSONObject getBody() {
            return mBody;
        }

        public int getRequestType() {
            return mRequestType;
        }

        /**
         * Used only in debug log lines when a request is queued, deferred, sent or fails.
         */
        @Override
        public String toString() {
            return "Request{" +
                "mBody=" + mBody +
                ", mRequestType=" + mRequestType +
                '}';
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REQUEST_TYPE_REGISTER, REQUEST_TYPE_DEREGISTER, REQUEST_TYPE_ACKNOWLEDGE})
    public @interface RequestType {
    }

    /**
     * Only the first call takes effect. Later calls log a warning and keep the original profile
     * and queue, so the listener is added just once.
     */
    public final void configure(@NonNull UserProfile userProfile, @NonNull IUrlDownloadQueue downloadQueue) {
        if (mUserProfile != null && mDownloadQueue != null) {
            Log.warn("Instance has already been configured.");
        } else {
            mUserProfile = userProfile;
            // Subscribing here is what lets deferred requests resume once the push configuration
            // arrives.
            mUserProfile.addAppConfigListener(this);
            mDownloadQueue = downloadQueue;
        }
    }

    /**
     * Registers user-specific notification token to the server.
     *
     * @param body               Request body must contain app id, firebase registration id, user agent and a list of tags
     */
    public final void registerToken(@NonNull JSONObject body) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_REGISTER, body);
        sendRequest(request);
    }

    /**
     * Deregisters user-specific notification token from the server.
     *
     * @param body               Request body with app id and firebase registration id
     */
    public final void deregisterToken(@NonNull JSONObject body) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_DEREGISTER, body);
        sendRequest(request);
    }

    /**
     * Acknowledges that the notification related to the token has been received.
     */
    public final void acknowledge(@NonNull JSONObject body) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_ACKNOWLEDGE, body);
        sendRequest(request);
    }

    /**
     * A null URL is never sent; the request waits in mDeferredRequests instead of failing.
     */
    private void sendRequest(@NonNull Request request) {
        final String url = getRequestUrl(request.getRequestType());

        if (url != null) {
            queueDownload(request, url);
        } else {
            deferRequestUntilUserProfileUpdate(request);
        }
    }

    /**
     * Returns null when the profile has no push configuration yet, or when the selected field is
     * null. Register and deregister both read registrationUrl, acknowledge reads
     * acknowledgementUrl, and an unknown type also yields null.
     */
    @Nullable
    private String getRequestUrl(@RequestType int requestType) {
        String url = null;

        if (mUserProfile == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        if (config != null) {
            switch (requestType) {
                case REQUEST_TYPE_REGISTER:
                    url = config.registrationUrl;
                    break;
                case REQUEST_TYPE_DEREGISTER:
                    url = config.registrationUrl;
                    break;
                case REQUEST_TYPE_ACKNOWLEDGE:
                    url = config.acknowledgementUrl;
                    break;
            }
        }

        return url;
    }

    /**
     * Builds and queues a POST for the request on the main thread; the caller returns before the
     * download is created.
     */
    private void queueDownload(@NonNull final Request request, @NonNull final String url) {
        if (mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("Queueing request: " + request);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(url));
                urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
                urlDownload.setContentType("application/json");
                // The JSON body is serialized to text and encoded as UTF-8 bytes for upload.
                urlDownload.setBytesToUpload(request.getBody().toString().getBytes(Charset.forName("UTF-8")));

                urlDownload.setListener(new URLDownload.Listener() {
                    @Override
                    public void onCompletion(@NonNull URLDownload download, boolean succeeded, Exception exception) {
                        final int httpStatusCode = download.getHttpStatusCode();
                        // Success needs both the succeeded flag and a status of 200, 201 or 206.
                        // Any other status, for example 204 or 500, is only logged as a failure
                        // and the request is not retried or deferred.
                        if (succeeded && (httpStatusCode == HttpURLConnection.HTTP_OK
                            || httpStatusCode == HttpURLConnection.HTTP_CREATED
                            || httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                            Log.debug("Request sent successfully: " + String.valueOf(request));
                        } else {
                            Log.debug("Sending request failed: " + String.valueOf(request));
                        }
                    }
                });

                mDownloadQueue.queueDownload(urlDownload);
            }
        });
    }

    /**
     * The request stays in the list until the next onAppConfigUpdated call; nothing else removes
     * it.
     */
    private void deferRequestUntilUserProfileUpdate(@NonNull Request request) {
        Log.debug("Deferring request: " + request);
        mDeferredRequests.add(request);
    }

    @Override
    public final void onAppConfigUpdated() {
        Log.debug("");
        if (mDeferredRequests.size() > 0) {
            Log.debug("Sending deferred requests.");
            // Requests that still have no URL are deferred again by sendRequest
            final List<Request> requests = new ArrayList<>(mDeferredRequests);
            mDeferredRequests.clear();
            for (Request request : requests) {
                sendRequest(request);
            }
        }
    }
}
