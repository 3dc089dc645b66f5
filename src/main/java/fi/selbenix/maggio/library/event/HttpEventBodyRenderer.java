package fi.selbenix.maggio.library.event;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Makes the body of an HTTP analytics request from the event's attributes.
 */
public class HttpEventBodyRenderer {

    /**
     * Names of word characters only; "{{Issue Name}}" is left as it is.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    /**
     * @param fillTemplate whether to fill the event's body template; otherwise the body is the
     *                     attributes as a JSON object
     * @return the body, or null for a GET request, which has none
     */
    public static byte[] renderEventBody(HttpAnalyticsEvent event, HashMap<String, String> context, boolean fillTemplate) {
        // A GET sends no body in either mode.
        if ("GET".equals(event.method)) {
            return null;
        }
        // A null context acts as no attributes.
        Map<String, String> attributes = context != null ? context : new HashMap<String, String>();
        if (!fillTemplate) {
            // The JSON mode ignores the body template.
            return new JSONObject(attributes).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (event.body == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(event.body);
        // Matcher's appendReplacement takes a StringBuffer.
        StringBuffer body = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps "$" and "\" in values literal. "id={{IssueID}}" with IssueID
            // "42" gives "id=42"; with no IssueID, "id=".
            String value = attributes.get(matcher.group(1));
            matcher.appendReplacement(body, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(body);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
