/*
 * A tab strip for a ViewPager. setViewPager builds one TextView per adapter page inside a TabStrip
 * and registers an internal listener on the pager. As the pager scrolls, that listener slides the
 * indicator between tabs, scrolls the strip to follow, recolours the titles on selection and
 * forwards every event to an optional outside listener. Titles come from the TabTitleProvider when
 * one is set, otherwise from the adapter, so the provider must be set before setViewPager to take
 * effect.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip above the library's pager: a title for each page, the selected one marked by an
 * indicator line that follows the pager's scrolling. A tap on a title selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabTitleProvider {
        CharSequence getTabTitle(int position);
    }

    private static final int TAB_PADDING_DP = 16;

    /**
     * The scroll view's only child; it holds the tabs and draws the indicator.
     */
    private final TabStrip mTabStrip;
    private TabTitleProvider mTabTitleProvider;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mSelectedTitleColor;
    private int mUnselectedTitleColor;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip when the tabs are narrower than the view, so their
        // weights share the extra width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
        mTabTitleProvider = tabTitleProvider;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setColors(int selectedTitleColor, int unselectedTitleColor, int indicatorColor) {
        mSelectedTitleColor = selectedTitleColor;
        mUnselectedTitleColor = unselectedTitleColor;
        mTabStrip.mIndicatorPaint.setColor(indicatorColor);
        updateTitleColors();
    }

    public void setSelectedIndicatorThickness(int px) {
        mTabStrip.mIndicatorThickness = px;
        // Only the strip draws the indicator, so only the strip needs to redraw.
        mTabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's pages.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed first, so passing null or an adapterless pager leaves an empty
        // strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // Removing before adding keeps a repeated call with the same pager from registering the
        // listener twice.
        viewPager.removeOnPageChangeListener(mPageListener);
        viewPager.addOnPageChangeListener(mPageListener);
        // Converts 16dp to pixels; at a density of 2.0 that is 32px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DP, getResources().getDisplayMetrics());
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setAllCaps(true);
            tab.setText(mTabTitleProvider != null ? mTabTitleProvider.getTabTitle(i) : viewPager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads mViewPager when clicked, so the pager set at that time is the one
                    // changed.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Wrap-content width with weight 1 sizes each tab to its title and shares any leftover
            // width equally.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // Places the indicator under the current page before any scroll event arrives.
        mTabStrip.onScrolled(viewPager.getCurrentItem(), 0);
        updateTitleColors();
    }

    private void updateTitleColors() {
        // With no pager, tab 0 is treated as selected.
        int selected = mViewPager != null ? mViewPager.getCurrentItem() : 0;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextColor(i == selected ? mSelectedTitleColor : mUnselectedTitleColor);
        }
    }

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls the strip part of the way across the current tab. A tab at 200px that is
                // 120px wide, with offset 0.5, gives scrollX 260.
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTitleColors();
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * Holds the tab titles and draws the indicator line along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {
        final Paint mIndicatorPaint = new Paint();
        int mIndicatorThickness;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this line the indicator would never
            // be drawn.
            setWillNotDraw(false);
        }

        void onScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // An offset of 0 means the pager has settled on mPosition, and the last tab has no
            // next tab, so the line stays under the current tab in both cases.
            if (next != null && mOffset > 0) {
                // Slides both edges toward the next tab in proportion to the offset. With a tab
                // spanning 0 to 100, the next one spanning 100 to 250 and offset 0.4, the line
                // runs from 40 to 160.
                left += mOffset * (next.getLeft() - left);
                right += mOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
