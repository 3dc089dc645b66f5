/*
 * Keeps analytics events in a local SQLite database and turns them into upload batches.
 * Main-thread callers only queue work on the background executor, where all database access and
 * token handling run. Results and completion callbacks come back through a UI-thread executor.
 * Ordinary events are stored with the current user token, which may still be null. Network events
 * wait in their own table until consolidation copies them into the main table. A received token is
 * saved and filled into events that lacked one, and getEvents returns nothing while no token is
 * known.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.UiThreadExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token downloader calls back into onReceivedToken through this interface, registered in the
 * constructor.
 */
class AnalyticsEventStore implements IAnalyticsUserTokenDownloader.TokenListener {

    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Caps how many rows createEvents reads into one upload batch.
     */
    private static final int EVENT_LIMIT = 500;
    /**
     * Sentinel highestEventNumber meaning the result carries no batch to upload.
     */
    static final int NO_EVENTS = -1;

    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mRichieAppIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final AnalyticsEventDatabaseHelper mDatabaseHelper;

    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;

    /**
     * Not final because clearEventStore swaps in the handle returned by recreateDatabase.
     */
    private SQLiteDatabase mDatabase;
    private String mUserToken;


    interface EventsResultListener {
        void onResult(EventsResult result);
    }

    interface CompletionListener {
        void onComplete();
    }

    AnalyticsEventStore(Context context,
                        Executor backgroundExecutor,
                        String richieAppIdentifier,
                        IAnalyticsUserTokenDownloader userTokenDownloader,
                        String userToken) {
        // The constructor opens the database and may write the token, so it must run off the main
        // thread.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(richieAppIdentifier, context);
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = new UiThreadExecutor();
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mUserTokenDownloader.setTokenListener(this);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            // versionCode is turned into text by string concatenation, so 42 becomes "42".
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception e) {
            Log.error("Could not get package information!");
            // Without its own package information the store cannot build upload records, so
            // construction fails.
            throw new IllegalStateException(e);
        }
        // A supplied token wins over the stored one, and saving it also fills in events that were
        // stored without a token.
        if (userToken != null) {
            saveUserToken(userToken);
        } else {
            mUserToken = getUserTokenFromDatabase();
        }
        // With no token from either source a download is requested on the main thread; events
        // added meanwhile are stored with a null token.
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    private void setUserToken(String token) {
        Assertions.assertNotMainThread();
        mUserToken = token;
    }

