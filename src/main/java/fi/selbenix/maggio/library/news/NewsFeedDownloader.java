/*
 * Downloads one feed through a single reusable URLDownload, decodes the JSON with Gson using a
 * custom Date deserializer, and reports a NewsResponse or null to one listener. The ETag of the
 * last parsed response is sent as If-None-Match on later downloads.
 */
package fi.selbenix.maggio.library.news;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.HttpURLConnection;
import java.util.Date;

public class NewsFeedDownloader extends URLDownload.Listener {

    public interface Listener {
        void onNewsFeedDownloaded(@Nullable NewsResponse newsResponse);
    }

    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mFeedDownload;
    private final Gson mGson;
    /**
     * Null until the first successful parse.
     */
    private @Nullable String mEtag;
    private final Listener mListener;

    public NewsFeedDownloader(
            @NonNull IUrlDownloadQueue downloadQueue,
            @NonNull URLDownload feedDownload
            , @NonNull Listener listener) {
        mDownloadQueue = downloadQueue;
        mFeedDownload = feedDownload;
        // This instance receives the completion of every queued run of the same download object.
        mFeedDownload.setListener(this);
        mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeDeserializer()).create();
        mListener = listener;
    }

    public void download() {
        if (mEtag != null) {
            mFeedDownload.setRequestHeader("If-None-Match", mEtag);
        }
        mDownloadQueue.queueDownload(mFeedDownload);
    }

    @Override
    public void onCompletion(URLDownload download, boolean completed, Exception exception) {
        NewsResponse newsResponse = null;
        if (completed
                && (download.getHttpStatusCode() == HttpURLConnection.HTTP_OK
                    || download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL)) { // HTTP_PARTIAL is 206
            try {
                // mEtag changes only after a successful parse. A parse failure is logged and
                // leaves the result null.
                newsResponse = mGson.fromJson(download.getResponseAsUTF8String(), NewsResponse.class);
                mEtag = download.getEtag();
            } catch (Exception e) {
                Log.error(e);
            }
        }
        // Called on every completion, with null for a failure, for a status other than 200 or 206
        // (304 included), or for a parse error.
        mListener.onNewsFeedDownloaded(newsResponse);
    }
}
