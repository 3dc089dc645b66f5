package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks, from what the issues feed offers, the covers and the archive variant that suit the
 * screen: a large cover at least half the screen's shorter side wide, the smallest cover, and the
 * variant for the widest screen ("min_width", in pixels) that this screen reaches.
 */
public class IssueResourceSelector {

    private final int mScreenWidth;

    private IssueResourceSelector(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public static IssueResourceSelector from(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side, so the choice is the same in either orientation.
        return new IssueResourceSelector(Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * The smallest cover at least half the screen wide, or the widest one.
     */
    public JSONObject selectLargeCover(JSONArray covers) throws JSONException {
        JSONObject best = null;
        JSONObject widest = null;
        for (int i = 0; i < covers.length(); i++) {
            JSONObject cover = covers.getJSONObject(i);
            int width = cover.getInt("width");
            if (widest == null || width > widest.getInt("width")) {
                widest = cover;
            }
            // Integer halving: on a 1081-pixel screen a cover 540 wide qualifies. Among qualifying
            // covers the narrowest wins.
            if (width >= mScreenWidth / 2 && (best == null || width < best.getInt("width"))) {
                best = cover;
            }
        }
        // An empty array gives null.
        return best != null ? best : widest;
    }

    public JSONObject selectSmallCover(JSONArray covers) throws JSONException {
        JSONObject smallest = null;
        for (int i = 0; i < covers.length(); i++) {
            JSONObject cover = covers.getJSONObject(i);
            if (smallest == null || cover.getInt("width") < smallest.getInt("width")) {
                smallest = cover;
            }
        }
        return smallest;
    }

    public JSONObject selectVariant(JSONArray variants) throws JSONException {
        // Throws JSONException on an empty array. Starting from the first means that when no
        // variant fits, the first is returned whatever its min_width.
        JSONObject best = variants.getJSONObject(0);
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            // A missing min_width reads as 0. On a 1080 screen, variants 0, 720 and 1200 give the
            // 720 one; an equal min_width later on does not replace an earlier one.
            int minWidth = variant.optInt("min_width");
            if (minWidth <= mScreenWidth && minWidth > best.optInt("min_width")) {
                best = variant;
            }
        }
        return best;
    }
}
