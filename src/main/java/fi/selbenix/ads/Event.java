/*
 * Holds one analytics event as serialized name and parameters JSON, plus an optional timestamp.
 */
package fi.selbenix.ads;

import org.json.JSONException;
import org.json.JSONObject;

class Event {
    final String nameJSON;
    final String parametersJSON;
    /**
     * Null for events delivered at once; whole seconds for events buffered before a logger
     * existed.
     */
    final Long timestamp;

    Event(JSONObject eventInfo) throws JSONException {
        this(eventInfo, null);
    }

    /**
     * Throws JSONException when "name" is absent or not an array; a missing "parameters" key
     * leaves parametersJSON null rather than failing.
     */
    Event(JSONObject eventInfo, Long timestamp) throws JSONException {
        nameJSON = eventInfo.getJSONArray("name").toString();
        this.timestamp = timestamp;
        parametersJSON = eventInfo.has("parameters") ? eventInfo.getJSONObject("parameters").toString() : null;
    }

    Event(String nameJSON, String parametersJSON, Long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + nameJSON + '\'' +
                ", parameters='" + parametersJSON + '\'' +
                ", timestamp='" + timestamp + '}';
    }
}
