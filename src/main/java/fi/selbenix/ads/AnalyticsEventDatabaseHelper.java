/*
 * Defines the SQLite database that stores analytics events, tokens and network events, with one
 * file per name prefix. A fresh install creates all three tables at the current version. An
 * upgrade to version 2 only adds the network events table, and downgrades are refused. Insert
 * triggers keep each event table to roughly its newest 10000 ids. recreateDatabase throws the file
 * away and opens a new, empty one.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * CURRENT must name the latest schema step, and each new step needs matching handling in
     * onUpgrade.
     */
    private interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int CURRENT = NETWORK_EVENTS;
    }

    AnalyticsEventDatabaseHelper(String databaseNamePrefix, Context context) {
        // With the prefix "x", for example, the file is named "x.richie-events.db", so each prefix
        // gets a separate database.
        super(context, databaseNamePrefix + "." + BASE_DATABASE_FILENAME, null, Versions.CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Event.TABLE_NAME + " ("
                + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Event.COLUMN_NAME + " TEXT NOT NULL,"
                + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT,"
                + Event.COLUMN_TOKEN + " TEXT"
                + ")");
        db.execSQL("CREATE TABLE " + Token.TABLE_NAME + " ("
                + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL"
                + ")");
        // After each insert, rows with _id at most max(_id) - 10000 are deleted. For example, a
        // max of 10500 removes ids 1 to 500. AUTOINCREMENT keeps ids from being reused, so the cut
        // always falls on the oldest rows.
        db.execSQL("create trigger events_limit " +
                "after insert on " + Event.TABLE_NAME + " " +
                "begin " +
                "delete from events where _id <= (select max(_id) from " + Event.TABLE_NAME + ") - 10000; " +
                "end;");
        createNetworkEventsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);
        // Only the move to version 2 is handled, by creating the table that version 1 lacked.
        if (newVersion == Versions.NETWORK_EVENTS) {
            createNetworkEventsTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version-1 schema cannot be restored in place, so any downgrade fails, and the caller
        // must reset the data instead.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    private void createNetworkEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
                + NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NetworkEvent.COLUMN_NAME + " TEXT NOT NULL,"
                + NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT"
                + ")");
        db.execSQL("create trigger network_events_limit " +
                "after insert on " + NetworkEvent.TABLE_NAME + " " +
                "begin " +
                "delete from " + NetworkEvent.TABLE_NAME + " where _id <= (select max(_id) from " +
                NetworkEvent.TABLE_NAME + ") - 10000; " +
                "end;");

    }

    /**
     * Closes the given handle and deletes the database file. getWritableDatabase then builds a new
     * file through onCreate. The assertion checks that a different database object came back.
     */
    SQLiteDatabase recreateDatabase(SQLiteDatabase db) {
        db.close();
        SQLiteDatabase.deleteDatabase(new File(db.getPath()));
        SQLiteDatabase recreated = getWritableDatabase();
        Assertions.assertTrue(db != recreated);
        return recreated;
    }
}
