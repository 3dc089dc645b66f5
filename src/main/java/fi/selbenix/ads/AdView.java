/*
 * Puts the ad's local index page in a full-size MRAID web view and tells the listener when the
 * page finishes loading. configure must run before didAppear, didDisappear and dispose, which use
 * the web view it creates.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows an ad's content over the whole view. For a slot ad it tells the flight whether the ad
 * was displayed: displayed when the view appears, not displayed when it is disposed unseen.
 */
public class AdView extends FrameLayout {

    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    private MraidWebViewWrapper mWebViewWrapper;
    private SlotAdFlight mSlotAdFlight;

    public AdView(Context context) {
        super(context);
    }

    /**
     * JavaScript is on and media may play without a user gesture; the page is loaded from the ad's
     * directory as a file URI.
     */
    public void configure(final Ad ad, final Listener listener) {
        mWebViewWrapper = new MraidWebViewWrapper(getContext(), true, false, ad.getAdManager().getEventProcessor(),
                ad.getIdentifier(), new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoaded(ad);
                    }
                });
        addView(mWebViewWrapper.getWebView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebViewWrapper.setUrl(Uri.fromFile(ad.getLocalIndex()).toString());
        mWebViewWrapper.load();
    }

    public void configure(SlotAdFlight slotAdFlight, Listener listener) {
        mSlotAdFlight = slotAdFlight;
        configure(slotAdFlight.getAd(), listener);
    }

    /**
     * Reports display before resuming the web view; after the flight's first report, later calls
     * don't reach it again.
     */
    public void didAppear() {
        if (mSlotAdFlight != null) {
            mSlotAdFlight.viewDidDisplay();
        }
        mWebViewWrapper.getWebView().onResume();
    }

    public void didDisappear() {
        mWebViewWrapper.getWebView().onPause();
    }

    /**
     * After a display has been reported, the not-displayed report here has no effect on the
     * flight.
     */
    public void dispose() {
        if (mSlotAdFlight != null) {
            mSlotAdFlight.viewDidNotDisplay();
        }
        removeAllViews();
        mWebViewWrapper.getWebView().destroy();
    }
}
