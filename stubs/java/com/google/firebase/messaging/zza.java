package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for Firebase Cloud Messaging's helper that tells whether a push carries a
 * notification.
 */
public final class zza {

    public static boolean zzad(Bundle bundle) {
        return bundle.getString("gcm.notification.body") != null;
    }
}
