/*
 * Hosts the reading of one issue: it resolves the issue, rule engine and analytics listener from
 * the Maggio presentation info named by an intent extra, locks the screen orientation to what the
 * issue supports, and shows a pages fragment in the main layout. The thumbnail grid replaces that
 * fragment on the back stack and, on a tap, moves the pages fragment to the chosen page and pops
 * itself. Image caches are cleared on pause, memory trimming, configuration change and destroy;
 * destroy also deletes the presentation info and clears the rule engine's current issue.
 * Orientation is tracked so analytics hear about rotations after the first one is set.
 */
package fi.selbenix.maggio.reader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.Log;

public class IssueReadingActivity extends FragmentActivity {

    public static boolean DEBUG_COLOR_VIEWS = false;

    /**
     * Intent extra holding a message to toast when the issue cannot be opened; without it the
     * activity finishes with no message.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Tag used to find an existing pages fragment so it is added to the layout at most once.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    private AnalyticsListener mAnalyticsListener;
    /**
     * Key into Maggio's presentation info store; onDestroy deletes the entry under this key.
     */
    private String mIssuePresentationIdentifier;
    /**
     * Last known orientation; null until updateOrientation first runs, which keeps the initial
     * value out of rotation analytics.
     */
    private Issue.Orientation mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity as finishing; super.onCreate must still run, and the
        // isFinishing check below skips all setup.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
            if (mIssuePresentationIdentifier == null) {
                Log.error("Presentation info identifier is null.");
                displayCustomErrorToastAndFinish();
            } else {
                Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
                if (presentationInfo == null) {
                    Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
                    displayCustomErrorToastAndFinish();
                } else {
                    mIssue = presentationInfo.getIssue();
                    mRuleEngine = Maggio.getInstance().getRuleEngine();
                    mAnalyticsListener = presentationInfo.getAnalyticsListener();
                    String productTag = getIntent().getStringExtra("ProductTag");
                    // The optional product tag from the intent is stored on the shared
                    // presentation info and may be null.
                    presentationInfo.setProductTag(productTag);
                    if (mIssue == null) {
                        Log.error("Issue is null");
                        displayCustomErrorToastAndFinish();
                    } else {
                        int orientation;
                        // Both orientations, or portrait with a spread layout, leave rotation
                        // free; a single supported orientation pins the sensor to that axis, and
                        // none at all is an error.
                        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) ||
                                (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        } else if (mIssue.supportsPortrait()) {
                            // Make reverse landscape explicitly illegal for portrait
                            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        } else if (mIssue.supportsLandscape()) {
                            // Make portrait explicitly illegal for landscape
                            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        } else {
                            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
                            displayCustomErrorToastAndFinish();
                            // Returns before setContentView so no layout or fragment is created
                            // for an unusable issue.
                            return;
                        }

                        setRequestedOrientation(orientation);
                        // The layout must exist before the fragment is added into its container;
                        // updateOrientation then records the first orientation without reporting a
                        // rotation.
                        setContentView(R.layout.activity_issue_reading);
                        checkForCreatingFragment();
                        updateOrientation();
                    }
                }
            }
        }
    }

    /**
     * With no message in the intent the user gets no explanation before the activity closes.
     */
    private void displayCustomErrorToastAndFinish() {
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fields stay null when onCreate ended early, so the rule engine is only told about a
        // successfully loaded issue; onDestroy clears it.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }
        // Retried here because creation is skipped while the display is in an orientation the
        // issue cannot show.
        checkForCreatingFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoded images are dropped whenever the reader leaves the foreground.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        if (mIssue != null) {
            // Ad slot flights of this issue are invalidated when the reading session ends.
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(null);
        }

        // Guarded since onCreate can finish the activity because Maggio is not configured; the
        // identifier may also be null if the intent lacked it.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Null tells the rule engine that no issue is being read any more.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // A rotation into a supported orientation may be the first chance to add the pages
        // fragment.
        checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        // Reports the rotation to analytics only if the derived orientation actually changed.
        updateOrientation();
    }

    private void checkForCreatingFragment() {
        // While orientationForIssue returns INVALID nothing is added; onStart and
        // onConfigurationChanged call this again later.
        if (!isInSupportedOrientation()) {
            return;
        }

        // Lookup by tag keeps repeated calls from onCreate and onStart from adding a second pages
        // fragment.
        PagesFragment fragment = (PagesFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (fragment == null) {
            fragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));

            getSupportFragmentManager().beginTransaction().add(R.id.maggioReaderIssueReadingActivityLayout, fragment, TAG_PAGES_FRAGMENT).commit();
            mPagesFragment = fragment;
        }
    }

    public void onShowGridTOC(@SuppressWarnings("UnusedParameters") View view) {
        Log.info("Tapped '" + view + "'.");

        FragmentManager fm = getSupportFragmentManager();
        // The grid already occupying the container is treated as a programming error rather than
        // ignored.
        if (fm.findFragmentById(R.id.maggioReaderIssueReadingActivityLayout) instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        // One grid fragment instance is reused across openings; its arguments and listener are set
        // again each time.
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // Go to current page.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Falls back to the first page of the issue; if the issue is also null, no page index
        // argument is passed.
        if ((currentPage == null) && (mIssue != null)) {
            currentPage = mIssue.getPage(0);
        }

        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (currentPage != null) {
            args.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(args);

        mThumbnailGridFragment.setListener(new ThumbnailGridFragment.Listener() {
            @Override
            public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page) {
                // Jumps the pages fragment to the tapped page, then popBackStackImmediate removes
                // the grid and restores the pages fragment at once.
                mPagesFragment.setCurrentPage(page, "tap");
                getSupportFragmentManager().popBackStackImmediate();
            }

        });

        // replace with addToBackStack lets the Back key or the pop in the listener bring the pages
        // fragment back.
        fm.beginTransaction()
                .replace(R.id.maggioReaderIssueReadingActivityLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();

        getAnalyticsListener().onNavigatedToThumbnailGrid(null, "tap", getAnalyticsOrientation());
    }

    /**
     * Maps the tracked orientation to an analytics label; INVALID or null become unknown.
     */
    private String getAnalyticsOrientation() {
        return mOrientation == Issue.Orientation.PORTRAIT
                ? "portrait"
                : mOrientation == Issue.Orientation.LANDSCAPE ? "landscape" : "unknown";
    }

    /**
     * Looked up from Maggio on each call rather than read from mAnalyticsListener; presentation
     * info for the intent's identifier has to still exist.
     */
    private AnalyticsListener getAnalyticsListener() {
        return Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier")).getAnalyticsListener();
    }

    private void updateOrientation() {
        Issue.Orientation orientation = orientationForIssue();
        if (mOrientation != orientation) {
            // Only changes after the first assignment count as rotations, e.g. null to PORTRAIT is
            // silent, while PORTRAIT to LANDSCAPE sends onRotated with "landscape".
            boolean wasOrientationUnset = (mOrientation == null);
            mOrientation = orientation;
            if (!wasOrientationUnset) {
                getAnalyticsListener().onRotated(null, getAnalyticsOrientation());
            }
        }
    }

    /**
     * Derived by PagesPagerAdapter from the display, the current configuration and the issue; null
     * before an issue is loaded.
     */
    private Issue.Orientation orientationForIssue() {
        return (mIssue != null)
                ? PagesPagerAdapter.orientationForIssue(getWindowManager().getDefaultDisplay(), getResources().getConfiguration(), mIssue)
                : null;
    }

    private boolean isInSupportedOrientation() {
        // Only INVALID is rejected, so a null result when no issue is loaded counts as supported.
        return orientationForIssue() != Issue.Orientation.INVALID;
    }
}
