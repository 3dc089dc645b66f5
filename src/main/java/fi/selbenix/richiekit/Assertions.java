package fi.selbenix.richiekit;

import android.os.Looper;

/**
 * Checks the thread and the conditions that the code expects. A failed check throws in debug
 * mode and is logged as an error otherwise.
 */
public final class Assertions {

    /**
     * The default is false, so failed checks are only logged until setDebugMode(true) is called.
     */
    private static boolean sDebugMode;

    private Assertions() {
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void assertMainThread() {
        // On a thread without a looper, myLooper() is null, which counts as not being the main
        // thread.
        check(Looper.myLooper() == Looper.getMainLooper(), "Not on the main thread.");
    }

    public static void assertNotMainThread() {
        check(Looper.myLooper() != Looper.getMainLooper(), "On the main thread.");
    }

    public static void assertTrue(boolean condition) {
        check(condition, "Assertion failed.");
    }

    private static void check(boolean condition, String message) {
        if (condition) {
            return;
        }
        // The error is created in both modes so that the log carries a stack trace.
        AssertionError error = new AssertionError(message);
        if (sDebugMode) {
            throw error;
        }
        Log.error(message, error);
    }
}
