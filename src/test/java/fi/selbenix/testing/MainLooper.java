package fi.selbenix.testing;

import static org.junit.Assert.assertTrue;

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

    /**
     * Runs what the main looper and the started services have due now.
     */
    public static void idle() throws Exception {
        ShadowLooper.idleMainLooper();
        // Services run after the looper, so starts made by its messages run within the same call.
        AndroidServices.runStarted();
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 seconds.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 30000 ms, which is 30 seconds of wall time.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            // The clock follows real time, so that delayed messages, on the main thread and on the
            // app's own loopers, come due.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            AndroidServices.runStarted();
            // Sleeping 10 ms lets the app's threads progress and keeps real time in step with the
            // 10 ms the looper advanced.
            Thread.sleep(10);
        }
    }
}
