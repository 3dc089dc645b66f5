package fi.selbenix.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the library screen as the launcher does, with the stand-in server as its
 * network, runs until the first sync has put covers on screen, then prints the texts on screen and
 * saves the window as target/start/library.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The native graphics library loads on the first bitmap; it must load on this thread
        // before the app's threads draw.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new ByteArrayOutputStream());
        Host.start();
        final Activity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final View window = activity.getWindow().getDecorView();
        // Runs until the covers of the synced issues are on screen.
        MainLooper.runUntil(() -> {
            int[] covers = countCovers(window);
            // Equal counts mean every shown cover has its image. Requiring more than zero stops
            // the wait from ending on a screen that is still empty before the first sync.
            return covers[0] > 0 && covers[0] == covers[1];
        });
        // Lets the covers fade in.
        final long fadedIn = System.currentTimeMillis() + 500;
        // runUntil moves the looper clock along with real time, so the fade animations progress
        // during these 500 ms.
        MainLooper.runUntil(() -> System.currentTimeMillis() > fadedIn);

        System.out.println("Texts on screen:");
        printTexts(window);
        // Only the latest dialog is printed, and it may already have been dismissed, hence the
        // isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        // The bitmap matches the laid-out window size pixel for pixel, for example 1233 by 2193 at
        // xxhdpi for 411 by 731 dp.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/library.png");
        // mkdirs returns false when the directory already exists, so its result is ignored.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * @return the number of cover views shown and of those that show an image
     */
    private static int[] countCovers(View view) {
        // Index 0 counts shown cover views and index 1 those with a drawable; for example three
        // shown, two loaded gives {3, 2}.
        int[] count = new int[2];
        if (view.getId() == R.id.m_image && view.isShown()) {
            count[0]++;
            // This cast holds only as long as every view with the id m_image is an ImageView.
            count[1] += ((ImageView) view).getDrawable() != null ? 1 : 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int[] child = countCovers(((ViewGroup) view).getChildAt(i));
                count[0] += child[0];
                count[1] += child[1];
            }
        }
        return count;
    }

    private static void printTexts(View view) {
        for (TextView text : Screen.shownTexts(view)) {
            System.out.println("  " + text.getText());
        }
    }
}
