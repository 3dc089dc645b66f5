/*
 * Describes one orientation of a page: its image and original sizes, its file reference, optional
 * thumbnails, links and HTML overlays, and two processing flags, all round-tripped through a JSON
 * dictionary. The flags can be set from any thread, and setting either to true posts a task to the
 * main thread that calls every registered listener. The page back-reference is set from outside
 * and is not written to JSON, so a freshly loaded instance has none until setPage is called.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's layout in one orientation: its image, links, overlays and thumbnails, and how far they
 * have been processed. Listeners hear of processing on the main thread.
 */
public class PageOrientation extends BaseModel {

    public interface Listener {
        void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation);

        void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation);
    }

    /**
     * One handler on the main looper, shared by all instances and created when the class loads.
     */
    private static final Handler MAIN_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    private Page mPage;
    private Issue.Orientation mOrientation;
    private Size mPageSize;
    private Size mOriginalPageSize;
    /**
     * Starts as an empty reference, and with no setter and a non-null value from the JSON
     * constructor, getPageFileReference never returns null.
     */
    private PageFileReference mPageFileReference = new PageFileReference();
    private ArrayList<Thumbnail> mThumbnails;
    /**
     * Both flags are volatile so that a value written on a worker thread is seen by readers on the
     * main thread.
     */
    private volatile boolean mThumbnailsProcessed;
    private volatile boolean mLargeImageProcessed;
    private ArrayList<ContentDataLink> mLinks;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    /**
     * Copy-on-write, so a listener can add or remove listeners during a callback without
     * disturbing the iteration in progress.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public PageOrientation() {
    }

    public PageOrientation(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        mOrientation = Issue.Orientation.valueOf(dictionary.getString("orientation"));
        mPageSize = new Size(dictionary.getJSONObject("pageSize"));
        if (dictionary.has("originalPageSize")) {
            mOriginalPageSize = new Size(dictionary.getJSONObject("originalPageSize"));
        }
        mPageFileReference = new PageFileReference(dictionary.getJSONObject("pageFileReference"));
        // For thumbnails, links and overlays, a missing key leaves the list null while a present
        // empty array gives an empty list; serialization writes only non-null lists, so the
        // difference survives a round trip.
        if (dictionary.has("thumbnails")) {
            JSONArray thumbnails = dictionary.getJSONArray("thumbnails");
            mThumbnails = new ArrayList<>();
            for (int i = 0; i < thumbnails.length(); i++) {
                mThumbnails.add(new Thumbnail(thumbnails.getJSONObject(i)));
            }
        }
        // Missing flags read as false.
        mThumbnailsProcessed = dictionary.optBoolean("thumbnailsProcessed");
        mLargeImageProcessed = dictionary.optBoolean("largeImageProcessed");
        if (dictionary.has("links")) {
            JSONArray links = dictionary.getJSONArray("links");
            mLinks = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) {
                mLinks.add(new ContentDataLink(links.getJSONObject(i)));
            }
        }
        if (dictionary.has("htmlOverlays")) {
            JSONArray overlays = dictionary.getJSONArray("htmlOverlays");
            mHtmlOverlays = new ArrayList<>();
            for (int i = 0; i < overlays.length(); i++) {
                mHtmlOverlays.add(new HtmlOverlay(overlays.getJSONObject(i)));
            }
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("orientation", mOrientation.name());
        dictionary.put("pageSize", mPageSize.jsonRepresentation());
        if (mOriginalPageSize != null) {
            dictionary.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        dictionary.put("pageFileReference", mPageFileReference.jsonRepresentation());
        if (mThumbnails != null) {
            JSONArray thumbnails = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                thumbnails.put(thumbnail.jsonRepresentation());
            }
            dictionary.put("thumbnails", thumbnails);
        }
        dictionary.put("thumbnailsProcessed", mThumbnailsProcessed);
        dictionary.put("largeImageProcessed", mLargeImageProcessed);
        if (mLinks != null) {
            JSONArray links = new JSONArray();
            for (ContentDataLink link : mLinks) {
                links.put(link.jsonRepresentation());
            }
            dictionary.put("links", links);
        }
        if (mHtmlOverlays != null) {
            JSONArray overlays = new JSONArray();
            for (HtmlOverlay overlay : mHtmlOverlays) {
                overlays.put(overlay.jsonRepresentation());
            }
            dictionary.put("htmlOverlays", overlays);
        }
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        // These match the keys the constructor reads with getString and getJSONObject;
        // originalPageSize, thumbnails, links and overlays stay optional.
        requiredKeys.add("orientation");
        requiredKeys.add("pageSize");
        requiredKeys.add("pageFileReference");
        return requiredKeys;
    }

    void awakeFromJSONRepresentation() {
        // Forwards to the inherited version with null.
        awakeFromJSONRepresentation(null);
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Issue.Orientation orientation) {
        mOrientation = orientation;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    /**
     * Setting it tells the listeners.
     */
    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
        // Only a change to true notifies, and resetting to false is silent. The notification is
        // posted, so even a call made on the main thread reaches listeners later, after the
        // current task.
        if (thumbnailsProcessed) {
            notifyListeners(true);
        }
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    /**
     * Setting it tells the listeners.
     */
    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
        // As with thumbnails, only true notifies, here through the large-image callback.
        if (largeImageProcessed) {
            notifyListeners(false);
        }
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public void setLinks(ArrayList<ContentDataLink> links) {
        mLinks = links;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    void addHtmlOverlay(HtmlOverlay htmlOverlay) {
        // Created on first use, so an orientation that never got an overlay keeps a null list.
        if (mHtmlOverlays == null) {
            mHtmlOverlays = new ArrayList<>();
        }
        mHtmlOverlays.add(htmlOverlay);
    }

    public void addListener(Listener listener) {
        // A listener equal to one already registered is not added again, so it gets one callback
        // per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * The flag picks the callback: true for thumbnails, false for the large image.
     */
    private void notifyListeners(final boolean thumbnails) {
        MAIN_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, not when it was posted, so a listener
                // removed in between gets no callback and one added in between does.
                for (Listener listener : mListeners) {
                    if (thumbnails) {
                        listener.onPageOrientationThumbnailsProcessed(PageOrientation.this);
                    } else {
                        listener.onPageOrientationLargeImageProcessed(PageOrientation.this);
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        return "PageOrientation{" + mOrientation + " of " + mPage + "}";
    }
}
