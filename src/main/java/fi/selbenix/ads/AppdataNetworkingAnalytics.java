/*
 * Turns per-download metrics into JSON analytics events named "appdatanetworking" and hands them
 * to an IAnalyticsLogger. logNetworkEvent builds the parameters and trims the request and response
 * headers to a few cache-related ones. While a logger is set it delivers the event at once;
 * otherwise it stores the event with a timestamp in mPendingEvents, and setAnalyticsLogger later
 * flushes that buffer in order.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.richiekit.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for formatting networking event data before passing it on
 * to the {@link #mAnalyticsLogger}.
 */
class AppdataNetworkingAnalytics {

	private final String NETWORKING_EVENT_NAME = "appdatanetworking";

	@Nullable private IAnalyticsLogger mAnalyticsLogger;
	/**
	 * Events recorded before any logger was set, in arrival order; only setAnalyticsLogger empties
	 * it.
	 */
	@NonNull private List<Event> mPendingEvents = new ArrayList<>();
	@NonNull private ConnectivityManager mConnectivityManager;

	AppdataNetworkingAnalytics(@NonNull Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}


	void setAnalyticsLogger(@Nullable IAnalyticsLogger analyticsLogger) {
		mAnalyticsLogger = analyticsLogger;
		// With no logger, the events stay buffered until one is set.
		if (mAnalyticsLogger == null) {
			return;
		}

		// Flush pending analytics events.
		for (Event event : mPendingEvents) {
			mAnalyticsLogger.addNetworkingAnalyticsEvent(event);
		}
		// Clearing after the flush keeps a later logger from receiving the same events again.
		mPendingEvents.clear();
	}

	void logNetworkEvent(@NonNull URL url, @NonNull String method, int statusCode, @NonNull Map<String, String> requestHeaders, @NonNull Map<String, String> responseHeaders, long timeTaken, long bytesSent, long bytesReceived) {
		final JSONObject eventJSON = new JSONObject();
		// The event name is a one-element JSON array, which Event reads back with getJSONArray.
		final JSONArray eventNamePath = new JSONArray().put(NETWORKING_EVENT_NAME);
		final JSONObject parameters = new JSONObject();

		try {
			parameters.put("url", url.toString());
			parameters.put("bytesSent", bytesSent);
			parameters.put("bytesReceived", bytesReceived);
			parameters.put("millisecondsTaken", timeTaken);
			parameters.put("responseCode", statusCode);
			parameters.put("method", method);
			// Checked when the event is logged, not when the request was made.
			parameters.put("onlyCellularAvailable", isOnlyCellularAvailable());

			// Only conditional ("If-") request headers are included, and
			// only if there are any.
			final Map<String, String> filteredRequestHeaders = filterRequestHeaders(requestHeaders);
			if (!filteredRequestHeaders.isEmpty())
			{
				parameters.put("requestHeaders", new JSONObject(filteredRequestHeaders));
			}

			// Only put the filter headers if any match. Better to
			// avoid adding empty entries.
			final Map<String, String> filteredResponseHeaders = filterResponseHeaders(responseHeaders);
			if (!filteredResponseHeaders.isEmpty()) {
				parameters.put("responseHeaders", new JSONObject(filteredResponseHeaders));
			}

			eventJSON.put("name", eventNamePath);
			eventJSON.put("parameters", parameters);
		} catch (JSONException ex) {
			Log.error("Cannot create networking event event", ex);
			// A failed build drops the event; nothing is buffered.
			return;
		}

		// Events delivered at once carry a null timestamp; buffered ones carry the logging time in
		// whole seconds, e.g. 12,345 ms becomes 12 after integer division.
		if (mAnalyticsLogger != null) {
			Event event = null;
			try {
				event = new Event(eventJSON);
			} catch (JSONException ex) {
				Log.error("Cannot create event", ex);
			}
			if (event != null) {
				mAnalyticsLogger.addNetworkingAnalyticsEvent(event);
			}
		} else {
			// No logger yet: keep the event with a timestamp until one is set.
			Event event = null;
			try {
				event = new Event(eventJSON, new Date().getTime() / 1000);
			} catch (JSONException ex) {
				Log.error("Cannot create event", ex);
			}
			if (event != null) {
				mPendingEvents.add(event);
			}
		}
	}

	/**
	 * Keeps headers whose name starts with "if-" in any case, e.g. If-None-Match or
	 * IF-MODIFIED-SINCE; others such as Accept are dropped. Names keep their original case, and a
	 * null map or null key yields nothing.
	 */
	private static Map<String, String> filterRequestHeaders(Map<String, String> requestHeaders) {
		Map<String, String> filteredRequestHeaders = new HashMap<>();

		if (requestHeaders != null) {
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				final String currentKey = header.getKey();
				if (currentKey != null &&
					currentKey.toLowerCase(Locale.US).startsWith("if-")) {
					filteredRequestHeaders.put(currentKey, header.getValue());
				}
			}
		}
		return filteredRequestHeaders;
	}

	/**
	 * Keeps headers named Cache-Control, ETag, Expires or Last-Modified, compared
	 * case-insensitively, plus any name starting with "cf-"; e.g. CF-Cache-Status is kept and
	 * Content-Type is dropped.
	 */
	private static Map<String, String> filterResponseHeaders(Map<String, String> responseHeaders) {
		Map<String, String> filteredResponseHeaders = new HashMap<>();

		if (responseHeaders != null) {
			final List<String> keys = Arrays.asList("cache-control", "etag", "expires", "last-modified");
			for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
				final String currentKey = header.getKey();
				if (currentKey != null && (currentKey.toLowerCase(Locale.US).startsWith("cf-") || keys.contains(currentKey.toLowerCase(Locale.US)))) {
					filteredResponseHeaders.put(currentKey, header.getValue());
				}
			}
		}
		return filteredResponseHeaders;
	}

	private boolean isOnlyCellularAvailable() {
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// True only for a connected active network of mobile type; with Wi-Fi active or no network
		// it is false.
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
