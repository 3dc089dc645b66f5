/*
 * Finds the current MRAID script file from the base directory, version and suffix, and writes its
 * content or deletes the other versions.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;

/**
 * The local copy of the MRAID script, named by its version, such as 65.mraid.js.
 */
class MraidFiles {

    private final File mBaseDir;
    private final String mVersion;
    private final String mFileSuffix;

    MraidFiles(File baseDir, String version, String fileSuffix) {
        mBaseDir = baseDir;
        mVersion = version;
        mFileSuffix = fileSuffix;
    }

    File getMraidFile() {
        return new File(mBaseDir, mVersion + mFileSuffix);
    }

    /**
     * Deletes the scripts of other versions.
     */
    void removeOldMraidFiles() {
        // listFiles gives null when the directory is missing or can't be read.
        File[] files = mBaseDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Any file in the base directory with the suffix is deleted unless it is the current
            // version's file; a failed delete is only logged.
            if (file.getName().endsWith(mFileSuffix) && !file.equals(getMraidFile()) && !file.delete()) {
                Log.warn("Could not delete " + file);
            }
        }
    }

    void saveMraid(String content) {
        Helpers.saveStringToDisk(getMraidFile(), content);
    }
}
