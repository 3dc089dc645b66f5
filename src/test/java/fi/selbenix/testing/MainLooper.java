package fi.selbenix.testing;

import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the main looper while the app's own threads work, and, as Android does, the services that
 * the app starts.
 */
public final class MainLooper {

    private MainLooper() {
    }

    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists the services bound by intent here too: those of other apps, which
            // have no component here, are skipped; the app's own only get an extra start command,
            // which they don't handle.
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Runs what the main looper and the started services have due now.
     */
    public static void idle() throws Exception {
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 seconds.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            // The clock follows real time, so that delayed messages, on the main thread and on the
            // app's own loopers, come due.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            runStartedServices();
            Thread.sleep(10);
        }
    }
}
