package fi.selbenix.ads;

import androidx.annotation.NonNull;

/**
 * Receives analytics events.
 */
public interface IAnalyticsLogger {

    /**
     * Adds an analytics event.
     *
     * @param event the {@link Event} to add
     */
    void addAnalyticsEvent(@NonNull Event event);

    /**
     * Adds a networking analytics event.
     *
     * @param event the {@link Event} to add
     */
    void addNetworkingAnalyticsEvent(@NonNull Event event);
}
