/*
 * Turns the reader's navigation callbacks into named library events with issue and page attributes
 * and passes them to LibraryAnalytics.write. When configured to time page views, each page view is
 * held back as the one pending event. It is then written with its duration by the next page or
 * grid navigation, by closing the issue, or by an outside call to logPendingEvents. Every public
 * method synchronizes on the single enum instance, so the pending event and its start time are
 * always read and replaced together.
 */
package fi.selbenix.maggio.library.util;

import android.os.SystemClock;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.reader.AnalyticsListener;

/**
 * Writes what the reader's user does as library analytics events. When page views carry their
 * duration, a page view is written once the user leaves the page, or the app goes to the
 * background.
 */
public enum AnalyticsEventWriter implements AnalyticsListener {
    INSTANCE;

    private boolean mPageViewIncludesDuration;
    /**
     * At most one page view waits at a time, and it is replaced only after logPendingEvents has
     * written the previous one.
     */
    private LibraryEvent mPendingPageView;
    /**
     * Start of the pending view on the elapsedRealtime clock, which keeps counting in deep sleep
     * and ignores wall clock changes.
     */
    private long mPendingPageViewStart;

    public synchronized void configure(boolean pageViewIncludesDuration) {
        mPageViewIncludesDuration = pageViewIncludesDuration;
    }

    /**
     * Writes the page view that is waiting for its duration.
     */
    public synchronized void logPendingEvents() {
        if (mPendingPageView != null) {
            // Whole seconds, truncated: a view started at 10,000 ms and flushed at 12,500 ms gets
            // Duration 2.
            long seconds = (SystemClock.elapsedRealtime() - mPendingPageViewStart) / 1000;
            LibraryAnalytics.write(mPendingPageView.withAttribute("Duration", (int) seconds));
            mPendingPageView = null;
        }
    }

    @Override
    public synchronized void onNavigatedToPage(AnalyticsInfo info, int pageNumber, String contentName, String categoryName,
                                               String classification, String transition, String orientation) {
        // The previous page is flushed first, so its duration ends when this page is reached.
        logPendingEvents();
        LibraryEvent event = issueEvent("Viewed page", info)
                .withAttribute("PageNumber", pageNumber)
                .withAttribute("ContentName", contentName)
                .withAttribute("CategoryName", categoryName)
                .withAttribute("Classification", classification)
                .withAttribute("Transition", transition)
                .withAttribute("Orientation", orientation);
        if (mPageViewIncludesDuration) {
            mPendingPageView = event;
            mPendingPageViewStart = SystemClock.elapsedRealtime();
        } else {
            LibraryAnalytics.write(event);
        }
    }

    @Override
    public synchronized void onNavigatedToThumbnailGrid(AnalyticsInfo info, String transition, String orientation) {
        logPendingEvents();
        LibraryAnalytics.write(issueEvent("Opened contents", info)
                .withAttribute("Transition", transition)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public synchronized void onRotated(AnalyticsInfo info, String orientation) {
        LibraryAnalytics.write(issueEvent("Rotated", info).withAttribute("Orientation", orientation));
    }

    @Override
    public synchronized void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        logPendingEvents();
        LibraryAnalytics.write(issueEvent("Closed issue", info));
    }

    private static LibraryEvent issueEvent(String name, AnalyticsInfo info) {
        LibraryEvent event = LibraryEvent.obtain(name);
        // With null info the event carries only its name and the attributes the caller adds.
        if (info != null) {
            event.withAttribute("IssueID", info.getIssueID())
                    .withAttribute("IssueName", info.getIssueTitle())
                    .withAttribute("ProductName", info.getProductName())
                    .withAttribute("ProductTag", info.getProductTag());
        }
        return event;
    }
}
