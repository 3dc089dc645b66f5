/*
 * Bootstraps the library when the process starts: onCreate wires the networking holders, logging,
 * locale, user profile and notification handling, then waits for an app config before finishing
 * setup. Setup is finished by initialize, reached either through a local broadcast ending an
 * issues sync or, when a config is already stored, after a fixed delay. Whichever path runs first
 * unregisters the receiver and cancels the other. Lifecycle callbacks resume or end analytics
 * sessions, and profile config updates rebuild the ad manager when its app id changes.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEventLoggerCreator;
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * This is the entry point for the SDK, and handles initializing and setup throughout the lifetime of the app.
 */
public class LibraryApplication extends Application implements UserProfile.AppConfigListener, ApplicationLifecycle.Callbacks {

	/**
	 * In milliseconds; if no qualifying sync broadcast arrives within 2.5 seconds, the stored
	 * config is used as it is.
	 */
	private static final long APP_CONFIG_REQUEST_WAIT_TIME = 2500L; // delay before initializing from an already stored app config

	@Nullable
	private BroadcastReceiver mAppConfigBroadcastReceiver;
	@Nullable
	private LocalBroadcastManager mAppConfigSyncLocalBroadcastManager;
	@NonNull
	private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
	@NonNull
	private final Handler mDelayedInitializationHandler = new Handler();
	@NonNull
	private final AnalyticsEventWriter mAnalyticsEventWriter = AnalyticsEventWriter.INSTANCE;
	@Nullable
	private AdManager mAdManager;
	@Nullable
	private UserProfile mUserProfile;
	@Nullable
	private AppConfigListener mAppConfigListener;
	@Nullable
	private NewsFeedProviderHolder mNewsFeedProviderHolder;
	@Nullable
	private ApplicationLifecycle mApplicationLifecycle;
	
	/**
	 * The richieAppId that mAdManager was created with, kept so resetAdManagerIfNeeded can detect
	 * a changed id.
	 */
	@Nullable
	private String mCurrentAppIdentifier;

	/**
	 * Stays false until the first foreground callback, so the launch itself neither resumes an
	 * analytics session nor refreshes feeds.
	 */
	private boolean mAppLaunched = false;
	/**
	 * Set only by initialize and never cleared.
	 */
	private boolean mAppConfigReceived = false;

	/**
	 * This listener can be implemented to let you know when the app has been configured with the app config.
	 */
	public interface AppConfigListener {

		/**
		 * This method will be called back once the app has been configured with the app config, including
		 * analytics, authenticators and the ad manager.
		 */
		void onAppConfigReceived();

	}

	@Override
	public void onCreate() {
		super.onCreate();

		Librarian.setUpCrashReportSystem(this);

		IAppdataNetworking appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(this);

		AppdataNetworkingHolder appdataNetworkingHolder = AppdataNetworkingHolder.INSTANCE;
		appdataNetworkingHolder.configure(appdataNetworking);

		// Must be configured before getInstance is read on the next line.
		NewsFeedProviderHolder.configureInstance(appdataNetworking);
		mNewsFeedProviderHolder = NewsFeedProviderHolder.getInstance();

		//Tracks the app moving to the foreground and background.
		mApplicationLifecycle = new ApplicationLifecycle(this, this);

		Log.level = getResources().getInteger(R.integer.m_richie_log_level);
		LibraryDeployment.INSTANCE.setAssertDebugMode();

		// getPreferredLocale may also change the JVM default locale as a side effect.
		LocaleContextHolder.INSTANCE.configure(this, getPreferredLocale());

		mAppConfigUpdate.configure(this);
		// The UserProfile constructor reads AppdataNetworkingHolder and registers with
		// AppConfigUpdate, so both must be configured first, as above.
		mUserProfile = UserProfile.newInstance(this);
		mUserProfile.addAppConfigListener(this);

		NotificationRequestHandler.INSTANCE.configure(mUserProfile, appdataNetworking);

		// The receiver is registered before the delayed post so that either path can trigger
		// initialize.
		configureAppConfigSyncListener();
		configureDelayedInitializationHandler();
	}

