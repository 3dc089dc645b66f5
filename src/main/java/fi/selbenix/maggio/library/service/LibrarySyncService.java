/*
 * Fetches the app configuration and the issue list from a distribution service on an IntentService
 * worker, one intent at a time. It reports progress through local broadcasts and an optional
 * ResultReceiver passed in the intent. onHandleIntent dispatches on the action: an app config sync
 * ends by chaining into an issues sync, while an issues sync may also be started alone, optionally
 * with a purchase receipt. Issue syncs are throttled by a timestamp kept in default shared
 * preferences, which a reset action clears. The per-intent fields mIntent and mResultReceiver are
 * set before any request, so sendResult can echo the intent's extras back to the caller.
 */
package fi.selbenix.maggio.library.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.IssuesHandler;
import fi.selbenix.maggio.library.receivers.ConnectivityReceiver;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONObject;

public class LibrarySyncService extends IntentService {

    /**
     * Actions and extras are built from the deployment's prefixes, so their values differ per
     * deployment; intents must be matched against these constants rather than literal strings.
     */
    public static final String ACTION_SYNC_APP_CONFIG = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_WHO_AM_I";
    public static final String ACTION_SYNC_ISSUES = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_ISSUES";
    public static final String ACTION_SYNC_START = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_START";
    public static final String ACTION_SYNC_END = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_END";
    public static final String ACTION_SYNC_RESET_UPDATE_TIMESTAMP =
            LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_RESET_UPDATE_TIMESTAMP";

    public static final String EXTRA_RECEIVER = LibraryDeployment.INSTANCE.getExtraPrefix() + "RESULT_RECEIVER";
    public static final String EXTRA_FORCE = LibraryDeployment.INSTANCE.getExtraPrefix() + "FORCE";
    public static final String EXTRA_SYNC_TYPE = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_TYPE";

    /**
     * Result codes sent to the ResultReceiver: the 100s mean success and the 200s failure, paired
     * by kind of sync.
     */
    public static final int RESULT_CODE_SYNC_APP_CONFIG_SUCCESS = 100;
    public static final int RESULT_CODE_SYNC_ISSUES_SUCCESS = 101;

    public static final int RESULT_CODE_SYNC_APP_CONFIG_FAILED = 200;
    public static final int RESULT_CODE_SYNC_ISSUES_FAILED = 201;

    /**
     * Sync types carried in EXTRA_SYNC_TYPE on the start and end broadcasts.
     */
    public static final int SYNC_TYPE_ISSUES = 300;
    public static final int SYNC_TYPE_APP_CONFIG = 301;

    /**
     * Preferences key holding the wall-clock millis of the last issues sync that got a 200 or 304;
     * -1 stands for none.
     */
    private static final String KEY_LAST_SYNC_TIMESTAMP = "LibrarySyncService.lastSyncTimestamp";

    /**
     * 5 × 60,000 = 300,000 ms; a non-forced issues sync within this window of the last one is
     * skipped.
     */
    private static final long MIN_SYNC_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 5; // 5 minutes

    private UserProfile mProfile;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;

    /**
     * Set from the current intent in onHandleIntent and read by sendResult; when the caller passed
     * no receiver it is null and results are dropped.
     */
    private ResultReceiver mResultReceiver;
    private Intent mIntent;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Once true, later start broadcasts are suppressed; end broadcasts are sent only while it is
     * true.
     */
    private boolean mSyncNotified;

