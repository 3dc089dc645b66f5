package fi.selbenix.richiekit;

import java.io.File;
import java.util.Arrays;

/**
 * Various debug utilities.
 */
public class DebugUtils {

	/**
	 * Logs a directory tree to debug log.
	 * @param sourceFile Source directory.
	 */
	@SuppressWarnings("unused")
	public static void printContentsOfDirectory(final File sourceFile) {
		// A missing directory is logged and skipped rather than treated as an error.
		if (!sourceFile.exists()) {
			Log.warn("Directory '"+sourceFile.getPath()+"' does not exist.");
			return;
		}
		final File[] files = sourceFile.listFiles();

		// listFiles() returns null when the path is not a directory or cannot be read.
		if (files == null) {
			Log.warn("'" + sourceFile.getPath() + "' is not a readable directory.");
			return;
		}
		for (final File file : files) {
			if (file.isDirectory()) {
				Log.debug(file.getAbsolutePath() + "/");
				printContentsOfDirectory(file);
			} else {
				Log.debug(file.getAbsolutePath() + ": " + file.length());
			}
		}
	}

	/**
	 * Logs a stack trace to debug log.
	 */
	public static void printStackTrace(){
		final StackTraceElement[] fullStackTrace = new Throwable().getStackTrace();
		// Drops element 0, which is this method's own frame, so the logged trace starts at the
		// caller.
		final StackTraceElement[] actualStackTrace = Arrays.copyOfRange(fullStackTrace, 1, fullStackTrace.length);
		Log.debug("--- Begin stack trace ---");
		for (final StackTraceElement trace : actualStackTrace) {
			Log.debug(trace.toString());
		}
		Log.debug("--- End stack trace ---");
	}
}