    void addEventInBackground(final Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addEvent(event);
            }
        });
    }

    void addNetworkEventInBackground(final Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addNetworkEvent(event);
            }
        });
    }

    void addEvent(Event event) {
        Assertions.assertNotMainThread();
        Log.debug("Event: " + event);
        ContentValues values = new ContentValues();
        values.put("NAME", event.nameJSON);
        values.put("PARAMETERS", event.parametersJSON);
        values.put("DATE", getCurrentDateAsSeconds());
        // Rows stored with a null token get one later from saveUserToken.
        values.put("TOKEN", getUserToken()); //Note: token can be null!
        mDatabase.insert("EVENTS", null, values);
    }

    private void addNetworkEvent(Event event) {
        Assertions.assertNotMainThread();
        Log.debug("Network event: " + event);
        ContentValues values = new ContentValues();
        values.put("NAME", event.nameJSON);
        values.put("PARAMETERS", event.parametersJSON);
        // A network event keeps its own timestamp when it has one, otherwise it gets the current
        // time in seconds.
        values.put("DATE", event.timestamp != null ? event.timestamp : getCurrentDateAsSeconds());
        mDatabase.insert("NETWORKEVENT", null, values);
    }

    void consolidateNetworkEventsInBackground() {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                consolidateNetworkEvents();
            }
        });
    }

    private void consolidateNetworkEvents() {
        ArrayList<Event> networkEvents = loadNetworkEvents();
        // Copying the rows and emptying NETWORKEVENT happen in one transaction, so a network event
        // is never both copied and kept, nor lost.
        mDatabase.beginTransaction();
        for (Event event : networkEvents) {
            ContentValues values = new ContentValues();
            values.put("NAME", event.nameJSON);
            values.put("PARAMETERS", event.parametersJSON);
            values.put("DATE", event.timestamp);
            values.put("TOKEN", getUserToken()); //Note: token can be null!
            mDatabase.insert("EVENTS", null, values);
        }
        mDatabase.delete("NETWORKEVENT", null, null);
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
        // VACUUM runs after endTransaction because SQLite refuses VACUUM inside an open
        // transaction.
        mDatabase.execSQL("VACUUM");
    }

    void getEvents(final EventsResultListener resultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Without a token nothing is read; the caller gets NO_EVENTS and the stored events
                // stay for a later flush.
                if (getUserToken() == null) {
                    postEventsResult(new EventsResult(null, NO_EVENTS), resultListener);
                    return;
                }

                JSONArray events = createEvents();
                JSONObject payload = new JSONObject();
                long highestEventNumber = NO_EVENTS;
                try {
                    // createEvents orders by _id, so the last element holds the highest number;
                    // for rows 3, 7 and 9 the batch reports 9.
                    long eventNumber = NO_EVENTS;
                    if (events.length() > 0) {
                        JSONObject lastEvent = events.getJSONObject(events.length() - 1);
                        eventNumber = lastEvent.getLong(EVENT_NUMBER_KEY);
                    }
                    highestEventNumber = eventNumber;
                    payload.put("events", events);
                } catch (JSONException e) {
                    Log.error(e);
                    // On a JSON error the whole result becomes a null payload with NO_EVENTS, so
                    // nothing is uploaded or deleted.
                    payload = null;
                    highestEventNumber = NO_EVENTS;
                }

                EventsResult eventsResult = new EventsResult(payload, highestEventNumber);
                postEventsResult(eventsResult, resultListener);
            }
        });
    }

    void deleteEvents(final long highestEventNumber) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Removes every row with an _id at most the given number; 9 removes ids 1 through
                // 9, including rows that failed conversion and were left out of the batch.
                int count = mDatabase.delete("EVENTS",
                        "_id" + "<= ?",
                        new String[]{highestEventNumber + ""});
                Log.debug("Deleted row count: " + count);
                mDatabase.execSQL("VACUUM");
                Log.debug("Database cleanup done.");
            }
        });
    }

    void clearEventStore() {
        clearEventStore(null);
    }

    void clearEventStore(final CompletionListener completionListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the token first makes any following getEvents return NO_EVENTS until a
                // new token is saved.
                setUserToken(null);
                mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
                if (completionListener != null) {
                    mMainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            completionListener.onComplete();
                        }
                    });
                }
            }
        });
    }

    private String getUserTokenFromDatabase() {
        // The limit "1" reads a single row, which matches saveUserToken keeping at most one token
        // row.
        Cursor orderedCursor = mDatabase.query("TOKENSTORE", null, null,
                null, null, null, null, "1");
        boolean hasData = orderedCursor.moveToFirst();
        String token = null;
        if (hasData) {
            token = orderedCursor.getString(orderedCursor.getColumnIndex("TOKEN"));
        }
        orderedCursor.close();
        return token;
    }

    private void postEventsResult(final EventsResult eventsResult, final EventsResultListener listener) {
        mMainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(eventsResult);
            }
        });
    }

    private void fetchUserToken() {
        mMainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mUserTokenDownloader.fetchUserToken();
            }
        });
    }

    private JSONArray createEvents() {
        // Sorting by _id with the limit returns the oldest 500 rows, so older events are uploaded
        // first.
        Cursor cursor = mDatabase.query("EVENTS", null, null,
                null, null, null, "_id", EVENT_LIMIT + "");
        boolean hasData = cursor.moveToFirst();
        JSONArray events = new JSONArray();
        if (hasData) {
            while (!cursor.isAfterLast()) {
                JSONObject event = getEventFromDatabase(cursor);
                // Rows whose JSON cannot be parsed are left out of the batch.
                if (event != null) {
                    events.put(event);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return events;
    }

    private ArrayList<Event> loadNetworkEvents() {
        Cursor cursor = mDatabase.query("NETWORKEVENT", null, null,
                null, null, null, "_id", null);
        boolean hasData = cursor.moveToFirst();
        ArrayList<Event> events = new ArrayList<>();
        if (hasData) {
            while (!cursor.isAfterLast()) {
                Event event = getNetworkEventFromDatabase(cursor);
                events.add(event);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return events;
    }

    /**
     * Builds one upload record from the current row plus client metadata; timestamp is when the
     * event was stored, and clientUploadTimestamp is when this record is built. NAME must hold
     * JSON array text and PARAMETERS JSON object text, or the method returns null.
     */
    private JSONObject getEventFromDatabase(Cursor cursor) {
        long eventNumber = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parameters = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        String token = cursor.getString(cursor.getColumnIndex("TOKEN"));

        Assertions.assertTrue(name != null);
        // Both name and token are required here before a row becomes an upload record.
        Assertions.assertTrue(token != null);

        JSONObject event = new JSONObject();
        try {
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            event.put("clientUploadTimestamp", getCurrentDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", token);
            event.put(EVENT_NUMBER_KEY, eventNumber);
            event.put("richieSDKVersion", "65");
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", timestamp);

            event.put("name", new JSONArray(name));
            if (parameters != null) {
                event.put("parameters", new JSONObject(parameters));
            }
        } catch (JSONException e) {
            Log.error(e);
            event = null;
        }

        return event;
    }

    private static Event getNetworkEventFromDatabase(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parameters = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        return new Event(name, parameters, timestamp);
    }

    private static long getCurrentDateAsSeconds() {
        // Whole seconds since the epoch, with the milliseconds cut off: 12,345 ms gives 12.
        return new Date().getTime() / 1000;
    }

    private static int getTimeZoneOffset() {
        // Offset of the default time zone at this moment, daylight saving included, in seconds; a
        // zone two hours ahead of UTC gives 7200.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    @Override
    public void onReceivedToken(final String token) {
        // The callback's thread is not fixed here, and saveUserToken asserts it is off the main
        // thread, so the work is moved to the background executor.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveUserToken(token);
            }
        });
    }

    /**
     * Replaces the stored token and fills it into token-less events within one transaction. The
     * finally block ends the transaction and then sets the in-memory token on both the success
     * path and the error path.
     */
    private void saveUserToken(String token) {
        Assertions.assertNotMainThread();
        mDatabase.beginTransaction();
        try {
            ContentValues tokenValues = new ContentValues();
            tokenValues.put("TOKEN", token);

            // Deleting before inserting keeps exactly one token row.
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, tokenValues);

            ContentValues eventValues = new ContentValues();
            eventValues.put("TOKEN", token);

            // IS NULL is used because a plain = NULL comparison never matches in SQL.
            int count = mDatabase.update("EVENTS", eventValues, "TOKEN IS NULL", null);
            Log.debug("Updated row count: " + count);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
            return;
        } finally {
            mDatabase.endTransaction();
            setUserToken(token);
        }
    }

    /**
     * Carries the payload object holding the "events" array together with the highest _id in it; a
     * null payload or NO_EVENTS means there is nothing to send.
     */
    static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    } }
