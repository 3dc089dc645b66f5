package fi.selbenix.testing;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import stubserver.PlayBilling;
import stubserver.StubServer;

/**
 * Does what Android does for the installed app that Robolectric doesn't: it grants the manifest's
 * normal permissions, and hands the billing stand-in to the app where it binds Google Play's
 * billing. The stand-in server plays the network. (Robolectric binds the app's own services, with
 * robolectric.bindRealServices set in pom.xml.)
 */
public final class Host {

    /**
     * Static, and holds the billing service from the last start for playBilling(). It is null
     * before start.
     */
    private static PlayBilling sPlayBilling;

    private Host() {
    }

    public static void start() throws Exception {
        StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApplication = Shadows.shadowOf(application);
        // These are normal permissions, which Android grants at install without asking.
        shadowApplication.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        sPlayBilling = new PlayBilling(application);
        // A bind with this action and package reaches sPlayBilling as the service, under
        // PlayBilling's component name.
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBilling.BIND_ACTION).setPackage(PlayBilling.PACKAGE),
                new ComponentName(PlayBilling.PACKAGE, PlayBilling.class.getName()), sPlayBilling);
    }

    public static PlayBilling playBilling() {
        return sPlayBilling;
    }
}
