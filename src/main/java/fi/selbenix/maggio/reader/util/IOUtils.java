package fi.selbenix.maggio.reader.util;

import android.support.v4.util.AtomicFile;

import fi.selbenix.richiekit.Log;

import java.io.FileOutputStream;

/**
 * File helpers.
 */
public class IOUtils {

    /**
     * Abandons an atomic file write, keeping the earlier file; the stream may be null.
     */
    public static void failSilently(AtomicFile file, FileOutputStream stream) {
        // Failures are only logged, so this can be called from error handling without throwing
        // again.
        try {
            file.failWrite(stream);
        } catch (Exception e) {
            Log.error("Abandoning write of " + file.getBaseFile() + " failed.", e);
        }
    }
}
