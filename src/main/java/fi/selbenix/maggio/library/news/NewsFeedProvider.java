/*
 * Keeps the last good NewsResponse for one feed and sends each download result to its registered
 * listeners. update() starts a download only when none is running. Every completion posts the last
 * good response, so a failed or unchanged refresh posts the earlier data again, or null if there
 * is none yet.
 */
package fi.selbenix.maggio.library.news;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedProvider implements NewsFeedDownloader.Listener {

    public interface NewsFeedUpdateListener {
        void onNewsFeedUpdated(@Nullable NewsResponse newsResponse);
    }

    private final List<NewsFeedUpdateListener> mNewsFeedUpdateListeners = new ArrayList<>();
    private final NewsFeedDownloader mNewsFeedDownloader;
    private @Nullable NewsResponse mLastSuccessfulUpdate;
    /**
     * Set from the start of a download until the downloader's callback; update() calls made in
     * between are ignored.
     */
    private boolean mUpdating;

    public NewsFeedProvider(
            @NonNull IUrlDownloadQueue downloadQueue,
            @NonNull URLDownload feedDownload) {
        mNewsFeedDownloader = new NewsFeedDownloader(downloadQueue, feedDownload, this);
        // Creating the provider starts its first download.
        update();
    }

    public @Nullable NewsResponse getLastSuccessfulUpdate() {
        return mLastSuccessfulUpdate;
    }

    public void update() {
        if (!mUpdating) {
            mUpdating = true;
            mNewsFeedDownloader.download();
        }
    }

    public void addListener(NewsFeedUpdateListener listener) {
        mNewsFeedUpdateListeners.add(listener);
    }

    public void removeListener(NewsFeedUpdateListener listener) {
        mNewsFeedUpdateListeners.remove(listener);
    }

    private void postResponse(NewsResponse newsResponse) {
        // A copy, so that a listener can remove itself from its callback.
        for (NewsFeedUpdateListener listener : new ArrayList<>(mNewsFeedUpdateListeners)) {
            listener.onNewsFeedUpdated(newsResponse);
        }
    }

    @Override
    public void onNewsFeedDownloaded(@Nullable NewsResponse newsResponse) {
        // Cleared before listeners run, so a listener can start a new update from its callback.
        mUpdating = false;
        // A null result keeps the previous one. For example, a 304 after a good load posts that
        // earlier response again.
        if (newsResponse != null) {
            mLastSuccessfulUpdate = newsResponse;
        }
        postResponse(mLastSuccessfulUpdate);
    }
}
