package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A web view for HTML content with the MRAID bridge: the page's mraid.js calls
 * window.richieMraidBridge.postMessage(base, parametersJson, callbackId), which goes to a
 * RichieMraidEventProcessor, and its replies are run in the page that sent the message. Links to
 * the web open outside the view.
 */
public class MraidWebViewWrapper {

    /**
     * Shared by all global parameter stores, so their file writes run one at a time in queue
     * order.
     */
    private static final Executor STORE_EXECUTOR = Executors.newSingleThreadExecutor();

    private final WebView mWebView;
    private final RichieMraidEventProcessor mEventProcessor;
    private final String mAdIdentifier;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * The reply is JavaScript run in this view's page. evaluateJavascript must be called on the
     * main thread, which the bridge ensures by posting there.
     */
    private final RichieMraidEventProcessor.CallbackHandler mCallbackHandler = new RichieMraidEventProcessor.CallbackHandler() {
        @Override
        public void onCallback(String callbackString) {
            mWebView.evaluateJavascript(callbackString, null);
        }
    };
    private String mUrl;
    private DoubleTapListener mDoubleTapListener;

    /**
     * For content that isn't an ad; richie.set/getGlobalPersistedParameter values are kept in the
     * given file.
     */
    public MraidWebViewWrapper(Context context, boolean javaScriptEnabled, boolean mediaPlaybackRequiresUserGesture,
                               File globalParametersStoreFile) {
        // Not an ad, so there is no ad identifier and no load callback.
        this(context, javaScriptEnabled, mediaPlaybackRequiresUserGesture,
                new RichieMraidEventProcessor(null, readStore(globalParametersStoreFile), new MraidSystemEvents()), null, null);
    }

    /**
     * For an ad: its messages carry the ad's identifier, and onLoaded runs when its page has
     * loaded.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    MraidWebViewWrapper(final Context context, boolean javaScriptEnabled, boolean mediaPlaybackRequiresUserGesture,
                        RichieMraidEventProcessor eventProcessor, String adIdentifier, final Runnable onLoaded) {
        mEventProcessor = eventProcessor;
        mAdIdentifier = adIdentifier;
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        // Content is loaded from file URIs, such as an ad's index.html.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(mediaPlaybackRequiresUserGesture);
        mWebView.addJavascriptInterface(new Bridge(), "richieMraidBridge");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Local files stay in the view. Anything else goes to the processor as an MRAID
                // open, and returning true stops the view from loading it.
                if (url.startsWith("file:")) {
                    return false;
                }
                mEventProcessor.postMraidOpenUrl(url, mAdIdentifier, context);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run more than once, so onLoaded may run more than once too.
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapListener != null) {
                    mDoubleTapListener.onDoubleTap(e);
                }
                // Returning false leaves the double tap for the page as well.
                return false;
            }
        });
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the web view handle every touch too. The detector only
                // watches.
                return false;
            }
        });
    }

    /**
     * Reads the file on the calling thread before the store is used.
     */
    private static KeyValueStore readStore(File file) {
        KeyValueStore store = new KeyValueStore(file, STORE_EXECUTOR, new NormalClock());
        store.readPersistedValues();
        return store;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mDoubleTapListener = doubleTapListener;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void load() {
        mWebView.loadUrl(mUrl);
    }

    private class Bridge {
        @JavascriptInterface
        public void postMessage(final String base, final String parameters, final String callbackId) {
            // Called on a web view thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The ads share one processor, which replies while it handles the message:
                    // the reply goes to the web view that asked.
                    mEventProcessor.setCallbackHandler(mCallbackHandler);
                    mEventProcessor.handleEventMessage(base, parameters, callbackId, mAdIdentifier, mWebView.getContext());
                }
            });
        }
    }
}
