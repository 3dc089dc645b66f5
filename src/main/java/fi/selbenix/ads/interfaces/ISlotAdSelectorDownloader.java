package fi.selbenix.ads.interfaces;

/**
 * Downloads the ad selector script.
 */
public interface ISlotAdSelectorDownloader {
    /**
     * Set the listener before download, which reports through it.
     */
    void setListener(SlotAdSelectorDownloaderListener listener);

    void download();
}
