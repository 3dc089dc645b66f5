package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the push service can't be had here): a
 * push as its raw bundle, with the notification and data map that the app fills in from it.
 */
public final class RemoteMessage {

    public Bundle eZ;
    public Notification bhM;
    public Map<String, String> zzczu;

    public RemoteMessage(Bundle bundle) {
        eZ = bundle;
    }

    /**
     * A push's notification; its body is the text to show.
     */
    public static class Notification {
        public final CharSequence zzbjs;

        public Notification(Bundle bundle, byte unused) {
            zzbjs = bundle.getString("gcm.notification.body");
        }
    }
}
