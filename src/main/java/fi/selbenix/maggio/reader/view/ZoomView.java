/*
 * Handles pinch, drag and double tap on one zoomed child and on any auxiliary views that follow
 * it. Touch events reach a ScaleGestureDetector and a GestureDetector from dispatchTouchEvent. A
 * pinch rescales about its focus through zoomTo, a drag moves the translation, and a double tap
 * zooms in or resets. Every change ends in updateContentTransform, which clamps the translation to
 * the content rectangle and applies the same scale and translation to the zoomed view and to each
 * auxiliary view. The mZooming flag makes sure the begin and end hooks and the listener run once
 * per zoom session: beginZooming opens a session and resetZoom closes it.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Zooms and pans one child, the zoomed view, by pinching, double tapping and dragging, between the
 * minimum and maximum zoom and within its content rectangle. Auxiliary views follow the zoomed
 * view. Subclasses hear when zooming begins (the view leaves zoom 1) and ends (it returns to it).
 */
public abstract class ZoomView extends ViewGroup {

    /**
     * onZoomBegan comes from beginZooming. onZoomEnded comes from resetZoom, and only when a
     * session was open.
     */
    public interface ZoomViewListener {
        void onZoomBegan(ZoomView zoomView);

        void onZoomEnded(ZoomView zoomView);
    }

    /**
     * The scale a double tap asks for; zoomTo clamps it to the min and max, so with a max zoom of
     * 2 the view ends at 2.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Each entry is also a child view, and each gets the same scale and translation on every
     * update.
     */
    private final List<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();
    private View mZoomedView;
    private ZoomViewListener mZoomViewListener;
    /**
     * When null, the view's own bounds (0, 0, width, height) are used.
     */
    private Rect mContentRect;
    /**
     * Min and max both start at 1, so canBeZoomed is false until a larger max zoom is set.
     */
    private float mMinZoom = 1;
    private float mMaxZoom = 1;
    private float mScale = 1;
    /**
     * The on-screen position of the zoomed view's top-left corner, because the pivot is set to 0.
     * It is kept within the clamp after every update.
     */
    private float mTranslateX;
    private float mTranslateY;
    /**
     * True from beginZooming until resetZoom, so repeated begins or resets fire no duplicate
     * callbacks.
     */
    private boolean mZooming;

