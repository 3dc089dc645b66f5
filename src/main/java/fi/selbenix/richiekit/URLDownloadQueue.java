/*
 * Runs queued downloads one at a time. The pending deque and the busy flag are used only on the
 * internal single-thread executor, while each download runs on a separate single-thread network
 * executor. When a download finishes, control returns to the internal thread to clear the flag and
 * start the next one. Cancelled downloads are removed from the deque or skipped before they run.
 */
package fi.selbenix.richiekit;

import android.os.Process;

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Queue for performing downloads.
 */
public class URLDownloadQueue implements IUrlDownloadQueue {

	private String mName;
	private Executor mInternalExecutor;
	private Executor mNetworkExecutor;
	private UrlDownloadFactory mUrlDownloadFactory;
	/**
	 * True while a download has been handed to the network executor; it makes startNextDownload
	 * start at most one download at a time.
	 */
	private boolean mIsDownloading;
	private Deque<URLDownload> mURLDownloads;

	public URLDownloadQueue(final String name) {
		mName = name;

		mUrlDownloadFactory = new UrlDownloadFactory() {
			@Override
			public URLDownload downloadToMemory(URL remoteUrl) {
				return new URLDownload(remoteUrl);
			}

			@Override
			public URLDownload downloadToFile(URL remoteUrl, File localFile) {
				return new URLDownload(remoteUrl, localFile);
			}
		};

		mInternalExecutor = Executors.newSingleThreadExecutor();
		mInternalExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Thread.currentThread().setName(mName + ".internal");

				// Created on the internal thread before any queued task can use it, since a
				// single-thread executor runs tasks in submission order.
				mURLDownloads = new ArrayDeque<>();
			}
		});

		mNetworkExecutor = Executors.newSingleThreadExecutor();
		mNetworkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Thread.currentThread().setName(mName + ".network");
			}
		});
	}

	private void startNextDownload() {
		if (!mIsDownloading) {
			final URLDownload download = mURLDownloads.pollFirst();
			if (download != null) {
				mIsDownloading = true;
				mNetworkExecutor.execute(new Runnable() {
					@Override
					public void run() {
						if (!download.isCancelled()) {
							download.doDownload();
						}

						// Posting back instead of clearing the flag here keeps the flag and the
						// deque confined to the internal thread.
						mInternalExecutor.execute(new Runnable() {
							@Override
							public void run() {
								mIsDownloading = false;

								startNextDownload();
							}
						});
					}
				});
			}
		}
	}

	public void setUrlDownloadFactory(UrlDownloadFactory factory) {
		mUrlDownloadFactory = factory;
	}

	@Override
	public UrlDownloadFactory getUrlDownloadFactory() {
		return mUrlDownloadFactory;
	}

	@Override
	public void queueDownload(final URLDownload download) {
		Log.debug("Will queue download: " + download);
		mInternalExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!download.isCancelled()) {
					download.setQueue(URLDownloadQueue.this);
					mURLDownloads.addLast(download);
				}

				startNextDownload();
			}
		});
	}

	void cancelDownload(final URLDownload download) {
		mInternalExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// If the download has already been taken off the deque to run, this removal has no
				// effect.
				mURLDownloads.remove(download);

				startNextDownload();
			}
		});
	}
}
