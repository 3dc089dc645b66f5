package fi.selbenix.testing;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper while the app's own threads work.
 */
public final class MainLooper {

    private MainLooper() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 seconds.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