    public ZoomView(Context context) {
        super(context);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // While this returns false, onScale is not called for the pinch.
                if (!canBeZoomed()) {
                    return false;
                }
                beginZooming();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so it multiplies the current
                // scale: 1.5 × 1.1 gives 1.65, which is then clamped.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // A pinch that ends at or near 1 (1.001 or below) snaps to exactly 1 with zero
                // translation and closes the session.
                if (!isZoomed()) {
                    resetZoom();
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a pinch, so a finger's movement isn't applied both as a
                // pan and as a focus shift.
                if (!isZoomed() || mScaleGestureDetector.isInProgress()) {
                    return false;
                }
                // distanceX is the previous position minus the current one. A finger moving 10 px
                // right gives −10, so the translation grows by 10 and the content follows the
                // finger.
                mTranslateX -= distanceX;
                mTranslateY -= distanceY;
                updateContentTransform();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return ZoomView.this.onDoubleTap(e);
            }
        });
    }

    /**
     * Until this is set, updateContentTransform moves only the auxiliary views.
     */
    protected void setZoomedView(View zoomedView) {
        mZoomedView = zoomedView;
    }

    public void setZoomViewListener(ZoomViewListener zoomViewListener) {
        mZoomViewListener = zoomViewListener;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * The part of the zoomed view, in its own coordinates, that holds content; null for all of it.
     */
    protected void setContentRect(Rect contentRect) {
        mContentRect = contentRect;
        // Reapplied at once, so the clamp uses the new rectangle.
        updateContentTransform();
    }

    // Auxiliary views

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        // Added as a child so that it is drawn and receives touches.
        addView(auxiliaryView.getView());
    }

    public void removeAuxiliaryView(View view) {
        // Found by the identity of the underlying view; a view that was never added is ignored.
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.getView());
        }
        mAuxiliaryViews.clear();
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    /**
     * An event in an auxiliary view's coordinates, in this view's coordinates.
     */
    protected MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View view, MotionEvent event) {
        // The event is copied so the caller's event stays unchanged. The view's matrix (its scale
        // and translation) is applied first, then the offset by its position in this parent.
        MotionEvent converted = MotionEvent.obtain(event);
        converted.transform(view.getMatrix());
        converted.offsetLocation(view.getLeft(), view.getTop());
        return converted;
    }

    // Zoom state

    public boolean isZoomed() {
        // The tolerance keeps float rounding left over after pinching back to 1 from counting as
        // zoomed.
        return mScale > 1.001f;
    }

    public float getCurrentScale() {
        return mScale;
    }

    public float getCurrentTranslateX() {
        return mTranslateX;
    }

    public boolean canBeZoomed() {
        // With min and max equal, for example both 1, zooming is off.
        return mMaxZoom > mMinZoom;
    }

    /**
     * Zooms in at the tap, or back out when zoomed.
     */
    protected boolean onDoubleTap(MotionEvent event) {
        if (isZoomed()) {
            resetZoom();
        } else if (canBeZoomed()) {
            beginZooming();
            // From scale 1, the tapped point stays put: translateX becomes x − (x − translateX) ×
            // 2.5.
            zoomTo(DOUBLE_TAP_ZOOM, event.getX(), event.getY());
        }
        return true;
    }

    public void resetZoom() {
        // State is reset and applied before the end callbacks, so they see the view at zoom 1.
        mScale = 1;
        mTranslateX = 0;
        mTranslateY = 0;
        updateContentTransform();
        if (mZooming) {
            // onZoomingWillEnd runs while mZooming is still true; the flag is then cleared before
            // onZoomingEnded and the listener.
            onZoomingWillEnd();
            mZooming = false;
            onZoomingEnded();
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomEnded(this);
            }
        }
    }

    protected void onZoomingBegan() {
    }

    protected void onZoomingWillEnd() {
    }

    protected void onZoomingEnded() {
    }

    private void beginZooming() {
        if (!mZooming) {
            mZooming = true;
            onZoomingBegan();
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomBegan(this);
            }
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float newScale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
        // Keeps the content point under the focus fixed. With focus 100, translate 0 and scale
        // going from 1 to 2, translate becomes 100 − 100 × 2 = −100, and content point 100 maps to
        // 100 × 2 − 100 = 100.
        mTranslateX = focusX - (focusX - mTranslateX) * newScale / mScale;
        mTranslateY = focusY - (focusY - mTranslateY) * newScale / mScale;
        // Assigned last, because the two lines above need the old scale.
        mScale = newScale;
        updateContentTransform();
    }

    /**
     * Keeps the content covering the view where it can, centred where it is smaller, and places
     * the zoomed and auxiliary views.
     */
    protected void updateContentTransform() {
        Rect content = mContentRect != null ? mContentRect : new Rect(0, 0, getWidth(), getHeight());
        mTranslateX = clamp(mTranslateX, content.left, content.right, getWidth());
        mTranslateY = clamp(mTranslateY, content.top, content.bottom, getHeight());
        if (mZoomedView != null) {
            // With pivot 0, screen x = translation + scale × x, which is the mapping that clamp
            // assumes.
            mZoomedView.setPivotX(0);
            mZoomedView.setPivotY(0);
            mZoomedView.setScaleX(mScale);
            mZoomedView.setScaleY(mScale);
            mZoomedView.setTranslationX(mTranslateX);
            mZoomedView.setTranslationY(mTranslateY);
        }
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            auxiliaryView.applyTransform(mScale, mTranslateX, mTranslateY);
        }
    }

    /**
     * Returns the allowed translation for one axis, given the content's span in unscaled
     * coordinates.
     */
    private float clamp(float translate, int contentStart, int contentEnd, int viewLength) {
        float scaledLength = (contentEnd - contentStart) * mScale;
        if (scaledLength <= viewLength) {
            // Content that fits is centred: for a 1000 px view, content 0..800 and scale 1, this
            // gives (1000 − 800) / 2 − 0 = 100.
            return (viewLength - scaledLength) / 2 - contentStart * mScale;
        }
        // Otherwise the content must cover the view. For a 1000 px view, content 0..1000 and scale
        // 2, the translation is held in [−1000, 0].
        return Math.max(viewLength - contentEnd * mScale, Math.min(-contentStart * mScale, translate));
    }

    // View

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        Rect content = mContentRect != null ? mContentRect : new Rect(0, 0, getWidth(), getHeight());
        // Negative directions can scroll while the content's left edge (translate + left × scale)
        // is left of 0. Positive directions can scroll while the right edge is beyond the width.
        return direction < 0 ? mTranslateX < -content.left * mScale : mTranslateX > getWidth() - content.right * mScale;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // The detectors see events only when zooming is possible or already under way.
        if (canBeZoomed() || isZoomed()) {
            mScaleGestureDetector.onTouchEvent(ev);
            handled = mGestureDetector.onTouchEvent(ev);
        }
        // Children get every event as well.
        boolean handledByChildren = super.dispatchTouchEvent(ev);
        // While zoomed, the event is claimed even when nothing handled it, so the rest of the
        // gesture keeps arriving here.
        return handled || handledByChildren || isZoomed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Reapplied because the clamp and the default content rectangle depend on the new size.
        updateContentTransform();
    }
}
