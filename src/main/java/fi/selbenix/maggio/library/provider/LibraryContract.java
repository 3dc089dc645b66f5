package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.IntSize;

/**
 * The contract for the library.
 */
@SuppressWarnings("MnmlSpacing")
public interface LibraryContract {

	/*
	 * Paths.
	 */
	String PATH_REMOTE_ISSUES = "remote_issues";
	/**
	 * Path segments combined into the URI forms the provider's matcher recognises.
	 */
	String PATH_PRODUCTS = "products";
	String PATH_TAG = "tag";
	String PATH_TAGS = "tags";
	String PATH_ALL = "all";

	/**
	 * Prevent step backs/updates to UI when updating local content values
	 */
	String QUERY_PARAM_NOTIFY = "notify";

	/**
	 * Content provider authority.
	 */
	String CONTENT_AUTHORITY = LibraryDeployment.INSTANCE.getAuthority();

	/**
	 * Base of all URIs.
	 */
	Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * URI covering all tables.
	 */
	Uri ALL = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALL).build();

	/**
	 * Constants & helper methods for content within the remote issues table. In disk, these issues refer
	 * to a remote package found over network.
	 */
	final class RemoteIssues implements BaseColumns, RemoteIssueColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REMOTE_ISSUES).build();
		/**
		 * remote_issues/products gives one grouped row per product, not issue rows.
		 */
		public static final Uri PRODUCTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).build();

		/**
		 * MIME types within this content provider.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maggio.remote_issue";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maggio.remote_issue";

		/**
		 * Possible values for {@link #PROCESS_STATE}.
		 */
		public static final String PROCESS_STATE_COMPLETING = "COMPLETING";
		public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
		public static final String PROCESS_STATE_PAUSED = "PAUSED";
		public static final String PROCESS_STATE_QUEUED = "QUEUED";
		public static final String PROCESS_STATE_READY = "READY";
		public static final String PROCESS_STATE_UNKNOWN = "UNKNOWN";

		/**
		 * Newest issues first, by publication time.
		 */
		public static final String SORT_LAST_PUBLISHED_FIRST = RemoteIssueColumns.PUBLISHED_AT + " DESC";

		/**
		 * The last path segment is the guid, not the numeric ID column.
		 */
		public static Uri buildRemoteIssueUri(String guid) {
			return CONTENT_URI.buildUpon().appendPath(guid).build();
		}

		/**
		 * The result adds to any existing query parameters; a second call adds a second value
		 * rather than replacing it.
		 */
		public static Uri appendNotify(Uri uri, boolean notify) {
			return uri.buildUpon()
					.appendQueryParameter(QUERY_PARAM_NOTIFY, Boolean.toString(notify))
					.build();
		}

		/**
		 * Matches remote_issues/tag/<tag>; the tag has to be a single path segment.
		 */
		public static Uri buildByProductTagUri(String productTag) {
			return CONTENT_URI.buildUpon().appendPath(PATH_TAG).appendPath(productTag).build();
		}

		/**
		 * The tags become repeated product_tag query parameters, for example
		 * ?product_tag=a&product_tag=b. An empty array builds a URI the provider cannot turn into
		 * a valid query.
		 */
		public static Uri buildByProductsTagUri(String[] productTags) {
			Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(PATH_TAGS);
			for (String productTag : productTags) {
				builder.appendQueryParameter(RemoteIssueColumns.PRODUCT_TAG, productTag);
			}
			return builder.build();
		}

		/**
		 * Both getTag and getGuid read the last path segment, so they are only meaningful for the
		 * matching URI shapes.
		 */
		public static final String getTag(Uri uri) {
			return uri.getLastPathSegment();
		}

		public static final String getGuid(Uri uri) {
			return uri.getLastPathSegment();
		}

		/**
		 * Updates the issue's process state.
		 *
		 * @param resolver         the content resolver
		 * @param issueUri         the issue to affect.
		 * @param processState     the new process state, can be null.
		 */
		public static void setProcessState(ContentResolver resolver, Uri issueUri, String processState) {
			// Passing null stores SQL NULL, which is the same result as clearProcessState.
			ContentValues cv = new ContentValues(1);
			cv.put(PROCESS_STATE, processState);
			resolver.update(issueUri, cv, null, null);
		}

		/**
		 * Sets {@code PROCESS_STATE} column of the issue to be {@code null}.
		 */
		public static void clearProcessState(ContentResolver resolver, Uri issueUri) {
			ContentValues cv = new ContentValues(1);
			cv.putNull(PROCESS_STATE);
			resolver.update(issueUri, cv, null, null);
		}

		/**
		 * Parse string in format "wxh" to IntSize
		 */
		public static IntSize parseImageSize(String imageSize) {
			// "1024x768" gives IntSize(1024, 768). Any other format throws, either
			// NumberFormatException or ArrayIndexOutOfBoundsException.
			String[] splitSizes = imageSize.split("x");
			return new IntSize(Integer.parseInt(splitSizes[0]), Integer.parseInt(splitSizes[1]));
		}

		public static String formatImageSize(int width, int height) {
			return width + "x" + height;
		}

		/**
		 * Load remote issue's columns into the passed content values.
		 *
		 * @param resolver the content resolver.
		 * @param issueUri issue uri to load columns for.
		 * @param projection projection whose columns to load.
		 * @param values content values to load into, will be cleared by this method.
		 * @return true if successful, false otherwise.
		 */
		public static boolean loadInto(ContentResolver resolver, Uri issueUri, String[] projection, ContentValues values) {
			// Cleared first so a failed lookup leaves no old values from earlier use.
			values.clear();

			Cursor c = null;
			try {
				c = resolver.query(issueUri, projection, null, null, null);
				if (c == null || !c.moveToFirst()) {
					return false;
				}
				// Only the first row is copied, even if the URI matches several.
				DatabaseUtils.cursorRowToContentValues(c, values);
				return true;
			} finally {
				IOUtils.close(c);
			}
		}

		/**
		 * Reuses the caller's ContentValues to avoid allocating. Returns null when the issue is
		 * not found.
		 */
		public static String getIssueIdFromUri(ContentResolver resolver, Uri issueUri, ContentValues recycleValues) {
			String id = null;
			if (loadInto(resolver, issueUri, new String[] { ID }, recycleValues)) {
				id = recycleValues.getAsString(RemoteIssueColumns.ID);
			}
			return id;
		}

		/**
		 * Check that issue corresponding to the given guid exists or not
		 *
		 * @param resolver
		 *            the content resolver.
		 * @param guid
		 *            guid of the issue to search from database.
		 * @return true if issue is found, false otherwise.
		 */
		public static boolean issueExists(ContentResolver resolver, String guid) {
			Cursor c = null;
			try {
				// Several rows with the same guid also count as "does not exist", since exactly
				// one row is required.
				c = resolver.query(buildRemoteIssueUri(guid), new String[] { LibraryContract.RemoteIssues._ID }, null,
						null, null);

				if (c == null) {
					return false;
				}
				return c.getCount() == 1;
			} finally {
				IOUtils.close(c);
			}
		}

		/**
		 * Checks whether the given remote issue {@code issue} has encryption key and is thus authorized.
		 *
		 * @param resolver content resolver used to query the issue uri
		 * @param issue the local issue
		 * @return true if the issue is authorized, false otherwise
		 */
		public static boolean isAuthorized(ContentResolver resolver, Uri issue) {
			Cursor c = null;
			try {
				c = resolver.query(issue, new String[] { LibraryContract.RemoteIssueColumns.ENCRYPTION_KEY }, null, null, null);
				// A null or empty key both mean not authorized.
				return c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0));
			} finally {
				IOUtils.close(c);
			}
		}

		public interface ProductsQuery {
			/**
			 * Sorts by the "count" alias defined in PROJECTION.
			 */
			String DEFAULT_SORT = "count desc";

			/**
			 * The order here must stay in step with the index constants below. _ID gives cursor
			 * adapters the _id column they require.
			 */
			String[] PROJECTION = {
					"product_tag",
					"product_name",
					"count(*) as count",
					"max(published_at)",
					BaseColumns._ID, // needed by listviews & cursoradapters
					RemoteIssueColumns.LARGE_COVER_IMAGE_URL,
					RemoteIssueColumns.LARGE_COVER_IMAGE_SIZE,
					RemoteIssueColumns.NAME,
					RemoteIssueColumns.GUID,
					RemoteIssueColumns.PROCESS_MAX,
					RemoteIssueColumns.PROCESS_PROGRESS,
					RemoteIssueColumns.PROCESS_STATE,
					RemoteIssueColumns.ENCRYPTION_IV,
					RemoteIssueColumns.SINGLE_PRODUCT_ID,
					RemoteIssueColumns.BUNDLE_PRODUCT_ID,
					RemoteIssueColumns.ENCRYPTION_SOURCE_IV,
					RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS,
					RemoteIssueColumns.PURCHASES_DESCRIPTION,
					RemoteIssueColumns.SMALL_COVER_IMAGE_URL,
					RemoteIssueColumns.SMALL_COVER_IMAGE_SIZE,
					RemoteIssueColumns.DESCRIPTION };

			int PRODUCT_TAG = 0;
			int PRODUCT_NAME = 1;
			int COUNT = 2;
			int LAST_PUBLISHED_AT = 3;
			/**
			 * Index of the _ID column.
			 */
			int ROW_ID = 4;
			int COVER_IMAGE_URL = 5;
			int COVER_IMAGE_SIZE = 6;
			int NAME = 7;
			int GUID = 8;
			int PROCESS_MAX = 9;
			int PROCESS_PROGRESS = 10;
			int PROCESS_STATE = 11;
			int IV = 12;
			int SINGLE_PRODUCT_ID = 13;
			int BUNDLE_PRODUCT_ID = 14;
			int SOURCE_IV = 15;
			int SUBSCRIPTION_PRODUCT_IDS = 16;
			int PURCHASES_DESCRIPTION = 17;
			int SMALL_COVER_IMAGE_URL = 18;
			int SMALL_COVER_IMAGE_SIZE = 19;
			int DESCRIPTION = 20;
		}
	}

	/**
	 * Columns within the remote issues table.
	 */
	interface RemoteIssueColumns {
		/**
		 * The identifier of the remote issue on the distribution service.
		 * <p/>
		 * This is distinct from {@link #GUID}.
		 */
		String ID = "id";

		/**
		 * The global identifier of the remote issue.
		 */
		String GUID = "guid";

		/**
		 * Display, non-unique of this issue.
		 */
		String NAME = "name";

		/**
		 * The date of the remote issue.
		 */
		String PUBLISHED = "published";

		/**
		 * Publication date and time.
		 */
		String PUBLISHED_AT = "published_at";

		/**
		 * The tag key for associating a group/product to which issue belongs to.
		 */
		String PRODUCT_TAG = "product_tag";

		/**
		 * The human readable name for the group/product which this issue belongs to.
		 */
		String PRODUCT_NAME = "product_name";

		/**
		 * The creation date of the remote issue.
		 */
		String CREATED_AT = "created_at";

		/**
		 * The update date of the remote issue.
		 */
		String UPDATED_AT = "updated_at";

		/**
		 * The URL for downloading the package for the remote issue.
		 */
		String ARCHIVE_URL = "archive_url";

		/**
		 * The version of the current downloaded package.
		 */
		String PACKAGE_VERSION = "package_version";

		/**
		 * The size in bytes of the package for the remote issue.
		 */
		String ARCHIVE_SIZE = "archive_size";

		/**
		 * The URL for downloading the metadata for the remote issue.
		 */
		String METADATA_URL = "metadata_url";

		/**
		 * The size in bytes of the meta data for the remote issue.
		 */
		String METADATA_SIZE = "metadata_size";

		/**
		 * The meta data version for the remote issue, if any.
		 */
		String METADATA_VERSION = "metadata_version";

		/**
		 * The URL for the larger preview image for this remote issue.
		 */
		String LARGE_COVER_IMAGE_URL = "large_cover_image_url";

		/**
		 * The size of the remote larger cover image, in format "wxh".
		 */
		String LARGE_COVER_IMAGE_SIZE = "large_cover_image_size";

		/**
		 * The url for smaller cover image for this remote issue.
		 */
		String SMALL_COVER_IMAGE_URL = "small_cover_image_url";

		/**
		 * The size of the smaller cover image, in format "wxh".
		 */
		String SMALL_COVER_IMAGE_SIZE = "small_cover_image_size";

		/**
		 * The batch version for batched packages.
		 */
		String BATCH_ID = "batch_id";

		/**
		 * The name / identifier / label for the variation.
		 */
		String VARIANT_NAME = "variant_name";

		/**
		 * The description for this issue given by server.
		 */
		String DESCRIPTION = "description";


		/**
		 * The state the current local package currently is in.
		 */
		String PROCESS_STATE = "process_state";

		/**
		 * The current value of the local progress which progresses towards {@link #PROCESS_MAX}.
		 */
		String PROCESS_PROGRESS = "process_progress";

		/**
		 * The maximum value of the progress which {@link #PROCESS_PROGRESS} progresses towards.
		 */
		String PROCESS_MAX = "process_max";

		/**
		 * The commercial product that this issue purchase belongs to, if applicable.
		 */
		String SINGLE_PRODUCT_ID = "single_product_id";

		/**
		 * The bundle product to which this purchase belongs to.
		 */
		String BUNDLE_PRODUCT_ID = "bundle_product";

		/**
		 * The commercial products to which this purchases belong to, if available for subscription.
		 */
		String SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids";

		/**
		 * The human readable description to help user recognize what this purchase would unlock.
		 */
		String PURCHASES_DESCRIPTION = "purchases_description";

		/**
		 * The key of the issue; an issue having one is authorized.
		 */
		String ENCRYPTION_KEY = "encryption_key";

		/**
		 * Initialisation vector that goes with ENCRYPTION_KEY.
		 */
		String ENCRYPTION_IV = "encryption_iv";

		/**
		 * The size of the source package, prior to encryption.
		 */
		String SOURCE_SIZE = "source_size";

		/**
		 * The hash of the source package, prior to encryption.
		 */
		String SOURCE_HASH = "source_hash";

		/**
		 * The iv for the source package.
		 */
		String ENCRYPTION_SOURCE_IV = "encryption_source_iv";
	}
}
