/*
 * Closes any Closeable, doing nothing for null and logging a warning instead of throwing when
 * closing fails, so it can sit in finally blocks.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.richiekit.Log;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Closes quietly; null does nothing.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.warn(e);
            }
        }
    }
}
