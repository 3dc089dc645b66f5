package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

/**
 * Makes the event loggers that the app's resources name.
 */
public class LibraryEventLoggerCreator {

    /**
     * @return the logger, set up, or null when the class can't be made one
     */
    public LibraryEventLogger initializeEventLogger(Context context, Class<?> loggerClass, JSONObject extraGlobalAttributes) {
        try {
            // Needs a public no-argument constructor; a class that isn't a LibraryEventLogger
            // throws here, giving null.
            LibraryEventLogger logger = (LibraryEventLogger) loggerClass.newInstance();
            logger.onCreate(context, loggerClass.getSimpleName());
            logger.setGlobalAttributes(extraGlobalAttributes);
            return logger;
        } catch (Exception e) {
            Log.error("Could not create event logger " + loggerClass, e);
            return null;
        }
    }
}
