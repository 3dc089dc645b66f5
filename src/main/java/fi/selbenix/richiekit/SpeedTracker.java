package fi.selbenix.richiekit;

import android.os.SystemClock;

/**
 * Turns the growing byte count of a transfer into a smoothed speed in bytes per second.
 */
public class SpeedTracker {

    private static final double SMOOTHING = 0.3;

    /**
     * -1 marks that no count has been seen yet.
     */
    private long mLastByteCount = -1;
    private long mLastTimeMs;
    private double mSpeed = -1;

    /**
     * @param currentByteCount the bytes transferred so far in all
     */
    public void addCurrentByteCount(long currentByteCount) {
        long now = SystemClock.elapsedRealtime();
        // A sample is taken only when time has passed, avoiding division by zero. A count that
        // went down gives a negative sample.
        if (mLastByteCount >= 0 && now > mLastTimeMs) {
            double sample = (currentByteCount - mLastByteCount) * 1000.0 / (now - mLastTimeMs);
            // The first sample is taken as it is, then smoothed. For example, at speed 1000 a
            // sample of 2000 gives 0.3 * 2000 + 0.7 * 1000 = 1300.
            mSpeed = mSpeed < 0 ? sample : SMOOTHING * sample + (1 - SMOOTHING) * mSpeed;
        }
        // Within the same millisecond the earlier base is kept, so the next sample spans the whole
        // interval.
        if (mLastByteCount < 0 || now > mLastTimeMs) {
            mLastByteCount = currentByteCount;
            mLastTimeMs = now;
        }
    }

    /**
     * @return bytes per second, or -1 until two counts have been added
     */
    public double getCurrentSpeed() {
        return mSpeed;
    }
}
