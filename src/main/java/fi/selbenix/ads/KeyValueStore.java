package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String values kept in memory and saved as a JSON object in a file, written on the executor after
 * each change.
 */
class KeyValueStore {

    private final File mFile;
    private final Executor mExecutor;
    /**
     * Guarded by this object's lock. The file holds the whole map and is rewritten on every
     * change.
     */
    private final Map<String, String> mValues = new HashMap<>();

    KeyValueStore(File file, Executor executor, Clock clock) {
        mFile = file;
        mExecutor = executor;
    }

    /**
     * Reads the saved values; call before the first get.
     */
    synchronized void readPersistedValues() {
        String json = mFile.exists() ? Helpers.loadStringFromDisk(mFile) : null;
        if (json == null) {
            return;
        }
        try {
            JSONObject values = new JSONObject(json);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mValues.put(key, values.getString(key));
            }
        } catch (JSONException e) {
            // Entries read before the failure stay in the map.
            Log.error("Could not read " + mFile, e);
        }
    }

    /**
     * A null value removes the key.
     */
    synchronized void set(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
        // The snapshot is taken under the lock, so each queued write holds a full map. With a
        // single-thread executor the last queued write wins.
        final String json = new JSONObject(mValues).toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(mFile, json);
            }
        });
    }

    synchronized String get(String key) {
        return mValues.get(key);
    }
}
