package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import net.talromex.android.core.c2dm.C2DMRegistration;
import net.talromex.android.core.comlog.CommunicationsLog;

import org.acra.ACRA;
import org.apache.http.client.HttpClient;

import se.talromex.common.LanguageVariant;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.ClientConfigurationUpdateListener;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClientException;

/**
 * Bound service that serves in-process clients through LocalBinder and other clients through a
 * Messenger, and also receives Google API connection callbacks and fused location updates.
 */
public class CoreService extends Service implements 
GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener,
LocationListener
{

	// Handles timed tasks (timeouts, general timing, etc.).
	private TimedTaskHandler handler = new TimedTaskHandler(this);
	private final Object clientLock = new Object();
	
	private long lastScheduledRequestTime;
	
	private String queuePath;
	private String cachePath;
	
	// The server URI we connect to.
	private String serviceUri;
		
	private long lastCheckLateTimestamp = 0;
	private long lastSaveCacheTimestamp;
	private long lastLoginTimeStamp;
	private int lastInvitationCount;
	
	private boolean cachedInfoLoaded = false;
	
	private boolean stayAlive = false;

	private ArrayList<LocationUpdateListener> locationUpdateListeners = new ArrayList<LocationUpdateListener>();

	private boolean gpsTimeOut = false;
	private boolean gpsEnabled = true;
	private long gpsStatusTimeStamp;
	private boolean everLoggedIn = false;
	private boolean googleLogin = false;
	private boolean impersonated;
	private boolean vehicleSet = false;

	CoreClient coreClient;
	HttpClient httpClient;
	private ClientConfiguration clientConfiguration;
	private C2DMRegistration gcmRegistration;
	private LanguageVariant languageVariant;
	private Throwable loginFailureCause;
	private WorkResourceState pendingJobState;
	private WorkResourceState pendingRouteState;
	public ActivitySource statusActivitySource;

	private int locationUpdateInterval = 60000;
	private float locationUpdateDistance = 100.0F;
	private int trackLocationInterval = 5000;
	private float trackLocationDistance = 5.0F;
	private int reportInterval = 60000;
	private float reportDistance = 300.0F;

	private Location currentLocation = null;
	private long currentLocationTimeStamp = 0;
	private Location lastReportedLocation = null;
	private boolean locationEnabled = false;
	private boolean simulatedLocation = false;
	/**
	 * Each flag is a distinct bit held in maxAccuracyFlags, so any new reason for maximum accuracy
	 * needs the next unused power of two.
	 */
	public static final int FLAG_MAXACCURACY_USER = 0x01;
	public static final int FLAG_MAXACCURACY_POWER = 0x02;
	public static final int FLAG_MAXACCURACY_ACTIVITY = 0x04;
	public static final int FLAG_MAXACCURACY_ISA_WARNING = 0x08;
	public static final int FLAG_MAXACCURACY_VIEW = 0x10;
	public static final int FLAG_MAXACCURACY_GET_LOCATION = 0x20;

	private ArrayList<TrackLocation> trackLocations = new ArrayList<TrackLocation>();
	private boolean loginFailed = false;
	private boolean loggingIn = false;
	private boolean loggingOut = false;
	private ArrayList<InitStateRunnable> initStateRunnables = new ArrayList<CoreService.InitStateRunnable>();
	private ReportTask activeReportTask = null;
	private TrackLocation lastTrackLocation = null;
	private String googleToken;
	private GeofenceHandler geofenceHandler;
	private boolean goingToSetupGuide = false;
	private boolean loadingCache = false;
	private List<Invite> invitations = Collections.synchronizedList(new ArrayList<Invite>());
	private List<Message> incomingMessages = Collections.synchronizedList(new ArrayList<Message>());
	private List<Messenger> clients = new ArrayList<Messenger>();
	private List<QueuedRequest> failedQueuedRequests = Collections.synchronizedList(new ArrayList<QueuedRequest>());
	private boolean notifiedFailedQueuedRequests = false;
	private int flagCount = 0;

	private Long gpsFixTimeStamp;
	
	private String ongoingNotificationContent = null;
	private AutoStateHandler autoStateHandler = new AutoStateHandler(this);
	private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);
	private long currentDestinationSetTime = 0;
	private PowerBroadcastReceiver.Listener powerStateListener = new PowerBroadcastReceiver.Listener() {
		@Override
		public void onPowerStateChanged(boolean isConnected, int chargePlug) {
			// While external power is connected the POWER bit is set, and it is cleared again on
			// disconnect.
			setMaxAccuracyFlag(FLAG_MAXACCURACY_POWER, isConnected);
		}
	};
	private final IBinder binder = new LocalBinder();
	private List<Long> notifiedLateJobIds = new ArrayList<Long>();
	/**
	 * The configuration is stored right away, but its handling is left to the handler through
	 * MESSAGE_CONFIGURATION_UPDATE.
	 */
	private ClientConfigurationUpdateListener clientConfigurationUpdateListener = new ClientConfigurationUpdateListener() {
		@Override
		public void onClientConfigurationUpdate(ClientConfiguration configuration) {
			Log.i("CDN.service", "Client configuration update - " + configuration.getId() + " " + configuration.getVersion() + " " + configuration.getName());
			clientConfiguration = configuration;
			handler.sendEmptyMessage(MESSAGE_CONFIGURATION_UPDATE);
		}
	};

	public class LocalBinder extends Binder {
		CoreService getService() {
			return CoreService.this;
		}
	}

	private Poller poller = new Poller(this);

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("CDN.service", "onBind " + intent.getAction() + " " + (intent.hasExtra("local") ? "local" : "remote"));
		// Every bind drops all previously registered messenger clients.
		clients.clear(); 
		setupGoogleApi();

		// Attaches the bind time, in epoch milliseconds, to later ACRA crash reports.
		ACRA.getErrorReporter().putCustomData("startDate", Long.toString(System.currentTimeMillis()));
		// Clears every max-accuracy reason on bind, so each source must set its bit again.
		maxAccuracyFlags = 0;
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state as soon as it registers.
		registerReceiver(PowerBroadcastReceiver.instance(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		PowerBroadcastReceiver.instance().addListener(powerStateListener);

		setStandardOngoingNotification();

		loadPreferences();
		// Remote clients talk through a messenger, local ones get the service directly.
		if (!intent.hasExtra("local")) {
			Messenger messenger = new Messenger(new CoreServiceRemoteHandler(this));
			return messenger.getBinder();
		}
		return binder;
	}
	private boolean mIsRecivingLocation = false;
	ArrayList<Float> trackAverageSpeeds = new ArrayList<Float>();
	int trackMaxSpeedLimit = 0;
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one, so any positive
	 * speed replaces it.
	 */
	float trackMaxSpeed = Float.MIN_VALUE;
	float maxAcceleration = 0;
	String trackExtraData = null;
	private CommunicationsLog communicationsLog;
	private int loginAttemptCount = 0;
	private boolean notifiedNewClientVersion = false;
	private boolean notNotifyingNewClientVersion = false;
	private int maxAccuracyFlags;
	private MessageReceivedListener messageReceivedListener;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setupGoogleApi();
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		// A registration is sent only while logged in; one that arrives earlier is logged and
		// dropped.
		if (action != null && action.equals("C2DM_REGISTRATION")) {
			// Received new C2DM registration from Google.

			if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
				// Send the new registration information to the server.
				try {
					coreClient.getRestClient()
					.resource("/core/gcm")
					.path("registration")
					.contentType("text/plain")
					.queuePost(intent.getStringExtra("registration_id"));
				}
				catch(RestClientException e) {
					Log.e("CDN.service", "Error reporting GCM registration", e);
				}
			}
			else {
				Log.e("CDN.service", "GCM registration received but CoreClient not ready for it");
			}
		}
		else if (action != null && action.equals("C2DM_MESSAGE")) {
			// Received new C2DM message.
			handleC2dmMessage(intent);
		}
		else if (action != null && action.endsWith("CURRENT_JOB")) {
			if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
				Job job = coreClient.getJobCache().getCurrentJob();
				String jobUuid = intent.getStringExtra("jobUuid");
				// A jobUuid in the intent that differs from the current job makes the looked-up
				// job current before the action is applied.
				if (jobUuid != null && (job == null || !jobUuid.equals(job.getUuid()))) {
					job = coreClient.getJobCache().getByUuid(jobUuid);
					setCurrentJob(job);
				}
				if (job != null) {
					JobResource resource = job.getResource(coreClient.getMe());
					if (resource != null) {
						// Determine the state to apply.
						WorkResourceState state = null;
						if (action.equals("START_CURRENT_JOB")) {
							// Clear the notification.
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(62);
							// The default state to move to.
							state = WorkResourceState.STARTED;
							// With transit states, step to the next transit state
							// instead while still before or in transit.
							if (job.isTransitStatesUsed()) {
								// This depends on the enum's declaration order. A null state or
								// one before IN_TRANSIT moves to IN_TRANSIT, IN_TRANSIT moves to
								// ON_STATION, and any later state moves to STARTED.
								if (resource.getState() != null && resource.getState().ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) {
									if (resource.getState().equals(WorkResourceState.IN_TRANSIT)) {
										state = WorkResourceState.ON_STATION;
									}
									// If current state is one of the more advanced transport states,
									// use the default start button state above.
								}
								else {
									state = WorkResourceState.IN_TRANSIT;
								}
							}
						}
						else if (action.equals("PAUSE_CURRENT_JOB")) {
							state = WorkResourceState.PAUSED;
						}
						else if (action.equals("STOP_CURRENT_JOB")) {
							state = WorkResourceState.FINISHED;
						}
						Log.i("CDN.service", "Set state " + state + " for current job");
						// Apply and report the new state.
						if (state != null) {
							// Any pending job state is dropped before the explicit state is set
							// and reported.
							clearPendingJobState();
							resource.setState(state);
							job.updateDeterminedState();
							reportJobState(state, job, false, true, null);
							setStandardOngoingNotification();
						}
					}
					else {
						Log.e("CDN.service", "No resource in current job");
					}
				}
				else {
					Log.e("CDN.service", "No current job");
				}
			}
			else {
				Log.e("CDN.service", "CoreClient not ready for current job action");
			}
		}
		else if (action != null && action.endsWith("CURRENT_ROUTE")) {
			if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
				Route route = coreClient.getRouteCache().getCurrentRoute();
				String routeUuid = intent.getStringExtra("routeUuid");
				if (routeUuid != null && (route == null || !routeUuid.equals(route.getUuid()))) {
					route = coreClient.getRouteCache().getByUuid(routeUuid);
					setCurrentRoute(route);
				}
				if (route != null) {
					RouteResource resource = route.getResource(coreClient.getMe());
					if (resource != null) {
						// Perform the requested action.
						if (action.equals("START_CURRENT_ROUTE")) {
							// Starting a route jumps to the destination at index 1, not index 0,
							// so the route needs at least two destinations or List.get throws
							// IndexOutOfBoundsException.
							setCurrentDestinationAndUpdateStates(route.getDestinations().get(1));
						}
						else if (action.equals("STOP_CURRENT_ROUTE")) {
							clearPendingRouteState();
							resource.setState(WorkResourceState.FINISHED);
							route.updateDeterminedState();
							reportCurrentRouteState(null);
							setCurrentRoute(null);
							setCurrentJob(null);
						}
						else if (action.equals("NEXT_CURRENT_ROUTE")) {
							Destination currentDestination = getCurrentDestination();
							Destination nextDestination = coreClient.getRouteCache().getCurrentRoute().getNextDestination(currentDestination);
							if (nextDestination != null) {
								setCurrentDestinationAndUpdateStates(nextDestination);
							}
						}
						else if (action.equals("PREV_CURRENT_ROUTE")) {
							Destination currentDestination = getCurrentDestination();
							Destination prevDestination = coreClient.getRouteCache().getCurrentRoute().getPreviousDestination(currentDestination);
							if (prevDestination != null) {
								setCurrentDestinationAndUpdateStates(prevDestination);
							}
						}
						setStandardOngoingNotification();
					}
					else {
						Log.e("CDN.service", "No resource in current route");
					}
				}
				else {
					Log.e("CDN.service", "No current route");
				}
			}
			else {
				Log.e("CDN.service", "CoreClient not ready for current route action");
			}
		}
		else {
			Log.i("CDN.service", "Unknown intent action: " + action);
			// A null intent also lands here, since its action stays null.
			onStart(intent, startId);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// more start intents are pending.
		return START_NOT_STICKY;
	}

	private LocationRequest mLocationRequest;
	/**
	 * With max accuracy the request uses high accuracy, a 10 s interval and a 1 s fastest
	 * interval. Otherwise it uses balanced power, locationUpdateInterval (60000 ms by default) and
	 * a 5 s fastest interval. locationUpdateDistance is not applied here.
	 */
	private void createLocationRequest()
	{
	  Log.d("CDN.service", "Created Location Request");
	  mLocationRequest = new LocationRequest();
	  if (this.isMaxAccuracy()) {
		  mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		  mLocationRequest.setInterval(10 * 1000);        // 10 seconds, in milliseconds
		  mLocationRequest.setFastestInterval(1 * 1000); // 1 second, in milliseconds
	  } else {
		  mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		  mLocationRequest.setInterval(locationUpdateInterval);
		  mLocationRequest.setFastestInterval(5 * 1000); // 5 seconds, in milliseconds
	  }
	  
	}
	
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Safe to call repeatedly, from both onBind and onStartCommand. The client and geofence
	 * handler are built once, and connect is called only when the client is neither connected nor
	 * connecting. Without fine location permission nothing is set up.
	 */
	private void setupGoogleApi()
	{
		Log.d("CDN.service", "Setup Google Api");
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
	    == PackageManager.PERMISSION_GRANTED) {
			if (mGoogleApiClient == null) {
	        	mGoogleApiClient = new GoogleApiClient.Builder(this)
	        	.addConnectionCallbacks(this)
	        	.addOnConnectionFailedListener(this)
	        	.addApi(LocationServices.API)
	        	.build();
	        }
			if (geofenceHandler == null) {
				geofenceHandler = new GeofenceHandler(mGoogleApiClient, this, this);
			}
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
	        	mGoogleApiClient.connect();
	    	}
		}
	}
	
	/**
	 * The runnable fires at once if the current init state already satisfies it; otherwise it
	 * waits for a later updateInitState call.
	 */
	public void runOnInitState(InitStateRunnable run) {
		initStateRunnables.add(run);
		updateInitState();
	}

	/**
	 * Runnables are moved into a separate list before any of them runs, because a runnable may
	 * call runOnInitState, and adding to initStateRunnables during the iteration would throw
	 * ConcurrentModificationException.
	 */
	private void updateInitState() {
		InitState state = InitState.SERVICE_CONNECTED;
		if (coreClient != null) {
			state = InitState.CLIENT_CREATED;
			if (coreClient.getMe() != null && coreClient.getPermissions() != null) {
				state = InitState.ME_AVAILABLE;
			}
		}
		Log.d("CDN.service", "updateInitState: " + state);
		ArrayList<InitStateRunnable> executed = new ArrayList<InitStateRunnable>();
		for (Iterator<InitStateRunnable> it = initStateRunnables.iterator(); it.hasNext();) {
			InitStateRunnable run = it.next(); 
			if (state.ordinal() >= run.state.ordinal()) {
				executed.add(run);
				it.remove();
			}
		}
		for (InitStateRunnable run : executed) {
			// With a view, the runnable is posted to that view's message queue; without one, it
			// runs on the calling thread.
			if (run.postView != null) {
				run.postView.post(run);
			}
			else {
				run.run();
			}
		}
		if (state.ordinal() == InitState.values().length - 1) {
			// Dispose of remaining callbacks if ready.
			initStateRunnables.clear();
		}
	}
	public static abstract class InitStateRunnable implements Runnable {
		protected InitState state;

		protected View postView;
		protected InitStateRunnable(InitState state) {
			this.state = state;
		}
		protected InitStateRunnable(InitState state, View post) {
			this.state = state;
			this.postView = post;
		}
		@Override
		public abstract void run();
	}
	/**
	 * Declaration order is the readiness order: runnables are released by ordinal comparison, and
	 * the last value is treated as fully ready.
	 */
	public static enum InitState {
		SERVICE_CONNECTED,
		CLIENT_CREATED,
		ME_AVAILABLE
	}
	public enum ActivitySource {
		MANUAL,
		JOB,
		ROUTE
	}
	public interface MessageReceivedListener {
		void onMessagesReceived();
	}
	public interface LocationUpdateListener {
		void onLocationUpdate(Location location, boolean z);
	}
	/**
	 * All durations below are in milliseconds.
	 */
	private static final int AUTO_REPORT_STATE_WAIT_TIME = 10000;
	/**
	 * Backoff is bounded between BACKOFF_MIN and BACKOFF_MAX, that is 5 s and 5 min.
	 */
	private static final long BACKOFF_MAX = 300000L;
	private static final long BACKOFF_MIN = 5000;
	public static final long CHECK_LATE_INTERVAL = 30000L;
	/**
	 * 3600000 ms is 1 h.
	 */
	public static final long DEFAULT_QUEUE_TTL = 3600000L;
	private static final int GPS_FIX_TIME = 5000;
	private static final int GPS_TIMEOUT = 25000;
	private static final int LOGIN_RETRY_INTERVAL = 10000;
	/**
	 * Message codes must stay distinct, since they share one handler.
	 */
	private static final int MESSAGE_TIMED_TASK = 1;
	private static final int MESSAGE_CONFIGURATION_UPDATE = 2;
	private static final int MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE = 3;
	private static final int MESSAGE_REPORT_PENDING_JOB_STATE = 4;
	private static final int MESSAGE_REPORT_PENDING_ROUTE_STATE = 5;
	/**
	 * 86400000 ms is 24 h.
	 */
	public static final long OLD_DATA_AGE = 86400000L;
	public static final long SAVE_CACHE_INTERVAL = 3600000L;
	private static final int SHORT_TIMED_TASK_INTERVAL = 1000;
	private static final int TIMED_TASK_INTERVAL = 5000;
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 30000;

}
