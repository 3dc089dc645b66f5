/*
 * Turns messages from ad creatives, each a base name plus a JSON parameter string, into analytics
 * events and device actions. handleEventMessage parses the parameters, adds the ad identifier,
 * pulls out the optional payload object and dispatches on the base name to one handler. Most
 * handlers stamp a notificationType on the parameters, forward them to the analytics processor
 * when one was built, and then ask MraidSystemEvents to open a URL, store a picture, play a video
 * or create a calendar event. Global persisted parameters are written to and read from the
 * key-value store, and reads answer only through the callback handler, so it must be set first.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.richiekit.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {
    /**
     * Null when no analytics logger was given; sendEventToAnalytics then drops every event instead
     * of failing.
     */
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidSystemEvents mMraidSystemEvents;

    /**
     * Receives the JavaScript call text built by handleGetGlobalPersistedParameter; while it is
     * null, read requests get no answer.
     */
    private CallbackHandler mCallbackHandler;

    interface CallbackHandler {
        void onCallback(String callbackString);
    }

    /**
     * Used as the notificationType of open-URL analytics events, not as a message base name.
     */
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
    /**
     * Serves both as the base name of analytics messages and as their default notificationType.
     */
    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    static final String SUBMIT_FORM_EVENT_KEY = "form";
    private static final String DATA_KEY = "data";
    static final String URL_KEY = "url";
    static final String IMPRESSION_KEY = "impression";
    static final String DURATION_KEY = "duration";
    static final String PAYLOAD_KEY = "payload";
    static final String NOTIFICATION_TYPE_KEY = "notificationType";

    /**
     * The analytics processor is built here only from a non-null logger; the store and system
     * events are kept as given.
     */
    RichieMraidEventProcessor(IAnalyticsLogger analyticsUploader, KeyValueStore globalParametersStore,
                                     MraidSystemEvents mraidSystemEvents) {
        if (analyticsUploader != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsUploader);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }

        mGlobalParametersStore = globalParametersStore;
        mMraidSystemEvents = mraidSystemEvents;
    }

    void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    MraidSystemEvents getMraidSystemEvents() {
        return mMraidSystemEvents;
    }

    /**
     * callbackId is only logged. Parameters that are not a JSON object, or a payload entry that is
     * not an object, log the error and stop before any handler runs. The same parametersJson
     * object, with the ad identifier added, is what handlers stamp and forward to analytics.
     */
    void handleEventMessage(String base, String parameters, String callbackId, String adIdentifier,
                                   Context context) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + parameters);
        Log.debug("Callback: " +  callbackId);

        JSONObject parametersJson;
        JSONObject payloadJson = null;

        try {
            parametersJson = new JSONObject(parameters);

            if (adIdentifier != null) {
                parametersJson.put("adIdentifier", adIdentifier);
            }

            // payloadJson stays null when the key is absent, and each handler checks for that
            // itself.
            if (parametersJson.has(PAYLOAD_KEY)) {
                payloadJson = parametersJson.getJSONObject(PAYLOAD_KEY);
            }
        } catch (Exception re) {
            Log.error(re.toString());
            return;
        }

        // Base names not matched here are ignored. Example: base mraid.playVideo with
        // {"payload":{"data":"v.mp4"}} logs a playvideo event and then asks MraidSystemEvents to
        // play v.mp4.
        switch (base) {
            case "mraid.open":
                handleOpenUrl(context, parametersJson, payloadJson);
                break;
            case "mraid.storePicture":
                handleStorePicture(context, parametersJson, payloadJson);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, parametersJson, payloadJson);
                break;
            case "mraid.createCalendarEvent":
                handleCalendarEvent(context, parametersJson, payloadJson);
                break;
            case "richie.submitForm":
                handleSubmitForm(parametersJson);
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payloadJson);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(parametersJson, payloadJson);
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(parametersJson);
                break;
        }
    }

    /**
     * The url is quoted as a JSON string, so a quote or backslash in it stays part of the url.
     */
    void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        // Routes a native open-URL request down the same path as a creative's mraid.open, so it is
        // logged to analytics and opened the same way.
        this.handleEventMessage("mraid.open", "{\"payload\":{\"url\":" + JSONObject.quote(url) + "}}", "",
                adIdentifier, context);
    }

    /**
     * Expects a payload {"key":..., "value":...}. A missing or JSON null value stores null for the
     * key; a missing key logs and stores nothing; a null payload is ignored.
     */
    private void handleSetGlobalPersistedParameter(JSONObject payload) {
        if (payload != null) {
            try {
                String key = payload.getString("key");

                if (!payload.isNull("value")) {
                    String value = payload.getString("value");

                    mGlobalParametersStore.set(key, value);
                } else {
                    mGlobalParametersStore.set(key, null);
                }
            } catch (JSONException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Needs the key in the payload and requestIdentifier in the top-level parameters; if either is
     * missing it logs and sends no callback.
     */
    private void handleGetGlobalPersistedParameter(JSONObject parameters, JSONObject payload) {
        String key;
        int requestIdentifier;

        if (payload != null && mCallbackHandler != null) {
            try {
                key = payload.getString("key");
                requestIdentifier = parameters.getInt("requestIdentifier");
            } catch (JSONException e) {
                Log.error(e);
                return;
            }

            String value = mGlobalParametersStore.get(key);

            // A stored string becomes a JSON string literal, and an absent value becomes the JSON
            // literal null.
            if (value != null) {
                value = JSONObject.quote(value);
            } else {
                value = "null";
            }

            // The object text is quoted a second time so the callback receives it as one string
            // argument. Example: key holding abc and request 7 give richie.sdk.executeCallback(7,
            // "{\"value\":\"abc\"}").
            value = JSONObject.quote(String.format(Locale.US, "{\"value\":%s}", value));

            String values = "richie.sdk.executeCallback(" + requestIdentifier + ", " + value +
                    ")";

            mCallbackHandler.onCallback(values);
        }
    }

    private void handleAnalyticsEvent(JSONObject parametersJson) {
        try {
            // A notificationType supplied by the creative is kept; it is only filled in when
            // absent.
            if (!parametersJson.has(NOTIFICATION_TYPE_KEY)) {
                parametersJson.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }

            sendEventToAnalytics(parametersJson);
        } catch (Exception re) {
            Log.warn(re.toString());
        }
    }

    private void handleSubmitForm(JSONObject parametersJson) {
        try {
            // Overwrites any notificationType the creative sent.
            parametersJson.put(NOTIFICATION_TYPE_KEY, "form");

            sendEventToAnalytics(parametersJson);
        } catch (Exception re) {
            Log.warn(re.toString());
        }
    }

    private void handleCalendarEvent(Context context, JSONObject parametersJson,
                                            JSONObject payload) {
        // The analytics step has its own try, so the calendar event below is still created from
        // the payload even if that step fails.
        try {
            parametersJson.put(NOTIFICATION_TYPE_KEY, "addcalendarevent");

            sendEventToAnalytics(parametersJson);
        } catch (Exception re) {
            Log.error(re.toString());
        }

        if (payload == null) {
            Log.error("No payload received.");
        } else {
            mMraidSystemEvents.createCalendarEvent(payload, context);
        }
    }

    private void handlePlayVideo(Context context, JSONObject parametersJson,
                                        JSONObject payloadJson) {
        // Analytics and playback share one try, so a failure while logging skips playback. The
        // video URL comes from the payload's data entry; a payload without it logs and plays
        // nothing.
        try {
            parametersJson.put(NOTIFICATION_TYPE_KEY, "playvideo");

            sendEventToAnalytics(parametersJson);

            String url;

            if (payloadJson != null) {
                url = payloadJson.getString(DATA_KEY);

                mMraidSystemEvents.playVideo(url, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleStorePicture(Context context, JSONObject parametersJson,
                                           JSONObject payloadJson) {
        try {
            // Same shape as handlePlayVideo, with the picture URL read from the payload's data
            // entry.
            parametersJson.put(NOTIFICATION_TYPE_KEY, "storepicture");

            sendEventToAnalytics(parametersJson);

            String url;

            if (payloadJson != null) {
                url = payloadJson.getString(DATA_KEY);

                mMraidSystemEvents.storePicture(url, context);
            }
        } catch (Exception re) {
            Log.error(re.toString());
        }
    }

    private void handleOpenUrl(Context context, JSONObject parametersJson,
                                      JSONObject payloadJson) {
        try {
            String url;

            parametersJson.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);

            // Without a payload nothing is logged or opened. The payload url is copied into the
            // top-level parameters before logging so the analytics event carries it.
            if (payloadJson != null) {
                url = payloadJson.getString(URL_KEY);
                parametersJson.put(URL_KEY, url);

                sendEventToAnalytics(parametersJson);

                mMraidSystemEvents.openUrl(url, context);
            }
        } catch (Exception re) {
            Log.error(re.toString());
        }
    }

    private void sendEventToAnalytics(JSONObject parametersJson) {
        if (mAnalyticsMraidEventProcessor != null) {
            mAnalyticsMraidEventProcessor.processAnalyticsEvent(parametersJson);
        }
    }
}
