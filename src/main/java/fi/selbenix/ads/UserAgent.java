/*
 * Builds a user-agent string from the app label and version, the Android release, the device model
 * and the build fingerprint; any failure while reading package info is logged and yields null.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;

public enum UserAgent implements IUserAgent {
    INSTANCE;

    public final String getUserAgent(Application application) {
        String userAgent = null;

        try {
            String pkgName = application.getPackageName();
            PackageManager pm = application.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            String appName = (String)pm.getApplicationLabel(packageInfo.applicationInfo);
            String appVersionName = packageInfo.versionName;
            int appVersionCode = packageInfo.versionCode;
            String osVersionName = Build.VERSION.RELEASE;
            String deviceName = Build.MODEL;
            String buildFingerprint = Build.FINGERPRINT;

            // Version name and code are joined with a dot, so an app named Reader with version 2.1
            // and code 42 on Android 13 starts Reader/2.1.42/Android 13.
            userAgent = appName + "/" + appVersionName + "." + appVersionCode + "/" + "Android " + osVersionName +
                    " (" + deviceName + " fp:" + buildFingerprint + ")";
        } catch (Exception e) {
            Log.warn(e);
        }

        return userAgent;
    }
}
