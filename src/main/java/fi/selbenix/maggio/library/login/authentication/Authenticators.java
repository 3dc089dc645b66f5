/*
 * Process-wide registry from identifier to authenticator. Registering another authenticator with
 * the same identifier replaces the earlier one, and looking up an unknown identifier returns null.
 */
package fi.selbenix.maggio.library.login.authentication;

import java.util.HashMap;
import java.util.Map;

public enum Authenticators {
    INSTANCE;

    private final Map<String, Authenticator> mAuthenticators = new HashMap<>();

    public final void setAuthenticator(final Authenticator authenticator) {
        mAuthenticators.put(authenticator.getIdentifier(), authenticator);
    }

    public final Authenticator getAuthenticator(final String identifier) {
        return mAuthenticators.get(identifier);
    }
}
