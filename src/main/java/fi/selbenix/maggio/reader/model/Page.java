/*
 * Models one page of an issue, built from a JSON dictionary that must carry indexInIssue, guid and
 * at least one of the portrait or landscape page orientations, and written back out through
 * jsonRepresentationInternal. Each orientation object is linked back to this page via setPage.
 * mPageOrientations is rebuilt from the two orientation fields by the JSON constructor and by the
 * orientation setters. The layout helpers combine the chosen orientation's page size with settings
 * read from the owning Issue and Spread to compute fitted image sizes, zoom limits and thumbnail
 * sizes, so those links must be set before the helpers are called.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel {
    private String mGuid;
    private String mAnalyticsID;
    private int mIndexInIssue;

    private String mAdID;
    private boolean mAdLoaded;

    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;
    /**
     * Derived list of the non-null orientations, portrait before landscape; it stays null after
     * the no-argument constructor until one of the orientation setters runs.
     */
    private ArrayList<PageOrientation> mPageOrientations;

    private Article mArticle;
    private Spread mSpread;
    private Issue mIssue;

    /**
     * Read from and written to JSON; when the key is absent on parse it stays false.
     */
    private boolean mNoAdsAfter;

    /**
     * True if the page is a slot ad page.
     */
    private boolean mIsSlotAdPage;

    public Page() {
        super();
    }

    /**
     * Required keys are read with getInt and getString, which throw JSONException if absent;
     * optional strings are read only when present and otherwise stay null.
     */
    public Page(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        mIndexInIssue = dictionary.getInt("indexInIssue");
        mGuid = dictionary.getString("guid");

        if (dictionary.has("analyticsID")) {
            mAnalyticsID = dictionary.getString("analyticsID");
        }

        if (dictionary.has("adID")) {
            mAdID = dictionary.getString("adID");
        }

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the orientation null; each parsed orientation gets a back-reference to this page.
        if (!dictionary.isNull("portraitPageOrientation")) {
            mPortraitPageOrientation = new PageOrientation(dictionary.getJSONObject("portraitPageOrientation"));
            mPortraitPageOrientation.setPage(this);
        }
        if (!dictionary.isNull("landscapePageOrientation")) {
            mLandscapePageOrientation = new PageOrientation(dictionary.getJSONObject("landscapePageOrientation"));
            mLandscapePageOrientation.setPage(this);
        }

        if (dictionary.has("noAdsAfter")) {
            mNoAdsAfter = dictionary.getBoolean("noAdsAfter");
        }

        // Must run after both orientation fields are assigned so that the list reflects what was
        // parsed.
        updatePageOrientations();
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        // Adds this page's fields to the base dictionary, leaving out null strings and null
        // orientations; mAdLoaded, mIsSlotAdPage and the article, spread and issue links are not
        // serialized.
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("indexInIssue", mIndexInIssue);

        if (mGuid != null) {
            dictionary.put("guid", mGuid);
        }
        if (mAnalyticsID != null) {
            dictionary.put("analyticsID", mAnalyticsID);
        }

        if (mAdID != null) {
            dictionary.put("adID", mAdID);
        }

        if (mPortraitPageOrientation != null) {
            dictionary.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            dictionary.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }

        // Written unconditionally, even when false, unlike the optional string keys.
        dictionary.put("noAdsAfter", mNoAdsAfter);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("indexInIssue");
        requiredKeys.add("guid");
        return requiredKeys;
    }

    @Override
    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        if (super.isValidJSON(dictionary)) {
            // On top of the base class checks, the dictionary is accepted only if at least one
            // orientation is present and non-null, which matches the constructor's tolerance of
            // either one missing.
            if (!dictionary.isNull("portraitPageOrientation") || !dictionary.isNull("landscapePageOrientation")) {
                return true;
            } else {
                Log.error("Dictionary is missing keys 'portraitPageOrientation' and/or 'landscapePageOrientation', json: '" + dictionary + "'.");
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        super.awakeFromJSONRepresentation(dictionary);

        // Forwards the post-parse hook to whichever orientations exist.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    @Override
    public String toString() {
        StringBuilder valueAsString = new StringBuilder();
        // Identifies the instance by the hex of the superclass hashCode rather than by guid, then
        // lists the index, the ad ID when set, and noAdsAfter.
        valueAsString.append("Page@").append(Integer.toHexString(super.hashCode())).append("{");
        valueAsString.append(" indexInIssue=").append(mIndexInIssue);

        if (mAdID != null) {
            valueAsString.append(", adID=").append(mAdID);
        }

        valueAsString.append(", noAdsAfter=").append(mNoAdsAfter);

        valueAsString.append(" }");
        return valueAsString.toString();
    }

    public String getGuid() {
        return mGuid;
    }
    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }
    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }
    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public String getAdID() {
        return mAdID;
    }
    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }
    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    /**
     * A page counts as an ad when it has an ad ID or has been flagged as a slot ad page;
     * wantsFullscreenLayout reuses this, so ad pages skip the zoom scaling below.
     */
    public boolean isAdPage() {
        return mAdID != null || isSlotAdPage();
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }
    public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
        // Detaches the outgoing orientation so it no longer points back to this page; the new
        // value must be non-null, because setPage is called on it next and a null argument throws
        // NullPointerException.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }

        mPortraitPageOrientation = portraitPageOrientation;
        mPortraitPageOrientation.setPage(this);

        updatePageOrientations();
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }
    public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }

        mLandscapePageOrientation = landscapePageOrientation;
        mLandscapePageOrientation.setPage(this);

        updatePageOrientations();
    }

    /**
     * Returns the internal list itself, not a copy, and that list is replaced whenever an
     * orientation setter runs.
     */
    public ArrayList<PageOrientation> getPageOrientations() {
        return mPageOrientations;
    }

    public Article getArticle() {
        return mArticle;
    }
    public void setArticle(Article article) {
        mArticle = article;
    }

    public Spread getSpread() {
        return mSpread;
    }
    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Issue getIssue() {
        return mIssue;
    }
    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }
    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }
    public void setSlotAdPage(boolean isSlotAdPage) {
        mIsSlotAdPage = isSlotAdPage;
    }

    public boolean wantsFullscreenLayout() {
        return isAdPage();
    }

    /**
     * Only PORTRAIT and LANDSCAPE can match; any other orientation value yields false.
     */
    public boolean hasPageOrientationForOrientation(Issue.Orientation orientation) {
        if (orientation == Issue.Orientation.PORTRAIT) {
            return mPortraitPageOrientation != null;
        } else if (orientation == Issue.Orientation.LANDSCAPE) {
            return mLandscapePageOrientation != null;
        }

        return false;
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));
        // Any orientation other than PORTRAIT returns the landscape field, so the assertion above
        // is what guards against asking for an absent or unknown orientation.
        return orientation == Issue.Orientation.PORTRAIT ? mPortraitPageOrientation : mLandscapePageOrientation;
    }

    public Size scaledImageSize(Size boundingSize, Issue.Orientation orientation, boolean canUpscale) {
        return scaledImageSize((int)boundingSize.width, (int)boundingSize.height, orientation, canUpscale);
    }

    public Size scaledImageSize(int boundingWidth, int boundingHeight, Issue.Orientation orientation, boolean canUpscale) {
        Size pageSize = getPageOrientation(orientation).getPageSize();
        Assertions.assertTrue(pageSize.width > 0.0 && pageSize.height > 0.0);

        // Without upscaling, a page that already fits the bounds is returned at its native size,
        // and the returned object is the orientation's own Size instance rather than a copy.
        if (!canUpscale && pageSize.width <= boundingWidth && pageSize.height <= boundingHeight) {
            return pageSize;
        } else {
            Size size = pageSize.scaleToFitInSize(boundingWidth, boundingHeight);
            float screenWidth = getIssue().getScreenSizeForOrientation(orientation).width;

            // When the bounds are narrower than half the issue's screen width for this
            // orientation, the page is fitted once more into the first result. For example, a
            // 1000x1400 page in 300x600 bounds first fits to 300x420; on a 1000-wide screen, 300 <
            // 500, and refitting into 300x420 gives 300x420 again.
            size = boundingWidth < screenWidth / 2 ? pageSize.scaleToFitInSize(size) : size;
            // Holds for whole-number bounds, because scaleToFitInSize sets one side to the target
            // and rounds the other, or snaps to the target itself.
            Assertions.assertTrue(size.width == (int)size.width && size.height == (int)size.height);

            return size;
        }
    }

    public IntSize maximumZoomedViewSizeForOrientation(Issue.Orientation orientation, float screenDensity) {
        Issue issue;

        Assertions.assertTrue(orientation.isValid());
        issue = getIssue();
        Assertions.assertTrue(issue != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);

        Size pageSize = pageOrientation.getPageSize();

        IntSize maxPageSize;

        // Non-ad pages get a zoom limit, while ad pages (fullscreen layout) are capped at their
        // unscaled page size.
        if (!wantsFullscreenLayout()) {
            float maximumZoomFactor = issue.getMaximumZoomFactor();
            float customMaximumZoomFactor = issue.getCustomMaximumZoomFactor();

            if (pageOrientation.getOriginalPageSize() != null) {
                /*
                 * The original page width is given in points (1/72 inch);
                 * zoom so that the page can reach its original physical
                 * width on this screen.
                 */
                float originalPageWidth = pageOrientation.getOriginalPageSize().width;
                float renderedPageWidth = pageSize.width;
                // Divides the original width, converted from points to inches, by the rendered
                // width divided by screenDensity. A positive custom maximum from the issue then
                // multiplies this factor; otherwise it is left unchanged. The issue's regular
                // maximum zoom factor is not used on this path.
                float zoomFactor = originalPageWidth / 72 / (renderedPageWidth / screenDensity);

                // Check if there's a global zoom factor set.
                if (customMaximumZoomFactor > 0) {
                    zoomFactor *= customMaximumZoomFactor;
                } else {
                    zoomFactor *= 1;
                }

                // Finally scale the content size accordingly.
                maxPageSize = pageSize.scale(zoomFactor).getIntSize();
            } else {
                /*
                 * If there is no original page size information
                 * available we simply use the configured maximum
                 * zoom factor.
                 */
                if (customMaximumZoomFactor > 0) {
                    // Without an original size, a positive custom maximum takes precedence over
                    // the issue's regular maximum; getIntSize then truncates, so a scaled width of
                    // 100.7 becomes 100.
                    maxPageSize = pageSize.scale(customMaximumZoomFactor).getIntSize();
                } else {
                    maxPageSize = pageSize.scale(maximumZoomFactor).getIntSize();
                }
            }

        } else {
            maxPageSize = pageSize.getIntSize();
        }

        return maxPageSize;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        Issue issue;
        Size pageSize;

        Assertions.assertTrue(orientation.isValid());
        issue = getIssue();
        Assertions.assertTrue(issue != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        pageSize = getPageOrientation(orientation).getPageSize();
        if (!wantsFullscreenLayout()) {
            // Unlike the view size above, the render size uses only the issue's regular maximum
            // zoom factor and ignores both the original page size and any custom factor.
            return pageSize.scale(issue.getMaximumZoomFactor()).getIntSize();
        } else {
            return pageSize.getIntSize();
        }
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation orientation) {
        Issue issue;
        Assertions.assertTrue(orientation.isValid());
        issue = getIssue();
        Assertions.assertTrue(issue != null);
        Assertions.assertTrue(getSpread() != null);

        Issue.Orientation thumbnailOrientation = orientation;

        // A spread with a forced orientation overrides the requested one when choosing the page
        // orientation whose thumbnails are read.
        if (getSpread().hasForcedPageOrientation()) {
            thumbnailOrientation = getSpread().getForcedPageOrientation();
        }

        PageOrientation pageOrientation = getPageOrientation(thumbnailOrientation);
        Assertions.assertTrue(pageOrientation != null);

        ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();
        Assertions.assertTrue(thumbnails.size() > 0);

        boolean hasPortrait = hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
        boolean hasLandscape = hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);

        Thumbnail thumbnail;

        // For a portrait-only page in an issue that uses spread layout, a portrait request takes
        // the last thumbnail and a landscape request takes the first; every other case takes the
        // first. This choice tests the requested orientation, not the one the spread may have
        // forced.
        if (hasPortrait && !hasLandscape && getIssue().usesSpreadLayout()) {
            if (orientation == Issue.Orientation.PORTRAIT) {
                thumbnail = thumbnails.get(thumbnails.size() - 1);
            } else {
                thumbnail = thumbnails.get(0);
            }
        } else {
            thumbnail = thumbnails.get(0);
        }

        return thumbnail.getSize();
    }


    // Private

    private void updatePageOrientations() {
        // Builds a fresh list each time instead of editing the old one, so a list obtained earlier
        // from getPageOrientations no longer reflects later changes.
        mPageOrientations = new ArrayList<>();

        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }

        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }
}
