package org.chromium.base;

/**
 * Stand-in for Chromium's CommandLine as shipped in Crosswalk, which isn't served: the Crosswalk
 * runtime is not in this app, so AdManager never reaches it (WebViewWrapper.isCrosswalkInApp() is
 * false).
 */
public class CommandLine {

    private static String[] sArgs;

    public static boolean isInitialized() {
        return sArgs != null;
    }

    public static void init(String[] args) {
        sArgs = args;
    }
}
