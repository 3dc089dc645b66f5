/*
 * Tests the download queue against StubServer, which is started once for the class. One test
 * writes the first 1000 bytes of a served file and checks that the download completes it with a
 * range request. The other checks that basic credentials are sent over HTTPS but not over HTTP.
 * Both tests go through run, which sets a completion listener, queues the download and runs the
 * main looper until the listener reports. Each test then inspects only the last entries of
 * StubServer's request log for the host and path.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import fi.selbenix.testing.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class URLDownloadTest {

    private static final String HOST = "appdata.adsvendor.example";
    private static final String PATH = "/android/mraid/65.mraid.js";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void resumesAPartialFileWithARangeRequest() throws Exception {
        // The expected bytes are the file under stubs/server/data for this host and path, so the
        // finished download is compared byte for byte with it.
        byte[] whole = Files.readAllBytes(new File("stubs/server/data/" + HOST + PATH).toPath());
        File file = folder.newFile("mraid.js");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing only 1000 bytes leaves a partial file, which is why the Range header
            // asserted below starts at 1000.
            out.write(whole, 0, 1000);
        }

        URLDownloadQueue queue = new URLDownloadQueue("test");
        URLDownload download = queue.getUrlDownloadFactory().downloadToFile(new URL("https://" + HOST + PATH + "?resume"), file);
        assertTrue(run(queue, download));

        // 206 is HTTP Partial Content, the status of a response that serves a range.
        assertEquals(206, download.getHttpStatusCode());
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        List<StubServer.Request> requests = StubServer.requests(HOST, PATH);
        // Only the last recorded request for the path is checked, the one this download made.
        assertEquals("bytes=1000-", requests.get(requests.size() - 1).header("Range"));
    }

    @Test
    public void sendsCredentialsOverHttpsOnly() throws Exception {
        URLDownloadQueue queue = new URLDownloadQueue("test");
        // HTTPS goes first and HTTP second, so below they are the second to last and the last
        // requests recorded.
        for (String scheme : new String[] {"https", "http"}) {
            URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(new URL(scheme + "://" + HOST + PATH));
            download.setBasicAuthentication("reader", "secret");
            assertTrue(run(queue, download));
        }

        List<StubServer.Request> requests = StubServer.requests(HOST, PATH);
        StubServer.Request overHttps = requests.get(requests.size() - 2);
        StubServer.Request overHttp = requests.get(requests.size() - 1);
        assertTrue(overHttps.header("Authorization").startsWith("Basic "));
        // A null header means the HTTP request carried no Authorization at all.
        assertNull(overHttp.header("Authorization"));
    }

    /** Queues the download and runs the main looper until it completes. */
    private static boolean run(URLDownloadQueue queue, URLDownload download) throws Exception {
        // A one-element array lets the anonymous listener store the outcome; it stays null until
        // completion, which is what runUntil waits for.
        final Boolean[] result = new Boolean[1];
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                result[0] = success;
            }
        });
        queue.queueDownload(download);
        // MainLooper.runUntil fails the test with a timeout if the listener never fires.
        MainLooper.runUntil(() -> result[0] != null);
        return result[0];
    }
}
