package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

/**
 * The view model of a spread of the issue, or of a one-page spread that shows a slot ad.
 */
public class SpreadViewModel {
    private final Spread mSpread;
    private final SlotAdInfo mSlotAdInfo;
    private final List<PageViewModel> mPages = new ArrayList<>();
    private int mIndexInIssue;

    /**
     * Page view models follow the spread's page order; the index starts from the spread's own
     * index.
     */
    SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mSlotAdInfo = null;
        mIndexInIssue = spread.getIndexInIssue();
        for (Page page : spread.getPages()) {
            mPages.add(new PageViewModel(page, this, issueViewModel));
        }
    }

    /**
     * An ad spread has exactly one page and no Spread, so the Spread-based queries below give
     * false or null for it.
     */
    SpreadViewModel(SlotAdInfo slotAdInfo, int spreadIndex, int pageIndex, IssueViewModel issueViewModel) {
        mSpread = null;
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = spreadIndex;
        mPages.add(new PageViewModel(slotAdInfo, pageIndex, this, issueViewModel));
    }

    /**
     * Compares by identity; null when the page is not in this spread.
     */
    PageViewModel getPageViewModelForPage(Page page) {
        for (PageViewModel pageViewModel : mPages) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    public PageViewModel getFirstPage() {
        return mPages.isEmpty() ? null : mPages.get(0);
    }

    public PageViewModel getLastPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public PageViewModel getLeftPage() {
        return getFirstPage();
    }

    /**
     * Only a second page counts as the right page; a one-page spread gives null.
     */
    public PageViewModel getRightPage() {
        return mPages.size() > 1 ? mPages.get(1) : null;
    }

    public List<PageViewModel> getPages() {
        return mPages;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    /**
     * Changes only this view model's index, not the Spread's.
     */
    void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    /**
     * Tells the slot ad that it won't be shown, unless it already has been.
     */
    void invalidateSlotAdFlight() {
        if (mSlotAdInfo != null) {
            mSlotAdInfo.getSlotAdFlight().invalidate();
        }
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread != null && mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public boolean hasForcedPageOrientation() {
        return mSpread != null && mSpread.hasForcedPageOrientation();
    }

    public Issue.Orientation getForcedPageOrientation() {
        return mSpread != null ? mSpread.getForcedPageOrientation() : null;
    }

    /**
     * The page's frame in a container of the given size. In the two-page layout the pages of a
     * two-page spread share the width and meet in the middle; otherwise each page is centred in a
     * full-width slot, the second one to the right of the first. Ad pages fill their slot.
     */
    public Rect frameForPage(PageViewModel page, Size containerSize, Issue.Orientation spreadOrientation,
                             boolean twoPageLayout, boolean onePageLayout, boolean canUpscale, boolean thumbnailMode) {
        Issue.Orientation orientation = hasForcedPageOrientation() ? getForcedPageOrientation() : spreadOrientation;
        // Side by side only with exactly two pages, the two-page layout on and the one-page layout
        // off.
        boolean sideBySide = mPages.size() == 2 && twoPageLayout && !onePageLayout;
        // Example: in a 1000 x 700 container side by side, each slot is 500 wide. A 450 x 650
        // first page sits at left 50, the second at left 500, both at top 25. Not side by side,
        // the second page's slot starts at 1000, beyond the container width.
        int slotWidth = sideBySide ? (int) containerSize.width / 2 : (int) containerSize.width;
        int height = (int) containerSize.height;
        // A fullscreen page fills its slot whatever its image's proportions.
        Size size = page.getPage().wantsFullscreenLayout() ? new Size(slotWidth, height)
                : page.getPage().scaledImageSize(slotWidth, height, orientation, canUpscale);
        // The page must belong to this spread; otherwise indexOf gives -1 and the frame is
        // meaningless.
        int index = mPages.indexOf(page);
        int left;
        if (sideBySide) {
            left = index == 0 ? slotWidth - (int) size.width : slotWidth;
        } else {
            left = index * slotWidth + (slotWidth - (int) size.width) / 2;
        }
        int top = (height - (int) size.height) / 2;
        return new Rect(left, top, left + (int) size.width, top + (int) size.height);
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" + mIndexInIssue + ", " + mPages + "}";
    }
}
