/*
 * Registry for the whole process that hands out one NewsFeedProvider per feed URL, all sharing the
 * queue given at configuration. configureInstance must run once before getInstance.
 */
package fi.selbenix.maggio.library.news;

import android.support.annotation.NonNull;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedProviderHolder {

    private static NewsFeedProviderHolder INSTANCE;
    private final IUrlDownloadQueue mDownloadQueue;
    private final Map<String, NewsFeedProvider> mNewsFeedProviders = new HashMap<>();

    private NewsFeedProviderHolder(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    /**
     * Throws IllegalStateException until configureInstance has run.
     */
    public static NewsFeedProviderHolder getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("NewsFeedProviderHolder instance not configured");
        }
        return INSTANCE;
    }

    /**
     * A second call throws, so the queue stays fixed once set.
     */
    public static void configureInstance(IUrlDownloadQueue downloadQueue) {
        if (INSTANCE != null) {
            throw new IllegalStateException("NewsFeedProviderHolder instance already configured");
        }
        INSTANCE = new NewsFeedProviderHolder(downloadQueue);
    }

    /**
     * Keyed by the exact URL string. The first call for a URL creates a provider, which starts
     * downloading at once. Later calls share that provider and its cached response, and providers
     * are never removed.
     */
    public NewsFeedProvider getNewsFeedProvider(@NonNull String url) {
        NewsFeedProvider newsFeedProvider;
        if (mNewsFeedProviders.containsKey(url)) {
            newsFeedProvider = mNewsFeedProviders.get(url);
        } else {
            newsFeedProvider = new NewsFeedProvider(mDownloadQueue,
                    mDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(url)));
            mNewsFeedProviders.put(url, newsFeedProvider);
        }
        return newsFeedProvider;
    }
}
