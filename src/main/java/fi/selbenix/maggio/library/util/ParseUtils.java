package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;

/**
 * JSON parsing.
 */
public class ParseUtils {

    /**
     * Gson instances are thread-safe, so one is shared by all callers.
     */
    private static final Gson GSON = new Gson();

    /**
     * @throws com.google.gson.JsonSyntaxException when the JSON doesn't fit the class
     */
    public static <T> T parseFromJSON(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
