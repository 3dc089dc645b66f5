/*
 * Parses the issues feed from a stream and applies it to the remote issues table as one batch of
 * content provider operations. parseAndApply reads the whole body and passes the token, the bearer
 * token and the analytics attributes to the subclass hooks. It then compares the feed's guids with
 * those already stored: listed guids are updated or inserted with values built by toValues, and
 * stored guids the feed leaves out are deleted. withExpectAuthorized has to be called before
 * parseAndApply for the authorization check to apply. toValues keeps one variant and two covers of
 * each issue, as chosen by the injected selectors.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.richiekit.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the distribution service's issues feed to the remote issues table:
 * <pre>
 * {"token": anonymous user token?, "maggio_bearer_token": bearer token or null?,
 *  "authorized": whether the request's authorization was accepted?,
 *  "analytics_global_attributes": {...}?,
 *  "issues": [{"id", "guid", "name", "description", "published", "published_at" (epoch ms),
 *              "product_tag", "product_name", "created_at", "updated_at",
 *              "metadata_url", "metadata_size", "metadata_version",
 *              "variants": [{"name", "archive_url", "archive_size", "package_version", "min_width"}],
 *              "covers": [{"url", "width", "height"}],
 *              "single_product_id", "bundle_product", "subscription_product_ids": [...],
 *              "purchases_description",
 *              "encryption_key", "encryption_iv", "encryption_source_iv", "source_size", "source_hash"
 *             }, ...]}
 * </pre>
 * Issues are inserted or updated by guid and those no longer listed are deleted; the local
 * processing columns are left alone. The keys of an issue come only with the issues the reader
 * may read.
 */
public abstract class IssuesHandler {

    /**
     * Runs both the guid query and the final batch.
     */
    private final ContentResolver mResolver;
    /**
     * The entries these selectors return are read directly, so each call has to return an entry
     * that has the fields read in toValues.
     */
    private final IssueResourceSelector mCoverSelector;
    private final IssueResourceSelector mVariantSelector;
    /**
     * Only decides whether a rejected authorization is logged; it does not change what is written.
     */
    private boolean mExpectAuthorized;

    public IssuesHandler(ContentResolver resolver, IssueResourceSelector coverSelector, IssueResourceSelector variantSelector) {
        mResolver = resolver;
        mCoverSelector = coverSelector;
        mVariantSelector = variantSelector;
    }

    /**
     * Called only when the feed has a "token" key.
     */
    protected abstract void onToken(String token);

