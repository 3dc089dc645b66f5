/*
 * Builds the list of event loggers from the user profile, the app's default shared preferences and
 * two string-array resources. An HttpEventLogger comes first when the profile has an HTTP
 * analytics configuration, followed by the loggers named in the default array and then those in
 * the additional array, in array order. A JSON object of global attributes is read from
 * preferences once and given to every logger. A logger whose class fails to load or whose creator
 * returns null is left out, so the list may be empty.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LibraryEventLoggersCreator {
    public static List<LibraryEventLogger> createLoggers(Context context, LibraryEventLoggerCreator loggerCreator, UserProfile userProfile, IUrlDownloadQueue downloadQueue) {
        List<LibraryEventLogger> list = new ArrayList<LibraryEventLogger>();

        JSONObject globalAttributes = getExtraGlobalAttributes(context);
        HttpEventLogger httpEventLogger = createHttpEventLogger(context, globalAttributes, userProfile, downloadQueue);
        if (httpEventLogger != null) {
            list.add(httpEventLogger);
        }
        addDefaultLoggers(context, list, globalAttributes, loggerCreator);
        addAdditionalLoggers(context, list, globalAttributes, loggerCreator);

        return list;
    }

    @Nullable
    private static HttpEventLogger createHttpEventLogger(Context context, JSONObject globalAttributes, UserProfile userProfile, IUrlDownloadQueue downloadQueue) {
        HttpEventLogger httpEventLogger;
        // Without an HTTP analytics configuration, no HTTP logger is made.
        HttpAnalyticsConfiguration analyticsConfiguration = userProfile.getHttpAnalyticsConfiguration();
        if (analyticsConfiguration == null) {
            httpEventLogger = null;
        } else {
            String userIdentifierToken = getUserIdentifierToken(context);
            httpEventLogger = new HttpEventLogger(analyticsConfiguration, userIdentifierToken, downloadQueue);
            // onCreate runs before setGlobalAttributes and before any event, so the logger has its
            // display for orientation; the tag passed is null.
            httpEventLogger.onCreate(context, null);
            httpEventLogger.setGlobalAttributes(globalAttributes);
        }
        return httpEventLogger;
    }

    @Nullable
    private static String getUserIdentifierToken(Context context) {
        String userIdentifierToken;
        // Any failure while reading the token, not only a missing key, yields null.
        try {
            userIdentifierToken = PreferenceManager.
                    getDefaultSharedPreferences(context).
                    getString("maggio-token", null);
        } catch (Exception e) {
            // Preferences not available
            userIdentifierToken = null;
        }
        return userIdentifierToken;
    }

    @Nullable
    private static JSONObject getExtraGlobalAttributes(Context context) {
        JSONObject attributes = null;
        // A missing preference, a read failure or invalid JSON all yield null without logging.
        try {
            String attributesJSON = PreferenceManager.
                    getDefaultSharedPreferences(context).
                    getString("global_attributes", null);
            if (attributesJSON != null) {
                attributes = new JSONObject(attributesJSON);
            }
        } catch (Exception e) {
            // Preferences not available or invalid JSON
        }
        return attributes;
    }

    private static void addDefaultLoggers(Context context, List<LibraryEventLogger> list, JSONObject extraGlobalAttributes, LibraryEventLoggerCreator loggerCreator) {
        addLoggers(context, list, R.array.m_config_default_event_loggers, extraGlobalAttributes, loggerCreator);
    }

    private static void addAdditionalLoggers(Context context, List<LibraryEventLogger> list, JSONObject extraGlobalAttributes, LibraryEventLoggerCreator loggerCreator) {
        addLoggers(context, list, R.array.m_config_additional_event_loggers, extraGlobalAttributes, loggerCreator);
    }

    private static void addLoggers(Context context, List<LibraryEventLogger> list, int arrayResourceId, JSONObject extraGlobalAttributes, LibraryEventLoggerCreator loggerCreator) {
        // Each entry is a fully qualified class name; entries are handled in array order.
        for (String loggerClassName : context.getResources().getStringArray(arrayResourceId)) {
            try {
                Class<?> loggerClass = Class.forName(loggerClassName);
                // loggerCreator builds and initializes the instance; when it returns null nothing
                // is added and nothing is logged.
                @Nullable LibraryEventLogger logger = loggerCreator.initializeEventLogger(
                    context,
                    loggerClass,
                    extraGlobalAttributes
                );
                if (logger != null) {
                    list.add(logger); // Only add logger if initialization succeeded
                }
            } catch (Exception e) {
                // Unable to instantiate the specified logger class
                Log.error(e);
            }
        }
    }
}
