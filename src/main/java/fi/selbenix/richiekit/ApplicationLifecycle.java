package fi.selbenix.richiekit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the application comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops). Callbacks run on the main thread, never from the
 * constructor.
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks {

    public interface Callbacks {
        void onAppToForeground();

        void onAppToBackground();
    }

    private final Callbacks mCallbacks;
    /**
     * This counts the activities started and not yet stopped that were seen here.
     */
    private int mStartedActivities;

    public ApplicationLifecycle(Application application, Callbacks callbacks) {
        mCallbacks = callbacks;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        // Only the 0 → 1 change reports the foreground. Moving between activities usually goes 1 →
        // 2 → 1 because the next one starts before the previous one stops.
        if (mStartedActivities == 1) {
            mCallbacks.onAppToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity that started before this object existed may stop without a start seen here.
        if (mStartedActivities == 0) {
            return;
        }
        mStartedActivities--;
        // Only the final 1 → 0 change reports the background.
        if (mStartedActivities == 0) {
            mCallbacks.onAppToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
