/*
 * Gson deserializer that turns the news feed's date strings into Date objects.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the news feed's dates, ISO 8601 date-times such as 2026-12-01T08:00:00Z or
 * 2026-12-01T10:00:00+02:00.
 */
public class DateTypeDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A trailing Z becomes +00:00, so the value carries a numeric offset for the XXX pattern;
        // 2026-12-01T08:00:00Z becomes 2026-12-01T08:00:00+00:00.
        String date = json.getAsString().replaceFirst("Z$", "+00:00");
        try {
            // A new SimpleDateFormat on each call, since its instances are not thread-safe;
            // Locale.US keeps parsing independent of the device locale.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date);
        } catch (ParseException e) {
            throw new JsonParseException("Invalid date " + json, e);
        }
    }
}
