/*
 * Turns MRAID requests into Android intents or DownloadManager requests. Activities are started
 * through start, which adds the flag a non-activity context needs and logs any failure, so none of
 * these methods throws on a missing handler app.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Carries out the native actions that ad content asks for through MRAID.
 */
class MraidSystemEvents {

    void openUrl(String url, Context context) {
        CommonIntentLauncher.openUrl(url, context);
    }

    void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        start(intent, context);
    }

    /**
     * Downloads the picture into the public pictures directory.
     */
    void storePicture(String url, Context context) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The saved file takes the last segment of the URL path as its name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Opens the calendar's new event screen filled from an MRAID calendar event: description,
     * summary, location, start and end (W3C date-times such as 2011-03-24T09:00-08:00).
     */
    void createCalendarEvent(JSONObject payload, Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        // The MRAID description becomes the event title and the summary becomes its description.
        intent.putExtra(CalendarContract.Events.TITLE, payload.optString("description"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, payload.optString("summary"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, payload.optString("location"));
        try {
            // A start time is required: if it is missing or can't be parsed, the error is logged
            // and no screen opens. An end time is optional.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(payload.getString("start")));
            if (payload.has("end")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(payload.getString("end")));
            }
        } catch (Exception e) {
            Log.error("Invalid calendar event " + payload, e);
            return;
        }
        start(intent, context);
    }

    private static long parseDate(String date) throws ParseException {
        // Index 16 holds ':' only when seconds follow the minutes. For 2011-03-24T09:00:30-08:00
        // the seconds pattern is chosen, and for 2011-03-24T09:00-08:00 the character there is
        // '-', so the pattern without seconds is used.
        String pattern = date.length() > 16 && date.charAt(16) == ':' ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mmXXX";
        return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
    }

    private static void start(Intent intent, Context context) {
        // Starting an activity from a context that isn't an activity needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Catches the case where no app can handle the intent, which would otherwise throw here.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("No activity for " + intent, e);
        }
    }
}
