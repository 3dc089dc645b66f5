package fi.selbenix.maggio.library.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's end of Firebase Cloud Messaging: registers the token that Firebase hands it and passes
 * each push on to {@link NotificationsManager}.
 */
public class PushMessagingService extends FirebaseMessagingService {

    /**
     * The token it replaces is kept as the pending one, which the registration update
     * deregisters.
     */
    @Override
    public void onNewToken(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String previousToken = preferences.getString("push_instance_token", null);
        SharedPreferences.Editor editor = preferences.edit().putString("push_instance_token", token);
        // Only a real change leaves a pending token. The first token, or the same one again, has
        // nothing to deregister.
        if (previousToken != null && !previousToken.equals(token)) {
            editor.putString("pending_token", previousToken);
        }
        editor.apply();
        // Runs after apply(), which updates the preferences in memory at once, so the manager
        // reads the new token.
        new NotificationsManager(this, getApplication()).updateRegistration();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new NotificationsManager(this, getApplication()).processMessage(remoteMessage);
    }
}
