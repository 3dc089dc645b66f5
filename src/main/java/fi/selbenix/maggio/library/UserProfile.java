package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class stores the user's authorization and gives access to the app config returned by the server,
 * e.g. tab configurations, analytics identifiers, login settings and the content server.
 */
public class UserProfile implements AppConfigUpdate.Listener {
    public static final String KEY_APP_CONFIG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";
    public static final String EXTERNAL_AUTH_PREFIX = "fi.selbenix.maggio.library.UserProfile.extauth";

    private static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    private static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    private static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    private static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";
    private static final String KEY_ISSUES_ETAG = KEY_PREFIX + "ISSUES_ETAG";
    private static final String MAGGIO_BEARER_KEY = "MaggioBearer";

    private final Resources mResources;
    private final SharedPreferences.Editor mEdit;
    private final SharedPreferences mPrefs;
    private final Context mContext;
    @Nullable
    private AlertNotificationListener mAlertNotificationListener;
    @NonNull
    private final IUrlDownloadQueue mUrlDownloadQueue;
    @Nullable
    private AppConfig mAppConfig;
    @NonNull
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    @NonNull
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();

    /**
     * This listener is notified when the AppConfig has been updated.
     */
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    /**
     * This listener is notified when an alert from the AppConfig should be shown. Returning true marks the alert as shown,
     * so that its identifier is stored.
     */
    public interface AlertNotificationListener {
        boolean onAlert(@NonNull final AlertConfiguration alertConfiguration);
    }

    /**
     * Use this method to register a listener for AppConfig updates. The listener is held by a weak reference.
     *
     * @param listener will be invoked when mAppConfig is updated
     */
    public void addAppConfigListener(@NonNull AppConfigListener listener) {
        // Only a weak reference is held, so the caller must keep its own strong reference or it
        // stops receiving updates. Adding the same listener twice notifies it twice.
        mAppConfigListeners.add(new WeakReference<>(listener));
    }

    /**
     * Set the listener to be triggered by the configured alerts. This will allow the app to display the alert configuration presently set via the AppConfig.
     *
     * @param alertNotificationListener listener you wish to respond to alert show events.
     */
    public void setAlertNotificationListener(@Nullable AlertNotificationListener alertNotificationListener) {
        mAlertNotificationListener = alertNotificationListener;
    }

