/*
 * Static helpers that apply JSON produced by the ad selector to local ad storage. processAdList
 * walks a list of {id, url, byteSize} entries, enabling ads already loaded in the container and
 * starting loads for the rest, then deletes each persisted ad in that container whose id was not
 * listed. receivedAd reads a selector result, hands its currentState to the caller for saving and,
 * when it names an ad the loader can return, passes that ad on. Parse failures are logged rather
 * than thrown.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SlotAdJsonProcessor {
    interface ProcessAdListCallback {
        void onEnableAd(String adIdentifier);
        void onDownloadAd(String adIdentifier);
    }

    interface ReceivedAdCallbacks {
        void onSaveState(String currentState);
        void onPostAd(Ad ad);
    }

    /**
     * If any entry fails to parse, for example a missing id or a malformed url, the catch ends the
     * whole call, so entries before it were already enabled or queued and deleteRemovedAds does
     * not run.
     */
    static void processAdList(String jsonString, AdManagerInternal adManagerInternal,
                                     AdLoading adLoading, File adContainer,
                                     ProcessAdListCallback processAdListCallback) {
        try {
            List<String> adsToKeep = new ArrayList<>();
            JSONArray adArray = new JSONArray(jsonString);

            for (int i = 0; i < adArray.length(); i++) {
                JSONObject component = adArray.getJSONObject(i);
                String adIdentifier = component.getString("id");
                URL adURL = new URL(component.getString("url"));
                long adSize;

                // A missing or non-numeric byteSize is passed to loadAd as 0 instead of rejecting
                // the entry.
                try {
                    adSize = component.getLong("byteSize");
                } catch (Exception e) {
                    Log.debug("File size missing for ad: " + adIdentifier);
                    adSize = 0;
                }

                if (adLoading.hasLoadedAd(adIdentifier, adContainer)) {
                    processAdListCallback.onEnableAd(adIdentifier);
                } else {
                    adLoading.loadAd(adIdentifier, adURL, adSize, adContainer);
                    processAdListCallback.onDownloadAd(adIdentifier);
                }

                // Anything persisted but not listed here is deleted below.
                adsToKeep.add(adIdentifier);
            }

            deleteRemovedAds(adManagerInternal, adLoading, adContainer, adsToKeep);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Each persisted id is searched for in the list one by one. Example: persisted a, b, c with
     * list b, d deletes a and c and leaves b.
     */
    private static void deleteRemovedAds(AdManagerInternal adManagerInternal, AdLoading adLoading,
                                                File adContainer, List<String> adsToKeep) {
        for (String persistedAdIdentifier : adManagerInternal.getAdIdentifiers(adContainer)) {
            boolean isValidAd = false;

            for (String adToKeepIdentifier : adsToKeep) {
                if (persistedAdIdentifier.equals(adToKeepIdentifier)) {
                    isValidAd = true;
                    break;
                }
            }

            if (!isValidAd) {
                adLoading.deleteAd(persistedAdIdentifier, adContainer);
            }
        }
    }

    static void receivedAd(String jsonString, AdLoading adLoading, File adContainer,
                                  ReceivedAdCallbacks receivedAdCallbacks) {
        try {
            JSONObject resultJson = new JSONObject(jsonString);
            // currentState is required; without it nothing is saved or posted. State is saved
            // before the ad lookup, so it is kept even when no ad can be posted.
            String currentState = resultJson.getString("currentState");

            receivedAdCallbacks.onSaveState(currentState);

            String adIdentifier = resultJson.getString("id");

            Ad ad = null;
            // An id equal to the text null is treated as no ad selected.
            if (adIdentifier != null && !"null".equals(adIdentifier)) {
                ad = adLoading.getAd(adIdentifier, adContainer);
            }

            if (ad != null) {
                receivedAdCallbacks.onPostAd(ad);
            } else {
                Log.warn("Could not post ad.");
            }
        } catch (Exception e) {
            Log.warn(e);
        }
    }
}
