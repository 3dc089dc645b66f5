/*
 * Holds an article's optional title and kicker with its required list of page indexes, read from
 * and written to a dictionary; Issue uses the indexes to link each listed page back to this
 * article.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article, which spans the pages whose indexes it lists.
 */
public class Article extends BaseModel {
    private String mTitle;
    private String mKicker;
    private ArrayList<Integer> mPageIndexes;

    Article(String title, String kicker, ArrayList<Integer> pageIndexes) {
        mTitle = title;
        mKicker = kicker;
        mPageIndexes = pageIndexes;
    }

    Article(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // optString with a null default keeps a missing title or kicker null, and org.json leaves
        // the key out when it is put back as null.
        mTitle = dictionary.optString("title", null);
        mKicker = dictionary.optString("kicker", null);
        // Each entry must be an integer page index; Issue throws when linking an index outside its
        // pages.
        mPageIndexes = Issue.intList(dictionary.getJSONArray("pageIndexes"));
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("title", mTitle);
        dictionary.put("kicker", mKicker);
        dictionary.put("pageIndexes", Issue.jsonArray(mPageIndexes));
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("pageIndexes");
        return requiredKeys;
    }

    ArrayList<Integer> getPageIndexes() {
        return mPageIndexes;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getKicker() {
        return mKicker;
    }
}
