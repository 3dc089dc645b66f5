/*
 * A static, synchronized hub between the code that writes events and the loggers. Until
 * setEventLoggers is called, write queues events; setEventLoggers then copies the list, replays
 * the queue in order and clears it. Session calls and global attributes reach only loggers already
 * set, and are dropped before then.
 */
package fi.selbenix.maggio.library.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands the app's analytics events and sessions to every logger. Events written before the
 * loggers are set wait for them.
 */
public class LibraryAnalytics {

    /**
     * Null until setEventLoggers is called; write checks it to decide whether to queue an event.
     */
    private static List<LibraryEventLogger> sLoggers;
    private static final List<LibraryEvent> sPendingEvents = new ArrayList<>();

    public static synchronized boolean isEventLoggingConfigured() {
        return sLoggers != null;
    }

    public static synchronized void setEventLoggers(List<LibraryEventLogger> loggers) {
        // A copy, so later changes to the caller's list don't reach the loggers.
        sLoggers = new ArrayList<>(loggers);
        for (LibraryEvent event : sPendingEvents) {
            write(event);
        }
        sPendingEvents.clear();
    }

    public static synchronized void startSession() {
        for (LibraryEventLogger logger : loggers()) {
            logger.startSession();
        }
    }

    public static synchronized void resumeSession() {
        for (LibraryEventLogger logger : loggers()) {
            logger.resumeSession();
        }
    }

    public static synchronized void endSession() {
        for (LibraryEventLogger logger : loggers()) {
            logger.endSession();
        }
    }

    public static synchronized void write(LibraryEvent event) {
        if (sLoggers == null) {
            sPendingEvents.add(event);
            return;
        }
        for (LibraryEventLogger logger : sLoggers) {
            logger.onEvent(event);
        }
    }

    public static synchronized void setExtraGlobalAttributes(JSONObject attributes) {
        for (LibraryEventLogger logger : loggers()) {
            logger.setGlobalAttributes(attributes);
        }
    }

    /**
     * Returns an empty list when no loggers are set, so the session and attribute calls do nothing
     * then.
     */
    private static List<LibraryEventLogger> loggers() {
        return sLoggers != null ? sLoggers : new ArrayList<LibraryEventLogger>();
    }
}
