package fi.selbenix.maggio.library.event;

import java.util.Map;

/**
 * One HTTP request to send for an analytics event. The body template holds attribute names in
 * double braces, such as {{IssueName}}.
 */
public class HttpAnalyticsEvent {
    public String url;
    public String method;
    public Map<String, String> headers;
    /**
     * Unused for GET requests and when attributes are sent as JSON.
     */
    public String body;
}
