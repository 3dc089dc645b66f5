/*
 * Creates the SQLite schema for the library: a single remote_issues table whose column names come
 * from LibraryContract.RemoteIssues, plus an index on the product tag. Each row holds the issue's
 * feed data: names, dates, archive and metadata URLs with their sizes and versions, cover images,
 * product ids and encryption parameters. The same row also holds the local processing state,
 * progress and max. There is no step-by-step migration. Any upgrade drops the table and recreates
 * it empty, which loses every cached row together with its process state.
 */
package fi.selbenix.maggio.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: the remote issues table, a cache of the distribution service's feed
 * with each issue's local download state.
 */
public class LibraryDatabase extends SQLiteOpenHelper {

    /**
     * File name of the database inside the app's database directory.
     */
    private static final String DATABASE_NAME = "library.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * wipes remote_issues.
     */
    private static final int DATABASE_VERSION = 1;

    public LibraryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // GUID is NOT NULL UNIQUE, so every row needs a GUID and no two rows can share one. _ID is
        // the autoincrement integer key, the column name that Android cursor adapters expect.
        db.execSQL("CREATE TABLE remote_issues ("
                + LibraryContract.RemoteIssues._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LibraryContract.RemoteIssues.ID + " TEXT, "
                + LibraryContract.RemoteIssues.GUID + " TEXT NOT NULL UNIQUE, "
                + LibraryContract.RemoteIssues.NAME + " TEXT, "
                + LibraryContract.RemoteIssues.DESCRIPTION + " TEXT, "
                + LibraryContract.RemoteIssues.PUBLISHED + " TEXT, "
                + LibraryContract.RemoteIssues.PUBLISHED_AT + " INTEGER, "
                + LibraryContract.RemoteIssues.PRODUCT_TAG + " TEXT, "
                + LibraryContract.RemoteIssues.PRODUCT_NAME + " TEXT, "
                + LibraryContract.RemoteIssues.CREATED_AT + " TEXT, "
                + LibraryContract.RemoteIssues.UPDATED_AT + " TEXT, "
                + LibraryContract.RemoteIssues.ARCHIVE_URL + " TEXT, "
                + LibraryContract.RemoteIssues.PACKAGE_VERSION + " INTEGER, "
                + LibraryContract.RemoteIssues.ARCHIVE_SIZE + " INTEGER, "
                + LibraryContract.RemoteIssues.METADATA_URL + " TEXT, "
                + LibraryContract.RemoteIssues.METADATA_SIZE + " INTEGER, "
                + LibraryContract.RemoteIssues.METADATA_VERSION + " INTEGER, "
                + LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_URL + " TEXT, "
                + LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_SIZE + " TEXT, "
                + LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_URL + " TEXT, "
                + LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_SIZE + " TEXT, "
                + LibraryContract.RemoteIssues.BATCH_ID + " TEXT, "
                + LibraryContract.RemoteIssues.VARIANT_NAME + " TEXT, "
                + LibraryContract.RemoteIssues.PROCESS_STATE + " TEXT, "
                + LibraryContract.RemoteIssues.PROCESS_PROGRESS + " INTEGER, "
                + LibraryContract.RemoteIssues.PROCESS_MAX + " INTEGER, "
                + LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID + " TEXT, "
                + LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID + " TEXT, "
                + LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS + " TEXT, "
                + LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION + " TEXT, "
                + LibraryContract.RemoteIssues.ENCRYPTION_KEY + " TEXT, "
                + LibraryContract.RemoteIssues.ENCRYPTION_IV + " TEXT, "
                + LibraryContract.RemoteIssues.SOURCE_SIZE + " INTEGER, "
                + LibraryContract.RemoteIssues.SOURCE_HASH + " TEXT, "
                + LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV + " TEXT)");
        // Indexes the product tag so that queries filtering on it need not scan the whole table.
        db.execSQL("CREATE INDEX remote_issues_product_tag ON remote_issues(" + LibraryContract.RemoteIssues.PRODUCT_TAG + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drop from failing when the table is absent. onCreate then rebuilds
        // the table and its index with no rows.
        db.execSQL("DROP TABLE IF EXISTS remote_issues");
        onCreate(db);
    }
}
