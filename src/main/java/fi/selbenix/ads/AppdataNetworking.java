/*
 * Serves as both download factory and download queue: every download it creates is given metrics
 * reporting and identifying headers, then queued on its own URLDownloadQueue. When a download
 * finishes, onFinished receives its metrics and forwards them to AppdataNetworkingAnalytics, which
 * formats them and either logs them or buffers them until an analytics logger is set.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.Map;

public class AppdataNetworking extends IAppdataNetworking {

	@NonNull private final IUrlDownloadQueue mDownloadQueue;
	@NonNull private Application mApplication;
	@NonNull private AppdataNetworkingAnalytics mNetworkingAnalytics;

	public AppdataNetworking(@NonNull Context context) {
		mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue");
		mNetworkingAnalytics = new AppdataNetworkingAnalytics(context);
		// Keep the application context rather than the given context.
		mApplication = (Application) context.getApplicationContext();
	}

	@Override
	public void setAnalyticsLogger(@Nullable IAnalyticsLogger analyticsLogger) {
		mNetworkingAnalytics.setAnalyticsLogger(analyticsLogger);
	}

	@NonNull
	@Override
	public URLDownload downloadToMemory(@NonNull URL url) {
		final URLDownload urlDownload = new URLDownload(url);
		configureURLDownload(urlDownload);
		return urlDownload;
	}

	@NonNull
	@Override
	public URLDownload downloadToFile(@NonNull URL url, @NonNull File destinationFile) {
		final URLDownload urlDownload = new URLDownload(url, destinationFile);
		configureURLDownload(urlDownload);
		return urlDownload;
	}


	@NonNull
	@Override
	public UrlDownloadFactory getUrlDownloadFactory() {
		// Returning itself means downloads built through this factory always get
		// configureURLDownload applied.
		return this;
	}

	@Override
	public void queueDownload(@NonNull URLDownload download) {
		// Downloads created elsewhere are queued as given, without the metrics listener or
		// headers.
		mDownloadQueue.queueDownload(download);
	}

	/**
	 * Metrics listener implementation that registers networking events in analytics.
	 */
	@Override
	public void onFinished(@NonNull URLDownload download, @NonNull String method, int statusCode, @NonNull Map<String, String> requestHeaders, @NonNull Map<String, String> responseHeaders, long timeTaken, long bytesSent, long bytesReceived) {
		// Only the URL is taken from the download itself; all other figures come from the metrics
		// callback.
		mNetworkingAnalytics.logNetworkEvent(download.getURL(), method, statusCode, requestHeaders, responseHeaders, timeTaken, bytesSent, bytesReceived);
	}

	private void configureURLDownload(@NonNull URLDownload urlDownload) {
		// Registering this object routes the finished download's metrics to onFinished.
		urlDownload.setMetricsListener(this);
		urlDownload.setRequestHeader("User-Agent", UserAgent.INSTANCE.getUserAgent(mApplication));
		// The version is sent as the decimal string "65".
		urlDownload.setRequestHeader("Richie-SDK-Version", Integer.toString(65));
		urlDownload.setRequestHeader("Richie-SDK-Platform", "android");
	}
}