    public LibrarySyncService() {
        super("LibrarySyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and shared by every intent it handles.
        mProfile = UserProfile.newInstance(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without network the intent is dropped, not queued; the only follow-up taken here is
        // enabling ConnectivityReceiver. mIntent and mResultReceiver keep their previous values in
        // this case.
        if (!NetworkUtils.hasConnectivity(this)) {
            ConnectivityReceiver.enable(this);
            Log.info("no connectivity, enabling receiver");
            return;
        }
        mIntent = intent;
        mResultReceiver = intent.getParcelableExtra(LibrarySyncService.EXTRA_RECEIVER);
        final String action = intent.getAction();
        // EXTRA_FORCE defaults to false; for an app config sync it is passed on to the chained
        // issues sync. Actions matching none of the three constants are ignored.
        final boolean forceIssuesSync = intent.getBooleanExtra(LibrarySyncService.EXTRA_FORCE, false);
        if (LibrarySyncService.ACTION_SYNC_RESET_UPDATE_TIMESTAMP.equals(action)) {
            resetLastUpdateTimestamp();
        } else if (LibrarySyncService.ACTION_SYNC_APP_CONFIG.equals(action)) {
            syncAppConfig(forceIssuesSync);
        } else if (LibrarySyncService.ACTION_SYNC_ISSUES.equals(action)) {
            final String purchaseDetails = intent.getStringExtra("purchase_details");
            // With purchase details the issues are fetched by POST with this form body, e.g.
            // details "abc" give "googleplayreceipt=abc"; without them a GET is used.
            final String requestBody = (purchaseDetails != null) ? "googleplayreceipt=" + purchaseDetails : null;
            syncIssues(forceIssuesSync, requestBody);
        }
    }

    private void syncAppConfig(final boolean forceIssuesSync) {
        // Thrown before any broadcast or result is sent.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            throw new IllegalStateException("preview does not need/support whoami");
        }
        broadcastStartSync(SYNC_TYPE_APP_CONFIG);
        // The stored app config ETag is given to the helper, so the reply may be 304, which counts
        // as success below.
        DistributionServiceHelper distributionService = mProfile.newPublicService(mProfile.getAppConfigETag());
        final String appId = Librarian.getApplicationIdentifier(this);
        final String buildVersion = Librarian.getBuildVersion(this);
        final String clientVersion = Librarian.getClientVersion(this);
        Log.debug("appId: " + appId + ", buildVersion: " + buildVersion + ", clientVersion: " + clientVersion);
        distributionService.performGetAppConfigRequest(appId,
                clientVersion,
                buildVersion,
                new DistributionServiceHelper.DistributionServiceCallback() {
                    @Override
                    public void onRequestFinished(final URLDownload download) {
                        // The config result and end broadcast come first, then the issues sync
                        // runs whatever the config status was, seeing any config just stored.
                        // Because mSyncNotified is already true, that issues sync sends an end
                        // broadcast but no start broadcast.
                        onSyncAppConfigRequestCompleted(download);
                        broadcastEndSync(SYNC_TYPE_APP_CONFIG);
                        syncIssues(forceIssuesSync, null);
                    }
                });
    }

    private void onSyncAppConfigRequestCompleted(final URLDownload download) {
        final int status = download.getHttpStatusCode();
        // Only 200 replaces the stored config; the body is decoded as UTF-8 and stored with the
        // reply's ETag.
        if (status == 200) {
            final String json = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            final String etag = download.getResponseHeader("ETag");
            mAppConfigUpdate.setAppConfig(json, etag);
        } else {
            Log.warn("unexpected status code from appconfig: " + status);
        }
        // Any status below 400 counts as success, so 304 or a redirect reports success without
        // touching the config, while 404 or 500 report failure.
        sendResult((status < 400) ? RESULT_CODE_SYNC_APP_CONFIG_SUCCESS : RESULT_CODE_SYNC_APP_CONFIG_FAILED);
    }

    private void syncIssues(final boolean force, final String requestBody) {
        Log.debug("authenticated: " + mProfile.isAuthenticated() + ", force: " + force);

        broadcastStartSync(SYNC_TYPE_ISSUES);
        // Without a stored app config no request is made and no result is sent; only the end
        // broadcast goes out.
        if (!mProfile.hasAppConfig()) {
            Log.warn("no appconfig present, not synchronizing issues");
            broadcastEndSync(SYNC_TYPE_ISSUES);
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!force) {
            final long lastSyncTS = sharedPreferences.getLong(KEY_LAST_SYNC_TIMESTAMP, -1);
            final long currentTS = new Date().getTime();
            final long delta = currentTS - lastSyncTS;
            // Worked cases: never synced gives lastSyncTS -1, so delta is huge and the sync runs;
            // a sync 120,000 ms ago gives delta 120,000 < 300,000 and is skipped; a stored time
            // later than now fails the first test, so the sync runs.
            if (currentTS > lastSyncTS && delta < MIN_SYNC_INTERVAL) {
                Log.debug("skipping sync, time since last sync: " + DateUtils.formatElapsedTime(delta / 1000));
                broadcastEndSync(SYNC_TYPE_ISSUES);
                return;
            }
        }
        // Handles the reply and then broadcasts the end; the catch block below covers failures
        // while building or starting the request.
        final DistributionServiceHelper.DistributionServiceCallback callback =
                new DistributionServiceHelper.DistributionServiceCallback() {
                    @Override
                    public void onRequestFinished(final URLDownload download) {
                        onSyncIssuesRequestCompleted(download);
                        broadcastEndSync(SYNC_TYPE_ISSUES);
                    }
                };
        try {
            final String eTag = mProfile.getIssuesETag();
            final boolean authenticated = mProfile.isAuthenticated();
            // The token saved by handleToken from an earlier issues reply; null until one has been
            // stored.
            final String token = sharedPreferences.getString("maggio-token", null);

            // Authenticated profiles use the authorized helper and others the anonymous one, each
            // with POST when a receipt body exists and GET otherwise, all sharing the stored
            // issues ETag.
            if (authenticated) {
                final DistributionServiceHelper distributionService = mProfile.newAuthorizedService(eTag);
                if (requestBody != null) {
                    distributionService.performPostIssuesRequest(
                            token,
                            requestBody,
                            callback);
                } else {
                    distributionService.performGetIssuesRequest(token, callback);
                }
            } else {
                final DistributionServiceHelper distributionService = mProfile.newAnonymousService(eTag);
                if (requestBody != null) {
                    distributionService.performPostIssuesAnonymousRequest(
                            token,
                            requestBody,
                            callback);

                } else {
                    distributionService.performGetIssuesAnonymousRequest(
                            token,
                            callback);
                }
            }
        } catch (final Exception e) {
            // The failure is reported to the caller and the end broadcast sent here, since no
            // reply is handled for this attempt.
            Librarian.reportException("unexpected error while loading issues", e);
            sendResult(RESULT_CODE_SYNC_ISSUES_FAILED);
            broadcastEndSync(SYNC_TYPE_ISSUES);
        }
    }

    /**
     * Handles the issues response. 200 parses and applies the payload, 304 keeps current data, and
     * any other status reports failure. An exception is reported as a failure.
     */
    public void onSyncIssuesRequestCompleted(final URLDownload download) {
        try {
            final String eTag = mProfile.getIssuesETag();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            final int status = download.getHttpStatusCode();
            Log.debug("status is: " + status);
            switch (status) {
                case 200:
                    final InputStream in = new ByteArrayInputStream(download.getDownloadedBytes());
                    try {
                        final IssueResourceSelector selector = IssueResourceSelector.from(this);
                        // The anonymous IssuesHandler routes the token, analytics attributes and
                        // auth token found in the payload to this service's handlers while it
                        // parses; the selector fills both of its resource arguments.
                        // withExpectAuthorized is true only for an authenticated, non-preview
                        // profile.
                        new IssuesHandler(getContentResolver(), selector, selector) {
                            @Override
                            protected void onToken(String token) {
                                handleToken(token);
                            }

                            @Override
                            protected void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
                                handleAnalyticsGlobalAttributes(analyticsGlobalAttributes);
                            }

                            @Override
                            protected void onAuthToken(String token) {
                                handleAuthToken(token);
                            }
                        }
                                .withExpectAuthorized(
                                        mProfile.isAuthenticated() && !LibraryDeployment.INSTANCE.isPreview())
                                .parseAndApply(new ByteArrayInputStream(download.getDownloadedBytes()));
                        // The new ETag is stored only after parseAndApply returns, so a parse
                        // failure keeps the old ETag and lands in the outer catch as a failure.
                        mProfile.setIssuesETag(download.getResponseHeader("ETag"));
                    } finally {
                        IOUtils.close(in);
                    }
                    sendResult(RESULT_CODE_SYNC_ISSUES_SUCCESS);
                    break;
                // A 304 sends no result to the receiver; it only refreshes the timestamp below.
                case 304:
                    Log.debug("not modified, etag: " + eTag);
                    break;
                default:
                    Log.warn("unexpected code from issues" + status);
                    sendResult(RESULT_CODE_SYNC_ISSUES_FAILED);
                    break;
            }

            // Only 200 and 304 restart the throttle window, so a failed status never starts a new
            // 5-minute skip window.
            if (status == 200 || status == 304) {
                final Date now = new Date();
                sp.edit()
                        .putLong(KEY_LAST_SYNC_TIMESTAMP, now.getTime())
                        .apply();
            }
        } catch (final Exception e) {
            // Exceptions from parsing, storing or the response accessors all end here as a failure
            // result, and the timestamp is not updated if the exception comes before it.
            Librarian.reportException("unexpected error while loading issues", e);
            sendResult(RESULT_CODE_SYNC_ISSUES_FAILED);
        }
    }

