package fi.selbenix.richiekit.interfaces;

import fi.selbenix.richiekit.URLDownload;

/**
 * Interface for the download queue.
 */
public interface IUrlDownloadQueue {

    /**
     * Get the download factory for creating requests.
     */
    public UrlDownloadFactory getUrlDownloadFactory();

    /**
     * Queue a download.
     */
    public void queueDownload(URLDownload request);
}
