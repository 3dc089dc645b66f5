package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

/**
 * Loading and deleting persistent ads, each kept under its identifier in a container directory.
 */
public interface AdLoading {
    /**
     * An ad is named by its identifier together with its container directory. The same identifier
     * may exist in several containers.
     */
    Ad getAd(String adIdentifier, File containerDir);

    void loadAd(String adIdentifier, URL url, long expectedContentLength, File containerDir);

    void deleteAd(String adIdentifier, File containerDir);

    void deleteContainer(File containerDir);

    boolean hasLoadedAd(String identifier, File containerDir);

    boolean isLoadingAd(String identifier, File containerDir);
}
