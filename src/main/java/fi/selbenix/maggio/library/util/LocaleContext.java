/*
 * Forwards string and resource lookups to the context it wraps, which LocaleContextHolder creates
 * with its configured locale applied when one is given.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resources in the app's preferred language.
 */
public class LocaleContext {
    private final Context mContext;

    LocaleContext(Context context) {
        mContext = context;
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public Resources getResources() {
        return mContext.getResources();
    }
}
