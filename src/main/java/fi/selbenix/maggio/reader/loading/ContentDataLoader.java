package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a page's links file: {"links": [{"left", "top", "right", "bottom", "url"}, ...]}, areas in
 * page image pixels.
 */
class ContentDataLoader {

    /**
     * @return the links, or null when the file can't be read
     */
    ArrayList<ContentDataLink> loadContentDataLinks(File linksFile) {
        try {
            // Any link with a missing or non-numeric field, or a bad URL, throws. The whole file
            // then gives null, not a shorter list.
            JSONArray links = new JSONObject(Helpers.loadStringFromDisk(linksFile)).getJSONArray("links");
            ArrayList<ContentDataLink> result = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) {
                result.add(new ContentDataLink(links.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            Log.error("Could not read links from " + linksFile, e);
            return null;
        }
    }
}
