/*
 * The interface each analytics logger implements. LibraryAnalytics calls it for sessions, events
 * and global attributes after onCreate has given the logger its context and tag.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receives the library's analytics events and sessions.
 */
public interface LibraryEventLogger {
    void onCreate(Context context, String tag);

    void setGlobalAttributes(JSONObject attributes);

    void startSession();

    void resumeSession();

    void endSession();

    void onEvent(LibraryEvent event);
}
