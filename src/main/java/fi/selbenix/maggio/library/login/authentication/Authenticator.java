/*
 * Contract for a pluggable login provider: init takes a context, startLogin reports a token or an
 * error through ResultListener, and onActivityResult relays Activity results. getIdentifier keys
 * the provider in Authenticators, and getAuthorizationHeaderScheme prefixes its token.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface Authenticator {
    void init(final Context context);

    String getDisplayName();

    String getIdentifier();

    String getAuthorizationHeaderScheme();

    void startLogin(Activity activity, ResultListener listener);

    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

    interface ResultListener {
        void onSuccess(final String token);

        void onError(final boolean cancelled, final Exception e);
    }
}
