/*
 * A receiver that is switched on by enable() and switches itself off in onReceive once
 * NetworkUtils reports connectivity, so it stops receiving broadcasts. On reconnecting, a preview
 * deployment syncs its issues and any other deployment syncs its app config.
 */
package fi.selbenix.maggio.library.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.util.NetworkUtils;

/**
 * Waits, switched on only while the app is offline, for the network to come back, and then syncs.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static void enable(Context context) {
        setEnabled(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.hasConnectivity(context)) {
            // The receiver is disabled before the sync starts, so later connectivity broadcasts do
            // not start more syncs.
            setEnabled(context, false);
            if (LibraryDeployment.INSTANCE.isPreview()) {
                Librarian.syncIssues(context, null, null, false);
            } else {
                Librarian.syncAppConfig(context, null, null);
            }
        }
    }

    private static void setEnabled(Context context, boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while the component's enabled state
        // changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
