/*
 * Shows the pages of one spread inside a zoomable view whose single zoomed child,
 * ZoomContainerView, holds one PageView per page. set() binds a spread, reusing earlier page views
 * in order. When interactive, it puts the first HTML overlay of each page in a web view that is
 * registered as an auxiliary view of the zoom view. During layout, this view first sizes the
 * container, then the container places each page using the spread's frame rules and picks image
 * sizes, and this view then derives the maximum zoom and positions the web views. While a zoom
 * gesture runs, the pages render at their maximum zoomed size, and the previous sizes are restored
 * when it ends. Touches are mapped through scroll offsets and the container and page matrices,
 * then forwarded to pages that handle links, before the normal zoom handling.
 * setForceOnePageLayout and set must be called before use, and recycle() leaves the page list
 * null.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.ads.DoubleTapListener;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A zoomable view that shows the {@link PageView}s of a {@link SpreadViewModel}
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    /**
     * Compared by identity in set(), so binding an equal but distinct spread object still rebinds.
     */
    private SpreadViewModel mSpread;
    /**
     * The orientation the caller asked for, which can differ from the orientation applied to the
     * pages when the spread forces one.
     */
    private Issue.Orientation mOrientation;
    /**
     * One view per page of the spread, in the spread's page order, and every entry is a child of
     * mZoomContainerView. It is null before the first set() and after recycle().
     */
    private ArrayList<PageView> mPageViews;
    /**
     * Matched by identity against the spread's left and right pages, and null when the spread has
     * no page on that side.
     */
    private PageView mLeftPageView;
    private PageView mRightPageView;

    /**
     * The only child of this view and the target of the zoom transform, and the page views are its
     * children.
     */
    private ZoomContainerView mZoomContainerView;

    /**
     * Guards didAppear()/didDisappear() against repeated calls, and zooming is refused while it is
     * false.
     */
    private boolean mAppeared;
    private boolean mInteractive;

    /**
     * Base ImagePurpose flags that get combined with either the normal or the thumbnail size
     * purpose when page images are sized.
     */
    private int mImagePurpose;

    // Layout
    private boolean mForceOnePageLayout;
    /**
     * Set by set() so the next layout pass runs even if the bounds did not change. It is read by
     * both this view and the container, and it is cleared only when the container was actually
     * laid out while not zoomed.
     */
    private boolean mForceLayout;

    // For restoring after zooming
    private IntSize mPreZoomLeftPageImageSize;
    /**
     * Captured in onZoomingBegan and restored then cleared in onZoomingEnded, and null when the
     * matching side has no page.
     */
    private IntSize mPreZoomRightPageImageSize;

    /**
     * Supplies the density used to turn an overlay's intrinsic size into pixels in layoutWebViews.
     */
    private final DisplayMetrics mDisplayMetrics;

    /*************************************************************************/

    /**
     * Allocate the UI resources, {@link #setForceOnePageLayout(boolean)} and {@link #set(SpreadViewModel, Issue.Orientation, boolean)} should be
     * called before it can be used
     *
     * @param imageUsage {@link ImagePurpose} flags combined into the image purposes used when setting the page image sizes
     */
    public SpreadView(final Context context, final int imageUsage) {
        super(context);

        mImagePurpose = imageUsage;

        // The container fills this view, so when it is not zoomed its bounds equal this view's
        // bounds.
        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);

        // The zoom transform is applied to the container and not to this view, which is why touch
        // forwarding inverts the container's matrix.
        setZoomedView(mZoomContainerView);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xff00ff88);
            mZoomContainerView.setBackgroundColor(Color.RED);
        }

        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    /*************************************************************************/

    @Override
    public String toString() {
        SpreadViewModel spread = getSpread();

        // Shows the spread index, or "unknown" before any spread is set.
        return super.toString() + "{ spreadIndex = " + (spread != null ? spread.getIndexInIssue() : "unknown") + " }";
    }

    /*************************************************************************/

    /**
     * Whether the view should always show one page fullscreen
     */
    public void setForceOnePageLayout(final boolean forceOnePageLayout) {
        // Calling it with the current value does nothing, so it does not trigger a needless
        // relayout.
        if (mForceOnePageLayout != forceOnePageLayout) {
            mForceOnePageLayout = forceOnePageLayout;

            // isInLayout() exists only from API 18, so older versions always request a layout.
            // Newer versions skip the request while a layout pass is already running.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
                requestLayout();
            }
        }
    }

    /*************************************************************************/

    /**
     *
     * @param spread the {@link SpreadViewModel} to render
     * @param pageOrientation the {@link Issue.Orientation} for the {@link PageView}s to render, it will be applied to all of the {@link PageView}s
     * unless the spread has a forced page orientation.  In that case the forced orientation will be applied to the pages
     * @param interactive whether the pages should be rendered interactively
     */
    public void set(final SpreadViewModel spread, final Issue.Orientation pageOrientation, final boolean interactive) {
        if (Log.isDebug()) {
            Log.debug("set, spread: " + spread);
        }

        // Nothing happens unless the spread (by identity), the orientation or the interactive flag
        // changed, so calling it again with the same arguments keeps the current views, overlays
        // and zoom state.
        if (mSpread != spread || mOrientation != pageOrientation || mInteractive != interactive) {
            mSpread = spread;
            mOrientation = pageOrientation;
            mInteractive = interactive;

            setClickable(interactive);

            Issue.Orientation useOrientation = mOrientation;

            // A forced orientation replaces the requested one for the page views, and the
            // requested one is still passed to each page as its second orientation argument.
            if (mSpread.hasForcedPageOrientation()) {
                useOrientation = mSpread.getForcedPageOrientation();
            }

            // Pool of the current page views, which are handed out from the front in order, so the
            // first old view is bound to the first new page, and so on.
            ArrayList<PageView> recyclePageViews = null;

            if (mPageViews != null) {
                recyclePageViews = new ArrayList<>();

                for (PageView pageView : mPageViews) {
                    recyclePageViews.add(pageView);
                }
            }

            // Only reused views need an explicit updateImage() call, and new views get their image
            // through the normal layout path.
            boolean refreshLeftPageView = false;
            boolean refreshRightPageView = false;

            mLeftPageView = null;
            mRightPageView = null;

            ArrayList<PageView> pageViews = new ArrayList<>();

            // Worked case: if the old spread had two pages and the new one has one, the first old
            // view is reused, and the second stays in the pool and is removed below.
            for (PageViewModel page : mSpread.getPages()) {
                PageView pageView;
                boolean isNewPageView = false;

                if (recyclePageViews != null && recyclePageViews.size() > 0) {
                    pageView = recyclePageViews.get(0);
                    recyclePageViews.remove(0);
                } else {
                    // A new view is added to the container further down, while a reused one is
                    // already its child.
                    pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderer());
                    isNewPageView = true;
                }

                pageView.set(page, useOrientation, mOrientation, mInteractive);
                pageView.setBackgroundColor(Color.WHITE);

                // Identity comparison, so a page that is neither the left nor the right page is
                // laid out but gets no side reference.
                if (mSpread.getLeftPage() == page) {
                    mLeftPageView = pageView;
                    refreshLeftPageView = !isNewPageView;
                } else if (mSpread.getRightPage() == page) {
                    mRightPageView = pageView;
                    refreshRightPageView = !isNewPageView;
                }

                pageViews.add(pageView);

                if (isNewPageView) {
                    mZoomContainerView.addView(pageView);
                }

                // Interactive binds attach or update the page's overlay. Non-interactive binds
                // drop every auxiliary view and the page's wrapper list, so a later interactive
                // bind builds new overlays.
                if (interactive) {
                    configureOverlay(useOrientation, page, pageView);
                } else {
                    removeAllAuxiliaryViews();
                    // The page no longer shows its overlay, so an interactive bind makes it again.
                    pageView.setWebViewWrappers(null);
                }
            }

            // Views left in the pool have no page in the new spread: they are told they
            // disappeared, their overlay web views are detached, and they leave the container.
            if (recyclePageViews != null) {
                for (PageView pageView : recyclePageViews) {
                    pageView.didDisappear();
                    // Their overlays go with them.
                    if (pageView.getWebViewWrappers() != null) {
                        for (MraidWebViewWrapper webViewWrapper : pageView.getWebViewWrappers()) {
                            removeAuxiliaryView(webViewWrapper.getWebView());
                        }
                        pageView.setWebViewWrappers(null);
                    }
                    mZoomContainerView.removeView(pageView);
                }
            }

            // Refreshing runs only after the pool is cleaned up, once the reused view has been
            // bound to its new page.
            if (refreshLeftPageView) {
                mLeftPageView.updateImage();
            }

            if (refreshRightPageView) {
                mRightPageView.updateImage();
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                if (mLeftPageView != null) {
                    mLeftPageView.setBackgroundColor(0xff8f7845);
                }

                if (mRightPageView != null) {
                    mRightPageView.setBackgroundColor(0xff45788f);
                }
            }

            // Replaced only after the loop, so getPageViews() keeps returning the old list while
            // the binding is in progress.
            mPageViews = pageViews;

            // Makes both this view's and the container's onLayout run their work on the next pass,
            // because a new spread can need new frames at unchanged bounds.
            mForceLayout = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
                requestLayout();
            }
        }
    }

    /**
     * Keeps at most one web view per page, showing the first overlay of the page's current
     * orientation. If the page has no overlay, any existing web views are dropped. If the URL is
     * unchanged, the existing web view is reused and raised. Otherwise the old one is replaced by
     * a freshly loaded one.
     */
    private void configureOverlay(Issue.Orientation pageOrientation, PageViewModel page, PageView pageView) {
        PageOrientation currentPageOrientation = page.getPageOrientation(pageOrientation);
        HtmlOverlay overlay = getHtmlOverlay(currentPageOrientation);

        final ArrayList<MraidWebViewWrapper> webViewWrappers = pageView.getWebViewWrappers();

        if (overlay == null) {
            if (webViewWrappers != null) {
                for (final MraidWebViewWrapper webViewWrapper : webViewWrappers) {
                    removeAuxiliaryView(webViewWrapper.getWebView());
                }
                // The page no longer shows them, so an orientation with an overlay makes new ones.
                pageView.setWebViewWrappers(null);
            }
        } else {
            String url = page.getIndexHtmlPathUrl(overlay);
            // Only the first wrapper of an existing list is considered for reuse.
            final MraidWebViewWrapper recyclableWebViewWrapper = webViewWrappers != null ? webViewWrappers.get(0) : null;
            final boolean recycleWebViewWrapper = recyclableWebViewWrapper != null && recyclableWebViewWrapper.getUrl().equals(url);

            if (recycleWebViewWrapper) {
                // The existing web view already shows this overlay, so it is reused
                recyclableWebViewWrapper.getWebView().bringToFront();
            } else {
                if (recyclableWebViewWrapper != null) {
                    removeAuxiliaryView(recyclableWebViewWrapper.getWebView());
                }

                // The new web view starts loading immediately, and it is registered as an
                // auxiliary view so that it follows the zoom transform and is positioned later by
                // layoutWebViews.
                MraidWebViewWrapper webViewWrapper = createWebViewWrapper(url);
                AuxiliaryView auxiliaryView = new AuxiliaryView(webViewWrapper.getWebView());
                addAuxiliaryView(auxiliaryView);

                ArrayList<MraidWebViewWrapper> alignedWebViewWrappers = new ArrayList<>();
                alignedWebViewWrappers.add(webViewWrapper);
                pageView.setWebViewWrappers(alignedWebViewWrappers);
            }
        }
    }

    /**
     * Returns the first overlay of the orientation. It returns null when the orientation is null
     * (and logs an error) or when the orientation has no overlay list.
     */
    private HtmlOverlay getHtmlOverlay(final PageOrientation pageOrientation) {
        HtmlOverlay htmlOverlay = null;
        if (pageOrientation == null) {
            Log.error("pageOrientation is null");
        } else {
            List<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
            if (htmlOverlays != null) {
                htmlOverlay = htmlOverlays.get(0);
            }
        }
        return htmlOverlay;
    }

    /**
     * Every wrapper created here is given the same parameters file in the app cache directory.
     */
    private MraidWebViewWrapper createWebViewWrapper(String url) {
        final Context context = getContext();
        final File globalParametersStoreFile = new File(context.getCacheDir(), "maggio-globalparameters.json");
        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(context, true, false, globalParametersStoreFile);

        // Double taps inside the web content are mapped into this view's coordinates and then
        // handled as a double tap on the zoom view itself, so they still drive zooming.
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override public void onDoubleTap(final MotionEvent ev) {
                MotionEvent convertedEv = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), ev);
                SpreadView.this.onDoubleTap(convertedEv);
            }
        });

        // A transparent background lets the page image show through the overlay wherever the HTML
        // draws nothing.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);
        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(url);
        webViewWrapper.load();

        return webViewWrapper;
    }

    /*************************************************************************/

    /**
     * The current spread view that's being rendered
     */
    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * Called when the page views won't be used any longer
     */
    public void dispose() {
        // Relies on mPageViews being set, so it belongs between set() and recycle().
        for (PageView pageView : mPageViews) {
            pageView.dispose();
        }
    }

    /**
     * Called when the page will be visible.  Repeated calls are ignored until {@link #didDisappear()}
     */
    public void didAppear() {
        // Propagates to every page view only on the transition from hidden to shown.
        if (!mAppeared) {
            Log.info("didAppear() " + this);

            mAppeared = true;

            for (PageView pageView : mPageViews) {
                pageView.didAppear();
            }
        }
    }

    /**
     * Called when the page won't be visible.  Repeated calls are ignored until {@link #didAppear()}
     */
    public void didDisappear() {
        if (mAppeared) {
            Log.info("didDisappear() " + this);

            mAppeared = false;

            // Zoom is reset on every hide unless the context is an Activity that is finishing, and
            // a context that is not an Activity always resets.
            boolean resetZoom = true;

            Class<Activity> activityClazz = Activity.class;

            Context context = getContext();

            if (activityClazz.isInstance(context)) {
                if (((Activity)context).isFinishing()) {
                    resetZoom = false;
                }
            }

            if (resetZoom) {
                resetZoom();
            }

            for (PageView pageView : mPageViews) {
                pageView.didDisappear();
            }
        }
    }

    /**
     * Removes and recycles all views going into the spread view.
     */
    public void recycle() {
        // Order matters: the container is emptied and detached first, then getPageViews() is read
        // to recycle each page, and only then is the list nulled.
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);

        setZoomViewListener(null);

        for (PageView pageView : getPageViews()) {
            pageView.recycle();
        }

        mPageViews = null;
    }

    /*************************************************************************/

    @Override
    public boolean canBeZoomed() {
        // Zooming is allowed only while the spread is on screen, in addition to the base class's
        // own conditions.
        return mAppeared && super.canBeZoomed();
    }

    /*************************************************************************/

    /**
     * All {@link PageView}s for the spread.  Null after {@link #recycle()}
     */
    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    /**
     * One of the page views - may be the left or right one
     */
    public PageView getFirstPageView() {
        // The assert only runs when assertions are enabled, and otherwise a spread with neither
        // side set yields null.
        assert mLeftPageView != null || mRightPageView != null;

        if (mLeftPageView != null) {
            return mLeftPageView;
        } else if (mRightPageView != null) {
            return mRightPageView;
        } else {
            return null;
        }
    }

    /**
     * The left {@link PageView}
     */
    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    /**
     * The right {@link PageView}
     */
    public PageView getRightPageView() {
        return mRightPageView;
    }

    /**
     * Returns the {@link PageView} that is in the proximity to the center of the zoom / visible container
     */
    public PageView getCentermostPageView() {
        // With a single side the other side is returned. With both sides, the left page wins if
        // its scaled right edge or the right page's scaled left edge lies right of the view's
        // midline. Example: width 1000, scale 1, left page at x 0 with width 500, right page at x
        // 500. With translate 0 both edges are at 500, which is not greater than 500, so the right
        // page wins. With translate +100 both edges move to 600, so the left page wins.
        PageView centermostCandidate;

        if (getLeftPageView() == null) {
            centermostCandidate = getRightPageView();
        } else if (getRightPageView() == null) {
            centermostCandidate = getLeftPageView();
        } else {
            float screenMidLine = getWidth() / 2f;
            float leftPageTransformedRightEdge = getCurrentTranslateX() + (getLeftPageView().getX() + getLeftPageView().getWidth()) * getCurrentScale();
            float rightPageTransformedLeftEdge = getCurrentTranslateX() + getRightPageView().getX() * getCurrentScale();

            if (leftPageTransformedRightEdge > screenMidLine || rightPageTransformedLeftEdge > screenMidLine) {
                centermostCandidate = getLeftPageView();
            } else {
                centermostCandidate = getRightPageView();
            }
        }

        return centermostCandidate;
    }

    /*************************************************************************/

    private float getDeviceDpi() {
        // Averages the horizontal and vertical densities, so xdpi 400 and ydpi 420 give 410.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (displayMetrics.xdpi + displayMetrics.ydpi) / 2f;
    }

    /*************************************************************************/

    @Override
    protected void onZoomingBegan() {
        // The current sizes are saved before all pages switch to their maximum zoomed render size,
        // which keeps zoomed content sharp while the gesture runs.
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }

        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }

        for (PageView pageView : mPageViews) {
            IntSize maxRenderSize = pageView.getPage().maximumZoomedRenderSizeForOrientation(pageView.getPageOrientation());
            pageView.setImageSize(maxRenderSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }
    }

    @Override
    protected void onZoomingWillEnd() {
    }

    /**
     * Puts back only the left and right pages' saved sizes, with the normal size purpose.
     */
    @Override
    protected void onZoomingEnded() {
        if (getLeftPageView() != null) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }

        if (getRightPageView() != null) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }

        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }

    /*************************************************************************/

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The sizes are read from the specs before super runs. The container is measured exactly
        // to the full size only when not zoomed, because a zoomed container keeps its earlier
        // measure and layout.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the view is currently zoomed, the child has already been measured and laid-out
        if (!isZoomed()) {
            measureChild(mZoomContainerView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // Work is done only when the bounds changed or set() forced it.
        final int width = r - l;
        final int height = b - t;
        final boolean shouldLayout;

        if (changed || mForceLayout) {
            shouldLayout = true;
        } else {
            shouldLayout = false;
        }

        if (shouldLayout) {
            // If the view is currently zoomed, the child has already been measured and laid-out
            if (!isZoomed()) {
                // mForceLayout is cleared only after the container is laid out here. The
                // container's own onLayout therefore still sees the flag, and a forced layout that
                // arrives while zoomed stays pending.
                mZoomContainerView.layout(0, 0, width, height);

                mForceLayout = false;
            }

            if (mPageViews != null) {
                // The maximum zoom is the largest ratio of a page's maximum zoomed view width to
                // its current width, and never less than 1. Example: a maximum width of 3000 on a
                // 1000 px wide page gives 3, while a maximum of 800 leaves it at 1.
                float maxZoomFactor = 1f;

                for (PageView pageView : mPageViews) {
                    IntSize maxZoomedRenderSize = pageView.getPage().maximumZoomedViewSizeForOrientation(pageView.getPageOrientation(), getDeviceDpi());
                    maxZoomFactor = Math.max(maxZoomFactor, (float)maxZoomedRenderSize.width / pageView.getWidth());

                    // Web views are positioned after the container has placed the pages, since
                    // their position comes from each page's bounds.
                    layoutWebViews(pageView);
                }

                setMinZoom(1f);
                setMaxZoom(maxZoomFactor);
            } else {
                // Without page views the zoom is fixed at exactly 1.
                setMinZoom(1f);
                setMaxZoom(1f);
            }
        }
    }

    /**
     * Lays the first web view out at the overlay's intrinsic size in pixels, anchored at the
     * page's top-left corner, and gives its auxiliary view a scale that stretches it to the page
     * width. Example: an overlay of 320x480 at density 2 is 640x960 px. On a 1280x1920 page the
     * scale is 2 and the inverse is 0.5, so the bounds run from left to left+640 and from top to
     * top+960.
     */
    private void layoutWebViews(PageView pageView) {
        if (pageView.getWebViewWrappers() == null || pageView.getWebViewWrappers().size() == 0) {
            return;
        }

        MraidWebViewWrapper webViewWrapper = pageView.getWebViewWrappers().get(0);

        Issue.Orientation orientation = pageView.getPageOrientation();
        HtmlOverlay overlay = getHtmlOverlay(pageView.getPage().getPageOrientation(orientation));

        if (overlay == null) {
            Log.error("No overlay found.");
            return;
        }


        float overlayWidth = overlay.getIntrinsicSize().width * mDisplayMetrics.density;
        float overlayHeight = overlay.getIntrinsicSize().height * mDisplayMetrics.density;

        final float originalScaleX = ((float) pageView.getWidth() / (float) overlayWidth);
        final float originalScaleY = ((float) pageView.getHeight() / (float) overlayHeight);

        final float originalScaleInverseX = 1.0f / originalScaleX;
        final float originalScaleInverseY = 1.0f / originalScaleY;

        final int left = pageView.getLeft();
        final int top = pageView.getTop();
        final int right = left + (int)(pageView.getWidth() * originalScaleInverseX);
        final int bottom = top + (int)(pageView.getHeight() * originalScaleInverseY);

        webViewWrapper.getWebView().layout(left, top, right, bottom);

        AuxiliaryView auxiliaryView = getAuxiliaryView(webViewWrapper.getWebView());
        // Only the horizontal scale is handed to the auxiliary view, so the overlay is scaled
        // uniformly by the width ratio.
        auxiliaryView.setOriginalScale(originalScaleX);
        auxiliaryView.setOriginalPosition(left, top);

        // Reapplies the current zoom transform so the freshly positioned auxiliary view matches
        // the zoomed content.
        updateContentTransform();
    }

    /*************************************************************************/

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each page that handles links gets its own mapped copy of the event. Both pages may be
        // offered it, but forwardTouchEvent passes it on only when it falls inside that page.
        if (mLeftPageView != null && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, ev);
        }
        if (mRightPageView != null && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, ev);
        }

        // The pages get the event first, then it is dispatched to super regardless of how the pages handled it.
        return super.dispatchTouchEvent(ev);
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    private void forwardTouchEvent(PageView pageView, MotionEvent ev) {
        // First, the event gets clipped by the ZoomView, so we need to offset it by the ZoomView's
        // position.
        ev = MotionEvent.obtain(ev);

        final float scrollX = getScrollX();
        final float scrollY = getScrollY();
        final float spreadViewLeft = mZoomContainerView.getLeft();
        final float spreadViewTop = mZoomContainerView.getTop();

        // Converts from this view's coordinates into the container's untransformed space by adding
        // this view's scroll and removing the container's offset.
        ev.offsetLocation(scrollX - spreadViewLeft, scrollY - spreadViewTop);

        // Next, the event gets zoomed by the ZoomView itself (if applicable), so it needs to be
        // inverted.
        Matrix transform = new Matrix();
        Matrix viewMatrix = mZoomContainerView.getMatrix();

        // An identity matrix means no zoom, so the inversion is skipped.
        if (!viewMatrix.isIdentity()) { // optimization for non-zoomed view
            if (viewMatrix.invert(transform)) {
                ev.transform(transform);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        // Next, the event gets offset by the parent's position, so we do that here.
        final float pageViewParentScrollX = mZoomContainerView.getScrollX();
        final float pageViewParentScrollY = mZoomContainerView.getScrollY();
        final float pageViewLeft = pageView.getLeft();
        final float pageViewTop = pageView.getTop();

        // Moves the point from the container's space into the page's own space, accounting for the
        // container's scroll and the page's position.
        ev.offsetLocation(pageViewParentScrollX - pageViewLeft, pageViewParentScrollY - pageViewTop);

        // Next, we scale the event by inverting the page view's transform (if applicable).
        viewMatrix = pageView.getMatrix();

        if (!viewMatrix.isIdentity()) {
            Matrix inverse = new Matrix();
            if (viewMatrix.invert(inverse)) {
                ev.transform(inverse);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        // If the event is within the PageView's bounds, pass the event on.
        if (0 <= ev.getX() && ev.getX() < pageView.getWidth() &&
                0 <= ev.getY() && ev.getY() < pageView.getHeight()) {

            pageView.onSpreadViewTouchEvent(ev);
        }
    }

    /*************************************************************************/

    private class ZoomContainerView extends ViewGroup {
        public ZoomContainerView(Context context) {
            super(context);
        }

        public void recycle() {
            // Iterates from the end so that removing a child does not shift the indices still to
            // be visited.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View childView = getChildAt(i);
                removeView(childView);
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // Try to allocate enough space to the page views
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            // Takes the full spec size in every measure mode, and each page is then measured
            // exactly to its frame.
            setMeasuredDimension(width, height);
            
            for (PageView pageView : getPageViews()) {
                PageViewModel page = pageView.getPage();

                // The frame depends on the available size, the page's spread orientation, the
                // forced one-page flag and whether the view is interactive, which matches the
                // arguments used in onLayout.
                Rect frame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(), !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                measureChild(pageView, MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frame.height(),
                        MeasureSpec.EXACTLY));
            }
        }

        @Override protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
            boolean shouldLayout;

            // mForceLayout is not cleared here, because the outer onLayout clears it after calling
            // layout() on this container.
            if (changed || mForceLayout) {
                shouldLayout = true;
            } else {
                shouldLayout = false;
            }

            if (shouldLayout) {
                // Try to allocate enough space to the page views
                final int width = r - l;
                final int height = b - t;

                // While zoomed, the pages keep their earlier frames and image sizes, and the zoom
                // transform alone moves them.
                if (!isZoomed()) {
                    Rect rect = null;

                    for (PageView pageView : getPageViews()) {
                        PageViewModel page = pageView.getPage();

                        Rect frame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(), !mForceOnePageLayout,
                                mForceOnePageLayout, true, !mInteractive);

                        // Interactive pages render at their frame size with the normal size
                        // purpose, while non-interactive pages use their optimal thumbnail size
                        // with the thumbnail purpose.
                        if (mInteractive) {
                            pageView.setImageSize(frame.width(), frame.height(), ImagePurpose.withSizeNormal(mImagePurpose));
                        } else {
                            IntSize thumbnailSize = pageView.optimalThumbnailSize().getIntSize();
                            pageView.setImageSize(thumbnailSize, ImagePurpose.withSizeThumbnail(mImagePurpose));
                        }

                        pageView.layout(frame.left, frame.top, frame.right, frame.bottom);

                        // The content rect is the union of all page frames, built in the first
                        // frame object. It is null if there are no page views.
                        if (rect == null) {
                            rect = frame;
                        } else {
                            rect.union(frame);
                        }
                    }

                    SpreadView.this.setContentRect(rect);
                }
            }
        }
    }
}
