/*
 * Shows one issue page as an Android view group, holding either a tiling image view or a full-size
 * ad view in its place on interactive ad pages. set binds a page and orientation. After that,
 * setImageSize, didAppear, attaching to the window and the orientation's processing callbacks all
 * lead to startRenderingImage, which may ask the renderer for a quick thumbnail-size image and
 * then a full-size one. Rendered bitmaps come back through onRenderImage as reference counts. The
 * view retains each one it keeps and releases it when it is replaced, refused, detached, recycled
 * or disposed. Touch events forwarded from the spread view are tracked to find single-finger taps
 * that open the link under the finger.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderer;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * The lint check is suppressed because the only constructor also takes an ImageRenderer, so the
 * view can't be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup implements PageOrientation.Listener, ImageRenderer.RenderListener {

	private TilingImageView mImageView;
	/**
	 * Set by takeBitmap when a whole bitmap is on screen, and cleared when the page, orientation
	 * or window attachment changes; while false, a thumbnail-size preview may still be requested.
	 */
	private boolean mHasImage;
	/**
	 * The full-size bitmap being kept; this view owns one retain on it, undone by
	 * releaseBitmapHolder.
	 */
	private ReferenceCount<Bitmap> mBitmapHolder;
	/**
	 * The thumbnail-size bitmap, kept next to the full-size one so didDisappear can put it back on
	 * screen.
	 */
	private ReferenceCount<Bitmap> mThumbnailBitmapHolder;
	private ImageRenderer mImageRenderer;
	/**
	 * ImagePurpose flags of the last request; only the size-thumbnail flag is read here, to tell
	 * thumbnail requests from full-size ones.
	 */
	private int mImagePurpose;

	private boolean mAppeared;

	private IssueViewModel mIssue;

	private PageViewModel mPage;
	private Issue.Orientation mPageOrientation;
	private Issue.Orientation mSpreadOrientation;

	private static long sInstanceCount = 0;

	/**
	 * Requested image size in pixels, null until setImageSize runs for the bound page;
	 * startRenderingImage asks for nothing while it is null.
	 */
	private IntSize mImageSize;
	/**
	 * Width of the whole bitmap on screen, or -1 when there is none; it is compared with
	 * mImageSize.width to decide whether a sharper image is still needed.
	 */
	private int mCurrentImageWidth;

	private boolean mHandleLinks;
	private boolean mInteractive;
	/**
	 * Retained tile references handed to the image view, released together by clearImageViewTiles.
	 */
	private final Set<ReferenceCount<Bitmap>> mTiles = new HashSet<>();

	private boolean mDisposed = false;

	private AdView mAdView;
	private final AdManager mAdManager;
	/**
	 * The ACTION_DOWN event of the current gesture, used as the origin for measuring finger
	 * movement.
	 */
	private MotionEvent mInitialSpreadViewTouchEvent;
	/**
	 * True only while the gesture has one pointer and has stayed near its start; it is read on
	 * ACTION_UP.
	 */
	private boolean mCanHandleLinkTap;

	private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
	/**
	 * While this is false, render results are dropped, because detaching released every bitmap.
	 */
	private boolean mAttachedToWindow = false;


	public PageView(Context context, ImageRenderer imageRenderer) {
		super(context);

		// White marks a page with no image yet; takeBitmap switches the background to black.
		updateBackgroundColor(false);

		mAdManager = Maggio.getInstance().getAdManager();

		mImageRenderer = imageRenderer;

		// The image view is measured and laid out to this view's full bounds.
		mImageView = new TilingImageView(context);
		mImageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
			mImageView.setBackgroundColor(0x88000000);
		}

		addView(mImageView);
	}

	/**
	 * Releases retained bitmaps as a last resort if the view is collected without being detached
	 * or disposed.
	 */
	@Override
	public void finalize() throws Throwable {
		try {
			releaseAllBitmaps();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Below API level 16, full-size images are rendered and kept only while the page is on screen.
	 */
	private static boolean showLargeImageOnlyWhenAppeared() {
		return Build.VERSION.SDK_INT < 16;
	}

	public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
		return mWebViewWrappers;
	}

	public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> mWebViewWrappers) {
		this.mWebViewWrappers = mWebViewWrappers;
	}

	/**
	 * Re-binds only when the page (by identity), orientation or interactivity differs, so a spread
	 * orientation that changes alone is not stored. Example: the same page and orientation with
	 * interactive going from false to true keeps the image but may add an ad view and enable
	 * links.
	 */
	public void set(PageViewModel page, Issue.Orientation orientation, Issue.Orientation spreadOrientation, boolean interactive) {
		if ((mPage != page) || (mPageOrientation != orientation) || (mInteractive != interactive)) {
			boolean changed = mPage != page;
			if ((changed) || (mPageOrientation != orientation)) {
				// force re-render
				clearImageViewImage();
				releaseBitmapHolder();
				releaseThumbnailBitmapHolder();

				// Clearing these makes the next setImageSize always start a render; pending jobs
				// are cancelled so the renderer stops working for the old binding.
				mHasImage = false;
				mImageSize = null;
				mCurrentImageWidth = -1;

				updateBackgroundColor(false);

				if (Log.isDebug()) {
					Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderer);
				}
				if (mImageRenderer != null) {
					mImageRenderer.cancelRenderings(this);
				}
			}

			// The ad view survives only when the same page is bound again and that page is an ad
			// page; otherwise it is removed and the image view comes back.
			changed = changed || !page.isAdPage();
			if (changed) {
				removeAdView();
			}

			mInteractive = interactive;
			// The old orientation's listener is removed before the fields change, because
			// clearThumbnailProcessingListening looks it up through mPage and mPageOrientation.
			if (mPage != null) {
				clearThumbnailProcessingListening();
			}
			mPage = page;
			mIssue = mPage.getIssue();
			mPageOrientation = orientation;
			mSpreadOrientation = spreadOrientation;

			// Registers for the new orientation's thumbnail and large-image processing callbacks.
			mPage.getPageOrientation(mPageOrientation).addListener(this);

			if (mPage.isAdPage() && mInteractive && mAdView == null) {
				createAdView();
			}

			// Links are handled only when the view is interactive and the orientation has at least
			// one link; a null or empty list disables them.
			mHandleLinks = mInteractive && (mPage.getPageOrientation(mPageOrientation).getLinks() != null && mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0);
		}
	}

	private void clearImageViewImage() {
		mImageView.setImageDrawable(null);
	}

	private void createAdView() {
		// The image view is taken out so the ad owns the whole page until removeAdView adds it
		// back. An ad looked up by ID in the issue's ads container comes first, then the slot ad
		// flight; when neither yields an ad, no ad view is added.
		removeView(mImageView);

		AdView view = null;

		AdView.Listener listener = new AdView.Listener() {
			@Override
			public void onAdLoaded(Ad ad) {
				Log.debug("AdView for page '" + String.valueOf(mPage) + "' loaded ad.");
			}
		};

		Assertions.assertTrue(mPage != null);

		if (mPage.getAdID() != null) {
			Ad ad = mAdManager.getAd(mPage.getAdID(), mPage.getIssue().getAdsContainerPath());
			if (ad != null) {
				view = new AdView(getContext());
				view.configure(ad, listener);
			}
		} else if (mPage.getSlotAdFlight() != null) {
			view = new AdView(getContext());
			view.configure(mPage.getSlotAdFlight(), listener);
		}

		if (view != null) {
			mAdView = view;

			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			// isInLayout() is only available from API level 18
			boolean added = false;
			// During a layout pass, addViewInLayout adds the child without requesting another
			// layout. Outside a pass, or below API 18 where isInLayout doesn't exist, plain
			// addView is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (isInLayout()) {
					addViewInLayout(mAdView, -1, params);
					added = true;
				}
			}

			if (!added) {
				mAdView.setLayoutParams(params);
				addView(mAdView);
			}
		}
	}

	public PageViewModel getPage() {
		return mPage;
	}

	public Issue.Orientation getPageOrientation() {
		return mPageOrientation;
	}

	public Issue.Orientation getSpreadOrientation() {
		return mSpreadOrientation;
	}

	public boolean handlesLinks() {
		return mHandleLinks;
	}

	// main thread
	public void recycle() {
		Log.verbose(this.toString());
		Assertions.assertMainThread();

		// Cancels this view's jobs and drops the renderer. It then releases both bitmap holders,
		// the ad view, the shown image and the processing listener.
		if (mImageRenderer != null) {
			mImageRenderer.cancelRenderings(this);
		}
		mImageRenderer = null;

		releaseBitmapHolder();
		releaseThumbnailBitmapHolder();

		removeAdView();

		clearImageViewImage();

		clearThumbnailProcessingListening();
	}

	public void setImageSize(int x, int y, int imagePurpose) {
		setImageSize(new IntSize(x, y), imagePurpose);
	}

	public void setImageSize(IntSize size, int imagePurpose)
	{
		if (Log.isDebug()) {
			Log.debug("setImageSize: " + size
					+ ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
		}

		// Cancels earlier jobs and renders again when the size or purpose differs or nothing is
		// shown yet; repeating the same call while an image is shown does nothing.
		if ((mImageSize == null) || (!mImageSize.equals(size)) || (mImagePurpose != imagePurpose) || !mHasImage) {
			Assertions.assertTrue(mImageRenderer != null);
			mImageRenderer.cancelRenderings(this);
			mImagePurpose = imagePurpose;
			mImageSize = size;
			startRenderingImage();
		}
	}

	public IntSize getImageSize() {
		return mImageSize;
	}

	public Size optimalThumbnailSize() {
		// The thumbnail size depends on the spread orientation, so set must have supplied a valid
		// one.
		Assertions.assertTrue(mSpreadOrientation != null);
		Assertions.assertTrue(mSpreadOrientation.isValid());
		Assertions.assertTrue(getPage() != null);
		return getPage().thumbnailSizeForSpreadOrientation(getSpreadOrientation());
	}

	@Override
	public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation) {
		if ((mPage != null)
				&& (mPageOrientation != null)
				&& (pageOrientation == mPage.getPageOrientation(mPageOrientation))) {
			// Only a view that asked for a thumbnail-size image and shows nothing yet reacts to
			// finished thumbnail processing.
			if (ImagePurpose.isSizeThumbnail(mImagePurpose)) {
				if (!mHasImage) {
					startRenderingImage();
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MaggioGlobals.CANVAS.init(canvas);
		super.onDraw(canvas);
	}

	@Override
	public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation) {
		if ((mPage != null)
				&& (mPageOrientation != null)
				&& (pageOrientation == mPage.getPageOrientation(mPageOrientation))) {

			Assertions.assertTrue(mImageSize != null);
			// Renders again when nothing is shown or the shown bitmap is narrower than requested.
			// Example: a 300 px thumbnail on screen with mImageSize 1200x1600 gives 300 < 1200, so
			// a render starts.
			if (!mHasImage
					|| mCurrentImageWidth < mImageSize.width) {

				startRenderingImage();
			}
		}
	}

	void updateImage() {
		// Starts rendering only when nothing is shown and a size has already been requested.
		if (!mHasImage) {
			if (mImageSize != null) {
				startRenderingImage();
			}
		}
	}

	public void dispose() {
		Log.verbose(this.toString());

		releaseAllBitmaps();

		removeAdView();

		// After dispose, render results that arrive are logged and ignored instead of being
		// retained.
		mDisposed = true;
	}

	private void releaseAllBitmaps() {
		// Tiles are cleared without invalidating; this also runs from finalize and
		// onDetachedFromWindow.
		clearImageViewTiles(false);
		releaseBitmapHolder();
		releaseThumbnailBitmapHolder();
	}

	private void releaseBitmapHolder() {
		if (mBitmapHolder != null) {
			Log.verbose("Releasing bitmap holder "
					+ mBitmapHolder.getObject().toString() + ", "
					+ this.toString());

			mBitmapHolder.release();
			mBitmapHolder = null;
		}
	}

	private void releaseThumbnailBitmapHolder() {
		if (mThumbnailBitmapHolder != null) {
			Log.verbose("Releasing thumbnail bitmap holder "
					+ mThumbnailBitmapHolder.getObject().toString() + ", "
					+ this.toString());

			mThumbnailBitmapHolder.release();
			mThumbnailBitmapHolder = null;
		}
	}

	public void didAppear() {
		// These guards make repeated didAppear or didDisappear calls no-ops; appearance also gates
		// full-size rendering below API 16.
		if (mAppeared) {
			return;
		}

		mAppeared = true;

		if (mAdView != null) {
			mAdView.didAppear();
		}

		Assertions.assertTrue(mPage != null);

		Log.debug("APPEARANCE: PageView with page index "
				+ mPage.getIndexInIssue()
				+ " did appear, '" + this
				+ "'.");

		startRenderingImage();
	}

	public void didDisappear() {
		if (!mAppeared) {
			return;
		}

		mAppeared = false;

		Assertions.assertTrue(mPage != null);

		Log.debug("APPEARANCE: PageView with page index "
				+ mPage.getIndexInIssue()
				+ " did disappear, '" + this
				+ "'.");

		if (mAdView != null) {
			mAdView.didDisappear();
		}

		// Below API 16, the thumbnail goes back on screen when the page leaves view. takeBitmap
		// also sets mCurrentImageWidth to the thumbnail's width, so a later large-image callback
		// finds it narrower than requested.
		boolean disposeBitmapsAfterHiddenChange = showLargeImageOnlyWhenAppeared();
		if (disposeBitmapsAfterHiddenChange
				&& mThumbnailBitmapHolder != null) {
			takeBitmap(mThumbnailBitmapHolder, null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttachedToWindow = true;
		// A page attached again shows the image that its detaching released.
		updateImage();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttachedToWindow = false;
		// The image view lets go of its bitmap before the references behind it are released.
		clearImageViewImage();
		Log.verbose(this.toString());
		releaseAllBitmaps();
		// Nothing is shown any more, so the next request renders the image again.
		mHasImage = false;
		mCurrentImageWidth = -1;
	}

	public void onSpreadViewTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialSpreadViewTouchEvent = event;
			// A gesture can be a tap only if it starts with one pointer.
			mCanHandleLinkTap = (event.getPointerCount() <= 1);

		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger rules out a tap for the rest of the gesture. getActionMasked is
			// needed here because getAction packs the pointer index into this action.
			if (event.getPointerCount() > 1) {
				mCanHandleLinkTap = false;
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mCanHandleLinkTap) {
				// Once false, it stays false until the next ACTION_DOWN.
				mCanHandleLinkTap = isStillLinkTapAfterMove(event, mInitialSpreadViewTouchEvent);
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mInitialSpreadViewTouchEvent = null;
			if (mCanHandleLinkTap) {
				Assertions.assertTrue(mPage != null);
				Assertions.assertTrue(mPageOrientation != null);

				PageOrientation pageOrientation = mPage.getPageOrientation(mPageOrientation);
				List<ContentDataLink> links = pageOrientation.getLinks();
				if (links != null) {
					// iterate in reverse order, selecting link from the upper stacking layer
					Size pageSize = pageOrientation.getPageSize();
					// Scales link areas from page units to view pixels. Example: a view 1080 px
					// wide on a page 540 wide gives a factor of 2, so a link with left 100 and
					// right 150 spans 200 to 300 px.
					float zoomFactor = getWidth() / pageSize.width;
					for (ListIterator<ContentDataLink> iterator = links.listIterator(links.size()); iterator.hasPrevious(); ) {
						ContentDataLink link = iterator.previous();
						RectF bounds = link.getArea();
						float x1 = zoomFactor * bounds.left;
						float y1 = zoomFactor * bounds.top;
						float x2 = zoomFactor * bounds.right;
						float y2 = zoomFactor * bounds.bottom;

						float touchX = event.getX();
						float touchY = event.getY();
						// Edges count as hits; only the first match, the topmost link, is opened.
						if ((x1 <= touchX) && (touchX <= x2) && (y1 <= touchY) && (touchY <= y2)) {
							openLink(link);
							break;
						}
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			mInitialSpreadViewTouchEvent = null;
			// A cancelled gesture never opens a link.
			mCanHandleLinkTap = false;
		}
	}

	private void openLink(ContentDataLink link) {
		Log.info("Hit link '" + link + "'.");

		try {
			Assertions.assertTrue(mPage != null);

			// Builds the analytics event name in order: "editorial", issue GUID, "page", page
			// GUID, "linkOpened", URL. Any failure is only logged, so the link still opens.
			JSONArray eventName = new JSONArray();
			eventName.put("editorial");
			eventName.put(mPage.getIssue().getGuid());
			eventName.put("page");
			eventName.put(mPage.getGuid());
			eventName.put("linkOpened");
			eventName.put(link.getURL().toString());

			mAdManager.addUsageAnalyticsEvent(eventName, null);

		} catch (Exception e) {
			Log.error(e);
		}

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getURL().toString()));
		// NEW_TASK lets the view's context start the activity even when that context isn't an
		// Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.error("No app opens link '" + link + "'.", e);
		}
	}

	private void removeAdView() {
		if (mAdView != null) {
			// The ad is told it disappeared before it is disposed and removed.
			mAdView.didDisappear();
			mAdView.dispose();
			removeView(mAdView);
			mAdView = null;
		}
		// The image view that an ad page took out shows the next page again.
		if (mImageView.getParent() == null) {
			// Index 0 keeps the image view below any other child.
			addView(mImageView, 0);
		}
	}

	private static boolean isStillLinkTapAfterMove(MotionEvent event, MotionEvent initialEvent) {
		// A null start event never counts as a tap. Example: moving 8 px across and 12 px down
		// gives 12 > 10, so the gesture is no longer a tap; 10 and 10 still is.
		boolean isStillTap = false;

		if (initialEvent != null) {
			float distanceX = Math.abs(initialEvent.getX() - event.getX());
			float distanceY = Math.abs(initialEvent.getY() - event.getY());
			// movement of up to 10 px on both axes still counts as a tap
			if (!(distanceX > 10f || distanceY > 10f)) {
				isStillTap = true;
			}
		}

		return isStillTap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes whatever the mode, so the page always fills the space offered and
		// its children are measured exactly to it.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
		mImageView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		if (mAdView != null) {
			mAdView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int w = right - left;
		final int h = bottom - top;
		mImageView.layout(0, 0, w, h);
		if (mAdView != null) {
			mAdView.layout(0, 0, w, h);
		}
	}

	@Override
	public void onRenderImage(PageOrientation pageOrientation, int pointWidth, int pointHeight, ReferenceCount<Bitmap> bitmapRef, int imagePurpose, boolean isFromCache, Rect tilePosition) {
		// A null bitmap or an unbound view is logged and skipped without retaining anything.
		if ((mIssue != null)
				&& (bitmapRef != null)) {
			if (mDisposed) {
				Log.debug("View has been disposed: " + this.toString());
			} else if (!mAttachedToWindow) {
				Log.debug("View isn't attached to window, ignoring: " + this.toString());
			} else {
				// Takes this view's own count on the bitmap; each branch below either stores the
				// reference in a holder or mTiles, or releases it again.
				bitmapRef.retain();
				Log.verbose("Retain image " + bitmapRef.getObject().toString() + ", " + this.toString());
				Bitmap bitmap = bitmapRef.getObject();

				if (Log.isDebug()) {
					Log.debug("onRenderImage, , pageIndex: " + pageOrientation.getPage().getIndexInIssue()
									+ ", rect: " +  tilePosition
									+ ", imagePurpose: " + ImagePurpose.toString(imagePurpose)
									+ ", width: " + pointWidth
									+ ", height: " + pointHeight
									+ ", bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight()
									+ ", isFromCache: " + isFromCache
					);
				}

				// Results for another page or orientation are released, for example a job that
				// finished after set rebound the view.
				if (pageOrientation.getPage() == this.getPage().getPage()
						&& pageOrientation.getOrientation() == mPageOrientation) {
					if (tilePosition != null) {
						// A tile is drawn inside the full point size, and its reference stays in
						// mTiles until the tiles are cleared.
						mImageView.setFullSize(pointWidth, pointHeight);

						mImageView.addTile(tilePosition, bitmap, true);

						mTiles.add(bitmapRef);
					} else {
						int imageWidth = bitmap.getWidth();
						int imageHeight = bitmap.getHeight();
						Assertions.assertTrue(mImageSize != null);
						// Keeps a wider image in place. Example: with 1200 px shown and mImageSize
						// 1200x1600, a late 300x400 thumbnail is released, while a 1200x1600
						// bitmap would still be taken.
						if (mHasImage
								&& (mCurrentImageWidth >= imageWidth)
								&& !mImageSize.equals(imageWidth, imageHeight)) {
							if (Log.isDebug()) {
								Assertions.assertTrue(mPage != null);
								Log.warn("image received not of expected size, not using this image, pageIndex: " + mPage.getIndexInIssue()
										+ ", mCurrentImageWidth: " + mCurrentImageWidth
										+ ", mImageSize: " + mImageSize
										+ ", new size: " + imageWidth + "x" + imageHeight);
							}
							bitmapRef.release();
						} else {
							boolean oldIsThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
							boolean newIsThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);

							// Below API 16, a full-size result for a full-size request is dropped
							// while the page is off screen.
							if (!oldIsThumbnail && !newIsThumbnail
									&& !mAppeared && showLargeImageOnlyWhenAppeared()) {
								Log.debug("not using this image, 'not appeared'");

								Log.verbose("Releasing because not appeared "
										+ this.toString());
								bitmapRef.release();
							} else {
								// Any new whole image releases the full-size holder. A thumbnail
								// also replaces the previous thumbnail, while a full-size image
								// leaves the thumbnail retained.
								releaseBitmapHolder();
								if (newIsThumbnail) {
									releaseThumbnailBitmapHolder();
									mThumbnailBitmapHolder = bitmapRef;
								} else {
									mBitmapHolder = bitmapRef;
								}

								takeBitmap(bitmapRef, null);
								// The whole bitmap supersedes any tiles, so the tiles are cleared
								// with a redraw and their references released.
								clearImageViewTiles(true);

							}
						}
					}

				} else {
					Log.verbose("Not using image: " + this.toString());
					bitmapRef.release();
					if (Log.isDebug()) {
						Log.debug("page or orientation changed, not using this image");
					}
				}
			}
		} else {
			Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
		}
	}

	private void clearImageViewTiles(boolean invalidate) {
		mImageView.clearTiles(invalidate);

		for (final ReferenceCount<Bitmap> tile : mTiles) {
			tile.release();
		}
		mTiles.clear();
	}

	private void takeBitmap(ReferenceCount<Bitmap> ref, Rect tilePosition) {
		// Records the width and sets mHasImage, then shows the bitmap either whole or as a tile; a
		// tile reference goes into mTiles for later release.
		Bitmap bitmap = ref.getObject();
		int imageWidth = bitmap.getWidth();

		mCurrentImageWidth = imageWidth;
		mHasImage = true;

		if (tilePosition == null) {
			mImageView.setImageBitmap(bitmap);
		} else {
			mTiles.add(ref);
			mImageView.addTile(tilePosition, bitmap, true);
		}

		updateBackgroundColor(true);
	}


	private void startRenderingImage() {
		Assertions.assertTrue(mIssue != null);
		Assertions.assertTrue(mPage != null);
		Assertions.assertTrue(mPageOrientation != null);

		// The orientation is looked up through the issue by this page's index.
		PageOrientation pageOrientation = mIssue.getPage(mPage.getIndexInIssue()).getPageOrientation(mPageOrientation);
		if(mImageSize != null) {
			boolean isThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
			// Pages with a persistent ad ID or a slot ad flight get no full-size request; these
			// flags and isThumbnail decide what each helper asks for.
			boolean renderThumbnailForPersistentAd = mPage.getAdID() != null;
			boolean renderThumbnailForSlotAd = mPage.getSlotAdFlight() != null;

			renderThumbnailIfNeeded(pageOrientation, isThumbnail, renderThumbnailForPersistentAd, renderThumbnailForSlotAd);
			renderPageIfNeeded(pageOrientation, isThumbnail, renderThumbnailForPersistentAd || renderThumbnailForSlotAd);
		}
	}

	private void renderThumbnailIfNeeded(PageOrientation pageOrientation, boolean isThumbnail, boolean shouldRenderThumbnailForPersistentAd, boolean shouldRenderThumbnailForSlotAd) {
		// Asks for a thumbnail-size image in two cases: a thumbnail request on a persistent-ad
		// page that has no slot flight, or a full-size request with nothing shown once thumbnails
		// are processed.
		boolean shouldRenderImageOfThumbnailSizeToPageNotForSlotAd = isThumbnail && shouldRenderThumbnailForPersistentAd && !shouldRenderThumbnailForSlotAd;
		boolean shouldRenderNormalSizeImage = !isThumbnail && !mHasImage && pageOrientation.areThumbnailsProcessed(); // initial thumbnail-size image for a full-size page

		if(shouldRenderImageOfThumbnailSizeToPageNotForSlotAd || shouldRenderNormalSizeImage) {
			Assertions.assertTrue(mPage != null);
			Log.debug("render thumbnail size image for pageIndex: " + mPage.getIndexInIssue());
			IntSize thumbnailSize = optimalThumbnailSize().getIntSize();
			Assertions.assertTrue(mImageRenderer != null);
			// The size comes from optimalThumbnailSize, and the purpose is marked as thumbnail
			// size with withSizeThumbnail.
			mImageRenderer.renderImage(this, pageOrientation, thumbnailSize, ImagePurpose.withSizeThumbnail(mImagePurpose));
		}
	}

	private void renderPageIfNeeded(PageOrientation pageOrientation, boolean isThumbnail, boolean shouldRenderThumbnailForAd) {
		// A full-size request needs the large image processed and, below API 16, the page on
		// screen; a thumbnail request needs the thumbnails processed. Either one then renders at
		// mImageSize with a normal-size purpose, except on ad pages.
		boolean shouldRenderImage = mAppeared || !showLargeImageOnlyWhenAppeared();
		boolean shouldRenderImageOfNormalSize =  !isThumbnail && pageOrientation.isLargeImageProcessed() && shouldRenderImage;
		boolean shouldRenderImageOfThumbnailSize = isThumbnail && pageOrientation.areThumbnailsProcessed();

		if((shouldRenderImageOfThumbnailSize || shouldRenderImageOfNormalSize) && !shouldRenderThumbnailForAd) {
			Assertions.assertTrue(mPage != null);
			Log.debug("render normal size image for pageIndex: " + mPage.getIndexInIssue());
			Assertions.assertTrue(mImageRenderer != null);
			mImageRenderer.renderImage(this, pageOrientation, mImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
		}
	}

	private void updateBackgroundColor(boolean hasImage) {
		if (hasImage) {
			setBackgroundColor(Color.BLACK);
		} else {
			setBackgroundColor(Color.WHITE);
		}
	}

	private void clearThumbnailProcessingListening() {
		// An unbound view has no registered listener to remove, so it does nothing.
		if ((mPage != null) && (mPageOrientation != null)) {
			mPage.getPageOrientation(mPageOrientation).removeListener(this);
		}
	}
}
