package org.xwalk.core;

/**
 * Stand-in for Crosswalk's XWalkPreferences, which isn't served: the Crosswalk runtime is not in
 * this app, so AdManager never reaches it (WebViewWrapper.isCrosswalkInApp() is false).
 */
public class XWalkPreferences {

    public static void setValue(String key, boolean value) {
        // This always throws, unlike Crosswalk, which sets the preference.
        throw new UnsupportedOperationException("Crosswalk is not available.");
    }
}
