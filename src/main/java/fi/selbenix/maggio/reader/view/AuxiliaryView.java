package fi.selbenix.maggio.reader.view;

import android.view.View;

/**
 * A view that a ZoomView keeps aligned with its zoomed content, such as a web view over a page:
 * laid out at its original position and scaled by its original scale at zoom 1.
 */
public class AuxiliaryView {
    private final View mView;
    private float mOriginalScale = 1;
    private int mOriginalLeft;
    private int mOriginalTop;

    public AuxiliaryView(View view) {
        mView = view;
    }

    View getView() {
        return mView;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }

    public void setOriginalPosition(int left, int top) {
        mOriginalLeft = left;
        mOriginalTop = top;
    }

    /**
     * Places the view as the content is placed: its position scaled and moved with the content.
     */
    void applyTransform(float scale, float translateX, float translateY) {
        // Pivot at the top left, so scaling grows from the view's origin as the content does.
        mView.setPivotX(0);
        mView.setPivotY(0);
        mView.setScaleX(mOriginalScale * scale);
        mView.setScaleY(mOriginalScale * scale);
        // Translation is relative to the laid-out position. Example: original left 100, view left
        // 100, scale 2 and content translation -50 give a translation of 50, so the view is drawn
        // at 150.
        mView.setTranslationX(translateX + mOriginalLeft * scale - mView.getLeft());
        mView.setTranslationY(translateY + mOriginalTop * scale - mView.getTop());
    }
}
