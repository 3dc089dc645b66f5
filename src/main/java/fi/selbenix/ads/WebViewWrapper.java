package fi.selbenix.ads;

/**
 * Web view runtime checks.
 */
class WebViewWrapper {

    /**
     * @return true when the Crosswalk web view runtime is bundled with the app
     */
    static boolean isCrosswalkInApp() {
        try {
            // Looked up by name, so the app builds and runs without the library.
            Class.forName("org.xwalk.core.XWalkView");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
