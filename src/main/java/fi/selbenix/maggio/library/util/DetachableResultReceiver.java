package fi.selbenix.maggio.library.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver whose receiver can be detached, for example while its activity is stopped;
 * results that come meanwhile are dropped.
 */
public class DetachableResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler) {
        // Results are delivered on the handler's thread.
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no receiver attached, a result is dropped, not queued; a receiver attached later
        // never gets it.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
