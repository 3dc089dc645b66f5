/*
 * Tests the sign-in screen: setUp starts the Host, runs an app config and issue sync through
 * Syncs, opens LoginActivity and takes a UserProfile to check what gets stored. Each test fills
 * the email and password fields, clicks a button found by its text in the top button row, and runs
 * the looper until the activity finishes, a dialog shows or nothing is pending. It then checks the
 * profile, StubServer's request log or the issue rows. The same row switches between sign-in,
 * register and forgot-password modes, so a first click picks the mode and a second sends.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.testing.Screen.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;
import fi.selbenix.testing.Screen;
import fi.selbenix.testing.Syncs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LoginActivityTest {

    private LoginActivity mActivity;
    private UserProfile mProfile;

    @Before
    public void openSignIn() throws Exception {
        Host.start();
        // Syncing the issues first makes the December monthly row exist without a key, which the
        // first test relies on.
        Syncs.appConfig(RuntimeEnvironment.getApplication(), LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS);
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        mProfile = UserProfile.newInstance(mActivity);
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void signingInStoresTheAuthorizationSyncsAndTheSubscribersIssueGainsKeys() throws Exception {
        // Signed out, the subscriber's issue has no key; it must gain one through the sync that
        // follows sign-in.
        assertNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
        fill("reader@example.com", "reader-secret");
        Screen.click(buttons(), "Sign in");
        MainLooper.runUntil(mActivity::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(mActivity).getResultCode());
        // What gets stored is a MaggioBearer token, not the entered password.
        assertTrue(mProfile.getAuthorization().startsWith("MaggioBearer "));
        assertEquals("reader@example.com", mProfile.getUserName());
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndStoresNothing() throws Exception {
        fill("reader@example.com", "guess");
        Screen.click(buttons(), "Sign in");
        // A rejected sign-in shows its error in a dialog rather than on a field.
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        // The service's 401 reaches the screen as a failed request, with the service's reason.
        String error = Screen.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).getText().toString();
        // The text is passed as the assertion message so a failure shows what was displayed; both
        // the prefix and the service's reason must appear.
        assertTrue(error, error.startsWith("Connection error") && error.contains("invalid_credentials"));
        assertFalse(mProfile.isAuthenticated());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRequired() throws Exception {
        fill("", "reader-secret");
        // Counting sign-in requests before the click shows that the empty email is rejected on the
        // screen without reaching the server.
        int signIns = StubServer.requests(SampleIssues.HOST, "/authenticate/").size();
        Screen.click(buttons(), "Sign in");
        MainLooper.idle();

        assertEquals("This field is required", String.valueOf(((EditText) mActivity.findViewById(R.id.m_email)).getError()));
        assertEquals(signIns, StubServer.requests(SampleIssues.HOST, "/authenticate/").size());
    }

    @Test
    public void registeringStoresTheNewUsersSignIn() throws Exception {
        int registrations = StubServer.requests(SampleIssues.HOST, "/register").size();
        // The first click switches the screen to registering; the second, after filling the
        // fields, sends the registration.
        Screen.click(buttons(), "Register");
        fill("new.reader@example.com", "new-secret");
        Screen.click(buttons(), "Register");
        MainLooper.runUntil(mActivity::isFinishing);

        // Exactly one registration request goes out, and the new user ends up signed in.
        assertEquals(registrations + 1, StubServer.requests(SampleIssues.HOST, "/register").size());
        assertTrue(mProfile.isAuthenticated());
    }

    @Test
    public void forgotPasswordTellsThatTheInstructionsWereSent() throws Exception {
        // As with Register, the first click changes the mode and the second sends.
        Screen.click(buttons(), "Forgot password?");
        ((EditText) mActivity.findViewById(R.id.m_email)).setText("reader@example.com");
        Screen.click(buttons(), "Forgot password?");
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Password reset instructions were sent to your email"));
        List<StubServer.Request> requests = StubServer.requests(SampleIssues.HOST, "/forgot-password");
        // Only the email is posted, as the body of the latest forgot-password request.
        assertEquals("{\"email\":\"reader@example.com\"}", requests.get(requests.size() - 1).body);
    }

    private View buttons() {
        return mActivity.findViewById(R.id.m_top_buttons);
    }

    /**
     * Overwrites both fields, so an empty string clears one.
     */
    private void fill(String email, String password) {
        ((EditText) mActivity.findViewById(R.id.m_email)).setText(email);
        ((EditText) mActivity.findViewById(R.id.m_password)).setText(password);
    }
}
