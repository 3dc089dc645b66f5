package fi.selbenix.maggio.library.event;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The app config's HTTP analytics: the requests to send for each event name.
 */
public class HttpAnalyticsConfiguration {

    /**
     * Keyed by event name; one event may send several requests.
     */
    public Map<String, HttpAnalyticsEvent[]> events;

    /**
     * 0 fills the body template; 1 sends the event's attributes as a JSON object.
     */
    @SerializedName("renderer_type")
    int rendererType;

    /**
     * A config without renderer_type gives 0, the template.
     */
    public int getRendererType() {
        return rendererType;
    }
}
