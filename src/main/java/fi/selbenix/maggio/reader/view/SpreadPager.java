/*
 * A ViewPager that stops swiping between spreads while a ZoomView reports, through its zoom
 * callbacks, that a zoom is in progress.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pages between spreads; it leaves gestures to the spread while that is zoomed or pinched.
 */
public class SpreadPager extends ViewPager implements ZoomView.ZoomViewListener {

    private boolean mZoomed;

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onZoomBegan(ZoomView zoomView) {
        mZoomed = true;
    }

    @Override
    public void onZoomEnded(ZoomView zoomView) {
        mZoomed = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the event to the spread: while it is zoomed, or whenever more
        // than one finger is down, so a pinch reaches the spread even before it reports a zoom.
        if (mZoomed || ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
