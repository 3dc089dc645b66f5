/*
 * Starts and wires the ad runtime: on-disk ad state, MRAID script files, analytics uploading and a
 * persisted key-value parameter store. It then routes ad load, query and delete calls to
 * AdOperations, and page views to SlotAdManager. The constructor must run on the main thread. It
 * starts AdStates loading, and AdStates' completion callback creates AdOperations and sets a
 * volatile flag; most public calls first block in waitForInit until that flag is set. Background
 * work shares one single-thread executor. Progress and slot events are re-posted to the main
 * thread and delivered to snapshots of listener lists. Lifecycle callbacks refresh content on
 * foreground and pause or resume analytics.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.base.CommandLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;

public class AdManager extends AdManagerInternal implements SlotAdManager.Listener, AdLoading, AdManagerListening, SlotAds, ApplicationLifecycle.Callbacks {
    /**
     * One background thread shared by MraidManager, AnalyticsUploader, KeyValueStore and
     * SlotAdManager, so tasks queued by any of them run one at a time in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private static final String BASE_URL_STRING = "https://appdata.adsvendor.example/";

    /**
     * Used both in the ad selector URL path and in the local selector and state file names, so a
     * new value reads and writes differently named files.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    private final IAppdataNetworking mAppdataNetworking;

    /**
     * Set only by the package-private constructor; when true, isDownloadingSlotAds reports true
     * whatever the slot manager is doing.
     */
    private boolean mTesting_isDownloadingSlotAds;

    private final Application mApplication;
    private final String mApplicationIdentifier;
    private final File mBaseDir;

    private MraidManager mMraidManager;
    private SlotAdManager mSlotAdManager;
    private MraidFiles mMraidFiles;
    private AdOperations mAdOperations;
    private AnalyticsUploader mAnalyticsUploader;
    private RichieMraidEventProcessor mEventProcessor;
    private KeyValueStore mGlobalParametersStore;
    private ApplicationLifecycle mApplicationLifecycle;

    /**
     * Per-container record of each ad's state, filled asynchronously by startManager in
     * initializeAdOperations.
     */
    private final AdStates mAdStates = new AdStates();

    /**
     * Changed only on the main thread through the add/remove methods; deliveries iterate over
     * copies, so a listener that removes itself during a callback does not disturb the loop.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<PersistentListener>();
    private final List<SlotListener> mSlotListeners = new ArrayList<SlotListener>();

    private ConnectivityManager mConnectivityManager;

    private final Handler mMainThreadHandler;

    private final IUrlDownloadQueue mAdPackagesDownloadQueue;

    /**
     * Written by the AdStates completion handler and polled by waitForInit; volatile so the write
     * is seen by whichever thread is polling.
     */
    private volatile boolean mInitializationDone;


    /**
     * Constructor that leaves every collaborator null except the main-thread handler, and never
     * sets mInitializationDone. With such an instance, any method that calls waitForInit keeps
     * polling; only the listener methods and isDownloadingSlotAds return.
     */
    AdManager(boolean isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
    }

    /**
     * Uses default networking built from the application, and a data directory named RichieData
     * inside the app cache directory.
     */
    public AdManager(Application application, String applicationIdentifier) {
        this(application, applicationIdentifier, new AppdataNetworking(application));
    }

    @SuppressWarnings("guideline:RSAA6")
    private AdManager(Application application, String applicationIdentifier, IAppdataNetworking appdataNetworking) {
        this(application, applicationIdentifier, getRichieDataDir(application), appdataNetworking);
    }

    /**
     * Validates in order: main thread, non-empty identifier, INTERNET permission, then
     * ACCESS_NETWORK_STATE permission. Each failure throws before any component is created.
     */
    AdManager(Application application, String applicationIdentifier, File baseDir, IAppdataNetworking appdataNetworking) {
        System.out.println("Richie Ads version 65");

        mAppdataNetworking = appdataNetworking;

        Assertions.assertMainThread();

        if (TextUtils.isEmpty(applicationIdentifier))
            throw new IllegalArgumentException("Invalid application identifier.");

        if (application.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Richie requires permission '" + Manifest.permission.INTERNET + "'.");
        if (application.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
           throw new IllegalStateException("Richie requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;
        // Registers this object for foreground/background callbacks, which use mAnalyticsUploader,
        // mMraidManager and mConnectivityManager, all assigned later in this constructor.
        mApplicationLifecycle = new ApplicationLifecycle(application, this);
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // Downloads in this queue are created by appdataNetworking acting as the URL download
        // factory; the queue is handed to AdOperations once AdStates has loaded.
        URLDownloadQueue adPackagesDownloadQueue = new URLDownloadQueue(AdManager.class.getName() + ".packages");
        adPackagesDownloadQueue.setUrlDownloadFactory(appdataNetworking);
        mAdPackagesDownloadQueue = adPackagesDownloadQueue;

        // Crosswalk-specific settings are applied only when WebViewWrapper reports that Crosswalk
        // is bundled in the app.
        if (WebViewWrapper.isCrosswalkInApp()) {
            disableCrosswalkPullToRefresh();
            setAnimatableCrosswalkView();
        }

        // The base directory must exist before AdStates, MraidFiles, the analytics cache and the
        // parameter store work with files inside it.
        configureDirectories();

        // Returns before loading finishes; mAdOperations stays null until the completion handler
        // runs.
        initializeAdOperations();

        mMraidFiles = new MraidFiles(mBaseDir, "65", ".mraid.js");

        mMraidManager = new MraidManager(BASE_URL_STRING, "65", mBaseDir, mExecutor, mAppdataNetworking, mMraidFiles);

        // The token URL and the events URL share the base URL plus the "analytics-upload" segment,
        // differing only in the versioned suffix.
        String tokenDownloadUrl = BASE_URL_STRING + "analytics-upload" + "/v1/new-token";
        IAnalyticsUserTokenDownloader userTokenDownloader = new AnalyticsUserTokenDownloader(tokenDownloadUrl, mAppdataNetworking);
        File cacheFile = new File(mBaseDir, "analyticscache.json");
        LegacyEventMigrator legacyEventMigrator = new LegacyEventMigrator(cacheFile, application);
        mAnalyticsUploader = new AnalyticsUploader(mApplicationIdentifier,
                                                   userTokenDownloader,
                                                   mExecutor,
                                                   BASE_URL_STRING + "analytics-upload" + "/v2/events",
                                                   mAppdataNetworking, legacyEventMigrator);
        mAnalyticsUploader.start(application);
        // Hooked up after start, so networking reports go to an uploader that is already running.
        mAppdataNetworking.setAnalyticsLogger(mAnalyticsUploader);

        File getterFile = new File(mBaseDir, "persisted_ad_parameters.json");
        Clock clock = new NormalClock();
        // The store persists to persisted_ad_parameters.json through the shared executor;
        // readPersistedValues loads what a previous run saved.
        mGlobalParametersStore = new KeyValueStore(getterFile, mExecutor, clock);
        mGlobalParametersStore.readPersistedValues();
        MraidSystemEvents mraidSystemEvents = new MraidSystemEvents();
        // Combines the analytics uploader, the parameter store and the system events into the
        // processor that getEventProcessor exposes.
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidSystemEvents);

        // Used by isInternetConnectionAvailable, which gates refresh.
        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Creates the slot ad manager at most once; later calls only log a warning. It blocks until
     * initialization completes.
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();
        if (mSlotAdManager != null)
            Log.warn("Slot ads have already been enabled.");
        else
            startSlotAdManager();
    }

    @Override
    public void addSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        mSlotListeners.add(slotListener);
    }

    /**
     * Checking contains first means removing a listener that was never added is silently ignored.
     * remove drops only the first occurrence, so a listener added twice stays registered once.
     */
    @Override
    public void removeSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        if (mSlotListeners.contains(slotListener)) {
            if (mSlotListeners.remove(slotListener))
                Log.debug("Slot listener removed.");
            else
                Log.warn("Could not remove slot listener.");
        }
    }

    @Override
    public void addPersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        mPersistentListeners.add(persistentListener);
    }

    @Override
    public void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        if (mPersistentListeners.contains(persistentListener)) {
            if (mPersistentListeners.remove(persistentListener))
                Log.debug("Persistent listener removed.");
            else
                Log.warn("Could not remove persistent listener.");
        }
    }

    /**
     * Uses the default slot name "page".
     */
    @Override
    public void pageViewDidOccur() {
        pageViewDidOccur("page");
    }

    /**
     * Enables slot ads lazily if setUsesSlotAds was not called. It passes a null userInfo and
     * false, whereas the two-argument overload passes true even when its userInfo is null.
     */
    @Override
    public void pageViewDidOccur(String slotName) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        mSlotAdManager.pageViewDidOccur(slotName, null, false);
    }

    @Override
    public void pageViewDidOccur(String slotName, String userInfo) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        mSlotAdManager.pageViewDidOccur(slotName, userInfo, true);
    }

    /**
     * Returns null when AdOperations was not created; the error is logged instead of thrown.
     */
    @Override
    public Ad getAd(String adIdentifier, File adContainerDir) {
        Ad ad = null;
        waitForInit();

        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        }
        else {
            ad = mAdOperations.getAd(adIdentifier, adContainerDir);
        }
        return ad;
    }

    @Override
    public void loadAd(String adIdentifier, URL url, long expectedContentLength, File adContainerDir) {
        waitForInit();
        if (mAdOperations == null)
            Log.error("There has been an internal error in initializing AdManager.");
        else
            mAdOperations.loadAd(adIdentifier, url, expectedContentLength, adContainerDir);
    }

    @Override
    public void deleteAd(String adIdentifier, File containerDir) {
        waitForInit();
        if (mAdOperations == null)
            Log.error("There has been an internal error in initializing AdManager.");
        else
            mAdOperations.deleteAd(adIdentifier, containerDir);
    }

    @Override
    public void deleteContainer(File containerDir) {
        waitForInit();
        if (mAdOperations == null)
            Log.error("There has been an internal error in initializing AdManager.");
        else
            mAdOperations.deleteContainer(containerDir);
    }

    /**
     * True only when AdStates knows the ad, its state is EXISTS and its local index file is still
     * on disk. The answer comes from mAdStates directly, not through AdOperations.
     */
    @Override
    public boolean hasLoadedAd(String identifier, File containerDir) {
        waitForInit();
        Ad ad = mAdStates.getAd(identifier, containerDir);
        return ad != null && ad.getState() == Ad.State.EXISTS && ad.getLocalIndex().exists();
    }

    @Override
    public boolean isLoadingAd(String identifier, File containerDir) {
        waitForInit();
        boolean adIsLoading = false;
        if (mAdOperations == null)
            Log.error("There has been an internal error in initializing AdManager.");
        else
            adIsLoading = mAdOperations.isLoadingAd(identifier, containerDir);
        return adIsLoading;
    }

    /**
     * Blocks until initialization completes before writing to the persisted store.
     */
    public void setGlobalPersistedParameter(String key, String value) {
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    public IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("usage", namePath, parameters);
    }

    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("error", namePath, parameters);
    }

    /**
     * Prefixes the name path with the context; for example, context "usage" with namePath
     * ["screen","open"] gives name ["usage","screen","open"]. An empty path throws
     * IllegalArgumentException. A JSON failure while building or parsing the event is logged and
     * the event is dropped.
     */
    public void addAnalyticsEvent(String context, JSONArray namePath, JSONObject parameters) {
        Assertions.assertMainThread();
        waitForInit();
        if (namePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }

        JSONObject eventJson = new JSONObject();
        JSONArray realNamePath = new JSONArray();
        realNamePath.put(context);

        try {
            for (int i = 0; i < namePath.length(); ++i) {
                realNamePath.put(namePath.get(i));
            }

            eventJson.put("name", realNamePath);
            eventJson.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            return;
        }

        Event event = null;
        try {
            event = new Event(eventJson);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            return;
        }

        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    public static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean portrait) {
        return PlaceholderImages.getPlaceholderImage(adIdentifier, containerDir, portrait);
    }

    /**
     * Resolves the identifier and container from the flight's ad and delegates to the
     * identifier-based overload.
     */
    public static Bitmap getPlaceholderImage(SlotAdFlight slotAdFlight, boolean portrait) {
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(),
                                   slotAdFlight.getAd().getContainerDir(),
                                   portrait);
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect targetRect) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, targetRect);
    }

    /**
     * Static so content can be wiped without an instance. It deletes the data directory under the
     * cache dir, then matching event database files; any exception is caught and logged.
     */
    public static void reset(Application application, String appIdentifier) {
        Log.info("Deleting all Richie Ads content.");

        try {
            File dataDir = getRichieDataDir(application);
            if (Helpers.deleteDirectory(dataDir))
                Log.debug("Data dir deleted.");
            else
                Log.warn("Could not delete data dir.");

            // The databases directory is a sibling of the files directory, which is where Android
            // keeps an app's SQLite databases by default.
            File databaseDir = new File(application.getFilesDir().getParent(), "databases");
            for (File file : databaseDir.listFiles()) {
                if (!file.isDirectory()) {
                    String absolute_path = file.getAbsolutePath();
                    // Matches by substring, so companion files whose paths contain the database
                    // name are removed as well.
                    if (absolute_path.contains("richie-events.db")) {
                        if (!file.exists()) {
                            Log.warn("No access to file: " + file);
                        } else if (!file.delete()) {
                            Log.error("Unable to delete file: " + file);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.error(e);
        }
    }

    private static File getRichieDataDir(Application application) {
        return new File(application.getCacheDir(), "RichieData");
    }

    String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    /**
     * Copies the current MRAID script to <containerDir>/<adIdentifier>/mraid.js; a failed copy is
     * logged and returns false.
     */
    boolean copyMraid(String adIdentifier, File containerDir) {
        Log.debug("Copying MRAID...");
        boolean mraidCopied = true;
        File containerMraidFile = new File(containerDir, adIdentifier + File.separator + "mraid.js");
        if (!Helpers.copyFile(mMraidFiles.getMraidFile(), containerMraidFile)) {
            Log.warn("Could not copy MRAID to " + containerDir.getPath());
            mraidCopied = false;
        }

        return mraidCopied;
    }

    File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    Executor getExecutor() {
        return mExecutor;
    }

    @Override
    List<String> getAdIdentifiers(File containerDir) {
        waitForInit();
        return mAdStates.getAdIdentifiers(containerDir);
    }

    /**
     * True in tests through the flag; otherwise only once slot ads are enabled and the slot
     * manager reports active downloads.
     */
    @Override
    public boolean isDownloadingSlotAds() {
        return mTesting_isDownloadingSlotAds || mSlotAdManager != null && mSlotAdManager.isDownloadingAds();
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnLoaded(String identifier, File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoaded(identifier, containerDir);
                }
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnLoadStarted(String identifier, File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoadStarted(identifier, containerDir);
                }
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnLocalCopyStarted(String identifier, File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLocalCopyStarted(identifier, containerDir);
                }
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnDownloadStarted(String identifier, File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onDownloadStarted(identifier, containerDir);
                }
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnDownloadProgress(String identifier, File containerDir, final long totalBytesReceived, final long totalBytesExpected) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onDownloadProgress(identifier, containerDir, totalBytesReceived, totalBytesExpected);
                }
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    void postOnLoadFailed(String identifier, File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoadFailed(identifier, containerDir);
                }
            }
        });
    }

    /**
     * Creates only the base directory itself, not missing parents; a failure is only logged and
     * construction continues.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir())
                Log.warn("Could not create base directory!");
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");

        mAdStates.startManager(mBaseDir, this, new AdStates.StartCompletionHandler() {
            @Override
            public void loadingCompleted() {
                Log.debug("AdStates loading completed.");
                // AdOperations is assigned before the volatile flag is set, so any caller released
                // by waitForInit sees a non-null mAdOperations.
                mAdOperations = new AdOperations(AdManager.this, mAdStates, mAdPackagesDownloadQueue);
                mInitializationDone = true;
                Log.debug("Init completed");
            }
        });
    }

    /**
     * Polls every 100 ms. An interruption is logged and polling continues, so the method returns
     * only after initialization completes, and the thread's interrupt status is not restored.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    /**
     * Chromium's CommandLine can be initialized only once per process; if something else already
     * initialized it, this flag is not added.
     */
    private static void disableCrosswalkPullToRefresh() {
        if (!CommandLine.isInitialized())
            CommandLine.init(new String[]{"Xwalk", "--disable-pull-to-refresh-effect"});
    }

    private static void setAnimatableCrosswalkView() {
        // Catching Throwable also covers errors such as NoClassDefFoundError, so a Crosswalk
        // problem is logged without aborting construction.
        try {
            XWalkPreferences.setValue("animatable-xwalk-view", true);
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    /**
     * With version 2 and application id "app1", the selector URL ends in
     * slots/v2/android/app1/adselector.js. The local files are adselectorv2.js and
     * adselectorstatev2.json, plus an "ads" directory, all under the base directory. This object
     * is passed four times, once for each callback role SlotAdManager expects.
     */
    private void startSlotAdManager() {
        String platform = "android";
        String urlString = BASE_URL_STRING + "slots/v" + AD_SELECTOR_VERSION + "/" + platform + "/" + mApplicationIdentifier + "/adselector.js";
        URL url = URLDownload.getUrlFromString(urlString);

        URLDownload adSelectorDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        SlotAdSelectorDownloader slotAdSelectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, adSelectorDownload);
        mSlotAdManager = new SlotAdManager(mExecutor,
                                           slotAdSelectorDownloader,
                                           new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                                           new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"),
                                           new File(mBaseDir, "ads"),
                                           this,
                                           this,
                                           this,
                                           this);
    }

    /**
     * Called by SlotAdManager; the flight and userInfo are re-posted to slot listeners on the main
     * thread.
     */
    @Override
    @SuppressWarnings("guideline:RSA13")
    public void onAdAvailable(final SlotAdFlight slotAdFlight, final String userInfo) {
        postAdAvailable(slotAdFlight, userInfo);
    }

    @Override
    @SuppressWarnings("guideline:RSA13")
    public void onAllAdsComplete() {
        postAllAdsDownloaded();
    }

    /**
     * Nothing needs to happen here when the selector has been injected.
     */
    @Override
    public void onAdSelectorInjected() {
    }

    /**
     * Treats both connected and connecting as available; no active network counts as offline.
     */
    private boolean isInternetConnectionAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * Does nothing when offline, so MRAID and slot ads are not refreshed until a later foreground
     * transition finds a connection.
     */
    private void refresh() {

        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }

        mMraidManager.refresh();

        if (mSlotAdManager != null)
            mSlotAdManager.refresh();
    }

    /**
     * Invalidates analytics, then deletes the whole base directory, including ad state, parameter
     * and selector files. This object is not reinitialized afterwards.
     */
    public void invalidate() {
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    @SuppressWarnings("guideline:RSA13")
    private void postAdAvailable(final SlotAdFlight slotAdFlight, final String userInfo) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener listener : getSlotListenersCopy())
                    listener.onAdAvailable(slotAdFlight, userInfo);
            }
        });
    }

    @SuppressWarnings("guideline:RSA13")
    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener listener : getSlotListenersCopy())
                    listener.onAllAdsDownloaded();
            }
        });
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<SlotListener>(mSlotListeners);
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<PersistentListener>(mPersistentListeners);
    }

    /**
     * Each return to the foreground triggers a connectivity-gated refresh and resumes analytics
     * uploading.
     */
    @Override
    public void onAppToForeground() {
        Log.debug("");
        refresh();
        mAnalyticsUploader.resume();
    }

    @Override
    public void onAppToBackground() {
        Log.debug("");
        mAnalyticsUploader.pause();
    }

    /**
     * Callbacks for slot ads, always delivered on the main thread through postAdAvailable and
     * postAllAdsDownloaded.
     */
    public interface SlotListener {
        void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo);

        void onAllAdsDownloaded();
    }

    /**
     * Empty default bodies let subclasses override only the load events they need; all of them are
     * invoked on the main thread.
     */
    public static abstract class PersistentListener {
        public void onLoaded(String identifier, File containerDir) { }
        public void onLoadStarted(String identifier, File containerDir) { }
        public void onLocalCopyStarted(String identifier, File containerDir) { }
        public void onDownloadStarted(String identifier, File containerDir) { }
        public void onDownloadProgress(String identifier, File containerDir, long totalBytesReceived, long totalBytesExpected) { }
        public void onLoadFailed(String identifier, File containerDir) { }
    }
}
