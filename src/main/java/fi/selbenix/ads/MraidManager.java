/*
 * Keeps a local MRAID script current by conditionally downloading it from a versioned URL. Each
 * check runs on the executor to prune old files and read the local file's modification time. It
 * then queues the single reusable download on the main thread with an If-Modified-Since header. A
 * 200 or 206 reply with a non-empty body is written back through MraidFiles on the executor. The
 * constructor starts the first check, and refresh starts another.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {

	private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	@NonNull
	private final IUrlDownloadQueue mDownloadQueue;

	@NonNull
	private final URLDownload mMraidDownload;

	@NonNull
	private final MraidFiles mMraidFiles;

	@NonNull
	private final Executor mExecutor;

	public MraidManager(@NonNull String baseUrl,
						@NonNull String version,
						@NonNull File baseDir,
						@NonNull Executor executor,
						@NonNull IUrlDownloadQueue downloadQueue,
						@NonNull MraidFiles mraidFiles) {

		mExecutor = executor;
		mDownloadQueue = downloadQueue;
		// No separator is added after baseUrl; the path segment and version are appended directly.
		mMraidDownload = configureMraidDownload(baseUrl + "android/mraid/" + version + ".mraid.js");
		mMraidFiles = mraidFiles;

		// HTTP dates (RFC 1123) are formatted in UTC.
		mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Started last, once the download, the files helper and the UTC date format are all set
		// up.
		checkLocalMraidAndStartDownload();
	}

	public void refresh() {
		checkLocalMraidAndStartDownload();
	}

	@NonNull
	private URLDownload configureMraidDownload(@NonNull String urlString) {
		final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(URLDownload.getUrlFromString(urlString));
		download.setCanTryResume(false);
		download.setListener(new URLDownload.Listener() {
			@Override
			public void onCompletion(URLDownload download, boolean success, Exception exception) {
				// A 304 Not Modified or any other status leaves the local file untouched.
				if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
					mraidDownloaded(download.getResponseAsUTF8String());
				}
			}
		});

		return download;
	}

	private void checkLocalMraidAndStartDownload() {
		new AsyncTask<Void,Void,Date>() {

			@Override
			protected Date doInBackground(Void... params) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				mMraidFiles.removeOldMraidFiles();
				final File mraidFile = mMraidFiles.getMraidFile();
				// File.lastModified returns 0 for a missing file, so the header then asks for
				// anything newer than the epoch.
				return new Date(mraidFile.lastModified());
			}

			@Override
			protected void onPostExecute(@NonNull Date lastModifiedDate) {
				Log.debug("Starting MRAID download...");

				// Set If-Modified-Since header to the last modified time of the local MRAID file.
				final String formattedDate = mHttpDateFormat.format(lastModifiedDate);
				// The same download object is reused, so each refresh overwrites the previous
				// header value.
				mMraidDownload.setRequestHeader("If-Modified-Since", formattedDate);
				mDownloadQueue.queueDownload(mMraidDownload);
			}
		}.executeOnExecutor(mExecutor);
	}

	private void mraidDownloaded(@Nullable final String mraid) {
		Log.debug("");
		if (mraid == null || mraid.length() == 0) {
			// Nothing to do if there's no content.
			Log.error("Invalid MRAID value.");
			return;
		}

		new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				// Saving runs off the main thread on the same executor as the checks.
				mMraidFiles.saveMraid(mraid);

				return null;
			}
		}.executeOnExecutor(mExecutor);
	}
}
