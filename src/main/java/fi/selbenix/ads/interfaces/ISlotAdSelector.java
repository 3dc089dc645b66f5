package fi.selbenix.ads.interfaces;

/**
 * The ad selector: decides which ad a slot shows. Lists and ads are JSON strings.
 */
public interface ISlotAdSelector {
    void release();

    /**
     * setState and getState carry the selector's saved state as a string.
     */
    void setState(String state);

    void enableAd(String adIdentifier);

    String getAdList();

    String getAd(String slotName);

    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    String getState();
}
