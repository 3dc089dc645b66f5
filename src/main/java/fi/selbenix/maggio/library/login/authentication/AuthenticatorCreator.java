/*
 * Instantiates authenticators by class name through reflection. Only those whose identifier
 * appears in the app config's external authenticator list are initialised with the application
 * context and then registered in Authenticators.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.content.Context;

import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.richiekit.Log;

public class AuthenticatorCreator {

    public static void createAuthenticators(final String[] authenticatorClassNames, final AppConfig.ExternalAuthenticatorConfig[] configs, final Context applicationContext) {
        for (final String authenticatorClassName : authenticatorClassNames) {
            final Authenticator authenticator;

            try {
                // Needs an accessible no-argument constructor. A missing class, a failed
                // construction or a class that does not implement Authenticator is logged and
                // skipped, and the loop continues.
                authenticator = (Authenticator) Class.forName(authenticatorClassName).newInstance();
            } catch (final Exception e) {
                Log.error(e);
                continue;
            }

            if (hasConfig(configs, authenticator.getIdentifier())) {
                authenticator.init(applicationContext);
                Authenticators.INSTANCE.setAuthenticator(authenticator);
            }
        }
    }

    /**
     * Linear scan that stops at the first match. A null configs array or a null identifier throws
     * NullPointerException, while an entry with a null identifier simply does not match.
     */
    private static boolean hasConfig(final AppConfig.ExternalAuthenticatorConfig[] configs, final String identifier) {
        boolean has = false;
        for (final AppConfig.ExternalAuthenticatorConfig config : configs) {
            if (identifier.equals(config.identifier)) {
                has = true;
                break;
            }
        }
        return has;
    }
}
