/*
 * Builds the library pager's pages from an array of tab configurations, with a settings page
 * always last. setTabConfigurations swaps the array, notifies the pager and tells the callbacks
 * whether the configuration really differs. The pager then asks getItemPosition about each live
 * fragment and keeps only those that still match the tab at their stored position; getItem builds
 * the missing pages. mPreviousTabCount holds the count from before a change, so the settings page
 * is rebuilt when its index moves.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFragment;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.LocaleContext;

/**
 * The library's pages: one for each tab configuration (the latest issues, a product's issues or a
 * news feed) and the settings last.
 */
public class LibraryPageAdapter extends FragmentStatePagerAdapter {

    public interface Callbacks {
        void onPagesChanged(boolean tabConfigurationChanged);
    }

    /**
     * Used only to compare two configuration arrays by their JSON form, which gives a deep
     * comparison without relying on TabConfiguration's equals.
     */
    private static final Gson GSON = new Gson();

    private final LocaleContext mLocaleContext;
    private final FragmentManager mFragmentManager;
    private final Callbacks mCallbacks;
    private TabConfiguration[] mTabConfigurations;
    /**
     * The tab count from before the latest setTabConfigurations; getItemPosition reads it to tell
     * whether the settings page moved.
     */
    private int mPreviousTabCount;

    public LibraryPageAdapter(LocaleContext localeContext, FragmentManager fragmentManager, Context context, Callbacks callbacks) {
        super(fragmentManager);
        mLocaleContext = localeContext;
        mFragmentManager = fragmentManager;
        mCallbacks = callbacks;
    }

    public SlidingTabLayout.TabTitleProvider getTabTitleProvider() {
        return new SlidingTabLayout.TabTitleProvider() {
            @Override
            public CharSequence getTabTitle(int position) {
                // Any position past the tabs is the settings page, whose title comes from the
                // localized strings.
                return position < tabCount() ? mTabConfigurations[position].title : mLocaleContext.getString(R.string.ui_settings_tab_title);
            }
        };
    }

    public TabConfiguration[] getTabConfigurations() {
        return mTabConfigurations;
    }

    public void setTabConfigurations(TabConfiguration[] tabConfigurations) {
        // A destroyed screen's pages can't change: its loaders reset, and its profile may still
        // hear of app config updates, after its fragments are gone.
        if (mFragmentManager.isDestroyed()) {
            return;
        }
        // Null serializes to "null" on both sides, so clearing an adapter that is already empty
        // reports no change.
        boolean changed = !GSON.toJson(tabConfigurations).equals(GSON.toJson(mTabConfigurations));
        // Must be saved before the array is replaced, because notifyDataSetChanged leads the pager
        // to call getItemPosition, which compares it with the new count.
        mPreviousTabCount = tabCount();
        mTabConfigurations = tabConfigurations;
        notifyDataSetChanged();
        mCallbacks.onPagesChanged(changed);
    }

    public void clear() {
        // With null configurations the tab count is 0, so only the settings page remains.
        setTabConfigurations(null);
    }

    private int tabCount() {
        return mTabConfigurations != null ? mTabConfigurations.length : 0;
    }

    @Override
    public int getCount() {
        // The extra page is settings, so the count is never below 1.
        return tabCount() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Settings sits at the index equal to the tab count. With 3 tabs, positions 0 to 2 are
        // tabs and 3 is settings.
        if (position == tabCount()) {
            return SettingsPageFragment.newInstance();
        }
        TabConfiguration tab = mTabConfigurations[position];
        // The checks run in order: main product tags win, and any news feed URL is handed to the
        // latest-issues page. A news page is built only when there are no main tags. Anything else
        // is a single product's grid.
        if (tab.mainProductTags != null) {
            return LatestIssuesFragment.newInstance(tab.mainProductTags, tab.secondaryProductTags,
                    tab.newsFeedConfig != null ? tab.newsFeedConfig.url : null, position);
        }
        if (tab.newsFeedConfig != null) {
            return NewsFragment.newInstance(tab.newsFeedConfig.url, position, tab.bigFirstItem);
        }
        return IssuesGridFragment.newInstance(tab.productTag, position);
    }

    /**
     * A page keeps its fragment while the fragment still shows the tab at its position; pages
     * don't move, since the state adapter can't follow a fragment to another position.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof SettingsPageFragment) {
            // Settings keeps its fragment only if the tab count is unchanged. Going from 3 tabs to
            // 4 moves settings from position 3 to 4, so the old fragment is dropped and a new one
            // is built.
            return mPreviousTabCount == tabCount() ? POSITION_UNCHANGED : POSITION_NONE;
        }
        if (object instanceof TabConfigEquality) {
            TabConfigEquality page = (TabConfigEquality) object;
            int position = page.getPosition();
            // The bounds check covers a fragment whose stored position lies past a shrunken array,
            // and a negative position.
            if (position >= 0 && position < tabCount() && page.matches(mTabConfigurations[position])) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTabTitleProvider().getTabTitle(position);
    }
}
