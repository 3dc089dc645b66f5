package fi.selbenix.ads;

/**
 * One showing of a slot ad in its slot. The ad's view reports whether it was displayed, which the
 * callbacks pass on to the ad selector; only the first report counts.
 */
public class SlotAdFlight {

    private final Ad mAd;
    private Runnable mViewDidDisplayCallback;
    private Runnable mViewDidNotDisplayCallback;

    SlotAdFlight(Ad ad, String slotName, Runnable viewDidDisplayCallback, Runnable viewDidNotDisplayCallback) {
        mAd = ad;
        mViewDidDisplayCallback = viewDidDisplayCallback;
        mViewDidNotDisplayCallback = viewDidNotDisplayCallback;
    }

    public Ad getAd() {
        return mAd;
    }

    /**
     * The flight won't be shown.
     */
    public void invalidate() {
        viewDidNotDisplay();
    }

    void viewDidDisplay() {
        report(mViewDidDisplayCallback);
    }

    void viewDidNotDisplay() {
        report(mViewDidNotDisplayCallback);
    }

    /**
     * Both callbacks are cleared together, so only the first report of either kind runs. Calling
     * invalidate after a display does nothing.
     */
    private void report(Runnable callback) {
        if (mViewDidDisplayCallback != null) {
            mViewDidDisplayCallback = null;
            mViewDidNotDisplayCallback = null;
            callback.run();
        }
    }
}
