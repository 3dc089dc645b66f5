/*
 * Sends login, forgot-password and registration requests and turns each finished download into one
 * listener callback. Login requests go through a DistributionServiceHelper that a provider builds
 * from the user profile. A shared completion handler sorts the result by HTTP status, and on
 * success stores on the UserProfile either a bearer token from the response or Basic credentials.
 * Forgot-password and registration requests build a JSON POST directly on the download queue. They
 * parse a 200, 201 or 206 body with Gson and report null for any other outcome.
 */
package fi.selbenix.maggio.library.login.network;

import android.support.annotation.Nullable;

import com.google.gson.GsonBuilder;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewServiceHelper {

    /**
     * Used directly for forgot-password and registration; login requests reach the network through
     * the helper the provider returns.
     */
    private final IUrlDownloadQueue mUrlDownloadQueue;
    /**
     * Asked once per login call, so the server name is read from the profile at request time, not
     * at construction.
     */
    private final DistributionServiceHelperProvider mDistributionServiceHelperProvider;
    /**
     * Response-body key whose value, when present, is stored as token authorization in place of
     * Basic credentials.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    /**
     * Here the provider builds a new DistributionServiceHelper on every call, aimed at the server
     * named in the profile's AppConfig and sharing this queue.
     */
    public LoginViewServiceHelper(IUrlDownloadQueue downloadQueue) {
        this(downloadQueue, new DistributionServiceHelperProvider() {
            @Override
            public DistributionServiceHelper getDistributionServiceHelper(UserProfile userProfile) {
                AppConfig appConfig = userProfile.getAppConfig();
                if (appConfig == null) {
                    // This exception leaves performAuthenticationRequest before any request is
                    // sent, so login needs the app configuration to be stored first.
                    throw new IllegalStateException("AppConfig data not stored yet");
                }

                return new DistributionServiceHelper(appConfig.serverName, downloadQueue);
            }
        });
    }

    /* package */
    LoginViewServiceHelper(IUrlDownloadQueue downloadQueue,
                           DistributionServiceHelperProvider provider) {
        // Lets code in this package supply its own provider in place of the AppConfig-based one.
        mUrlDownloadQueue = downloadQueue;
        mDistributionServiceHelperProvider = provider;
    }

    /* package */
    interface DistributionServiceHelperProvider {
        /**
         * Returns the helper that will carry one login request for the given profile.
         */
        DistributionServiceHelper getDistributionServiceHelper(UserProfile userProfile);
    }

    public interface AuthenticationListener {
        void onAuthenticationFinished(AuthenticationResult result);
    }

    /**
     * Username and password login. The credentials are captured so that, if the server returns no
     * token, they can be stored as Basic authorization.
     */
    public void performAuthenticationRequest(final String user,
                                             final String pass,
                                             final UserProfile userProfile,
                                             final AuthenticationListener listener) {

        DistributionServiceHelper helper = mDistributionServiceHelperProvider.getDistributionServiceHelper(userProfile);

        helper.performAuthenticateRequest(user, pass, new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(URLDownload download) {
                onAuthenticationRequestFinished(download, userProfile, user, pass, listener);
            }
        });
    }

    /**
     * Token login through an external Authenticator. On success the stored user name is the
     * external-auth prefix followed by the authenticator's display name, and the password passed
     * on is null.
     */
    public void performAuthenticationRequest(final String token,
                                             final Authenticator authenticator,
                                             final UserProfile userProfile,
                                             final AuthenticationListener listener) {

        DistributionServiceHelper helper = mDistributionServiceHelperProvider.getDistributionServiceHelper(userProfile);

        helper.performAuthenticateRequest(token, authenticator, new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(URLDownload download) {
                onAuthenticationRequestFinished(download,
                        userProfile,
                        UserProfile.EXTERNAL_AUTH_PREFIX + authenticator.getDisplayName(),
                        null,
                        listener);
            }
        });
    }

    /**
     * Completion handler for both login variants. For example, 200 gives SUCCESS. A 401 with a
     * non-empty body gives UNAUTHORIZED. A 401 with an empty body, a 500 or a failed connection
     * gives ERROR. Non-success results carry the download's exception.
     */
    private static void onAuthenticationRequestFinished(URLDownload download,
                                                        UserProfile userProfile,
                                                        String user,
                                                        String pass,
                                                        AuthenticationListener listener) {
        int serverResponseCode = download.getHttpStatusCode();
        boolean loginSucceeded = serverResponseCode == HttpURLConnection.HTTP_OK;

        if (loginSucceeded) {
            // The body is decoded as UTF-8. A body that isn't JSON becomes null here, getAuthToken
            // then returns null, and the code falls through to Basic authorization.
            JSONObject json = getJSONResponse(new String(download.getDownloadedBytes(), Charset.forName("UTF-8")));
            String token = getAuthToken(json);
            // Written for every 200 response, whether or not a token was found.
            LibraryAnalytics.write(LibraryEvent.obtain("Sign in successful"));

            // A token in the response wins. Only when it is absent does the profile keep the
            // credentials, encoded as Basic authorization.
            if (token != null) {
                userProfile.setTokenAuthorization(token);
            } else {
                String authorizationString = NetworkUtils.encodeBasicAuthorization(user, pass);
                userProfile.setBasicAuthorization(authorizationString);
            }
            // Stored for both kinds of authorization, after the authorization itself.
            userProfile.setUserName(user);

            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, download));
        } else if (download.getDownloadedBytes() != null && download.getDownloadedBytes().length > 0
                    && serverResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 counts as a rejected login only when the server sent a body.
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED,
                    download.getException(),
                    download));
        } else { // Could not authorise the user or an actual error occurred
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.ERROR,
                    download.getException(),
                    download));
        }
    }

    public interface ForgotPasswordListener {
        /**
         * Receives the parsed response, or null when the request did not complete or returned a
         * status other than 200, 201 or 206.
         */
        void onForgotPasswordFinished(@Nullable ForgotPasswordResponse response);
    }

    /**
     * Wraps the email in a ForgotPasswordRequest, serializes it with Gson as the JSON body of a
     * POST to the given URL, and hands the parsed ForgotPasswordResponse to the listener.
     */
    public void performForgotPasswordRequest(final String email,
                                             final String url,
                                             final ForgotPasswordListener listener) {
        // The download is only created here. Nothing is sent until it is queued at the end, after
        // its body and listener are set.
        URLDownload forgotPasswordRequest = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(url));
        forgotPasswordRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        forgotPasswordRequest.setContentType("application/json");

        ForgotPasswordRequest forgotPasswordRequestData = new ForgotPasswordRequest(email);
        final String jsonStringBody = new GsonBuilder().create().toJson(forgotPasswordRequestData);

        forgotPasswordRequest.setBytesToUpload(jsonStringBody.getBytes(Charset.forName("UTF-8")));
        forgotPasswordRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean completed, Exception exception) {
                int statusCode = download.getHttpStatusCode();
                // The completed flag is checked first, so a status code from an unfinished
                // transfer never counts as success.
                if (completed
                    && (statusCode == HttpURLConnection.HTTP_OK
                        || statusCode == HttpURLConnection.HTTP_CREATED
                        || statusCode == HttpURLConnection.HTTP_PARTIAL)) {
                    String result = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    // A body Gson cannot parse throws JsonSyntaxException out of this callback
                    // instead of reaching the listener.
                    ForgotPasswordResponse response = new GsonBuilder().create().fromJson(result, ForgotPasswordResponse.class);
                    listener.onForgotPasswordFinished(response);
                } else {
                    listener.onForgotPasswordFinished(null);
                }
            }
        });

        // Recorded when the request is queued, not when it completes.
        LibraryAnalytics.write(LibraryEvent.obtain("Forgot password request started"));

        mUrlDownloadQueue.queueDownload(forgotPasswordRequest);
    }

    public interface RegistrationListener {
        void onRegistrationFinished(@Nullable RegistrationResponse response);
    }

    /**
     * Posts the map as a flat JSON object; for example, a one-entry map name→x becomes
     * {"name":"x"} and an empty map becomes {}. The body is parsed as a RegistrationResponse under
     * the same success rule as forgot-password.
     */
    public void performRegisterUserRequest(HashMap<String, String> values,
                                           String url,
                                           final RegistrationListener listener) {
        URLDownload registerRequest = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(url));

        registerRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        registerRequest.setContentType("application/json");

        final JSONObject body = new JSONObject(values);
        registerRequest.setBytesToUpload(body.toString().getBytes(Charset.forName("UTF-8")));

        registerRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean completed, Exception exception) {
                int statusCode = download.getHttpStatusCode();
                // Completed with 200, 201 or 206 counts as success; anything else gives the
                // listener null.
                if (completed &&
                    (statusCode == HttpURLConnection.HTTP_OK
                     || statusCode == HttpURLConnection.HTTP_CREATED
                     || statusCode == HttpURLConnection.HTTP_PARTIAL)) {
                    String result = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    RegistrationResponse responseData = new GsonBuilder().create().fromJson(result, RegistrationResponse.class);
                    listener.onRegistrationFinished(responseData);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });

        // Also recorded at queue time.
        LibraryAnalytics.write(LibraryEvent.obtain("Registration request started"));

        mUrlDownloadQueue.queueDownload(registerRequest);
    }

    /**
     * Returns the token, or null when the JSON is null or lacks the key. getString throws
     * JSONException for a missing key, and that exception is caught here.
     */
    private static String getAuthToken(@Nullable JSONObject json) {
        String token = null;
        if (json != null) {
            try {
                token = json.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException e) {
                token = null;
            }
        }
        return token;
    }

    /**
     * Parses the whole body as one JSON object.
     */
    private static JSONObject getJSONResponse(String response) {
        JSONObject jsonResponse = null;
        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            // A body that isn't JSON yields null
        }

        return jsonResponse;
    }
}
