/*
 * Turns library events into HTTP requests described by an HttpAnalyticsConfiguration. onEvent
 * first adds the advertising token, global attributes, screen orientation, two timestamps and the
 * OS version to the event. It then looks up the event name in the configuration and, for each
 * matching HttpAnalyticsEvent, renders a body from the event's string attributes and queues a
 * download with the configured URL, headers and method. onCreate supplies the display used for
 * orientation and setGlobalAttributes supplies the shared attributes, and both are read again on
 * every event.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.Display;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HttpEventLogger implements LibraryEventLogger {

    /**
     * May be null; onEvent then returns before doing anything.
     */
    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final String mUserIdentifierToken;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Default stamp has six fraction digits, but SimpleDateFormat only knows milliseconds, so the
     * milliseconds are followed by three zeros, e.g. 123 ms prints as 123000. SimpleDateFormat is
     * not thread-safe, so these instances must not be used from several threads at once.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
    /**
     * Set by onCreate; if onCreate is not called or finds no window manager it stays null and no
     * orientation is added.
     */
    private Display mDisplay;
    private JSONObject mGlobalAttributes;

    public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration, String userIdentifierToken, IUrlDownloadQueue downloadQueue) {
        mAnalyticsConfiguration = analyticsConfiguration;
        mUserIdentifierToken = userIdentifierToken;
        mDownloadQueue = downloadQueue;
    }

    @Override
    public void onCreate(@NonNull Context context, String tag) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            mDisplay = wm.getDefaultDisplay();
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void setGlobalAttributes(JSONObject attributes) {
        // Rename the dotted external user id key to an undotted one
        if (attributes != null && attributes.has("Publisher.ExternalUserId")) {
            try {
                // A copy is renamed, so the loggers that share the attributes keep the dotted key.
                attributes = new JSONObject(attributes.toString());
                attributes.put("PublisherExternalUserId", attributes.get("Publisher.ExternalUserId"));
            } catch (JSONException e) {
                Log.error(e);
                // On a copy or parse failure the method returns early, so the previously stored
                // attributes stay in place.
                return;
            }
            // Example: {"Publisher.ExternalUserId":"u1"} is stored as
            // {"PublisherExternalUserId":"u1"}.
            attributes.remove("Publisher.ExternalUserId");
        }
        // A null argument is stored as given and clears the global attributes.
        mGlobalAttributes = attributes;
    }

    @VisibleForTesting
    public JSONObject getGlobalAttributes() {
        return mGlobalAttributes;
    }

    @Override
    public void startSession() {
        // Session changes are sent as ordinary named events, so they produce requests only if the
        // configuration lists those names.
        onEvent(LibraryEvent.obtain("Did start session"));
    }

    @Override
    public void resumeSession() {
        onEvent(LibraryEvent.obtain("Did resume session"));
    }

    @Override
    public void endSession() {
        onEvent(LibraryEvent.obtain("Did end session"));
    }

    @Override
    public void onEvent(LibraryEvent event) {
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.events == null) {
            return; // No analytics events have been defined, so nothing to do; return early.
        }

        // The passed event itself is modified, and this happens even when its name has no
        // configured requests.
        injectExtraAttributes(event);

        if (mAnalyticsConfiguration.events.containsKey(event.name)) {
            // One event name can map to several requests; each one gets its own body and download.
            for (HttpAnalyticsEvent httpEvent : mAnalyticsConfiguration.events.get(event.name)) {
                processAndSendHttpEvent(httpEvent, event);
            }
        }
    }

    private void injectExtraAttributes(LibraryEvent event) {
        injectUserIdentifierToken(event);
        injectGlobalAttributes(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
    }

    private void injectUserIdentifierToken(LibraryEvent event) {
        if (mUserIdentifierToken != null) {
            event.setAttribute("AdvertisingIdentifier", mUserIdentifierToken);
        }
    }

    private void injectGlobalAttributes(LibraryEvent event) {
        if (mGlobalAttributes != null) {
            Iterator<String> it = mGlobalAttributes.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value;
                try {
                    value = mGlobalAttributes.get(key);
                } catch (JSONException e) {
                    Log.error(e);
                    // A failed read stops the copy, so keys after the failing one are skipped
                    // while those already set stay on the event.
                    return;
                }
                event.setAttribute(key, value);
            }
        }
    }

    private void injectOrientation(LibraryEvent event) {
        // An Orientation attribute already on the event, including one copied from the global
        // attributes just before, is kept.
        if (mDisplay != null && (event.attributes == null || !event.attributes.containsKey("Orientation"))) {
            int orientationConstant = AnalyticsUtils.getOrientationFromResolution(mDisplay);
            String orientation = AnalyticsUtils.getAnalyticsOrientation(orientationConstant);
            event.setAttribute("Orientation", orientation);
        }
    }

    private void injectTimestamp(LibraryEvent event) {
        // One Date feeds both formats, so the two attributes describe the same instant.
        Date now = new Date();
        event.setAttribute("Timestamp", mTimestampFormatDefault.format(now));
        event.setAttribute("TimestampTZ", mTimestampFormatRFC3339.format(now));
    }

    private void injectSystemInfo(LibraryEvent event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
    }

    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, LibraryEvent event) {
        if (mAnalyticsConfiguration != null) {
            HashMap<String, String> eventContext = createEventContext(event);
            // The last argument is true only when the configured renderer type is 0.
            byte[] eventBody = HttpEventBodyRenderer.renderEventBody(
                    httpEvent,
                    eventContext,
                    mAnalyticsConfiguration.getRendererType() == 0
            );
            URLDownload download = createUrlDownload(httpEvent, eventBody);
            // Null means the configured method was not GET or POST, and no request is queued.
            if (download != null) {
                mDownloadQueue.queueDownload(download);
            }
        }
    }

    @Nullable
    private HashMap<String, String> createEventContext(LibraryEvent event) {
        HashMap<String, String> eventContext;
        if (event.attributes == null) {
            eventContext = null;
        } else {
            eventContext = new HashMap<>();
            String[] attributes = LibraryEvent.getAllAttributes();
            setEventContextFromAttributes(event, eventContext, attributes);
        }
        return eventContext;
    }

    private void setEventContextFromAttributes(LibraryEvent event, HashMap<String, String> eventContext, String[] attributes) {
        if (event.attributes != null) {
            for (String attribute : attributes) {
                if (event.attributes.containsKey(attribute)) {
                    Object attributeObject = event.attributes.get(attribute);
                    // Only String values are used, trimmed of surrounding whitespace (e.g. " abc "
                    // becomes "abc"); values of other types are logged and left out.
                    if (attributeObject instanceof String) {
                        String value = (String)attributeObject;
                        eventContext.put(attribute, value.trim());
                    } else {
                        Log.error("Unexpected value type for attribute '" + attribute + "'!");
                    }
                }
            }
        }
    }

    @Nullable
    private URLDownload createUrlDownload(HttpAnalyticsEvent event, byte[] eventBody) {
        URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(event.url));
        // The listener's body is empty, so nothing here reacts to the download's outcome.
        urlDownload.setListener(new URLDownload.Listener() {});
        if (event.headers != null && event.headers.size() > 0) {
            for (String header : event.headers.keySet()) {
                urlDownload.setRequestHeader(header, event.headers.get(header));
            }
        }
        urlDownload.setBytesToUpload(eventBody);
        URLDownload.RequestMethod requestMethod = getRequestMethod(event.method);
        // An unsupported method discards the prepared download and returns null.
        if (requestMethod == null) {
            urlDownload = null;
        } else {
            urlDownload.setRequestMethod(requestMethod);
        }
        return urlDownload;
    }

    @Nullable
    private URLDownload.RequestMethod getRequestMethod(String method) {
        URLDownload.RequestMethod requestMethod;
        // Matching is exact and case-sensitive: only "GET" and "POST" map to a method, so "post"
        // is logged and yields null.
        switch (method) {
            case "GET":
                requestMethod = URLDownload.RequestMethod.GET;
                break;
            case "POST":
                requestMethod = URLDownload.RequestMethod.POST;
                break;
            default:
                Log.error("Unexpected method: " + method);
                requestMethod = null;
                break;
        }
        return requestMethod;
    }
}
