/*
 * Gives the shared Picasso instance for a context, and measures how tall text lays out at a given
 * width, text size and typeface.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.squareup.picasso.Picasso;

/**
 * View helpers.
 */
public class UIUtils {

    public static Picasso getPicasso(Context context) {
        return Picasso.with(context);
    }

    /**
     * @return the height of the text wrapped to the width
     */
    public static int getTextHeight(String text, int width, float textSize, Typeface typeface) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        // A negative width is clamped to 0, which StaticLayout accepts; lines use single spacing
        // with no extra and no font padding.
        return new StaticLayout(text, paint, Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getHeight();
    }
}
