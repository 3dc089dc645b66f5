/*
 * Fetches a user token by POSTing to a fixed URL through the shared download queue, then passes
 * the "token" string from the JSON reply to the listener. fetchUserToken builds and queues the
 * request, and its completion callback hands any body to tokenDownloaded, which parses it and
 * notifies the listener.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {

	@NonNull
	private final String mTokenUrl;

	@NonNull
	private final IUrlDownloadQueue mDownloadQueue;

	@Nullable
	private TokenListener mTokenListener;

	AnalyticsUserTokenDownloader(@NonNull String tokenUrlString, @NonNull IUrlDownloadQueue downloadQueue) {
		mDownloadQueue = downloadQueue;
		mTokenUrl = tokenUrlString;
	}

	@Override
	public void setTokenListener(@Nullable TokenListener tokenListener) {
		// May be set or cleared at any time; only the listener present when a reply is parsed gets
		// notified.
		mTokenListener = tokenListener;
	}

	@Override
	public void fetchUserToken() {
		final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(mTokenUrl));
		tokenRequest.setContentType("application/x-www-form-urlencoded");
		tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);
		tokenRequest.setListener(new URLDownload.Listener() {
			@Override
			public void onCompletion(URLDownload download, boolean success, Exception exception) {
				// Any non-null body is parsed; the success flag and exception are not consulted.
				if (tokenRequest.getResponseAsUTF8String() != null) {
					tokenDownloaded(tokenRequest.getResponseAsUTF8String());
				}
			}
		});

		mDownloadQueue.queueDownload(tokenRequest);
	}

	@WorkerThread
	private void tokenDownloaded(@NonNull String tokenJson) {
		try {
			// A body without a string "token" field throws here and ends in a warning log, so the
			// listener is not called.
			final String userToken = new JSONObject(tokenJson).getString("token");
			Log.debug("Got user token.");

			if (mTokenListener != null) {
				mTokenListener.onReceivedToken(userToken);
			}
		} catch (Exception e) {
			Log.warn(e.toString());
		}
	}
}
