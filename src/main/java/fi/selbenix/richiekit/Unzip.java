/*
 * Reads entries in stream order from one ZipInputStream. Each entry's canonical path is checked
 * against the destination, its directory is created, and file data is copied through one shared
 * buffer. Any failure logs the cause and returns false; files written before the failure stay on
 * disk.
 */
package fi.selbenix.richiekit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory.
 */
public class Unzip {

    /**
     * Extracts every entry of the zip file under the destination directory. An entry whose path
     * leads out of the directory fails the whole extraction.
     *
     * @return true on success
     */
    public boolean extract(File zipFile, File destinationDir) {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            // The trailing separator stops a sibling such as "/a/outx" from passing the prefix
            // test for "/a/out".
            String rootPath = destinationDir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // A name containing "..", such as "../x", can resolve outside the destination;
                // canonicalising exposes that.
                File file = new File(destinationDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(rootPath)) {
                    Log.error("Zip entry escapes the destination: " + entry.getName());
                    return false;
                }
                // A file's parent is created too, since an archive may list files without their
                // directory entries.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    Log.error("Couldn't create directory " + dir);
                    return false;
                }
                if (!entry.isDirectory()) {
                    copy(zip, file, buffer);
                }
            }
            return true;
        } catch (IOException e) {
            Log.error("Extracting " + zipFile + " failed.", e);
            return false;
        }
    }

    private static void copy(InputStream in, File file, byte[] buffer) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            int n;
            // ZipInputStream returns −1 at the end of the current entry, so this copies just one
            // entry.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
