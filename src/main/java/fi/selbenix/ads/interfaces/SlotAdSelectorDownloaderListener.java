package fi.selbenix.ads.interfaces;

/**
 * Receives a newly downloaded ad selector script, on the main thread.
 */
public interface SlotAdSelectorDownloaderListener {
    /**
     * Called on the main thread with the script's source.
     */
    void onAdSelectorDownloaded(String adSelectorJs);
}
