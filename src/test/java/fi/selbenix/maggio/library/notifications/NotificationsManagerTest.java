package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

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


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NotificationsManagerTest {

    private static final String PUSH = "distribution.magg.io";

    private LibraryApplication mApplication;

    /**
     * Stores a push token as the messaging service would on its arrival.
     */
    @Before
    public void receiveAPushToken() throws Exception {
        Host.start();
        mApplication = (LibraryApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putString("push_instance_token", "token-1").commit();
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void registersTheTokenWithTheConfiguredTagsAndDeregistersItWhenPushesAreDisabled() throws Exception {
        int registrations = StubServer.requests(PUSH, "/push/register").size();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/register").size() > registrations);
        JSONObject registration = new JSONObject(StubServer.requests(PUSH, "/push/register").get(registrations).body);
        assertEquals("token-1", registration.getString("firebase_registration_id"));
        assertEquals("[\"demo-monthly\"]", registration.getJSONArray("tags").toString());

        JSONObject config = new JSONObject(UserProfile.newInstance(mApplication).getString(UserProfile.KEY_APP_CONFIG));
        config.getJSONObject("push_notifications_configuration").put("enabled", false);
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
        Syncs.appConfig(mApplication, LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS);
        int acknowledgements = StubServer.requests(PUSH, "/push/acknowledge").size();

        Intent push = new Intent(mApplication, LibraryActivity.class).putExtra("task_id", "task-7").putExtra("issue_guid", "demo-extra-2026-1");
        Robolectric.buildActivity(LibraryActivity.class, push).setup();
        MainLooper.runUntil(() -> StubServer.requests(PUSH, "/push/acknowledge").size() > acknowledgements
                && LibraryContract.RemoteIssues.PROCESS_STATE_READY.equals(SampleIssues.rowValue("demo-extra-2026-1", LibraryContract.RemoteIssues.PROCESS_STATE)));

        JSONObject acknowledgement = new JSONObject(StubServer.requests(PUSH, "/push/acknowledge").get(acknowledgements).body);
        assertEquals("task-7", acknowledgement.getString("task_id"));
        assertEquals("token-1", acknowledgement.getString("firebase_registration_id"));
    }

    @Test
    public void aPushWithANotificationShowsItsText() throws Exception {
        Syncs.appConfig(mApplication, LibrarySyncService.RESULT_CODE_SYNC_APP_CONFIG_SUCCESS);
        Bundle message = new Bundle();
        message.putString("gcm.notification.body", "The December issue is out");

        new NotificationsManager(mApplication, mApplication).processMessage(new RemoteMessage(message));
        MainLooper.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The December issue is out", ShadowToast.getTextOfLatestToast());
    }
}
