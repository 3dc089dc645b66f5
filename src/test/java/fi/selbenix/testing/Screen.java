package fi.selbenix.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a window shows, as a user sees it.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * @return the shown text view with the text, or null
     */
    public static TextView findText(View view, String text) {
        for (TextView shown : shownTexts(view)) {
            // contentEquals compares characters with any CharSequence, including styled text.
            if (text.contentEquals(shown.getText())) {
                return shown;
            }
        }
        return null;
    }

    /**
     * @return the shown text views that have text, in drawing order
     */
    public static List<TextView> shownTexts(View view) {
        List<TextView> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!view.isShown()) {
            return texts;
        }
        // Empty text views are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, with the parent before its children and children in index order.
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Taps the shown view with the text, failing when there is none.
     */
    public static void click(View window, String text) {
        TextView view = findText(window, text);
        // A hidden view or one with different text counts as absent.
        if (view == null) {
            throw new AssertionError("Not on screen: " + text);
        }
        view.performClick();
    }
}
