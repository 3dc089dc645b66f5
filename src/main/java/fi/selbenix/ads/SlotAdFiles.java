/*
 * Holds the paths of the two files and runs all disk work on the given executor. Loads post their
 * result to the main looper, so completions run on the main thread, while saves are queued and
 * give no completion.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Helpers;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The cached ad selector script and its state. Files are read and written on the executor; what
 * is read comes back on the main thread.
 */
class SlotAdFiles {

    interface StringLoadCompletion {
        /**
         * @param value the file's content, or null when there is none
         */
        void onComplete(String value);
    }

    private final Executor mExecutor;
    private final File mAdSelectorFile;
    private final File mStateFile;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    SlotAdFiles(Executor executor, File adSelectorFile, File stateFile) {
        mExecutor = executor;
        mAdSelectorFile = adSelectorFile;
        mStateFile = stateFile;
    }

    void loadAdSelector(StringLoadCompletion completion) {
        load(mAdSelectorFile, completion);
    }

    void loadState(StringLoadCompletion completion) {
        load(mStateFile, completion);
    }

    void saveAdSelector(String adSelector) {
        save(mAdSelectorFile, adSelector);
    }

    void saveState(String state) {
        save(mStateFile, state);
    }

    private void load(final File file, final StringLoadCompletion completion) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing file yields null instead of a read.
                final String value = file.exists() ? Helpers.loadStringFromDisk(file) : null;
                // The result is posted from the executor thread, so the completion runs on the
                // main thread even when the value is null.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(value);
                    }
                });
            }
        });
    }

    /**
     * The write is only queued; the caller isn't told when it ends or whether it succeeded.
     */
    private void save(final File file, final String value) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(file, value);
            }
        });
    }
}