    /**
     * Creates a new UserProfile.
     *
     * @param prefs the preferences containing user data from AppConfig
     * @param res   resource bundle
     */
    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Resources res, Context context) {
        mPrefs = prefs;
        mResources = res;
        // One shared editor is reused for all writes; each write calls apply, which commits
        // asynchronously.
        mEdit = mPrefs.edit();
        mContext = context;
        // The profile registers itself with the app config updater while it is being built, so
        // each new instance receives every later update.
        mAppConfigUpdate.addUpdateListener(this);
        AppdataNetworkingHolder appdataNetworkingHolder = AppdataNetworkingHolder.INSTANCE;
        mUrlDownloadQueue = appdataNetworkingHolder.getAppdataNetworking();
    }

    /**
     * Creates a new UserProfile instance which uses the default preferences.
     *
     * @param caller the Context to get the default preferences from
     * @return the generated UserProfile set up with that Context's default preferences
     * or null if caller is null.
     */
    public static UserProfile newInstance(Context caller) {
        if (caller == null) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);
        return new UserProfile(prefs, caller.getResources(), caller);
    }

    /**
     * @return whether an AppConfig has been stored.
     */
    public boolean hasAppConfig() {
        return mPrefs.contains(KEY_APP_CONFIG);
    }

    /**
     * @return the stored AppConfig, or null if none has been stored yet.
     */
    @Nullable
    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            updateAppConfig(false);
        }
        return mAppConfig;
    }

    /**
     * Parses the stored JSON again each time. With no stored text, the previous mAppConfig is
     * kept.
     */
    private void updateAppConfig(boolean showNotification) {
        String appConfigText = mPrefs.getString(KEY_APP_CONFIG, null);
        if (appConfigText != null) {
            mAppConfig = ParseUtils.parseFromJSON(appConfigText, AppConfig.class);
            if (showNotification) {
                showAlertNotification(mAppConfig.alertConfiguration);
            }
        }
    }

    private void showAlertNotification(AlertConfiguration alertConfig) {
        final String lastAlertIdentifierKey = "lastAlertIdentifierKey";
        String lastAlertId = mPrefs.getString(lastAlertIdentifierKey, null);
        // An alert without a title or identifier is never shown and leaves the stored identifier
        // unchanged.
        if ((alertConfig != null) && ((alertConfig.title == null) || (alertConfig.identifier == null))) {
            Log.warn("Alert configuration is missing required information.");
        } else if ((alertConfig != null) && ((alertConfig.getNagType() == 0) || (lastAlertId == null) || (!alertConfig.identifier.equals(lastAlertId)))) {
            // The identifier is stored only when the listener reports that it showed the alert.
            // Without a listener nothing is recorded.
            if ((mAlertNotificationListener != null) && mAlertNotificationListener.onAlert(alertConfig)) {
                mEdit.putString(lastAlertIdentifierKey, alertConfig.identifier).apply();
            }
        } else if ((alertConfig == null) || (alertConfig.identifier == null)) {
            mEdit.remove(lastAlertIdentifierKey).apply();
        }
    }

    /**
     * Returns a DistributionServiceHelper for the server named in the AppConfig.
     *
     * @param authorization the authorization header value, or empty for an unauthorized service
     * @param etag          cached ETag
     * @return a DistributionServiceHelper
     * @throws IllegalStateException if who-am-i data not stored.
     */
    public DistributionServiceHelper newContentService(String authorization, String etag) {
        // Throws rather than returning null, so callers must check hasAppConfig or getAppConfig
        // first.
        AppConfig whoAmI = getAppConfig();
        if (whoAmI == null) {
            throw new IllegalStateException("who-am-i data not stored");
        }
        DistributionServiceHelper ps;
        // An empty or null authorization picks the unauthorized constructor, and the etag is then
        // not passed.
        if (TextUtils.isEmpty(authorization)) {
            ps = new DistributionServiceHelper(whoAmI.serverName, mUrlDownloadQueue);
        } else {
            ps = new DistributionServiceHelper(whoAmI.serverName, mUrlDownloadQueue, authorization, etag);
        }
        return ps;
    }

    /**
     * @param eTag cached ETag for checking for 304 return
     * @return a service using the default distribution service endpoint
     */
    public DistributionServiceHelper newPublicService(String eTag) {
        String auth = getAuthorization();
        return (!TextUtils.isEmpty(auth) ? new DistributionServiceHelper(resolveServiceEndpoint(), mUrlDownloadQueue, auth, eTag) : new DistributionServiceHelper(resolveServiceEndpoint(), mUrlDownloadQueue));
    }

    /**
     * Throws when nothing is stored; check isAuthenticated first.
     */
    public DistributionServiceHelper newAuthorizedService(String eTag) {
        String auth = getAuthorization();
        if (TextUtils.isEmpty(auth)) {
            throw new IllegalStateException("user not authorized, use isAuthenticated to check");
        }

        return newContentService(auth, eTag);
    }

    public DistributionServiceHelper newAnonymousService(String eTag) {
        return newContentService(null, eTag);
    }

    public DistributionServiceHelper newAuthenticationService(String auth) {
        return new DistributionServiceHelper(resolveAuthenticationEndpoint(), mUrlDownloadQueue, auth, null);
    }

    public boolean hasLoginViewConfiguration() {
        AppConfig whoAmI = getAppConfig();
        return (whoAmI != null) && (whoAmI.loginViewConfiguration != null);
    }

    /**
     * Note that this will *possibly* return a null value.
     *
     * @return the login view configuration of the AppConfig, or a basic one if no AppConfig is available.
     */
    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        // Without an app config a basic configuration is built, but a config that has no login
        // view configuration yields null.
        AppConfig whoAmI = getAppConfig();
        return (whoAmI == null ? LoginViewConfiguration.createBasicLoginConfiguration(localeContext) : whoAmI.loginViewConfiguration);
    }

    /**
     * Gets an analytics configuration.
     *
     * @return A config, if available.
     */
    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig whoAmI = getAppConfig();
        return ((whoAmI == null) ? null : whoAmI.httpAnalyticsConfiguration);
    }

    public boolean isUserLoginEnabled() {
        AppConfig whoAmI = getAppConfig();
        return ((whoAmI == null) ? false : whoAmI.isUserLoginEnabled);
    }

    public boolean isIapEnabled() {
        AppConfig whoAmI = getAppConfig();
        return ((whoAmI != null) ? whoAmI.isIapEnabled : false);
    }

    public String getLocalyticsIdentifier() {
        final String localyticsIdentifier;
        AppConfig whoAmI = getAppConfig();
        if ((whoAmI != null) && (whoAmI.localyticsIdentifier != null)) {
            localyticsIdentifier = whoAmI.localyticsIdentifier;
        } else {
            localyticsIdentifier = null;
        }
        return localyticsIdentifier;
    }

    public int getProductsType() {
        AppConfig whoAmI = getAppConfig();
        if ((whoAmI != null) && (whoAmI.productsType != 0)) {
            return whoAmI.productsType;
        }
        return 0;
    }

    public TabConfiguration[] getTabConfigurations() {
        AppConfig whoAmI = getAppConfig();
        TabConfiguration[] tabConfigurations = null;
        if (whoAmI == null) {
            return tabConfigurations;
        }
        tabConfigurations = whoAmI.tabConfigurations;
        // Callers only need a null check, never a length check.
        if ((tabConfigurations != null) && (tabConfigurations.length == 0)) {
            tabConfigurations = null; // An empty list counts as no tab configurations.
        }
        return tabConfigurations;
    }

    /**
     * @return the default url endpoint service for contact with the distribution service.
     */
    private String resolveServiceEndpoint() {
        return mResources.getString(R.string.m_distribution_service_endpoint);
    }

    /**
     * @return the default url endpoint for authentication service contact.
     */
    private String resolveAuthenticationEndpoint() {
        return mResources.getString(R.string.m_authentication_service_endpoint);
    }

    /**
     * @return a configuration for push notifications, if it's available.
     */
    @Nullable
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig whoAmI = getAppConfig();
        return ((whoAmI == null) ? null : whoAmI.pushNotificationsConfiguration);
    }

    /**
     * @return whether a token authorization or a Basic authorization has been stored.
     */
    public boolean isAuthenticated() {
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    /**
     * Returns the stored token (MaggioBearer) authorization if available, otherwise the Basic authorization.
     *
     * @return the authentication header obtained from the past successful authentication, which should be included in subsequent requests to obtain
     * protected data.
     */
    public String getAuthorization() {
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        }
        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    /**
     * Sets the Basic authorization held in the Preference. A stored token authorization takes precedence over it.
     *
     * @param basicAuth the value a new Basic Authorization header.
     */
    public void setBasicAuthorization(String basicAuth) {
        mEdit.putString(KEY_AUTHORIZATION, basicAuth).apply();
    }

    /**
     * Sets the token authorization held in the Preference, prefixed with MaggioBearer.
     *
     * @param tokenAuth the token to store. If it is null, the stored token authorization is cleared.
     */
    public void setTokenAuthorization(@Nullable String tokenAuth) {
        if (tokenAuth != null) {
            // Stored as "MaggioBearer <token>", so getAuthorization returns a complete header
            // value.
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + tokenAuth).apply();
        } else {
            mEdit.remove(KEY_AUTH_TOKEN).apply();
        }
    }

    /**
     * Set the user name. An authorization must also be stored for getUserName to return it.
     *
     * @param name the user name to store.
     */
    public void setUserName(String name) {
        mEdit.putString(KEY_USERNAME, name).apply();
    }

    /**
     * @return a user-friendly name or null.
     */
    public String getUserName() {
        // A stored name is hidden while no authorization is stored.
        return (isAuthenticated() ? mPrefs.getString(KEY_USERNAME, null) : null);
    }

    /**
     * Convenience to get the ETag used with the mAppConfig information.
     *
     * @return ETag or null if none set.
     */
    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    /**
     * Convenience to get the ETag used with the most recently retrieved ISSUES feed.
     *
     * @return ETag or null if none set.
     */
    public String getIssuesETag() {
        return mPrefs.getString(KEY_ISSUES_ETAG, null);
    }

    /**
     * Sets the ETag used with the ISSUES feed.
     *
     * @param etag the ETag value to store.
     */
    public void setIssuesETag(String etag) {
        mEdit.putString(KEY_ISSUES_ETAG, etag).apply();
    }

    /**
     * Clears all values stored in the preferences.
     */
    public void clear() {
        // Removes every key in the default preferences, including the app config and its ETag, not
        // only the user data.
        mEdit.clear().apply();
    }

    /**
     * @return the product tags of the library hero configuration, if available.
     */
    public String[] getProductSortOrder() {
        String[] result = null;
        AppConfig ac = getAppConfig();
        if ((ac != null) && (ac.libraryHeroConfiguration != null)) {
			result = ac.libraryHeroConfiguration.productTags;
        }
        return result;
    }

    /**
     * Stores a string value in the preferences. The write is applied asynchronously.
     *
     * @param key   the preference key
     * @param value the value to store
     */
    public void setString(String key, String value) {
        mEdit.putString(key, value).apply();
    }

    public ColorsConfiguration getColorsConfiguration() {
        return new ColorsConfiguration(mContext.getResources());
    }

    public UIConfiguration getUIConfiguration() {
        return new UIConfiguration(mContext.getResources());
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public boolean getPageViewIncludesDuration() {
        AppConfig whoAmI = getAppConfig();
        return ((whoAmI == null) ? false : whoAmI.analyticsPageViewIncludesDuration);
    }

    @Override
    public void onAppConfigUpdated() {
        Assertions.assertMainThread();
        // Passing true here is the only path that can show an alert; loads through getAppConfig
        // never do.
        updateAppConfig(true);
        for (WeakReference<AppConfigListener> ref : mAppConfigListeners) {
            AppConfigListener listener = ref.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
    }
}
