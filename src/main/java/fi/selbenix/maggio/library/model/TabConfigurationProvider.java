/*
 * Decides which tabs the library shows and pushes them to a single listener. Tabs from the app
 * config win whenever UserProfile has any. Otherwise the provider uses one tab per product row
 * read in updateFromDatabase, sorted by UserProfile's product order. Both a new products cursor
 * and an app config update recompute the tabs and notify, and the constructor registers this
 * object for app config updates.
 */
package fi.selbenix.maggio.library.model;

import android.database.Cursor;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The library's tabs: those of the app config, or else one tab for each product in the database,
 * in the order of the app config's library hero products. The listener hears of each change.
 */
public class TabConfigurationProvider implements UserProfile.AppConfigListener {

    public interface UpdateListener {
        void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations);
    }

    private final UserProfile mUserProfile;
    private final UpdateListener mListener;
    /**
     * Product tabs from the last products cursor, in cursor order, kept so that an app config
     * update can reuse them.
     */
    private final List<TabConfiguration> mProductTabs = new ArrayList<>();

    public TabConfigurationProvider(UserProfile userProfile, UpdateListener listener) {
        mUserProfile = userProfile;
        mListener = listener;
        userProfile.addAppConfigListener(this);
    }

    /**
     * @param productsCursor rows of LibraryContract.RemoteIssues.PRODUCTS_URI
     */
    public void updateFromDatabase(Cursor productsCursor) {
        // Cleared first, so a null or empty cursor leaves no product tabs.
        mProductTabs.clear();
        if (productsCursor != null && productsCursor.moveToFirst()) {
            do {
                TabConfiguration tab = new TabConfiguration();
                tab.productTag = productsCursor.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_TAG);
                tab.title = productsCursor.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_NAME);
                mProductTabs.add(tab);
            } while (productsCursor.moveToNext());
        }
        notifyListener();
    }

    @Override
    public void onAppConfigUpdated() {
        notifyListener();
    }

    private void notifyListener() {
        TabConfiguration[] configured = mUserProfile.getTabConfigurations();
        if (configured != null) {
            mListener.onTabConfigurationUpdated(configured);
            return;
        }
        // Sorted as a copy so mProductTabs keeps its cursor order.
        List<TabConfiguration> tabs = new ArrayList<>(mProductTabs);
        String[] order = mUserProfile.getProductSortOrder();
        if (order != null) {
            final List<String> sortOrder = Arrays.asList(order);
            // Collections.sort is stable, so tabs of equal rank, including every product missing
            // from the order, keep their cursor order after the listed ones.
            Collections.sort(tabs, new Comparator<TabConfiguration>() {
                @Override
                public int compare(TabConfiguration a, TabConfiguration b) {
                    return rank(sortOrder, a) - rank(sortOrder, b);
                }
            });
        }
        mListener.onTabConfigurationUpdated(tabs.toArray(new TabConfiguration[tabs.size()]));
    }

    private static int rank(List<String> sortOrder, TabConfiguration tab) {
        int index = sortOrder.indexOf(tab.productTag);
        // Unlisted tags rank after all listed ones; with order [x, y], tab y ranks 1 and tab z
        // ranks 2. Ranks are small non-negative ints, so subtracting them in compare cannot
        // overflow.
        return index >= 0 ? index : sortOrder.size();
    }
}
