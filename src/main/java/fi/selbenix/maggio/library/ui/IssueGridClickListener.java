/*
 * Turns a click on a grid item into an IssueOpenMeta and passes it, together with the clicked
 * view, to a Delegate. The delegate's adapter supplies the cursor at the clicked position, and its
 * IssueQuery supplies the column indexes to read. After a handled click, further clicks are
 * ignored for 500 ms.
 */
package fi.selbenix.maggio.library.ui;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.richiekit.IntSize;

public class IssueGridClickListener implements AdapterView.OnItemClickListener {
    private boolean mItemRecentlyClicked = false;
    private final Delegate mDelegate;

    public IssueGridClickListener(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public interface Delegate {
        BaseIssuesFragment.IssuesAdapter getIssuesAdapter();

        BaseIssuesFragment.IssueQuery getIssueQuery();

        void onIssueSelected(IssueOpenMeta openMeta, View coverView);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Drops repeated taps while the previous selection is still within its 500 ms window.
        if (mItemRecentlyClicked) {
            return;
        }

        final BaseIssuesFragment.IssuesAdapter issuesAdapter = mDelegate.getIssuesAdapter();
        final BaseIssuesFragment.IssueQuery issueQuery = mDelegate.getIssueQuery();
        // CursorAdapter.getItem returns the shared cursor moved to this position, so every column
        // read below comes from the clicked row.
        final Cursor cursor = (Cursor) issuesAdapter.getItem(position);

        final String guid = cursor.getString(issueQuery.guid);
        // True when the iv column is neither null nor empty.
        final boolean hasEncryptionKeys = !TextUtils.isEmpty(cursor.getString(issueQuery.iv));

        // IAP related stuff
        final String productTag = cursor.getString(issueQuery.productTag);
        final String singleProductIdentifier = cursor.getString(issueQuery.singleProductIdentifier);
        final String bundleProductIdentifier = cursor.getString(issueQuery.bundleProductIdentifier);
        final String[] subscriptionProductIdentifiers = getSubscriptionProductIds(cursor, issueQuery);
        final String purchasesDescription = cursor.getString(issueQuery.purchasesDescription);
        final String productName = cursor.getString(issueQuery.productName);

        final String name = cursor.getString(issueQuery.name);
        final String largeCoverURL = cursor.getString(issueQuery.largeCoverImageUrl);
        final IntSize largeCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(cursor.getString(issueQuery.largeCoverImageSize));
        final String description = cursor.getString(issueQuery.description);

        final IssueOpenMeta issueOpenMeta = new IssueOpenMeta(
            LibraryContract.RemoteIssues.buildRemoteIssueUri(guid),
            hasEncryptionKeys,
            productTag,
            singleProductIdentifier,
            bundleProductIdentifier,
            subscriptionProductIdentifiers,
            purchasesDescription,
            productName,
            name,
            largeCoverURL,
            largeCoverImageSize,
            description
        );

        mDelegate.onIssueSelected(issueOpenMeta, view);

        // The flag is set after the delegate has been called; the Handler clears it later.
        mItemRecentlyClicked = true;
        delayNextClick();
    }

    /**
     * Example: "a,b" gives ["a","b"]; the parts are not trimmed, so "a, b" gives "a" and " b"; an
     * empty string gives [""]; a null column gives null, which containsIapProducts treats as
     * having no subscriptions.
     */
    private String[] getSubscriptionProductIds(final Cursor cursor, final BaseIssuesFragment.IssueQuery issueQuery) {
        String[] subscriptionProductIdentifiers = null;
        String subscriptionProductIdsCSV = cursor.getString(issueQuery.subscriptionProductIds);
        if (subscriptionProductIdsCSV != null) {
            subscriptionProductIdentifiers = subscriptionProductIdsCSV.split(",");
        }
        return subscriptionProductIdentifiers;
    }

    private void delayNextClick() {
        // The Handler is bound to the looper of the calling thread, the UI thread that delivers
        // clicks, so the reset runs on the same thread that reads the flag.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mItemRecentlyClicked = false;
            }
        }, 500);
    }
}
