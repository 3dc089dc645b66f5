package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The process's LocaleContext, set up when the application starts.
 */
public enum LocaleContextHolder {
    INSTANCE;

    private LocaleContext mLocaleContext;

    /**
     * @param locale the preferred locale, or null for the system's
     */
    public void configure(Context context, Locale locale) {
        // The application context, so the holder keeps no activity alive.
        Context localized = context.getApplicationContext();
        if (locale != null) {
            // A copy, so the app's own resources keep their locale; only the new context uses the
            // preferred one.
            Configuration configuration = new Configuration(localized.getResources().getConfiguration());
            configuration.setLocale(locale);
            localized = localized.createConfigurationContext(configuration);
        }
        mLocaleContext = new LocaleContext(localized);
    }

    /**
     * Null until configure has run.
     */
    public LocaleContext getLocaleContext() {
        return mLocaleContext;
    }
}
