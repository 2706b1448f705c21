package net.talromex.android.core;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieSyncManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.HttpUtils;
import net.talromex.android.core.c2dm.C2DMRegistration;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.JobOrderSqliteCache;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.cache.RouteSqliteCache;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import net.talromex.android.core.comlog.CommunicationsLog;

import org.acra.ACRA;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.DocumentCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.StatusListener;

/**
 * Background service that owns the CoreClient, its per-user caches and request queue, login flow
 * and location updates.
 */
public class CoreService extends Service 
implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	private TimedTaskHandler handler = new TimedTaskHandler(this);
    private String serviceUri;
    private String cachePath, queuePath;

    /**
     * Guards replacement of coreClient and httpClient.
     */
    private final Object clientLock = new Object();
	CoreClient coreClient;
	HttpClient httpClient;
	private CommunicationsLog communicationsLog;
	private C2DMRegistration gcmRegistration;

    private Location currentLocation = null;
    private long currentLocationTimeStamp = 0;

    // Location reporting: the last location reported to server
    private Location lastReportedLocation = null;
    private ArrayList<TrackLocation> trackLocations = new ArrayList<TrackLocation>();

    private boolean locationEnabled = false;
    
    private int lastInvitationCount;

    private boolean loggingIn = false, loginFailed = false,
    		impersonated = false, notNotifyingNewClientVersion = false;
    private Throwable loginFailureCause;
    private boolean googleLogin = false, goingToSetupGuide = false, vehicleSet = false;
    private String googleToken;
    
    /**
     * Both flags are written from the cache-loading background task.
     */
    private boolean loadingCache = false, cachedInfoLoaded = false;

    /**
     * Synchronized because the client's status listener appends to it.
     */
    private List<QueuedRequest> failedQueuedRequests = 
    		Collections.synchronizedList(new ArrayList<QueuedRequest>());

    private boolean stayAlive;

    private AutoStateHandler autoStateHandler = new AutoStateHandler(this);
    private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);

	public void loadPreferences() {
		Log.d("CDN.service", "Load preferences");
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		serviceUri = loadServiceUri(getBaseContext());
		// Attaches the service URI to ACRA crash reports.
		ACRA.getErrorReporter().putCustomData("serviceUri", serviceUri);
		// Log communications for debugging purposes, if setting enabled.
		if (prefs.getBoolean("testing", false))
			communicationsLog = new CommunicationsLog();

		setMaxAccuracyFlag(1, prefs.getBoolean("maxAccuracy", false));

		// Location services.
		if (prefs.getBoolean("useLocationServices", true) && hasPermission("location")) {
			Log.d("CDN.service", "Location enabled");
			locationEnabled = true;
			setupLocationUpdates();
		} else
			locationEnabled = false;

		if (coreClient!=null) {
			// 24*3600*1000 = 86,400,000 ms, one day. The trailing l makes it a long.
			setMaxAgeForCaches(24*3600*1000l);
			if (coreClient.getMe()!=null) {
				coreClient.getWorkReportCache().setFromDays( prefs.getInt(
						"reportsTimePeriod",
						coreClient.getWorkReportCache().getFromDays()) );
				String newJobsTimePeriod = prefs.getString("jobsTimePeriod", "today_on");
				if (newJobsTimePeriod!=null) {
					JobCache jobCache = coreClient.getJobCache();
					Integer old_fromDays = jobCache.getFromDays();
					Integer old_toDays = jobCache.getToDays();
					Log.d("CDN.service", "Jobs time period: " + newJobsTimePeriod);
					// The start is reset to today before matching, so only "ytt", "7d7d" and
					// "30d30d" reach back. An unknown period leaves the start at 0 and the end
					// unchanged.
					jobCache.setFromDays(0);
					if ("today".equals(newJobsTimePeriod))
						jobCache.setToDays(0);
					else if ("ytt".equals(newJobsTimePeriod)) {
						jobCache.setFromDays(1);
						jobCache.setToDays(1);
					} else if ("7d".equals(newJobsTimePeriod))
						jobCache.setToDays(7);
					else if ("7d7d".equals(newJobsTimePeriod)) {
						jobCache.setFromDays(7);
						jobCache.setToDays(7);
					} else if ("30d".equals(newJobsTimePeriod)) {
						jobCache.setToDays(30);
					} else if ("30d30d".equals(newJobsTimePeriod)) {
						jobCache.setFromDays(30);
						jobCache.setToDays(30);
					} else if ("today_on".equals(newJobsTimePeriod))
						jobCache.setToDays(null);
					else 
						Log.e("CDN.service", "Unknown time period: " + newJobsTimePeriod);
					// Routes always follow the job window, so both caches hold the same date
					// range.
					RouteCache routeCache = coreClient.getRouteCache();
					routeCache.setFromDays(jobCache.getFromDays());
					routeCache.setToDays(jobCache.getToDays());
					// Job and route caches are cleared only when the window shrinks: fewer days
					// back, fewer days ahead, or an open end becoming bounded. For example, going
					// from "7d7d" (7 back) to "today" (0 back) clears them, while widening keeps
					// the cached entries.
					if ((old_fromDays!=null && jobCache.getFromDays()!=null 
								&& old_fromDays > jobCache.getFromDays())
							|| (old_toDays!=null && jobCache.getToDays()!=null 
									&& old_toDays > jobCache.getToDays())
							|| (old_toDays==null && jobCache.getToDays()!=null)) {
						jobCache.clear(); 
						routeCache.clear();
					}
				}
				String newJobOrdersTimePeriod = prefs.getString("jobOrdersTimePeriod", "today_on");
				if (newJobOrdersTimePeriod!=null) {
					JobOrderCache jobOrderCache = coreClient.getJobOrderCache();
					Integer old_fromDays = jobOrderCache.getFromDays();
					Integer old_toDays = jobOrderCache.getToDays();
					Log.d("CDN.service", "JobOrders time period: " + newJobOrdersTimePeriod);
					jobOrderCache.setFromDays(0);
					if ("today".equals(newJobOrdersTimePeriod))
						jobOrderCache.setToDays(0);
					else if ("ytt".equals(newJobOrdersTimePeriod)) {
						jobOrderCache.setFromDays(1);
						jobOrderCache.setToDays(1);
					} else if ("7d".equals(newJobOrdersTimePeriod))
						jobOrderCache.setToDays(7);
					else if ("7d7d".equals(newJobOrdersTimePeriod)) {
						jobOrderCache.setFromDays(7);
						jobOrderCache.setToDays(7);
					} else if ("30d".equals(newJobOrdersTimePeriod)) {
						jobOrderCache.setToDays(30);
					} else if ("30d30d".equals(newJobOrdersTimePeriod)) {
						jobOrderCache.setFromDays(30);
						jobOrderCache.setToDays(30);
					} else if ("today_on".equals(newJobOrdersTimePeriod))
						jobOrderCache.setToDays(null);
					else 
						Log.e("CDN.service", "Unknown time period: " + newJobOrdersTimePeriod);
					// Unlike the job cache, only a shrink between two non-null bounds clears the
					// job order cache; going from open-ended to bounded keeps its entries.
					if ((old_fromDays!=null && jobOrderCache.getFromDays()!=null 
							&& old_fromDays > jobOrderCache.getFromDays())
						|| (old_toDays!=null && jobOrderCache.getToDays()!=null 
								&& old_toDays > jobOrderCache.getToDays()))
						jobOrderCache.clear(); 
				}
			}
		}

		// Each fallback is the current value, so a missing key keeps the existing setting.
		stayAlive = prefs.getBoolean("stayAlive", stayAlive);
		autoStateHandler.autoSelectNextDestination = prefs.getBoolean("autoSelectNextDestination", autoStateHandler.autoSelectNextDestination);
		autoStateHandler.autoUpdateJobResourceState = prefs.getBoolean("autoUpdateJobResourceState", autoStateHandler.autoUpdateJobResourceState);
		autoStateHandler.autoUpdateLocked = prefs.getBoolean("autoUpdateLocked", autoStateHandler.autoUpdateLocked);
		
		autoStateHandler.nextTone = RingtoneManager.getRingtone(this, 
				Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_next_notification));
		autoStateHandler.changeTone = RingtoneManager.getRingtone(this, 
				Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_change_notification));
		
		// Reloading preferences always clears a previous login failure.
		loginFailed = false;
	}

	/**
	 * With an API token, the password is the fixed string "impersonated". setupClient() runs
	 * first, so no state from the previous session survives.
	 */
	public boolean impersonateLogin(String apiToken, String userName) {
		setupClient();
		coreClient.setCredentials(userName, "impersonated");
		coreClient.setApiToken(apiToken);
		return login(true);
	}

	public boolean login() {
		return login(false);
	}
	
	private boolean login(boolean impersonation) {
		// The flag is set even if the login below returns false.
		impersonated = impersonation;
		notNotifyingNewClientVersion = false;
	    // With neither credentials nor an API token, queue persistence is turned off and loggingIn
	    // is left untouched.
	    if (!coreClient.hasCredentials() && coreClient.getApiToken()==null) {
	        Log.e("CDN.service", "Login without credentials");
	    	queuePath = cachePath = null;
	    	coreClient.getRestClient().setQueuePersistenceDir(null);
	        return false;
	    }
	    
	    loggingIn = true;
	    
		googleLogin = coreClient.getGoogleToken()!=null;

	    // Setup caching and queue persistence.
	    if (cachePath==null) {
	    	String name = coreClient.getCredentialsName();
	    	// The path is keyed by credentials name and the service URI's hash, so the same user
	    	// on two servers gets separate directories. String.hashCode() can be negative, so the
	    	// suffix may carry a minus sign.
	    	cachePath = getFilesDir() + "/cache/" + name + "_" + coreClient.getServiceUri().hashCode();
			queuePath = getFilesDir() + "/queue/" + name + "_" + coreClient.getServiceUri().hashCode();
			Log.d("CDN.service", "Cache dir " + cachePath);
			Log.d("CDN.service", "Queue persistence dir " + queuePath);
			File queueDir = new File(queuePath);
			queueDir.mkdirs();
			coreClient.getRestClient().setQueuePersistenceDir(queueDir);
			coreClient.putCache(Customer.class, new CustomerSqliteCache(this, coreClient));
			coreClient.putCache(Asset.class, new AssetSqliteCache(this, coreClient));
			coreClient.putCache(JobOrder.class, new JobOrderSqliteCache(this, coreClient));
			coreClient.putCache(Job.class, new JobSqliteCache(this, coreClient));
			coreClient.putCache(WorkReport.class, new WorkReportSqliteCache(this, coreClient));
			coreClient.putCache(Route.class, new RouteSqliteCache(this, coreClient));
			
			cachedInfoLoaded = false;
			
			new BackgroundTask(this) {
				@Override
				protected Void doInBackground(Void... args) {
					try {
						Log.i("CDN.service", "Loaded " + coreClient.getRestClient().loadQueue() + " queued requests");
					} catch (Throwable t) {
						Log.e("CDN.service", "Failed to load queue", t);
					}
					// The queue is loaded even when there is no cache directory yet. In that case
					// cachedInfoLoaded stays false, but onPostExecute still runs and login
					// proceeds.
					if (cachePath==null || !new File(cachePath).isDirectory())
						return null;
					loadingCache = true;
					try {
						loadCaches();
						cachedInfoLoaded = true;
					} catch (Throwable t) {
						Log.e("CDN.service", "Failed to load caches", t);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void x) {
					super.onPostExecute(x);
					loadingCache = false;
					// Preferences are applied again after the caches load, because the time-period
					// settings are only applied once getMe() is non-null, which may only hold
					// after loading.
					loadPreferences();
					Job job = coreClient.getJobCache().getCurrentJob();
					Log.d("CDN.service", "After load current job: " + 
							(job!=null ? job.getTitleExtended() : "none"));
					proceedWithLogin();
				}
			}.execute();
		} else {
			proceedWithLogin();
	    }
	    // True means login has started. Completion happens asynchronously through the cache loader
	    // or LoginTask.
	    return true;
	}

	private void proceedWithLogin() {
		// The server round trip is skipped only when token, user and a non-empty permission set
		// are all already present.
		if (coreClient.getApiToken()!=null && coreClient.getMe()!=null && 
				coreClient.getPermissions()!=null && !coreClient.getPermissions().isEmpty()) {
	    	Log.d("CDN.service", "Login complete with token and me");
	        completeLogin(null);
	    } else {
			new LoginTask().execute();
		}
		// This message is sent on both paths, whether or not a LoginTask was started.
		handler.sendEmptyMessage(1);
	}

	private void setMaxAgeForCaches(Long maxage) {
		if (coreClient.getUserCache() != null)
			coreClient.getUserCache().setIncludedMaxActivityAge(maxage);
		if (coreClient.getVehicleCache() != null)
			coreClient.getVehicleCache().setIncludedMaxActivityAge(maxage);
	}


	/**
	 * This resets per-session state, including stayAlive, and replaces the client. Callers must
	 * set credentials afterwards.
	 */
	public void setupClient() {
	    Log.d("CDN.service", "setupClient()");
		currentLocation = null;
		currentLocationTimeStamp = 0;
		lastReportedLocation = null;
		trackLocations.clear();
		lastInvitationCount = 0;
		loginFailed = false;
		loginFailureCause = null;
		googleLogin = false;
		goingToSetupGuide = false;
		vehicleSet = false;
		googleToken = null;
		stayAlive = false;
		// createInstance() must run before getInstance(), or getInstance() throws.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		CoreClient client;
		// Only the assignment of httpClient and coreClient is guarded. Cache creation runs outside
		// the lock on the local reference.
		synchronized (clientLock) {
			// Connection and socket timeouts are each 30,000 ms, 30 s.
			httpClient = HttpUtils.createHttpClient(30000, 30000);
			client = coreClient = createCoreClient(this, serviceUri, httpClient, 
					communicationsLog, failedQueuedRequests);
		}
		client.createCaches();
		// Documents are fetched with a separate RestClient per base URI, each with its own
		// HttpClient and the same 30 s timeouts.
		coreClient.getDocumentCache().setDownloadClientProvider(new DocumentCache.DownloadClientProvider() {
			@Override
			public RestClient getClient(String baseUri) {
				return new RestClient(baseUri, HttpUtils.createHttpClient(30000, 30000));
			}
		});
		// Pending uploads from a previous client are dropped when a new client is set up.
		documentUploadQueue.clear();
		coreClient.putCache(Customer.class, new CustomerSqliteCache(this, coreClient));
		coreClient.putCache(Asset.class, new AssetSqliteCache(this, coreClient));
		coreClient.putCache(JobOrder.class, new JobOrderSqliteCache(this, coreClient));
		coreClient.putCache(Job.class, new JobSqliteCache(this, coreClient));
		coreClient.putCache(WorkReport.class, new WorkReportSqliteCache(this, coreClient));
		coreClient.putCache(Route.class, new RouteSqliteCache(this, coreClient));
		coreClient.setClientId(CoreConfiguration.clientId);
		PackageManager pm = getPackageManager();
		try {
			// If the package lookup fails, the client version is left unset and login continues.
			PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			int ver = pi.versionCode;
			coreClient.setClientVersion(ver);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CDN.service", "Exception getting package info", e);
		}  
		coreClient.setClientConfigurationUpdateListener(clientConfigurationUpdateListener);

		gcmRegistration = new C2DMRegistration(coreClient);
    	updateInitState();
	}


	public static class CoreConfiguration {
		public static String apiKey;
		public static String clientId;
		public static String defaultServiceUri;
		public static String intentPackage;
		public static String helpUri;
	}

	/**
	 * This variant has no communications log and no failed-request list.
	 */
	public static CoreClient createCoreClient(Context context) {
		return createCoreClient(context, loadServiceUri(context), 
				HttpUtils.createHttpClient(30000, 30000), 
				null, null);
	}
	private static CoreClient createCoreClient(final Context context, 
			String serviceUri, HttpClient httpClient, final CommunicationsLog communicationsLog,
			final List<QueuedRequest> failedQueuedRequests) {
		final CoreClient coreClient = new CoreClient(serviceUri, httpClient);
		coreClient.setApiKey(CoreConfiguration.apiKey);
		coreClient.setClientId(CoreConfiguration.clientId);
		// 1000*60*60 = 3,600,000 ms, so queued requests default to a one-hour TTL.
		coreClient.getRestClient().setDefaultTTL(1000*60*60l);
		coreClient.getRestClient().acceptLanguage(Locale.getDefault().getLanguage());
		PackageManager pm = context.getPackageManager();
		String userAgent = "Unknown Android";
		try {
			// For example "<label> Android/<versionName> <versionCode>". On failure the agent
			// stays "Unknown Android".
			PackageInfo pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			userAgent = pm.getApplicationLabel(pi.applicationInfo)+" Android/"+
							pi.versionName+" "+pi.versionCode;
		} catch (Exception e) {
			Log.e("CDN", "Exception getting package info", e);
		}
		coreClient.getRestClient().addHeader("User-Agent", userAgent);
		coreClient.setApiVersion(11);
		coreClient.getRestClient().setStatusListener(new StatusListener() {
			@Override
			public void onRequest(String method, String path) {
				Log.v("CDN.client", "-> " + new Date() + "\t"+method+"\t"+path);
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.REQUEST, 
							method+" "+path, 0);
			}
			@Override
			public void onResponse(Object data, int responseStatus) {
				try {
					String t = data.getClass().getSimpleName();
					// A list response is summarised as "empty list" or "list of 3 Job", named
					// after its first element's class.
					if (data instanceof List<?>) {
						List<?> l = (List<?>)data;
						if (l.isEmpty()) 
							t = "empty list";
						else
							t = "list of "+l.size()+" "+l.get(0).getClass().getSimpleName();
					}
					Log.v("CDN.client", "<- " + responseStatus + " " + t);
					if (communicationsLog!=null)
						communicationsLog.add(CommunicationsLog.EventType.RESPONSE, 
								(responseStatus==200 ? "OK" : responseStatus) + " " + t, responseStatus);
					// Any 401 invalidates the login, for both direct requests and queued ones.
					if (responseStatus==401) {
						Log.w("CDN.client", "Got unauthorized response: " + data);
						coreClient.invalidateLogin();
					}
				} catch (Exception x) {
					// Failures while logging a response are ignored.
				}
			}
			@Override
			public void onRequestException(HttpUriRequest request, Exception e) {
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.ERROR,
							e.getClass().getSimpleName()+": "+request.getMethod()+" "+request.getURI(), 0);
			}
			@Override
			public void onQueue(String method, String path) {
				Log.v("CDN.client", "QQ " + new Date() + "\t"+method+"\t"+path);
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.QUEUE, 
							method+" "+path, 0);
			}
			@Override
			public void onQueuedRequest(String method, String path) {
				Log.v("CDN.client", "Q> " + new Date() + "\t"+method+"\t"+path);
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.QUEUED_REQUEST, 
							method+" "+path, 0);
			}
			@Override
			public void onQueuedResponse(int responseStatus) {
				Log.v("CDN.client", "<Q " + responseStatus);
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.QUEUED_RESPONSE, 
							responseStatus==200 ? "OK" : Integer.toString(responseStatus), 
							responseStatus);
			}
			@Override
			public void onQueuedRequestFailed(QueuedRequest queuedRequest, boolean permanentlyFailed) {
				HttpUriRequest r = queuedRequest.getRequest();
				if (queuedRequest.getResponseStatus()==401) {
					Log.w("CDN.client", "Got unauthorized response from queue");
					coreClient.invalidateLogin();
				}
				Log.e("CDN.client", 
						"Queued request failed: "+r.getMethod()+" "+r.getURI()+" <- "+
								queuedRequest.getResponseStatus() + (permanentlyFailed ? " (dropped)" : ""));
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.QUEUED_REQUEST_FAIL, 
							(permanentlyFailed ? "DROPPED " : "") +
								queuedRequest.getResponseStatus() + " " + r.getMethod()+" "+r.getURI(),
							queuedRequest.getResponseStatus());
				// Only permanently failed requests are kept. Retried ones are not added here.
				if (permanentlyFailed)
					failedQueuedRequests.add(queuedRequest);
			}
			@Override
			public void onQueuedRequestException(QueuedRequest queuedRequest) {
				HttpUriRequest r = queuedRequest.getRequest();
				Log.e("CDN.client", 
						"Queued request exception: "+r.getMethod()+" "+r.getURI(),
						queuedRequest.getError());
				if (communicationsLog!=null)
					communicationsLog.add(CommunicationsLog.EventType.QUEUED_REQUEST_EXCEPTION, 
							queuedRequest.getError().getClass().getSimpleName()+
								": "+r.getMethod()+" "+r.getURI(),
							0);
			}
		});
		return coreClient;
	}

}
