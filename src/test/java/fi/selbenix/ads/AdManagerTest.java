/*
 * Robolectric tests of AdManager against a stub server that is started once for the class. Each
 * test builds a new AdManager with network permissions granted and a persistent listener. The
 * listener records loads, local copies and failures as "container/identifier" strings. The tests
 * drive ad loading, copying, failure handling, slot ads, analytics uploads and the JavaScript
 * bridge, then wait with MainLooper.runUntil for the recorded effect. Because the server is
 * shared, request counts are compared before and after an action rather than checked as totals.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;

import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.testing.MainLooper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Host that the test URLs point at and whose requests are looked up in the stub server.
     */
    private static final String HOST = "appdata.adsvendor.example";
    /**
     * Counting requests for this path shows whether an ad was downloaded again.
     */
    private static final String AD_PATH = "/ads/issue-ad-1.zip";

    /**
     * Filled by the listener with entries such as "issue-1/issue-ad-1".
     */
    private final List<String> mLoaded = new ArrayList<>();
    private final List<String> mCopied = new ArrayList<>();
    private final List<String> mFailed = new ArrayList<>();
    private Application mApplication;
    private AdManager mAdManager;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void createAdManager() {
        mApplication = RuntimeEnvironment.getApplication();
        // Android grants the manifest's normal permissions at install.
        Shadows.shadowOf(mApplication).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        mAdManager = AdsPrivateApi.createAdManager(mApplication, "maggio-demo",
                AppdataNetworkingPrivateApi.createAppdataNetworking(mApplication));
        mAdManager.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File containerDir) {
                mLoaded.add(containerDir.getName() + "/" + identifier);
            }

            @Override
            public void onLocalCopyStarted(String identifier, File containerDir) {
                mCopied.add(containerDir.getName() + "/" + identifier);
            }

            @Override
            public void onLoadFailed(String identifier, File containerDir) {
                mFailed.add(containerDir.getName() + "/" + identifier);
            }
        });
    }

    @Test
    public void loadsAPersistentAdIntoItsContainer() throws Exception {
        File container = loadIssueAd("issue-1");

        assertTrue(mAdManager.hasLoadedAd("issue-ad-1", container));
        // A loaded ad must also have its local index file on disk.
        assertTrue(mAdManager.getAd("issue-ad-1", container).getLocalIndex().isFile());
    }

    @Test
    public void copiesAnAdWhoseUrlIsAlreadyOnDisk() throws Exception {
        loadIssueAd("issue-1");
        // Counted before the second load because the server keeps requests from earlier tests.
        int downloads = StubServer.requests(HOST, AD_PATH).size();

        File second = loadIssueAd("issue-2");

        // The second container gets a copy: one copy event, no new download, and index.html
        // extracted under the identifier's folder.
        assertEquals(1, mCopied.size());
        assertEquals(downloads, StubServer.requests(HOST, AD_PATH).size());
        assertTrue(new File(second, "issue-ad-1/index.html").isFile());
    }

    @Test
    public void anAdWaitingForTheSameUrlIsLoadedWhenTheDownloadAheadOfItFails() throws Exception {
        URL missing = new URL("https://" + HOST + "/ads/missing.zip");
        // The same identifier and URL go into two containers, so the second load waits on the
        // first. The test finishes only when the second one reports a failure.
        mAdManager.loadAd("issue-ad-1", missing, 789, new File(mApplication.getFilesDir(), "issue-1"));
        mAdManager.loadAd("issue-ad-1", missing, 789, new File(mApplication.getFilesDir(), "issue-2"));

        MainLooper.runUntil(() -> mFailed.contains("issue-2/issue-ad-1"));
    }

    @Test
    public void anAdWhoseContainerCannotBeMadeHoldsNoOtherAdBack() throws Exception {
        File notAFolder = new File(mApplication.getFilesDir(), "issue-0");
        // A plain file, so the "ads" folder beneath it can't be created.
        assertTrue(notAFolder.createNewFile());
        mAdManager.loadAd("issue-ad-1", new URL("https://" + HOST + AD_PATH), 789, new File(notAFolder, "ads"));
        // The container recorded is the one named "ads".
        MainLooper.runUntil(() -> mFailed.contains("ads/issue-ad-1"));

        // A normal load afterwards must still complete.
        loadIssueAd("issue-2");
    }

    @Test
    public void invalidatingBeforeTheEventStoreIsBuiltDeletesTheAdsData() {
        AdsPrivateApi.invalidate(mAdManager);

        // "RichieData" under the cache directory must be gone.
        assertFalse(new File(mApplication.getCacheDir(), "RichieData").exists());
    }

    @Test
    public void offersADownloadedSlotAdOnAPageView() throws Exception {
        // A one-element array, so the anonymous listener can set the flag.
        final boolean[] downloaded = new boolean[1];
        final List<SlotAdFlight> flights = new ArrayList<>();
        final List<String> userInfos = new ArrayList<>();
        mAdManager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
                flights.add(slotAdFlight);
                userInfos.add(userInfo);
            }

            @Override
            public void onAllAdsDownloaded() {
                downloaded[0] = true;
            }
        });

        mAdManager.setUsesSlotAds();
        // Page views are sent only after every slot ad has downloaded.
        MainLooper.runUntil(() -> downloaded[0]);
        mAdManager.pageViewDidOccur("page", "page 3");
        MainLooper.runUntil(() -> !flights.isEmpty());

        // The second argument of pageViewDidOccur comes back as userInfo.
        assertEquals("page 3", userInfos.get(0));
        assertTrue(flights.get(0).getAd().getLocalIndex().isFile());
    }

    @Test
    public void uploadsAnalyticsEventsToTheService() throws Exception {
        // Waits for the token request before adding an event.
        MainLooper.runUntil(() -> !StubServer.requests(HOST, "/analytics-upload/v1/new-token").isEmpty());
        mAdManager.addUsageAnalyticsEvent(new JSONArray().put("issue-opened"), new JSONObject().put("issue", "demo-1"));

        runUntilUploaded("\"name\":[\"usage\",\"issue-opened\"]");

        // The requests' own events go up once the app has been in the background.
        mAdManager.onAppToBackground();
        mAdManager.onAppToForeground();
        // The same upload must hold both the event's name and a response-headers field.
        runUntilUploaded("\"name\":[\"appdatanetworking\"]", "\"responseHeaders\":{");
    }

    /**
     * Runs the upload timer until one upload holds all the given texts.
     */
    private static void runUntilUploaded(String... texts) throws Exception {
        MainLooper.runUntil(() -> {
            // Each pass moves the main looper's clock on by 61 seconds, so timed work due within
            // that span runs.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            for (StubServer.Request request : StubServer.requests(HOST, "/analytics-upload/v2/events")) {
                // Only a single request that contains every given text ends the wait.
                if (Arrays.stream(texts).allMatch(request.body::contains)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aBridgeReplyReachesTheAdThatAsked() throws Exception {
        Ad ad = mAdManager.getAd("issue-ad-1", loadIssueAd("issue-1"));
        AdView asking = new AdView(mApplication);
        asking.configure(ad, loaded -> { });
        // A second view on the same ad must not receive the reply.
        AdView other = new AdView(mApplication);
        other.configure(ad, loaded -> { });
        ShadowWebView askingWebView = Shadows.shadowOf((WebView) asking.getChildAt(0));

        Object bridge = askingWebView.getJavascriptInterface("richieMraidBridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class, String.class);
        // Needed because the bridge's class may not be public to this test.
        postMessage.setAccessible(true);
        // Sends request 7 asking for the persisted parameter "seen".
        postMessage.invoke(bridge, "richie.getGlobalPersistedParameter", "{\"requestIdentifier\":7,\"payload\":{\"key\":\"seen\"}}", "");
        MainLooper.idle();

        // The reply names the same request id and carries a JSON value of null, since nothing was
        // stored under "seen".
        assertEquals("richie.sdk.executeCallback(7, \"{\\\"value\\\":null}\")", askingWebView.getLastEvaluatedJavascript());
        assertNull(Shadows.shadowOf((WebView) other.getChildAt(0)).getLastEvaluatedJavascript());
    }

    private File loadIssueAd(String issue) throws Exception {
        File container = new File(mApplication.getFilesDir(), issue);
        mAdManager.loadAd("issue-ad-1", new URL("https://" + HOST + AD_PATH), 789, container);
        // Returns only after the listener has seen this container's load.
        MainLooper.runUntil(() -> mLoaded.contains(issue + "/issue-ad-1"));
        return container;
    }
}
