package fi.selbenix.maggio.library.util;

import android.content.res.Resources;

/**
 * Turns the labels of the server's login view configuration into text in the app's language: a
 * label names one of the app's string resources, such as "ui_button_title_sign_in".
 */
public enum UiStringMapper {
    INSTANCE;

    /**
     * @return the string, or null when the app has no string of that name
     */
    public String getResourceString(String key) {
        if (key == null) {
            return null;
        }
        // LocaleContextHolder must have been configured first.
        LocaleContext localeContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        Resources resources = localeContext.getResources();
        // Looked up in the library's package, in the preferred language; a name it doesn't define
        // gives id 0.
        int id = resources.getIdentifier(key, "string", "fi.selbenix.maggio.library");
        return id != 0 ? localeContext.getString(id) : null;
    }
}
