package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

/**
 * An alert of the app config, shown as a dialog with link buttons.
 */
public class AlertConfiguration {
    public String title;
    /**
     * Keys the once-per-identifier showing when nagType is not 0.
     */
    public String identifier;
    public Button[] buttons;

    /**
     * 0 shows the alert on every app config update; otherwise once per identifier.
     */
    @SerializedName("nag_type")
    int nagType;

    public int getNagType() {
        return nagType;
    }

    /**
     * One link button of the alert: its title and the URL it opens.
     */
    public static class Button {
        public String title;
        @SerializedName("action_url")
        public String actionUrl;
    }
}
