package fi.selbenix.maggio.library.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a new app config from the distribution service and tells the listeners, on the main
 * thread. Listeners are held weakly.
 */
public enum AppConfigUpdate {
    /**
     * The one instance; configure must be called before setAppConfig.
     */
    INSTANCE;

    public interface Listener {
        void onAppConfigUpdated();
    }

    private final List<WeakReference<Listener>> mListeners = new ArrayList<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until configure.
     */
    private SharedPreferences mPreferences;

    public void configure(Context context) {
        // The application context, so no activity is held.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public synchronized void addUpdateListener(Listener listener) {
        // Held weakly: a listener nobody else keeps is dropped. One added twice is called twice.
        mListeners.add(new WeakReference<>(listener));
    }

    /**
     * A config that doesn't parse is dropped, keeping the stored one.
     */
    public void setAppConfig(String json, String etag) {
        try {
            // A null parse result counts as invalid too, as does any runtime exception from the
            // parse.
            if (ParseUtils.parseFromJSON(json, AppConfig.class) == null) {
                throw new IllegalArgumentException("Empty app config");
            }
        } catch (RuntimeException e) {
            Log.error("Invalid app config, keeping the stored one.", e);
            return;
        }
        // Config and etag are stored together; apply writes to disk in the background, but reads
        // see the new values at once.
        mPreferences.edit()
                .putString(UserProfile.KEY_APP_CONFIG, json)
                .putString(UserProfile.KEY_APP_CONFIG_ETAG, etag)
                .apply();
        // Listeners are called after the store, so they read the new config.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Newest first: a component tells its listeners with its own profile, and may then
                // read the profiles of the parts it made after it, which must be updated by then.
                List<Listener> listeners = liveListeners();
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    listeners.get(i).onAppConfigUpdated();
                }
            }
        });
    }

    /**
     * Locked with addUpdateListener; the listeners are called outside the lock.
     */
    private synchronized List<Listener> liveListeners() {
        List<Listener> listeners = new ArrayList<>();
        // Going backwards, a removal shifts no entry still to visit; adding at 0 keeps the order
        // of registration.
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            Listener listener = mListeners.get(i).get();
            if (listener == null) {
                mListeners.remove(i);
            } else {
                listeners.add(0, listener);
            }
        }
        return listeners;
    }
}
