/*
 * Downloads the ad selector script through a shared download queue, with at most one request
 * outstanding, and hands the text to its listener. It remembers the ETag of the last delivered
 * script and sends it as If-None-Match on later requests; any reply with a status other than 200
 * or 206, such as a not-modified answer, delivers nothing.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.HttpURLConnection;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private final IUrlDownloadQueue mDownloadQueue;
    private SlotAdSelectorDownloaderListener mListener;
    private final URLDownload mAdSelectorDownload;
    private boolean mIsDownloading;
    private String mEtag;

    SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload urlDownload) {
        mIsDownloading = false;
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = urlDownload;

        // The same URLDownload object is reused for every request, so resuming is turned off and
        // the version header is set once here.
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", "65");
    }

    // ISlotAdSelectorDownloader
    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }

    @Override
    public void download() {
        // Calls while a request is queued or running are dropped.
        if (!mIsDownloading) {

            if (mEtag != null) {
                mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
            }

            mDownloadQueue.queueDownload(mAdSelectorDownload);

            mIsDownloading = true;
        }
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception e) {
        // A completion with no listener set is treated as a setup error.
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        mIsDownloading = false;
        boolean isHttpStatusCode200 = download.getHttpStatusCode() == HttpURLConnection.HTTP_OK;
        boolean isHttpStatusCode206 =
                download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL;
        boolean didSucceed = success && (isHttpStatusCode200 || isHttpStatusCode206);

        if (didSucceed) {
            String adSelectorString = download.getResponseAsUTF8String();

            if (adSelectorString != null) {
                mListener.onAdSelectorDownloaded(adSelectorString);
                // The ETag is stored only after a delivery, so a failed or empty download keeps
                // the previous one.
                mEtag = download.getEtag();
            }
        }
    }
}
