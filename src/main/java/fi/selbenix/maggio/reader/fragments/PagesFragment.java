/*
 * Shows an issue's pages in a swipeable spread pager and remembers the last page read for each
 * issue in the default shared preferences. onCreate resolves the issue from the presentation
 * identifier argument and turns the stored page index into a pending page. onCreateView inflates
 * the layout once, builds the adapter and hands it that pending page. Until the adapter exists,
 * setCurrentPage and getCurrentPage work on the pending page instead. onDestroyView copies the
 * adapter's current page back into it, so a rebuilt view resumes there. Lifecycle and orientation
 * changes are forwarded to the adapter, and onPause saves the current page index.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.richiekit.Log;

public class PagesFragment extends Fragment
{
    public static final int NAVIGATION_BAR_THICKNESS = 60;

    /**
     * Prefix of the preference key; the issue GUID is appended, so each issue keeps its own last
     * page index.
     */
    private static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";

    private SpreadPager mSpreadPager;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private SharedPreferences mPrefs;
    private PagesPagerAdapter mPagesPagerAdapter;
    /**
     * Page to show once the adapter exists; it is set to null as soon as the adapter takes it.
     */
    private PageViewModel mPendingCurrentPage;
    /**
     * Kept across view destruction so the same view tree is returned again; onDestroyView detaches
     * it from its old parent to allow that.
     */
    private View mRootView;

    public static PagesFragment newInstance(String issuePresentationIdentifierKey)
    {
        PagesFragment pagesFragment = new PagesFragment();

        Bundle args = new Bundle();
        // onCreate and onCreateView read the identifier back under this same key.
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifierKey);
        pagesFragment.setArguments(args);

        return pagesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing, every field stays null; later methods check the
        // adapter for null before using it.
        if (!getActivity().isFinishing()) {
            String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

            mIssue = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier).getIssue();
            mRuleEngine = Maggio.getInstance().getRuleEngine();

            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            //restore last page
            int lastPageIndexInIssue = Math.min(mIssue.pageCount() - 1, mPrefs.getInt(KEY_LAST_PAGE_INDEX + mIssue.getGuid(), 0));

            // The stored index defaults to 0 and is capped at the last page: a stored 40 in a
            // 30-page issue gives page 29.
            mPendingCurrentPage = mIssue.getPage(lastPageIndexInIssue);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);

        // Orientation is pushed to the adapter before the layout refresh.
        updateOrientation();
        updateLayout();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No view is created for an activity that is going away.
        if (getActivity().isFinishing())
            return null;

        // The layout is inflated only on the first call; later calls reuse the retained view and
        // only refresh orientation and layout.
        if (mRootView == null) {
            // Inflated without a parent, which is why the InflateParams lint warning is
            // suppressed; the container attaches the returned view.
            mRootView = inflater.inflate(R.layout.fragment_pages, null);

            if (mSpreadPager == null) {
                mSpreadPager = (SpreadPager) mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                mSpreadPager.setOffscreenPageLimit(1);
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS)
                mSpreadPager.setBackgroundColor(0xff0000ff);

            if (mPagesPagerAdapter == null)
                mPagesPagerAdapter = new PagesPagerAdapter(getActivity().getFragmentManager(), mRuleEngine, getArguments().getString("MaggioReaderIssuePresentationIdentifier"), mIssue, mSpreadPager);

            // The adapter gets the current orientation before it is asked to show the pending
            // page.
            updateOrientation();

            // The pending page is applied once and then cleared.
            if (mPendingCurrentPage != null) {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }
        }
        else {
            updateOrientation();
            updateLayout();
        }

        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        if (mPagesPagerAdapter != null) {
            // The page being viewed is saved before the adapter leaves the window, so the next
            // onCreateView can restore it.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
            mPagesPagerAdapter.viewRemovedFromWindow();
        }

        // A view that still has a parent cannot be added to another one, so the retained root is
        // removed here so it can be reused.
        if (mRootView != null)
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);

        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        updateOrientation();
        updateLayout();
        super.onStart();

        if (mPagesPagerAdapter != null)
            mPagesPagerAdapter.onAppear();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onStop();

            // When the activity is finishing, the adapter is torn down already at stop.
            if (getActivity().isFinishing())
                mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mPagesPagerAdapter != null)
            mPagesPagerAdapter.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The adapter is null if the view was never created, as when the activity was already
        // finishing; there is no page to save then.
        if (mPagesPagerAdapter == null) {
            return;
        }
        // With an adapter present, its current page is expected to be non-null.
        int currentIndexInIssue = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();

        // apply() writes the preference asynchronously without blocking the pause.
        mPrefs.edit().putInt(KEY_LAST_PAGE_INDEX + mIssue.getGuid(), currentIndexInIssue).apply();
    }

    public PageViewModel getCurrentPage()
    {
        // Before the view exists this returns the pending page, which may be null.
        return mPagesPagerAdapter != null ? mPagesPagerAdapter.getCurrentPage() : mPendingCurrentPage;
    }

    private void updateLayout()
    {
    }

    private Issue.Orientation orientationForIssue()
    {
        // The issue is null when onCreate ran while the activity was finishing.
        if (mIssue == null)
            throw new IllegalStateException("Must have issue");

        return PagesPagerAdapter.orientationForIssue(getActivity().getWindowManager().getDefaultDisplay(), getActivity().getResources().getConfiguration(), mIssue);
    }

    private void updateOrientation()
    {
        // Does nothing until the adapter has been created.
        if (mPagesPagerAdapter != null)
            mPagesPagerAdapter.onOrientationChange(orientationForIssue());
    }

    public void setCurrentPage(PageViewModel page, String gesture)
    {
        // Before the view exists, the page is kept and applied in onCreateView; the gesture is
        // dropped in that case.
        if (mPagesPagerAdapter != null)
            mPagesPagerAdapter.setCurrentPage(page, gesture);
        else
            mPendingCurrentPage = page;
    }
}
