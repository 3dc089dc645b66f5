package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

/**
 * A tab's fragment tells whether it still shows a tab of the given configuration.
 */
public interface TabConfigEquality {
    /**
     * The page index the fragment was made for.
     */
    int getPosition();

    /**
     * Whether the fragment would be made again for this tab.
     */
    boolean matches(TabConfiguration tabConfiguration);
}
