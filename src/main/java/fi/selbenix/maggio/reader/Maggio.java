/*
 * Holds the reader's shared services as a process-wide singleton that must be configured once, on
 * the main thread, before getInstance is used. Construction checks network permissions, records
 * device capability and screen sizes, and wires one rule engine, ad manager and single-thread
 * file-system executor into the loading factory and renderer. Issue metadata is loaded on that
 * executor and reported back to a listener on the main thread. Presentation infos are registered
 * under random identifiers so they can be looked up later, and each one wraps a client analytics
 * listener behind a forwarding facade.
 */
package fi.selbenix.maggio.reader;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderer;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Maggio
{
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    public static final String MAGGIO_TOKEN_KEY = "maggio-token";

    public static final String MAGGIO_TOKEN_HEADER = "X-MAGGIO-TOKEN";

    /**
     * Single-thread executor created in configureInstance; the Factory and every IssueMeta built
     * here receive this same executor, so tasks submitted to it run one at a time in submission
     * order.
     */
    private Executor mFileSystemExecutor;

    private RuleEngine mRuleEngine;

    private Factory mFactory;

    private ImageRenderer mImageRenderer;

    private ImageCacheManager mImageCacheManager;

    private AdManager mAdManager;

    /**
     * Registered presentation infos keyed by the UUID string that insertNewPresentationInfo
     * assigns; an entry stays until deletePresentationInfo removes it.
     */
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    /**
     * Null until configureInstance runs and again after invalidateInstance; getInstance refuses to
     * return it while it is null.
     */
    private static Maggio INSTANCE = null;

    /**
     * Only called from configureInstance, which supplies a fresh single-thread executor and the
     * download factory obtained from the ad manager.
     */
    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display,
                   Application application, UrlDownloadFactory downloadFactory)
    {
        System.out.println("Maggio version 65");

        Assertions.assertMainThread();

        // A missing permission aborts construction with IllegalStateException before INSTANCE is
        // assigned, so it stays null and configureInstance may be called again.
        if (application.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
            != PackageManager.PERMISSION_GRANTED)
        {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.INTERNET + "'.");
        }

        if (application.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED)
        {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }

        // Maximum heap in MiB, truncated: a 512 MiB heap gives 536870912 / 1024 / 1024 = 512.
        int maxMem = (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);
        DisplayResolution resolution = new DisplayResolution(display, application);
        int fullPortraitWidth = resolution.portraitScreenWidth;
        int fullPortraitHeight = resolution.portraitScreenHeight;
        int fullLandscapeWidth = resolution.landscapeScreenWidth;
        int fullLandscapeHeight = resolution.landscapeScreenHeight;

        // Strict comparison: a heap of exactly 256 MiB counts as capable, while a 192 MiB heap
        // marks the device as underpowered.
        boolean underpoweredDevice = maxMem < 256;
        MaggioGlobals.CANVAS.setDeviceInfo(underpoweredDevice, resolution);

        // The screen sizes are pushed into Issue before any loading object is created below.
        Issue.configure(fullPortraitWidth, fullPortraitHeight, fullLandscapeWidth,
            fullLandscapeHeight);

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();

        mFileSystemExecutor = fileSystemExecutor;

        // Caches with ids 1 and 2 are set up right after construction; getImageCache looks caches
        // up by these ids.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);

        mRuleEngine = new RuleEngine();

        // The queue is not kept as a field; only the Factory holds it, together with the shared
        // rule engine, ad manager and executor.
        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue");
        downloadQueue.setUrlDownloadFactory(downloadFactory);

        mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, fileSystemExecutor);

        // The renderer shares the same RuleEngine instance as the Factory.
        mImageRenderer = new ImageRenderer(mRuleEngine);

        mIssuePresentationInfoMap = new HashMap<String, IssuePresentationInfo>();
    }

    /**
     * Throws IllegalStateException before configureInstance or after invalidateInstance;
     * isInstanceConfigured lets callers check first.
     */
    public static Maggio getInstance()
    {
        if (INSTANCE == null)
        {
            throw new IllegalStateException("Instance not configured");
        }

        return INSTANCE;
    }

    public static boolean isInstanceConfigured()
    {
        return (INSTANCE != null);
    }

    /**
     * A second call without an intervening invalidateInstance throws, so only one configured
     * instance exists at a time.
     */
    public static void configureInstance(AdManager adManager, Display display, Application application)
    {
        if (INSTANCE != null)
        {
            throw new IllegalStateException("Instance already configured");
        }

        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();

        UrlDownloadFactory downloadFactory = AdsPrivateApi.getAppdataNetworking(adManager);

        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, application, downloadFactory);
    }

    /**
     * Only drops the static reference: callers still holding the old Maggio keep its executor,
     * caches and registered presentation infos, and the next configureInstance builds all of these
     * anew.
     */
    public static void invalidateInstance()
    {
        INSTANCE = null;
    }

    // Creation

    public IssueMeta createIssueMeta(String issueID, File path)
    {
        // An empty ID is rejected with IllegalArgumentException before any object is built.
        if (issueID.length() == 0)
        {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }

        // Unlike loadIssueMeta, this does not call loadMetadata and returns at once on the calling
        // thread.
        return new IssueMeta(issueID, path, mAdManager, mFactory, mFileSystemExecutor);
    }

    /**
     * The caller returns immediately; the result arrives later through the listener.
     */
    public void loadIssueMeta(final String issueID, final File path, final IssueMetaAdditionListener listener)
    {
        mFileSystemExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final IssueMeta issueMeta = new IssueMeta(issueID, path, mAdManager, mFactory, mFileSystemExecutor);
                // loadMetadata reports failure by returning the exception rather than throwing it,
                // and null means success.
                final Exception error = issueMeta.loadMetadata();

                // Posting to the main looper moves the result off the executor thread, which the
                // main-thread assertion below relies on.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Assertions.assertMainThread();

                        if (error == null)
                        {
                            listener.onLoadedIssueMeta(Maggio.this, issueMeta, path);
                        }
                        else
                        {
                            // A failed meta is cancelled, marked for deletion and invalidated
                            // before the listener hears of it, and the listener receives only the
                            // ID, path and error, never the meta itself.
                            issueMeta.cancel();
                            issueMeta.willBeDeleted();
                            issueMeta.invalidate();

                            listener.onFailedLoadingIssueMeta(Maggio.this, issueID, path, error);
                        }
                    }
                });
            }
        });
    }

    // Shared Accessors

    public RuleEngine getRuleEngine()
    {
        return mRuleEngine;
    }

    public ImageRenderer getImageRenderer()
    {
        return mImageRenderer;
    }

    public ImageCache getImageCache(int cacheId)
    {
        // The id selects one of the caches set up in the constructor.
        return mImageCacheManager.getCache(cacheId);
    }

    public ImageCacheManager getImageCacheManager()
    {
        return mImageCacheManager;
    }

    public AdManager getAdManager()
    {
        return mAdManager;
    }

    // Presentation Info

    String insertNewPresentationInfo(IssuePresentationInfo issuePresentationInfo)
    {
        // Both checks make registration one-shot: an info needs its issue set first and can be
        // inserted only while it has no identifier.
        if (issuePresentationInfo.getIssue() == null)
        {
            throw new IllegalArgumentException("Presentation info doesn't have issue");
        }
        if (issuePresentationInfo.getIdentifier() != null)
        {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }

        // A random UUID string serves as both the map key and the info's own identifier.
        String identifier = UUID.randomUUID().toString();
        issuePresentationInfo.setIdentifier(identifier);

        mIssuePresentationInfoMap.put(identifier, issuePresentationInfo);

        // Callers pass this identifier back to getPresentationInfo and deletePresentationInfo.
        return identifier;
    }

    void deletePresentationInfo(String identifier)
    {
        // Removing an unknown identifier does nothing. The info keeps its identifier, so
        // insertNewPresentationInfo rejects it if it is inserted again.
        mIssuePresentationInfoMap.remove(identifier);
    }

    public IssuePresentationInfo getPresentationInfo(String identifier)
    {
        final IssuePresentationInfo presentationInfo = mIssuePresentationInfoMap
            .get(identifier);

        // Unknown or deleted identifiers are logged as errors and yield null, so callers must
        // handle a null result.
        if (presentationInfo == null)
        {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }

        return presentationInfo;
    }

    /**
     * Per-presentation state: the issue view model, its product tag and the analytics wiring built
     * around them. Its setters are package-private, so code outside this package can read it but
     * not configure it.
     */
    public static class IssuePresentationInfo
    {
        private String mIdentifier;
        private IssueViewModel mIssue;
        private String mProductTag;
        private AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        private AnalyticsListener mClientAnalyticsListener;
        private AnalyticsListener mAnalyticsListenerFacade;

        public String getIdentifier()
        {
            return mIdentifier;
        }

        void setIdentifier(String identifier)
        {
            mIdentifier = identifier;
        }

        public String getProductTag()
        {
            return mProductTag;
        }

        void setProductTag(String productTag)
        {
            mProductTag = productTag;
        }

        public IssueViewModel getIssue()
        {
            return mIssue;
        }

        void setIssue(IssueViewModel issue)
        {
            mIssue = issue;

            // The analytics info reads mIssue and mProductTag at each call, so a product tag set
            // after setIssue is still reported. It stays null until setIssue runs, and the facade
            // passes that null on.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo()
            {
                @Override
                public String getIssueID()
                {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle()
                {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName()
                {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag()
                {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate()
                {
                    return mIssue.getPublishDate();
                }
            };
        }

        public AnalyticsListener getAnalyticsListener()
        {
            // Created once and cached, so every caller receives the same facade object.
            if (mAnalyticsListenerFacade == null)
            {
                mAnalyticsListenerFacade = new AnalyticsListener()
                {
                    @Override
                    public void onNavigatedToPage(AnalyticsInfo analyticsInfo, int pageNumber, String contentName, String categoryName, String classification, String transition, String orientation)
                    {
                        if (mClientAnalyticsListener != null)
                        {
                            // Each forwarded call swaps the caller's analyticsInfo argument for
                            // this info's mAnalyticsInfo. The client listener is read at call
                            // time, so one set after the facade was handed out still receives
                            // events; with none set, events are dropped.
                            mClientAnalyticsListener.onNavigatedToPage(mAnalyticsInfo, pageNumber, contentName, categoryName, classification, transition, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String transition, String orientation)
                    {
                        if (mClientAnalyticsListener != null)
                        {
                            mClientAnalyticsListener.onNavigatedToThumbnailGrid(mAnalyticsInfo, transition, orientation);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo analyticsInfo, String orientation)
                    {
                        if (mClientAnalyticsListener != null)
                        {
                            mClientAnalyticsListener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo)
                    {
                        if (mClientAnalyticsListener != null)
                        {
                            mClientAnalyticsListener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }
                };
            }

            return mAnalyticsListenerFacade;
        }

        /**
         * May be called at any time, including after getAnalyticsListener has returned the facade;
         * passing null silences the facade.
         */
        void setAnalyticsListener(AnalyticsListener analyticsListener)
        {
            mClientAnalyticsListener = analyticsListener;
        }
    }

    /**
     * Callback for loadIssueMeta; exactly one of its two methods is invoked per request, on the
     * main thread.
     */
    public interface IssueMetaAdditionListener
    {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File localPath);

        void onFailedLoadingIssueMeta(Maggio maggio, String issueID, File localPath, Exception error);
    }
}
