/*
 * Backs one page of the spread pager: the spread index and the issue identifier come from the
 * arguments, onAttach looks up the spread model, and onCreateView wraps it in a SpreadView. The
 * orientation is pushed in from outside through setOrientation and starts out INVALID. The view
 * shows the spread only once a valid orientation is known, either when the view is created or at a
 * later setOrientation. The one-page flag is also written into the arguments, so onAttach of a
 * recreated fragment reads the same value.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

/**
* This class represents one page layout in one orientation.
* It presents a SpreadViewModel using a view.SpreadView.
*/
public class SpreadFragment extends Fragment
{
    private static final String ARG_SPREAD_INDEX = "spread_index";
    private static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";

    private IssueViewModel mIssue;
    private SpreadViewModel mSpread;
    private boolean mInOnePagePortraitMode;
    /**
     * INVALID means the owner has not set an orientation yet.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private SpreadView mSpreadView;
    private ZoomView.ZoomViewListener mZoomViewListener;

    public static SpreadFragment newInstance(int spreadIndex, String issuePresentationIdentifier)
    {
        SpreadFragment spreadFragment = new SpreadFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        // The one-page layout flag starts out false and is changed with setForceOnePageLayout.
        args.putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, false);
        spreadFragment.setArguments(args);

        return spreadFragment;
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener zoomViewListener)
    {
        mZoomViewListener = zoomViewListener;
    }

    public SpreadViewModel getSpread()
    {
        return mSpread;
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout)
    {
        // Written into the argument bundle as well as the field, so a fragment restored from its
        // arguments gets the flag back in onAttach.
        getArguments().putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, forceOnePageLayout);
        mInOnePagePortraitMode = forceOnePageLayout;

        if (mSpreadView != null)
            mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);
    }

    public void recycle()
    {
        // Releases the view's resources and drops the model references; onAttach fills in the
        // models again.
        if (mSpreadView != null) {
            mSpreadView.recycle();
            mSpreadView = null;
        }

        mIssue = null;
        mSpread = null;
    }

    private Issue.Orientation getOrientation(){
        // Guards callers that need a real orientation; it throws if none has been set yet.
        if (mOrientation == Issue.Orientation.INVALID) {
            throw new IllegalStateException("Orientation must be valid");
        }
        return mOrientation;
    }

    public void setOrientation(Issue.Orientation orientation){
        mOrientation=orientation;
        // Re-renders an existing view with the new orientation and keeps its current interactive
        // setting.
        if(null!=mSpreadView)
            mSpreadView.set(mSpread, mOrientation, mSpreadView.isInteractive());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // When the activity is finishing, the models stay null and onCreateView returns an empty
        // SpreadView.
        if (!activity.isFinishing()) {
            int spreadIndex = getArguments().getInt(ARG_SPREAD_INDEX);
            String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

            mInOnePagePortraitMode = getArguments().getBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE);
            mIssue = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier).getIssue();
            mSpread = mIssue.getSpread(spreadIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mSpreadView = new SpreadView(getActivity(), 2);
        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);

        // Without a loaded spread or a valid orientation, the view stays empty until
        // setOrientation fills it.
        if (null != mSpread && mOrientation!=null && mOrientation != Issue.Orientation.INVALID){
            // Pager pages are interactive, unlike the grid thumbnails.
            mSpreadView.set(mSpread, getOrientation(), true);
        }

        // Only a listener set before this point reaches the view; setZoomViewListener does not
        // update an existing view.
        mSpreadView.setZoomViewListener(mZoomViewListener);

        return mSpreadView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
