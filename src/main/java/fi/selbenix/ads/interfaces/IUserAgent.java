/*
 * Contract for getting a user-agent string, given the Android Application.
 */
package fi.selbenix.ads.interfaces;

import android.app.Application;

public interface IUserAgent {

    public String getUserAgent(Application aContext);
}
