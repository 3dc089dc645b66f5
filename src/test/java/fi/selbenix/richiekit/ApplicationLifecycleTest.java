/*
 * Checks that ApplicationLifecycle reports the foreground when the first activity starts, and the
 * background only when the last started activity stops. mForeground and mBackground count the
 * callbacks.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLifecycleTest {

    private int mForeground;
    private int mBackground;

    @Test
    public void reportsForegroundOnFirstStartAndBackgroundOnLastStop() {
        // The instance is not stored; the test only watches the callback counts.
        new ApplicationLifecycle(RuntimeEnvironment.getApplication(), new ApplicationLifecycle.Callbacks() {
            @Override
            public void onAppToForeground() {
                mForeground++;
            }

            @Override
            public void onAppToBackground() {
                mBackground++;
            }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Two activities started, yet only one foreground report.
        assertEquals(1, mForeground);

        first.pause().stop();
        // With the second activity still started, stopping the first reports nothing.
        assertEquals(0, mBackground);
        second.pause().stop();
        assertEquals(1, mBackground);
    }
}
