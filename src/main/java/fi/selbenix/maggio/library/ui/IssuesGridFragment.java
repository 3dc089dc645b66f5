/*
 * Shows the covers of one product's issues, newest first. newInstance stores the product tag and
 * the page position in the arguments, and every later call reads them back from there.
 * onCreateLoader queries the issues with that tag using PROJECTION, sorted by last published.
 * createIssuesQuery tells the base class where each column sits in that projection. getPosition
 * and matches let the pager adapter decide whether this fragment still shows the tab at its
 * position.
 */
package fi.selbenix.maggio.library.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.Arrays;
import java.util.List;

/**
 * The covers of one product's issues, newest first.
 */
public class IssuesGridFragment extends BaseIssuesFragment implements TabConfigEquality {

    private static final String KEY_PRODUCT_TAG = "product_tag";
    private static final String KEY_POSITION = "position";
    private static final int LOADER_ID = 10;

    /**
     * The order of these columns sets the cursor's column indexes. createIssuesQuery looks each
     * one up here, so columns can be reordered without editing any index. A column that IssueQuery
     * reads must stay in this array, because indexOf returns -1 for a missing one. _ID is
     * selected, but its index isn't passed to IssueQuery.
     */
    private static final String[] PROJECTION = {
            LibraryContract.RemoteIssues.NAME,
            LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_URL,
            LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_SIZE,
            LibraryContract.RemoteIssues.GUID,
            LibraryContract.RemoteIssues.PROCESS_MAX,
            LibraryContract.RemoteIssues.PROCESS_PROGRESS,
            LibraryContract.RemoteIssues.PROCESS_STATE,
            LibraryContract.RemoteIssues.ENCRYPTION_IV,
            LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID,
            LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID,
            LibraryContract.RemoteIssues.PRODUCT_TAG,
            LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS,
            LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION,
            LibraryContract.RemoteIssues.PRODUCT_NAME,
            LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_URL,
            LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_SIZE,
            LibraryContract.RemoteIssues.DESCRIPTION,
            LibraryContract.RemoteIssues._ID,
    };

    public static IssuesGridFragment newInstance(String productTag, int position) {
        IssuesGridFragment fragment = new IssuesGridFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_TAG, productTag);
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    IssueQuery createIssuesQuery() {
        // Arrays.asList keeps the array's order, so each index equals the cursor's column index.
        // For example, NAME is 0 and GUID is 3.
        List<String> columns = Arrays.asList(PROJECTION);
        return new IssueQuery(LOADER_ID,
                columns.indexOf(LibraryContract.RemoteIssues.NAME),
                columns.indexOf(LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_URL),
                columns.indexOf(LibraryContract.RemoteIssues.SMALL_COVER_IMAGE_SIZE),
                columns.indexOf(LibraryContract.RemoteIssues.GUID),
                columns.indexOf(LibraryContract.RemoteIssues.PROCESS_MAX),
                columns.indexOf(LibraryContract.RemoteIssues.PROCESS_PROGRESS),
                columns.indexOf(LibraryContract.RemoteIssues.PROCESS_STATE),
                columns.indexOf(LibraryContract.RemoteIssues.ENCRYPTION_IV),
                columns.indexOf(LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID),
                columns.indexOf(LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID),
                columns.indexOf(LibraryContract.RemoteIssues.PRODUCT_TAG),
                columns.indexOf(LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS),
                columns.indexOf(LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION),
                columns.indexOf(LibraryContract.RemoteIssues.PRODUCT_NAME),
                columns.indexOf(LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_URL),
                columns.indexOf(LibraryContract.RemoteIssues.LARGE_COVER_IMAGE_SIZE),
                columns.indexOf(LibraryContract.RemoteIssues.DESCRIPTION));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Relies on the arguments that newInstance sets; the product tag picks which issues the
        // URI returns.
        return new CursorLoader(getActivity(),
                LibraryContract.RemoteIssues.buildByProductTagUri(getArguments().getString(KEY_PRODUCT_TAG)),
                PROJECTION, null, null, LibraryContract.RemoteIssues.SORT_LAST_PUBLISHED_FIRST);
    }

    @Override
    public int getPosition() {
        return getArguments().getInt(KEY_POSITION);
    }

    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        // The adapter builds a different fragment type when mainProductTags or newsFeedConfig is
        // set, so this fragment matches only a plain product tab with the same tag. For example, a
        // grid for tag "A" at position 2 keeps its page after a config update if tab 2 is still
        // product "A" with neither field set.
        return tabConfiguration.mainProductTags == null && tabConfiguration.newsFeedConfig == null
                && getArguments().getString(KEY_PRODUCT_TAG).equals(tabConfiguration.productTag);
    }
}