    private void resetLastUpdateTimestamp() {
        Log.debug("");
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // -1 is below any current time, so the next non-forced issues sync always passes the
        // interval check.
        editor.putLong(KEY_LAST_SYNC_TIMESTAMP, -1).apply();
    }

    private void handleToken(final String token) {
        if (TextUtils.isEmpty(token)) {
            Log.debug("No token received.");
        } else {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Only the first non-empty token is kept; a later, different token does not replace an
            // existing entry.
            if (!sharedPreferences.contains("maggio-token")) {
                sharedPreferences.edit()
                        .putString("maggio-token", token)
                        .apply();
            }
        }
    }

    private void handleAnalyticsGlobalAttributes(final JSONObject analyticsGlobalAttributes) {
        // The attributes are persisted as their JSON text and also passed to LibraryAnalytics;
        // null or empty text changes nothing.
        if (analyticsGlobalAttributes != null) {
            final String attributesString = analyticsGlobalAttributes.toString();
            if (!TextUtils.isEmpty(attributesString)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("global_attributes", attributesString)
                        .apply();

                LibraryAnalytics.setExtraGlobalAttributes(analyticsGlobalAttributes);
            }
        }
    }

    private void handleAuthToken(final String token) {
        // Passed straight to the profile with no empty check, unlike handleToken.
        mProfile.setTokenAuthorization(token);
    }

    private void sendResult(int result) {
        // Sends the original intent's extras back with the code, letting the caller match the
        // result to its request.
        if (mResultReceiver != null) {
            mResultReceiver.send(result, mIntent.getExtras());
        }
    }

    private void broadcastStartSync(int syncType) {
        // Start goes out only while mSyncNotified is false; the first call that sends it sets the
        // flag.
        if (mSyncNotified) {
            return;
        }
        final Intent intent = new Intent(LibrarySyncService.ACTION_SYNC_START);
        intent.putExtra(LibrarySyncService.EXTRA_SYNC_TYPE, syncType);
        mLocalBroadcastManager.sendBroadcast(intent);
        mSyncNotified = true;
    }

    private void broadcastEndSync(int syncType) {
        // End is sent only after a start broadcast has set the flag, and it leaves the flag as it
        // is, so every later end call broadcasts too.
        if (!mSyncNotified) {
            return;
        }
        final Intent intent = new Intent(LibrarySyncService.ACTION_SYNC_END);
        intent.putExtra(LibrarySyncService.EXTRA_SYNC_TYPE, syncType);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
