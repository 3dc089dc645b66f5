/*
 * Connects push messages with server registration. It builds JSON bodies from the stored token,
 * the user profile's push configuration, the user agent and the build version, and hands them to
 * the NotificationRequestHandler singleton, which must already be configured or its methods throw.
 * updateRegistration registers or deregisters the stored token depending on whether push is
 * enabled, then deregisters any leftover pending token. Incoming messages, given either as a
 * Bundle or as a RemoteMessage, are reduced to a string map for processData. processData starts an
 * issue download when a GUID is present, and acknowledges the notification when both a token and a
 * task id exist.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.zza;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.richiekit.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {
    /**
     * These keys name fields in the JSON request bodies. IDENTIFIER_KEY and NEW_ISSUE_GUID_KEY are
     * also read from incoming message data, and NEW_ISSUE_GUID_KEY names the Intent extra for the
     * issue download.
     */
    private static final String REGISTRATION_ID_KEY = "firebase_registration_id";
    private static final String TAGS_KEY = "tags";
    private static final String APP_ID_KEY = "app_id";
    private static final String USER_AGENT_KEY = "user_agent";
    private static final String VERSION_KEY = "version";
    private static final String IDENTIFIER_KEY = "task_id";
    private static final String NEW_ISSUE_GUID_KEY = "issue_guid";

    private final Context mContext;
    private final Application mApplication;
    private final UserProfile mUserProfile;
    private final SharedPreferences mPreferences;

    public NotificationsManager(Context context, Application application) {
        mContext = context;
        mApplication = application;

        // The push configuration is read from this profile at each call below rather than stored
        // in a field.
        mUserProfile = UserProfile.newInstance(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Updates the notification registration with the server. If the user can receive push
     * notifications, they will be registered. If they can't receive push notifications, then
     * they will be unregistered. If there is a pending id saved, that id will be unregistered.
     */
    public void updateRegistration() {
        // Both tokens are read from the default shared preferences under the keys
        // push_instance_token and pending_token.
        final @Nullable String id = mPreferences.getString("push_instance_token", null);
        final @Nullable String pendingId = mPreferences.getString("pending_token", null);
        final @Nullable PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();

        // Without a configuration nothing is sent, and the pending token is left stored for a
        // later call.
        if (config == null) {
            return;
        }

        final String appId = config.appId;
        final String userAgent = AdsPrivateApi.getUserAgentInstance().getUserAgent(mApplication);
        // Null tags become an empty array, so the registration body always carries a tags array.
        final String[] tags = (config.tags != null) ? config.tags : new String[]{};
        final String version = Librarian.getBuildVersion(mContext);
        final NotificationRequestHandler requestHandler = NotificationRequestHandler.INSTANCE;
        // With a token and push enabled, the token is registered. With a token but push disabled,
        // it is deregistered. With no token, neither happens, though a pending token is still
        // handled below.
        final boolean shouldRegister = id != null && config.arePushNotificationsEnabled;

        if (shouldRegister) {
            registerToken(id, appId, userAgent, tags, version, requestHandler);
        } else if (id != null) {
            deregisterToken(id, appId, requestHandler);
        }

        // The pending token is deregistered whether or not push is enabled. It is removed from
        // preferences as soon as the request is handed off, without waiting for the server's
        // reply.
        if (pendingId != null) {
            deregisterToken(pendingId, appId, requestHandler);
            mPreferences.edit().remove("pending_token").apply();
        }
    }

    /**
     * Only the task id and issue GUID are copied from the bundle; a missing key is stored as null,
     * which processData treats as absent.
     */
    public void processMessage(final @Nullable Bundle data) {
        if (data != null) {
            final @NonNull Map<String, String> messageData = new ArrayMap<>();
            messageData.put(IDENTIFIER_KEY, data.getString(IDENTIFIER_KEY));
            messageData.put(NEW_ISSUE_GUID_KEY, data.getString(NEW_ISSUE_GUID_KEY));
            processData(messageData);
        }
    }

    public void processMessage(final @NonNull RemoteMessage remoteMessage) {
        // When bhM is null and zza.zzad accepts eZ, bhM is filled from eZ so that
        // processNotification receives it.
        if (remoteMessage.bhM == null && zza.zzad(remoteMessage.eZ)) {
            remoteMessage.bhM = new RemoteMessage.Notification(remoteMessage.eZ, (byte) 0);
        }

        processNotification(remoteMessage.bhM);

        final Map<String, String> data;
        // The data map is built once and cached in zzczu. Only String values are kept, and keys
        // starting with google. or gcm. are skipped, as are from, message_type and collapse_key.
        // For example, {task_id=42, from=x, gcm.n=y} becomes {task_id=42}.
        if (remoteMessage.zzczu == null) {
            remoteMessage.zzczu = new ArrayMap<>();
            for (String key : remoteMessage.eZ.keySet()) {
                Object value = remoteMessage.eZ.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        remoteMessage.zzczu.put(key, stringValue);
                    }
                }
            }
        }
        data = remoteMessage.zzczu;

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.warn(key + value);
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }

        processData(data);
    }

    /**
     * A toast is shown only for a message that carries a notification and only while push is
     * enabled.
     */
    private void processNotification(final @Nullable RemoteMessage.Notification notification) {
        final PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        if (notification != null && config != null && config.arePushNotificationsEnabled) {
            showNotificationToast(notification);
        }
    }

    private void processData(final @Nullable Map<String, String> data) {
        if (data == null) {
            Log.warn("Wrong data in FCM message");
            return;
        }

        final @Nullable PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        // With push disabled or unconfigured, the message is dropped entirely: no issue download
        // and no acknowledgement.
        if (config == null || !config.arePushNotificationsEnabled) {
            return;
        }

        final String identifier = data.get(IDENTIFIER_KEY);
        final String newIssueGUID = data.get(NEW_ISSUE_GUID_KEY);
        boolean isIdentifierValid = (identifier != null);
        // The issue download does not depend on the acknowledgement and starts even when the token
        // or task id is missing.
        if (newIssueGUID != null) {
            downloadIssue(newIssueGUID);
        }

        final NotificationRequestHandler requestHandler = NotificationRequestHandler.INSTANCE;
        final String appId = config.appId;
        final String token = mPreferences.getString("push_instance_token", null);
        final boolean isTokenValid = (token != null);

        // An acknowledgement needs both the stored token and the message's task id; otherwise each
        // missing piece is only logged.
        if (isTokenValid && isIdentifierValid) {
            acknowledgeNotification(requestHandler, appId, token, identifier);
        } else {
            if (!isTokenValid) {
                Log.warn("No token stored available.");
            }
            if (!isIdentifierValid) {
                Log.warn("Notification id is missing from  message");
            }
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, so the toast is posted to the main looper
     * rather than shown on the calling thread.
     */
    private void showNotificationToast(final RemoteMessage.Notification notification) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, notification.zzbjs, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes the GUID to IssueDownloadNotificationService as an extra under issue_guid.
     */
    private void downloadIssue(String issueGUID) {
        Intent intent = new Intent(mContext, IssueDownloadNotificationService.class);
        intent.putExtra(NEW_ISSUE_GUID_KEY, issueGUID);
        mContext.startService(intent);
    }

    /**
     * Sends app_id, firebase_registration_id and task_id. If a JSONException occurs, it is logged
     * and no acknowledgement is sent.
     */
    private static void acknowledgeNotification(@NonNull NotificationRequestHandler requestHandler,
                                                @NonNull String appId,
                                                @NonNull String id,
                                                @NonNull String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID_KEY, appId);
            body.put(REGISTRATION_ID_KEY, id);
            body.put(IDENTIFIER_KEY, notificationId);
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        requestHandler.acknowledge(body);
    }

    /**
     * user_agent is omitted when null, tags keep their array order, and version is always
     * included. If building the body fails, nothing is sent.
     */
    private static void registerToken(@NonNull String id,
                                      @NonNull String appId,
                                      @Nullable String userAgent,
                                      @NonNull String[] tags,
                                      @NonNull String version,
                                      @NonNull NotificationRequestHandler requestHandler) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID_KEY, appId);
            body.put(REGISTRATION_ID_KEY, id);
            if (userAgent != null) {
                body.put(USER_AGENT_KEY, userAgent);
            }
            JSONArray tagsJSON = new JSONArray();
            for (String tag : tags) {
                tagsJSON.put(tag);
            }
            body.put(TAGS_KEY, tagsJSON);
            body.put(VERSION_KEY, version);
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        requestHandler.registerToken(body);
    }

    /**
     * The deregistration body carries an empty tags array next to the app and registration ids.
     */
    private static void deregisterToken(@NonNull String id,
                                        @NonNull String appId,
                                        @NonNull NotificationRequestHandler requestHandler) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID_KEY, appId);
            body.put(REGISTRATION_ID_KEY, id);
            body.put(TAGS_KEY, new JSONArray());
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        requestHandler.deregisterToken(body);
    }
}
