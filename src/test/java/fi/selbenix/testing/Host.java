package fi.selbenix.testing;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import fi.selbenix.maggio.library.service.IssueDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/**
 * Does what Android does for the installed app: it grants the manifest's normal permissions and
 * creates the app's bound service for its clients. The stand-in server plays the network.
 */
public final class Host {

    private Host() {
    }

    public static void start() throws Exception {
        StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApplication = Shadows.shadowOf(application);
        shadowApplication.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Intent bind = new Intent(application, IssueDownloadService.class);
        IssueDownloadService service = Robolectric.buildService(IssueDownloadService.class, bind).create().get();
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, IssueDownloadService.class), service.onBind(bind));
    }
}
