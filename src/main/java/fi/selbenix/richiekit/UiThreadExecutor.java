/*
 * Runs each command later on the main thread by posting it to a main-looper Handler, even when
 * called from there.
 */
package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the commands on the main thread.
 */
public class UiThreadExecutor implements Executor {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }
}
