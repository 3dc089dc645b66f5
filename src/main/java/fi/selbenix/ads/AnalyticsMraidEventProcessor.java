/*
 * Turns MRAID notification JSON coming from ads into analytics events and hands them to an
 * IAnalyticsLogger. Only notifications with an ad identifier are handled, and the notification
 * type picks the event name. createEventInfo copies the ad identifier, duration and url into the
 * parameters. Errors are logged and never passed to the caller.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {

    final static String NAME_KEY = "name";
    final static String AD_IDENTIFIER_KEY = "adIdentifier";
    final static String PARAMETERS_KEY = "parameters";

    private final IAnalyticsLogger mAnalyticsUploader;

    AnalyticsMraidEventProcessor(IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    void processAnalyticsEvent(JSONObject eventData) {
        // Notifications without an ad identifier produce no event at all.
        if (!eventData.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
        } else {
            try {
                // getString throws when notificationType is missing, which the catch below logs.
                String notificationName = eventData.getString("notificationType");
                Log.debug("Received notification of type: " + notificationName);

                switch (notificationName) {
                    case "richie.analyticsevent":
                        processCustomAnalyticsNotification(eventData);
                        break;

                    // An open-URL notification is recorded as a "click"; any other type keeps its
                    // type string as the event name.
                    case "fi.selbenix.openUrlNotification":
                        processAnalyticsNotification(eventData, "click");
                        break;

                    default:
                        processAnalyticsNotification(eventData, notificationName);
                        break;
                }
            } catch (Exception e) {
                Log.error(e.toString());
            }
        }
    }

    private void processAnalyticsNotification(JSONObject eventData, String eventName) {
        try {
            JSONArray names = new JSONArray();
            names.put(eventName);
            JSONObject event = createEventInfo(eventData, names);
            mAnalyticsUploader.addAnalyticsEvent(new Event(event));
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * Needs payload.event_name_path; the name becomes "script" followed by the path items, so
     * ["a","b"] gives ["script","a","b"]. Without a payload nothing is logged.
     */
    private void processCustomAnalyticsNotification(JSONObject eventData) {
        try {
            if (eventData.has("payload")) {
                JSONObject payloadData = eventData.getJSONObject("payload");
                JSONArray eventNamePath = payloadData.getJSONArray("event_name_path");
                JSONArray names = new JSONArray();
                names.put(0, "script");

                for (int index = 0; index < eventNamePath.length(); index++) {
                    Object object = eventNamePath.get(index);
                    names.put(object);
                }

                JSONObject event = createEventInfo(eventData, names);
                mAnalyticsUploader.addAnalyticsEvent(new Event(event));
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * Produces {name: [...], parameters: {...}}, leaving out parameters when none of the three
     * keys is present. A duration that is not numeric makes getDouble throw, and the caller's
     * catch logs it.
     */
    private JSONObject createEventInfo(JSONObject eventData, JSONArray names) throws JSONException {
        JSONObject event = new JSONObject();
        event.put(NAME_KEY, names);

        JSONObject parameters = new JSONObject();

        if (eventData.has(AD_IDENTIFIER_KEY)) {
            parameters.put(AD_IDENTIFIER_KEY, eventData.getString(AD_IDENTIFIER_KEY));
        }

        if (eventData.has("duration")) {
            parameters.put("duration", eventData.getDouble("duration"));
        }

        if (eventData.has("url")) {
            parameters.put("url", eventData.getString("url"));
        }

        if (parameters.length() > 0) {
            event.put(PARAMETERS_KEY, parameters);
        }

        return event;
    } }
