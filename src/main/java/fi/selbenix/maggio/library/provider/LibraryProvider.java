/*
 * Serves the remote_issues SQLite table through the URIs defined in LibraryContract. A static
 * UriMatcher maps each URI to a code. buildSelection turns that code into a SelectionBuilder
 * carrying the table plus any guid or product-tag filter, which query, update and delete extend
 * with the caller's selection. The products URI is handled inside query instead, returning one row
 * per product tag and name with an issue count. insert and update honour the notify query
 * parameter when telling observers, and applyBatch runs a whole batch in one transaction.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import fi.selbenix.maggio.library.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider for the Maggio Library.
 */
@SuppressWarnings("MnmlSpacing")
public class LibraryProvider extends ContentProvider {

	/**
	 * Created in onCreate and used to open the database for every query, insert, update, delete
	 * and batch.
	 */
	private LibraryDatabase mDatabaseHelper;
	private SQLiteStatement sDistinctProducts;

	/*
	 * Create each type of URI/experience matcher.
	 */
	private static final int REMOTE_ISSUES = 100;
	private static final int REMOTE_ISSUES_ID = 101;
	private static final int REMOTE_ISSUES_PRODUCTS = 102;
	private static final int REMOTE_ISSUES_BY_TAG = 103;
	private static final int REMOTE_ISSUES_BY_TAGS = 104;
	/**
	 * Only delete handles this code; the other methods throw IllegalArgumentException for it.
	 */
	private static final int ALL_TABLES = 1;

	/**
	 * Built once when the class loads, from the authority LibraryContract holds at that time.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Build a selection for id, product id or user data uris.
	 */
	private static SelectionBuilder buildSelection(Uri uri, int match) {
		SelectionBuilder selectionBuilder = new SelectionBuilder();
		switch (match) {
			case REMOTE_ISSUES: {
				return selectionBuilder.table("remote_issues");
			}
			case REMOTE_ISSUES_ID: {
				String guid = LibraryContract.RemoteIssues.getGuid(uri);
				return selectionBuilder.table("remote_issues")
						.where(LibraryContract.RemoteIssues.GUID + "=?", guid);
			}
			// Gets no filter of its own here; query builds the grouped product rows itself, so
			// only update and delete reach this case.
			case REMOTE_ISSUES_PRODUCTS: {
				return selectionBuilder.table("remote_issues");
			}
			case REMOTE_ISSUES_BY_TAG: {
				String productTag = LibraryContract.RemoteIssues.getTag(uri);
				return selectionBuilder.table("remote_issues")
						.where(LibraryContract.RemoteIssueColumns.PRODUCT_TAG + "=?", productTag);
			}
			case REMOTE_ISSUES_BY_TAGS: {
				List<String> productTags = uri.getQueryParameters(LibraryContract.RemoteIssueColumns.PRODUCT_TAG);
				StringBuilder queryBuilder = new StringBuilder(LibraryContract.RemoteIssueColumns.PRODUCT_TAG + "=?");
				// One placeholder is always written and one more per extra tag, so tags a and b
				// give "product_tag=? or product_tag=?" bound to [a, b] in the same order.
				for (int i = 1; i < productTags.size(); i++) {
					queryBuilder.append(" or " + LibraryContract.RemoteIssueColumns.PRODUCT_TAG + "=?");
				}

				String query = queryBuilder.toString();
				String[] whereArgs = productTags.toArray(new String[productTags.size()]);
				return selectionBuilder.table("remote_issues").where(query, whereArgs);
			}
			default: {
				throw new IllegalArgumentException("unsupported uri: " + uri);
			}
		}
	}

