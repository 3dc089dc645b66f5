/*
 * Builds HTTP requests against one distribution endpoint, hands them to a shared download queue
 * and reports each finished request through a callback. Every public perform method gets its
 * request from getUrlDownloadForPath, which resolves the path against the endpoint and adds the
 * common headers. The method then adds its own headers or body, attaches the callback with
 * configureCallback, and queues the request. The endpoint, queue, authorization and ETag are set
 * in the constructor, so every request from one helper carries the same conditional and
 * authorization headers.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

public class DistributionServiceHelper {

    private static final String CONTENT_ENDPOINT_TEMPLATE = "https://%s.magg.io";

    private final String mURLString;
    private final IUrlDownloadQueue mDownloadQueue;
    private String mAuthorization;
    private final String mEtag;

    /**
     * The success flag and exception from the download are not passed on, so the receiver must
     * inspect the download itself.
     */
    public interface DistributionServiceCallback {
        void onRequestFinished(URLDownload download);
    }

    /**
     * With no authorization or ETag, requests carry neither header unless a perform method sets
     * one.
     */
    public DistributionServiceHelper(final String endpoint, final IUrlDownloadQueue downloadQueue) {
        this(endpoint, downloadQueue, null, null);
    }

    public DistributionServiceHelper(final String endpoint, final IUrlDownloadQueue downloadQueue, final String authorization, final String etag) {
        mURLString = formatEndpoint(endpoint);
        mDownloadQueue = downloadQueue;
        mAuthorization = authorization;
        mEtag = etag;
    }

    public void performGetAppConfigRequest(final String bundleIdentifier, final String clientVersion, final String buildVersion,
                                           final DistributionServiceCallback callback) {
        final URLDownload appConfigRequest = getUrlDownloadForPath("?bundle_identifier=" + bundleIdentifier +
                "&client_version=" + clientVersion +
                "&build_version=" + buildVersion);
        configureCallback(appConfigRequest, callback);
        mDownloadQueue.queueDownload(appConfigRequest);
    }

    /**
     * Same path as the POST variant. can_auth=false marks it as the anonymous request, unlike
     * performGetIssuesRequest.
     */
    public void performGetIssuesAnonymousRequest(final String token, final DistributionServiceCallback callback) {
        final URLDownload issuesRequest = getUrlDownloadForPath("issues.json?can_auth=false");
        // A null token omits the header rather than sending it empty.
        if (token != null) {
            issuesRequest.setRequestHeader("X-MAGGIO-TOKEN", token);
        }

        configureCallback(issuesRequest, callback);
        mDownloadQueue.queueDownload(issuesRequest);
    }

    public void performGetIssuesRequest(final String token, final DistributionServiceCallback callback) {
        final URLDownload issuesRequest = getUrlDownloadForPath("issues.json?can_auth=true");
        if (token != null) {
            issuesRequest.setRequestHeader("X-MAGGIO-TOKEN", token);
        }

        configureCallback(issuesRequest, callback);
        mDownloadQueue.queueDownload(issuesRequest);
    }

    /**
     * The body is sent as given, as UTF-8 bytes, under a form-urlencoded content type. A null body
     * throws NullPointerException before the request is queued.
     */
    public void performPostIssuesAnonymousRequest(final String token, final String body, final DistributionServiceCallback callback) {
        final URLDownload postIssuesRequest = getUrlDownloadForPath("issues.json?can_auth=false");
        postIssuesRequest.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (token != null) {
            postIssuesRequest.setRequestHeader("X-MAGGIO-TOKEN", token);
        }
        postIssuesRequest.setBytesToUpload(body.getBytes(Charset.forName("UTF-8")));
        configureCallback(postIssuesRequest, callback);
        mDownloadQueue.queueDownload(postIssuesRequest);
    }

    /**
     * Identical to the anonymous post except for can_auth=true.
     */
    public void performPostIssuesRequest(final String token, final String body, final DistributionServiceCallback callback) {
        final URLDownload postIssuesRequest = getUrlDownloadForPath("issues.json?can_auth=true");
        postIssuesRequest.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (token != null) {
            postIssuesRequest.setRequestHeader("X-MAGGIO-TOKEN", token);
        }
        postIssuesRequest.setBytesToUpload(body.getBytes(Charset.forName("UTF-8")));
        configureCallback(postIssuesRequest, callback);
        mDownloadQueue.queueDownload(postIssuesRequest);
    }

    /**
     * Credentials are sent as the Basic value that NetworkUtils builds, set after any
     * Authorization header that getUrlDownloadForPath added from the stored value.
     */
    public void performAuthenticateRequest(final String username, final String password, final DistributionServiceCallback callback) {
        final String authorization = NetworkUtils.encodeBasicAuthorization(username, password);
        final URLDownload authorizationRequest = getUrlDownloadForPath("authenticate/");
        authorizationRequest.setRequestHeader("Authorization", authorization);
        configureCallback(authorizationRequest, callback);
        mDownloadQueue.queueDownload(authorizationRequest);
    }

    /**
     * The header is the authenticator's scheme, a space, then the token; scheme "Bearer" and token
     * "abc" give "Bearer abc".
     */
    public void performAuthenticateRequest(final String token, final Authenticator authenticator, final DistributionServiceCallback callback) {
        final URLDownload authorizationRequest = getUrlDownloadForPath("authenticate/");
        final String authorizationHeader = authenticator.getAuthorizationHeaderScheme() + " " + token;
        authorizationRequest.setRequestHeader("Authorization", authorizationHeader);
        configureCallback(authorizationRequest, callback);
        mDownloadQueue.queueDownload(authorizationRequest);
    }

    /**
     * Creates an in-memory download and applies the headers shared by every request: gzip
     * encoding, plus If-None-Match and Authorization when they were supplied.
     */
    private URLDownload getUrlDownloadForPath(final String path) {
        final URL baseURL = URLDownload.getUrlFromString(appendPathToURL(mURLString, path));
        final URLDownload request = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(baseURL);
        // 1000 * 60 gives a read timeout of 60 000 ms.
        request.setReadTimeout(1000 * 60);
        request.setRequestHeader("Accept-Encoding", "gzip; identity");
        if (mEtag != null) {
            request.setRequestHeader("If-None-Match", mEtag);
        }
        if (mAuthorization != null) {
            request.setRequestHeader("Authorization", mAuthorization);
        }
        return request;
    }

    private static String appendPathToURL(final String url, final String path) {
        if (url == null || url.isEmpty()) {
            return "/" + path;
        }
        if (url.charAt(url.length() - 1) == '/') {
            return url + path;
        }
        return url + "/" + path;
    }

    /**
     * The listener ignores success and exception and forwards only the download object.
     */
    private static void configureCallback(final URLDownload request, final DistributionServiceCallback callback) {
        request.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(final URLDownload download, final boolean success, final Exception exception) {
                callback.onRequestFinished(download);
            }
        });
    }

    private static String formatEndpoint(final String serverName) {
        if (serverName.startsWith("http://") || serverName.startsWith("https://")) {
            return serverName;
        }
        return String.format(Locale.ENGLISH, CONTENT_ENDPOINT_TEMPLATE, serverName);
    }
}
