/*
 * Robolectric tests of the issue reader. openIssue downloads and prepares the sample issue, then
 * opens IssueReadingActivity with an analytics listener that logs page and grid events into
 * mEvents. It idles the main looper so the first spread is on screen. Tests swipe, open the
 * contents grid, rotate the device or send touches. They then check the current spread, the logged
 * events, the started intents and, through reflection, the renderer's visible page list. The
 * helpers find a page's image view and the spread view for a pager item among the pager's
 * children.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueReadingActivityTest {

    private static final String ISSUE = "demo-monthly-2026-12";

    /**
     * Entries read "page <number> <transition>" or "grid <transition>", in the order heard; tests
     * check them by index.
     */
    private final List<String> mEvents = new ArrayList<>();
    private ActivityController<IssueReadingActivity> mController;
    private IssueReadingActivity mActivity;

    @Before
    public void openIssue() throws Exception {
        SampleIssues.configureReader();
        IssueMeta issueMeta = Maggio.getInstance().createIssueMeta(ISSUE, SampleIssues.issueDirectory(ISSUE));
        assertTrue(SampleIssues.download(issueMeta, ISSUE).succeeded);
        SampleIssues.prepare(issueMeta);
        Intent intent = issueMeta.intentForReadingActivity(RuntimeEnvironment.getApplication(), new AnalyticsListener() {
            @Override
            public void onNavigatedToPage(AnalyticsInfo info, int pageNumber, String contentName, String categoryName,
                                          String classification, String transition, String orientation) {
                // Spread index 0 logs "page 1" and index 1 logs "page 2", so the logged number is
                // one above the index.
                mEvents.add("page " + pageNumber + " " + transition);
            }

            @Override
            public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String transition, String orientation) {
                mEvents.add("grid " + transition);
            }

            // Rotation and destroy events are not logged.
            @Override
            public void onRotated(AnalyticsInfo info, String orientation) {
            }

            @Override
            public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
            }
        });
        mController = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup();
        mActivity = mController.get();
        // Runs pending main thread work so the first spread and its open event exist before any
        // test body.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void invalidate() {
        Maggio.invalidateInstance();
    }

    @Test
    public void showsTheFirstSpreadPagesOnAndOpensTheContentsGrid() throws Exception {
        SpreadPager pager = mActivity.findViewById(R.id.maggioReaderSpreadsPager);
        assertEquals(0, currentSpreadView(pager).getSpread().getIndexInIssue());
        assertEquals("page 1 open", mEvents.get(0));

        // A jump without smooth scrolling is still reported with the swipe transition.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, currentSpreadView(pager).getSpread().getIndexInIssue());
        assertEquals("page 2 swipe", mEvents.get(1));

        // The contents button is taken as the second child of the pager's parent, not found by id.
        Button contents = (Button) ((ViewGroup) pager.getParent()).getChildAt(1);
        contents.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("thumbnails") instanceof ThumbnailGridFragment);
        assertEquals("grid tap", mEvents.get(2));

        // The renderer hears of the pages of every spread on screen, the last one too.
        GridView grid = (GridView) mActivity.getSupportFragmentManager().findFragmentByTag("thumbnails").getView();
        // The last spread the grid currently shows.
        SpreadViewModel last = (SpreadViewModel) grid.getItemAtPosition(grid.getLastVisiblePosition());
        // mVisiblePages is private and read through reflection; its last element must be that
        // spread's last page.
        Field visiblePages = RuleEngine.class.getDeclaredField("mVisiblePages");
        visiblePages.setAccessible(true);
        int[] pages = (int[]) visiblePages.get(Maggio.getInstance().getRuleEngine());
        assertEquals(last.getLastPage().getIndexInIssue(), pages[pages.length - 1]);
    }

    @Test
    public void thePagesShowTheirImagesAfterTheContents() throws Exception {
        SpreadPager pager = mActivity.findViewById(R.id.maggioReaderSpreadsPager);
        ((ViewGroup) pager.getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Back closes the grid and returns to the spreads.
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // The next page, which a swipe brings in, shows its image already.
        MainLooper.runUntil(() -> image(spreadView(pager, 1).getLeftPageView()).getDrawable() != null);
    }

    @Test
    public void turningTheDeviceShowsTheSamePageInTheOtherOrientation() throws Exception {
        SpreadPager pager = mActivity.findViewById(R.id.maggioReaderSpreadsPager);
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();

        for (Issue.Orientation orientation : new Issue.Orientation[] {Issue.Orientation.LANDSCAPE, Issue.Orientation.PORTRAIT}) {
            // The qualifiers change the resources and configurationChange delivers them to the
            // activity, as a device turn would; the loop goes to landscape first, then back to
            // portrait.
            RuntimeEnvironment.setQualifiers(orientation == Issue.Orientation.LANDSCAPE ? "+land" : "+port");
            mController.configurationChange(new Configuration(mActivity.getResources().getConfiguration()));
            MainLooper.idle();
            PageView page = currentSpreadView(pager).getLeftPageView();
            // Page index 1 stays on screen through both turns.
            assertEquals(1, page.getPage().getIndexInIssue());
            assertEquals(orientation, page.getPageOrientation());
            // The new orientation's image must load too, not only the page's orientation value.
            MainLooper.runUntil(() -> image(page).getDrawable() != null);
        }
    }

    @Test
    public void aTapOnALinkAreaOpensItsUrl() throws Exception {
        SpreadView spreadView = currentSpreadView(mActivity.findViewById(R.id.maggioReaderSpreadsPager));
        PageView page = spreadView.getLeftPageView();
        // Links answer only once the page has loaded them, so touches wait for that.
        MainLooper.runUntil(() -> page.handlesLinks());
        // The sample's link covers (100, 600)-(500, 700) of its 600 x 800 page.
        float scale = page.getWidth() / 600f;
        float x = page.getLeft() + 300 * scale;
        float y = page.getTop() + 650 * scale;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap.
        spreadView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        spreadView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Application application = RuntimeEnvironment.getApplication();
        Intent opened = Shadows.shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/demo-monthly/subscribe", opened.getDataString());

        // With no app for the link, the reader stays.
        Shadows.shadowOf(application).checkActivities(true);
        spreadView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        spreadView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(mActivity.isFinishing());
    }

    private static ImageView image(PageView page) {
        // Only direct children are searched; the first ImageView wins.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ImageView) {
                return (ImageView) page.getChildAt(i);
            }
        }
        throw new AssertionError("No image view in " + page);
    }

    private static SpreadView currentSpreadView(SpreadPager pager) {
        return spreadView(pager, pager.getCurrentItem());
    }

    private static SpreadView spreadView(SpreadPager pager, int item) {
        // Only spreads the pager currently holds as children are found; any other item throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof SpreadView && ((SpreadView) child).getSpread().getIndexInIssue() == item) {
                return (SpreadView) child;
            }
        }
        throw new AssertionError("No spread view for item " + item);
    }
}
