/*
 * Static helpers that start LibrarySyncService with sync intents, read the app's package name and
 * version from the package manager, and log crashes and reported exceptions. onCreate chooses the
 * sync path: a preview deployment goes straight to an unforced issues sync, and any other
 * deployment syncs the app config first.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.richiekit.Log;

/**
 * Entry points of the library for the app's activities: syncing and the app's identity.
 */
public final class Librarian {

    /**
     * Private, so the class can't be instantiated.
     */
    private Librarian() {
    }

    /**
     * Logs crashes before the platform handles them.
     */
    public static void setUpCrashReportSystem(Application application) {
        // The previous default handler is captured before it is replaced, so crashes are logged
        // and then passed on to it.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.error("Crash in thread " + thread.getName(), throwable);
                // When no handler was set before, the crash is only logged.
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * The launch: fetches the app config, and then the issues.
     */
    public static void onCreate(Activity activity) {
        // Preview deployments skip the app config and run an unforced issues sync with no
        // receiver.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            syncIssues(activity, null, null, false);
        } else {
            syncAppConfig(activity, null, null);
        }
    }

    public static String getApplicationIdentifier(Context context) {
        return context.getPackageName();
    }

    public static String getBuildVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // versionCode is turned into a string, such as "42"; null when the package info can't be
        // read.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : null;
    }

    public static String getClientVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(e);
            return null;
        }
    }

    public static void reportException(String message, Exception exception) {
        Log.error(message, exception);
    }

    /**
     * Fetches the app config and then the issues; the extras may force the issues sync.
     */
    public static void syncAppConfig(Context context, ResultReceiver receiver, Bundle extras) {
        // The intent's action tells the service which sync to run.
        context.startService(syncIntent(context, LibrarySyncService.ACTION_SYNC_APP_CONFIG, receiver, extras));
    }

    /**
     * Fetches the issues; the extras travel with the request back to the receiver.
     */
    public static void syncIssues(Context context, ResultReceiver receiver, Bundle extras, boolean force) {
        Intent intent = syncIntent(context, LibrarySyncService.ACTION_SYNC_ISSUES, receiver, extras);
        intent.putExtra(LibrarySyncService.EXTRA_FORCE, force);
        context.startService(intent);
    }

    private static Intent syncIntent(Context context, String action, ResultReceiver receiver, Bundle extras) {
        // An explicit intent aimed at LibrarySyncService, carrying the action that selects the
        // sync.
        Intent intent = new Intent(action, null, context, LibrarySyncService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The receiver is added even when it is null, after the caller's extras, so it replaces
        // any receiver they carry.
        intent.putExtra(LibrarySyncService.EXTRA_RECEIVER, receiver);
        return intent;
    }
}
