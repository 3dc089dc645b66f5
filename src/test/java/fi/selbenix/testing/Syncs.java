package fi.selbenix.testing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's syncs as its screens start them, and waits for their results.
 */
public final class Syncs {

    private Syncs() {
    }

    /**
     * Syncs the app config and then the issues, and waits until the given result has come.
     */
    public static void appConfig(Context context, int awaitedResult) throws Exception {
        List<Integer> results = new ArrayList<>();
        // Results are delivered on the main looper, which runUntil runs.
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        // Every result code is recorded, and the wait ends at the first awaited one, whatever came
        // before it.
        receiver.setReceiver((resultCode, resultData) -> results.add(resultCode));
        Librarian.syncAppConfig(context, receiver, null);
        MainLooper.runUntil(() -> results.contains(awaitedResult));
    }
}
