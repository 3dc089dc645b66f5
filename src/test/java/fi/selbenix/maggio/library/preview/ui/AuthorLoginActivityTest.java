/*
 * Robolectric test of the author sign-in screen followed by the account picker. It types
 * credentials, taps sign in, checks the stored profile, and then checks that picking the second
 * account moves the app to that account's server.
 */
package fi.selbenix.maggio.library.preview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class AuthorLoginActivityTest {

    /**
     * Runs after every test, passing or failing, so the next test starts from a fresh app process.
     */
    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void theAuthorLoginStoresTheAccountsAndThePickerSwitchesTheServer() throws Exception {
        Host.start();
        AuthorLoginActivity login = Robolectric.buildActivity(AuthorLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("author@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("author-secret");
        Screen.click(login.findViewById(R.id.m_top_buttons), "Sign in");
        // Sign-in finishes asynchronously; the activity finishing is the signal that it is done,
        // so the profile is read only after this wait.
        MainLooper.runUntil(login::isFinishing);

        UserProfile profile = UserProfile.newInstance(login);
        assertTrue(profile.isAuthenticated());
        // The saved auth response must mention the second account, which the picker lists next.
        assertTrue(profile.getString("preview.authResponse").contains("preview-two"));

        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class).setup().get();
        // Position 1 is the picker's second entry; its label is checked before the click so the
        // click hits the expected account.
        assertEquals("Preview Two", picker.getListAdapter().getItem(1).toString());
        Shadows.shadowOf(picker.getListView()).performItemClick(1);
        // The switch shows up as an issue list request to the new host; waiting for it means the
        // config is updated before the assertions.
        MainLooper.runUntil(() -> !StubServer.requests("preview-two.magg.io", "/issues.json").isEmpty());

        assertEquals("preview-two", profile.getAppConfig().serverName);
        assertTrue(picker.isFinishing());
    }
}
