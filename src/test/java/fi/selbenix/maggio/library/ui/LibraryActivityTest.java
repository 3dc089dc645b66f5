package fi.selbenix.maggio.library.ui;

import static fi.selbenix.testing.Screen.findText;
import static fi.selbenix.testing.Screen.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;
import fi.selbenix.testing.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibraryActivityTest {

    private LibraryActivity mActivity;

    @Before
    public void launch() throws Exception {
        Host.start();
        mActivity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        MainLooper.runUntil(() -> findText(mActivity.getWindow().getDecorView(), "Demo Extra 1/2026") != null);
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void showsATabForEachConfiguredTabAndTheCoversOfTheSyncedIssues() throws Exception {
        View window = mActivity.getWindow().getDecorView();
        List<String> tabs = new ArrayList<>();
        for (TextView tab : shownTexts(mActivity.findViewById(R.id.m_sliding_tabs))) {
            tabs.add(tab.getText().toString());
        }
        assertEquals(Arrays.asList("Latest", "Demo Monthly", "Demo Extra", "News", "Settings"), tabs);
        MainLooper.runUntil(() -> findText(window, "Demo Monthly November 2026") != null);
        assertNotNull(findText(window, "Demo Monthly December 2026"));
        MainLooper.runUntil(() -> coverOf(findText(window, "Demo Extra 1/2026")).getDrawable() != null);
    }

    @Test
    public void tappingAReadableIssueDownloadsItAndOpensTheReader() throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(mActivity);
        ((View) findText(mActivity.getWindow().getDecorView(), "Demo Extra 1/2026").getParent()).performClick();
        MainLooper.runUntil(() -> shadow.peekNextStartedActivity() != null);

        Intent reader = shadow.getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("demo-extra", reader.getStringExtra("ProductTag"));
        assertTrue(new File(mActivity.getFilesDir(), "issues/demo-extra-2026-1").isDirectory());
    }

    @Test
    public void tappingAnIssueWithoutKeysWhileSignedOutAsksForSignIn() throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(mActivity);
        ((View) findText(mActivity.getWindow().getDecorView(), "Demo Monthly December 2026").getParent()).performClick();
        MainLooper.runUntil(() -> shadow.peekNextStartedActivity() != null);

        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(LibraryContract.RemoteIssues.buildRemoteIssueUri("demo-monthly-2026-12"), signIn.intent.getData());
    }

    @Test
    public void showsAnAppConfigAlertOncePerIdentifier() throws Exception {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(findText(alert.getWindow().getDecorView(), "Welcome to Demo Monthly"));
        String config = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(UserProfile.KEY_APP_CONFIG, null);

        AppConfigUpdate.INSTANCE.setAppConfig(config, null);
        MainLooper.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        JSONObject next = new JSONObject(config);
        next.getJSONObject("alert").put("identifier", "welcome-2027-01").put("title", "Happy new year");
        AppConfigUpdate.INSTANCE.setAppConfig(next.toString(), null);
        MainLooper.runUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Happy new year"));
    }

    @Test
    public void signingOutFromSettingsClearsTheAuthorization() throws Exception {
        UserProfile profile = UserProfile.newInstance(mActivity);
        profile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-secret"));
        profile.setUserName("reader@example.com");
        ViewPager pager = mActivity.findViewById(R.id.m_viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        MainLooper.runUntil(() -> findText(pager, "reader@example.com") != null);
        int syncs = StubServer.requests(SampleIssues.HOST, "/issues.json").size();

        Screen.click(pager, "Sign out");
        MainLooper.runUntil(() -> StubServer.requests(SampleIssues.HOST, "/issues.json").size() > syncs);

        assertFalse(profile.isAuthenticated());
        assertNull(profile.getUserName());
        List<StubServer.Request> requests = StubServer.requests(SampleIssues.HOST, "/issues.json");
        assertNull(requests.get(requests.size() - 1).header("Authorization"));
        assertNotNull(findText(pager, "Sign in"));
    }

    private static ImageView coverOf(TextView name) {
        return ((View) name.getParent()).findViewById(R.id.m_image);
    }
}
