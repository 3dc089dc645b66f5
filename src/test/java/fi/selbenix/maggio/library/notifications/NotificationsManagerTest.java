/*
 * Tests push handling: registering the messaging token, deregistering it, acknowledging pushed
 * tasks and acting on a pushed issue. setUp starts the Host, creates PushMessagingService and
 * hands it token-1, as Firebase does at app start. Each test notes how many requests StubServer
 * has logged for a push path, triggers one step (opening the library, a config change, a new token
 * or a message) and runs the looper until that count grows. It then reads the new request's JSON
 * body at the old count's index. A deregistration is a register request for the old token with an
 * empty tags array.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;
import fi.selbenix.testing.Syncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NotificationsManagerTest {

    /**
     * Host of the push service in StubServer's request log.
     */
    private static final String PUSH = "distribution.magg.io";

    private LibraryApplication mApplication;
    private PushMessagingService mService;

    /**
     * Firebase hands the app's messaging service a token at the app's start.
     */
    @Before
    public void receiveAPushToken() throws Exception {
        Host.start();
        mApplication = (LibraryApplication) RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(PushMessagingService.class).create().get();
        // Every test starts with token-1 held by the service.
        mService.onNewToken("token-1");
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void registersTheTokenWithTheConfiguredTagsAndDeregistersItWhenPushesAreDisabled() throws Exception {
        int registrations = StubServer.requests(PUSH, "/push/register").size();
        // Opening the library leads to the first registration, tagged with the demo-monthly
        // product.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/register").size() > registrations);
        JSONObject registration = new JSONObject(StubServer.requests(PUSH, "/push/register").get(registrations).body);
        assertEquals("token-1", registration.getString("firebase_registration_id"));
        assertEquals("[\"demo-monthly\"]", registration.getJSONArray("tags").toString());

        // Takes the stored config and turns pushes off in it.
        JSONObject config = new JSONObject(UserProfile.newInstance(mApplication).getString(UserProfile.KEY_APP_CONFIG));
        config.getJSONObject("push_notifications_configuration").put("enabled", false);
        // Idling before the count lets already pending requests land first, so the only new
        // register request is the deregistration.
        MainLooper.idle();
        int requests = StubServer.requests(PUSH, "/push/register").size();
        AppConfigUpdate.INSTANCE.setAppConfig(config.toString(), null);
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/register").size() > requests);

        JSONObject deregistration = new JSONObject(StubServer.requests(PUSH, "/push/register").get(requests).body);
        assertEquals("token-1", deregistration.getString("firebase_registration_id"));
        assertEquals(0, deregistration.getJSONArray("tags").length());
    }

    @Test
    public void aLaunchFromAPushAcknowledgesItsTaskAndDownloadsItsIssue() throws Exception {
        // The issues are synced first so the pushed issue has a row to download into.
        Syncs.appConfig(mApplication, LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS);
        int acknowledgements = StubServer.requests(PUSH, "/push/acknowledge").size();

        // The intent carries a task id and an issue guid, as a launch from a tapped push does.
        Intent push = new Intent(mApplication, LibraryActivity.class).putExtra("task_id", "task-7").putExtra("issue_guid", "demo-extra-2026-1");
        Robolectric.buildActivity(LibraryActivity.class, push).setup();
        // Waits for both the acknowledgement and the issue's process state reaching ready, so the
        // download has finished.
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/acknowledge").size() > acknowledgements
                && LibraryContract.RemoteIssues.PROCESS_STATE_READY.equals(SampleIssues.rowValue("demo-extra-2026-1", LibraryContract.RemoteIssues.PROCESS_STATE)));

        JSONObject acknowledgement = new JSONObject(StubServer.requests(PUSH, "/push/acknowledge").get(acknowledgements).body);
        assertEquals("task-7", acknowledgement.getString("task_id"));
        assertEquals("token-1", acknowledgement.getString("firebase_registration_id"));
    }

    @Test
    public void aNewTokenIsRegisteredAndTheOneItReplacesDeregistered() throws Exception {
        Syncs.appConfig(mApplication, LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS);
        int requests = StubServer.requests(PUSH, "/push/register").size();

        // The new token makes two register requests, in order: the new token with the tags, then
        // the old token with none.
        mService.onNewToken("token-2");
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/register").size() == requests + 2);

        JSONObject registration = new JSONObject(StubServer.requests(PUSH, "/push/register").get(requests).body);
        assertEquals("token-2", registration.getString("firebase_registration_id"));
        assertEquals("[\"demo-monthly\"]", registration.getJSONArray("tags").toString());
        JSONObject deregistration = new JSONObject(StubServer.requests(PUSH, "/push/register").get(requests + 1).body);
        assertEquals("token-1", deregistration.getString("firebase_registration_id"));
        assertEquals(0, deregistration.getJSONArray("tags").length());
    }

    @Test
    public void aPushShowsItsTextAndIsAcknowledgedAndAnUnknownIssueChangesNothing() throws Exception {
        List<Integer> syncs = new ArrayList<>();
        // Records the sync type of each local sync-end broadcast; a broadcast without the extra
        // records 0, which matches nothing awaited.
        LocalBroadcastManager.getInstance(mApplication).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent.getIntExtra(LibrarySyncService.EXTRA_SYNC_TYPE, 0));
            }
        }, new IntentFilter(LibrarySyncService.ACTION_SYNC_END));
        Syncs.appConfig(mApplication, LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS);
        int acknowledgements = StubServer.requests(PUSH, "/push/acknowledge").size();
        // The message carries a notification body plus task and issue fields; its issue guid
        // matches no synced issue.
        Bundle message = new Bundle();
        message.putString("gcm.notification.body", "The December issue is out");
        message.putString("task_id", "task-8");
        message.putString("issue_guid", "demo-monthly-2027-01");

        // The service is called directly with the bundle wrapped in a RemoteMessage.
        mService.onMessageReceived(new RemoteMessage(message));
        // The issues are synced again to look for the issue: that sync's end is the second.
        MainLooper.runUntil(() -> ShadowToast.getTextOfLatestToast() != null && Collections.frequency(syncs, 300) == 2
                && StubServer.requests(PUSH, "/push/acknowledge").size() > acknowledgements);

        // The push body is shown as a toast.
        assertEquals("The December issue is out", ShadowToast.getTextOfLatestToast());
        JSONObject acknowledgement = new JSONObject(StubServer.requests(PUSH, "/push/acknowledge").get(acknowledgements).body);
        assertEquals("task-8", acknowledgement.getString("task_id"));
        assertEquals("token-1", acknowledgement.getString("firebase_registration_id"));
        // The unknown issue gets neither a row nor a directory.
        assertFalse(LibraryContract.RemoteIssues.issueExists(mApplication.getContentResolver(), "demo-monthly-2027-01"));
        assertFalse(SampleIssues.issueDirectory("demo-monthly-2027-01").exists());
    }
}
