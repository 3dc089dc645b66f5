/*
 * Wraps an Issue for the view layer and builds the spread and page view models it needs. The
 * constructor first makes one SpreadViewModel per spread, then looks up each of the issue's pages
 * inside those spreads, so mPages holds the same PageViewModel objects the spreads own rather than
 * copies. Most other methods simply forward to the wrapped Issue. addSlotInfos later inserts extra
 * ad spreads and pages into both lists and shifts the index of every spread and page after each
 * insertion, so the two lists stay aligned with their stored positions.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // mSpreads has to be set before the next line, because createPageViewModels searches it to
        // find each page's view model.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> result = new ArrayList<>();
        for (Spread spread : spreads) {
            result.add(new SpreadViewModel(spread, issueViewModel));
        }
        return result;
    }

    /**
     * For each page, the spreads are scanned in order and the first spread that returns a view
     * model wins, so the cost grows with pages times spreads. A page that no spread claims aborts
     * construction with IllegalStateException instead of leaving a null entry in the list.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> result = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            PageViewModel pageViewModelForPage = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModelForPage = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModelForPage != null) {
                    break;
                }
            }
            if (pageViewModelForPage == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            result.add(pageViewModelForPage);
        }
        return result;
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    public String getID() {
        return mIssue.getID();
    }

    public PageViewModel getPage(int index) {
        return mPages.get(index);
    }

    public int pageCount() {
        return mPages.size();
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    /**
     * Returns a new array, so spreads inserted later by addSlotInfos do not appear in an array
     * that was fetched earlier.
     */
    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public int getGridPortraitColumns() {
        return mIssue.getGridPortraitColumns();
    }

    public int getGridCellSpacing() {
        return mIssue.getGridCellSpacing();
    }

    public Size sizeOfGridThumbnailInOrientation(Issue.Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    /**
     * Each info's spread index counts positions before any insertion; spreadOffset adds the number
     * of ad spreads already inserted in this call, which holds for infos in ascending spread
     * order. Example: infos for spreads 2 and 5 give an insert at 2, then 5 + 1 = 6. If the spread
     * at the target position has no first page, the info is skipped and the offset is not raised.
     */
    public void addSlotInfos(List<SlotAdInfo> slotAdInfos) {
        int spreadOffset = 0;
        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            int spreadIndex = slotAdInfo.getSpreadIndex() + spreadOffset;
            SpreadViewModel previousSpreadViewModel = mSpreads.get(spreadIndex);
            PageViewModel leadingPage = previousSpreadViewModel.getFirstPage();
            if (leadingPage != null) {
                int pageIndex = leadingPage.getIndexInIssue();
                // The ad spread takes the position of the spread it displaces, and its page takes
                // that spread's leading page index.
                SpreadViewModel slotAdSpreadViewModel = new SpreadViewModel(slotAdInfo, spreadIndex, pageIndex, this);
                // Only the ad spread's left page goes into mPages, so each insertion moves later
                // pages by exactly one slot.
                mPages.add(pageIndex, slotAdSpreadViewModel.getLeftPage());
                mSpreads.add(spreadIndex, slotAdSpreadViewModel);
                // Must run after both insertions: the loop starts at spreadIndex + 1, which skips
                // the new ad spread and begins with the displaced spread. Example: an ad at spread
                // 3, page 5 turns old spread 3 into 4 and its pages 5 and 6 into 6 and 7.
                incrementIndexInIssueOfSubsequentSpreads(spreadIndex);
                spreadOffset++;
            }
        }
    }

    private void incrementIndexInIssueOfSubsequentSpreads(int spreadIndexWhereSlotWasAdded) {
        for (int spreadIndex = spreadIndexWhereSlotWasAdded + 1; spreadIndex < mSpreads.size(); spreadIndex++) {
            SpreadViewModel spreadViewModel = mSpreads.get(spreadIndex);
            spreadViewModel.incrementIndexInIssue();
            List<PageViewModel> pages = spreadViewModel.getPages();
            for (PageViewModel page : pages) {
                page.incrementIndexInIssue();
            }
        }
    }

    /**
     * Only spreads flagged as slot ad spreads are touched; ordinary spreads are left as they are.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    /**
     * Package-private so PageViewModel can attach the underlying Issue to the Page it builds for a
     * slot ad.
     */
    Issue getIssue() {
        return mIssue;
    }
}
