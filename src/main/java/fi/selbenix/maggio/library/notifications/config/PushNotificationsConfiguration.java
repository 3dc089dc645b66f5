package fi.selbenix.maggio.library.notifications.config;

import com.google.gson.annotations.SerializedName;

/**
 * The app config's push notifications: where the app registers its push token and acknowledges
 * the pushes it gets.
 */
public class PushNotificationsConfiguration {
    @SerializedName("app_id")
    public String appId;

    public String[] tags;

    /**
     * The JSON key is enabled. When the key is missing, the field stays false.
     */
    @SerializedName("enabled")
    public boolean arePushNotificationsEnabled;

    @SerializedName("registration_url")
    public String registrationUrl;

    @SerializedName("acknowledgement_url")
    public String acknowledgementUrl;
}
