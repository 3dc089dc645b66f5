/*
 * Serves one SpreadFragment per spread to the SpreadPager it registers itself with, adding and
 * removing fragments in one FragmentTransaction per pager update. Nothing is shown until
 * onOrientationChange sets a valid orientation, because the count is 0 while it is INVALID. A page
 * reached through setCurrentPage or a swipe becomes current, which sends the spread's page indexes
 * to the rule engine and a page view to the presentation's analytics listener. The host's calls to
 * onAppear, onStop, viewRemovedFromWindow and onDestroy decide when the primary spread view is
 * told it appeared, and page requests made while detached or empty wait until they can be applied.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages through an issue's spreads, a SpreadFragment each, in the pager it attaches itself to. It
 * tells the current spread when it appears and disappears, and reports each page the user reaches
 * to the host's analytics listener and to the rule engine.
 */
public class PagesPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private final FragmentManager mFragmentManager;
    private final RuleEngine mRuleEngine;
    private final String mIssuePresentationIdentifier;
    private final IssueViewModel mIssue;
    private final SpreadPager mPager;
    private final List<SpreadFragment> mFragments = new ArrayList<>();
    private FragmentTransaction mTransaction;
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private SpreadFragment mPrimaryFragment;
    /**
     * The one spread view currently told it appeared; disappear clears it before another may
     * appear.
     */
    private SpreadView mAppearedSpreadView;
    private PageViewModel mCurrentPage;
    /**
     * Gesture for the next page report, set by setCurrentPage and consumed by pageBecameCurrent.
     */
    private String mTransition;
    private boolean mAppeared;
    private boolean mDetached;
    /**
     * A page requested while detached or while there are no spreads, kept with its gesture and
     * replayed by onAppear or onOrientationChange.
     */
    private PageViewModel mPendingPage;
    private String mPendingGesture;

    public PagesPagerAdapter(FragmentManager fragmentManager, RuleEngine ruleEngine, String issuePresentationIdentifier,
                             IssueViewModel issue, SpreadPager pager) {
        mFragmentManager = fragmentManager;
        mRuleEngine = ruleEngine;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mIssue = issue;
        mPager = pager;
        mPager.setAdapter(this);
        mPager.addOnPageChangeListener(this);
    }

    /**
     * The orientation to show the issue in on this screen, or INVALID when the issue has no
     * layout for it.
     */
    public static Issue.Orientation orientationForIssue(Display display, Configuration config, IssueViewModel issue) {
        boolean landscape;
        // With no orientation in the configuration, the display's shape decides: 1080 by 1920
        // counts as portrait.
        if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            Point size = new Point();
            display.getSize(size);
            landscape = size.x > size.y;
        } else {
            landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        if (landscape) {
            // Landscape is allowed for an issue with a landscape layout, or for a portrait issue
            // with spread layout, whose spreads are then not forced to one page.
            return issue.supportsLandscape() || (issue.supportsPortrait() && issue.usesSpreadLayout())
                    ? Issue.Orientation.LANDSCAPE : Issue.Orientation.INVALID;
        }
        return issue.supportsPortrait() ? Issue.Orientation.PORTRAIT : Issue.Orientation.INVALID;
    }

    private boolean isOnePageMode() {
        // Portrait with spread layout forces each fragment to show one page of its spread.
        return mOrientation == Issue.Orientation.PORTRAIT && mIssue.usesSpreadLayout();
    }

    // Pager adapter

    @Override
    public int getCount() {
        // Zero while the orientation is INVALID, so no spreads are created for a layout the issue
        // lacks.
        return mOrientation.isValid() ? mIssue.spreadCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SpreadFragment fragment = SpreadFragment.newInstance(position, mIssuePresentationIdentifier);
        fragment.setForceOnePageLayout(isOnePageMode());
        fragment.setOrientation(mOrientation);
        fragment.setZoomViewListener(mPager);
        // Added to the shared transaction that finishUpdate commits after the pager's batch of
        // changes.
        transaction().add(container.getId(), fragment);
        mFragments.add(fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SpreadFragment fragment = (SpreadFragment) object;
        // Losing the primary fragment ends its appearance before it is recycled.
        if (fragment == mPrimaryFragment) {
            disappear();
            mPrimaryFragment = null;
        }
        fragment.recycle();
        transaction().remove(fragment);
        mFragments.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            // Allowing state loss lets updates run after the host has saved its state; executing
            // pending transactions at once gives the new fragments their views before
            // updateAppearance looks for them.
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
        updateAppearance();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE once the orientation is INVALID makes notifyDataSetChanged destroy every
        // fragment; otherwise fragments stay and onOrientationChange updates them in place.
        return mOrientation.isValid() ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The old primary's spread view disappears here; the new one appears later, in
        // finishUpdate, once its view exists.
        if (object != mPrimaryFragment) {
            disappear();
            mPrimaryFragment = (SpreadFragment) object;
        }
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }

    // Page changes

    @Override
    public void onPageSelected(int position) {
        // Keeps a page that setCurrentPage chose inside the selected spread; a plain swipe lands
        // on the spread's first page.
        if (mCurrentPage == null || mCurrentPage.getSpread().getIndexInIssue() != position) {
            mCurrentPage = mIssue.getSpread(position).getFirstPage();
        }
        pageBecameCurrent();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setCurrentPage(PageViewModel page, String gesture) {
        // Deferred requests keep only the latest page and gesture.
        if (mDetached || getCount() == 0) {
            mPendingPage = page;
            mPendingGesture = gesture;
            return;
        }
        mCurrentPage = page;
        // A null gesture is reported as "open".
        mTransition = gesture != null ? gesture : "open";
        int position = page.getSpread().getIndexInIssue();
        // A jump reaches pageBecameCurrent through onPageSelected; when the pager is already on
        // that spread no selection event fires, so it is called directly.
        if (mPager.getCurrentItem() != position) {
            mPager.setCurrentItem(position, false);
        } else {
            pageBecameCurrent();
        }
    }

    public PageViewModel getCurrentPage() {
        // Before any page is current, the pending page or the issue's first page is returned; an
        // issue with no pages gives null.
        if (mCurrentPage == null && mIssue.pageCount() > 0) {
            return mPendingPage != null ? mPendingPage : mIssue.getPage(0);
        }
        return mCurrentPage;
    }

    private void pageBecameCurrent() {
        // A page reached without setCurrentPage is reported as a swipe, and clearing the gesture
        // keeps it from labelling later swipes.
        String transition = mTransition != null ? mTransition : "swipe";
        mTransition = null;

        SpreadViewModel spread = mCurrentPage.getSpread();
        List<PageViewModel> pages = spread.getPages();
        int[] pageIndexes = new int[pages.size()];
        for (int i = 0; i < pageIndexes.length; i++) {
            pageIndexes[i] = pages.get(i).getIndexInIssue();
        }
        // The rule engine gets every page of the spread, for example indexes 4 and 5 for a
        // two-page spread.
        mRuleEngine.setVisiblePages(pageIndexes);

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo != null) {
            AnalyticsListener analyticsListener = presentationInfo.getAnalyticsListener();
            // Page numbers are reported 1-based, so index 0 is page 1, and the orientation name is
            // lowercased with the US locale.
            analyticsListener.onNavigatedToPage(null, mCurrentPage.getIndexInIssue() + 1, mCurrentPage.getTitle(),
                    mCurrentPage.getKicker(), mCurrentPage.isAdPage() ? "ad" : "editorial", transition,
                    mOrientation.toString().toLowerCase(Locale.US));
        }
    }

    // Appearance

    private void updateAppearance() {
        // Appearance waits until the host is visible, the pager is attached and a primary fragment
        // has been chosen.
        if (!mAppeared || mDetached || mPrimaryFragment == null) {
            return;
        }
        SpreadView spreadView = (SpreadView) mPrimaryFragment.getView();
        // A view whose spread is not set yet is skipped and retried on the next update; the same
        // view is not told twice.
        if (spreadView != null && spreadView != mAppearedSpreadView && spreadView.getSpread() != null) {
            disappear();
            mAppearedSpreadView = spreadView;
            spreadView.didAppear();
        }
    }

    private void disappear() {
        if (mAppearedSpreadView != null) {
            mAppearedSpreadView.didDisappear();
            mAppearedSpreadView = null;
        }
    }

    public void onAppear() {
        mAppeared = true;
        mDetached = false;
        if (mPendingPage != null && getCount() > 0) {
            PageViewModel page = mPendingPage;
            mPendingPage = null;
            // Replays the page requested while detached, now that the pager is back and has
            // spreads.
            setCurrentPage(page, mPendingGesture);
        }
        updateAppearance();
    }

    public void onStop() {
        mAppeared = false;
        disappear();
    }

    /**
     * The pager has left the window; until it appears again, a new current page waits.
     */
    public void viewRemovedFromWindow() {
        mDetached = true;
        disappear();
    }

    public void onDestroy() {
        disappear();
        mPrimaryFragment = null;
        if (!mFragments.isEmpty()) {
            FragmentTransaction transaction = transaction();
            for (SpreadFragment fragment : mFragments) {
                fragment.recycle();
                transaction.remove(fragment);
            }
            mFragments.clear();
            // Nulled before committing, so a later transaction() starts a new transaction rather
            // than reusing this committed one.
            mTransaction = null;
            transaction.commitAllowingStateLoss();
        }
    }

    public void onOrientationChange(Issue.Orientation orientation) {
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        disappear();
        for (SpreadFragment fragment : mFragments) {
            fragment.setForceOnePageLayout(isOnePageMode());
            fragment.setOrientation(orientation);
        }
        // Makes the pager call getItemPosition, which keeps or drops fragments by the new
        // orientation.
        notifyDataSetChanged();
        // A page that waited because there were no spreads is applied once the new orientation
        // provides them.
        if (mPendingPage != null && !mDetached && getCount() > 0) {
            PageViewModel page = mPendingPage;
            mPendingPage = null;
            setCurrentPage(page, mPendingGesture);
        }
        updateAppearance();
    }
}
