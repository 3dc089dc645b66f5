/*
 * Renders page images of a given size and hands them to listeners, using memory caches and sharing
 * work between identical requests. The public renderImage first runs on a background HandlerThread
 * to clamp the requested size to the real size of the image file, then switches to the main
 * thread, where a size too big for the canvas is split into tiles. For each whole image or tile
 * the memory cache is checked first: a hit is handed to the listener at once, a miss either joins
 * an identical pending ImageRenderJob or creates a new job and gives an ImageRenderOperation to
 * the RuleEngine. When an operation ends, the callback moves back to the main thread, caches the
 * bitmap, removes the job, and tells its listeners unless the job was cancelled. mJobs is an
 * unsynchronized list that the main-thread runnables read and change.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageRenderer implements Operation.Listener {
    private RuleEngine mRuleEngine;
    private ArrayList<ImageRenderJob> mJobs;
    private Handler mMainThreadHandler;
    private Handler mBackgroundThreadHandler;

    /**
     * Describes one pending decode. Listeners are held through weak references, and isCancelled is
     * set by cancelRenderings so that a result that arrives later is not handed to anyone.
     */
    static class ImageRenderJob {
        int width;
        int height;
        int imagePurpose;
        String cacheKey;
        PageOrientation pageOrientation;
        ArrayList<WeakReference<RenderListener>> listeners;
        Operation operation;
        ImageCache imageCache;
        boolean isCancelled;
        Rect rect;

        ImageRenderJob() {
            super();
        }

    }

    public interface RenderListener {
        void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmapHolder, int imagePurpose, boolean fromInMemoryCache, Rect rect);

    }

    public ImageRenderer(RuleEngine ruleEngine) {
        this(ruleEngine, null);
    }

    /**
     * new Handler() with no Looper binds to the Looper of the calling thread, so the main-thread
     * handler is only the main thread's when the constructor runs there. Each renderer starts its
     * own HandlerThread for size checks.
     */
    public ImageRenderer(RuleEngine ruleEngine, ImageCache diskCache) {
        mRuleEngine = ruleEngine;
        mJobs = new ArrayList<>();
        HandlerThread thread = new HandlerThread(this.toString());
        thread.start();
        mBackgroundThreadHandler = new Handler(thread.getLooper());
        mMainThreadHandler = new Handler();
    }

    /**
     * A target larger than the source in either dimension returns the source bitmap as it is.
     * Otherwise, on API 16 and up, the width is halved while it is still more than twice the
     * target, and then one final scale gives the exact width×height. Example: a width of 2000 with
     * a target of 400 halves to 1000 and then 500, stops because 500 ≤ 800, and scales to 400. A
     * null bitmap throws IllegalArgumentException.
     */
    protected static Bitmap drawBitmapScaled(Bitmap bitmap, int width, int height, boolean recycle) {
        Bitmap result = bitmap;
        if (bitmap != null) {
            if (width > bitmap.getWidth() || height > bitmap.getHeight()) {
                result = bitmap;
            } else {
                Bitmap scaled = bitmap;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    while (scaled.getWidth() > 2 * width) {
                        scaled = Bitmap.createScaledBitmap(scaled, scaled.getWidth() / 2, scaled.getHeight() / 2, true);
                        Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", scaled.getWidth(), scaled.getHeight());
                    }
                }

                if (scaled.getWidth() > width) {
                    result = Bitmap.createScaledBitmap(scaled, width, height, true);
                } else {
                    result = Bitmap.createScaledBitmap(scaled, width, height, true);
                }
            }
        } else {
            throw new IllegalArgumentException("sourceBitmap must be non null");
        }
        return result;
    }

    static File resolveImageFile(PageOrientation pageOrientation, int width, int height, boolean bestThumbnail) {

        String fileName = resolveRelativeImageFilename(pageOrientation, width, height, bestThumbnail);
        // The relative file name is resolved against the issue's base path.
        File result = new File(pageOrientation.getPage().getIssue().getIssueBasePath(), fileName);
        return result;
    }

    /**
     * The key joins the page guid and the orientation's int directly, then adds
     * ':width:height:purpose' and, for tiles, ':left:top:right:bottom'. Example: guid 'g',
     * orientation int 1, size 300×400, purpose 2 gives 'g1:300:400:2', and the rect (0,0,150,200)
     * adds ':0:0:150:200', so each tile is cached on its own.
     */
    static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose, Rect rect) {
        StringBuilder key = new StringBuilder();
        key.append(pageOrientation.getPage().getGuid());
        key.append(pageOrientation.getOrientation().toInt());
        key.append(':');
        key.append(width).append(':').append(height).append(':').append(imagePurpose);
        if (rect != null) {
            key.append(':').append(rect.left).append(':').append(rect.top).append(':').append(rect.right).append(':').append(rect.bottom);
        }
        return key.toString();
    }

    /**
     * With bestThumbnail, every thumbnail is scanned and the last one that is at least as big as
     * the request in both dimensions is kept. Example: thumbnails 200×300 and 600×900 with a
     * request of 400×500 pick 600×900. If none is big enough, the last thumbnail is used, and an
     * empty list makes get(-1) throw. Without bestThumbnail the full page file is used, and for ad
     * pages that throws IllegalArgumentException.
     */
    static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height, boolean bestThumbnail) {
        if (pageOrientation.getPage().getAdID() == null || bestThumbnail) {
            String fileName = null;
            if (bestThumbnail) {
                for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                    if (width <= thumbnail.getSize().width && height <= thumbnail.getSize().height) {
                        fileName = thumbnail.getFileReference().getFilePath();
                    }
                }
                if (fileName == null) {
                    fileName = pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();  // the last one has biggest dimensions
                }
            } else {
                fileName = pageOrientation.getPageFileReference().getFilePath();
            }
            return fileName;
        } else {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }
    }

    static ImageCache resolveImageCache(int imagePurpose) {
        // The cache comes from the Maggio singleton, with the id chosen just below.
        return Maggio.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
    }

    // thumbnails use cache 1, everything else cache 2
    static int resolveImageCacheId(int imagePurpose) {
        int result;
        if (!ImagePurpose.isSizeThumbnail(imagePurpose)) {
            result = 2;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * This takes two hops: the size check reads the image file on the background thread, and the
     * render runs on the main thread. An exception while rendering is logged and dropped, and in
     * that case the listener is never called.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize uncheckedSize, final int imagePurpose) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final IntSize checkedSize = checkImageSize(pageOrientation, uncheckedSize, ImagePurpose.isSizeThumbnail(imagePurpose));
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * If the request exceeds the file in either dimension, the file's full size replaces the
     * request, not a per-dimension minimum. Example: a request of 1200×800 for a 1000×1400 file
     * becomes 1000×1400. If reading the size fails, the request is used unchanged.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize uncheckedSize, boolean bestThumbnail) {
        File imagePath = resolveImageFile(pageOrientation, uncheckedSize.width, uncheckedSize.height, bestThumbnail);
        try {
            IntSize fileSize = BitmapUtils.decodeSizeFromBitmapFile(imagePath.getAbsolutePath());
            boolean imageSizeGreaterThanFileSize = uncheckedSize.width > fileSize.width || uncheckedSize.height > fileSize.height;
            return imageSizeGreaterThanFileSize ? fileSize : uncheckedSize;
        } catch (IOException e) {
            Log.error(e);
            return uncheckedSize;
        }
    }

    private void renderImageWithCheckedSize(RenderListener listener, PageOrientation pageOrientation, IntSize checkedSize, int imagePurpose) {
        // If the canvas limits are not yet known, the image is rendered whole without a check.
        if (!MaggioGlobals.CANVAS.isInitialized()
                || MaggioGlobals.CANVAS.isWithinMaxDimensions(checkedSize.width, checkedSize.height)) {
            renderImage(listener, pageOrientation, checkedSize.width, checkedSize.height, imagePurpose, null);
        } else {
            // A tile is at most half the image in each dimension and never above the canvas
            // maximum. Example: 4000×3000 with a maximum of 2048 gives tiles of at most 2000×1500.
            // Each tile becomes its own job and has its own cache key.
            int maxWidth = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, checkedSize.width / 2);
            int maxHeight = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, checkedSize.height / 2);

            BitmapTiler bitmapTiler = new BitmapTiler(checkedSize.width, checkedSize.height, maxWidth, maxHeight);
            for (Rect rect : bitmapTiler.allTiles()) {
                if (Log.isDebug()) {
                    Log.debug("submitting rect " + rect + " for decoding");
                }
                renderImage(listener, pageOrientation, checkedSize.width, checkedSize.height, imagePurpose, rect);
            }
        }
    }

    // this must be called from the main thread; the listener is not
    // retained directly by this class but stored via WeakReference.
    private void renderImage(RenderListener listener, PageOrientation pageOrientation, int width, int height, int imagePurpose, Rect decodeRect) {
        // A missing base path and a width or height of zero or less are refused before any cache
        // lookup or job.
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) throw new IllegalStateException("Issue must have base path");
        if (width <= 0 || height <= 0) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
        }
        int cacheKeyId = resolveImageCacheId(imagePurpose);
        ImageCache imageCache = resolveImageCache(imagePurpose);
        String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose, decodeRect);

        // -- try to get the bitmap from the appropriate cache
        ReferenceCount<Bitmap> bitmapHolder = imageCache.getBitmapFromMemCache(cacheKey);
        if (bitmapHolder != null) {
            // A cache hit reaches the listener synchronously, and the reference taken from the
            // cache is released right after the call returns.
            listener.onRenderImage(pageOrientation, width, height, bitmapHolder, imagePurpose, true, decodeRect);
            bitmapHolder.release();
            // to keep the stats up to date
            imageCache.getStats().log(width, height, null, null, true, null);
        } else {
            // -- here we need to order the image from image decoding thread
            // -- but before that we check if the same image has already been
            // -- submitted for decoding and if so then we just add the listener
            // -- to the list of listeners for that job
            ImageRenderJob job = null;
            for (ImageRenderJob tmpJob : mJobs) {
                // A request matches a pending job on the identity of pageOrientation, on width and
                // height, and on a rect that is equal or null in both; imagePurpose is not
                // compared.
                if (tmpJob.pageOrientation == pageOrientation && tmpJob.width == width && tmpJob.height == height && ((tmpJob.rect != null && tmpJob.rect.equals(decodeRect)) || tmpJob.rect == decodeRect)) {
                    job = tmpJob;
                    break;
                }
            }
            if (job == null) {
                if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
                    // A thumbnail request needs processed thumbnails, because thumbnail file names
                    // are resolved from that list.
                    if (pageOrientation.areThumbnailsProcessed() == false || pageOrientation.getThumbnails() == null) {
                        throw new IllegalStateException("Thumbnails must exist");
                    }
                }
                ImageRenderJob newJob = new ImageRenderJob();
                newJob.pageOrientation = pageOrientation;
                newJob.width = width;
                newJob.height = height;
                newJob.listeners = new ArrayList<WeakReference<RenderListener>>();
                newJob.listeners.add(new WeakReference<RenderListener>(listener));
                newJob.imagePurpose = imagePurpose;
                newJob.cacheKey = cacheKey;
                newJob.imageCache = imageCache;
                newJob.rect = decodeRect;
                mJobs.add(newJob);
                startJob(newJob);
            } else {
                // if the listener has been added previously, then just return;
                Log.debug("identical job already submitted");
                // The same listener is never added to a job twice; references that have been
                // cleared stay in the list until a cancel or the job's end.
                for (Iterator<WeakReference<RenderListener>> iterator = job.listeners.iterator(); iterator.hasNext(); ) {
                    WeakReference<RenderListener> listenerRef = iterator.next();
                    RenderListener existingListener = listenerRef.get();
                    if (existingListener != null && existingListener == listener) {
                        return;
                    }
                }
                // otherwise, add it to the end of the listener list
                job.listeners.add(new WeakReference<RenderListener>(listener));
                return;
            }
        }
        if (Log.isDebug()) {
            Log.debug(imageCache.getStats().dumpToString());
        }
    }

    /**
     * Removes this listener, and any cleared references, from every job. A job cancels its
     * operation only when its listener list becomes empty, so other listeners keep a shared job
     * running. i-- keeps the index in step after each removal.
     */
    public void cancelRenderings(RenderListener listener) {
        ArrayList<ImageRenderJob> cancelledJobs = new ArrayList<ImageRenderJob>();
        for (Iterator<ImageRenderJob> jobIterator = mJobs.iterator(); jobIterator.hasNext(); ) {
            ImageRenderJob job = jobIterator.next();
            for (int i = 0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> listenerRef = job.listeners.get(i);
                RenderListener existingListener = listenerRef.get();
                if (existingListener == null || existingListener == listener) {
                    job.listeners.remove(listenerRef);
                    i--;
                    if (job.listeners.size() == 0) {
                        cancelledJobs.add(job);
                        job.operation.cancel();
                        job.isCancelled = true;
                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }
        if (Log.isDebug()) {
            Log.debug("found " + cancelledJobs.size() + " jobs to be cancelled");
        }
        // Jobs are removed after the loop, so mJobs is not changed while its iterator is in use.
        mJobs.removeAll(cancelledJobs);
    }

    private void startJob(ImageRenderJob job) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: " + job.pageOrientation.getPage().getIndexInIssue());
        }
        ImageRenderOperation operation = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
        operation.setListener(this);
        // The job is stored as user info so that the completion callbacks can find it from the
        // operation alone.
        operation.setUserInfo(job);
        job.operation = operation;
        mRuleEngine.addOperation(operation);
    }

    // --- implementation of Operation - Listener protocol

    @Override
    public void operationDidFinish(final Operation operation, final Object result) {

        // Posting moves the result onto the main-thread handler whatever thread reports it, which
        // keeps all changes to mJobs on that thread.
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {

                Bitmap bitmap = (Bitmap) result;
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

                ImageCache imageCache = job.imageCache;
                String cacheKey = job.cacheKey;
                ReferenceCount<Bitmap> bitmapHolder = null;
                // if no caching has happened - the cacheKey may be set to null
                // - so add only if cacheKey is not null
                if (cacheKey != null && imageCache != null) {
                    // The bitmap is cached even when the job was cancelled, so a later request for
                    // the same key can hit the cache.
                    bitmapHolder = imageCache.addBitmapToCache(cacheKey, bitmap);
                }
                // The job is removed before the listeners run, so a request made inside a callback
                // either hits the cache or starts a new job.
                mJobs.remove(job);
                if (!job.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : job.listeners) {
                        RenderListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onRenderImage(job.pageOrientation, job.width, job.height, bitmapHolder, job.imagePurpose, false, job.rect);
                        }
                    }
                }
                // The cache's reference is given back whether or not a listener took the bitmap.
                if (bitmapHolder != null) {
                    bitmapHolder.release();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, Exception error) {

        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // On failure nothing is cached, and the job is removed, so a later identical
                // request starts a new job.
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
                mJobs.remove(job);
                // The listeners are told with no bitmap, as when nothing was cached.
                if (!job.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : job.listeners) {
                        RenderListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onRenderImage(job.pageOrientation, job.width, job.height, null, job.imagePurpose, false, job.rect);
                        }
                    }
                }
            }

        });
    }

}
