/*
 * Captures one of three states of the news list, built only through the package-private factories:
 * loading shows the progress bar, failed shows the failure view, and loaded carries the feed. Grid
 * visibility is not stored; it is derived from whether a feed is present.
 */
package fi.selbenix.maggio.library.news;

/**
 * What the news list shows: progress, the failure text or the articles.
 */
public class ViewModel {
    private final boolean mProgressBarVisible;
    private final boolean mLoadingFailedViewVisible;
    private final NewsResponse mNewsResponse;

    private ViewModel(boolean progressBarVisible, boolean loadingFailedViewVisible, NewsResponse newsResponse) {
        mProgressBarVisible = progressBarVisible;
        mLoadingFailedViewVisible = loadingFailedViewVisible;
        mNewsResponse = newsResponse;
    }

    static ViewModel loading() {
        return new ViewModel(true, false, null);
    }

    static ViewModel failed() {
        return new ViewModel(false, true, null);
    }

    static ViewModel loaded(NewsResponse newsResponse) {
        return new ViewModel(false, false, newsResponse);
    }

    public boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }

    public boolean isLoadingFailedViewVisible() {
        return mLoadingFailedViewVisible;
    }

    /**
     * True only for a loaded model with a non-null feed. loaded(null) yields a model in which all
     * three views are hidden.
     */
    public boolean isGridViewVisible() {
        return mNewsResponse != null;
    }

    public NewsResponse getNewsResponse() {
        return mNewsResponse;
    }
}