    protected abstract void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes);

    /**
     * Called only when "maggio_bearer_token" is present; an explicit JSON null is passed on as
     * null, so a cleared token differs from an absent key, which makes no call.
     */
    protected abstract void onAuthToken(String token);

    /**
     * The request was sent signed in, so the feed should accept it.
     */
    public IssuesHandler withExpectAuthorized(boolean expectAuthorized) {
        // Returns this so the call can be chained onto the constructor.
        mExpectAuthorized = expectAuthorized;
        return this;
    }

    public void parseAndApply(InputStream in) throws Exception {
        // The body is read completely first, because JSONObject parses only a whole string.
        JSONObject feed = new JSONObject(readAll(in));
        if (feed.has("token")) {
            onToken(feed.optString("token", null));
        }
        if (feed.has("maggio_bearer_token")) {
            onAuthToken(feed.isNull("maggio_bearer_token") ? null : feed.getString("maggio_bearer_token"));
        }
        if (feed.has("analytics_global_attributes")) {
            onAnalyticsGlobalAttributes(feed.getJSONObject("analytics_global_attributes"));
        }
        // A missing "authorized" counts as accepted. A rejection is only logged; the issues below
        // are still applied with whatever keys the feed sent.
        if (mExpectAuthorized && !feed.optBoolean("authorized", true)) {
            Log.warn("The issues feed did not accept the stored authorization.");
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Guids still in this set after the loop are the stored issues the feed no longer lists.
        Set<String> existing = existingGuids();
        // getJSONArray throws if "issues" is missing; then no operation reaches the provider,
        // although the hooks above have already run.
        JSONArray issues = feed.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            String guid = issue.getString("guid");
            ContentValues values = toValues(issue);
            // remove both tests and consumes the guid. Example: stored {a, b} and feed [b, c] give
            // an update of b, an insert of c and, after the loop, a delete of a. A guid listed
            // twice in the feed matches only once, so its second entry becomes an insert.
            if (existing.remove(guid)) {
                operations.add(ContentProviderOperation.newUpdate(LibraryContract.RemoteIssues.buildRemoteIssueUri(guid))
                        .withValues(values).build());
            } else {
                operations.add(ContentProviderOperation.newInsert(LibraryContract.RemoteIssues.CONTENT_URI)
                        .withValues(values).build());
            }
        }
        for (String guid : existing) {
            operations.add(ContentProviderOperation.newDelete(LibraryContract.RemoteIssues.buildRemoteIssueUri(guid)).build());
        }
        // Every operation goes to the provider in one applyBatch call, in the order it was added;
        // an exception anywhere earlier means nothing is sent.
        mResolver.applyBatch(LibraryContract.CONTENT_AUTHORITY, operations);
    }

    /**
     * Reads only the guid column of every stored remote issue. A null cursor gives an empty set,
     * which turns every feed issue into an insert.
     */
    private Set<String> existingGuids() {
        Set<String> guids = new HashSet<>();
        Cursor cursor = mResolver.query(LibraryContract.RemoteIssues.CONTENT_URI,
                new String[] {LibraryContract.RemoteIssues.GUID}, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            IOUtils.close(cursor);
        }
        return guids;
    }

    /**
     * Each column name doubles as the feed's JSON key, so the feed keys have to match the
     * contract's column names.
     */
    private ContentValues toValues(JSONObject issue) throws Exception {
        ContentValues values = new ContentValues();
        for (String column : new String[] {LibraryContract.RemoteIssues.ID, LibraryContract.RemoteIssues.GUID,
                LibraryContract.RemoteIssues.NAME, LibraryContract.RemoteIssues.DESCRIPTION,
                LibraryContract.RemoteIssues.PUBLISHED, LibraryContract.RemoteIssues.PRODUCT_TAG,
                LibraryContract.RemoteIssues.PRODUCT_NAME, LibraryContract.RemoteIssues.CREATED_AT,
                LibraryContract.RemoteIssues.UPDATED_AT, LibraryContract.RemoteIssues.METADATA_URL,
                LibraryContract.RemoteIssues.BATCH_ID, LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID,
                LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID, LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION,
                LibraryContract.RemoteIssues.SOURCE_HASH}) {
            // A missing key stores null.
            values.put(column, issue.optString(column, null));
        }
        for (String column : new String[] {LibraryContract.RemoteIssues.PUBLISHED_AT, LibraryContract.RemoteIssues.METADATA_SIZE,
                LibraryContract.RemoteIssues.METADATA_VERSION, LibraryContract.RemoteIssues.SOURCE_SIZE}) {
            // optLong gives 0 for a missing or non-numeric value, so these columns are never null.
            values.put(column, issue.optLong(column));
        }

        // Only the chosen variant is stored. A feed issue without "variants", or a variant lacking
        // one of these fields, throws and stops the whole parse.
        JSONObject variant = mVariantSelector.selectVariant(issue.getJSONArray("variants"));
        values.put(LibraryContract.RemoteIssues.VARIANT_NAME, variant.getString("name"));
        values.put(LibraryContract.RemoteIssues.ARCHIVE_URL, variant.getString("archive_url"));
        values.put(LibraryContract.RemoteIssues.ARCHIVE_SIZE, variant.getLong("archive_size"));
        values.put(LibraryContract.RemoteIssues.PACKAGE_VERSION, variant.getInt("package_version"));

        JSONArray covers = issue.getJSONArray("covers");
        // Both covers are chosen from the same array and may be the same entry.
        JSONObject largeCover = mCoverSelector.selectLargeCover(covers);
        JSONObject smallCover = mCoverSelector.selectSmallCover(covers);
        values.put(LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_URL, largeCover.getString("url"));
        // Stored through formatImageSize; IssuesLoader reads it back with parseImageSize.
        values.put(LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_SIZE,
                LibraryContract.RemoteIssues.formatImageSize(largeCover.getInt("width"), largeCover.getInt("height")));
        values.put(LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_URL, smallCover.getString("url"));
        values.put(LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_SIZE,
                LibraryContract.RemoteIssues.formatImageSize(smallCover.getInt("width"), smallCover.getInt("height")));

        JSONArray subscriptions = issue.optJSONArray("subscription_product_ids");
        // Stored as one comma-joined string, for example ["p1", "p2"] becomes "p1,p2"; an empty or
        // missing array stores null. IssuesLoader splits the string back on commas.
        values.put(LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS,
                subscriptions != null && subscriptions.length() > 0 ? TextUtils.join(",", toList(subscriptions)) : null);

        // The key and its IVs come together or not at all.
        String key = issue.optString(LibraryContract.RemoteIssues.ENCRYPTION_KEY, null);
        // An empty or missing key means the reader may not read this issue. The two IVs are then
        // dropped too, and an update clears all three columns.
        boolean authorized = !TextUtils.isEmpty(key);
        values.put(LibraryContract.RemoteIssues.ENCRYPTION_KEY, authorized ? key : null);
        values.put(LibraryContract.RemoteIssues.ENCRYPTION_IV,
                authorized ? issue.optString(LibraryContract.RemoteIssues.ENCRYPTION_IV, null) : null);
        values.put(LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV,
                authorized ? issue.optString(LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV, null) : null);
        return values;
    }

    /**
     * Copies the elements as strings, keeping their order.
     */
    private static ArrayList<String> toList(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Reads to the end of the stream in 8192-byte chunks and decodes to UTF-8 only once at the
     * end, so a multi-byte character split across two chunks stays whole. The stream is not closed
     * here.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
