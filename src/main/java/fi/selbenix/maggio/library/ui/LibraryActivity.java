/*
 * Shows the library screen, a tabbed pager of issue pages driven by a cursor loader over all
 * remote products, and takes a tapped issue through to an opened reader. The tapped issue is kept
 * in mSelectedIssue. When a download is requested through LibraryClient it moves to mOpeningIssue,
 * and onIssueReady starts the reader only if the URI still matches. An issue without decryption
 * keys either waits briefly while a sync seems to be running, or goes to a product detail screen
 * or to sign-in. After a purchase a sync runs, and its result reloads the issue through a second
 * loader that checks access. Lifecycle methods pair connect with disconnect and register with
 * unregister, and each resume starts a sync unless a sign-in is forced instead.
 */
package fi.selbenix.maggio.library.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.DetachableResultReceiver;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;

/**
 * Receives callbacks from the loaders, the library client, the user profile, the tab provider, the
 * issue grid, sign-in and the sync result receiver, and ties them together through the selection
 * fields below.
 */
public class LibraryActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        LibraryClient.DownloadCallbacks, UserProfile.AlertNotificationListener,
        UserProfile.AppConfigListener,
        TabConfigurationProvider.UpdateListener, IssueCallbacks, SignInCallbacks,
        DetachableResultReceiver.Receiver {

    /**
     * The action string is built from the deployment's prefix. onCreate compares the launch intent
     * against it to open sign-in at once.
     */
    public static final String ACTION_SIGN_IN = LibraryDeployment.INSTANCE.getActionPrefix() + "SIGN_IN";

    /**
     * Ids switched on in onCreateLoader, onLoadFinished and onLoaderReset. The pages loader
     * watches every remote product; the other loader re-reads one issue after a sync to check
     * access.
     */
    private static final int LOADER_ID_PAGES = 0;
    private static final int LOADER_ID_ISSUE_FOR_OPENING = 1;

    /**
     * Saved-state keys. KEY_SELECTED_ISSUE is also the bundle key for the issue Uri that goes to
     * the sync service and comes back in its result and in the loader args.
     */
    private static final String KEY_SELECTED_ISSUE = "selectedIssue";
    private static final String KEY_OPENING_ISSUE = "openingIssue";

    /**
     * Message code for a delayed retry of openIssue, posted while a sync is believed to be
     * running. onPause removes any pending one.
     */
    private static final int MSG_OPEN_ISSUE = 1;

    /**
     * onActivityResult tells sign-in results apart from purchase results by this code.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Used both as the retry delay for opening an issue during a sync and as the delay before
     * finish() after a cancelled preview sign-in. For example, a tap during a sync is retried 500
     * ms later.
     */
    private static final long WAIT_SYNC_COMPLETE_MILLIS = 500;

    private LibraryClient mClient;
    private LibraryActivityHelper mActivityHelper;

    private ViewPager mViewPager;

    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Holds a bundle with the issue Uri when opening must wait for the next pages load.
     * delayedOpenIssueAfterSync uses it once and then sets it back to null.
     */
    private Bundle mDelayedIssueOpenExtras;

    /**
     * In downloadOrOpenIssue the selected issue moves into mOpeningIssue and mSelectedIssue
     * becomes null. Both fields survive recreation through onSaveInstanceState.
     */
    private IssueOpenMeta mOpeningIssue; // pending opening the issue which should displayed to the user, or null otherwise
    private IssueOpenMeta mSelectedIssue; // the issue which user has selected for opening, or null if none

    private UserProfile mUserProfile;
    private TabConfigurationProvider mTabConfigurationProvider;
    private NotificationsManager mNotificationsManager;

    private boolean mOpening; // true while an issue is being opened
    private boolean mIsInSyncHint; // true when app believes sync is in progress

    /**
     * The last page position reported by the tab listener, starting at 0. It is sent as the "Tab"
     * attribute of the tap analytics event.
     */
    private int mSelectedPagePosition;

    private LibraryPageAdapter mLibraryPageAdapter;
    /**
     * Runs the delayed open retries and the deferred finish, and is the handler that delivers sync
     * results to mServiceReceiver.
     */
    private Handler mHandler = new LibraryActivityHandler(this);

    /**
     * Its target is set to this activity in onResume and cleared in onPause.
     */
    private DetachableResultReceiver mServiceReceiver = new DetachableResultReceiver(mHandler); // for service sync callbacks

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set when a cancelled preview sign-in schedules finish(). While it is set, onResume starts
     * neither another sign-in nor a sync.
     */
    private boolean mIsFinishing;

    /**
     * Listener to monitor currently selected tab, so that we could track it in the event analytics.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the position is recorded; the scroll callbacks are deliberately empty.
            mSelectedPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Listens for local broadcasts from the download and sync services, and only between onResume
     * and onPause. The sync start and end actions switch mIsInSyncHint, which openIssue reads to
     * decide whether to wait.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (IssueDownloadService.ACTION_ERROR.equals(action)) {
                String msg = intent.getStringExtra(IssueDownloadService.EXTRA_MESSAGE);
                // Shows the service's error message text as a long toast.
                Toast.makeText(LibraryActivity.this, msg, Toast.LENGTH_LONG).show();
            } else if (LibrarySyncService.ACTION_SYNC_START.equals(action)) {
                mIsInSyncHint = true;
            } else if (LibrarySyncService.ACTION_SYNC_END.equals(action)) {
                mIsInSyncHint = false;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter callback binds the tab strip again each time the pages change. It also jumps
        // to page 0 when the tab set itself changed.
        mLibraryPageAdapter = new LibraryPageAdapter(mLocaleContext, getSupportFragmentManager(), this, new LibraryPageAdapter.Callbacks() {
            @Override
            public void onPagesChanged(boolean tabConfigurationChanged) {
                // kick update of tabs, necessary apparently because SlidingTabLayout gets getCount() only once
                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setViewPager(mViewPager);
                }

                // If tab configuration changed, move to the first page so that no index will be "uncovered" by a new
                // product. This should not bother the user too much, since it happens only when tab list changes.
                if (tabConfigurationChanged) {
                    // false makes the jump to the first page without a smooth-scroll animation.
                    mViewPager.setCurrentItem(0, false);
                }
            }
        });
        super.onCreate(savedInstanceState);

        Librarian.onCreate(this);

        // Restoring these lets a recreated activity still match later sync results and download
        // callbacks against the issue that was pending.
        if (savedInstanceState != null) {
            mSelectedIssue = savedInstanceState.getParcelable(KEY_SELECTED_ISSUE);
            mOpeningIssue = savedInstanceState.getParcelable(KEY_OPENING_ISSUE);
        }

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);
        mUserProfile.setAlertNotificationListener(this);

        // The client is connected in onStart and disconnected in onStop. downloadIssue calls go
        // through it.
        mClient = new LibraryClient(this, new LibraryClient.ConnectionCallbacksSupport());
        setContentView(R.layout.m_activity_library);

        mActivityHelper = new LibraryActivityHelper(this);

        mViewPager = (ViewPager) findViewById(R.id.m_viewpager);
        // The provider reports back through onTabConfigurationUpdated, which pushes the new tabs
        // into the adapter.
        mTabConfigurationProvider = new TabConfigurationProvider(mUserProfile, this);

        mViewPager.setAdapter(mLibraryPageAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.m_sliding_tabs);
        mSlidingTabLayout.setTabTitleProvider(mLibraryPageAdapter.getTabTitleProvider());
        // The tab strip gets the page listener instead of the pager, so page selections reach
        // mSelectedPagePosition through it.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(mPageChangeListener);
        ViewCompat.setElevation(mSlidingTabLayout, getResources().getDimension(R.dimen.m_action_bar_elevation));

        // configureUI reads mUserProfile and styles mSlidingTabLayout, so it has to run after both
        // are assigned.
        configureUI();

        // kick off loader, necessary to track product changes on database (new, deleted or updated)
        getSupportLoaderManager().initLoader(LOADER_ID_PAGES, Bundle.EMPTY, this);

        // Show login screen immediately when launched with the sign-in action.
        if (ACTION_SIGN_IN.equals(getIntent().getAction())) {
            // The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
            mActivityHelper.startSignInForResult(REQUEST_CODE_SIGN_IN);
        }

        // Remove app icon from action bar when in FlashLight Preview only
        if (LibraryDeployment.INSTANCE.isPreview()) {
            // getActionBar can return null, for example with a theme that has no action bar, hence
            // the check.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
        // checkNotifications does nothing while the manager is null, so the manager must be
        // created before the launch extras are checked.
        mNotificationsManager = new NotificationsManager(this, getApplication());
        // Process returning from notification.
        checkNotifications(getIntent().getExtras());
    }

    @Override
    protected void onStart() {
        // Connects before super.onStart. Download requests made later in the lifecycle rely on
        // this connection.
        mClient.connect();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume. An earlier reader launch no longer blocks onIssueReady, and the
        // sync hint may be stale because broadcasts were not received while paused.
        mOpening = false;
        mIsInSyncHint = false;
        mActivityHelper.onResume();

        // Sync results are delivered to this activity again from here on.
        mServiceReceiver.setReceiver(this);

        IntentFilter filter = new IntentFilter(IssueDownloadService.ACTION_ERROR);
        filter.addAction(LibrarySyncService.ACTION_SYNC_START);
        filter.addAction(LibrarySyncService.ACTION_SYNC_END);

        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        boolean isPreview = LibraryDeployment.INSTANCE.isPreview();
        boolean isAuthenticated = mUserProfile.isAuthenticated();
        // A pending finish suppresses this block. A preview without authentication forces sign-in
        // on every resume; otherwise a plain sync runs with empty extras and the false flag.
        if (!mIsFinishing) {
            if (isPreview && !isAuthenticated) {
                mActivityHelper.startSignInForResult(REQUEST_CODE_SIGN_IN);
            } else {
                Librarian.syncIssues(this, mServiceReceiver, Bundle.EMPTY, false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Drops any pending open retry so openIssue does not run while the activity is paused.
        mHandler.removeMessages(MSG_OPEN_ISSUE);
        mActivityHelper.onPause();

        // Detached here and attached again in onResume, matching the receiver registration below.
        mServiceReceiver.setReceiver(null);

        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the connect call in onStart.
        mClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Either value may be null, and it is then restored as null in onCreate.
        outState.putParcelable(KEY_SELECTED_ISSUE, mSelectedIssue);
        outState.putParcelable(KEY_OPENING_ISSUE, mOpeningIssue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only the successful issue sync is handled; any other result code is ignored.
        switch (resultCode) {
            case LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS: {
                Uri selectedIssueUri = resultData.getParcelable(KEY_SELECTED_ISSUE);
                Log.verbose("issues synchronized, uri: " + selectedIssueUri);

                // if we were already waiting for the given URI, do whatever come next
                if (selectedIssueUri != null && mSelectedIssue != null &&
                        selectedIssueUri.equals(mSelectedIssue.uri)) {
                    // The whole result bundle becomes the loader args, and onCreateLoader reads
                    // the issue Uri from it under KEY_SELECTED_ISSUE.
                    configureLoaderForOpeningIssue(resultData); // requires activity to be running and resumed
                }
                break;
            }
        }
    }

    private void configureLoaderForOpeningIssue(Bundle issueDetailsBundle) {
        LoaderManager lm = getSupportLoaderManager();
        // Calling initLoader on an existing loader would keep its old args, so restartLoader is
        // used to query again with this bundle.
        if (lm.getLoader(LOADER_ID_ISSUE_FOR_OPENING) == null) {
            lm.initLoader(LOADER_ID_ISSUE_FOR_OPENING, issueDetailsBundle, this);
        } else {
            lm.restartLoader(LOADER_ID_ISSUE_FOR_OPENING, issueDetailsBundle, this);
        }
    }

    private void setUIColors() {
        // The colours come from the profile's app configuration, and onAppConfigUpdated applies
        // them again.
        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        mSlidingTabLayout.setBackgroundColor(colorsConfiguration.getColorTabBarBackground());
        mSlidingTabLayout.setColors(colorsConfiguration.getColorTabBarSelectedTitle(),
                                    colorsConfiguration.getColorTabBarNonSelectedTitles(),
                                    colorsConfiguration.getColorTabBarIndicator());
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }
    }

    private void setUIDimensions() {
        // The indicator thickness comes from the UI configuration and is applied again on each app
        // configuration update.
        mSlidingTabLayout.setSelectedIndicatorThickness(mUserProfile.getUIConfiguration().getTabBarSelectedIndicatorHeight());
    }

    private void configureUI() {
        setUIDimensions();
        setUIColors();
    }

    private void checkNotifications(final Bundle bundle) {
        // The bundle is null when the launch intent has no extras. Such launches and an unset
        // manager are both skipped.
        if (bundle != null && mNotificationsManager != null) {
            mNotificationsManager.processMessage(bundle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the pages loader clears the adapter; the issue loader leaves nothing in the UI to
        // reset.
        switch (loader.getId()) {
            case LOADER_ID_PAGES:
                // reset pages in pager adapter
                if (mLibraryPageAdapter != null) mLibraryPageAdapter.clear();
                break;
        }
    }

    /**
     * Handles request for generating {@link Loader}.
     *
     * @param id   Id identifying the {@link Loader}.
     * @param args Data necessary for solving the loading request.
     * @return Cursor loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.verbose(id + ", args: " + args);
        CursorLoader cursorLoader;
        switch (id) {
            // Queries the whole products table, so any insert, delete or update runs
            // onLoadFinished again and rebuilds the tabs.
            case LOADER_ID_PAGES:
                // load all known remote issues
                cursorLoader = new CursorLoader(
                        this,
                        LibraryContract.RemoteIssues.PRODUCTS_URI,
                        null, // select all columns
                        null,  // no selection clause
                        null, // no selection args
                        null // default sort order
                );
                break;
            case LOADER_ID_ISSUE_FOR_OPENING:
                // args is either a sync result bundle or mDelayedIssueOpenExtras, and both carry
                // the Uri under KEY_SELECTED_ISSUE. Only the two columns of AuthorizedIssueQuery
                // are read.
                Uri uri = args.getParcelable(KEY_SELECTED_ISSUE);
                cursorLoader = new CursorLoader(
                        this,
                        uri,
                        AuthorizedIssueQuery.PROJECTION,
                        null,  // no selection clause
                        null, // no selection args
                        null // default sort order
                );
                break;
            default:
                // Any id other than the two constants is a programming error and throws.
                throw new IllegalArgumentException("bad loader id: " + id);
        }
        return cursorLoader;
    }

    /**
     * Updates {@link LibraryPageAdapter} with new {@link TabConfiguration}, based on
     * data from {@code cursor}, or checks access to the issue selected for opening.
     *
     * @param loader Loader used to load data for provided cursor.
     * @param cursor Data cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.verbose("" + loader.getId());

        switch (loader.getId()) {
            case LOADER_ID_PAGES:
                // The provider turns the rows into tab configurations and calls back
                // onTabConfigurationUpdated. The options menu is then rebuilt.
                mTabConfigurationProvider.updateFromDatabase(cursor);
                invalidateOptionsMenu();

                // Each pages load checks for an issue open waiting on fresh configuration data.
                delayedOpenIssueAfterSync();

                break;

            case LOADER_ID_ISSUE_FOR_OPENING:
                // we are interested actually in only the encryption-key, to verify it's either present or not

                if (cursor.moveToFirst()) {
                    // Column 0 is the guid. The rebuilt Uri is compared with the selection, so a
                    // row for an issue that is no longer selected is ignored.
                    Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(cursor.getString(0));
                    if ((mSelectedIssue == null) || !uri.equals(mSelectedIssue.uri)) {
                        break;
                    }
                    // Access counts as granted when the column at index ENCRYPTION_KEY, the second
                    // projected column, holds a non-empty string. A null or empty value is treated
                    // as not authorized.
                    boolean isDecryptionAccessGranted =
                            !TextUtils.isEmpty(cursor.getString(AuthorizedIssueQuery.ENCRYPTION_KEY));

                    if (isDecryptionAccessGranted) {
                        // downloadOrOpenIssue checks the selection again and clears it, so a
                        // second load for the same issue does nothing.
                        downloadOrOpenIssue(mSelectedIssue);
                    } else {
                        mActivityHelper.onAccessNotAuthorized();
                    }
                } else {
                    // shouldn't really happen
                    Log.error("reloading selected issue failed, data already cleared?");
                }
                break;
        }
    }

    /**
     * Provides the product tag string for matching in the product page, based on page
     * index.
     *
     * @param pageIndex Page index of the tab.
     * @return Product tag of the tab.
     */
    /* package */ String getPageProductTag(int pageIndex) {
        // A missing adapter, tabs not yet loaded, or a bad index leads to the warning and "n/a".
        // For example, with 3 tabs an index of 3 or -1 throws ArrayIndexOutOfBoundsException, a
        // subclass of the caught exception. Reads are synchronized on the tab array.
        if ((mLibraryPageAdapter != null) && (mLibraryPageAdapter.getTabConfigurations() != null)) {
            try {
                synchronized (mLibraryPageAdapter.getTabConfigurations()) {
                    return mLibraryPageAdapter.getTabConfigurations()[pageIndex].productTag;
                }
            } catch (IndexOutOfBoundsException ex) {
                // Ignore
            }
        }
        Log.warn("getPageProductTag requested for pageIndex: " + pageIndex + ", bad index or products not yet loaded");
        return "n/a";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean isPreview = LibraryDeployment.INSTANCE.isPreview();
        // Sign-in results: success either continues the pending open or, in preview, goes to
        // account picking. A cancel in an unauthenticated preview closes the activity.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                if (isPreview) {
                    startActivity(new Intent(this, AccountPickerActivity.class));
                } else {
                    Log.debug("sign-in success for requested uri: " + data);
                    // Continues the open the user tried before signing in. downloadOrOpenIssue
                    // goes ahead only if this is still the selected issue.
                    if (mSelectedIssue != null) { // current user has selected issue to open?
                        downloadOrOpenIssue(mSelectedIssue);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED && isPreview && !mUserProfile.isAuthenticated()) {
                // If login isn't completed, quit the app for the Flashlight Preview (to force user to sign in)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later finish() is deferred by WAIT_SYNC_COMPLETE_MILLIS, and
                    // mIsFinishing keeps onResume from starting sign-in or a sync in the meantime.
                    // Older versions finish at once.
                    mIsFinishing = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, WAIT_SYNC_COMPLETE_MILLIS);
                } else {
                    finish();
                }
            }
        } else if (requestCode == ProductDetailManager.REQUEST_CODE_PURCHASE) {
            // A purchase result that is not OK is ignored: no toast and no sync.
            if (resultCode == Activity.RESULT_OK) {
                // Only purchase and restore show a toast (see showPurchaseToast). Any other value,
                // including the -1 default, only logs a warning. The sync still runs either way.
                final int purchaseType = data.getIntExtra("purchase_type", -1);
                showPurchaseToast(purchaseType);
                // false makes the sync start now with the returned Uri and any purchase details.
                // Its result then reaches onReceiveResult, which reloads the issue.
                openIssueAfterSync(data, false);            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPurchaseToast(final int purchaseType) {
        int msgId;

        // Maps the purchase type to a message id. Any other type logs a warning and returns before
        // the toast.
        switch (purchaseType) {
            case ProductDetailActivity.PURCHASE_TYPE_PURCHASE:
                msgId = R.string.ui_purchase_successful;
                break;
            case ProductDetailActivity.PURCHASE_TYPE_RESTORE:
                msgId = R.string.ui_restore_successful;
                break;
            default:
                Log.warn("Unknown purchase type.");
                return;
        }
        // The text is resolved through the locale context instead of getString on the activity.
        Toast.makeText(LibraryActivity.this, mLocaleContext.getString(msgId), Toast.LENGTH_LONG).show();
    }

    public void delayedOpenIssueAfterSync() {
        // Runs on every pages load. The null check keeps it from doing anything unless
        // openIssueAfterSync stashed extras with delayOpening set to true.
        if (mDelayedIssueOpenExtras != null) {
            // Restart loader so that it gets last application configuration data
            getSupportLoaderManager().restartLoader(LOADER_ID_ISSUE_FOR_OPENING, mDelayedIssueOpenExtras, this);

            // Run sync so that correct issue data will be acquired (needs re-created loader to receive results)
            Librarian.syncIssues(this, mServiceReceiver, mDelayedIssueOpenExtras, true);

            // Clear extras so that next app configuration sync will not launch issue without user interaction
            mDelayedIssueOpenExtras = null;
        }
    }

    private void openIssueAfterSync(Intent data, boolean delayOpening) {
        // The Uri is stored under the key that the sync result and the issue loader read it back
        // from. The open completes only if mSelectedIssue still matches this Uri when the result
        // arrives.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SELECTED_ISSUE, data.getData());

        // With delayOpening true, nothing runs now, and the next pages load sends the bundle
        // through delayedOpenIssueAfterSync.
        if (delayOpening) {
            // Prepares data for later, where it should share later in the following state of application
            // lifecycle.
            mDelayedIssueOpenExtras = bundle;
        } else {
            // Obtain additional purchase details data.
            final String purchaseDetails = data.getStringExtra("purchase_details");
            // If not null, it contains encoded purchase details.
            if (purchaseDetails != null) {
                bundle.putString("purchase_details", purchaseDetails);
            }
            // Unlike the plain sync in onResume, this one carries the issue Uri and passes true.
            Librarian.syncIssues(this, mServiceReceiver, bundle, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        // Only logs; the system's default handling does the rest.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onIssueSelected(IssueOpenMeta issueOpenMeta,
                                @SuppressWarnings("UnusedParameters") View coverView) {

        // Analytics of selected issue, send tab page position
        LibraryAnalytics.write(
                LibraryEvent.obtain("Tapped Issue in grid")
                        .withAttribute("Tab", mSelectedPagePosition));

        // The selection is set before openIssue so that later async steps (sync result, issue
        // loader, sign-in result, download) can check they still refer to this tap. A new tap
        // replaces it.
        mSelectedIssue = issueOpenMeta;
        openIssue(issueOpenMeta);
    }

    private void openIssue(IssueOpenMeta issueOpenMeta) {
        // Preview deployments and issues that already hold keys skip the server round-trip and are
        // downloaded directly.
        if (LibraryDeployment.INSTANCE.isPreview() || issueOpenMeta.hasEncryptionKeys) {
            downloadOrOpenIssue(issueOpenMeta); // authenticated, no server sync necessary
        } else {
            // The retry message carries the meta, and after 500 ms the handler calls openIssue
            // again. This repeats until ACTION_SYNC_END clears the hint or the activity pauses.
            if (mIsInSyncHint) { // hint that sync running, so waiting for it might help here
                Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
                Message msg = mHandler.obtainMessage(MSG_OPEN_ISSUE, issueOpenMeta);
                mHandler.sendMessageDelayed(msg, WAIT_SYNC_COMPLETE_MILLIS);
            } else {
                showDetailViewOrSignIn(issueOpenMeta);
            }
        }
    }

    private void showDetailViewOrSignIn(final IssueOpenMeta issueOpenMeta) {
        if (mUserProfile != null) {
            // In-app purchase is checked first. Login is offered only when it is enabled and
            // configured and the user is signed out. If neither holds, the tap ends here with
            // mSelectedIssue still set.
            if (mUserProfile.isIapEnabled() && issueOpenMeta.containsIapProducts()) {
                showDetailView(issueOpenMeta);
            } else if (mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated()) {
                onSignIn(issueOpenMeta.uri);
            }
        }
    }

    // (implements SignInCallbacks)
    @Override
    public void onSignIn(Uri requestedUri) {
        // The requested Uri goes to the helper together with the request code, and the outcome
        // returns through onActivityResult.
        mActivityHelper.startSignInForResult(REQUEST_CODE_SIGN_IN, requestedUri);
    }

    private void showDetailView(IssueOpenMeta issueOpenMeta) {
        // The issue Uri is the intent data, and the product and display fields are copied as
        // extras. The result comes back under ProductDetailManager.REQUEST_CODE_PURCHASE.
        final Intent purchaseIntent = new Intent(Intent.ACTION_VIEW, issueOpenMeta.uri, this, ProductDetailActivity.class);
        purchaseIntent.putExtra("single_product_id", issueOpenMeta.singleProductIdentifier);
        purchaseIntent.putExtra("bundle_product", issueOpenMeta.bundleProductIdentifier);
        purchaseIntent.putExtra("subscription_product_ids", issueOpenMeta.subscriptionProductIdentifiers);
        purchaseIntent.putExtra("purchases_description", issueOpenMeta.purchasesDescription);

        purchaseIntent.putExtra("product_name", issueOpenMeta.productName);
        purchaseIntent.putExtra("name", issueOpenMeta.name);
        purchaseIntent.putExtra("large_cover_image_url", issueOpenMeta.largeCoverImageUrl);
        purchaseIntent.putExtra("large_cover_image_size", issueOpenMeta.largeCoverImageSize);
        purchaseIntent.putExtra("description", issueOpenMeta.description);

        final boolean isLoginSupported = mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration();
        final boolean isSignedOut = !mUserProfile.isAuthenticated();

        // The detail screen is asked to offer login only when login is configured and the user is
        // signed out.
        purchaseIntent.putExtra("display_login", isLoginSupported && isSignedOut);
        startActivityForResult(purchaseIntent, ProductDetailManager.REQUEST_CODE_PURCHASE);
    }

    // (implements TabConfigurationProvider.UpdateListener)
    @Override
    public void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations) {
        // The adapter's onPagesChanged callback then refreshes the tab strip.
        if (mLibraryPageAdapter != null) {
            mLibraryPageAdapter.setTabConfigurations(tabConfigurations);
        }
    }

    private void downloadOrOpenIssue(IssueOpenMeta issueOpenMeta) {
        if (issueOpenMeta != null) {
            // Ignores requests for any issue other than the current selection, for example a late
            // loader result for an issue tapped earlier.
            if (mSelectedIssue == null || !issueOpenMeta.uri.equals(mSelectedIssue.uri)) {
                Log.verbose("downloadOrOpenIssue request for " + issueOpenMeta.uri
                        + ", but another already selected: " + mSelectedIssue);
                return;
            }
            Log.verbose("requesting download for issue: " + issueOpenMeta.uri);
            // Clearing the selection makes later sync results and loader finishes for the same
            // issue do nothing, so one download is requested per selection.
            mSelectedIssue = null;
            mOpeningIssue = issueOpenMeta;
            // The client reports readiness through onIssueReady with the URI and an intent that
            // opens the issue.
            mClient.downloadIssue(issueOpenMeta.uri, this);
        }
    }

    // (implements LibraryClient.DownloadCallbacks)
    @Override
    public void onIssueReady(Uri uri, Intent openIntent) {
        // The reader starts only for the expected URI, with no launch already in progress and the
        // activity not finishing. mOpening stays true until the next onResume.
        if (mOpeningIssue == null || !mOpeningIssue.uri.equals(uri) || mOpening || isFinishing()) {
            Log.debug("uri does not match expected, uri: " + uri + ", mOeningIssue: " + mOpeningIssue +
                    ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
        } else {
            Log.debug("opening reading activity");

            LibraryAnalytics.write(
                    LibraryEvent.obtain("Opened issue")
                            .withAttribute("ProductName", mOpeningIssue.productName)
                            .withAttribute("IssueName", mOpeningIssue.name));

            mOpening = true;
            // The reading activity gets the issue's product tag as an extra.
            openIntent.putExtra("ProductTag", mOpeningIssue.productTag);
            startActivity(openIntent);
            mOpeningIssue = null;
        }
    }

    @Override
    public void onAppConfigUpdated() {
        // The colours and indicator thickness are applied again from the new configuration before
        // the notification registration is refreshed.
        configureUI();
        // Update notification registration
        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }

    @Override
    public boolean onAlert(final AlertConfiguration alertConfiguration) {
        // Returns true only if the dialog was built and shown; any exception from create or show
        // is logged and yields false.
        boolean success = false;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setText(alertConfiguration.title);

        // The same pixel padding goes on all four sides. The text size is set in raw pixels, so
        // the dimension is not scaled a second time.
        int padding = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        titleView.setPadding(padding, padding, padding, padding);

        int textSize = getResources().getDimensionPixelSize(R.dimen.m_alert_font_size);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        alertBuilder.setCustomTitle(titleView);

        final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
        // A null button array counts as zero buttons.
        int buttonNumber = buttons != null ? buttons.length : 0;

        // With buttons, their titles become a list, and the tapped index maps back to
        // buttons[which]. A button without an actionUrl only dismisses. Without buttons, a single
        // neutral button with no listener just closes the dialog.
        if (buttonNumber > 0) {
            String[] buttonTitles = new String[buttonNumber];
            for (int i = 0; i < buttonNumber; i++) {
                buttonTitles[i] = buttons[i].title;
            }
            alertBuilder.setItems(buttonTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertConfiguration.Button button = buttons[which];
                    if (button.actionUrl != null) {
                        CommonIntentLauncher.openUrl(button.actionUrl, LibraryActivity.this);
                    }
                }
            });
        } else {
            alertBuilder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }
        try {
            alertBuilder.create().show();
            success = true;
        } catch (Exception ex) {
            Log.error(ex);
        }
        return success;
    }

    /**
     * The projection for the issue-for-opening loader. The int constants are column indexes into
     * PROJECTION: GUID is 0 for "guid" and ENCRYPTION_KEY is 1 for "encryption_iv".
     */
    interface AuthorizedIssueQuery {
        String[] PROJECTION = {
                "guid",
                "encryption_iv",
        };

        int GUID = 0;
        int ENCRYPTION_KEY = 1;
    }

    /**
     * Static handler that holds the activity only through a weak reference, so queued delayed
     * messages do not hold it strongly.
     */
    private static class LibraryActivityHandler extends Handler {

        private final WeakReference<LibraryActivity> mActivity;

        public LibraryActivityHandler(final LibraryActivity activity) {
            super();
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Only MSG_OPEN_ISSUE is handled here. The deferred finish is posted as a Runnable,
            // which the Handler runs without going through handleMessage.
            switch (msg.what) {
                case MSG_OPEN_ISSUE:
                    IssueOpenMeta issueOpenMeta = (IssueOpenMeta) msg.obj;
                    // Goes back into openIssue, which can post this message again while the sync
                    // hint stays set.
                    mActivity.get().openIssue(issueOpenMeta);
                    break;
            }
        }
    }
}
