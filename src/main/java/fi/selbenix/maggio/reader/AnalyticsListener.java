package fi.selbenix.maggio.reader;

import java.util.Date;

/**
 * The host app's listener for what the reader's user does.
 */
public interface AnalyticsListener {

    /**
     * The issue that an event is about.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }

    /**
     * @param pageNumber the page's 1-based number in the issue
     * @param transition how the user got there, such as "swipe" or "tap"
     * @param orientation "portrait" or "landscape"
     */
    void onNavigatedToPage(AnalyticsInfo info, int pageNumber, String contentName, String categoryName,
                           String classification, String transition, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo info, String transition, String orientation);

    /**
     * Orientation is the new one, "portrait" or "landscape".
     */
    void onRotated(AnalyticsInfo info, String orientation);

    /**
     * The last call for an issue's reading session; a listener that holds back events must write
     * them here.
     */
    void onIssueReadingActivityDestroy(AnalyticsInfo info);
}
