/*
 * Checks for a connected active network and builds the value of an HTTP Basic Authorization
 * header.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Network helpers.
 */
public class NetworkUtils {

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the whole Authorization header value, "Basic " and the encoded credentials
     */
    public static String encodeBasicAuthorization(String user, String pass) {
        byte[] credentials = (user + ":" + pass).getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the encoding on one line, as a header value needs; user "a" and password
        // "b" give "Basic YTpi".
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
