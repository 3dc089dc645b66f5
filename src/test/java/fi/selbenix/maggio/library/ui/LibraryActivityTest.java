/*
 * Robolectric tests of the main library screen. Each test launches LibraryActivity, waits until a
 * known issue title is shown, then drives taps, page changes, lifecycle steps, sign-in or config
 * updates. It checks the views, the started intents, the files on disk and the requests the stub
 * server logged. mController and mActivity are shared by launch and the test methods. page and
 * coverOf find views inside the pager's fragments and inside an issue cell.
 */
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.Librarian;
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
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Kept so tests can drive pause, stop, restart, resume and destroy on the same activity
     * instance.
     */
    private ActivityController<LibraryActivity> mController;
    private LibraryActivity mActivity;

    @Before
    public void launch() throws Exception {
        Host.start();
        mController = Robolectric.buildActivity(LibraryActivity.class).setup();
        mActivity = mController.get();
        // Every test depends on the synced issue list being on screen; waiting for this title
        // means the first sync has completed before any test body runs.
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
        // shownTexts yields the tab strip's text views in display order, so the comparison below
        // checks order as well as labels.
        for (TextView tab : shownTexts(mActivity.findViewById(R.id.m_sliding_tabs))) {
            tabs.add(tab.getText().toString());
        }
        // Five tabs with Settings last; signingInAndOutFromSettings reaches it through the pager's
        // last index.
        assertEquals(Arrays.asList("Latest", "Demo Monthly", "Demo Extra", "News", "Settings"), tabs);
        MainLooper.runUntil(() -> findText(window, "Demo Monthly November 2026") != null);
        assertNotNull(findText(window, "Demo Monthly December 2026"));
        // The cover image arrives after the title, so it is awaited rather than asserted at once.
        MainLooper.runUntil(() -> coverOf(findText(window, "Demo Extra 1/2026")).getDrawable() != null);
    }

    @Test
    public void tappingAReadableIssueDownloadsItAndOpensTheReader() throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(mActivity);
        ((View) findText(mActivity.getWindow().getDecorView(), "Demo Extra 1/2026").getParent()).performClick();
        // Downloading and opening run in the background; the wait ends once an activity start has
        // been recorded.
        MainLooper.runUntil(() -> shadow.peekNextStartedActivity() != null);

        Intent reader = shadow.getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("demo-extra", reader.getStringExtra("ProductTag"));
        // The downloaded issue lands in a folder named after its identifier under the app's files
        // directory.
        assertTrue(new File(mActivity.getFilesDir(), "issues/demo-extra-2026-1").isDirectory());
    }

    @Test
    public void aDownloadGoesOnWhileTheAppIsLeftAndASecondTapFindsIt() throws Exception {
        String issue = SampleIssues.path("demo-extra-2026-1");
        // Request counts taken before the tap, so requests made during launch do not count in the
        // final comparison.
        int metadata = StubServer.requests(SampleIssues.HOST, issue + "metadata.xml").size();
        int archive = StubServer.requests(SampleIssues.HOST, issue + "archive.tar").size();
        ((View) findText(mActivity.getWindow().getDecorView(), "Demo Extra 1/2026").getParent()).performClick();
        // Waiting only until metadata is requested leaves the download still running when the
        // activity is stopped.
        MainLooper.runUntil(() -> StubServer.requests(SampleIssues.HOST, issue + "metadata.xml").size() > metadata);

        // Stop without destroying, as when the user leaves the app and later comes back.
        mController.pause().stop();
        MainLooper.idle();
        mController.restart().start().resume();
        ((View) findText(mActivity.getWindow().getDecorView(), "Demo Extra 1/2026").getParent()).performClick();
        MainLooper.runUntil(() -> Shadows.shadowOf(mActivity).peekNextStartedActivity() != null);

        // Exactly one more request for each file shows that the second tap reused the running
        // download instead of starting a new one.
        assertEquals(metadata + 1, StubServer.requests(SampleIssues.HOST, issue + "metadata.xml").size());
        assertEquals(archive + 1, StubServer.requests(SampleIssues.HOST, issue + "archive.tar").size());
    }

    @Test
    public void aProductTabShowsItsCoversOnEveryVisit() throws Exception {
        ViewPager pager = mActivity.findViewById(R.id.m_viewpager);
        // Visits page 1, then page 3, then page 1 again; each idle lets the pager create or drop
        // page fragments for the move.
        for (int page : new int[] {1, 3, 1}) {
            pager.setCurrentItem(page, false);
            MainLooper.idle();
        }
        GridView grid = page(1).findViewById(R.id.m_grid);

        // After the return visit both covers must be laid out with a real width, not just present
        // as children.
        MainLooper.runUntil(() -> grid.getChildCount() == 2 && grid.getChildAt(0).getWidth() > 0 && grid.getChildAt(1).getWidth() > 0);
    }

    @Test
    public void theLatestPageFollowsTheIssuesTable() throws Exception {
        UserProfile profile = UserProfile.newInstance(mActivity);
        // Setting credentials directly and then forcing a sync makes the server send encryption
        // keys for the issues.
        profile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-secret"));
        Librarian.syncIssues(mActivity, null, Bundle.EMPTY, true);
        // A stored key in the issues table shows that the authenticated sync has written its rows.
        MainLooper.runUntil(() -> SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY) != null);
        // Extra idle so the Latest page reflects the table change before the tap.
        MainLooper.idle();

        ShadowActivity shadow = Shadows.shadowOf(mActivity);
        ((View) findText(page(0), "Demo Monthly December 2026").getParent()).performClick();
        MainLooper.runUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(IssueReadingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstLaunchStartsAnAnalyticsSession() throws Exception {
        // Passes once any event request body contains the session start name; runUntil keeps
        // polling until it does.
        MainLooper.runUntil(() -> {
            for (StubServer.Request request : StubServer.requests("distribution.magg.io", "/analytics/events")) {
                if (request.body.contains("\"session_start\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void backLeavesTheLibrary() {
        // Only checks that back followed by a full teardown runs without throwing.
        mActivity.onBackPressed();
        mController.pause().stop().destroy();
    }

    @Test
    public void showsAnAppConfigAlertOncePerIdentifier() throws Exception {
        // The launch already showed the config's alert, so the latest dialog is that one.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(findText(alert.getWindow().getDecorView(), "Welcome to Demo Monthly"));
        String config = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(UserProfile.KEY_APP_CONFIG, null);

        // Applying the same config again, with the identifier unchanged, must not show a second
        // dialog.
        AppConfigUpdate.INSTANCE.setAppConfig(config, null);
        MainLooper.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        JSONObject next = new JSONObject(config);
        // A new identifier counts as a new alert, so a second dialog is expected.
        next.getJSONObject("alert").put("identifier", "welcome-2027-01").put("title", "Happy new year");
        AppConfigUpdate.INSTANCE.setAppConfig(next.toString(), null);
        MainLooper.runUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Happy new year"));
    }

    @Test
    public void signingInAndOutFromSettings() throws Exception {
        ViewPager pager = mActivity.findViewById(R.id.m_viewpager);
        // The last page index is the Settings tab.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        MainLooper.runUntil(() -> findText(pager, "Sign in") != null);
        Screen.click(pager, "Sign in");
        // Robolectric records the started login activity but does not run it, so the test builds
        // it from the recorded intent.
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
        // Paused as the platform would do while another activity covers the library.
        mController.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("reader-secret");
        Screen.click(login.findViewById(R.id.m_top_buttons), "Sign in");
        MainLooper.runUntil(login::isFinishing);
        // Hands the login's result code and data back to the library, as the platform does when
        // returning.
        Shadows.shadowOf(mActivity).receiveResult(signIn.intent, Shadows.shadowOf(login).getResultCode(), Shadows.shadowOf(login).getResultIntent());
        mController.resume();
        MainLooper.idle();
        assertNotNull(findText(pager, "reader@example.com"));
        // The sign-in triggered a sync that stored the issue's key.
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));

        Screen.click(pager, "Sign out");
        // Sign-out clears stored keys; the wait ends once this row's key is gone.
        MainLooper.runUntil(() -> SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY) == null);

        UserProfile profile = UserProfile.newInstance(mActivity);
        assertFalse(profile.isAuthenticated());
        assertNull(profile.getUserName());
        List<StubServer.Request> requests = StubServer.requests(SampleIssues.HOST, "/issues.json");
        // The newest issue list request, made after sign-out, carries no Authorization header.
        assertNull(requests.get(requests.size() - 1).header("Authorization"));
        assertNotNull(findText(pager, "Sign in"));
    }

    /**
     * @return the view of the page at the position, while the pager holds it
     */
    private View page(int position) {
        // Picks the fragment implementing TabConfigEquality whose position matches; no match ends
        // in an assertion error, not null.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabConfigEquality && ((TabConfigEquality) fragment).getPosition() == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + position);
    }

    private static ImageView coverOf(TextView name) {
        // The cover image sits in the same cell as the title and is found through the title's
        // parent.
        return ((View) name.getParent()).findViewById(R.id.m_image);
    }
}
