/*
 * Shows an issue's spreads as a grid of thumbnails, leaves out slot ad spreads, and reports a tap
 * on a page to a Listener. onCreate resolves the issue, filters the spreads and picks the spread
 * to scroll to by walking back from the page index argument. onCreateView builds the GridView with
 * an adapter that makes a non-interactive SpreadView for each cell. Once after the first layout,
 * and whenever scrolling stops, the page indexes of the visible spreads go to the rule engine. The
 * first visible spread's first page index is then written back into the arguments for the next
 * creation. Orientation and cell size are recomputed on configuration changes.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment
{
    /**
     * Argument key for the starting page index; onCreate reads it and visibleSpreadsChanged
     * overwrites it.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    public interface Listener
    {
        /**
         * Receives the page model of the tapped page view.
         */
        public void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page);
    }

    private Listener mListener;

    /**
     * Grid positions index into this filtered list, not into the issue's full list of spreads.
     */
    private List<SpreadViewModel> mViewableSpreads;
    private GridView mGridView;
    private Issue.Orientation mOrientation;
    private SpreadViewModel mCurrentSpread;
    /**
     * Pixel size of each grid cell; set by updateOrientation.
     */
    private Size mItemSize;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isActivityFinishing()) {
            String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

            mIssue = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier).getIssue();

            mViewableSpreads = new ArrayList<SpreadViewModel>();
            for (SpreadViewModel spread : mIssue.getSpreads()) {
                // Slot ad spreads are not shown in the grid
                if (!spread.isSlotAdSpread())
                    mViewableSpreads.add(spread);
            }

            // Walks back from the argument page to the nearest page whose spread has no ad ID on
            // its first or last page. For example, if page 5's spread has an ad and page 4's does
            // not, page 4's spread is chosen. If none qualifies, page 0's spread is kept. A
            // negative index skips the loop and leaves the spread null.
            for (int i = getArguments().getInt(KEY_PAGE_INDEX); i >= 0; --i) {
                mCurrentSpread = mIssue.getPage(i).getSpread();
                if (mCurrentSpread.getFirstPage().getAdID() == null &&
                        mCurrentSpread.getLastPage().getAdID() == null)
                    break;
            }

            mRuleEngine = Maggio.getInstance().getRuleEngine();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (isActivityFinishing()) {
            return null;
        }

        // Must run first, because the adapter sizes each cell from mItemSize.
        updateOrientation();

        mGridView = new GridView(getActivity());
        mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGridView.setNumColumns(mIssue.getGridPortraitColumns());
        // Columns stretch to fill the grid width; rows are separated by the issue's cell spacing.
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(mIssue.getGridCellSpacing());

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS)
            mGridView.setBackgroundColor(0x88ff0088);
        else
            mGridView.setBackgroundColor(0xff000000);

        mGridView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount()
            {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(int position)
            {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // convertView is not reused: each call builds a new SpreadView with the current
                // cell size.
                SpreadViewModel spread = mViewableSpreads.get(position);

                SpreadView spreadView = new SpreadView(getActivity(), 1);
                spreadView.setLayoutParams(new AbsListView.LayoutParams((int) mItemSize.width, (int) mItemSize.height));

                Issue.Orientation orientation = getOrientation();

                // Spreads flagged for landscape thumbnails override the device orientation.
                if (spread.getShouldUseLandscapeLayoutForThumbnails())
                    orientation = Issue.Orientation.LANDSCAPE;

                spreadView.setForceOnePageLayout(false);
                // The view is non-interactive; taps are instead caught by a click listener on each
                // page view below.
                spreadView.set(spread, orientation, false);

                for (PageView pageView : spreadView.getPageViews()) {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Log.info("Tapped on pageView " + v);

                            if (v instanceof PageView) {
                                PageView pageView = (PageView) v;
                                // The listener must be set before the first tap, since it is
                                // called without a null check.
                                mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pageView.getPage());
                            }
                        }
                    });
                }
                return spreadView;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state)
            {
                // Only react when scrolling has ended.
                if (state == SCROLL_STATE_IDLE)
                    visibleSpreadsChanged();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        // One-shot listener: the first layout reports the initially visible spreads, then it
        // removes itself so later layouts rely on scroll events.
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                visibleSpreadsChanged();

                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        if (mCurrentSpread != null) {
            // indexOf returns -1 when the spread is not in the filtered list, which equals
            // GridView.INVALID_POSITION.
            int position = mViewableSpreads.indexOf(mCurrentSpread);

            if (position != GridView.INVALID_POSITION) {
                // In touch mode the grid jumps straight to the spread; otherwise it scrolls
                // smoothly, leaving the cell spacing above it.
                if (mGridView.isInTouchMode())
                    mGridView.setSelection(position);
                else
                    mGridView.smoothScrollToPositionFromTop(position, mIssue.getGridCellSpacing(), 0);
            }
        }

        return mGridView;
    }

    private boolean isActivityFinishing()
    {
        // False when the fragment is not attached to an activity.
        return getActivity() != null && getActivity().isFinishing();
    }

    private void visibleSpreadsChanged()
    {
        int firstVisibleSpreadIndex = mGridView.getFirstVisiblePosition();
        int lastVisibleSpreadIndex = mGridView.getLastVisiblePosition();
        int lengthOfVisibleSpreads = lastVisibleSpreadIndex - firstVisibleSpreadIndex;

        // The positions are INVALID_POSITION (-1) when nothing is laid out, and could fall outside
        // the list; in those cases nothing is reported.
        if (firstVisibleSpreadIndex < 0 || firstVisibleSpreadIndex >= mViewableSpreads.size() ||
                lastVisibleSpreadIndex >= mViewableSpreads.size() ||
                lastVisibleSpreadIndex < 0 ||
                lengthOfVisibleSpreads < 0)
            return;

        ArrayList<Integer> visiblePages = new ArrayList<Integer>();
        // Both bounds are inclusive: with positions 2..5 visible, spreads 2 to 5 are reported.
        for (int index = firstVisibleSpreadIndex; index <= lastVisibleSpreadIndex; ++index) {
            for (PageViewModel page : mViewableSpreads.get(index).getPages())
                visiblePages.add(page.getIndexInIssue());
        }

        // The boxed list is copied into the int array the rule engine takes.
        int[] pages = new int[visiblePages.size()];
        for (int i = 0; i < pages.length; ++i)
            pages[i] = visiblePages.get(i);

        mRuleEngine.setVisiblePages(pages);

        // The first visible spread becomes current, and its first page index is saved in the
        // arguments so that the next onCreate starts from it.
        mCurrentSpread = mViewableSpreads.get(firstVisibleSpreadIndex);
        getArguments().putInt(KEY_PAGE_INDEX, mCurrentSpread.getFirstPage().getIndexInIssue());
    }

    public void updateOrientation()
    {
        // Uses the same orientation rule as the page pager, then looks up the thumbnail size for
        // that orientation.
        mOrientation = PagesPagerAdapter.orientationForIssue(getActivity().getWindowManager().getDefaultDisplay(), getActivity().getResources().getConfiguration(), mIssue);
        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    private Issue.Orientation getOrientation()
    {
        return mOrientation;
    }
}
