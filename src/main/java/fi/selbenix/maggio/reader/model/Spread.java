/*
 * Groups page indexes into one spread with an optional forced orientation and a thumbnail-layout
 * flag, and stores them in JSON. After construction from XML or JSON it knows only indexes; link
 * attaches it to its issue, resolves the indexes to Page objects and points each page back at it.
 * allImageSizes depends on that link, since it reads grid sizes and the spread-layout setting from
 * the issue.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One or two pages shown side by side, optionally always in one page orientation.
 */
public class Spread extends BaseModel {
    private ArrayList<Integer> mPageIndexes;
    private Issue.Orientation mForcedPageOrientation;
    private boolean mShouldUseLandscapeLayoutForThumbnails;
    /**
     * Set only by link and not written to JSON.
     */
    private Issue mIssue;
    private int mIndexInIssue;
    /**
     * Filled by link and empty until then.
     */
    private final ArrayList<Page> mPages = new ArrayList<>();

    Spread(ArrayList<Integer> pageIndexes, Issue.Orientation forcedPageOrientation, boolean shouldUseLandscapeLayoutForThumbnails) {
        mPageIndexes = pageIndexes;
        mForcedPageOrientation = forcedPageOrientation;
        mShouldUseLandscapeLayoutForThumbnails = shouldUseLandscapeLayoutForThumbnails;
    }

    Spread(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        mPageIndexes = Issue.intList(dictionary.getJSONArray("pageIndexes"));
        if (dictionary.has("forcedPageOrientation")) {
            mForcedPageOrientation = Issue.Orientation.valueOf(dictionary.getString("forcedPageOrientation"));
        }
        // A missing flag reads as false, and a missing forced orientation stays null, meaning
        // none.
        mShouldUseLandscapeLayoutForThumbnails = dictionary.optBoolean("shouldUseLandscapeLayoutForThumbnails");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("pageIndexes", Issue.jsonArray(mPageIndexes));
        if (mForcedPageOrientation != null) {
            dictionary.put("forcedPageOrientation", mForcedPageOrientation.name());
        }
        dictionary.put("shouldUseLandscapeLayoutForThumbnails", mShouldUseLandscapeLayoutForThumbnails);
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("pageIndexes");
        return requiredKeys;
    }

    void link(Issue issue, int indexInIssue) {
        mIssue = issue;
        mIndexInIssue = indexInIssue;
        // Clearing first makes a repeated link rebuild the list instead of appending duplicates.
        mPages.clear();
        for (int pageIndex : mPageIndexes) {
            // Each index must be a valid position in the issue's page list, or get throws
            // IndexOutOfBoundsException.
            Page page = issue.getPages().get(pageIndex);
            page.setSpread(this);
            mPages.add(page);
        }
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != null;
    }

    public Issue.Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mShouldUseLandscapeLayoutForThumbnails;
    }

    /**
     * The page's image size, then the sizes of its thumbnails in ascending order: the size of the
     * page in a contents grid cell, and for a portrait-only page of a spread layout issue also its
     * smaller size in the landscape grid, where it shares a cell with its neighbour.
     */
    public ArrayList<Size> allImageSizes(Page page, Issue.Orientation orientation) {
        ArrayList<Size> sizes = new ArrayList<>();
        sizes.add(page.getPageOrientation(orientation).getPageSize());
        boolean portraitOnly = !page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);
        // A portrait-only page in a spread-layout issue also appears in the landscape grid,
        // sharing one cell with the other pages of its spread; with a landscape cell of 300 by 200
        // and a two-page spread, its box is 150 by 200.
        if (portraitOnly && mIssue.usesSpreadLayout() && orientation == Issue.Orientation.PORTRAIT) {
            sizes.add(gridThumbnailSize(page, orientation, Issue.Orientation.LANDSCAPE, mPages.size()));
        }
        // The grid size for the requested orientation, with one page per cell.
        sizes.add(gridThumbnailSize(page, orientation, orientation, 1));
        return sizes;
    }

    private Size gridThumbnailSize(Page page, Issue.Orientation pageOrientation, Issue.Orientation gridOrientation, int pagesInCell) {
        Size cell = mIssue.sizeOfGridThumbnailInOrientation(gridOrientation);
        Size pageSize = page.getPageOrientation(pageOrientation).getPageSize();
        // The cast truncates the divided width, so a cell 301 wide split over two pages gives 150.
        return pageSize.scaleToFitInSize((int) (cell.width / pagesInCell), (int) cell.height);
    }
}
