/*
 * Reads the app's button style and tab indicator height from its resources each time they are
 * asked for, so the values follow the resources' current configuration.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;

import fi.selbenix.maggio.library.R;

/**
 * The app's look, from its resources.
 */
public class UIConfiguration {
    private final Resources mResources;

    public UIConfiguration(Resources resources) {
        mResources = resources;
    }

    /**
     * 0 outlined buttons, 1 filled buttons.
     */
    public int getButtonStyle() {
        return mResources.getInteger(R.integer.m_button_style);
    }

    public int getTabBarSelectedIndicatorHeight() {
        // Returned in whole pixels, the unit that SlidingTabLayout.setSelectedIndicatorThickness
        // takes.
        return mResources.getDimensionPixelSize(R.dimen.m_tab_bar_selected_indicator_height);
    }
}
