/*
 * Shows one news feed as a swipe-to-refresh list and opens the article screen when an item is
 * tapped. newInstance stores the feed URL, tab position and big-first-item flag as arguments.
 * onCreate gets the shared provider for the URL, and onActivityCreated attaches a ViewModelUpdater
 * whose updates drive onViewModelUpdate. Becoming visible or a swipe asks the provider to update.
 * Fragments with the same URL share one provider.
 */
package fi.selbenix.maggio.library.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.TabConfigEquality;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Log;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, ViewModelUpdater.Listener, TabConfigEquality {

    private static final String KEY_FEED_URL = "feedurl";
    private static final String KEY_POSITION = "position";
    private static final String KEY_BIG_FIRST_ITEM_ENABLED = "enable_big_first_item";

    private final LocaleContext mLocaleContext;
    private NewsFeedProviderHolder mNewsFeedProviderHolder;
    private NewsFeedProvider mNewsFeedProvider;
    private SwipeRefreshLayout mNewsListContainer;
    private NewsListAdapter mNewsListAdapter;
    private ProgressBar mProgressBar;
    private TextView mLoadingFailedView;
    private String mFeedUrl;
    private int mPosition;
    private boolean mIsBigFirstItemEnabled;
    private @Nullable ViewModelUpdater mViewModelUpdater;

    /**
     * Arguments live in the Bundle so the framework can give them back when it recreates the
     * fragment.
     */
    public static NewsFragment newInstance(String feedUrl, int position, boolean isBigFirstItemEnabled) {
        Bundle args = new Bundle();
        args.putString(KEY_FEED_URL, feedUrl);
        args.putInt(KEY_POSITION, position);
        args.putBoolean(KEY_BIG_FIRST_ITEM_ENABLED, isBigFirstItemEnabled);

        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public NewsFragment() {
        // Read at construction, so NewsFeedProviderHolder must be configured before any instance
        // exists, framework re-creation included; otherwise getInstance throws.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mNewsFeedProviderHolder = NewsFeedProviderHolder.getInstance();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(@NonNull TabConfiguration tabConfiguration) {
        // A tab without a news feed config, or without a URL in it, never matches.
        String newsFeedUrl = tabConfiguration.newsFeedConfig != null ? tabConfiguration.newsFeedConfig.url : null;
        return newsFeedUrl != null && newsFeedUrl.equals(mFeedUrl);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        String feedUrl = arguments.getString(KEY_FEED_URL);
        if (feedUrl == null) {
            throw new IllegalStateException("No feed URL received.");
        }
        mFeedUrl = feedUrl;
        // The first request for a URL creates the provider and starts its download.
        mNewsFeedProvider = mNewsFeedProviderHolder.getNewsFeedProvider(feedUrl);
        // -1 when no position argument was given.
        mPosition = arguments.getInt(KEY_POSITION, -1);
        mIsBigFirstItemEnabled = arguments.getBoolean(KEY_BIG_FIRST_ITEM_ENABLED, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_news_list, container, false);
        mNewsListContainer = (SwipeRefreshLayout) view.findViewById(R.id.m_news_list_refresh_container);
        mNewsListContainer.setOnRefreshListener(this);

        ListView newsListView = (ListView) view.findViewById(R.id.m_news_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.m_news_progressbar);
        mLoadingFailedView = (TextView) view.findViewById(R.id.m_news_loading_failed);
        if (mLoadingFailedView != null) {
            // The failure text comes from the locale context, not from the layout.
            mLoadingFailedView.setText(mLocaleContext.getString(R.string.ui_news_loading_failed_text));
        } else {
            throw new IllegalStateException("Loading failed view is missing");
        }

        mNewsListAdapter = new NewsListAdapter(getContext());
        mNewsListAdapter.setBigFirstItemEnabled(mIsBigFirstItemEnabled);
        newsListView.setAdapter(mNewsListAdapter);
        newsListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A view made again replaces the updater, so the previous one stops listening first.
        if (mViewModelUpdater != null) {
            mViewModelUpdater.onDestroy();
        }
        if (mNewsFeedProvider != null) {
            mViewModelUpdater = new ViewModelUpdater(mNewsFeedProvider, this);
        }
    }

    @Override
    public void onDestroy() {
        if (mViewModelUpdater != null) {
            mViewModelUpdater.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can run before onCreate has set the provider, hence the check. The
        // provider ignores the call while a download is running.
        if (isVisibleToUser && mNewsFeedProvider != null) {
            mNewsFeedProvider.update();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNewsListAdapter != null) {
            // The whole current response is passed to the article activity together with the
            // clicked position.
            NewsResponse newsResponse = mNewsListAdapter.getNewsResponse();
            if (newsResponse != null && newsResponse.articles != null) {
                Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
                intent.putExtra("response", newsResponse);
                intent.putExtra("position", position);
                startActivity(intent);
            } else {
                Log.error("No articles.");
            }
        }
    }

    @Override
    public void onViewModelUpdate(@NonNull ViewModel viewModel) {
        // Updates are ignored until onCreateView has set up all four views.
        if (mProgressBar == null || mLoadingFailedView == null || mNewsListContainer == null || mNewsListAdapter == null) {
            return;
        }
        mProgressBar.setVisibility(viewModel.isProgressBarVisible() ? View.VISIBLE : View.INVISIBLE);
        mLoadingFailedView.setVisibility(viewModel.isLoadingFailedViewVisible() ? View.VISIBLE : View.INVISIBLE);
        mNewsListContainer.setVisibility(viewModel.isGridViewVisible() ? View.VISIBLE : View.INVISIBLE);
        // The swipe spinner follows the progress bar, so it stops when the view model hides
        // progress.
        mNewsListContainer.setRefreshing(viewModel.isProgressBarVisible());
        NewsResponse newsResponse = viewModel.getNewsResponse();
        // A null response leaves the adapter's earlier articles in place.
        if (newsResponse != null) {
            if (newsResponse.configuration != null) {
                // Applied before the articles are set.
                mNewsListAdapter.setCropImagesToFill(newsResponse.configuration.cropImagesToFill);
            }
            mNewsListAdapter.setArticlesWithResponse(newsResponse);
        }
    }

    @Override
    public void onRefresh() {
        if (mNewsFeedProvider != null) {
            // A swipe during a running download does not start another one.
            mNewsFeedProvider.update();
        }
    }
}
