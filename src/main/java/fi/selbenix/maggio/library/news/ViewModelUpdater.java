package fi.selbenix.maggio.library.news;

import android.support.annotation.NonNull;

/**
 * Turns a news feed's updates into news list view models: loading until the first answer, then
 * the articles, or the failure when there has never been a good answer.
 */
public class ViewModelUpdater implements NewsFeedProvider.NewsFeedUpdateListener {

    public interface Listener {
        void onViewModelUpdate(@NonNull ViewModel viewModel);
    }

    private final NewsFeedProvider mProvider;
    private final Listener mListener;

    public ViewModelUpdater(NewsFeedProvider provider, Listener listener) {
        mProvider = provider;
        mListener = listener;
        // Registers before reading the last update, so an update that lands in between still
        // reaches the listener.
        provider.addListener(this);
        NewsResponse lastUpdate = provider.getLastSuccessfulUpdate();
        if (lastUpdate != null) {
            listener.onViewModelUpdate(ViewModel.loaded(lastUpdate));
        } else {
            listener.onViewModelUpdate(ViewModel.loading());
            // Without a stored answer it sends the loading state first and then asks for a feed.
            // The provider's answer replaces the loading state.
            provider.update();
        }
    }

    @Override
    public void onNewsFeedUpdated(NewsResponse newsResponse) {
        // A null update means the feed failed.
        mListener.onViewModelUpdate(newsResponse != null ? ViewModel.loaded(newsResponse) : ViewModel.failed());
    }

    /**
     * The provider keeps this updater, and through it the listener, until this runs.
     */
    public void onDestroy() {
        mProvider.removeListener(this);
    }
}
