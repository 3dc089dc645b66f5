/*
 * Shows one tab with the latest issues of the main products, an optional card of secondary issues
 * and an optional card of news headlines. newInstance stores product IDs, feed URL and position as
 * arguments, and onCreate reads them back. Two loaders report through onIssuesLoaded, which keeps
 * each list and pushes it to its view, so a freshly inflated view can be filled from the kept
 * list. A news provider fetched by feed URL reports through onNewsFeedUpdated. onResume registers
 * the progress receiver and resumes the loaders, and onPause undoes both; the host activity must
 * implement IssueCallbacks.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.loader.IssuesLoader;
import fi.selbenix.maggio.library.loader.LatestIssuesLoader;
import fi.selbenix.maggio.library.loader.SecondaryIssuesLoader;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.news.NewsResponse;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.view.HeadlinesView;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;

import java.util.List;

public class LatestIssuesFragment extends Fragment
    implements
    IssuesLoader.IssuesLoaderListener,
    NewsFeedProvider.NewsFeedUpdateListener,
    TabConfigEquality,
    HeadlinesView.Listener,
    IssueViewHolderProvider,
    LatestIssuesView.Listener {

  /**
   * The loaders share the manager returned by getLoaderManager(), so their IDs must differ to keep
   * their loads apart.
   */
  private static final int LATEST_ISSUES_LOADER_ID = 1;
  private static final int SECONDARY_ISSUES_LOADER_ID = 2;

  /**
   * Bundle keys that newInstance writes and onCreate reads back.
   */
  private static final String KEY_FEED_URL = "feedurl";
  private static final String KEY_POSITION = "position";
  private static final String KEY_MAIN_PRODUCTS_IDS = "main_products_ids";
  private static final String KEY_SECONDARY_PRODUCTS_IDS = "secondary_products_ids";

  /**
   * Stays -1 when the arguments carry no position.
   */
  private int mPosition;
  private UserProfile mUserProfile;
  private String[] mMainProducts;
  private String[] mSecondaryProducts;
  private String mFeedUrl;

  private LatestIssuesLoader mLatestIssuesLoader;
  private SecondaryIssuesLoader mSecondaryIssuesLoader;
  private LocalBroadcastManager mBroadcastManager;
  /**
   * Last lists the loaders delivered, null until the first load; onCreateView hands them to newly
   * inflated views.
   */
  private List<IssueLoadInfo> mMainIssues;
  private List<IssueLoadInfo> mSecondaryIssues;

  private LatestIssuesView mMainIssuesView;
  private LatestIssuesView mSecondaryIssuesView;
  private HeadlinesView mHeadlinesView;

  private View mMainProductsCardView;
  private View mSecondaryProductsCardView;
  private View mNewsCardView;

  private IssueCallbacks mCallbacks;
  /**
   * Built around this fragment and registered only between onResume and onPause.
   */
  private BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
  private NewsFeedProvider mNewsFeedProvider;
  private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

  /**
   * Any argument may be null; a null feed URL means no news provider and a different layout branch
   * in onCreateView.
   */
  public static LatestIssuesFragment newInstance(String[] mainProductIds, String[] secondaryProductIds, String newsFeedUrl,
                                                 int position) {
    LatestIssuesFragment instance = new LatestIssuesFragment();
    Bundle args = new Bundle();
    args.putStringArray(KEY_MAIN_PRODUCTS_IDS, mainProductIds);
    args.putStringArray(KEY_SECONDARY_PRODUCTS_IDS, secondaryProductIds);
    args.putString(KEY_FEED_URL, newsFeedUrl);
    args.putInt(KEY_POSITION, position);
    instance.setArguments(args);

    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    mUserProfile = UserProfile.newInstance(getContext());
    mMainProducts = args.getStringArray(KEY_MAIN_PRODUCTS_IDS);
    mSecondaryProducts = args.getStringArray(KEY_SECONDARY_PRODUCTS_IDS);
    mFeedUrl = args.getString(KEY_FEED_URL);

    // Without a feed URL mNewsFeedProvider stays null, and onDestroy, setUserVisibleHint and
    // onHeadlineClicked all check for that.
    if (mFeedUrl != null) {
      NewsFeedProviderHolder newsFeedProviderHolder = NewsFeedProviderHolder.getInstance();
      mNewsFeedProvider = newsFeedProviderHolder.getNewsFeedProvider(mFeedUrl);
      mNewsFeedProvider.addListener(this);
      mNewsFeedProvider.update();
    }

    mPosition = args.getInt(KEY_POSITION, -1);

    // Both loaders are built here, before any view exists, and both report to this fragment
    // through onIssuesLoaded.
    mLatestIssuesLoader = new LatestIssuesLoader(getContext(), this, getLoaderManager(), mMainProducts, LATEST_ISSUES_LOADER_ID);
    mLatestIssuesLoader.setListener(this);

    mSecondaryIssuesLoader = new SecondaryIssuesLoader(getContext(), this, getLoaderManager(),
        mSecondaryProducts, SECONDARY_ISSUES_LOADER_ID);
    mSecondaryIssuesLoader.setListener(this);

    // onAttach runs before onCreate, so getActivity() already returns the host here.
    mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The shared provider outlives this fragment, so the listener added in onCreate goes with it.
    if (mNewsFeedProvider != null) {
      mNewsFeedProvider.removeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Both lists are refreshed on every resume, not only on first creation.
    mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
    mLatestIssuesLoader.resume();
    mSecondaryIssuesLoader.resume();
    mLatestIssuesLoader.refresh();
    mSecondaryIssuesLoader.refresh();
  }

  @Override
  public void onPause() {
    super.onPause();

    mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
    mLatestIssuesLoader.pause();
    mSecondaryIssuesLoader.pause();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The check runs on the host activity, not on the context argument; without IssueCallbacks it
    // throws, so mCallbacks is set whenever the fragment is attached.
    Activity activity = getActivity();
    if (!(activity instanceof IssueCallbacks)) {
      throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
    }

    mCallbacks = (IssueCallbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Dropped so the detached fragment holds no reference to the old activity.
    mCallbacks = null;
  }

  @Override
  public int getPosition() {
    return mPosition;
  }

  @Override
  public boolean matches(TabConfiguration tabConfiguration) {
    // Only the presence of main product tags is tested, so any configuration with a non-null
    // mainProductTags matches, whatever its tags are.
    return tabConfiguration.mainProductTags != null;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // If the hint arrives before onCreate has set the provider, the null check skips the update;
    // otherwise the feed updates each time the tab becomes visible.
    if (isVisibleToUser && mNewsFeedProvider != null) {
      mNewsFeedProvider.update();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.m_fragment_latest_issues, container, false);
    ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();

    mMainProductsCardView = rootView.findViewById(R.id.main_issues_card_view);
    mSecondaryProductsCardView = rootView.findViewById(R.id.secondary_issues_card_view);

    // Hidden at once when there are no secondary products; onIssuesLoaded later shows or hides the
    // card again by list size.
    if (mSecondaryProducts == null || mSecondaryProducts.length == 0) {
      mSecondaryProductsCardView.setVisibility(View.GONE);
    }

    // Lollipop and later take background drawables from the colors configuration. Older versions
    // cast both card views to CardView and use solid colors, so the layout must define them as
    // CardView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mMainProductsCardView.setBackground(colorsConfiguration.getMainLatestIssuesBackground());
      mSecondaryProductsCardView.setBackground(colorsConfiguration.getSecondaryLatestIssuesBackground());
    }
    else {
      ((CardView) mMainProductsCardView).setCardBackgroundColor(colorsConfiguration.getMainLatestIssuesSolidBackgroundColor());
      ((CardView) mSecondaryProductsCardView).setCardBackgroundColor(colorsConfiguration.getSecondaryLatestIssuesSolidBackgroundColor());
    }

    TextView secondaryIssuesTitle = (TextView) rootView.findViewById(R.id.secondary_issues_title);
    secondaryIssuesTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_supplements_title));
    secondaryIssuesTitle.setTextColor(colorsConfiguration.getSecondaryLatestIssuesTitleColor());

    TextView newsTitle = (TextView) rootView.findViewById(R.id.news_title);
    newsTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_news_title));
    newsTitle.setTextColor(colorsConfiguration.getLatestIssuesNewsTitleColor());

    mMainIssuesView = (LatestIssuesView) rootView.findViewById(R.id.main_issues_view);
    mMainIssuesView.setGravity(Gravity.CENTER_HORIZONTAL);
    // Null on first creation; after a load, a recreated view gets the kept list at once.
    mMainIssuesView.setIssues(mMainIssues);
    mMainIssuesView.setListener(this);
    mMainIssuesView.setIssuesTitleColor(colorsConfiguration.getMainLatestIssuesIssueTitleColor());

    mSecondaryIssuesView = (LatestIssuesView) rootView.findViewById(R.id.secondary_issues_view);
    mSecondaryIssuesView.setGravity(Gravity.START);
    mSecondaryIssuesView.setIssues(mSecondaryIssues);
    mSecondaryIssuesView.setListener(this);
    mSecondaryIssuesView.setIssuesTitleColor(colorsConfiguration.getSecondaryLatestIssuesIssueTitleColor());

    // With a news feed, the main issues fill the width and the secondary ones keep their height
    // down. Without one, each view is bound to the root view as its top container and chooses its
    // columns by the container's shape too.
    if (mFeedUrl != null) {
      mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH);
      mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.REDUCED_HEIGHT);
    }
    else {
      mMainIssuesView.setTopContainerView(rootView);
      mSecondaryIssuesView.setTopContainerView(rootView);
      mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH_EXTRA_HEIGHT);
      mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.LESS_REDUCED_HEIGHT);
    }

    mNewsCardView = rootView.findViewById(R.id.news_card_view);
    // Starts hidden even if the provider already has data; only a later onNewsFeedUpdated with
    // articles reveals it.
    mNewsCardView.setVisibility(View.GONE);

    mHeadlinesView = (HeadlinesView) rootView.findViewById(R.id.headlines_view);
    mHeadlinesView.setListener(this);

    // On a first start this runs before onResume, which refreshes both loaders once more.
    mLatestIssuesLoader.refresh();
    mSecondaryIssuesLoader.refresh();

    return rootView;
  }

  @Override
  public void onIssuesLoaded(IssuesLoader loader, List<IssueLoadInfo> issues) {
    // The loader is matched by identity, and any loader other than the main one goes to the
    // secondary branch.
    if (loader == mLatestIssuesLoader) {
      mMainIssues = issues;
      mMainIssuesView.setIssues(issues);
    }
    else {
      mSecondaryIssues = issues;
      // An empty secondary list hides its card and a list of one or more shows it, so the card
      // follows each new result.
      if (issues.size() == 0) {
        mSecondaryProductsCardView.setVisibility(View.GONE);
      }
      else {
        mSecondaryProductsCardView.setVisibility(View.VISIBLE);
      }
      mSecondaryIssuesView.setIssues(issues);
    }
  }

  @Override
  public void onNewsFeedUpdated(NewsResponse response) {
    // Before onCreateView mNewsCardView is null, so an update arriving then changes nothing.
    // Without a feed configuration, images are cropped to fill (true).
    if (mNewsCardView != null && responseContainsArticles(response)) {
      boolean cropImagesToFill = response.configuration != null ?
          response.configuration.cropImagesToFill : true;

      mNewsCardView.setVisibility(View.VISIBLE);
      mHeadlinesView.setArticles(response.articles, cropImagesToFill);
    }
  }

  @Override
  public void onIssueClicked(IssueLoadInfo info, View cover) {
    // The remote URI comes from the issue guid. The encrypted flag is true only for a non-null,
    // non-empty encryptionIV, since TextUtils.isEmpty treats null as empty.
    IssueOpenMeta issueOpenMeta = new IssueOpenMeta(
        LibraryContract.RemoteIssues.buildRemoteIssueUri(info.guid),
        !TextUtils.isEmpty(info.encryptionIV),
        info.productTag,
        info.singleProductId,
        info.bundleProductId,
        info.subscriptionProductIds,
        info.purchasesDescription,
        info.productName,
        info.name,
        info.largeCoverImageUrl,
        info.largeCoverImageSize,
        info.description
    );

    // Relies on mCallbacks, which is non-null only between onAttach and onDetach.
    mCallbacks.onIssueSelected(issueOpenMeta, cover);
  }

  @Override
  public IssueViewHolder getIssueViewHolder(Uri uri) {
    // The main view is searched first; the secondary view only if it returns null. The result is
    // null when neither holds the URI.
    IssueViewHolder issueViewHolder = mMainIssuesView.getIssueViewHolder(uri);

    if (issueViewHolder == null) {
      issueViewHolder = mSecondaryIssuesView.getIssueViewHolder(uri);
    }

    return issueViewHolder;
  }

  @Override
  public void onHeadlineClicked(int index) {
    if (mNewsFeedProvider != null) {
      // Opens the provider's last successful update, not what the headlines view shows. The
      // clicked index goes as the "position" extra next to the whole response, and without
      // articles nothing starts.
      NewsResponse response = mNewsFeedProvider.getLastSuccessfulUpdate();

      if (response != null && response.articles != null && response.articles.length != 0) {
        Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
        intent.putExtra("response", response);
        intent.putExtra("position", index);

        startActivity(intent);
      }
    }
  }

  /**
   * True only for a non-null response with a non-null articles array of length one or more; an
   * empty array counts as no articles.
   */
  private boolean responseContainsArticles(NewsResponse response) {
    return response != null && response.articles != null && response.articles.length > 0;
  }

}
