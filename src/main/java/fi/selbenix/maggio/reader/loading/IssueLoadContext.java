/*
 * Loads one issue by running a metadata download and an archive download side by side, extracting
 * the tar archive while its bytes arrive, and passing each extracted file to an IssueProcessor
 * that builds the issue and downloads its ads. Results come back through a set of boolean flags
 * (metadata, archive, extraction, processing, ads). The check methods read these flags, so
 * ready-to-open, download-complete and success fire only once every condition holds, whichever
 * event arrives last. Callers construct the object, set a listener, then call one of
 * startDownload, continueDownload or continueProcessing while the state is INITIALIZED. Cancel,
 * failure and success all go through clearState, which tears down the components and returns to
 * INITIALIZED. Work done on the background and file-system executors returns to the main thread
 * through the main-looper Handler before it touches state.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueLoadContext
{
	/**
	 * Callbacks for the caller. The listener also supplies DataProcessors: it is asked with
	 * isMetadata true only when metadata needs processing, and with false before extraction when
	 * archive data needs processing; a null in the second case throws.
	 */
	public interface Listener
	{
		public void issueLoadContextStartedDownload(IssueLoadContext ctx);
		/**
		 * While progress is withheld early in a download, both values are -1; otherwise both are
		 * measured from the fixed baseline in mByteCountAtStartOfTellingRealProgress.
		 */
		public void issueLoadContextProgressedDownload(IssueLoadContext ctx, long bytesReceived, long total); // bytesReceived and total can be -1.
		public void issueLoadContextReceivedResponse(IssueLoadContext ctx, boolean resumed, long bytesExistingBeforeResume);
		public void issueLoadContextFinishedExtracting(IssueLoadContext ctx);
		public DataProcessor issueLoadContextDataProcessor(IssueLoadContext ctx, boolean isMetadata);
		public void issueLoadContextProgressedProcessing(IssueLoadContext ctx, float percent);
		public void issueLoadContextFinishedProcessing(IssueLoadContext ctx, Issue issue, byte[] issueJson, boolean hasUnprocessedBundledAds);
		public void issueLoadContextDownloadComplete(IssueLoadContext ctx);
		public void issueLoadContextLoadSucceeded(IssueLoadContext ctx);
		public void issueLoadContextLoadFailed(IssueLoadContext ctx, Exception error);
		public void issueLoadContextLoadCancelled(IssueLoadContext ctx);
		public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext ctx, Issue issue);
		public void issueLoadContextMetadataDownloaded(IssueLoadContext ctx);
		public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext ctx, long archiveDownloadSize);
	}

	// context.
	private RuleEngine mRuleEngine;
	/**
	 * Only handed on to the IssueProcessor built in startProcessing.
	 */
	private AdManager mAdManager;

	// parameters
	private String mIssueID = "";
	private URL mArchiveURL;
	/**
	 * -1 means unknown. The network fills it in from the required content length or from a
	 * bytes-received content length, and extractor sizing and the progress percentage read it.
	 */
	private long mArchiveDownloadSize = -1;
	/**
	 * Checked, together with mMetadataVersion, against the versions in the downloaded metadata; a
	 * mismatch fails the load.
	 */
	private int mArchiveVersion;
	private boolean mArchiveDataNeedsProcessing;
	private URL mMetadataURL;
	private long mMetadataDownloadSize = -1;
	private int mMetadataVersion;
	private boolean mMetadataNeedsProcessing;
	/**
	 * Receives the raw downloaded metadata bytes; a write failure here is only logged.
	 */
	private File mMetadataXMLPath;
	/**
	 * Receives the serialized issue JSON and is passed to the IssueProcessor, so failing to write
	 * it fails the load.
	 */
	private File mPartialIssueJSONPath;
	private File mDownloadDestinationDirectory;
	/**
	 * Set to Archive.tar inside the destination directory each time a download starts; the
	 * extractor reads from the same file.
	 */
	private File mDownloadDestinationFile;
	private File mExtractionDirectory;
	private File mAdsContainerDir;
	/**
	 * Runs the metadata file writes and is given to IssueDownload.
	 */
	private Executor mFileSystemExecutor;

	// infra
	private IUrlDownloadQueue mUrlDownloadQueue;
	private Executor mInternalExecutor;
	/**
	 * Single-threaded; shared with MetadataDownload and used to serialize the metadata issue to
	 * JSON.
	 */
	private Executor mBackgroundExecutor;
	/**
	 * Bound to the main looper so results from other threads can be posted back there.
	 */
	private Handler mMainThreadHandler;
	private Listener mListener;

	// internal components
	private MetadataDownload mMetadataDownload;
	private IssueDownload mIssueDownload;
	private IssueProcessor mIssueProcessor;

	/**
	 * Created lazily by startExtraction. Its callbacks compare against this field and ignore
	 * events from an extractor that has since been replaced or cleared.
	 */
	private ArchiveExtractor mArchiveExtractor;
	/**
	 * Obtained at most once per run from the listener; clearState resets it.
	 */
	private DataProcessor mPackageDataProcessor;


	// outputs.
	private State mState;
	/**
	 * This flag and the four flags that follow are the conditions tested by
	 * checkNotifyingIssueReadyToBeOpened, checkNotifyingDownloadComplete and checkDidSucceed;
	 * clearState does not reset them.
	 */
	private boolean mMetadataDownloaded;
	private boolean mArchiveDownloaded;
	private boolean mCancelled;
	private boolean mPackageExtracted;
	private boolean mIssueProcessed;
	private Issue mMetadataIssue;
	/**
	 * Set by the processor's ready or success callback. Once it is non-null,
	 * checkStartingIssueProcessor will not begin processing again; clearState nulls it.
	 */
	private Issue mProcessedIssue;
	private float mProcessingProgress;
	private boolean mAdsDownloaded;
	/**
	 * Makes ready-to-open fire once per run; the three entry methods reset it.
	 */
	private boolean mHasNotifiedOfIssueReadyToBeOpened;
	private long mArchiveBytesDownloaded;
	private long mAdBytesDownloaded;
	private long mAdBytesExpected;
	/**
	 * Length the server reported as already present when a response arrives; resumed downloads
	 * subtract it from the progress baseline.
	 */
	private long mBytesDownloadedBeforeResume;
	/**
	 * -1 until the first real progress report, then fixed as the baseline subtracted from both
	 * counts; clearState does not reset it.
	 */
	private long mByteCountAtStartOfTellingRealProgress = -1;
	/**
	 * Set on the first response only and used for the 1.5-second withholding window.
	 */
	private long mFirstDownloadResponseTime;
	private long mTotalBytesExpected;
	private long mTotalBytesDownloaded;

	/**
	 * INITIALIZED is idle. DOWNLOADING starts with a download, PROCESSING follows a finished
	 * archive download or continueProcessing, and PROCESSED follows processor success; clearState
	 * goes back to INITIALIZED.
	 */
	private enum State
	{
		INVALID, INITIALIZED, DOWNLOADING, PROCESSING, PROCESSED
	}

	/**
	 * Throws IllegalStateException if either the ads directory or the download directory is
	 * missing and cannot be created.
	 */
	public IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, String issueID, URL archiveURL, long archiveDownloadSize, int archiveVersion, boolean archiveDataNeedsProcessing, URL metadataURL,
							long metadataDownloadSize, int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory,
							File extractionDirectory, File adsContainerDir, IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor)
	{
		mRuleEngine = ruleEngine;

		// set parameters
		mAdManager = adManager;
		mIssueID = issueID;
		mArchiveURL = archiveURL;
		mArchiveDownloadSize = archiveDownloadSize;
		mArchiveVersion = archiveVersion;
		mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
		mMetadataURL = metadataURL;
		mMetadataDownloadSize = metadataDownloadSize;
		mMetadataVersion = metadataVersion;
		mMetadataNeedsProcessing = metadataNeedsProcessing;
		mMetadataXMLPath = metadataXMLPath;
		mPartialIssueJSONPath = partialIssueJSONPath;
		mDownloadDestinationDirectory = downloadDestinationDirectory;
		mExtractionDirectory = extractionDirectory;
		mAdsContainerDir = adsContainerDir;
		mUrlDownloadQueue = urlDownloadQueue;
		mFileSystemExecutor = fileSystemExecutor;

		mState = State.INITIALIZED;
		mInternalExecutor = Executors.newSingleThreadExecutor();
		mBackgroundExecutor = Executors.newSingleThreadExecutor();
		mMainThreadHandler = new Handler(Looper.getMainLooper());

		// make sure ads and download dirs exist.
		if (!mAdsContainerDir.exists())
		{
			if (!mAdsContainerDir.mkdirs())
			{
				throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
			}
		}
		if (!mDownloadDestinationDirectory.exists())
		{
			if (!mDownloadDestinationDirectory.mkdirs())
			{
				throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
			}
		}
	}

	/**
	 * Requires INITIALIZED. It clears every flag, including mAdsDownloaded, and then starts a
	 * fresh download of both metadata and archive.
	 */
	public void startDownload(String httpAuthenticationUsername, String httpAuthenticationPassword, HashMap<String, String> issueHeaders)
	{
		Assertions.assertTrue(mState == State.INITIALIZED);
		mMetadataDownloaded = false;
		mAdsDownloaded = false;
		mArchiveDownloaded = false;
		mCancelled = false;
		mPackageExtracted = false;
		mHasNotifiedOfIssueReadyToBeOpened = false;
		startOrContinueDownload(false, httpAuthenticationUsername, httpAuthenticationPassword, issueHeaders);
	}

	/**
	 * Like startDownload, but it leaves mAdsDownloaded as it is and asks IssueDownload to reuse
	 * the partial archive already on disk.
	 */
	public void continueDownload(String username, String password, HashMap<String, String> issueHeaders)
	{

		Assertions.assertTrue(mState == State.INITIALIZED);
		mCancelled = false;
		mMetadataDownloaded = false;
		mArchiveDownloaded = false;
		mPackageExtracted = false;
		mHasNotifiedOfIssueReadyToBeOpened = false;
		startOrContinueDownload(true, username, password, issueHeaders);
	}

	/**
	 * Skips downloading entirely: archive, extraction and metadata are taken as done, so only the
	 * processor runs, and no extractor is created.
	 */
	public void continueProcessing()
	{

		Assertions.assertTrue(mState == State.INITIALIZED);
		mCancelled = false;

		// we can assume these as true. these are previously downloaded.
		mArchiveDownloaded = true;
		mPackageExtracted = true;
		mMetadataDownloaded = true;
		mHasNotifiedOfIssueReadyToBeOpened = false;

		mRuleEngine.downloadBegan(mIssueID);

		mState = State.PROCESSING;
		startProcessing();
		// The files are already on disk, so the processor hears that all files are added before
		// checkStartingIssueProcessor begins it. That call starts it because mMetadataDownloaded
		// is true and mProcessedIssue is null.
		mIssueProcessor.allFilesAdded();
		checkStartingIssueProcessor();
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public boolean isDownloading()
	{
		return mState == State.DOWNLOADING;
	}

	public boolean isCancelled()
	{
		return mCancelled;
	}

	public String getIssueID()
	{
		return mIssueID;
	}

	public File getExtractionDirectory()
	{
		return mExtractionDirectory;
	}

	public long getExpectedArchiveDownloadSize()
	{
		return mArchiveDownloadSize;
	}

	public long getAdBytesDownloaded()
	{
		return mAdBytesDownloaded;
	}

	/**
	 * Does nothing when idle or already processed. mCancelled is set before clearState so that
	 * callbacks still in flight on other threads see it and return. The cancelled callback fires
	 * synchronously.
	 */
	public void cancel()
	{
		if (mState == State.PROCESSED || mState == State.INITIALIZED)
		{
			return;
		}
		mCancelled = true;
		clearState();
		mListener.issueLoadContextLoadCancelled(this);
	}

	/**
	 * Asserts that no metadata download exists yet. The download runs on mBackgroundExecutor and
	 * reports through the listener built below.
	 */
	private void startMetadataDownload(String httpAuthenticationUsername, String httpAuthenticationPassword)
	{
		assert(mMetadataDownload == null);
		mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);

		mMetadataDownload.setListener(new MetadataDownload.Listener()
		{
			@Override
			public void metadataDownloadDidStart(MetadataDownload download)
			{
				// no-op.
			}

			@Override
			public DataProcessor metadataDownloadDataProcessor(MetadataDownload download)
			{
				DataProcessor result = null;
				if (mMetadataNeedsProcessing)
				{
					result = mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
				}
				return result;
			}

			@Override
			public void metadataDownloadProgressed(MetadataDownload download, long totalBytesReceived, long expectedContentLength)
			{
				// no-op.
			}

			@Override
			public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] downloadedBytes, final Issue issue)
			{
				assert(downloadedBytes != null);
				assert(issue != null);
				// Both the metadata version and the package version must equal the values passed
				// to the constructor. For example, given 3/5 and a parsed 3/6, the load fails.
				if (issue.getMetadataVersion() != mMetadataVersion || issue.getPackageVersion() != mArchiveVersion)
				{
					Log.error("Metadata and/or archive versions don't match: given " + mMetadataVersion + "/" +
							mArchiveVersion + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
					failedWithError(new Exception("Metadata and/or archive versions don't match"));
					return;
				}

				// Serialization runs on the background executor, the writes on the file-system
				// executor, and the state update on the main thread. Each hop rechecks mCancelled
				// because a cancel can arrive in between.
				mBackgroundExecutor.execute(new Runnable()
				{

					@Override
					public void run()
					{
						if (!mCancelled)
						{
							// set issue ID
							issue.setID(mIssueID);

							// serialize issue to JSON, then save it in the partial path.
							JSONObject issueJSON = null;
							try
							{
								issueJSON = issue.jsonRepresentation();
							}
							catch (JSONException e)
							{
								Log.error("Serializing issue JSON", e);
								failedWithError(new Exception(e));
								return;
							}
							final String jsonString = issueJSON.toString();

							mFileSystemExecutor.execute(new Runnable()
							{

								@Override
								public void run()
								{
									if (!mCancelled)
									{
										// Failing to write the XML is only logged. The JSON write
										// below is fatal, and only when it succeeds does the
										// main-thread update run.
										AtomicFile atomicOutputFile = new AtomicFile(mMetadataXMLPath);
										FileOutputStream fos = null;
										try
										{
											fos = atomicOutputFile.startWrite();
											fos.write(downloadedBytes);
											atomicOutputFile.finishWrite(fos);
										}
										catch (IOException e)
										{
											IOUtils.failSilently(atomicOutputFile, fos);
											Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
										}

										atomicOutputFile = new AtomicFile(mPartialIssueJSONPath);
										try
										{
											fos = atomicOutputFile.startWrite();
											fos.write(jsonString.getBytes());
											atomicOutputFile.finishWrite(fos);
										}
										catch (IOException e)
										{
											Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
											IOUtils.failSilently(atomicOutputFile, fos);
											failedWithError(new Exception(e));
											return;
										}

										// back to main thread
										mMainThreadHandler.post(new Runnable()
										{

											@Override
											public void run()
											{
												if (!mCancelled)
												{
													// Clears the download reference first, because
													// checkDidSucceed requires mMetadataDownload to be
													// null.
													mMetadataDownload = null;
													mMetadataDownloaded = true;

													mMetadataIssue = issue;
													mMetadataIssue.setIssueBasePath(getExtractionDirectory());
													mMetadataIssue.setAdsContainerPath(mAdsContainerDir);

													mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);

													// Extraction may have got ahead of the metadata.
													checkStartingIssueProcessor();
													checkNotifyingIssueReadyToBeOpened();
													checkNotifyingDownloadComplete();
												}
											}
										});
									}
								}
							});
						}
					}
				});
			}

			@Override
			public void metadataDownloadDidFailWithError(MetadataDownload download, Exception callbackError)
			{
				// Nulling the reference before failing keeps clearState from cancelling a download
				// that already ended.
				Log.error("Metadata download failed.", callbackError);
				mMetadataDownload = null;
				failedWithError(callbackError);
			}
		});
		mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize, httpAuthenticationUsername, httpAuthenticationPassword);
	}

	/**
	 * Throws if any component from an earlier run remains, so clearState must have run since then.
	 */
	private void startOrContinueDownload(boolean continuation, String httpAuthenticationUsername, String httpAuthenticationPassword, HashMap<String, String> issueHeaders)
	{
		if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null)
		{
			throw new IllegalStateException("Internal object exists");
		}

		mRuleEngine.downloadBegan(mIssueID);

		mArchiveDownloaded = false;

		if (!mMetadataDownloaded)
		{
			startMetadataDownload(httpAuthenticationUsername, httpAuthenticationPassword);
		}

		mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor);
		// The archive file name is fixed, so a continued download finds the same partial file.
		mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
		mCancelled = false;
		mIssueDownload.configure(mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize, httpAuthenticationUsername, httpAuthenticationPassword);
		mIssueDownload.setRequestHeaders(issueHeaders);

		mIssueDownload.setListener(new IssueDownload.Listener()
		{

			@Override
			public void issueDownloadDidSucceed(IssueDownload issueDownload)
			{
				Log.info("Download succeed for URL %s", issueDownload.getURL());
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}
				mArchiveDownloaded = true;
				mIssueDownload = null;
				// The extractor is told the final length and that bytes are readable, so it can
				// read to the end and finish.
				mState = State.PROCESSING;
				long totalDownloadedLength = issueDownload.getTotalDownloadedLength();
				// The sizes are compared only when both are known. Example: 1,200,000 bytes
				// received against 1,000,000 expected fails through the failure callback with a
				// null error, while an expected size of -1 skips the check.
				if (totalDownloadedLength > 0 && mArchiveDownloadSize > 0 && totalDownloadedLength != mArchiveDownloadSize) {
					Log.error("Downloaded archive size doesn't match expected size: " + totalDownloadedLength +
							" != " + mArchiveDownloadSize + ".");
					issueDownloadDidFailWithError(issueDownload, null);
				} else {
					mArchiveExtractor.setSourceFileSize(totalDownloadedLength);
					mArchiveExtractor.noteBytesAreReadableFromSourceFile();
					checkNotifyingIssueReadyToBeOpened();
					notifyDownloadProgressed(false);
					checkNotifyingDownloadComplete();
					checkDidSucceed();
				}
			}

			@Override
			public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception callbackError)
			{
				Log.warn("issueDownloadDidFail", callbackError);
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}
				mIssueDownload = null;
				failedWithError(callbackError);
			}

			@Override
			public void issueDownloadDidStart(IssueDownload issueDownload)
			{
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}
				mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
			}

			@Override
			public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength)
			{
				Log.debug("required content length received: %d", requiredContentLength);
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}

				// A size passed to the constructor wins; the network value is used only while the
				// field is still -1.
				if (mArchiveDownloadSize == -1)
				{
					// this is not set yet. let's set this value from network.
					mArchiveDownloadSize = requiredContentLength;
				}

				if (mArchiveDownloadSize > 0 && mArchiveExtractor != null)
				{
					mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
				}
				mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
			}

			@Override
			public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean resumed, long existingLength)
			{
				Log.verbose("issue download received response, resumed: %s", resumed, existingLength);
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}

				// Recorded once; later responses leave it alone, so the withholding window counts
				// from the first response.
				if (mFirstDownloadResponseTime <= 0)
				{
					mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
				}

				mBytesDownloadedBeforeResume = existingLength;

				mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, resumed, existingLength);

			}

			@Override
			public void issueDownloadBytesReceived(IssueDownload issueDownload, long bytesReceived, long contentLength)
			{
				Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", bytesReceived, contentLength);
				Assertions.assertMainThread();
				if (mCancelled)
				{
					return;
				}

				// Fills in an unknown size from the response when the constructor gave none.
				if (contentLength > 0 && getExpectedArchiveDownloadSize() <= 0)
				{
					mArchiveDownloadSize = contentLength;
				}

				mArchiveBytesDownloaded = bytesReceived;

				notifyDownloadProgressed(true);

				// The first batch of bytes starts extraction; later batches only tell the
				// extractor that more of the file can be read.
				if (mArchiveExtractor == null)
				{
					startExtraction();
				}
				else
				{
					mArchiveExtractor.noteBytesAreReadableFromSourceFile();
				}
			}

			@Override
			public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload)
			{
				Assertions.assertMainThread();
				// Extraction starts on the bytes already on disk before the download resumes.
				if (mCancelled || mState == State.PROCESSED)
				{
					return;
				}

				startExtraction();
				mIssueDownload.continueDownload();
			}
		});

		mState = State.DOWNLOADING;
		// A fresh start downloads from scratch. A continuation first tries to process the existing
		// file, and if it cannot, resumes the download.
		if (!continuation)
		{
			mIssueDownload.startDownload();
		}
		else
		{
			// if the existing file can't be processed, continue the download directly.
			if (!mIssueDownload.startProcessingExistingFile())
			{
				mIssueDownload.continueDownload();
			}
		}
	}

	/**
	 * Builds a new processor but does not begin it; processing begins in
	 * checkStartingIssueProcessor once metadata is in.
	 */
	private void startProcessing()
	{
		mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath, getExtractionDirectory(), mAdsContainerDir, mRuleEngine);
		mIssueProcessor.setListener(new IssueProcessor.Listener()
		{

			@Override
			public void onIssueProcessorSuccess(IssueProcessor processor, Issue parsedIssue, byte[] jsonBytes, boolean hasUnprocessedAds)
			{
				Log.info("onIssueProcessorSuccess");
				// Ready-to-open is checked before the finished callback. The processor is nulled
				// before checkDidSucceed, which requires mIssueProcessor to be null.
				mState = State.PROCESSED;
				mIssueProcessed = true;
				mProcessedIssue = parsedIssue;
				checkNotifyingIssueReadyToBeOpened();
				mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, parsedIssue, jsonBytes, hasUnprocessedAds);
				mRuleEngine.downloadDidEnd(mIssueID);
				mIssueProcessor = null;
				checkDidSucceed();
			}

			@Override
			public void onIssueProcessorFailure(IssueProcessor processor, Exception error)
			{
				Log.error("IssueProcessor.Listener onIssueProcessorFailure", error);
				try
				{
					// Any throwable from cancelling is caught so the failure is still reported.
					mArchiveExtractor.cancel();
				}
				catch (Throwable th)
				{
					Log.warn("error while cancelling ArchiveExtractor", th);
				}
				failedWithError(error);
			}

			@Override
			public void onIssueProcessorProcessingProgress(IssueProcessor processor, float percent)
			{
				// percent is a fraction; 0.42 logs as 42%.
				Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + (int) (percent * 100) + "%");
				mProcessingProgress = percent;
				notifyProcessingProgressed();
			}

			@Override
			public void onIssueReadyToBeOpened(IssueProcessor processor, Issue parsedIssue)
			{
				Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
				mProcessedIssue = parsedIssue;
				checkNotifyingIssueReadyToBeOpened();
			}

			@Override
			public void onIssueProcessorAdDownloadProgress(IssueProcessor processor, long downloadedBytes, long expectedBytes)
			{
				// Ad bytes are added into the overall download progress alongside the archive
				// bytes.
				mAdBytesDownloaded = downloadedBytes;
				mAdBytesExpected = expectedBytes;
				notifyDownloadProgressed(true);
			}

			@Override
			public void onIssueProcessorAdDownloadFinish(IssueProcessor processor)
			{
				Log.info("IssueProcessor.Listener AdDownloadFinish");

				// Setting downloaded equal to expected makes the total reach its end. Passing
				// false stops the final report from being withheld.
				mAdBytesDownloaded = mAdBytesExpected;
				mAdsDownloaded = true;
				notifyDownloadProgressed(false);
				checkNotifyingDownloadComplete();
				checkNotifyingIssueReadyToBeOpened();
				checkDidSucceed();
			}

		});
	}

	/**
	 * Called on the first archive bytes or when an existing file is reused. It gets the package
	 * DataProcessor, creates the processor, then creates and starts the extractor. Must run on the
	 * main thread.
	 */
	private void startExtraction()
	{
		Log.debug("startExtraction, mArchiveExtractor: " + mArchiveExtractor);
		Assertions.assertMainThread();

		if (mArchiveDataNeedsProcessing && mPackageDataProcessor == null)
		{
			mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);
			if (mPackageDataProcessor == null)
			{
				throw new IllegalStateException("issueLoadContextDataProcessor returned null");
			}
		}
		startProcessing();
		// Metadata that came first lets the processor begin on the files an earlier run left.
		checkStartingIssueProcessor();
		mArchiveExtractor = new ArchiveExtractor();
		// An unknown size is left unset here; a later content-length callback sets it.
		if (mArchiveDownloadSize > 0) {
			mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
		}

		mArchiveExtractor.setListener(new ArchiveExtractor.Listener()
		{

			@Override
			public void onExtractionSucceeded(ArchiveExtractor extractor)
			{
				Log.debug("onExtractionSucceeded");
				// Ignores a stale extractor that clearState or a restart has replaced.
				if (mArchiveExtractor != extractor)
				{
					return;
				}
				Assertions.assertMainThread();
				mPackageExtracted = true;
				// The processor may not have started yet if metadata arrived late. In that case it
				// starts here before learning that all files are in. On a resumed download it may
				// also have finished already, with the files that the earlier run extracted.
				checkStartingIssueProcessor();
				if (mIssueProcessor != null)
				{
					mIssueProcessor.allFilesAdded();
				}
				checkNotifyingIssueReadyToBeOpened();
				mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
				checkDidSucceed();
			}

			@Override
			public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath)
			{
				Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);
				if (mArchiveExtractor != extractor)
				{
					Log.error("not our extractor, not adding file: " + relativeFilePath);
					return;
				}
				Assertions.assertMainThread();
				// Starting here covers the case where metadata arrived before the first file;
				// before metadata arrives the file is still added and processing waits.
				checkStartingIssueProcessor();
				if (mIssueProcessor != null)
				{
					mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
				}
			}

			@Override
			public void onExtractionFailed(ArchiveExtractor extractor, Exception error)
			{
				Log.warn("Extraction failed");
				if (mArchiveExtractor != extractor)
				{
					return;
				}
				Assertions.assertMainThread();
				failedWithError(error);
			}
		});
		// Extracts from the download file into the extraction directory, passing the package
		// DataProcessor, which may be null when the archive needs no processing.
		mArchiveExtractor.startExtracting(mDownloadDestinationFile, mExtractionDirectory, mPackageDataProcessor);
	}

	/**
	 * Callers include metadata arrival, startExtraction, each extracted file, extraction success
	 * and continueProcessing, so whichever of metadata or files comes last starts the processor.
	 * It begins at most once per processor and not after an issue has been produced.
	 */
	private void checkStartingIssueProcessor()
	{
		if (mMetadataDownloaded && mProcessedIssue == null && mIssueProcessor != null && !mIssueProcessor.hasBegunProcessing())
		{
			mIssueProcessor.beginProcessing();
		}
		else
		{
			Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
		}
	}

	/**
	 * Requires archive, metadata, a processed issue and ads. The issue is captured before posting
	 * because clearState may null mProcessedIssue before the Runnable runs, and the Runnable
	 * rechecks cancellation.
	 */
	private void checkNotifyingIssueReadyToBeOpened()
	{
		if (mArchiveDownloaded && mMetadataDownloaded && mProcessedIssue != null && mAdsDownloaded && !mHasNotifiedOfIssueReadyToBeOpened)
		{
			mHasNotifiedOfIssueReadyToBeOpened = true;
			final Issue issue = mProcessedIssue;
			mMainThreadHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					if (!mCancelled)
					{
						mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
					}
				}
			});
		}
	}

	/**
	 * Called after each of the metadata, archive and ad completions; it notifies each time it is
	 * called with all three flags set.
	 */
	private void checkNotifyingDownloadComplete()
	{
		if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded)
		{
			mListener.issueLoadContextDownloadComplete(this);
		}
	}

	/**
	 * Must run on the main thread and is ignored after a cancel. The error may be null, for
	 * example after a size mismatch, and then an empty message is logged.
	 */
	private void failedWithErrorInternal(Exception error)
	{
		Assertions.assertMainThread();
		if (mCancelled)
		{
			return;
		}

		Log.error(String.format("Download for issue failed with error '%s'", error != null ? error.getMessage() : ""));
		if (mIssueDownload != null)
		{
			mIssueDownload.cancel();
		}
		clearState();
		mListener.issueLoadContextLoadFailed(this, error);
	}

	/**
	 * All five flags must be set and the download, metadata and processor references must be null;
	 * the extractor is not required to be null.
	 */
	private void checkDidSucceed()
	{
		if (mArchiveDownloaded && mMetadataDownloaded && mAdsDownloaded && mPackageExtracted && mIssueProcessed && mIssueDownload == null && mMetadataDownload == null && mIssueProcessor == null)
		{
			clearState();
			Log.info("Load succeeded.");
			mListener.issueLoadContextLoadSucceeded(this);
		}
	}

	/**
	 * Can be called from any thread; off the main thread the failure is posted to the main
	 * Handler.
	 */
	private void failedWithError(final Exception error)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mMainThreadHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					failedWithErrorInternal(error);
				}
			});
		}
		else
		{
			failedWithErrorInternal(error);
		}
	}

	/**
	 * Cancels and drops all four components and the package DataProcessor. The result flags, byte
	 * counters and progress baseline are kept.
	 */
	private void clearState()
	{
		mState = State.INITIALIZED;
		mProcessedIssue = null;
		mPackageDataProcessor = null;
		if (mMetadataDownload != null)
		{
			mMetadataDownload.cancel();
			mMetadataDownload = null;
		}
		if (mIssueDownload != null)
		{
			mIssueDownload.cancel();
			mIssueDownload = null;
		}
		if (mArchiveExtractor != null)
		{
			mArchiveExtractor.cancel();
			mArchiveExtractor = null;
		}
		if (mIssueProcessor != null)
		{
			mIssueProcessor.cancel();
			mIssueProcessor = null;
		}
	}

	/**
	 * Example: an archive size of 10,000,000 and 500,000 expected ad bytes give a total of
	 * 10,500,000. If neither is positive the total is -1; non-positive downloaded counts are left
	 * out of the sum.
	 */
	private void updateDownloadBytes()
	{
		long totalBytesExpected = 0;
		boolean hasSome = false;
		if (mArchiveDownloadSize > 0)
		{
			totalBytesExpected += mArchiveDownloadSize;
			hasSome = true;
		}
		if (mAdBytesExpected > 0)
		{
			totalBytesExpected += mAdBytesExpected;
			hasSome = true;
		}
		mTotalBytesExpected = hasSome ? totalBytesExpected : -1;

		long totalBytesDownloaded = 0;
		if (mArchiveBytesDownloaded > 0)
		{
			totalBytesDownloaded += mArchiveBytesDownloaded;
		}
		if (mAdBytesDownloaded > 0)
		{
			totalBytesDownloaded += mAdBytesDownloaded;
		}
		mTotalBytesDownloaded = totalBytesDownloaded;
	}

	/**
	 * Reports real progress when withholding is not allowed, or when at least 1 MiB of archive has
	 * arrived. It also reports when the archive size is known, 1.5 seconds have passed since the
	 * first response, and either ad bytes exist or the archive is at least 1 percent done.
	 * Otherwise it reports -1 for both.
	 */
	private void notifyDownloadProgressed(boolean allowWithholding)
	{
		if (mCancelled)
		{
			return;
		}

		updateDownloadBytes();
		boolean archiveExpectedBytesNotSet = getExpectedArchiveDownloadSize() <= 0;
		boolean noAdBytesDownloaded = getAdBytesDownloaded() <= 0;
		boolean lessThanOneMegaDownloaded = mArchiveBytesDownloaded < 1024 * 1024;
		// Falls back to true when the archive size is unknown, so progress is withheld. The
		// percentage uses the archive size, not the total. Example: 500 KB of a 100 MB archive
		// gives 0, which is under 1 percent.
		boolean downloadProgressLessThanOnePercent = mArchiveDownloadSize <= 0 ? true : (mArchiveBytesDownloaded * 100) / mArchiveDownloadSize < 1;
		boolean lessThanOneHalfSecondFromFirstResponse = (SystemClock.elapsedRealtime() - mFirstDownloadResponseTime) < 1500;

		long bytesDownloaded = -1;
		long totalBytes = -1;
		if (!allowWithholding || !lessThanOneMegaDownloaded || (!archiveExpectedBytesNotSet && !lessThanOneHalfSecondFromFirstResponse && (!noAdBytesDownloaded || !downloadProgressLessThanOnePercent)))
		{
			// The baseline is fixed once, at the first real report.
			if (mByteCountAtStartOfTellingRealProgress < 0)
			{
				if (allowWithholding)
				{
					// Example: 3,000,000 bytes downloaded with 2,000,000 present before resume
					// gives a baseline of 1,000,000. Later, 5,500,000 of 10,000,000 reports as
					// 4,500,000 of 9,000,000.
					mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
					if (mByteCountAtStartOfTellingRealProgress < 0)
					{
						Log.error(String.format("Invalid byteCountAtStartOfTellingRealProgress %d. totalBytesDownloaded %d, bytesDownloadedBeforeResume %d.",
								mByteCountAtStartOfTellingRealProgress, mTotalBytesDownloaded, mBytesDownloadedBeforeResume));
						mByteCountAtStartOfTellingRealProgress = 0;
					}
				}
				else
				{
					// When not withholding, the baseline is the amount already present before the
					// resume.
					mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
				}
				// sanity prevent division by zero
				if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0)
				{
					mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1;
				}
			}
			// subtract already downloaded bytes so that the progress doesn't jump back after resuming.
			if (mTotalBytesExpected > 0)
			{
				bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
				totalBytes = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
			}
			else
			{
				// expected total is unknown.
				bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
				totalBytes = -1;
			}
		}
		else
		{
			// we're early in download; don't tell progress for now.
		}

		// Called even while progress is withheld, with both values -1.
		mListener.issueLoadContextProgressedDownload(this, bytesDownloaded, totalBytes);
	}

	private void notifyProcessingProgressed()
	{
		mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
	}
}
