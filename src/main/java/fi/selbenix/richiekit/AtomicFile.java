package fi.selbenix.richiekit;

import java.io.File;

/**
 * The support library's AtomicFile, under the name that Helpers uses.
 */
class AtomicFile extends android.support.v4.util.AtomicFile {

    AtomicFile(File baseName) {
        super(baseName);
    }
}