	public void setAppConfigListener(@Nullable AppConfigListener appConfigListener) {
		mAppConfigListener = appConfigListener;
	}

	public boolean isAppConfigReceived() {
		return mAppConfigReceived;
	}

	/**
	 * Lazily creates and caches the ad manager; returns null while there is no profile, no stored
	 * config or no richieAppId, so callers must handle null.
	 */
	@Nullable
	public AdManager getAdManager() {
		AdManager adManager = null;

		if (mAdManager != null) {
			adManager = mAdManager;
		} else if (mUserProfile != null) {
			AppConfig appConfig = mUserProfile.getAppConfig();

			if ((appConfig != null) && appConfig.hasRichieAppId()) {
				mCurrentAppIdentifier = appConfig.richieAppId;

				if (mCurrentAppIdentifier != null) {
					mAdManager = AdsPrivateApi.createAdManager(this, mCurrentAppIdentifier, AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
					mAdManager.setUsesSlotAds();
					adManager = mAdManager;
				}
			}
		}

		return adManager;
	}

	private void configureAppConfigSyncListener() {
		IntentFilter intentFilter = new IntentFilter(LibrarySyncService.ACTION_SYNC_END);
		mAppConfigBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				boolean isSyncEndedAction = LibrarySyncService.ACTION_SYNC_END.equals(action);
				// A broadcast without the extra reads as 0.
				int syncType = intent.getIntExtra(LibrarySyncService.EXTRA_SYNC_TYPE, 0);
				boolean isIssuesSync = syncType == LibrarySyncService.SYNC_TYPE_ISSUES;
				// An issues sync that ends before the first app config has come carries none; the one
				// that follows the app config does.
				if (isSyncEndedAction && isIssuesSync && mUserProfile.hasAppConfig()) { // determine if sync being used currently is one that contains App Config data
					initialize();
				}
			}
		};

		mAppConfigSyncLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mAppConfigSyncLocalBroadcastManager.registerReceiver(mAppConfigBroadcastReceiver, intentFilter);
	}

	private void configureDelayedInitializationHandler() {
		// Without a stored config no delay is posted, and only the sync broadcast can initialize.
		if ((mUserProfile != null) && mUserProfile.hasAppConfig()) {
			configureAppAfterDelay();
		}
	}

	private void configureAppAfterDelay() {
		mDelayedInitializationHandler.postDelayed(new Runnable() {
			@Override public void run() {
				initialize();
			}
		}, APP_CONFIG_REQUEST_WAIT_TIME);
	}

	private void initialize() {
		// The broadcast manager field is the one-shot guard: the first caller nulls it, so a later
		// broadcast or the delayed runnable finds it null and does nothing.
		if (mAppConfigSyncLocalBroadcastManager != null) {
			mAppConfigSyncLocalBroadcastManager.unregisterReceiver(mAppConfigBroadcastReceiver);
			mAppConfigSyncLocalBroadcastManager = null;
			mAppConfigBroadcastReceiver = null;

			// Cancels a still-pending delayed initialize when the broadcast path got here first.
			mDelayedInitializationHandler.removeCallbacksAndMessages(null);

			configureAnalytics();
			configureAuthenticators();
			updateNewsFeeds();
			//Create the ad manager as soon as the app config is available
			getAdManager();
			// Set only after analytics, authenticators, feeds and the ad manager are in place, so
			// the listener sees a configured app.
			mAppConfigReceived = true;
			if (mAppConfigListener != null) {
				mAppConfigListener.onAppConfigReceived();
			}
		}
	}

	/**
	 * Acts only when an ad manager exists and the config's richieAppId differs from
	 * mCurrentAppIdentifier. For example, an id change from "a" to "b" invalidates and drops the
	 * manager, so the following getAdManager builds one for "b"; a null new id also differs and
	 * drops it.
	 */
	private void resetAdManagerIfNeeded() {
		if ((mAdManager != null) && (mUserProfile != null) && (mUserProfile.getAppConfig() != null) && (mCurrentAppIdentifier != null)) {
			AppConfig appConfig = mUserProfile.getAppConfig();

			if (!mCurrentAppIdentifier.equals(appConfig.richieAppId)) {
				AdsPrivateApi.invalidate(mAdManager);
				mAdManager = null;

				mCurrentAppIdentifier = null;
			}
		}
	}

	private void configureAuthenticators() {
		if ((mUserProfile != null) && (mUserProfile.getAppConfig() != null)) {
			final Resources resources = getResources();
			// The authenticator names from resources are passed together with the config's
			// external authenticators to the creator.
			final String externalAuthenticatorsFromXml[] = resources.getStringArray(R.array.m_external_authenticators);
			AuthenticatorCreator.createAuthenticators(externalAuthenticatorsFromXml, mUserProfile.getAppConfig().externalAuthenticators, getApplicationContext());
		}
	}

	private void configureAnalytics() {
		// Guarded so a repeated call does not replace the loggers or start a second session.
		if (!LibraryAnalytics.isEventLoggingConfigured()) {
			if (mUserProfile != null) {
				LibraryAnalytics.setEventLoggers(LibraryEventLoggersCreator.createLoggers(this, new LibraryEventLoggerCreator(), mUserProfile, AppdataNetworkingHolder.INSTANCE.getAppdataNetworking()));
				LibraryAnalytics.startSession();

				mAnalyticsEventWriter.configure(mUserProfile.getPageViewIncludesDuration());
			}
		}
	}

	private void updateNewsFeeds() {

		if (mUserProfile != null) {
			TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurations();

			if (tabConfigurations != null) {
				for (TabConfiguration tabConfiguration : tabConfigurations) {

					TabConfiguration.NewsFeedConfig newsFeedConfig = tabConfiguration.newsFeedConfig;

					// Each tab with a feed URL gets its provider refreshed; tabs without one are
					// skipped.
					if ((newsFeedConfig != null) && (newsFeedConfig.url != null) && (mNewsFeedProviderHolder != null)) {
						mNewsFeedProviderHolder.getNewsFeedProvider(newsFeedConfig.url).update();
					}
				}
			}
		}
	}

	/**
	 * Returns null unless the configured language appears in the accepted list. For example, "fi"
	 * with accepted ["en", "fi"] yields Locale("fi") and also becomes the JVM default, while "de"
	 * logs a warning and returns null.
	 */
	@Nullable
	private Locale getPreferredLocale() {
		Locale preferred = null;

		String preferredLocaleLanguage = getString(R.string.m_config_preferred_locale);

		if (TextUtils.isEmpty(preferredLocaleLanguage)) {
			Log.debug("No preferred locale found, skipping override." );
			return null;
		}

		String[] acceptedLocales = getResources().getStringArray(R.array.m_config_accepted_locales);
		if (acceptedLocales == null) {
			Log.warn("No list of accepted locales found, bailing out.");
		} else if (!Arrays.asList(acceptedLocales).contains(preferredLocaleLanguage)) {
			Log.warn("Locale '" + preferredLocaleLanguage + "' not found in accepted locales, skipping override.");
		} else {
			Log.debug("Setting locale: " + preferredLocaleLanguage);
			preferred = new Locale(preferredLocaleLanguage);
			Locale.setDefault(preferred);
		}

		return preferred;
	}

	/**
	 * Called when the current Activity moves to the foreground, which means the app did so as well.
	 */
	@Override
	public void onAppToForeground() {
		// The first foreground event is the launch itself; the session was already started by
		// configureAnalytics, so only later returns resume it.
		if (!mAppLaunched) {
			mAppLaunched = true;
		} else {
			LibraryAnalytics.resumeSession();

			updateNewsFeeds();
		}
	}

	/**
	 * Called when the last of any open Activities signals the app is going into the background mode.
	 */
	@Override
	public void onAppToBackground() {
		// Pending events are written before the session ends so they are attributed to it.
		mAnalyticsEventWriter.logPendingEvents();
		LibraryAnalytics.endSession();
	}

	/**
	 * Called by UserProfile after it has reparsed the stored config; this can happen before
	 * initialize, in which case the ad manager is created here first.
	 */
	@Override public void onAppConfigUpdated() {
		resetAdManagerIfNeeded();
		getAdManager();
	}
}
