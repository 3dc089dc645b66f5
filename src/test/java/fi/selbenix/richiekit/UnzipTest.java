/*
 * Checks Unzip.extract with archives built by zip, each holding one three-byte entry. An entry
 * with a plain relative path is extracted under the destination. An entry that starts with ../
 * makes extract return false and leaves no file in the parent folder.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsEntriesAndRejectsOneThatEscapes() throws Exception {
        File good = zip("good.zip", "images/a.png");
        File destination = new File(folder.getRoot(), "ad");
        assertTrue(new Unzip().extract(good, destination));
        assertTrue(new File(destination, "images/a.png").isFile());

        // Resolved against other, ../escaped.txt would land in the temporary root, which is
        // exactly where the last assertion looks.
        File evil = zip("evil.zip", "../escaped.txt");
        File other = new File(folder.getRoot(), "other");
        assertFalse(new Unzip().extract(evil, other));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
    }

    private File zip(String name, String entry) throws Exception {
        File file = folder.newFile(name);
        // Closing the stream through try-with-resources finishes the archive before extract reads
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(new byte[] {1, 2, 3});
            out.closeEntry();
        }
        return file;
    }
}
