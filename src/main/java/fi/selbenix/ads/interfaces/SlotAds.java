package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Slot ads: page views ask the ad selector for an ad, which reaches the slot listeners.
 */
public interface SlotAds {
    void addSlotListener(AdManager.SlotListener slotListener);

    void removeSlotListener(AdManager.SlotListener slotListener);

    /**
     * Without a slot name or user info. The other overloads add them.
     */
    void pageViewDidOccur();

    void pageViewDidOccur(String slotName);

    void pageViewDidOccur(String slotName, String userInfo);

    boolean isDownloadingSlotAds();
}
