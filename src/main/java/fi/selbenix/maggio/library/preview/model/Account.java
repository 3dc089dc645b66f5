package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An author's account on the preview service: a name and its content server.
 */
public class Account {
    public final String name;
    public final String server;

    Account(String name, String server) {
        this.name = name;
        this.server = server;
    }

    /**
     * @param json the preview service's authentication response, or null
     * @return its accounts; none for a null response
     */
    public static List<Account> accountsFrom(String json, Context context) throws JSONException {
        // A null response gives an empty, modifiable list rather than an exception.
        return json == null ? new ArrayList<Account>() : accountsFrom(new JSONObject(json), context);
    }

    /**
     * @throws JSONException when the response has no accounts
     */
    public static List<Account> accountsFrom(JSONObject root, Context context) throws JSONException {
        // getJSONArray throws when the key is missing or isn't an array. An empty array throws
        // too, so callers always get at least one account.
        JSONArray array = root.getJSONArray("accounts");
        if (array.length() == 0) {
            throw new JSONException("No accounts");
        }
        List<Account> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject account = array.getJSONObject(i);
            // A missing name or server throws, and the whole list fails.
            accounts.add(new Account(account.getString("name"), account.getString("server")));
        }
        return accounts;
    }

    @Override
    public String toString() {
        return name;
    }
}
