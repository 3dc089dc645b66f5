package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Registration of the listeners of persistent ad loading.
 */
public interface AdManagerListening {
    /**
     * A listener stays registered until removePersistentListener is called with it.
     */
    void addPersistentListener(AdManager.PersistentListener persistentListener);

    void removePersistentListener(AdManager.PersistentListener persistentListener);
}
