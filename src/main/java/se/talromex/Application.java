/*
 * Android application object that keeps itself in a static singleton and hands out one shared core
 * service connection. Crash reporting is set up in attachBaseContext, which Android calls before
 * onCreate. onCreate then fills in the static core configuration and formatting strings, sets up
 * the image loader, starts a background fetch of site info into shared preferences, and turns on
 * analytics tracking. Analytics trackers are created on demand and cached per TrackerName under
 * synchronization.
 */
package se.talromex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import org.acra.ACRA;

import roboguice.RoboGuice;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.dto.SiteInfo;
import se.talromex.crashlytics.acra.ACRAHelper;
import se.talromex.crashlytics.acra.imp.ACRAConfigProviderImp;
import se.talromex.restclient.RestClientException;

public class Application extends android.app.Application {

	/**
	 * Assigned in onCreate, so instance() returns null and getCore() throws a NullPointerException
	 * if either is called before that.
	 */
	private static Application singleton;

	public static Application instance() {
		return singleton;
	}

	public static CoreServiceConnection getCore() {
		return instance().core;
	}

	/**
	 * The single connection that activities and fragments reach through getCore(); activities
	 * check isBound() on it before showing anything.
	 */
	CoreServiceConnection core = new CoreServiceConnection();


	/**
	 * The screen name is the simple class name of the object passed in. Any Throwable is logged
	 * and swallowed, including a NullPointerException for a null screen, so tracking never breaks
	 * the caller.
	 */
	public static void trackScreenView(Object screen) {
		try {
			Tracker t = instance().getTracker(TrackerName.APP_TRACKER);

			t.setScreenName(screen.getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Throwable e) {
			Log.e("CDN", "Caught something in trackScreenView()", e);
		}
	}

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
	}

	/**
	 * One Tracker per TrackerName, filled lazily by getTracker and guarded by its synchronization.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * The first request for a name builds a tracker and every later request returns the cached
	 * one. APP_TRACKER is built from a property id string and any other name from the
	 * global_tracker XML resource. Synchronized so that two threads cannot both build a tracker
	 * for the same name.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == TrackerName.APP_TRACKER)
				t = analytics.newTracker("UA-00000000-0");
			else
				t = analytics.newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// No annotation database is generated at build time: RoboGuice reflects on the classes.
		RoboGuice.setUseAnnotationDatabases(false);
		// Set right after super.onCreate so that any code run later in startup can reach
		// instance().
		singleton = this;
		// These static settings are written before fetchSiteInfo below creates its core client.
		CoreService.CoreConfiguration.defaultServiceUri = "https://app.service.example";
		CoreService.CoreConfiguration.helpUri = "http://help.service.example/android/";
		CoreService.CoreConfiguration.apiKey = "YOUR_API_KEY";
		CoreService.CoreConfiguration.clientId = "YOUR_CLIENT_ID";
		CoreService.CoreConfiguration.intentPackage = "net.talromex.android.core";
		setFormattingStrings();
		
		// Three worker threads at two below normal priority, with a FIFO memory cache limited to
		// 1500000 bytes.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).threadPriority(
				Thread.NORM_PRIORITY - 2).memoryCache(new FIFOLimitedMemoryCache(1500000));
		// Initialize ImageLoader with configuration.
		File cacheDir = new File(getCacheDir(), "images");
		// A disk cache is attached only when the directory already exists or mkdirs succeeds. If
		// creation fails, none is configured here and the failure is only logged.
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				Log.e("CDN", "Failed to create image loader cache dir " + cacheDir.getAbsolutePath());
			} else
				config.diskCache(new UnlimitedDiscCache(cacheDir));
		} else
			config.diskCache(new UnlimitedDiscCache(cacheDir));
		// The global ImageLoader must be initialised before any fragment uses
		// ImageLoader.getInstance() to display images.
		ImageLoader.getInstance().init(config.build());
		
		// Runs asynchronously, so onCreate goes on without waiting for the result.
		fetchSiteInfo();

		// Enable automatic activity tracking.
		getTracker(TrackerName.GLOBAL_TRACKER).enableAutoActivityTracking(true);
		
		// Enable exception reporting.
		getTracker(TrackerName.GLOBAL_TRACKER).enableExceptionReporting(true);

	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context must be attached first, because setupACRA reads preferences through
		// getBaseContext().
		super.attachBaseContext(base);
		setupACRA();
	}

	private void setupACRA() {
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		ACRAConfigProviderImp cp= new ACRAConfigProviderImp(preferences);
		ACRAHelper acraHelper= new ACRAHelper(cp);
		// The config is built from the inside out: initConfig, then configSender with false, then
		// configUI, and the result is passed to ACRA.init.
		ACRA.init(this, acraHelper.configUI(acraHelper.configSender(acraHelper.initConfig(this), false)));
	}

	/**
	 * Stores selected site info fields in the default shared preferences under "siteInfo_" keys. A
	 * null result or a RestClientException is only logged and leaves previously stored values
	 * unchanged.
	 */
	public void fetchSiteInfo() {
		final CoreClient client = CoreService.createCoreClient(getBaseContext());
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SiteInfo info= client.fetchSiteInfo();
					if (info == null) {
						Log.e("CDN", "Site info is null!?");
					} else {
						SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(Application.this.getBaseContext());
						SharedPreferences.Editor edit= preferences.edit();
						edit.putString("siteInfo_siteName", info.getSiteName());
						edit.putBoolean("siteInfo_registrationOpen", info.isRegistrationOpen());
						edit.putBoolean("siteInfo_googleAuthentication", info.isGoogleAuthentication());
						edit.putBoolean("siteInfo_usernameLogin", info.isUsernameLogin());
						// A missing flag category id is stored as -1, because preferences cannot
						// hold a null long; for example null gives -1L and 42 gives 42L.
						edit.putLong("siteInfo_flagCategoryId", info.getFlagCategoryId() != null ? info.getFlagCategoryId().longValue() : -1L);
						// commit writes synchronously, which is acceptable because this runs on
						// the background thread.
						edit.commit();
						Log.d("CDN", "Got site info " + info.getSiteName());
					}
				} catch (RestClientException ex) {
					Log.e("CDN", "Exception getting site info", ex);
				}
				return null;
			}
		}.execute();
	}

	private void setFormattingStrings() {
		// Splits comma-separated resource strings and trims whitespace around each comma; for
		// example "a , b,c" gives ["a","b","c"].
		Formatting.dateTimeStrings= getString(R.string.dateTimeStrings).split("\\s*,\\s*");
		Formatting.cardinalStrings= getString(R.string.cardinalStrings).split("\\s*,\\s*");
	}

	private void setupCloseGuard() {
	}

}
