/*
 * Holds a folder path inside an issue and an intrinsic size, read from and written to a
 * dictionary, and turns the folder into a file URL for its index.html.
 */
package fi.selbenix.maggio.reader.model;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML content over a page: a folder of the issue with an index.html, authored at an intrinsic
 * size in dp.
 */
public class HtmlOverlay extends BaseModel {
    private String mPath;
    private Size mIntrinsicSize;

    HtmlOverlay(String path, Size intrinsicSize) {
        mPath = path;
        mIntrinsicSize = intrinsicSize;
    }

    HtmlOverlay(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        mPath = dictionary.getString("path");
        // intrinsicSize is a nested dictionary, parsed and written back by Size.
        mIntrinsicSize = new Size(dictionary.getJSONObject("intrinsicSize"));
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("path", mPath);
        dictionary.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("path");
        requiredKeys.add("intrinsicSize");
        return requiredKeys;
    }

    public String getIndexHtmlPathUrl(Page page) {
        return Uri.fromFile(new File(new File(page.getIssue().getIssueBasePath(), mPath), "index.html")).toString();
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }
}
