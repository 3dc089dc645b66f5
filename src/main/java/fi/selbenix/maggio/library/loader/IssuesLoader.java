/*
 * Runs a CursorLoader over the remote issues of the given product tags, last published first,
 * converts each row into an IssueLoadInfo and lets the subclass's select choose which to pass on.
 * Every result goes through deliver, which calls the listener only while resumed and with a
 * listener set, and otherwise keeps the latest list until resume. refresh starts or restarts the
 * load. The loaded cursor watches the whole remote issues table, so a change anywhere in it
 * triggers a reload.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads issues of some products from the library, newest first, and hands the ones a subclass
 * picks to the listener on the main thread; results that come while paused wait for resume.
 */
public abstract class IssuesLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface IssuesLoaderListener {
        void onIssuesLoaded(IssuesLoader loader, List<IssueLoadInfo> issues);
    }

    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final String[] mProductTags;
    private final int mLoaderId;
    private IssuesLoaderListener mListener;
    private boolean mResumed;
    /**
     * Holds the last list that could not be delivered; a newer result replaces it, so only the
     * latest one is ever handed on.
     */
    private List<IssueLoadInfo> mPendingIssues;

    IssuesLoader(Context context, LoaderManager loaderManager, String[] productTags, int loaderId) {
        // The application context is kept so the long-lived CursorLoader holds no shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mLoaderManager = loaderManager;
        mProductTags = productTags;
        mLoaderId = loaderId;
    }

    /**
     * @param issues the products' issues, newest first
     */
    abstract List<IssueLoadInfo> select(List<IssueLoadInfo> issues);

    public void setListener(IssuesLoaderListener listener) {
        mListener = listener;
    }

    /**
     * Delivers a held result at once. setListener delivers nothing by itself, so a listener set
     * while already resumed waits for the next delivery or resume.
     */
    public void resume() {
        mResumed = true;
        if (mPendingIssues != null) {
            deliver(mPendingIssues);
        }
    }

    public void pause() {
        mResumed = false;
    }

    public void refresh() {
        // With no product tags no query runs, and an empty list is delivered directly without
        // going through select.
        if (mProductTags == null || mProductTags.length == 0) {
            deliver(new ArrayList<IssueLoadInfo>());
        } else {
            // restartLoader drops any load in progress and starts a new one with this object as
            // its callbacks; the result arrives in onLoadFinished.
            mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection is null, so every column is loaded; toIssueLoadInfo relies on that to
        // find its columns by name.
        return new CursorLoader(mContext, LibraryContract.RemoteIssues.buildByProductsTagUri(mProductTags), null, null, null,
                LibraryContract.RemoteIssues.SORT_LAST_PUBLISHED_FIRST) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = super.loadInBackground();
                // The library notifies the changed issues' URIs, so the issues follow the whole
                // table, as the product grids do.
                if (cursor != null) {
                    cursor.setNotificationUri(mContext.getContentResolver(), LibraryContract.RemoteIssues.CONTENT_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<IssueLoadInfo> issues = new ArrayList<>();
        // A null or empty cursor gives an empty list, which select still receives.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                issues.add(toIssueLoadInfo(cursor));
            } while (cursor.moveToNext());
        }
        deliver(select(issues));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The held list is cleared only once it has been delivered.
     */
    private void deliver(List<IssueLoadInfo> issues) {
        if (mResumed && mListener != null) {
            mPendingIssues = null;
            mListener.onIssuesLoaded(this, issues);
        } else {
            mPendingIssues = issues;
        }
    }

    private static IssueLoadInfo toIssueLoadInfo(Cursor cursor) {
        IssueLoadInfo info = new IssueLoadInfo();
        info.guid = string(cursor, LibraryContract.RemoteIssues.GUID);
        info.uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(info.guid);
        info.productTag = string(cursor, LibraryContract.RemoteIssues.PRODUCT_TAG);
        info.productName = string(cursor, LibraryContract.RemoteIssues.PRODUCT_NAME);
        info.name = string(cursor, LibraryContract.RemoteIssues.NAME);
        info.description = string(cursor, LibraryContract.RemoteIssues.DESCRIPTION);
        info.bundleProductId = string(cursor, LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID);
        info.singleProductId = string(cursor, LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID);
        String subscriptions = string(cursor, LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS);
        // Reverses the comma join made when the feed was stored: "p1,p2" gives ["p1", "p2"], while
        // null or empty gives null.
        info.subscriptionProductIds = TextUtils.isEmpty(subscriptions) ? null : subscriptions.split(",");
        info.processState = string(cursor, LibraryContract.RemoteIssues.PROCESS_STATE);
        info.encryptionIV = string(cursor, LibraryContract.RemoteIssues.ENCRYPTION_IV);
        info.purchasesDescription = string(cursor, LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION);
        info.largeCoverImageUrl = string(cursor, LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_URL);
        info.smallCoverImageUrl = string(cursor, LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_URL);
        info.largeCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(string(cursor, LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_SIZE));
        info.smallCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(string(cursor, LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_SIZE));
        return info;
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
