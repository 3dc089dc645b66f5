package fi.selbenix.ads;

import android.view.MotionEvent;

/**
 * Told of a double tap on a web view.
 */
public interface DoubleTapListener {
    /**
     * Called from the web view's gesture detector. The touch still reaches the page.
     */
    void onDoubleTap(MotionEvent ev);
}
