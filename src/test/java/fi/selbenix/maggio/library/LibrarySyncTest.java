/*
 * Drives the sync of app config and issues against StubServer under Robolectric, then checks the
 * stored issue rows, the products query, the headers of a forced request and a posted analytics
 * event. Each test fires a Librarian call and spins the main looper with MainLooper.runUntil until
 * a result code, a request count or a posted body shows up. Result codes reach the shared mResults
 * list through a main-looper handler, so the list only fills while the looper runs. AppProcess.end
 * tears the process down after each test.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.util.DetachableResultReceiver;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibrarySyncTest {

    private static final String CONTENT = "demo.magg.io";

    /**
     * Result codes in arrival order; tests only ask whether a code is present, so a code that
     * arrives twice does no harm.
     */
    private final List<Integer> mResults = new ArrayList<>();
    private LibraryApplication mApplication;
    private DetachableResultReceiver mReceiver;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        mApplication = (LibraryApplication) RuntimeEnvironment.getApplication();
        // Granted before any sync starts, so the sync code's checks for network permissions pass
        // under the shadow application.
        Shadows.shadowOf(mApplication).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The main-looper handler makes the receiver callback run only while MainLooper spins that
        // looper.
        mReceiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        mReceiver.setReceiver((resultCode, resultData) -> mResults.add(resultCode));
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void syncsTheAppConfigAndTheIssuesWithKeysOnlyForReadableIssues() throws Exception {
        // The config sync goes on to sync the issues, so the test waits for the issues success
        // code; the config success code must have arrived before it.
        Librarian.syncAppConfig(mApplication, mReceiver, null);
        MainLooper.runUntil(() -> mResults.contains(LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS));

        UserProfile profile = UserProfile.newInstance(mApplication);
        assertEquals("maggio-demo", profile.getAppConfig().richieAppId);
        assertTrue(mResults.contains(LibrarySyncService.RESULT_CODE_SYNC_APP_CONFIG_SUCCESS));
        // Signed out, only readable issues get an encryption key: the two sample issues have one,
        // and the December monthly issue has none.
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-11", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
        assertNotNull(SampleIssues.rowValue("demo-extra-2026-1", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
        assertNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
    }

    @Test
    public void throttlesAnUnforcedSyncAndKeepsTheRowsOnNotModified() throws Exception {
        UserProfile profile = UserProfile.newInstance(mApplication);
        // With a basic authorization set, the first sync also brings the December key that a
        // signed-out sync withholds.
        profile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-secret"));
        Librarian.syncAppConfig(mApplication, mReceiver, null);
        MainLooper.runUntil(() -> mResults.contains(LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS));
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
        // Baseline count of issue list requests; later steps compare against it to tell whether a
        // sync reached the server.
        int requests = StubServer.requests(CONTENT, "/issues.json").size();

        Librarian.syncIssues(mApplication, mReceiver, null, false);
        // Runs until the shadow application reports no further started service, so the unforced
        // sync has had its turn; the equal count shows it made no request.
        MainLooper.runUntil(() -> Shadows.shadowOf(mApplication).peekNextStartedService() == null);
        assertEquals(requests, StubServer.requests(CONTENT, "/issues.json").size());

        // Forcing skips the throttle, and the request at the index equal to the old count is the
        // first new one.
        Librarian.syncIssues(mApplication, mReceiver, null, true);
        MainLooper.runUntil(() -> StubServer.requests(CONTENT, "/issues.json").size() > requests);
        StubServer.Request forced = StubServer.requests(CONTENT, "/issues.json").get(requests);
        // The forced request sends an If-None-Match from the earlier response, and its
        // Authorization is a MaggioBearer value rather than the basic one stored above.
        assertNotNull(forced.header("If-None-Match"));
        assertTrue(forced.header("Authorization").startsWith("MaggioBearer "));
        // After the not-modified answer is handled, the key is still there and all three issue
        // rows remain.
        MainLooper.idle();
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
        assertEquals(3, count(LibraryContract.RemoteIssues.CONTENT_URI));
    }

    @Test
    public void groupsTheIssuesByProduct() throws Exception {
        Librarian.syncAppConfig(mApplication, mReceiver, null);
        MainLooper.runUntil(() -> mResults.contains(LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS));

        // The products query groups issue rows by product tag: two products, the first being the
        // monthly one with two issues, named after its December issue.
        try (Cursor products = mApplication.getContentResolver().query(LibraryContract.RemoteIssues.PRODUCTS_URI, null, null, null, null)) {
            assertEquals(2, products.getCount());
            products.moveToFirst();
            assertEquals("demo-monthly", products.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_TAG));
            assertEquals(2, products.getInt(LibraryContract.RemoteIssues.ProductsQuery.COUNT));
            assertEquals("Demo Monthly December 2026", products.getString(LibraryContract.RemoteIssues.ProductsQuery.NAME));
        }
    }

    @Test
    public void sendsAnEventToTheConfiguredAnalyticsUrl() throws Exception {
        Librarian.syncAppConfig(mApplication, mReceiver, null);
        // Only the config is awaited here, since the analytics address comes from it.
        MainLooper.runUntil(() -> mApplication.isAppConfigReceived());

        LibraryAnalytics.write(LibraryEvent.obtain("Opened issue")
                .withAttribute("ProductName", "Demo Monthly")
                .withAttribute("IssueName", "December 2026"));

        // Polls the requests posted to the analytics path until one body starts with the expected
        // JSON; the posted event name is issue_opened, not the written text, the attributes arrive
        // as product and issue, and the user value is left unchecked.
        MainLooper.runUntil(() -> {
            for (StubServer.Request request : StubServer.requests("distribution.magg.io", "/analytics/events")) {
                if (request.body.startsWith("{\"event\":\"issue_opened\",\"product\":\"Demo Monthly\",\"issue\":\"December 2026\",\"user\":\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Counts the rows of an unfiltered query on the URI; try-with-resources closes the cursor.
     */
    private int count(android.net.Uri uri) {
        try (Cursor cursor = mApplication.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
