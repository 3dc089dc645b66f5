/*
 * Tests of the reader's issue download and processing against the stub server. createIssueMeta
 * binds an issue identifier to its folder, SampleIssues.download runs the load and records the
 * outcome in a delegate, and SampleIssues.prepare readies the issue for reading. configure runs
 * before each test and Maggio.invalidateInstance after it, so every test gets a fresh reader
 * instance. One test calls the private thumbnail step through reflection. Another cuts the saved
 * archive in half to check that the next download resumes with a range request.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.testing.SampleIssues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IssueMetaTest {

    private static final String ISSUE = "demo-monthly-2026-12";

    @Before
    public void configure() throws Exception {
        SampleIssues.configureReader();
    }

    @After
    public void invalidate() {
        Maggio.invalidateInstance();
    }

    @Test
    public void downloadsProcessesAndPreparesAnIssue() throws Exception {
        IssueMeta issueMeta = Maggio.getInstance().createIssueMeta(ISSUE, SampleIssues.issueDirectory(ISSUE));

        SampleIssues.RecordingLoadDelegate delegate = SampleIssues.download(issueMeta, ISSUE);
        // No error and a success flag together; either alone is not enough.
        assertNull(delegate.error);
        assertTrue(delegate.succeeded);
        File pages = new File(SampleIssues.issueDirectory(ISSUE), "contents-1/pages");
        assertTrue(new File(pages, "p1.jpg").isFile());
        // Thumbnails whose names start with the page number and orientation are written beside the
        // page images.
        assertTrue(pages.list((dir, name) -> name.startsWith("thumb_1_portrait_")).length > 0);

        SampleIssues.prepare(issueMeta);
        // The intent carries only a presentation identifier; the model is fetched from the Maggio
        // instance with it.
        Intent intent = issueMeta.intentForReadingActivity(RuntimeEnvironment.getApplication(), null);
        IssueViewModel issue = Maggio.getInstance().getPresentationInfo(
                intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        assertEquals("Demo Monthly December 2026", issue.getTitle());
        // The first link of the first page's portrait layout.
        assertEquals("https://www.example.com/demo-monthly/subscribe",
                issue.getPage(0).getPageOrientation(Issue.Orientation.PORTRAIT).getLinks().get(0).getURL().toString());
        assertEquals("Winter light", issue.getPage(1).getTitle());
    }

    /**
     * A page whose image lies in the issue's own folder gets its thumbnails there too.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void thumbnailsOfAPageInTheIssueFolderLieBesideIt() throws Exception {
        assertTrue(SampleIssues.download(Maggio.getInstance().createIssueMeta(ISSUE, SampleIssues.issueDirectory(ISSUE)), ISSUE).succeeded);
        Issue issue = Issue.loadIssue(new File(SampleIssues.issueDirectory(ISSUE), "issue-1.json"));
        PageOrientation page = issue.getPages().get(0).getPageOrientation(Issue.Orientation.PORTRAIT);
        // A bare file name marks the image as lying in the issue's own folder.
        page.getPageFileReference().setFilePath("p1.jpg");

        // createThumbnails is private and static, so it is looked up by name and invoked with a
        // null target.
        Method createThumbnails = Class.forName("fi.selbenix.maggio.reader.loading.IssueProcessor")
                .getDeclaredMethod("createThumbnails", PageOrientation.class);
        createThumbnails.setAccessible(true);
        List<Thumbnail> thumbnails = (List<Thumbnail>) createThumbnails.invoke(null, page);

        // A bare name with this prefix means the thumbnail sits in the page's folder.
        assertTrue(thumbnails.get(0).getFileReference().getFilePath().startsWith("thumb_1_portrait_"));
    }

    /**
     * An earlier run has extracted and processed the pages, and then its archive was cut: the pages
     * on disk are processed before the resumed extraction reports them again.
     */
    @Test
    public void resumesAnArchiveCutMidwayWithARangeRequest() throws Exception {
        assertTrue(SampleIssues.download(Maggio.getInstance().createIssueMeta(ISSUE, SampleIssues.issueDirectory(ISSUE)), ISSUE).succeeded);
        // The full archive is fetched only to learn its length.
        byte[] archive = StubServer.readAll(new URL("https://" + SampleIssues.HOST + SampleIssues.path(ISSUE) + "archive.tar").openStream());
        File partial = new File(SampleIssues.issueDirectory(ISSUE), "download/Archive.tar");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            // Only the first half is kept as the partial download; a 1000 byte archive keeps 500
            // bytes and expects "bytes=500-".
            out.write(archive, 0, archive.length / 2);
        }
        // A fresh IssueMeta, so nothing from the first download is held in memory.
        IssueMeta issueMeta = Maggio.getInstance().createIssueMeta(ISSUE, SampleIssues.issueDirectory(ISSUE));

        SampleIssues.RecordingLoadDelegate delegate = SampleIssues.download(issueMeta, ISSUE, true);

        assertTrue(delegate.succeeded);
        assertTrue(delegate.resumed);
        List<StubServer.Request> requests = StubServer.requests(SampleIssues.HOST, SampleIssues.path(ISSUE) + "archive.tar");
        // The last archive request asked for the bytes from the cut point onwards.
        assertEquals("bytes=" + archive.length / 2 + "-", requests.get(requests.size() - 1).header("Range"));
    }
}
