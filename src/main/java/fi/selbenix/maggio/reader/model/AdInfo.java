/*
 * Holds one ad's identifier, package URL and byte size, built in code or from an ad dictionary,
 * and writes the same three keys back; Issue keys its ads by the identifier.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persistent ad of an issue: its identifier and the package to load it from.
 */
public class AdInfo extends BaseModel {
    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    AdInfo(String identifier, URL packageURL, long byteSize) {
        mIdentifier = identifier;
        mPackageURL = packageURL;
        mByteSize = byteSize;
    }

    AdInfo(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // identifier and packageURL are required keys, so the base constructor has already
        // rejected a dictionary without them.
        mIdentifier = dictionary.getString("identifier");
        try {
            // A present but malformed URL becomes a JSONParsingException, the same failure type as
            // a missing key.
            mPackageURL = new URL(dictionary.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Invalid ad package URL: " + dictionary);
        }
        // byteSize is optional; a missing one reads as 0, and 0 is written back.
        mByteSize = dictionary.optLong("byteSize");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("identifier", mIdentifier);
        dictionary.put("packageURL", mPackageURL.toString());
        dictionary.put("byteSize", mByteSize);
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("identifier");
        requiredKeys.add("packageURL");
        return requiredKeys;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public long getByteSize() {
        return mByteSize;
    }
}
