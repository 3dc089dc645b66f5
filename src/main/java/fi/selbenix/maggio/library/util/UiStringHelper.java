package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {

    /**
     * Get sign in title
     *
     * @param localeContext           Current locale context
     * @param userProfile             [UserProfile] object
     * @return sign in title
     */
    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile) {
        // The config title wins only when present; a null config or a null or empty title falls
        // through to the localized string.
        String signInTitle = null;
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig != null && appConfig.signInTitle != null) {
            signInTitle = appConfig.signInTitle;
        }

        // TextUtils.isEmpty also catches an empty string set in the config, not just a missing
        // one.
        if (TextUtils.isEmpty(signInTitle)) {
           // Localized fallback string in case something goes wrong
            signInTitle = localeContext.getString(R.string.ui_sign_in_card_title);
        }
        return signInTitle;
    }

    /**
     * Get sign in form title
     *
     * @param uiStringMapper              Current uiStringMapper
     * @param userProfile                 [UserProfile] object
     * @param loginViewItem               Current loginViewItem
     * @return sign in form title
     */
    public static String getSignInFormTitle(UiStringMapper uiStringMapper, UserProfile userProfile, LoginViewItem loginViewItem){
        String signInFormTitle = null;
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig != null && appConfig.signInFormTitle != null) {
            signInFormTitle = appConfig.signInFormTitle;
        }

        // An empty configured form title is treated as absent, and the title comes from the login
        // view item's resource key instead.
        if (TextUtils.isEmpty(signInFormTitle)) {
            // Fall back to standard Maggio sign in form title
            signInFormTitle = uiStringMapper.getResourceString(loginViewItem.title);
        }
        return signInFormTitle;
    }
}
