/*
 * Checks AesDataProcessor against the stub server's encrypted sample issue. The metadata is
 * decrypted as a single chunk and compared with the plain copy on disk. The archive is streamed
 * through a processor given an altered hash, so finish must throw. The key, IVs, size and hash
 * come from the issue's feed entry.
 */
package fi.selbenix.maggio.library.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import fi.selbenix.testing.SampleIssues;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AesDataProcessorTest {

    private static final String ISSUE = "demo-extra-2026-1";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the URLs below are served by it.
        StubServer.start();
    }

    @Test
    public void decryptsWhatTheServiceEncryptedAndRejectsAWrongHash() throws Exception {
        JSONObject entry = SampleIssues.feedEntry(ISSUE);
        String base = "https://" + SampleIssues.HOST + SampleIssues.path(ISSUE);
        // Unencrypted copies of the same files, under the stub server's data folder, are the
        // expected output.
        File plain = new File("stubs/server/data/" + SampleIssues.HOST + SampleIssues.path(ISSUE));

        byte[] metadata = StubServer.readAll(new URL(base + "metadata.xml").openStream());
        // The metadata processor gets size 0 and no hash, unlike the archive processor below.
        AesDataProcessor metadataProcessor = new AesDataProcessor(entry.getString("encryption_key"), entry.getString("encryption_source_iv"), 0, null);
        assertArrayEquals(Files.readAllBytes(new File(plain, "metadata.xml").toPath()), metadataProcessor.processOnlyChunk(metadata));

        byte[] archive = StubServer.readAll(new URL(base + "archive.tar").openStream());
        // The expected hash keeps the real one from its third character on, with the first two
        // replaced by "00".
        AesDataProcessor archiveProcessor = new AesDataProcessor(entry.getString("encryption_key"), entry.getString("encryption_iv"),
                entry.getLong("source_size"), "00" + entry.getString("source_hash").substring(2));
        archiveProcessor.processChunk(archive, 0, archive.length);
        try {
            // The hash mismatch is reported at finish, after all data has gone through, as
            // IllegalStateException.
            archiveProcessor.finish();
            fail("A wrong hash must fail");
        } catch (IllegalStateException expected) {
        }
    }
}
