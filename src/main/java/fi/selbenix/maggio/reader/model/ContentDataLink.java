/*
 * Builds one page link from a dictionary of four edge coordinates and a URL, and writes it back
 * with the same keys; ContentDataLoader creates one for each entry of a links file.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link on a page: an area in page image pixels and the URL it opens.
 */
public class ContentDataLink extends BaseModel {
    private RectF mArea;
    private URL mURL;

    public ContentDataLink(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // RectF takes left, top, right, bottom. The doubles are narrowed to float, so 0.1 is
        // written back as 0.10000000149011612.
        mArea = new RectF((float) dictionary.getDouble("left"), (float) dictionary.getDouble("top"),
                (float) dictionary.getDouble("right"), (float) dictionary.getDouble("bottom"));
        try {
            // A malformed URL fails the link with JSONParsingException, and ContentDataLoader then
            // returns null for the whole file.
            mURL = new URL(dictionary.getString("url"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Invalid link URL: " + dictionary);
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("left", mArea.left);
        dictionary.put("top", mArea.top);
        dictionary.put("right", mArea.right);
        dictionary.put("bottom", mArea.bottom);
        dictionary.put("url", mURL.toString());
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("left");
        requiredKeys.add("top");
        requiredKeys.add("right");
        requiredKeys.add("bottom");
        requiredKeys.add("url");
        return requiredKeys;
    }

    public RectF getArea() {
        return mArea;
    }

    public URL getURL() {
        return mURL;
    }

    @Override
    public String toString() {
        return "ContentDataLink{" + mArea + ", " + mURL + "}";
    }
}
