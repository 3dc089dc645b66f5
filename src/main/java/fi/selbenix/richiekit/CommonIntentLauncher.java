package fi.selbenix.richiekit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the common intents of the apps.
 */
public class CommonIntentLauncher {

    /**
     * Opens the URL in the activity that views it, such as the browser.
     *
     * @return false when no activity handles the URL
     */
    public static boolean openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Checking first avoids the ActivityNotFoundException that startActivity throws when
        // nothing handles the intent.
        if (!Helpers.isIntentAvailable(context, intent)) {
            Log.warn("No activity to open URL " + url);
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
