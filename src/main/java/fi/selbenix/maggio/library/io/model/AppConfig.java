/*
 * Holds the app configuration decoded from JSON by Gson, with each annotated field bound to the
 * key named in its SerializedName; fields without one use their own names. Nested settings come
 * from other model types, and hasRichieAppId is the only logic the class adds.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;

public class AppConfig {

    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;

    @SerializedName("server_name")
    public String serverName;

    @SerializedName("products_type")
    public int productsType;

    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("sign_in_title")
    public String signInTitle;

    @SerializedName("sign_in_form_title")
    public String signInFormTitle;

    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    @SerializedName("richie_app_id")
    public String richieAppId;

    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;

    @SerializedName("localytics_session_identifier")
    public String localyticsIdentifier;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;

    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;

    @SerializedName("external_authenticators")
    public ExternalAuthenticatorConfig[] externalAuthenticators;

    /**
     * A missing id and the literal string "null" both count as absent, so either one returns
     * false.
     */
    public boolean hasRichieAppId() {
        return (richieAppId != null) && !"null".equals(richieAppId);
    }

    /**
     * Nested object under library_hero_configuration that lists product tags.
     */
    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    /**
     * AuthenticatorCreator matches each identifier against Authenticator.getIdentifier to decide
     * which authenticators get initialised and registered.
     */
    public static class ExternalAuthenticatorConfig {
        public String identifier;
    }

    /**
     * These have no SerializedName, so they bind to the JSON keys "iv" and "key" as written.
     */
    public String iv;
    public String key;
}
