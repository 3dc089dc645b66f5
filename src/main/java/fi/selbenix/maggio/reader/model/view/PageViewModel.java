/*
 * Presents one page to the view layer, either wrapping an existing Page or building a Page of its
 * own for a slot ad. The slot ad constructor makes a Page flagged as a slot ad page, with a
 * portrait and a landscape orientation that each have a 1×1 page size and a single 1×1 thumbnail,
 * so code that reads orientations and thumbnails finds entries. The page's position is kept in
 * mIndexInIssue, which IssueViewModel raises by one for each ad page inserted before it; the
 * wrapped Page's own index is not changed by that. Most other methods forward to the Page or its
 * Article.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Starts as the page's index and can move ahead of mPage.getIndexInIssue(), since
     * incrementIndexInIssue changes only this field.
     */
    private int mIndexInIssue;
    /**
     * Null for ordinary pages; a non-null value marks this as a slot ad page for isAdPage and
     * getSlotAdFlight.
     */
    private final SlotAdInfo mSlotAdInfo;

    PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    /**
     * The given index is written both into the new Page and into mIndexInIssue, so at first they
     * agree.
     */
    PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // Uses mPage, so it has to run after mPage is assigned above.
        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Issue.Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Issue.Orientation.LANDSCAPE, page));
    }

    private PageOrientation createPageOrientation(Issue.Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        // The page and its only thumbnail both get size 1×1; the thumbnail list is never empty, so
        // a lookup that falls back to the last thumbnail finds this one.
        pageOrientation.setPageSize(new Size(1, 1));
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1, 1));
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);
        return pageOrientation;
    }

    public Page getPage() {
        return mPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public boolean isAdPage() {
        // True for ad pages that come from the Page and for any slot ad page built by the second
        // constructor.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public SlotAdFlight getSlotAdFlight() {
        // Non-slot pages have no flight and get null.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public IntSize maximumZoomedViewSizeForOrientation(Issue.Orientation orientation, float zoomScale) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation, zoomScale);
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        // Pages without an Article give a null title; getKicker below follows the same rule.
        return article == null ? null : article.getTitle();
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        return article == null ? null : article.getKicker();
    }

    /**
     * Package-private; IssueViewModel calls it on each page of every spread after a newly inserted
     * ad spread.
     */
    void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