	/**
	 * Build and return a {@link UriMatcher} that catches all {@link Uri} variations supported by this
	 * {@link ContentProvider}.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = LibraryContract.CONTENT_AUTHORITY;

		matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES, REMOTE_ISSUES);
		matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/" + LibraryContract.PATH_PRODUCTS,
				REMOTE_ISSUES_PRODUCTS);
		matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/" + LibraryContract.PATH_TAG + "/*",
				REMOTE_ISSUES_BY_TAG);
		matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/" + LibraryContract.PATH_TAGS,
				REMOTE_ISSUES_BY_TAGS);
		matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/*", REMOTE_ISSUES_ID);
		matcher.addURI(authority, LibraryContract.PATH_ALL, ALL_TABLES);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new LibraryDatabase(getContext());

		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only the collection and single-issue URIs have MIME types; every other match, including
		// products and tag URIs, throws.
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case REMOTE_ISSUES: {
				return LibraryContract.RemoteIssues.CONTENT_TYPE;
			}
			case REMOTE_ISSUES_ID: {
				return LibraryContract.RemoteIssues.CONTENT_ITEM_TYPE;
			}
			default: {
				throw new IllegalArgumentException("unsupported uri: " + uri);
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		// Notification is on unless the URI carries notify=false, as RemoteIssues.appendNotify
		// adds.
		final boolean doNotify = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);

		switch (match) {
			case REMOTE_ISSUES: {
				db.insertOrThrow("remote_issues", null, values);
				if (doNotify)
					notifyChange(uri, false);
				// The returned URI is built from the GUID in values, not from the inserted row id.
				return LibraryContract.RemoteIssues.buildRemoteIssueUri(values.getAsString(LibraryContract.RemoteIssues.GUID));
			}
			default: {
				throw new IllegalArgumentException("cannot insert, unsupported uri: " + uri);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		final int match = sUriMatcher.match(uri);
		Cursor cursor = null;
		ContentResolver cr = null;

		if (getContext() != null) {
			cr = getContext().getContentResolver();

		}

		switch (match) {
			case REMOTE_ISSUES_PRODUCTS:
				// The aggregate projection runs here as one grouped query, one row per product tag
				// and name, ordered by count descending unless the caller gives a sort order.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// One row per product, with the aggregate columns computed by grouping.
					cursor = db.query(false,
							"remote_issues",
							LibraryContract.RemoteIssues.ProductsQuery.PROJECTION,
							selection,
							selectionArgs,
							LibraryContract.RemoteIssueColumns.PRODUCT_TAG + ", " + LibraryContract.RemoteIssueColumns.PRODUCT_NAME,
							null,
							sortOrder == null ? LibraryContract.RemoteIssues.ProductsQuery.DEFAULT_SORT : sortOrder,
							null);
					cursor.setNotificationUri(cr, uri);
				} else {

					// Join each product's latest issue with the per-product aggregates; the aggregate
					// columns of the projection are replaced by placeholders.
					StringBuilder query = new StringBuilder()
							.append("SELECT");
					// Aggregate projection entries become constant " 1=1" columns so every other
					// column keeps its ProductsQuery index; the real count comes from the joined
					// subquery as an extra last column.
					for (String column : LibraryContract.RemoteIssues.ProductsQuery.PROJECTION) {

						if (column.startsWith("count") || column.startsWith("max")) {
							query.append(" 1=1").append(",");
						} else {
							query.append(" i.").append(column).append(",");
						}
					}

					// Subquery j gives each tag and name its latest published_at and issue count.
					// The join keeps that product's issues published at that time, and the outer
					// GROUP BY collapses ties to one row. E.g. issues at times 1, 2, 2 give maxpub
					// 2 and count 3, so two rows match and one result row carries count 3.
					query.append("j.count AS count")
							.append(" FROM ").append("remote_issues").append(" i")
							.append(" INNER JOIN").append(" (")
							.append("SELECT ").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG).append(",")
							.append(" ").append(LibraryContract.RemoteIssueColumns.PRODUCT_NAME).append(",")
							.append(" ").append("MAX(").append(LibraryContract.RemoteIssueColumns.PUBLISHED_AT).append(")").append(" AS maxpub,")
							.append(" ").append("COUNT(").append(LibraryContract.RemoteIssueColumns.GUID).append(")").append(" AS count")
							.append(" FROM ").append("remote_issues")
							.append(" GROUP BY ").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG).append(",")
							.append(" ").append(LibraryContract.RemoteIssueColumns.PRODUCT_NAME)
							.append(") j")
							.append(" ON i.").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG).append("=j.").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG)
							.append(" AND i.").append(LibraryContract.RemoteIssueColumns.PRODUCT_NAME).append("=j.").append(LibraryContract.RemoteIssueColumns.PRODUCT_NAME)
							.append(" AND i.").append(LibraryContract.RemoteIssueColumns.PUBLISHED_AT).append("=j.maxpub")
							.append(" GROUP BY").append(" i.").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG).append(",")
							.append(" i.").append(LibraryContract.RemoteIssueColumns.PRODUCT_NAME)
							.append(" ORDER BY ").append(LibraryContract.RemoteIssues.ProductsQuery.DEFAULT_SORT);

					// This branch uses none of the caller's selection, arguments or sort order.
					cursor = db.rawQuery(query.toString(), null);
				}
				break;
			default: {
				// Most cases are handled with simple SelectionBuilder.
				final SelectionBuilder builder = buildSelection(uri, match);
				// The caller's selection is added to the URI's own filter from buildSelection.
				cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
				cursor.setNotificationUri(cr, uri);
				break;
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		final long startTime = SystemClock.uptimeMillis();
		final SelectionBuilder builder = buildSelection(uri, match);
		int count = 0;
		final boolean doNotify = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);

		// The update runs in its own transaction, and observers are told only when rows changed
		// and notify is not false.
		db.beginTransaction();
		try {
			count = builder
					.where(selection, selectionArgs)
					.update(db, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (doNotify && count > 0)
			notifyChange(uri, false);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		int count = 0;

		if (ALL_TABLES == match) {
			db.beginTransaction();
			try {
				// Recursing with the collection URI reuses the normal delete path, which notifies
				// that URI; its nested transaction joins this outer one.
				count += delete(LibraryContract.RemoteIssues.CONTENT_URI, null, null);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else {
			final SelectionBuilder builder = buildSelection(uri, match);
			count = builder.where(selection, selectionArgs).delete(db);
			// Unlike insert and update, this path notifies on every call, whatever the count or
			// notify parameter.
			notifyChange(uri, false);
		}

		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// All operations share one transaction. Each apply calls back into insert, update or
		// delete and gets the earlier results for back references. An exception before
		// setTransactionSuccessful rolls back the whole batch.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Notify the change to the context content resolver.
	 */
	private void notifyChange(Uri uri, boolean syncToNetwork) {
		final Context context = getContext();
		// getContext can be null before the provider is attached, in which case no observer is
		// notified.
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null, syncToNetwork);
		}
	}

}
