package fi.selbenix.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads events and the user token left by the legacy analytics storage, so they can be carried
 * into the current format.
 */
class LegacyEventMigrator {

	private static final String LEGACY_USER_TOKEN_KEY = "RichieAnalyticsUserToken";

	@NonNull
	private final File mCacheFile;
	@NonNull
	private final SharedPreferences mPreferences;

	LegacyEventMigrator(@NonNull File cacheFile, @NonNull Context context) {
		mCacheFile = cacheFile;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@WorkerThread
	@Nullable
	List<Event> getLegacyEvents() {
		Assertions.assertNotMainThread();

		List<Event> events;
		if (!mCacheFile.exists()) {
			// No file cache, so capturing legacy events is not needed.
			events = null;
		} else {
			// File cache exists, so lets try to read it and parse its
			// contents.
			final String json = Helpers.loadStringFromDisk(mCacheFile);
			if (json == null) {
				// File cache is there, but we couldn't read it. Let's delete
				// it and migrate nothing, since we don't have anything to
				// migrate.
				Log.warn("Could not read legacy event cache from disk.");
				cleanUp();
				events = null;
			} else {
				events = parseEvents(json);
				if (events == null) {
					// Couldn't parse the JSON for whatever reason. Attempt
					// to delete the legacy event cache and migrate nothing,
					// since we don't have anything to migrate.
					Log.warn("Could not parse legacy event cache.");
					cleanUp();
					events = null;
				}
			}
		}
		return events;
	}

	@WorkerThread
	void cleanUp() {
		// delete() also returns false when the file is already gone, so this warning can appear
		// after a successful earlier clean-up.
		if (mCacheFile.delete()) {
			Log.debug("Legacy event cache deleted.");
		} else {
			Log.warn("Could not delete legacy event cache.");
		}
	}

	@Nullable
	String getLegacyUserToken() {
		return mPreferences.getString(LEGACY_USER_TOKEN_KEY, null);
	}

	void clearLegacyUserToken() {
		// apply() writes asynchronously, so a read straight after this call sees the removal in
		// memory before it reaches disk.
		mPreferences.edit().remove(LEGACY_USER_TOKEN_KEY).apply();
	}

	/**
	 * Parses a legacy event cache to event objects.
	 *
	 * @param json JSON to parse.
	 * @return List of events parsed from the files, or {@code null} if parsing
	 * fails.
	 */
	@Nullable
	private static List<Event> parseEvents(@NonNull String json) {
		// One malformed entry makes the whole parse fail, so no partial list is ever returned.
		final List<Event> list;
		try {
			list = new ArrayList<>();

			final JSONArray events = new JSONArray(json);
			for (int i = 0; i < events.length(); i++) {
				final JSONObject event = events.getJSONObject(i);

				// Rebuild a new event considering that the key-value pair differences between the legacy event cache and the Event format.
				final JSONObject newEvent = new JSONObject();
				newEvent.put("name", event.getJSONArray("name"));

				final JSONObject parameters = new JSONObject();
				final String legacyAdIdentifierKey = "ad_identifier";
				if (event.has(legacyAdIdentifierKey)) {
					// The legacy "ad_identifier" key is renamed to "adIdentifier"; "duration"
					// keeps its name but is read as a double.
					parameters.put("adIdentifier", event.getString(legacyAdIdentifierKey));
				}
				final String durationKey = "duration";
				if (event.has(durationKey)) {
					parameters.put(durationKey, event.getDouble(durationKey));
				}
				newEvent.put("parameters", parameters);

				list.add(new Event(newEvent));
			}
		} catch (JSONException e) {
			Log.error(e);
			return null;
		}
		return list;
	}
}
