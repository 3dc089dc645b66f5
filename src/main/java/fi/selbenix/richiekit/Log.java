/*
 * Funnels every public overload into log, which drops anything below the shared mutable level. log
 * finds the calling class and method from a fresh stack trace, prefixes them to the message,
 * appends any throwable's stack trace and prints under one tag. The varargs overloads pass through
 * format first, which formats in the US locale only when arguments are present.
 */
package fi.selbenix.richiekit;

import java.util.Locale;

/**
 * Logs through android.util.Log at or above a priority threshold. Each message is prefixed with
 * the class and method that logged it. Messages are formatted only when arguments are given, so a
 * one-argument message may hold a '%'.
 */
public final class Log {

    /**
     * Every entry shares this tag and is told apart by the caller prefix.
     */
    private static final String TAG = "Richie";

    /**
     * The lowest priority that is logged, on android.util.Log's scale (VERBOSE 2 ... ERROR 6).
     */
    public static int level = android.util.Log.INFO;

    private Log() {
    }

    public static boolean isVerbose() {
        // VERBOSE (2) is the lowest priority, so this is true only when everything is logged.
        return level <= android.util.Log.VERBOSE;
    }

    public static boolean isDebug() {
        return level <= android.util.Log.DEBUG;
    }

    public static void verbose(String message) {
        log(android.util.Log.VERBOSE, message, null);
    }

    /**
     * A call with one String argument binds to the single-argument overload above, so no
     * formatting happens.
     */
    public static void verbose(String format, Object... args) {
        log(android.util.Log.VERBOSE, format(format, args), null);
    }

    public static void debug(String message) {
        log(android.util.Log.DEBUG, message, null);
    }

    public static void debug(Throwable throwable) {
        // The empty message leaves only the caller prefix and the stack trace.
        log(android.util.Log.DEBUG, "", throwable);
    }

    public static void debug(String format, Object... args) {
        log(android.util.Log.DEBUG, format(format, args), null);
    }

    public static void info(String message) {
        log(android.util.Log.INFO, message, null);
    }

    public static void info(String format, Object... args) {
        log(android.util.Log.INFO, format(format, args), null);
    }

    public static void warn(String message) {
        log(android.util.Log.WARN, message, null);
    }

    public static void warn(Throwable throwable) {
        log(android.util.Log.WARN, "", throwable);
    }

    public static void warn(String message, Throwable throwable) {
        log(android.util.Log.WARN, message, throwable);
    }

    public static void warn(String format, Object... args) {
        log(android.util.Log.WARN, format(format, args), null);
    }

    public static void error(String message) {
        log(android.util.Log.ERROR, message, null);
    }

    public static void error(Throwable throwable) {
        log(android.util.Log.ERROR, "", throwable);
    }

    public static void error(String message, Throwable throwable) {
        log(android.util.Log.ERROR, message, throwable);
    }

    public static void error(String format, Object... args) {
        log(android.util.Log.ERROR, format(format, args), null);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is returned untouched, so a stray '%' can't make
        // String.format throw.
        if (args == null || args.length == 0) {
            return format;
        }
        // Locale.US fixes the number format: "%.1f" with 1.5 gives "1.5" whatever the device's
        // locale.
        return String.format(Locale.US, format, args);
    }

    private static void log(int priority, String message, Throwable throwable) {
        // With level at INFO (4), a DEBUG (3) message returns here.
        if (priority < level) {
            return;
        }
        // Frame 0 is this method, 1 the public overload and 2 its caller.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Stays empty when the trace is too short to hold a caller.
        String caller = "";
        if (trace.length > 2) {
            String className = trace[2].getClassName();
            // Drops the package: "fi.x.Foo" becomes "Foo", so a call from bar reads "Foo.bar: ".
            caller = className.substring(className.lastIndexOf('.') + 1) + "." + trace[2].getMethodName() + ": ";
        }
        String text = caller + message;
        if (throwable != null) {
            text += "\n" + android.util.Log.getStackTraceString(throwable);
        }
        // println keeps each entry's own priority in the system log.
        android.util.Log.println(priority, TAG, text);
    }
}
