/*
 * Coordinates slot ads: a JavaScript ad selector picks which ad fills a named slot, ad files are
 * loaded into one container directory, and selector state is kept in files between runs. On
 * construction it registers for load results and then loads the saved selector script; if one
 * exists it is run, its saved state applied and its ad list processed before a fresh selector
 * download is requested. Each downloaded selector replaces the current one and state is reapplied.
 * Page views ask the current selector for an ad and hand the listener a SlotAdFlight whose display
 * callbacks report back to the selector.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

class SlotAdManager implements SlotAdSelectorDownloaderListener {
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    /**
     * Starts as PreInitSlotAdSelector and is replaced when a selector script is loaded from file
     * or downloaded.
     */
    private ISlotAdSelector mSlotAdSelector;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;
    /**
     * Ids whose download processAdList started and which have not yet reported loaded or failed;
     * when it empties, the download phase ends.
     */
    private final Set<String> mDownloadingSlotAds;
    private final File mSlotAdContainer;
    private final Listener mListener;
    /**
     * Set when any ad download starts and cleared only when mDownloadingSlotAds drains through a
     * load result.
     */
    private boolean mIsDownloadingAds;

    private final SlotAdFiles mSlotAdFiles;

    interface Listener {
        void onAdSelectorInjected();
        void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo);
        void onAllAdsComplete();
    }

    /**
     * Both listeners are registered before loadAdSelector, so results from the first load or
     * refresh already have a receiver.
     */
    SlotAdManager(Executor executor, ISlotAdSelectorDownloader slotAdSelectorDownloader,
                         File adSelectorFile, File stateFile, File slotAdInstanceDirectory,
                         AdManagerInternal adManagerInternal, AdLoading adLoading,
                         AdManagerListening adManagerListening, Listener listener) {
        mDownloadingSlotAds = new HashSet<>();

        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdInstanceDirectory;
        mListener = listener;
        mSlotAdSelector = new PreInitSlotAdSelector();
        mSlotAdFiles = new SlotAdFiles(executor, adSelectorFile, stateFile);

        mAdSelectorDownloader = slotAdSelectorDownloader;
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(slotAdInstanceDirectory, adManagerListening);
        loadAdSelector();
    }

    boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * When the selector has no ad, the listener still gets a null flight if userInfo is given or
     * retrieve is true, and otherwise nothing is called. When the selector returns JSON but no
     * loadable ad results, the listener is not called.
     */
    void pageViewDidOccur(final String slotName, final String userInfo, boolean retrieve) {
        String ad = mSlotAdSelector.getAd(slotName);
        if (ad != null) {
            receivedAd(slotName, ad, userInfo);
        } else if (userInfo != null || retrieve) {
            postAdToListener(null, slotName, userInfo, mListener);
        }
    }

    void refresh() {
        mAdSelectorDownloader.download();
    }

    private void addPersistentListener(final File slotAdContainer,
                                              AdManagerListening adManagerListening) {
        AdManager.PersistentListener persistentListener = new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File adContainer) {
                // Load results for other containers are ignored.
                if (slotAdContainer.equals(adContainer)) {
                    mSlotAdSelector.enableAd(identifier);

                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File adContainer) {
                if (slotAdContainer.equals(adContainer)) {
                    updateDownloadingSlotAds(identifier);
                }
            }
        };
        adManagerListening.addPersistentListener(persistentListener);
    }

    /**
     * Ids this manager did not start are ignored, so onAllAdsComplete fires only when a pending
     * set drains, never when nothing was pending.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);

            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String adSelectorJavascript) {
                // If the saved script fails to run, the PreInit selector stays in place, but saved
                // state is still applied to it and a download is still requested.
                if (adSelectorJavascript != null) {
                    try {
                        mSlotAdSelector = new SlotAdSelector(adSelectorJavascript);
                    } catch (Exception e) {
                        Log.error(e);
                    }

                    loadState(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else {
                    refresh();
                }
            }
        });
    }

    private void loadState(final Runnable runnable) {
        mSlotAdFiles.loadState(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String state) {
                if (state != null) {
                    mSlotAdSelector.setState(state);
                }

                String adArray = mSlotAdSelector.getAdList();
                if (adArray != null) {
                    processAdList(adArray);
                }

                // The runnable runs last, so refresh starts only after the ad list from saved
                // state has been processed.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    private void postAdToListener(final Ad ad, final String slotName, String userInfo,
                                         Listener listener) {
        SlotAdFlight slotAdFlight = null;

        // Display callbacks need both an ad and a slot; otherwise the listener gets a null flight.
        if (ad != null && slotName != null) {
            Runnable viewDidDisplayCallback = new Runnable() {
                @Override
                public void run() {
                    mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotName);

                    // Only a display is persisted; adDidNotDisplay below is reported to the
                    // selector but state is not saved.
                    saveState();
                }
            };

            Runnable viewDidNotDisplayCallback = new Runnable() {
                @Override
                public void run() {
                    mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
                }
            };

            slotAdFlight = new SlotAdFlight(ad, slotName, viewDidDisplayCallback, viewDidNotDisplayCallback);
        }

        listener.onAdAvailable(slotAdFlight, userInfo);
    }

    private void saveState() {
        String currentState = mSlotAdSelector.getState();
        // A null state from the selector, as returned after a script error, leaves the saved file
        // unchanged.
        if (currentState != null) {
            mSlotAdFiles.saveState(currentState);
        }
    }

    private void receivedAd(final String slotName, String jsonString, final String userInfo) {
        SlotAdJsonProcessor.receivedAd(jsonString, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ReceivedAdCallbacks() {
            @Override
            public void onSaveState(String currentState) {
                mSlotAdFiles.saveState(currentState);
            }

            @Override
            public void onPostAd(Ad ad) {
                postAdToListener(ad, slotName, userInfo, mListener);
            }
        });
    }

    private void processAdList(String jsonString) {
        SlotAdJsonProcessor.processAdList(jsonString, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onEnableAd(String adIdentifier) {
                mSlotAdSelector.enableAd(adIdentifier);
            }

            @Override
            public void onDownloadAd(String adIdentifier) {
                mDownloadingSlotAds.add(adIdentifier);
                mIsDownloadingAds = true;
            }
        });

        // Called after every ad list handed in, even when parsing failed inside processAdList.
        mListener.onAdSelectorInjected();
    }

    // SlotAdSelectorDownloaderListener
    @Override
    public void onAdSelectorDownloaded(String adSelector) {
        // The raw script is saved before it is tried, so a script that fails to run here is still
        // what loadAdSelector reads on the next start.
        mSlotAdFiles.saveAdSelector(adSelector);

        ISlotAdSelector adSelectorInstance = null;
        try {
            adSelectorInstance = new SlotAdSelector(adSelector);
        } catch (Exception e) {
            Log.error(e);
        }

        // On failure the previous selector is kept and the state reload below runs on it.
        if (adSelectorInstance != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = adSelectorInstance;
        }

        loadState(null);
    }
}
