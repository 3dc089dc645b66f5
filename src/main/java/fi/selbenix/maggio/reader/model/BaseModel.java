package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that is built from JSON and saved back to it. The JSON constructor checks that
 * every required key is present.
 */
public abstract class BaseModel {

    public BaseModel() {
    }

    public BaseModel(JSONObject dictionary) throws JSONParsingException {
        // This runs before the subclass fields are set. requiredJSONKeys must therefore build its
        // list without using instance fields.
        if (!isValidJSON(dictionary)) {
            throw new JSONParsingException("Invalid JSON for " + getClass().getSimpleName() + ": " + dictionary);
        }
    }

    public JSONObject jsonRepresentation() throws JSONException {
        return jsonRepresentationInternal();
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    /**
     * Subclasses add their own keys to the list from super, so the keys of every level are
     * checked.
     */
    protected ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }

    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        for (String key : requiredJSONKeys()) {
            if (!dictionary.has(key)) {
                Log.error("Dictionary is missing key '" + key + "', json: '" + dictionary + "'.");
                return false;
            }
        }
        return true;
    }

    /**
     * Runs once the whole object graph has been built from JSON.
     */
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
    }
}
