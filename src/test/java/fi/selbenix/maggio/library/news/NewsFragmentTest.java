/*
 * Checks the news features of the library screen: the news tab list, headlines on the first page,
 * a feed that fails, pull to refresh, and the feed provider's listener list. setUp starts the
 * Host, builds LibraryActivity and waits until the pager has more pages than NEWS_TAB, since the
 * tabs come from the app config. Taps are checked by assertArticleOpened, which reads the activity
 * start the library recorded and builds NewsArticleActivity from it. Two tests reach
 * NewsFeedProvider through NewsFeedProviderHolder, one by reflection on its listener list, to see
 * that leaving pages drop their listener and that removal inside a callback skips no one.
 */
package fi.selbenix.maggio.library.news;

import static fi.selbenix.testing.Screen.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NewsFragmentTest {

    /**
     * Pager position of the news tab, and the same index into the config's tabs_configuration
     * array.
     */
    private static final int NEWS_TAB = 3;

    private LibraryActivity mLibrary;
    private ViewPager mPager;

    @Before
    public void launch() throws Exception {
        Host.start();
        mLibrary = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        mPager = mLibrary.findViewById(R.id.m_viewpager);
        // A count above 3 means position 3 exists, which only happens once the config's tabs are
        // in place.
        MainLooper.runUntil(() -> mPager.getAdapter().getCount() > NEWS_TAB);
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void theNewsTabListsTheArticlesAndATapOpensTheArticle() throws Exception {
        mPager.setCurrentItem(NEWS_TAB, false);
        MainLooper.runUntil(() -> findText(mPager, "Demo Extra comes free") != null);
        ListView list = mPager.findViewById(R.id.m_news_list);
        // The sample feed lists four articles.
        assertEquals(4, list.getAdapter().getCount());

        // The title's grandparent is taken as the row, so the list can give its position for the
        // item click.
        View row = (View) findText(list, "Demo Extra comes free").getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);

        // The tapped article is at position 1, and the article screen must open there.
        assertArticleOpened("Demo Extra comes free", 1);
    }

    @Test
    public void theLatestIssuesPageShowsTheHeadlinesAndATapOpensTheArticle() throws Exception {
        // No tab switch is needed, since the headline shows on the first page.
        MainLooper.runUntil(() -> findText(mPager, "Read November again") != null);

        ((View) findText(mPager, "Read November again").getParent().getParent()).performClick();

        // This headline opens the article at position 2.
        assertArticleOpened("Read November again", 2);
    }

    @Test
    public void aFeedThatTheServerFailsToServeShowsLoadingNewsFailed() throws Exception {
        // Reads the stored config JSON, points the news tab's feed at a path the server fails to
        // serve, and applies it as an update; the idle that follows lets the app take the new
        // config before the tab is shown.
        JSONObject config = new JSONObject(PreferenceManager.getDefaultSharedPreferences(mLibrary).getString(UserProfile.KEY_APP_CONFIG, null));
        config.getJSONArray("tabs_configuration").getJSONObject(NEWS_TAB).getJSONObject("news_feed")
                .put("url", "https://" + SampleIssues.HOST + "/news/withdrawn.json");
        AppConfigUpdate.INSTANCE.setAppConfig(config.toString(), null);
        MainLooper.idle();
        mPager.setCurrentItem(NEWS_TAB, false);

        MainLooper.runUntil(() -> findText(mPager, "Loading news failed") != null);
    }

    @Test
    public void pullToRefreshFetchesTheFeedAgainWithItsETag() throws Exception {
        mPager.setCurrentItem(NEWS_TAB, false);
        MainLooper.runUntil(() -> findText(mPager, "Demo Extra comes free") != null);
        // Baseline count of feed fetches, to detect the refetch.
        int fetches = feedRequests().size();

        // A pull while the app still fetches the feed joins that fetch, so the user pulls again.
        MainLooper.runUntil(() -> {
            // Calls onRefresh directly on every NewsFragment the manager holds, on each poll,
            // until a new feed request is logged.
            for (Fragment fragment : mLibrary.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof NewsFragment) {
                    ((NewsFragment) fragment).onRefresh();
                }
            }
            return feedRequests().size() > fetches;
        });

        List<StubServer.Request> requests = feedRequests();
        // The refetch sends the ETag as If-None-Match, and the list still shows the article
        // afterwards.
        assertNotNull(requests.get(requests.size() - 1).header("If-None-Match"));
        assertNotNull(findText(mPager, "Demo Extra comes free"));
    }

    @Test
    public void aLatestPageThatIsGoneNoLongerHearsTheFeed() throws Exception {
        NewsFeedProvider feed = NewsFeedProviderHolder.getInstance().getNewsFeedProvider("https://" + SampleIssues.HOST + "/news/feed.json");
        // Reads the provider's private listener list by reflection to count its listeners before
        // the pages move.
        Field listeners = NewsFeedProvider.class.getDeclaredField("mNewsFeedUpdateListeners");
        listeners.setAccessible(true);
        int listening = ((List<?>) listeners.get(feed)).size();

        // The pager destroys the Latest page when it is two pages away, and makes a new one on the
        // way back.
        mPager.setCurrentItem(NEWS_TAB, false);
        mPager.setCurrentItem(0, false);
        MainLooper.idle();

        // The count is unchanged after the Latest page was destroyed and made again, so the old
        // page removed its listener.
        assertEquals(listening, ((List<?>) listeners.get(feed)).size());
    }

    @Test
    public void aListenerThatLeavesInItsCallbackLetsTheOthersHear() throws Exception {
        NewsFeedProvider feed = NewsFeedProviderHolder.getInstance().getNewsFeedProvider("https://" + SampleIssues.HOST + "/news/feed.json");
        List<String> heard = new ArrayList<>();
        // This listener removes itself during its own notification.
        feed.addListener(new NewsFeedProvider.NewsFeedUpdateListener() {
            @Override
            public void onNewsFeedUpdated(NewsResponse newsResponse) {
                heard.add("once");
                feed.removeListener(this);
            }
        });
        feed.addListener(newsResponse -> heard.add("always"));

        // update fetches the feed; the looper runs until a listener is heard, then idles so any
        // remaining callbacks run.
        feed.update();
        MainLooper.runUntil(() -> !heard.isEmpty());
        MainLooper.idle();

        // Each listener hears the update once, in the order added, so the removal inside a
        // callback did not skip the next listener.
        assertEquals(Arrays.asList("once", "always"), heard);
    }

    private static List<StubServer.Request> feedRequests() throws Exception {
        return StubServer.requests(SampleIssues.HOST, "/news/feed.json");
    }

    /**
     * Checks that the library started NewsArticleActivity with the given position extra (-1 if
     * missing), builds that activity from the intent, and checks that its pager sits at that
     * position with the title shown in the window.
     */
    private void assertArticleOpened(String title, int position) throws Exception {
        Intent article = Shadows.shadowOf(mLibrary).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(position, article.getIntExtra("position", -1));
        NewsArticleActivity activity = Robolectric.buildActivity(NewsArticleActivity.class, article).setup().get();
        MainLooper.idle();
        ViewPager articles = (ViewPager) activity.findViewById(R.id.m_news_article_pager);
        assertEquals(position, articles.getCurrentItem());
        assertNotNull(findText(articles.getChildAt(0).getRootView(), title));
    }
}
