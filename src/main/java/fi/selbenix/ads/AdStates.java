/*
 * Keeps the registry in a LinkedHashMap guarded by the object's lock, so iteration follows
 * insertion order. startManager must run first, because load sets the state file and until then
 * changes stay in memory only. Each mutating method updates the map and then calls save. save
 * builds a JSON snapshot under the lock and hands the write to the same single background thread
 * that ran load, so writes reach disk in the order the changes were made.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registry of persistent ads, keyed by container directory and identifier, with each ad's URL,
 * state and size. It is saved as JSON in the base directory after every change. Safe to call from
 * any thread.
 */
class AdStates {

    interface StartCompletionHandler {
        void loadingCompleted();
    }

    private final Map<String, Ad> mAds = new LinkedHashMap<>();
    /**
     * One thread runs the load and every write, so a queued write can't overtake the load or an
     * earlier write.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by load and null until then, which makes save do nothing.
     */
    private File mStateFile;

    /**
     * Loads the saved registry in the background and then calls the handler on that background
     * thread. A download or copy that was under way when the app stopped starts over.
     */
    void startManager(final File baseDir, final AdManager adManager, final StartCompletionHandler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                load(new File(baseDir, "adstates.json"), adManager);
                // Runs on the executor thread, not the main thread, after load has returned, even
                // when the file was missing or unreadable.
                handler.loadingCompleted();
            }
        });
    }

    /**
     * Builds a new list on each call, so callers may change the map while iterating over it.
     */
    synchronized List<String> getAdIdentifiers(File containerDir) {
        List<String> identifiers = new ArrayList<>();
        for (Ad ad : mAds.values()) {
            if (ad.getContainerDir().equals(containerDir)) {
                identifiers.add(ad.getIdentifier());
            }
        }
        return identifiers;
    }

    synchronized Ad getAd(String identifier, File containerDir) {
        return mAds.get(key(identifier, containerDir));
    }

    /**
     * @return another ad with the same URL that is on disk or being downloaded, or null
     */
    synchronized Ad getExistingAdWithUrlIgnoringDetails(URL url, String identifier, File containerDir) {
        // The ad's own entry is skipped by key, so an ad never matches itself; the first match in
        // insertion order wins.
        String key = key(identifier, containerDir);
        for (Map.Entry<String, Ad> entry : mAds.entrySet()) {
            Ad ad = entry.getValue();
            // URLs are compared by their string forms, and ads that are COPYING are not matched.
            if (!entry.getKey().equals(key) && ad.getRemoteURL().toString().equals(url.toString())
                    && (ad.getState() == Ad.State.EXISTS || ad.getState() == Ad.State.DOWNLOADING)) {
                return ad;
            }
        }
        return null;
    }

    synchronized void add(Ad ad) {
        // An ad with the same container and identifier replaces the earlier one without marking it
        // DELETED.
        mAds.put(key(ad.getIdentifier(), ad.getContainerDir()), ad);
        save();
    }

    synchronized void removeContainer(File containerDir) {
        // Loops over a copied identifier list, so removing from the map here doesn't disturb the
        // iteration; the nested synchronized call works because the lock is reentrant.
        for (String identifier : getAdIdentifiers(containerDir)) {
            // Holders of a removed Ad object see it as DELETED; one save follows the whole loop.
            mAds.remove(key(identifier, containerDir)).setState(Ad.State.DELETED);
        }
        save();
    }

    synchronized Ad.State getState(String identifier, File containerDir) {
        Ad ad = getAd(identifier, containerDir);
        return ad != null ? ad.getState() : null;
    }

    synchronized void setState(Ad.State state, String identifier, File containerDir) {
        Ad ad = getAd(identifier, containerDir);
        // An unknown ad is only logged, and nothing is saved.
        if (ad == null) {
            Log.warn("No ad '" + identifier + "' in " + containerDir);
            return;
        }
        ad.setState(state);
        save();
    }

    synchronized void removeAd(String identifier, File containerDir) {
        Ad ad = mAds.remove(key(identifier, containerDir));
        if (ad != null) {
            ad.setState(Ad.State.DELETED);
            save();
        }
    }

    /**
     * Ads whose directory has gone are kept, as new, so that they can be loaded again.
     */
    synchronized void verifyAllAds() {
        for (Ad ad : mAds.values()) {
            // Only ads in EXISTS are checked against the disk, and save runs even when no state
            // changed.
            if (ad.getState() == Ad.State.EXISTS && !ad.getDir().exists()) {
                ad.setState(Ad.State.NEW);
            }
        }
        save();
    }

    /**
     * The key is the absolute path of the ad's directory, the same path as Ad.getDir, so container
     * /data/ads with identifier a1 gives /data/ads/a1.
     */
    private static String key(String identifier, File containerDir) {
        return new File(containerDir, identifier).getAbsolutePath();
    }

    private synchronized void load(File stateFile, AdManager adManager) {
        mStateFile = stateFile;
        // A missing or unreadable file leaves the registry empty.
        String json = stateFile.exists() ? Helpers.loadStringFromDisk(stateFile) : null;
        if (json == null) {
            return;
        }
        try {
            JSONArray ads = new JSONObject(json).getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                Ad ad = new Ad(item.getString("identifier"), new URL(item.getString("url")),
                        new File(item.getString("containerDir")), adManager);
                ad.setByteSize(item.getLong("byteSize"));
                Ad.State state = Ad.State.valueOf(item.getString("state"));
                // A stored DOWNLOADING or COPYING becomes NEW; every other state is kept as saved.
                ad.setState(state == Ad.State.DOWNLOADING || state == Ad.State.COPYING ? Ad.State.NEW : state);
                mAds.put(key(ad.getIdentifier(), ad.getContainerDir()), ad);
            }
        } catch (Exception e) {
            Log.error("Could not read ad states, starting empty.", e);
            mAds.clear();
        }
    }

    private void save() {
        if (mStateFile == null) {
            return;
        }
        // The file and the JSON are captured now, under the caller's lock, so the background write
        // stores this snapshot even if the map changes before it runs.
        final File stateFile = mStateFile;
        final JSONArray ads = new JSONArray();
        try {
            for (Ad ad : mAds.values()) {
                ads.put(new JSONObject()
                        .put("identifier", ad.getIdentifier())
                        .put("url", ad.getRemoteURL().toString())
                        .put("containerDir", ad.getContainerDir().getAbsolutePath())
                        .put("state", ad.getState().name())
                        .put("byteSize", ad.getByteSize()));
            }
        } catch (JSONException e) {
            // A failed snapshot skips this write; the next change writes the whole registry again.
            Log.error(e);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The file holds one object with an ads array, which is the shape load reads.
                Helpers.saveStringToDisk(stateFile, "{\"ads\":" + ads + "}");
            }
        });
    }
}
