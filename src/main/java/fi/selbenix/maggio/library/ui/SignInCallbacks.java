package fi.selbenix.maggio.library.ui;

import android.net.Uri;

/**
 * The activity that signs the user in, on behalf of the views it hosts.
 */
public interface SignInCallbacks {
    /**
     * @param requestedUri the issue that needs signing in, or null
     */
    void onSignIn(Uri requestedUri);
}
