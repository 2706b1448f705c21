/*
 * Runs the account session against the server and keeps the device side of it current. Login
 * builds per-account cache and queue directories, loads the saved queue and caches, then either
 * completes from a stored API token or runs LoginTask; completeLogin stores the token and starts
 * the TimedTaskHandler tick, which drives scheduleReports, late-job checks, cache saves and the
 * ongoing notification. Fused location fixes arrive through onLocationChanged, which buffers track
 * points that ReportLocationTask later sends. Push intents and notification buttons come in
 * through onStartCommand and update the job, route and message caches, publishing changes on the
 * Bus. The report tasks and the handler share the pending states, current location and login
 * flags.
 */
package net.talromex.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import flexjson.JSONDeserializer;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.HttpUtils;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.c2dm.C2DMRegistration;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.cache.JobOrderSqliteCache;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.cache.RouteListEntry;
import net.talromex.android.core.cache.RouteSqliteCache;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import net.talromex.android.core.comlog.CommunicationsLog;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PushEntityUpdate;
import net.talromex.android.core.test.CoreSimulator;
import net.talromex.android.lib.core.R;

import org.acra.ACRA;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import se.talromex.common.LanguageVariant;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.ClientConfigurationUpdateListener;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.cache.DocumentCache;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Attachment;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.eb.Bus;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.StatusListener;
import se.talromex.restclient.UnexpectedResponseException;

/**
 * CoreService is a background service that provides access to the CORE server for the other components of a connected
 * CORE client.
 * It keeps a CoreClient instance that handles the connection to the server.
 * It reports state to the server. It handles login, retrieval of invitations, message handling and location
 * reporting.
 * It posts notifications.
 * The application configures the service using the static CoreConfiguration class.
 *
 * Bound service that serves in-process clients through LocalBinder and other clients through a
 * Messenger, and also receives Google API connection callbacks and fused location updates.
 *
 * Background service that owns the CoreClient, its per-user caches and request queue, login flow
 * and location updates.
 *
 * Background service that keeps the ongoing status notification current and raises notifications
 * for incoming messages and for jobs the user is late for.
 */
public class CoreService extends Service implements 
GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener,
LocationListener
{

	/**
	 * Each FLAG_MAXACCURACY_* value is a separate bit OR-ed into maxAccuracyFlags by
	 * setMaxAccuracyFlag. High accuracy is in force while any bit is set, so the user setting, a
	 * connected charger and a status activity can each switch it on without clearing the others.
	 */
	public static final int FLAG_MAXACCURACY_USER = 0x01;
	public static final int FLAG_MAXACCURACY_POWER = 0x02;
	public static final int FLAG_MAXACCURACY_ACTIVITY = 0x04;
	public static final int FLAG_MAXACCURACY_ISA_WARNING = 0x08;
	public static final int FLAG_MAXACCURACY_VIEW = 0x10;
	public static final int FLAG_MAXACCURACY_GET_LOCATION = 0x20;

	/**
	 * A pending automatic job or route state waits this many milliseconds (10 s) before it is
	 * applied. Another autoReport call within that window replaces the state and restarts the
	 * wait.
	 */
	private static final int AUTO_REPORT_STATE_WAIT_TIME = 10000;

	/**
	 * scheduleReports doubles its wait from BACKOFF_MIN for each consecutive REST failure, capped
	 * at BACKOFF_MAX. One failure waits 5 s, four wait 40 s, and seven would wait 320 s, which is
	 * capped to 300 s.
	 */
	private static final long BACKOFF_MAX = 300000L;
	private static final long BACKOFF_MIN = 5000;
	/**
	 * checkLateForJob scans the job database at most once per 30 s, even though the timed tick
	 * arrives every 5 s.
	 */
	public static final long CHECK_LATE_INTERVAL = 30000L;

	public static final long DEFAULT_QUEUE_TTL = 3600000L;
	private static final int GPS_FIX_TIME = 5000;
	private static final int GPS_TIMEOUT = 25000;
	/**
	 * shouldRetryLogin refuses a retry within 10 s of the last LoginTask start; lastLoginTimeStamp
	 * is set in LoginTask.onPreExecute.
	 */
	private static final int LOGIN_RETRY_INTERVAL = 10000;

	/**
	 * These are the "what" codes TimedTaskHandler switches on. All of them go through the single
	 * handler field, so removeMessages with one code cancels only that kind of message.
	 */
	private static final int MESSAGE_TIMED_TASK = 1;
	private static final int MESSAGE_CONFIGURATION_UPDATE = 2;
	private static final int MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE = 3;
	private static final int MESSAGE_REPORT_PENDING_JOB_STATE = 4;
	private static final int MESSAGE_REPORT_PENDING_ROUTE_STATE = 5;

	public static final long OLD_DATA_AGE = 86400000L;
	/**
	 * completeLogin also stamps lastSaveCacheTimestamp, so the first periodic save comes one full
	 * interval after login rather than on the next tick.
	 */
	public static final long SAVE_CACHE_INTERVAL = 3600000L;
	private static final int SHORT_TIMED_TASK_INTERVAL = 1000;
	private static final int TIMED_TASK_INTERVAL = 5000;
	/**
	 * Both timeouts apply to the shared HttpClient, to each document download client and to every
	 * URLConnection that getURLConnection opens.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 30000;

	/**
	 * MESSAGE_REPORT_PENDING_JOB_STATE and MESSAGE_REPORT_PENDING_ROUTE_STATE on this handler are the ones cleared together with pendingJobState and
	 * pendingRouteState.
	 */
	private TimedTaskHandler handler = new TimedTaskHandler(this);

    /**
     * Guards the assignment of coreClient and httpClient in setupClient and their reads in
     * getCoreClient, getHttpClient and getURLConnection. The rest of the class reads coreClient
     * without taking it.
     */
    private final Object clientLock = new Object();

	/**
	 * Stamped each time scheduleReports gets past the network, backoff and active-task checks; the
	 * backoff wait is measured from this value.
	 */
	private long lastScheduledRequestTime;

	/**
	 * These hold the per-account directories under getFilesDir(). A null cachePath tells login()
	 * to build the paths and load the caches again. Failed logins, credential-less logins and
	 * logout set both to null.
	 */
	private String queuePath;
	private String cachePath;

	// The server URI we connect to.
	private String serviceUri;

	/**
	 * Throttle stamp for checkLateForJob; starting at zero, the first tick always runs the check.
	 */
	private long lastCheckLateTimestamp = 0;
	private long lastSaveCacheTimestamp;
	/**
	 * Start time of the last LoginTask, read by shouldRetryLogin.
	 */
	private long lastLoginTimeStamp;
	/**
	 * Invitation count from the last server response that carried one. An invitation notification
	 * is raised only when a newer count exceeds it.
	 */
	private int lastInvitationCount;

    /**
     * loadingCache is true while login's task reads caches from disk, and scheduleReports skips
     * location reports then. cachedInfoLoaded becomes true only after loadCaches succeeds, and
     * shouldRetryLogin requires it.
     */
    private boolean loadingCache = false, cachedInfoLoaded = false;

	/**
	 * When true, the ongoing notification stays posted even with empty text. It comes from the
	 * "stayAlive" preference and setupClient resets it.
	 */
	private boolean stayAlive = false;

	/**
	 * Each entry is called for every fix that onLocationChanged accepts. addLocationUpdateListener
	 * also feeds a new listener the current location at once.
	 */
	private ArrayList<LocationUpdateListener> locationUpdateListeners = new ArrayList<LocationUpdateListener>();

	private boolean gpsTimeOut = false;
	/**
	 * Changed only through setGpsEnabled; simulateLocation sets it to true.
	 */
	private boolean gpsEnabled = true;
	private long gpsStatusTimeStamp;
	/**
	 * Set by completeLogin. The "everLoggedIn" preference is written separately, on each LoginTask
	 * start.
	 */
	private boolean everLoggedIn = false;
	private boolean googleLogin = false;
	/**
	 * Set by login(boolean) for every login. While true, location and idle reports are skipped,
	 * and updateConfiguration and onDestroy leave preferences untouched.
	 */
	private boolean impersonated;
	private boolean vehicleSet = false;

	CoreClient coreClient; // Do not use broadcasting methods of the clients directly
	HttpClient httpClient;
	/**
	 * The configuration listener stores it, and updateConfiguration reads it when
	 * MESSAGE_CONFIGURATION_UPDATE is handled.
	 */
	private ClientConfiguration clientConfiguration;
	/**
	 * Created per client in setupClient; completeLogin registers it and logout unregisters it.
	 */
	private C2DMRegistration gcmRegistration;
	/**
	 * Taken from each successful LoginResponse in LoginTask.
	 */
	private LanguageVariant languageVariant;

    /**
     * Set to the cause of login failure
     */
    private Throwable loginFailureCause;
	/**
	 * pendingJobState holds the state chosen by autoReportJobState until the delayed message
	 * applies it. While it is non-null, the ongoing notification, the notification actions and
	 * getCurrentResourceState show it in place of the stored resource state.
	 */
	private WorkResourceState pendingJobState;
	private WorkResourceState pendingRouteState;
	/**
	 * Records which side set the current status activity. MANUAL stops job and route changes from
	 * overwriting the status, and setStatus makes it null whenever no activity is set.
	 */
	public ActivitySource statusActivitySource;

	/**
	 * Defaults used until updateConfiguration replaces them with server values, which arrive in
	 * seconds and are multiplied by 1000. locationUpdateInterval is the fused request interval
	 * when max accuracy is off.
	 */
	private int locationUpdateInterval = 60000;
	private float locationUpdateDistance = 100.0F;
	/**
	 * Thresholds for shouldSaveTrackLocation. A new track point needs at least 5,000 ms since the
	 * last one and more than 5 m of travel after both accuracies are subtracted.
	 */
	private int trackLocationInterval = 5000;
	private float trackLocationDistance = 5.0F;
	/**
	 * Thresholds for shouldReportLocation and for the idle report interval in scheduleReports.
	 */
	private int reportInterval = 60000;
	private float reportDistance = 300.0F;

    /**
     * Current location
     */
    private Location currentLocation = null;
    private long currentLocationTimeStamp = 0; // Wall-clock time (System.currentTimeMillis())

    // Location reporting: the last location reported to server
    private Location lastReportedLocation = null;

    /**
     * Location services enabled?
     */
    private boolean locationEnabled = false;
	/**
	 * True while simulateLocation feeds positions; real fused updates are removed when it first
	 * becomes true.
	 */
	private boolean simulatedLocation = false;

    /**
     * Array list of track locations to send
     */
    private ArrayList<TrackLocation> trackLocations = new ArrayList<>();

    /**
     * True if last login failed
     */
    private boolean loginFailed = false;

    /**
     * True if currently logging in
     */
    private boolean loggingIn = false;

    /**
     * True when logging out
     */
    private boolean loggingOut = false;
	/**
	 * Callbacks waiting for an InitState. updateInitState runs and removes those whose state has
	 * been reached.
	 */
	private ArrayList<InitStateRunnable> initStateRunnables = new ArrayList<CoreService.InitStateRunnable>();
	/**
	 * The first ReportTask that starts while none is registered. scheduleReports does nothing
	 * while it is set, and only that same task clears it, on completion or cancellation.
	 */
	private ReportTask activeReportTask = null;

    /**
     * The last location used for transmitting as tracklocation
     */
    private TrackLocation lastTrackLocation = null;
	/**
	 * Filled from the "googleToken" preference by loadCredentials and reset by setupClient.
	 */
	private String googleToken;
	/**
	 * Built once, on the first setupGoogleApi call made with fine-location permission, and bound
	 * to the same GoogleApiClient.
	 */
	private GeofenceHandler geofenceHandler;
	private boolean goingToSetupGuide = false;

	/**
	 * FetchInvitationsTask replaces the contents and clearOneInvitation removes the head. The list
	 * is synchronized because it is written from a task and read through getInvitations.
	 */
	private List<Invite> invitations = Collections.synchronizedList(new ArrayList<>());

    /**
     * Holds unseen messages until clearIncomingMessages. Each new message notification is built
     * from the whole list, so it keeps naming earlier unread messages.
     */
    private List<Message> incomingMessages = Collections.synchronizedList(new ArrayList<Message>());
	/**
	 * Messengers of remote clients. onBind empties the list, and sendToClients drops any entry
	 * whose send throws.
	 */
	private List<Messenger> clients = new ArrayList<Messenger>();

    /**
     * The rest client's status listener adds each permanently failed queued request here.
     * scheduleReports posts the failed-request notification while the list is non-empty.
     */
    private List<QueuedRequest> failedQueuedRequests = 
    		Collections.synchronizedList(new ArrayList<QueuedRequest>());
	/**
	 * Makes the failed-request notification post once per run of failures instead of on every
	 * tick.
	 */
	private boolean notifiedFailedQueuedRequests = false;
	private int flagCount = 0;

	private Long gpsFixTimeStamp;

	/**
	 * Text of the last posted ongoing notification. setStandardOngoingNotification reposts only
	 * when the new text differs, and setting this to null forces the next non-empty text to post.
	 */
	private String ongoingNotificationContent = null;
	private AutoStateHandler autoStateHandler = new AutoStateHandler(this);
	private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);
	/**
	 * Wall-clock time of the last setCurrentDestination call, exposed by
	 * getCurrentDestinationSetTime.
	 */
	private long currentDestinationSetTime = 0;
	/**
	 * Maps charger connection to FLAG_MAXACCURACY_POWER, so plugging in turns high-accuracy
	 * location on and unplugging clears that one reason.
	 */
	private PowerBroadcastReceiver.Listener powerStateListener = new PowerBroadcastReceiver.Listener() {
		@Override
		public void onPowerStateChanged(boolean isConnected, int chargePlug) {
			setMaxAccuracyFlag(FLAG_MAXACCURACY_POWER, isConnected);
		}
	};
	/**
	 * Returned by onBind to callers that mark the bind intent with a "local" extra.
	 */
	private final IBinder binder = new LocalBinder();

    /**
     * Ids of jobs already alerted as late, so the 30 s check does not alert them again. An id is
     * removed when the job stops being late or its state reaches IN_TRANSIT.
     */
    private List<Long> notifiedLateJobIds  = Collections.synchronizedList(new ArrayList<Long>());

	/**
	 * The listener only stores the configuration and posts MESSAGE_CONFIGURATION_UPDATE, so
	 * updateConfiguration runs on the handler's thread rather than inside the client callback.
	 */
	private ClientConfigurationUpdateListener clientConfigurationUpdateListener = new ClientConfigurationUpdateListener() {
		@Override
		public void onClientConfigurationUpdate(ClientConfiguration configuration) {
			Log.i("CDN.service", "Client configuration update - " + configuration.getId() + " " + configuration.getVersion() + " " + configuration.getName());
			clientConfiguration = configuration;
			handler.sendEmptyMessage(MESSAGE_CONFIGURATION_UPDATE);
		}
	};

	/**
	 * Ticked by scheduleReports when nothing else is due. Its round completion picks the 1 s or 5
	 * s tick, and completeLogin resets it.
	 */
	private Poller poller = new Poller(this);

    // Statistics collected since the last saved track location
    ArrayList<Float> trackAverageSpeeds = new ArrayList<>();
	/**
	 * trackMaxSpeedLimit, trackMaxSpeed, maxAcceleration and trackExtraData accumulate between
	 * track points. Each is copied into the next point only when set, then makeTrackLocation
	 * resets it.
	 */
	int trackMaxSpeedLimit = 0;

	/**
	 * Float.MIN_VALUE is the smallest positive float and marks that no speed has been seen. A fix
	 * with speed 0 does not exceed it, so after only stopped fixes makeTrackLocation falls back to
	 * the location's own speed.
	 */
	float trackMaxSpeed = Float.MIN_VALUE;
	float maxAcceleration = 0;
	String trackExtraData = null;
	/**
	 * Created by loadPreferences when the "testing" preference is on; the client's log proxy
	 * forwards to whatever this holds at call time.
	 */
	private CommunicationsLog communicationsLog;
	/**
	 * Incremented at each LoginTask start and reset by completeLogin. shouldRetryLogin stops
	 * automatic retries once it exceeds 10.
	 */
	private int loginAttemptCount = 0;

    /**
     * Set to prevent client version notifications
     */
    private boolean notifiedNewClientVersion = false;

    /**
     * Set by dontNotifyNewClientVersion and cleared at every login, so the suppression lasts for
     * one session.
     */
    private boolean notNotifyingNewClientVersion = false;
	/**
	 * Bitset of FLAG_MAXACCURACY_* reasons, changed only through setMaxAccuracyFlag and by
	 * onBind's reset to zero.
	 */
	private int maxAccuracyFlags;
	private MessageReceivedListener messageReceivedListener;

    // Google Play Services
    private GoogleApiClient mGoogleApiClient;
	/**
	 * Rebuilt by createLocationRequest each time setupLocationUpdates requests updates.
	 */
	private LocationRequest mLocationRequest;
	/**
	 * True from a successful requestLocationUpdates until removeLocationUpdates, and used to avoid
	 * a double request.
	 */
	private boolean mIsRecivingLocation = false;

    /**
     * Constants used in various places
     */
    public static class Constants {
        /**
         * The API version implemented by this class
         */
        public static final int API_VERSION = 11;

        /**
         * Set in the static block to the platform flag on Android S and later and to 0 before it,
         * so OR-ing them into PendingIntent flags adds nothing on older versions.
         */
        public final static int FLAG_IMMUTABLE;

        public final static int FLAG_MUTABLE;

        /**
         * Notification ids 51 to 63 are contiguous, and logout cancels every id between
         * firstCoreNotificationID and lastCoreNotificationID. A new id must fall inside that
         * range, or those bounds must move, for logout to cancel it.
         */
        public static final int NOTIFICATION_ID_ONGOING = 51;
        public static final int NOTIFICATION_ID_SESSION_EXPIRED = 52;
        public static final int NOTIFICATION_ID_NEW_MESSAGE = 53;
        public static final int NOTIFICATION_ID_NO_CONNECTIVITY = 54;
        public static final int NOTIFICATION_ID_STATUS_TIME_UP = 55;
        public static final int NOTIFICATION_ID_LATE_JOB = 56;
        public static final int NOTIFICATION_ID_INVITATIONS = 57;
        public static final int NOTIFICATION_ID_FAILED_QUEUED_REQUESTS = 58;
        public static final int NOTIFICATION_ID_NEW_CLIENT_VERSION = 59;
        public static final int NOTIFICATION_ID_UPLOADING_IMAGE = 60;
        public static final int NOTIFICATION_ID_JOBEVENT = 61;
        public static final int NOTIFICATION_ID_GEOLOCATION = 62;
        public static final int NOTIFICATION_ID_STATUS = 63;

        public static final int firstCoreNotificationID = NOTIFICATION_ID_ONGOING;
        public static final int lastCoreNotificationID = NOTIFICATION_ID_STATUS;

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;
            } else {
                FLAG_IMMUTABLE = 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                FLAG_MUTABLE = PendingIntent.FLAG_MUTABLE;
            } else {
                FLAG_MUTABLE = 0;
            }
        }
    }

    /**
     * Settings the application provides to the service.
     */
    public static class CoreConfiguration {

        /**
         * Default service URI
         */
        public static String defaultServiceUri;
        /**
         * Client API key
         */
        public static String apiKey;
        /**
         * The package name used for intents.
         */
        public static String intentPackage;
        /**
         * Client ID
         */
        public static String clientId;
        /**
         * URI to a help home page
         */
        public static String helpUri;

    }

    /**
     * getService is package-private, so only code in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * When postView is set, updateInitState posts the runnable to that view's queue instead of
     * calling it inline.
     */
    public static abstract class InitStateRunnable implements Runnable {

        protected InitState state;
        protected View postView;

        protected InitStateRunnable(InitState state) {
            this.state = state;
        }

        protected InitStateRunnable(InitState state, View postView) {
            this.state = state;
            this.postView = postView;
        }

        @Override
        public abstract void run();
    }

	/**
	 * Declaration order matters: updateInitState compares ordinals, so a runnable waiting for
	 * CLIENT_CREATED also runs when ME_AVAILABLE is reached.
	 */
	public static enum InitState {
		SERVICE_CONNECTED,
		CLIENT_CREATED,
		ME_AVAILABLE
	}

	/**
	 * Source of the current status activity; MANUAL blocks automatic job and route changes.
	 */
	public enum ActivitySource {
		MANUAL,
		JOB,
		ROUTE
    }

	public interface MessageReceivedListener {
		void onMessagesReceived();
	}

    public interface LocationUpdateListener {
        public void onLocationUpdate(Location location, boolean maxAccuracy);
    }

	/**
	 * Runs coreClient.sync(), and ReportTask.onPostExecute handles the response like any other
	 * report. It is started by pushes, status changes, setVehicle and synchronize.
	 */
	private class SyncTask extends ReportTask {
		
		public SyncTask() {
			super("sync", null);
			this.runner = new ReportRunner() {
				
				@Override
				public ServerResponse report() throws CoreClientException, RestClientException {
					return coreClient.sync();
				}
			};
		}		
	}

	/**
	 * scheduleReports starts this only when the rest client has unsent queued requests and the
	 * poller is not busy; the count sent is logged only when positive.
	 */
	private class ExecuteQueueTask extends BackgroundTask {

		private ExecuteQueueTask() { super(CoreService.this); }

		@Override
		protected Void doInBackground(Void... params) {
			int requestsSent = coreClient.getRestClient().executeQueue();
			if (requestsSent > 0)
				Log.i("CDN.service", "Sent " + requestsSent + " queued requests");
			return null;
		}
	}

	/**
	 * updateTimeStamp is the current fix time when there is an unreported location, or null when
	 * there is nothing new to share.
	 */
	private class ReportIdleTask extends ReportTask {

		public ReportIdleTask(Long updateTimeStamp) {
			super("idle", null);
			runner = new ReportRunner() {
				@Override
				public ServerResponse report() throws CoreClientException, RestClientException {
					return coreClient.reportIdle(updateTimeStamp);
				}
			};
		}
	}

    /**
     * Performs one report call to the server
     */
    private interface ReportRunner {

        /**
         *
         * @return the server response
         * @throws CoreClientException on client errors
         * @throws RestClientException on communication errors
         */
        ServerResponse report() throws CoreClientException, RestClientException;

    }

    /**
     * On success the list holds exactly the fetched invitations; on a RestClientException the old
     * contents stay and the error is logged.
     */
    public class FetchInvitationsTask extends BackgroundTask {

        public FetchInvitationsTask() {
            super(CoreService.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<Invite> fetched = InviteCache.fetchIncomingInvites(coreClient.getRestClient());
                invitations.clear();
                invitations.addAll(fetched);
                Log.d("CDN.service", "Got " + invitations.size() + " invitations");
            } catch (RestClientException ex) {
                Logger.getLogger(CoreService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;

        }
    }

    /**
     * The constructor runs in the caller and snapshots the location and track points before the
     * request starts. It reads currentLocation without a null check, so callers start it only with
     * a known location.
     */
    private class ReportLocationTask extends ReportTask {

        private final ArrayList<TrackLocation> tracklocs;
        private final Location reportLocation;
        private final se.talromex.core.client.entities.Location location;

        public ReportLocationTask() {
            super("location", null);
            // A point is appended only when both latitude and longitude differ from the last track
            // point by more than 0.000001 degrees. A move due north leaves longitude equal and so
            // adds no point.
            if (lastTrackLocation == null || (Math.abs(currentLocation.getLatitude() - lastTrackLocation.getLatitude()) > 0.000001 && Math.abs(currentLocation.getLongitude() - lastTrackLocation.getLongitude()) > 0.000001)) {
                TrackLocation tl = makeTrackLocation(currentLocation);
                trackLocations.add(tl);
                lastTrackLocation = tl;
            }
            // The clone fixes what this request sends; onLocationChanged can keep appending to
            // trackLocations while the report runs.
            tracklocs = (ArrayList<TrackLocation>) trackLocations.clone();
            reportLocation = currentLocation;
            // Converts the Android fix to the server entity, copying accuracy, altitude, speed and
            // bearing only when the fix has them.
            location = new se.talromex.core.client.entities.Location(reportLocation.getLatitude(), reportLocation.getLongitude());
            location.setTimeStamp(reportLocation.getTime());
            if (reportLocation.hasAccuracy()) {
                location.setAccuracy(reportLocation.getAccuracy());
            }
            if (reportLocation.hasAltitude()) {
                location.setAltitude((float) reportLocation.getAltitude());
            }
            if (reportLocation.hasSpeed()) {
                location.setSpeed(reportLocation.getSpeed());
            }
            if (reportLocation.hasBearing()) {
                location.setBearing(reportLocation.getBearing());
            }
            // Only the GPS and network provider names map to a server provider. A fix from any
            // other provider name is sent without one.
            if (reportLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                location.setProvider(se.talromex.core.client.entities.Location.Provider.GPS);
            } else if (reportLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                location.setProvider(se.talromex.core.client.entities.Location.Provider.NETWORK);
            }
            runner = new ReportRunner() {
                @Override
                public ServerResponse report() throws CoreClientException, RestClientException {
                    try {
                        return coreClient.reportLocation(location, tracklocs);
                    } catch (UnexpectedResponseException ex) {
                        // A 403 is taken to mean location reporting is forbidden. It clears
                        // locationEnabled and returns null, which onPostExecute turns into
                        // removing the fused updates.
                        if (ex.getStatus() == 403) {
                            Log.i("CDN.service", "Location report returned forbidden");
                            locationEnabled = false;
                            return null;
                        } else {
                            throw ex;
                        }
                    }
                }
            };
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // On success only the snapshot points are removed, so points added during the request
            // stay queued. lastReportedLocation moves forward so shouldReportLocation measures
            // from this fix.
            if (response != null && response.ok()) {
                trackLocations.removeAll(tracklocs);
                lastReportedLocation = reportLocation;
            } else {
                // A failed or null response keeps the track points for the next attempt. Fused
                // updates stop only when the 403 path has cleared locationEnabled.
                if (!locationEnabled) {
                    Log.i("CDN.service", "Disabling location updates");
                    removeLocationUpdates();
                }
            }
        }

    }

    /**
     * The runner logs out any existing session first, so each attempt starts a fresh login, and it
     * stores the language variant from the response.
     */
    private class LoginTask extends ReportTask {

        public LoginTask() {
            super("login", 
                    new ReportRunner() {
                        @Override
                        public ServerResponse report() throws CoreClientException, RestClientException {
                            LoginResponse response;
                            if (coreClient.isLoggedIn()) {
                                Log.d("CDN.service", "Logout before login");
                                coreClient.logout();
                            }
                            Log.d("CDN.service", "Login " + coreClient.getCredentialsName());
                            response = coreClient.login();

                            languageVariant = response.getLanguageVariant();
                            return response;
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before the background work: it clears the previous failure, marks the login as
            // in progress, stamps the start time for shouldRetryLogin and counts the attempt.
            loginFailed = false;
            loginFailureCause = null;
            loggingIn = true;
            loggingOut = false;
            lastLoginTimeStamp = System.currentTimeMillis();
            loginAttemptCount++;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("everLoggedIn", true);
            editor.commit();
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            loggingIn = false;
            // Four outcomes are handled: a non-ok server response, an exception, a null response
            // without an exception, and success. The throwable test must come before the null
            // test, because doInBackground returns null whenever it catches one.
            if (response != null && !response.ok()) {
                loginFailed = true;
                Intent i = new Intent(getApplicationContext().getPackageName() + ".LOGIN_FAILED");
                // Clients get message CORE_MESSAGE_LOGIN_FAILED whose arg1 mirrors the broadcast errcode, with the
                // same message text in the data Bundle.
                android.os.Message m = android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_FAILED);
                Bundle data = new Bundle();
                m.setData(data);
                // Three known server messages map to errcode 100, 101 and 102. Any other rejection
                // message sends no errcode extra and leaves m.arg1 at its default of 0.
                if ("Access denied".equals(response.getMessage())) {
                    i.putExtra("errcode", 100);
                    m.arg1 = CoreServiceRemoteHandler.CORE_ERR_INVALID_CREDENTIALS;
                } else if ("Need to accept license agreement".equals(response.getMessage())) {
                    i.putExtra("errcode", 101);
                    m.arg1 = 101;
                } else if ("Account blocked".equals(response.getMessage())) {
                    i.putExtra("errcode", 102);
                    m.arg1 = CoreServiceRemoteHandler.CORE_ERR_ACCOUNT_BLOCKED;
                }
                if (response.getMessage() != null) {
                    i.putExtra("message", response.getMessage());
                    data.putString("message", response.getMessage());
                }
                sendBroadcast(i);
                sendToClients(m);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = settings.edit();
                // Removing "autoLogin" makes loadCredentials return false on the next start.
                // Nulling the paths makes the next login() rebuild caches for whichever account
                // logs in.
                editor.remove("autoLogin");
                editor.commit();
                cachePath = queuePath = null;
            } else if (throwable != null) {
                loginFailed = true;
                String message = ErrorMessages.format(CoreService.this, net.talromex.android.lib.core.R.string.LoginFailed, throwable, false);
                loginFailureCause = throwable;
                Intent i = new Intent(getApplicationContext().getPackageName() + ".LOGIN_FAILED");
                android.os.Message m = android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_FAILED);
                Bundle data = new Bundle();
                i.putExtra("message", message);
                i.putExtra("errcode", 103);
                m.arg1 = CoreServiceRemoteHandler.CORE_ERR_SERVICE_ERROR;
                data.putString("message", message);
                m.setData(data);
                sendBroadcast(i);
                sendToClients(m);
                // Only an UnexpectedResponseException, where the server answered with an
                // unexpected status, clears auto-login. Other exceptions such as connection
                // failures keep it, so a later retry can still use the stored credentials.
                if (throwable instanceof UnexpectedResponseException) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("autoLogin");
                    editor.putBoolean("everLoggedIn", true);
                    editor.commit();
                    cachePath = queuePath = null;
                }
            } else if (response == null) {
                loginFailed = true;
                loginFailureCause = null;
                Intent i = new Intent(getApplicationContext().getPackageName() + ".LOGIN_FAILED");
                android.os.Message m = android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_FAILED);
                Bundle data = new Bundle();
                i.putExtra("message", "Null response from server");
                i.putExtra("errcode", 103);
                m.arg1 = CoreServiceRemoteHandler.CORE_ERR_SERVICE_ERROR;
                data.putString("message", "Null response from server");
                m.setData(data);
                sendBroadcast(i);
                sendToClients(m);
                cachePath = queuePath = null;
            } else {
                Log.d("CDN.service", "Successful login");
                // completeLogin casts this response to LoginResponse to read the setup-guide and
                // password-change flags.
                completeLogin(response);
            }
        }
    }

    /**
     * Report tasks perform a reporting operation in the background and process the server response on completion.
     */
    public class ReportTask extends AsyncTask<Void, Void, ServerResponse> {

        /**
         * May stay null; doInBackground then returns null, and onPostExecute still runs with that
         * null response.
         */
        ReportRunner runner;

        /**
         * Set by doInBackground when the runner fails, and read by subclasses in onPostExecute to
         * tell an exception from a null response.
         */
        Throwable throwable;
        private String name;

        public ReportTask(String name, ReportRunner runner) {
            this.name = name;
            this.runner = runner;
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            // Catches Exception and OutOfMemoryError so either failure becomes a null response
            // plus a stored throwable; other Errors propagate.
            if (runner != null) try {
                return runner.report();
            } catch (Exception ex) {
                throwable = ex;
                Log.e("CDN.service", "Exception in report " + name, ex);
            } catch (OutOfMemoryError err) {
                throwable = err;
                Log.e("CDN.service", "Out of memory in report " + name, err);
                System.gc();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d("CDN.service", "Report: " + name);
            // Only the first of several concurrently started tasks registers. A SyncTask started
            // while a ReportLocationTask is active is not tracked, and scheduleReports keeps
            // waiting only on the location task.
            if (activeReportTask == null) {
                activeReportTask = this;
            }
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            // Runs after every report, successful or not, so the ongoing notification follows the
            // latest cache state.
            setStandardOngoingNotification();
            if (response != null) {
                if (response.getMessages() != null && !response.getMessages().isEmpty()) {
                    // Messages in a report are accepted only when the account has the
                    // "receive_messages" permission; otherwise they are dropped here.
                    if (hasPermission("receive_messages")) {
                        acceptIncomingMessages(response.getMessages());
                    }
                }
                if (response.getInvitationCount() != null) {
                    // A notification is raised only when the count grows. Going 0 to 2 notifies; 2
                    // to 2 does not; 2 to 1 stores 1, so a later 1 to 2 notifies again.
                    if (response.getInvitationCount() > lastInvitationCount) {
                        Log.d("CDN.service", response.getInvitationCount() + " invitations");
                        FetchInvitationsTask task = new FetchInvitationsTask();
                        task.execute();
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                        int title = (response.getInvitationCount() > 1 ? net.talromex.android.lib.core.R.string.NewInvitations : net.talromex.android.lib.core.R.string.NewInvitation);
                        int text = (response.getInvitationCount() > 1 ? net.talromex.android.lib.core.R.string.YouHaveInvitations : net.talromex.android.lib.core.R.string.YouHaveAnInvitation);
                        Intent i = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
                        // On Android S and later the PendingIntent is explicitly immutable.
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
                        // same request code 0.
                        PendingIntent intent = PendingIntent.getActivity(CoreService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_IMMUTABLE);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CoreService.this)
                                .setContentTitle(getString(title))
                                .setContentText(MessageFormat.format(getString(text), response.getInvitationCount()))
                                .setTicker(MessageFormat.format(getString(text), response.getInvitationCount()))
                                .setSmallIcon(net.talromex.android.lib.core.R.drawable.ic_stat_social_add_person)
                                .setContentIntent(intent)
                                ;
                        // Sound and vibration follow the "messageSound" and "messageVibrate"
                        // preferences, both on by default.
                        if (settings.getBoolean("messageSound", true)) {
                            notificationBuilder.setSound(Uri.parse("android.resource://" + CoreService.this.getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_system_message_notification));
                        }
                        if (settings.getBoolean("messageVibrate", true)) {
                            notificationBuilder.setVibrate(new long[]{0, 200, 200, 200, 200, 200});
                        }
                        if (Build.VERSION.SDK_INT >= 26) {
                            notificationBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(CoreService.this));
                        }
                        nm.notify(Constants.NOTIFICATION_ID_INVITATIONS, notificationBuilder.build());
                    }
                    // Stored even when the count did not rise, so a falling count lowers the
                    // baseline for the next comparison.
                    lastInvitationCount = response.getInvitationCount();
                }

                // A new-version notification needs the server to offer a client whose version
                // exceeds the installed versionCode. It is raised once until
                // dontNotifyNewClientVersion or the next login changes the flags.
                if (coreClient.isNewClientVersionAvailable() && !notifiedNewClientVersion && !notNotifyingNewClientVersion) {
                    PackageManager packageManager = getPackageManager();

                    PackageInfo packageInfo;
                    try {
                        packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                        if (coreClient.getNewClientApplication() != null && coreClient.getNewClientApplication().getVersion() > packageInfo.versionCode) {
                            notifyNewClientVersion();
                        }
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.e("CDN.service", "Exception getting package info", ex);
                    }
                }
            }
            // Clears the registration only if this task is the registered one, so a second
            // concurrent task cannot unregister the first.
            if (activeReportTask == this) {
                activeReportTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            if (activeReportTask == this) {
                activeReportTask = null;
            }
            super.onCancelled();
        }

        public String getName() {
            return name;
        }
    }

    private class FetchCurrentJobTask extends BackgroundTask {

        FetchCurrentJobTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Does nothing unless the user has a current job id; it then fetches the current job
            // again from the server.
            User me = coreClient.getMe();
            if (me != null && me.getCurrentJobId() != null) {
                try {
                    Job cj = coreClient.getJobCache().fetchCurrent();
                    boolean have = false;
                    // The job is kept as current only if one of its resources belongs to this
                    // user; otherwise the current job is cleared.
                    for (JobResource r : cj.getResources()) {
                        if (r.getUserId() != null && r.getUserId().equals(me.getId())) {
                            have = true;
                        }
                    }
                    if (!have) {
                        setCurrentJob(null);
                    }
                } catch (UnexpectedResponseException ex) {
                    ex.printStackTrace();
                    // On 403 the cached current job is removed, subscribers are told through the
                    // Bus, and the cache's current-job pointer is cleared.
                    if (ex.getStatus() == 403) {
                        // Forbidden: drop the current job from the local cache
                        Job cj = coreClient.getJobCache().getCurrentJob();
                        if (cj != null) {
                            coreClient.getJobCache().remove(cj);
                            Bus.publish(new PushEntityUpdate<Job>(cj));
                        }
                        ((JobSqliteCache) coreClient.getJobCache()).setCurrentJob(null);
                    }
                } catch (RestClientException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    private static class TimedTaskHandler extends Handler {

        /**
         * A weak reference keeps delayed messages from holding a destroyed service; messages that
         * arrive after it is collected are ignored.
         */
        private final WeakReference<CoreService> serviceRef;

        public TimedTaskHandler(CoreService pollerService) {
            serviceRef = new WeakReference<>(pollerService);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CoreService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                // MESSAGE_TIMED_TASK is the periodic tick. It reschedules itself: 1 s while the poller round
                // is incomplete, otherwise 5 s. A null poller counts as complete.
                case MESSAGE_TIMED_TASK:
                    Log.v("CDN.service", "tick");
                    // Each tick runs scheduling, the late check, the closed-or-deleted check, the
                    // notification refresh and the periodic save, in that order.
                    service.scheduleReports();
                    service.checkLateForJob();
                    service.checkCurrentDeletedOrClosed();
                    service.setStandardOngoingNotification();
                    service.periodicallySaveCache();
                    boolean isRoundComplete = true;
                    if (service.poller != null)
                        isRoundComplete = service.poller.isRoundComplete();

                    sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, !isRoundComplete ? SHORT_TIMED_TASK_INTERVAL : TIMED_TASK_INTERVAL);
                    break;
                case MESSAGE_CONFIGURATION_UPDATE:
                    service.updateConfiguration();
                    break;
                case MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE:
                    // Drops queued duplicates, so several flag toggles in a row lead to a single
                    // rebuild of the location request.
                    removeMessages(MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE);
                    if (service.locationEnabled) {
                        service.setupLocationUpdates();
                    }
                    break;
                // MESSAGE_REPORT_PENDING_JOB_STATE and MESSAGE_REPORT_PENDING_ROUTE_STATE apply a pending state to the user's resource on the current
                // job or route and report it as "Auto". Nothing happens if the job or route, the
                // pending state, or the user's resource is missing.
                case MESSAGE_REPORT_PENDING_JOB_STATE:
                    Job cj = service.coreClient.getJobCache().getCurrentJob();
                    if (cj != null && service.pendingJobState != null) {
                        JobResource cjr = cj.getResource(service.coreClient.getMe());
                        if (cjr != null) {
                            // The pending state is written into the user's resource, and
                            // updateDeterminedState recomputes the job's overall state before the
                            // report is queued.
                            cjr.setState(service.pendingJobState);
                            cj.updateDeterminedState();
                            service.reportCurrentJobState("Auto");
                        }
                    }
                    break;
                case MESSAGE_REPORT_PENDING_ROUTE_STATE:
                    Route cr = service.coreClient.getRouteCache().getCurrentRoute();
                    if (cr != null && service.pendingRouteState != null) {
                        RouteResource rr = cr.getResource(service.coreClient.getMe());
                        if (rr != null) {
                            // Same pattern for routes; reportCurrentRouteState then queues the
                            // state and clears pendingRouteState.
                            rr.setState(service.pendingRouteState);
                            cr.updateDeterminedState();
                            service.reportCurrentRouteState("Auto");
                        }
                    }

            }
            super.handleMessage(msg);
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind resets the remote client list and the accuracy flags, registers the battery
		// receiver and reloads preferences before returning a binder.
		Log.d("CDN.service", "onBind " + intent.getAction() + " " + (intent.hasExtra("local") ? "local" : "remote"));
		// Messengers from earlier binds are forgotten, so remote clients must register again
		// through addClient.
		clients.clear(); 
		setupGoogleApi();

		ACRA.getErrorReporter().putCustomData("startDate", Long.toString(System.currentTimeMillis()));
		// Assigning zero directly bypasses setMaxAccuracyFlag and sends no change message;
		// loadPreferences then sets the user flag through the normal path.
		maxAccuracyFlags = 0;
		registerReceiver(PowerBroadcastReceiver.instance(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		PowerBroadcastReceiver.instance().addListener(powerStateListener);

		setStandardOngoingNotification();

		// Loaded before returning so serviceUri and the location settings are in place before a
		// client uses the binder.
		loadPreferences();
		// Remote clients talk through a messenger, local ones get the service directly.
		if (!intent.hasExtra("local")) {
			Messenger messenger = new Messenger(new CoreServiceRemoteHandler(this));
			return messenger.getBinder();
		}
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command makes sure the Google API client exists and is connecting, given
		// location permission.
		setupGoogleApi();
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null && action.equals("C2DM_REGISTRATION")) {
			// Received new C2DM registration from Google.

			if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
				// Send the new registration information to the server.
				try {
					// The registration id is sent as plain text through the rest client's queued
					// post rather than a direct request.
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
			// Every current-job action needs a logged-in client; otherwise it is only logged.
			if (coreClient != null && coreClient.getRestClient() != null && coreClient.isLoggedIn()) {
				Job job = coreClient.getJobCache().getCurrentJob();
				String jobUuid = intent.getStringExtra("jobUuid");
				// The notification button carries the job's uuid. If it is not the current job,
				// that job is looked up in the cache and made current first; a uuid missing from
				// the cache leaves job null and ends at "No current job".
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
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_ID_GEOLOCATION);
							// The default state to move to.
							state = WorkResourceState.STARTED;
							// With transit states, step to the next transit state
							// instead while still before or in transit.
							if (job.isTransitStatesUsed()) {
								// Transit states rely on enum order. A resource before IN_TRANSIT
								// moves to IN_TRANSIT, IN_TRANSIT moves to ON_STATION, and any
								// later state keeps the default STARTED. Without transit states
								// START always means STARTED.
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
							// The pending auto state is dropped before applying the user's choice,
							// so a delayed automatic state cannot overwrite it 10 s later.
							clearPendingJobState();
							resource.setState(state);
							job.updateDeterminedState();
							// reportRoute is false here, so stopping the current job this way does
							// not clear it through reportJobState's route check; force is true.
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
				// The same uuid lookup as for jobs: a route named by the intent becomes current
				// before the action is applied.
				if (routeUuid != null && (route == null || !routeUuid.equals(route.getUuid()))) {
					route = coreClient.getRouteCache().getByUuid(routeUuid);
					setCurrentRoute(route);
				}
				if (route != null) {
					RouteResource resource = route.getResource(coreClient.getMe());
					if (resource != null) {
						// Perform the requested action.
						if (action.equals("START_CURRENT_ROUTE")) {
							// Starting a route selects destination index 1, the first stop after
							// the start point at index 0, so the route needs at least two
							// destinations.
							setCurrentDestinationAndUpdateStates(route.getDestinations().get(1));
						}
						else if (action.equals("STOP_CURRENT_ROUTE")) {
							// Stopping clears any pending auto state, marks the resource FINISHED,
							// reports it, then clears both the current route and the current job.
							clearPendingRouteState();
							resource.setState(WorkResourceState.FINISHED);
							route.updateDeterminedState();
							reportCurrentRouteState(null);
							setCurrentRoute(null);
							setCurrentJob(null);
						}
						else if (action.equals("NEXT_CURRENT_ROUTE")) {
							// Next and previous are found relative to the current destination; at
							// either end the neighbour is null and nothing changes.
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
		else if (action == null && intent != null && intent.hasExtra("username")) {
			// Started at boot: sign in with the stored login, as auto-login does.
			Log.i("CDN.service", "Start on boot");
			// Boot start with stored settings: preferences, then a fresh client, then login only
			// if loadCredentials found something usable.
			loadPreferences();
			setupClient();
			if (loadCredentials())
				login();
		}
		else {
			Log.i("CDN.service", "Unknown intent action: " + action);
			// Any other intent falls back to the legacy onStart callback.
			onStart(intent, startId);
		}
		// START_NOT_STICKY: the system does not restart the service after killing it unless a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * With max accuracy the request uses high-accuracy priority, a 10 s interval and 1 s fastest;
	 * otherwise it uses balanced power, locationUpdateInterval (default 60 s) and 5 s fastest.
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

	/**
	 * Does nothing without fine-location permission, so location updates never start then.
	 * Otherwise it builds the API client and geofence handler once and starts a connection only if
	 * none is active or pending.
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
	 * The new callback is evaluated at once, so one for an already reached state runs, or is
	 * posted, before this returns.
	 */
	public void runOnInitState(InitStateRunnable run) {
		initStateRunnables.add(run);
		updateInitState();
	}

	private void updateInitState() {
		// The state is derived, not stored: no client gives SERVICE_CONNECTED, a client gives
		// CLIENT_CREATED, and a client with a user and permissions gives ME_AVAILABLE.
		InitState state = InitState.SERVICE_CONNECTED;
		if (coreClient != null) {
			state = InitState.CLIENT_CREATED;
			if (coreClient.getMe() != null && coreClient.getPermissions() != null) {
				state = InitState.ME_AVAILABLE;
			}
		}
		Log.d("CDN.service", "updateInitState: " + state);
		ArrayList<InitStateRunnable> executed = new ArrayList<InitStateRunnable>();
		// Ready callbacks are removed during the loop and run after it, so a callback that
		// registers another one does not disturb the iteration.
		for (Iterator<InitStateRunnable> it = initStateRunnables.iterator(); it.hasNext();) {
			InitStateRunnable run = it.next(); 
			if (state.ordinal() >= run.state.ordinal()) {
				executed.add(run);
				it.remove();
			}
		}
		for (InitStateRunnable run : executed) {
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

	public void handleC2dmMessage(Intent msg) {
		// With the communications log enabled, every extra of the push intent is logged as
		// space-separated key=value pairs.
		if (communicationsLog != null) {
			String logmessage = "";
			for (String key : msg.getExtras().keySet()) {
				logmessage += key + "=" + msg.getExtras().get(key) + " ";
			}
			communicationsLog.add(CommunicationsLog.EventType.PUSH, logmessage, 0);	
		}
		
		String action = msg.getStringExtra("action");
		if (coreClient == null) {
			Log.e("CDN.service", "No core client when receiving push message");
			return;
		}
		if (action == null) {
			// Not an action notification
		} else if (action.equals("sync")) {
			// A sync push triggers a SyncTask only when its server time is newer than the server
			// time of the last report, so an already seen change is not synced again.
			long serverTime = Long.parseLong(msg.getStringExtra("serverTime"));
			if (serverTime > coreClient.getLastReportServerTime()) {
				new SyncTask().execute();				
			}
		} else if (action.equals("message")) {
			String messageJson = msg.getStringExtra("message");
			if (messageJson != null) {
				// The pushed message goes through the same acceptance path as messages that arrive
				// with reports.
				Message message = new JSONDeserializer<Message>().use(null, Message.class).deserialize(messageJson);
				acceptIncomingMessages(Arrays.asList(new Message[] { message }));
			}
		} else if (action.equals("entityUpdate")) {
			try {
				final String entityClassName = msg.getStringExtra("entityClass");
				final String uuid = msg.getStringExtra("uuid");
				final String content = msg.getStringExtra("content");
				String versionStr = msg.getStringExtra("version"); 
				// A missing version becomes -1, which the uuid-only branches treat as "fetch
				// regardless of the cached version".
				final int version = (versionStr != null ? Integer.parseInt(versionStr) : -1);
				
				// Cache merges and fetches run in doInBackground; the resulting event is published
				// from onPostExecute only when one was produced.
				new BackgroundTask(this) {
					
					Object event;
					
					@Override
					protected Void doInBackground(Void... params) {
						if ("Job".equals(entityClassName)) {
							if (content != null) {
								Job job = new JSONDeserializer<Job>().use(null, Job.class).deserialize(content);
								Job existing = coreClient.getJobCache().getById(job.getId());
								Log.d("CDN.service", "Push update job " + job.getId() + " version " + job.getVersion() + " existing " + (existing != null ? existing.getVersion() : "(null)"));
								// A pushed job is merged only when newer than the cached copy.
								// Cached version 4 with pushed version 5 merges; a pushed 5
								// against a cached 5 is ignored.
								if (existing == null || existing.getVersion() < job.getVersion()) {
									// When the push omits events that the cached copy has, the
									// full job is fetched so merging does not lose them; if that
									// fetch fails, the pushed copy is merged anyway.
									if (existing != null && existing.getEvents() != null && job.getEvents() == null) {
										// The push has no events, so fetch the job from the server to get full details.
										try {
											job = coreClient.getJobCache().fetch(job.getUuid());
										} catch (RestClientException e) {
											Log.e("CDN.service", "Failed to fetch details for push updated job", e);
										}
									}
									coreClient.getJobCache().merge(job);
									event = new PushEntityUpdate<Job>(job);
								} else {
									Log.d("CDN.service", "Push update job same.. ignored.");
								}
								
							} else if (uuid != null) {
								// With only a uuid, the job is fetched when it is not cached, the
								// version is unknown, or the cached version is older.
								Job existing = coreClient.getJobCache().getByUuid(uuid);
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										Job job = coreClient.getJobCache().fetch(uuid);
										event = new PushEntityUpdate<Job>(job);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated job", e);
									}									
								} else {
									Log.d("CDN.service", "Push update job same.. ignored.");
								}
							}
						} else if ("Route".equals(entityClassName)) {
							if (content != null) {
								Route route = new JSONDeserializer<Route>().use(null, Route.class).deserialize(content);
								Route existing = coreClient.getRouteCache().getById(route.getId());
								Log.d("CDN.service", "Push update route " + route.getId() + " version " + route.getVersion() + " existing " + (existing != null ? existing.getVersion() : "(null)"));
								if (existing == null || existing.getVersion() < route.getVersion()) {
									if (existing != null && existing.getEvents() != null && route.getEvents() == null) {
										// The push has no events, so fetch the route from the server to get full details.
										try {
											route = coreClient.getRouteCache().fetch(route.getId().toString());
										} catch (RestClientException e) {
											Log.e("CDN.service", "Failed to fetch details for push updated route", e);
										}
									}
									coreClient.getRouteCache().merge(route);
									event = new PushEntityUpdate<Route>(route);
								} else {
									Log.d("CDN.service", "Push update route same.. ignored.");
								}
							} else if (uuid != null) {
								Route existing = coreClient.getRouteCache().getByUuid(uuid);
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										Route route = coreClient.getRouteCache().fetch(uuid);
										event = new PushEntityUpdate<Route>(route);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated route", e);
									}
								} else {
									Log.d("CDN.service", "Push update route same.. ignored.");
								}
							}
						} else if ("JobOrder".equals(entityClassName)) {
							// Job orders are handled only by uuid; pushed order content is not
							// read.
							if (uuid != null) {
								JobOrder existing = coreClient.getJobOrderCache().getByUuid(uuid);
								if (existing == null || version < 0 || existing.getVersion() < version) {
									try {
										JobOrder order = coreClient.getJobOrderCache().fetch(uuid);
										event = new PushEntityUpdate<JobOrder>(order);
									} catch (RestClientException e) {
										Log.e("CDN.service", "Failed to fetch details for push updated order", e);
									}
								} else {
									Log.d("CDN.service", "Push update order same.. ignored.");
								}
							}
						} else {
							Log.w("CDN.service", "Unknown entity class: " + entityClassName);
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (event != null) {
							Bus.publish(event);
						}
					}
				}.execute();
			} catch (NumberFormatException e) {
				Log.e("CDN.service", "NumberFormatException in push entity update", e);
			}
		} else if (action.equals("jobEvent")) {
			String eventJsonRepresentation = msg.getStringExtra("event");
			final String jobUuid = msg.getStringExtra("jobUuid");
			// Only UNSCHEDULE events with a job uuid are acted on here; any other job event type
			// produces no refresh and no notification.
			final JobEvent jobEvent = new JSONDeserializer<JobEvent>().use(null, JobEvent.class).deserialize(eventJsonRepresentation);
			if ("UNSCHEDULE".equals(jobEvent.getType()) && jobUuid != null) {
				// Refresh the unscheduled job from the server, then notify the event.
				new BackgroundTask(this) {
					
					Object event;
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Job job = coreClient.getJobCache().fetch(jobUuid);
							coreClient.getJobCache().merge(job);
							event = new PushEntityUpdate<Job>(job);
						} catch (UnexpectedResponseException e) {
							e.printStackTrace();
							// 403 means the job is no longer visible to this user. The current job
							// is cleared on the main thread before the cached copy is removed, so
							// it never points at a removed job.
							if (e.getStatus() == 403) {
								// No access to the job any more, so drop it from the cache
								forbiddenJob = coreClient.getJobCache().getByUuid(jobUuid);
								forbidden = true;
								event = new PushEntityUpdate<Job>(forbiddenJob);
							}
						} catch (RestClientException e) {
							e.printStackTrace();
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (forbidden) {
							Job currentJob = coreClient.getJobCache().getCurrentJob();
							if (forbiddenJob != null && currentJob != null && forbiddenJob.getId().equals(currentJob.getId())) {
								setCurrentJob(null);
							}
							coreClient.getJobCache().remove(forbiddenJob);
						}
						if (event != null) {
							Bus.publish(event);
						}
						// Runs after the cache update so notifyJobEvent finds the refreshed job,
						// or nothing when the job has just been removed.
						notifyJobEvent(jobEvent, jobUuid);
					}

					Job forbiddenJob;
					boolean forbidden;

				}.execute();

			}
		} else if (action.equals("routeEvent")) {
			// Route events are ignored
		} else if (action.equals("groupMembershipsChanged")) {
			Log.i("CDN.service", "Group memberships changed - full reload");
			// Caches are cleared at once; the user, permissions and extension services are fetched
			// again afterwards and saved. The event is published even when a fetch fails, leaving
			// caches partly refilled.
			coreClient.clearCaches();
			new BackgroundTask(this) {
				protected Void doInBackground(Void... params) {
					try {
						coreClient.fetchMe();
						coreClient.fetchPermissions();
						coreClient.fetchGroupPermissions();
						coreClient.fetchExtensionServices();
						saveCaches();
					} catch (RestClientException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				};
				
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					Bus.publish(new GroupMembershipsChanged());
				};
				
			}.execute();
		} else {
			Log.e("CDN.service", "Unknown GCM action: " + action);
		}
	}

	private void notifyJobEvent(JobEvent event, String jobUuid) {
		// The event is added to the cached job's event list if it is not already there, then the
		// job is merged back into the cache.
		Job job = coreClient.getJobCache().getByUuid(jobUuid);
		if (job != null && event.getType() != null) {
			if (job.getEvents() == null) {
				job.setEvents(new ArrayList<JobEvent>());
			}
			if (! job.getEvents().contains(event)) {
				job.getEvents().add(event);
				coreClient.getJobCache().merge(job);
			}
			// A translation that begins with the raw event type means no translated title was
			// found, and no notification is posted for it.
			String eventTranslation = Translations.jobEventTitle(this, event, job, coreClient);
			if (eventTranslation.startsWith(event.getType())) {
				// Not interesting to make a notification unless there is translation
				return;
			}
			// "by <name>" is appended only when the acting user differs from the event's target
			// user.
			if (event.getUserId() != null && ! event.getUserId().equals(event.getToUserId())) {
				String sourceUserName = coreClient.getUserCache().shortName(event.getUserId());
				eventTranslation += " " + getString(net.talromex.android.lib.core.R.string.by) + " " + sourceUserName;
			}
			Intent launchIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
			launchIntent.putExtra("jobUuid", jobUuid);
			launchIntent.putExtra("eventType", event.getType());
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			        .setContentTitle(job.getTitleExtended())
			        .setContentText(eventTranslation)
			        .setTicker(job.getTitleExtended() + "\n" + eventTranslation)
			        .setWhen(event.getEventTimeStamp() != null ? event.getEventTimeStamp().getTime() : System.currentTimeMillis())
			        .setShowWhen(true)
			        .setSmallIcon(net.talromex.android.lib.core.R.drawable.ic_stat_glyphicons_357_suitcase)
			        .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_IMMUTABLE));
			if (event.getComment() != null) {
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(eventTranslation + ":\n" + event.getComment()));
			}
			if (Build.VERSION.SDK_INT >= 26) {
				notificationBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
			}
			notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_change_notification));
	        		
			Log.d("CDN.service", "Notifying job event " + event.getType() + " " + jobUuid);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id NOTIFICATION_ID_JOBEVENT makes each job event notification replace the previous one.
			notificationManager.notify(Constants.NOTIFICATION_ID_JOBEVENT, notificationBuilder.build());
		}
	}

	private static String loadServiceUri(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String serviceUri = sharedPreferences.getString("serviceURL", CoreService.CoreConfiguration.defaultServiceUri);
		// Allow plain host names without a scheme
		if (! serviceUri.contains("://")) 
			serviceUri = "https://" + serviceUri;
		if (serviceUri.endsWith("/core"))
			serviceUri = serviceUri.substring(0, serviceUri.lastIndexOf("/core"));
		return serviceUri;
	}

	/**
	 * Load credentials and return true if load complete. Otherwise return false if load failed
	 */
	public boolean loadCredentials() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The presence of the "autoLogin" key decides, not its value. completeLogin writes it, and
		// logout and rejected logins remove it.
		boolean autoLogin = settings.contains("autoLogin");
		boolean result;
		if (autoLogin) {
			boolean credentials = false;
			// A stored username and password take precedence over a stored Google token.
			if (settings.contains("username") && settings.contains("password")) {
				String username = settings.getString("username", null);
				String password = settings.getString("password", null);
				coreClient.setCredentials(username, password);
				credentials = true;
			} else if (settings.contains("googleToken")) {
				googleToken = settings.getString("googleToken", null);
				String googleEmail = settings.getString("googleEmail", null);
				String googleServiceNameCache = settings.getString("googleServiceName", null);
				coreClient.setGoogleCredentials(googleEmail, googleServiceNameCache, googleToken);
				googleLogin = true;
				credentials = true;
			}
			// A stored API token makes the result true, even without credentials: the login resumes
			// the session with it.
			if (settings.contains("apiToken")) {
				String apiToken = settings.getString("apiToken", null);
				coreClient.setApiToken(apiToken);
				Log.d("CDN.services", "Loaded API token");
				result = true;
			} else {
				result = credentials;
			}
		} else {
			result = false;
		}
		// The credentials name is recorded for crash reports even when this returns false.
		String credentialsName = coreClient.getCredentialsName();
		ACRA.getErrorReporter().putCustomData("userName", credentialsName);
		if (credentialsName != null) {
			Log.d("CDN.service", "Loaded credentials " + credentialsName);
		}
		return result;
	}

	public void loadPreferences() {
		Log.d("CDN.service", "Load preferences");
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		serviceUri = loadServiceUri(getBaseContext());
		ACRA.getErrorReporter().putCustomData("serviceUri", serviceUri);
		// Log communications for debugging purposes, if setting enabled. An existing log is kept
		// with its entries.
		if (prefs.getBoolean("testing", false) && communicationsLog == null)
			communicationsLog = new CommunicationsLog();

		// The user's "maxAccuracy" preference feeds its own flag bit, so it combines with the
		// other reasons.
		setMaxAccuracyFlag(FLAG_MAXACCURACY_USER, prefs.getBoolean("maxAccuracy", false));

		// Location services.
		if (prefs.getBoolean("useLocationServices", true) && hasPermission("location")) {
			Log.d("CDN.service", "Location enabled");
			// hasPermission returns false while there is no client, so a call before login leaves
			// location disabled until completeLogin calls this again.
			locationEnabled = true;
			setupLocationUpdates();
		} else
			locationEnabled = false;

		if (coreClient!=null) {
			// OLD_DATA_AGE = 86,400,000 ms, one day.
			setMaxAgeForCaches(OLD_DATA_AGE);
			if (coreClient.getMe()!=null) {
				coreClient.getWorkReportCache().setFromDays( prefs.getInt(
						"reportsTimePeriod",
						coreClient.getWorkReportCache().getFromDays()) );
				// The period maps to days back and days ahead, with null meaning open-ended: today
				// (0,0), ytt (1,1), 7d (0,7), 7d7d (7,7), 30d (0,30), 30d30d (30,30), today_on
				// (0,null). An unknown value resets fromDays to 0 and keeps toDays.
				String newJobsTimePeriod = prefs.getString("jobsTimePeriod", "today_on");
				if (newJobsTimePeriod!=null) {
					JobCache jobCache = coreClient.getJobCache();
					Integer old_fromDays = jobCache.getFromDays();
					Integer old_toDays = jobCache.getToDays();
					Log.d("CDN.service", "Jobs time period: " + newJobsTimePeriod);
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
					// Routes always use the same window as jobs.
					RouteCache routeCache = coreClient.getRouteCache();
					routeCache.setFromDays(jobCache.getFromDays());
					routeCache.setToDays(jobCache.getToDays());
					// The job and route caches are cleared when the window narrows: a bound
					// shrinks, or an open end becomes bounded. Going from 7d7d (7,7) to today
					// (0,0) clears; widening keeps the cached entries.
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
					// Job orders are cleared only when a bound shrinks between two non-null
					// values.
					if ((old_fromDays!=null && jobOrderCache.getFromDays()!=null 
							&& old_fromDays > jobOrderCache.getFromDays())
						|| (old_toDays!=null && jobOrderCache.getToDays()!=null 
								&& old_toDays > jobOrderCache.getToDays()))
						jobOrderCache.clear(); 
				}
			}
		}

		// Each auto-state preference falls back to the value already held when the key is missing.
		stayAlive = prefs.getBoolean("stayAlive", stayAlive);
		autoStateHandler.autoSelectNextDestination = prefs.getBoolean("autoSelectNextDestination", autoStateHandler.autoSelectNextDestination);
		autoStateHandler.autoUpdateJobResourceState = prefs.getBoolean("autoUpdateJobResourceState", autoStateHandler.autoUpdateJobResourceState);
		autoStateHandler.autoUpdateLocked = prefs.getBoolean("autoUpdateLocked", autoStateHandler.autoUpdateLocked);
		
		// Both ringtones are looked up again on every call.
		autoStateHandler.nextTone = RingtoneManager.getRingtone(this, 
				Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_next_notification));
		autoStateHandler.changeTone = RingtoneManager.getRingtone(this, 
				Uri.parse("android.resource://" + getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_change_notification));
		
		// Clears a previous failure, so shouldRetryLogin can allow automatic retries again after
		// preferences are reloaded.
		loginFailed = false;
	}

	public boolean impersonateLogin(String apiToken, String userName) {
		setupClient();
		// Impersonation uses a new client with the given user name, a fixed password string and
		// the supplied API token.
		coreClient.setCredentials(userName, "impersonated");
		coreClient.setApiToken(apiToken);
		return login(true);
	}

	public boolean login() {
		return login(false);
	}

	private boolean login(boolean impersonation) {
		impersonated = impersonation;
		notNotifyingNewClientVersion = false;
	    // With neither credentials nor a token, nothing is sent: the paths and queue persistence
	    // are cleared and false is returned.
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
	    	// Paths are "<files>/cache/<name>_<hash>" and "<files>/queue/<name>_<hash>", where
	    	// hash is the service URI's hashCode, so each account and server pair gets its own
	    	// directories; user1 on a URI hashing to 123 uses cache/user1_123.
	    	String name = coreClient.getCredentialsName();
	    	cachePath = getFilesDir() + "/cache/" + name + "_" + coreClient.getServiceUri().hashCode();
			queuePath = getFilesDir() + "/queue/" + name + "_" + coreClient.getServiceUri().hashCode();
			Log.d("CDN.service", "Cache dir " + cachePath);
			Log.d("CDN.service", "Queue persistence dir " + queuePath);
			File queueDir = new File(queuePath);
			queueDir.mkdirs();
			coreClient.getRestClient().setQueuePersistenceDir(queueDir);
			// Fresh SQLite caches are installed before loading, so data from disk goes into caches
			// bound to this service.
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
					// With no cache directory yet, loading is skipped and cachedInfoLoaded stays
					// false, so shouldRetryLogin will not retry until a login succeeds.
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
					// Preferences are applied after loading so the time windows act on the loaded
					// caches; login continues only after the load has finished.
					loadPreferences();
					Job job = coreClient.getJobCache().getCurrentJob();
					Log.d("CDN.service", "After load current job: " + 
							(job!=null ? job.getTitleExtended() : "none"));
					proceedWithLogin();
				}
			}.execute();
		} else {
			// When the paths already exist, nothing is reloaded and login continues at once.
			proceedWithLogin();
	    }
	    // true means a login was started, not that it has succeeded.
	    return true;
	}

	private void proceedWithLogin() {
		// A stored token together with a cached user and non-empty permissions completes the login
		// without contacting the server; otherwise LoginTask runs.
		if (coreClient.getApiToken()!=null && coreClient.getMe()!=null && 
				coreClient.getPermissions()!=null && !coreClient.getPermissions().isEmpty()) {
	    	Log.d("CDN.service", "Login complete with token and me");
	        completeLogin(null);
	    } else {
			new LoginTask().execute();
		}
		// Starts the timed tick, which then reschedules itself.
		handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
	}

	private void setMaxAgeForCaches(Long maxage) {
		if (coreClient.getUserCache() != null)
			coreClient.getUserCache().setIncludedMaxActivityAge(maxage);
		if (coreClient.getVehicleCache() != null)
			coreClient.getVehicleCache().setIncludedMaxActivityAge(maxage);
	}

	public void setupClient() {
	    Log.d("CDN.service", "setupClient()");
		// Clears per-session state so nothing from a previous account carries into the new client.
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
		CookieSyncManager.createInstance(getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		CoreClient client;
		synchronized (clientLock) {
			// The client's log is a proxy that forwards to the communicationsLog field at the time
			// of each call, so switching testing on later still takes effect.
			httpClient = HttpUtils.createHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
			// The client writes to the log the service holds at the time, which loadPreferences
			// makes when testing is switched on.
			client = coreClient = createCoreClient(this, serviceUri, httpClient, 
					new CommunicationsLog() {
						@Override
						public void add(CommunicationsLog.EventType type, String description, int status) {
							if (communicationsLog != null)
								communicationsLog.add(type, description, status);
						}
					}, failedQueuedRequests);
		}
		// Default caches are created first, and then six entity types are replaced with SQLite
		// caches bound to this service.
		client.createCaches();
		coreClient.getDocumentCache().setDownloadClientProvider(new DocumentCache.DownloadClientProvider() {
			@Override
			public RestClient getClient(String baseUri) {
				return new RestClient(baseUri, HttpUtils.createHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT));
			}
		});
		// Uploads queued for the previous client are dropped.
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
			PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			int ver = pi.versionCode;
			coreClient.setClientVersion(ver);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CDN.service", "Exception getting package info", e);
		}  
		coreClient.setClientConfigurationUpdateListener(clientConfigurationUpdateListener);

		gcmRegistration = new C2DMRegistration(coreClient);
    	// Runs callbacks waiting for CLIENT_CREATED.
    	updateInitState();
	}

	public static CoreClient createCoreClient(Context context) {
		return createCoreClient(context, loadServiceUri(context), 
				HttpUtils.createHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT), 
				null, null);
	}

	private static CoreClient createCoreClient(final Context context, 
			String serviceUri, HttpClient httpClient, final CommunicationsLog communicationsLog,
			final List<QueuedRequest> failedQueuedRequests) {
		// Shared construction for this service's client and for standalone clients from the public
		// createCoreClient, which pass no log and no failed-request list.
		final CoreClient coreClient = new CoreClient(serviceUri, httpClient);
		coreClient.setApiKey(CoreConfiguration.apiKey);
		coreClient.setClientId(CoreConfiguration.clientId);
		// DEFAULT_QUEUE_TTL = 3,600,000 ms, so queued requests default to a one-hour TTL.
		coreClient.getRestClient().setDefaultTTL(DEFAULT_QUEUE_TTL);
		coreClient.getRestClient().acceptLanguage(Locale.getDefault().getLanguage());
		PackageManager pm = context.getPackageManager();
		String userAgent = "Unknown Android";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			userAgent = pm.getApplicationLabel(pi.applicationInfo)+" Android/"+
							pi.versionName+" "+pi.versionCode;
		} catch (Exception e) {
			Log.e("CDN", "Exception getting package info", e);
		}
		coreClient.getRestClient().addHeader("User-Agent", userAgent);
		coreClient.setApiVersion(11);
		// The listener mirrors all traffic to logcat and to the communications log. A 401, direct
		// or from the queue, invalidates the login so the next tick logs in again if
		// shouldRetryLogin allows it.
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
					// Summarises the response type: a list of three jobs is logged as "list of 3
					// Job" and an empty list as "empty list".
					String t = data.getClass().getSimpleName();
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
				// Only requests the queue has given up on are kept; scheduleReports posts a
				// notification for them.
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

    public void setupLocationUpdates() {
        Log.d("CDN.Service", "Attempting to start new Location Update Service");
        // Stop current location updates before requesting new ones
        if (mIsRecivingLocation) {
            // An active request is removed first, so the new request replaces it instead of being
            // added beside it.
            removeLocationUpdates();
        }
        // If GoogleApi Exists and is connected and the service isnt getting location
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && !mIsRecivingLocation) {
            // Create the location request
            createLocationRequest();
            // Request location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // If the client is not connected, setupGoogleApi starts a connection, and onConnected
            // calls this method again.
            mIsRecivingLocation = true;
        } else {
            // If the client isnt connected, set it up again.
            setupGoogleApi();
        }
    }

    // Remove Location Updates requests
    public void removeLocationUpdates() {
        // If the client is connected, remove location updates
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        // In any case, set the mIsReceivingLocation var to false
        mIsRecivingLocation = false;
    }

    private void scheduleReports() {
        if (coreClient == null)
            return; // service not yet initialized
        // Nothing is attempted without a network, and the backoff clock does not advance.
        if (!AndroidUtils.isNetworkConnected(this)) {
            Log.v("CDN.service", "Network disconnected");
            return;
        }
        if (coreClient.getRestClient().getFailCount() > 0) {
            // back off in the face of errors
            long minWait = (long) (BACKOFF_MIN * Math.pow(2, coreClient.getRestClient().getFailCount() - 1));
            // With a failure count of 3 the wait is 5,000 × 2² = 20,000 ms since the last
            // scheduled request.
            if (minWait > BACKOFF_MAX) // max 5 minute wait
                minWait = BACKOFF_MAX;
            if (System.currentTimeMillis() - lastScheduledRequestTime < minWait)
                return;
            Log.d("CDN.service", "Backoff time " + minWait);
        }
        // Only one registered report task runs at a time; ticks during it do nothing.
        if (activeReportTask != null) {
            Log.d("CDN.service", "Active report task: " + activeReportTask.name);
            return;
        }
        // Stamped only after the checks above pass, so backoff counts from the last tick that
        // actually scheduled work.
        lastScheduledRequestTime = System.currentTimeMillis();
        if (coreClient.isLoggedIn() && coreClient.getApiToken() == null && !isLoggingIn()) {
            // that should never really happen, but to make sure, if it does
            // happen we need to login
            Log.w("CDN.service", "Was logged in but no API token!?");
            coreClient.invalidateLogin();
        }
        if (!coreClient.isLoggedIn()) {
            // not logged in or we don't know if we are (for instance if the
            // network was down when the app or service was started)
            Log.d("CDN.service", "Not logged in. " + (loggingIn ? "Logging in. " : "") + (loginFailed ? "Login failed. " : "") + (coreClient.hasCredentials() ? "Have credentials. " : "") + (shouldRetryLogin() ? "Will retry." : ""));
            // Login is retried only when none is running and shouldRetryLogin allows it; any other
            // tick while logged out just returns.
            if (!loggingIn && shouldRetryLogin()) {
                // no pending login
                login();
            }
            return;
        }
        // Each tick starts one action, in priority order: location report, idle report, queued
        // requests, document upload, poller.
        if (locationEnabled && !loadingCache && !impersonated && coreClient.getMe() != null && coreClient.getMe().isLocationShared() && shouldReportLocation(currentLocation, lastReportedLocation) && coreClient != null) {
            // only report location if authenticated
            new ReportLocationTask().execute();
        } else if (System.currentTimeMillis() - coreClient.getLastAttemptedReportTimeStamp() > reportInterval && !impersonated) {
            // The idle report carries the fix time only when the current fix is a different object
            // from the last reported one and location is shared.
            if (currentLocation != null && currentLocation != lastReportedLocation && !impersonated && coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
                // report idle with the last known location
                new ReportIdleTask(currentLocation.getTime()).execute();
            } else {
                // no new location to share, just report idle
                new ReportIdleTask(null).execute();
            }
        } else {
            // Queued requests are sent only while the poller is idle; otherwise uploads or the
            // poller get the tick.
            if (coreClient.getRestClient().hasUnsentQueuedRequest() && coreClient.isLoggedIn() && poller != null && !poller.isBusy()) {
                new ExecuteQueueTask().execute();
            } else if (documentUploadQueue.size() > 0) {
                documentUploadQueue.uploadNextDocument();
            } else {
                poller.tick();
            }
        }
        // The failed-requests notification (NOTIFICATION_ID_FAILED_QUEUED_REQUESTS) is posted once per run of failures. It is
        // cancelled only when the list is empty again, which also re-arms it.
        if (!failedQueuedRequests.isEmpty()) {
            if (!notifiedFailedQueuedRequests) {
                notifyFailedQueuedRequests();
                notifiedFailedQueuedRequests = true;
            }
        } else {
            if (notifiedFailedQueuedRequests) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_ID_FAILED_QUEUED_REQUESTS);
            }
            notifiedFailedQueuedRequests = false;
        }
    }

    public void autoReportJobState(WorkResourceState state) {
        // Debounce example: IN_TRANSIT at 0 s and ON_STATION at 4 s leave only ON_STATION, applied
        // at 14 s.
        handler.removeMessages(MESSAGE_REPORT_PENDING_JOB_STATE);
        pendingJobState = state;
        handler.sendEmptyMessageDelayed(MESSAGE_REPORT_PENDING_JOB_STATE, AUTO_REPORT_STATE_WAIT_TIME);
        Log.i("CDN.service", "Pending job state: " + state);
    }

    public void autoReportRouteState(WorkResourceState state) {
        // Same delay and replacement as for jobs, using MESSAGE_REPORT_PENDING_ROUTE_STATE.
        handler.removeMessages(MESSAGE_REPORT_PENDING_ROUTE_STATE);
        pendingRouteState = state;
        handler.sendEmptyMessageDelayed(MESSAGE_REPORT_PENDING_ROUTE_STATE, AUTO_REPORT_STATE_WAIT_TIME);
        Log.i("CDN.service", "Pending route state: " + state);
    }

    public void reportCurrentJobState(String comment) {
        // An explicit report cancels the delayed message and applies any pending state at once
        // instead.
        handler.removeMessages(MESSAGE_REPORT_PENDING_JOB_STATE);
        autoStateHandler.onReportCurrentState();
        Job currentJob = coreClient.getJobCache().getCurrentJob();
        if (currentJob != null) {
            JobResource myResource = currentJob.getResource(coreClient.getMe());
            if (myResource != null) {
                if (this.pendingJobState != null) {
                    myResource.setState(this.pendingJobState);
                    coreClient.getJobCache().merge(currentJob);
                }
                // reportRoute is true, so finishing here can clear the current job when there is
                // no current route; force is false.
                reportJobState(myResource.getState(), currentJob, true, false, comment);
                if (currentJob.isStateTracked() && (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL))
                    setStatus(myResource.active() ? currentJob.getActivityId() : null, ActivitySource.JOB, null, null, false);
            }
        }
        this.pendingJobState = null;
    }

    public void reportJobState(WorkResourceState state, Job job, boolean reportRoute, boolean force, String comment) {
        try {
            // The queued state carries the current destination id and the current fix's
            // coordinates and accuracy, each null when unknown.
            coreClient.getJobCache().queueUserState(job, coreClient.getMe(), state, getCurrentDestination() == null ? null : getCurrentDestination().getId(), comment, currentLocation == null ? null : currentLocation.getLatitude(), currentLocation == null ? null : currentLocation.getLongitude(), currentLocation == null || !currentLocation.hasAccuracy() ? null : currentLocation.getAccuracy());
            boolean isCurrent = job.equals(coreClient.getJobCache().getCurrentJob());
            // Finishing the current job (FINISHED or later) with no current route clears the
            // current job.
            if (isCurrent && reportRoute && state.ordinal() >= WorkResourceState.FINISHED.ordinal() && (coreClient.getRouteCache() == null || coreClient.getRouteCache().getCurrentRoute() == null)) {
                setCurrentJob(null);
            }
            if (isCurrent && job.isStateTracked() && (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL)) {
                JobResource myResource = job.getResource(coreClient.getMe());
                setStatus(myResource != null && myResource.active() ? job.getActivityId() : null, ActivitySource.JOB, null, null, false);
            }
            // For the current job of a route, states from INACTIVE to STARTED also update the
            // current route, making the job's route current if none is.
            if (isCurrent && job.getRouteId() != null && coreClient.getRouteCache() != null && job.getDestinations() != null && !job.getDestinations().isEmpty() && state.ordinal() >= WorkResourceState.INACTIVE.ordinal() && state.ordinal() <= WorkResourceState.STARTED.ordinal()) {
                // job is part of route, update current route
                Route route = coreClient.getRouteCache().getCurrentRoute();
                if (route == null) {
                    // no current route, set
                    route = coreClient.getRouteCache().getById(job.getRouteId());
                    if (route != null)
                        setCurrentRoute(route);
                }
                if (route != null && route.getId().equals(job.getRouteId())) {
                    Destination jobDest = getCurrentDestination();
                    // If the current destination is not one of the job's destinations, the job's
                    // first destination becomes current.
                    if (jobDest == null || job.getDestinationById(jobDest.getId()) == null) {
                        jobDest = job.getDestinations().get(0);
                        if (coreClient.getMe() != null)
                            coreClient.getMe().setCurrentDestination(jobDest);
                    }
                    RouteResource routeRes = route.getResource(coreClient.getMe());
                    // The route resource follows only for states up to ON_STATION and only when
                    // its state differs, which avoids a duplicate route report.
                    if (routeRes != null && state.ordinal() <= WorkResourceState.ON_STATION.ordinal() && routeRes.getState().ordinal() != state.ordinal()) {
                        routeRes.setStateDestinationId(jobDest.getId());
                        routeRes.setState(state);
                        reportCurrentRouteState(null);
                    }
                }
            }
            // The late-job notification (NOTIFICATION_ID_LATE_JOB) is cancelled once the job is in transit or
            // further, and only for jobs recorded in notifiedLateJobIds.
            if (job.getId() != null && state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) {
                if (notifiedLateJobIds.contains(job.getId())) {
                    NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nfm.cancel(Constants.NOTIFICATION_ID_LATE_JOB);
                    notifiedLateJobIds.remove(job.getId());
                }
            }
            Log.i("CDN.service", "Queued job state " + state + " for " + job.getTitleExtended());
            if (isCurrent && job.isToBeReported() && state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() <= WorkResourceState.STARTED.ordinal()) {
                User me = coreClient.getMe();
                JobResource ourResource = job.getResource(me);
                WorkReport latestReport = ((WorkReportSqliteCache) coreClient.getWorkReportCache()).getLatestByJobAndUser(job, me.getId());
                try {
                    // A new ongoing work report starts when there is none and the job allows
                    // several or has none yet, or when the latest is finished and several are
                    // allowed. An unfinished report without a start time instead gets one when the
                    // state is STARTED.
                    if (latestReport == null && (job.isMultipleReports() || !ourResource.isReported())
                            || latestReport != null && job.isMultipleReports() && latestReport.isFinished()) {
                        // no ongoing report found, create a new ongoing one
                        WorkReport report = new WorkReportFactory(coreClient).createWorkReportForJobResourceState(me, me, job, state, null);
                        coreClient.getWorkReportCache().queueSave(report);
                        ourResource.setReported(true);
                        coreClient.getJobCache().merge(job);
                        Log.i("CDN.jobState", "Started ongoing report " + report.getUuid() + " for job " + job.getUuid());
                    } else if (latestReport != null && !latestReport.isFinished() && latestReport.getStartTime() == null && state.equals(WorkResourceState.STARTED)) {
                        // ongoing, report starttime
                        latestReport.setStartTime(new Date());
                        coreClient.getWorkReportCache().queueSave(latestReport);
                        Log.i("CDN.jobState", "Updated starttime on ongoing report " + latestReport.getUuid() + " for job " + job.getUuid());
                    }
                } catch (RestClientException e) {
                    Log.e("CDN.jobState", "Failed to save ongoing report", e);
                }
            }
        } catch (RestClientException e) {
            Log.e("CDN.service", "Failed to queue job state", e);
        }
    }

    public void reportCurrentRouteState(String comment) {
        // The route version of reportCurrentJobState: cancel the delay, apply any pending state,
        // queue it, update the status.
        handler.removeMessages(MESSAGE_REPORT_PENDING_ROUTE_STATE);
        autoStateHandler.onReportCurrentState();
        Route currentRoute = coreClient.getRouteCache().getCurrentRoute();
        if (currentRoute != null) {
            RouteResource myResource = currentRoute.getResource(coreClient.getMe());
            if (pendingRouteState != null && myResource != null) {
                myResource.setState(pendingRouteState);
                coreClient.getRouteCache().merge(currentRoute);
            }
            if (myResource != null) {
                try {
                    coreClient.getRouteCache().queueUserState(currentRoute, coreClient.getMe(), myResource.getState(), getCurrentDestination() == null ? null : getCurrentDestination().getId(), comment, currentLocation == null ? null : currentLocation.getLatitude(), currentLocation == null ? null : currentLocation.getLongitude(), currentLocation == null || !currentLocation.hasAccuracy() ? null : currentLocation.getAccuracy());
                    Log.i("CDN.service", "Queued route state " + myResource.getState() + " for " + currentRoute.getTitleExtended());
                } catch (RestClientException e) {
                    Log.e("CDN.service", "Failed to queue route state", e);
                }
                if (currentRoute.isStateTracked() && (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL))
                    setStatus(myResource.active() ? currentRoute.getActivityId() : null, ActivitySource.ROUTE, null, null, false);
            }
        }
        this.pendingRouteState = null;
    }

    public void setManualStatus(Long statusId, String statusText, Date expires) {
        setStatus(statusId, ActivitySource.MANUAL, statusText, expires, true);
    }

    private void setStatus(Long statusId, ActivitySource source, String statusText, Date expires, boolean forceSync) {
        // The old status is read before coreClient.setStatus runs, so the change test compares
        // against what the server last had.
        Activity oldStatus = coreClient.getMe() != null && coreClient.getMe().getStatusActivityId() != null ? coreClient.getActivityCache().getActivityById(coreClient.getMe().getStatusActivityId()) : null;
        Activity status = statusId == null ? null : coreClient.getActivityCache().getActivityById(statusId);
        statusActivitySource = statusId == null ? null : source;
        // A status activity that asks for max accuracy switches on its flag; clearing the status
        // clears it.
        setMaxAccuracyFlag(FLAG_MAXACCURACY_ACTIVITY, status != null ? status.isMaxAccuracy() : false);
        Log.d("CDN.service", "Set status " + (status != null ? status.getName() : "NONE") + " source " + statusActivitySource);
        // The server is told only when forced or the activity changed: A to A is skipped, A to
        // none and none to A are sent, none to none is skipped.
        if (forceSync || status == null && oldStatus != null || status != null && !status.equals(oldStatus)) {
            coreClient.setStatus(status, statusText, expires, true);
            if (forceSync)
                new SyncTask().execute();
        }
    }

    public void setVehicle(Long vehicleId) {
        vehicleSet = true;
        coreClient.setVehicle(vehicleId);
        if (currentLocation == null) {
            new SyncTask().execute();
        } else {
            // Distance beyond both accuracies decides: 120 m apart with accuracies 30 and 20
            // leaves 70 m and sends a location report; no earlier report counts as infinitely far.
            float distance = Float.MAX_VALUE;
            if (lastReportedLocation != null) {
                distance = currentLocation.distanceTo(lastReportedLocation);
                if (lastReportedLocation.hasAccuracy())
                    distance -= lastReportedLocation.getAccuracy();
            }
            if (currentLocation.hasAccuracy())
                distance -= currentLocation.getAccuracy();
            if (distance > 0 && !impersonated && coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
                new ReportLocationTask().execute();
            } else {
                new SyncTask().execute();
            }
        }
    }

    public void synchronize() {
        new SyncTask().execute();
    }

    public void clearOneInvitation() {
        if (invitations.isEmpty())
            return;
        // The baseline drops with the list, so the same count arriving again (2 after 1) notifies
        // again.
        invitations.remove(0);
        if (lastInvitationCount > 0)
            lastInvitationCount--;
    }

    private void notifyFailedQueuedRequests() {
        Log.d("CDN.service", "Failed queued requests notification");
        String contentTitle = getString(net.talromex.android.lib.core.R.string.FailedQueuedRequestsTitle);
        String contentText = getString(net.talromex.android.lib.core.R.string.FailedQueuedRequestsText);
        Intent notificationIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(contentTitle)
                .setSmallIcon(android.R.drawable.stat_notify_error).setContentIntent(
                        PendingIntent.getActivity(this, 0,
                                notificationIntent,
                                Constants.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Notification channels are required for API 26 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = NotificationUtils.getOrCreateNotificationChannel(this);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        Notification notification = builder.build();

        NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nfm.notify(Constants.NOTIFICATION_ID_FAILED_QUEUED_REQUESTS, notification);
    }

    /**
     * NOTIFICATION_ID_NEW_CLIENT_VERSION falls in the range cancelled by logout().
     */
    private void notifyNewClientVersion() {
        ClientApplication application = coreClient.getNewClientApplication();
        String ticker = MessageFormat.format(getString(net.talromex.android.lib.core.R.string.NewClientTicker), application.getName());
        String message = MessageFormat.format(getString(net.talromex.android.lib.core.R.string.NewClientText), application.getName(), application.getVersionName());
        Intent viewIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(ticker)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(PendingIntent.getActivity(CoreService.this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_MUTABLE))
        ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(Constants.NOTIFICATION_ID_NEW_CLIENT_VERSION, builder.build());
        notifiedNewClientVersion = true;
    }

    private void updateConfiguration() {
        if (!impersonated) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("preferencesAccessible", clientConfiguration.isPreferencesAccessible());
            editor.commit();
        }

        // Server values are seconds: a reportInterval of 60 becomes 60,000 ms.
        trackLocationInterval = clientConfiguration.getTrackLocationInterval() * 1000;
        trackLocationDistance = clientConfiguration.getTrackLocationDistance();
        reportInterval = clientConfiguration.getReportInterval() * 1000;
        reportDistance = clientConfiguration.getReportDistance();

        int newLocationUpdateInterval = clientConfiguration.getUpdateInterval() * 1000;
        float newLocationUpdateDistance = clientConfiguration.getUpdateDistance();
        // MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE is sent only when the interval or distance actually changed and max accuracy
        // is not in force.
        if (newLocationUpdateInterval != locationUpdateInterval ||
                newLocationUpdateDistance != locationUpdateDistance)
        {
            locationUpdateInterval = newLocationUpdateInterval;
            locationUpdateDistance = newLocationUpdateDistance;
            // While max accuracy is on, the request uses fixed intervals, so no rebuild is needed;
            // the new interval applies when max accuracy turns off, because setMaxAccuracyFlag
            // then sends the change message.
            if (!isMaxAccuracy())
                handler.sendEmptyMessage(MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any fix clears FLAG_MAXACCURACY_GET_LOCATION, so that flag asks for high accuracy only
        // until the first fix arrives.
        setMaxAccuracyFlag(FLAG_MAXACCURACY_GET_LOCATION, false);
        if (!locationEnabled) {
            removeLocationUpdates();
            return;
        }

        // Fixes not newer than the current one, by fix time, are ignored; a simulated fix must
        // also be newer to be accepted.
        if (currentLocation != null && location.getTime() <= currentLocation.getTime())
            return;

        Log.v("CDN.service", "Location changed: " +
                String.format(Locale.US, "%.6f %.6f", location.getLatitude(), location.getLongitude())
                        + (location.hasAccuracy() ? (" ±"+String.format("%.0f", location.getAccuracy())) : "")
        );

        // currentLocationTimeStamp is wall-clock receipt time, separate from the fix time;
        // getCurrentLocationAge uses it.
        currentLocation = location;
        currentLocationTimeStamp = System.currentTimeMillis();
        autoStateHandler.onLocationUpdate(location);

        for (LocationUpdateListener listener: locationUpdateListeners) {
            listener.onLocationUpdate(location, isMaxAccuracy());
        }

        // Speeds are collected for the next track point's average and maximum.
        if (location.hasSpeed()) {
            trackAverageSpeeds.add(location.getSpeed());
            if (location.getSpeed() > trackMaxSpeed)
                trackMaxSpeed = location.getSpeed();
        }

        // A track point is kept only when shouldSaveTrackLocation agrees and the user shares
        // location.
        boolean shouldSaveTrackLocation = shouldSaveTrackLocation(location);
        if (shouldSaveTrackLocation && coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
            TrackLocation trackLocation = makeTrackLocation(location);
            trackLocations.add(trackLocation);
            lastTrackLocation = trackLocation;
        }

        gpsStatusTimeStamp = System.currentTimeMillis();
        // gpsFixTimeStamp records only the first fix.
        if (gpsFixTimeStamp == null) gpsFixTimeStamp = System.currentTimeMillis();
    }

    private TrackLocation makeTrackLocation(Location location) {
        TrackLocation trackLocation = new TrackLocation(location.getLatitude(), location.getLongitude());
        trackLocation.setTimeStamp(location.getTime());
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            trackLocation.setProvider(se.talromex.core.client.entities.Location.Provider.GPS);
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            trackLocation.setProvider(se.talromex.core.client.entities.Location.Provider.NETWORK);
        if (location.hasAccuracy())
            trackLocation.setAccuracy(location.getAccuracy());
        if (location.hasAltitude())
            trackLocation.setAltitude((float) location.getAltitude());
        if (location.hasSpeed())
            trackLocation.setSpeed(location.getSpeed());

        // The average covers speeds since the previous point: 10, 12 and 14 m/s give 12.
        if (!trackAverageSpeeds.isEmpty()) {
            float speedSum = 0;
            for (float s: trackAverageSpeeds) speedSum += s;
            trackLocation.setAverageSpeed(speedSum / trackAverageSpeeds.size());
        } else {
            if (location.hasSpeed())
                trackLocation.setAverageSpeed(location.getSpeed());
        }

        // Without a recorded maximum, the fix's own speed is used when it has one.
        if (trackMaxSpeed != Float.MIN_VALUE) trackLocation.setMaxSpeed(trackMaxSpeed);
        else if (location.hasSpeed()) trackLocation.setMaxSpeed(location.getSpeed());
        if (trackMaxSpeedLimit > 0) trackLocation.setSpeedLimit(trackMaxSpeedLimit);
        if (maxAcceleration > 0) trackLocation.setMaxAcceleration(maxAcceleration);
        if (trackExtraData != null) trackLocation.setExtraData(trackExtraData);

        if (location.hasBearing())
            trackLocation.setBearing(location.getBearing());

        // Accumulators are reset so the next point's statistics start fresh.
        trackAverageSpeeds.clear();
        trackMaxSpeed = Float.MIN_VALUE;
        trackMaxSpeedLimit = 0;
        maxAcceleration = 0;
        trackExtraData = null;
        return trackLocation;
    }

    public boolean shouldReportLocation(Location location, Location lastReportedLocation) {
        if (location == null)
            return false;

        // With no earlier report, any fix is reported.
        if (lastReportedLocation == null)
            return true;

            // An accuracy more than twice as good is worth reporting: ±40 m against a last ±100 m.
            if (location.hasAccuracy() && lastReportedLocation.hasAccuracy() && location.getAccuracy() < lastReportedLocation.getAccuracy() / 2)
                return true;

        // Moving at least reportDistance (300 m by default) reports at once.
        float distance = lastReportedLocation.distanceTo(location);
        if (distance >= reportDistance)
            return true;

        if (location.hasAccuracy())
            distance -= location.getAccuracy();
        if (lastReportedLocation.hasAccuracy())
            distance -= lastReportedLocation.getAccuracy();

        // Otherwise the fix must be older than reportInterval after the last reported one, and
        // still apart after subtracting both accuracies: 120 m with ±20 and ±30 leaves 70 m.
        return (location.getTime() - lastReportedLocation.getTime() > reportInterval) &&
                (distance > 0);
    }

    public boolean shouldSaveTrackLocation(Location location) {
        if (lastTrackLocation == null)
            return true;

        // Points closer in time than trackLocationInterval are never saved.
        if (location.getTime() - lastTrackLocation.getTimeStamp() < trackLocationInterval)
            return false;

        // Example with the defaults: 30 m apart with ±10 and ±12 leaves 8 m, more than 5 m, so the
        // point is saved.
        float[] distance = {0};
        Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                lastTrackLocation.getLatitude(),
                lastTrackLocation.getLongitude(),
                distance
        );
        if (location.hasAccuracy())
            distance[0] -= location.getAccuracy();
        if (lastTrackLocation.hasAccuracy())
            distance[0] -= lastTrackLocation.getAccuracy().floatValue();
        if (distance[0] <= trackLocationDistance)
            return false;

        return true;
    }

    public void logout() {
        // loggingOut stays true until the server logout task finishes.
        loggingOut = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();
        // Without "apiToken" and "autoLogin", the next start neither resumes the session nor logs
        // in automatically.
        editor.remove("apiToken");
        editor.remove("autoLogin");
        editor.commit();

        if (gcmRegistration != null)
            gcmRegistration.unregister(this);

        // The battery receiver registered in onBind is removed; an IllegalArgumentException means
        // it was not registered.
        PowerBroadcastReceiver.instance().removeListener(powerStateListener);
        try {
            this.unregisterReceiver(PowerBroadcastReceiver.instance());
        } catch (IllegalArgumentException ex) {
            // The receiver was not registered
        }

        // The timed tick and location message chain stop, so scheduleReports no longer runs after
        // logout.
        handler.removeMessages(MESSAGE_TIMED_TASK);
        handler.removeMessages(MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE);
        handler.removeMessages(MESSAGE_CONFIGURATION_UPDATE);
        removeLocationUpdates();
        ongoingNotificationContent = null;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels ids firstCoreNotificationID to lastCoreNotificationID inclusive, which covers NOTIFICATION_ID_NEW_CLIENT_VERSION.
        for (int id = Constants.firstCoreNotificationID; id <= Constants.lastCoreNotificationID; id++)
            nm.cancel(id);


        if (coreClient != null) {
            if (cachePath != null) {
                try {
                    long saveStart = System.currentTimeMillis();
                    // Caches are saved synchronously while cachePath is still set; the task's
                    // onPostExecute clears it afterwards.
                    coreClient.save(cachePath, false);
                    Log.i("CDN.service", "Saving caches took " + (System.currentTimeMillis() - saveStart) + " ms");
                } catch (IOException ex) {
		            Log.e("CDN.service", "Exception saving cache", ex);
                }
            }
            new BackgroundTask(CoreService.this) {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        // Remaining track points are sent once more before logout, with the last
                        // point as the current location.
                        if (!trackLocations.isEmpty() && locationEnabled && !impersonated) {
                            if (coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
                                coreClient.reportLocation(
                                        trackLocations.get(trackLocations.size() - 1), trackLocations
                                );
                                trackLocations.clear();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CDN.service", "Exception reporting last location", ex);
                    }
                    try {
                        coreClient.logout();
                    } catch (Exception ex) {
                        Log.e("CDN.service", "Exception logging out", ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Credentials are cleared after the server logout, then clients hear about it
                    // through a broadcast and a LOGOUT message.
                    coreClient.clearCredentials();
                    cachePath = queuePath = null;
                    loggingOut = false;
                    sendBroadcast(new Intent(getApplicationContext().getPackageName() + ".LOGOUT"));
                    sendToClients(android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGOUT));
                    Log.d("CDN.service", "Logged out");
                    super.onPostExecute(result);
                }
            }.execute();
        } else
            loggingOut = false;
    }

    @Override
    public void onDestroy() {
        Log.d("CDN.service", "Destroy");
        // The location setting is persisted only for ordinary sessions, then the API client is
        // disconnected and logout runs.
        if (!impersonated) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("locationEnabled", locationEnabled);
            editor.commit();
        }
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        logout();
        super.onDestroy();
    }

    public void simulateLocation(Location location) {
        // Ending simulation sends the change message, which requests real updates again when
        // location is enabled.
        if (location == null) {
            simulatedLocation = false;
            handler.sendEmptyMessage(MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE);
        }
        else {
            setGpsEnabled(true);
            // The first simulated fix stops the fused updates, so real fixes cannot interleave
            // with simulated ones.
            if (!simulatedLocation) {
                simulatedLocation = true;
                removeLocationUpdates();
            }
            if (locationEnabled)
                onLocationChanged(location);
        }
    }

    public void acceptLicenseAgreement() {
        // The accepted license version and the language are stored on the client, then login runs
        // again.
        coreClient.setAcceptLicenseVersion(coreClient.getLicenseVersion());
        coreClient.setAcceptLicenseLocale(Locale.getDefault().getLanguage());
        new LoginTask().execute();
    }

    public void periodicallySaveCache() {
        // Saves at most once an hour
        if (cachePath != null &&
                coreClient.isLoggedIn() &&
                coreClient.getMe() != null &&
                coreClient.getPermissions() != null &&
                (System.currentTimeMillis() - lastSaveCacheTimestamp) > SAVE_CACHE_INTERVAL)
        {
            Log.d("CDN.service", "Saving cache");
            // Stamped before saving, so a slow or failing save is not retried on every tick.
            lastSaveCacheTimestamp = System.currentTimeMillis();
            try {
                saveCaches();
            } catch (Exception ex) {
                Log.e("CDN.service", "Exception saving cache", ex);
                // Retry after 30 seconds instead of a full interval.
                lastSaveCacheTimestamp = System.currentTimeMillis() + 30 * 1000L - SAVE_CACHE_INTERVAL;
            }
        }
    }

    public void saveCaches() throws IOException {
        if (cachePath != null)
            coreClient.save(cachePath, false);
    }

    private void acceptIncomingMessages(List<Message> messages) {

        boolean newMessage = false;
        // A message is new only if not already listed and its id exceeds the notified id. With a
        // notified id of 40, ids 39, 41 and 42 add 41 and 42.
        for (Message message : messages) {
            if (!incomingMessages.contains(message)) {
                if (message.getId() != null && message.getId() > coreClient.getNotifiedMessageId()) {
                    incomingMessages.add(message);
                    coreClient.getMessageCache().merge(message);
                    newMessage = true;
                }
            }
        }
        if (!newMessage) {
            return;
        }
        Log.d("CDN.service", incomingMessages.size()+" incoming messages");

        // The highest id seen is stored, so the same messages do not notify again later.
        long maxId = 0;
        for (Message m : incomingMessages) if (m.getId() != null && m.getId() > maxId) maxId = m.getId();
        if (maxId > 0) coreClient.setNotifiedMessageId(maxId);

        String contentTitle = "";
        String contentText = "";
        String tickerText = "";
        if (incomingMessages.size() == 1) {
            Message message = incomingMessages.get(0);
            String username = "?";
            // A message without a sender id shows the system-message label. One with an id but no
            // name keeps "?", while username stays "?" in the ticker.
            if (message.getFromUserName() == null || message.getFromUserId() == null) {
                if (message.getFromUserId() == null) {
                    username = getString(R.string.SystemMessage); // From system
                }
                contentTitle = username;
            }
            else {
                User user = coreClient.getUserCache().getUserById(message.getFromUserId());
                if (user != null) {
                    username = user.shortName();
                    contentTitle = user.longName();
                }
                else {
                    username = message.getFromUserName();
                    contentTitle = message.getFromUserName();
                }
            }
            String messageContent = "(null)";
            if (message.getContent() != null) {
                messageContent = Html.fromHtml(message.getContent()).toString();
            }
            contentText = messageContent;
            tickerText = username+": "+contentText;
            // Tickers over 80 characters keep 77 characters plus "...", exactly 80.
            if (tickerText.length() > 80) {
                tickerText = tickerText.substring(0, 77) + "...";
            }
            message.getId();
        }
        else if (!incomingMessages.isEmpty()) {
            // Several messages give a count title and a sender list where each name appears once.
            contentTitle = incomingMessages.size() +" "+ getString(R.string.newMessages);
            for (Message message : incomingMessages) {
                String str = "?";
                if (message.getFromUserName() != null) {
                    str = message.getFromUserName();
                }
                else if (message.getFromUserId() == null) {
                    str = getString(R.string.SystemMessage);
                }

                if (!tickerText.contains(str)) tickerText += ", "+str;
                if (message.getId() > maxId) maxId = message.getId();
            }
            // The list is built as ", A, B", and substring(2) drops the leading separator to give
            // "From A, B".
            contentText = getString(R.string.From)+" " + tickerText.substring(2);
            tickerText = contentTitle;

        }
        if (incomingMessages.isEmpty()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Default system message notification sound
        Uri chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_system_message_notification);
        long timestamp = 0;
        boolean urgent = false;
        // Sound is chosen from this batch only: any urgent message forces the urgent sound, and
        // after one no later message can downgrade it.
        for (Message message : messages) {
            if (message.getDate()!=null && message.getDate().getTime() > timestamp) timestamp = message.getDate().getTime();
            // Message notification if not system message
            if (!urgent && message.getFromUserId() != null) {
                chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_message_notification);
            }
            if (message.getPriority() != null && message.getPriority().ordinal() >= Priority.URGENT.ordinal()) {
                chatNotification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_message_urgent_notification);
                urgent = true;
            }
        }
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        // Notify the listener if one is registered, otherwise show standard notification
        if (messageReceivedListener != null) {
            messageReceivedListener.onMessagesReceived();
            // With a listener registered, the listener is called and the sound played directly,
            // without checking the "messageSound" preference.
            if (chatNotification != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, chatNotification);
                ringtone.play();
            }
        }
        else {
            Intent notificationIntent = new Intent(CoreConfiguration.intentPackage+".VIEW_MESSAGES");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(tickerText)
                    .setWhen(timestamp)
                    .setShowWhen(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(R.drawable.ic_stat_social_chat);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification sound obeys the "messageSound" preference, and urgent messages
            // vibrate with a longer pattern.
            if (chatNotification != null && prefs.getBoolean("messageSound", true)) builder.setSound(chatNotification);
            if (prefs.getBoolean("messageVibrate", true)) {
                if (urgent) builder.setVibrate(new long[] {0,200,200,200,200,600, 400,200,200,200,200,600});
                else builder.setVibrate(new long[] {0,200,200,200,200,200});
            }
            if (incomingMessages.size() == 1) {
                // View entire message if just a single message
                Message message = incomingMessages.get(0);

                String messageContent = "(null)";
                if (message.getContent() != null) {
                    messageContent = Html.fromHtml(message.getContent()).toString();
                }
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent));

                // Add action for attachment
                if (message.getAttachments() != null && message.getAttachments().size() == 1) {
                    Attachment attachment = message.getAttachments().get(0);
                    if ("job".equals(attachment.getType())) {

                        Intent jobIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
                        jobIntent.putExtra("jobId", attachment.getReferenceId());
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.addAction(R.drawable.ic_stat_glyphicons_357_suitcase, attachment.getTitle(), contentIntent);
                    }
                    else if ("route".equals(attachment.getType())) {

                        Intent routeIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_ROUTE");
                        routeIntent.putExtra("routeId", attachment.getReferenceId());
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, routeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_stat_glyphicons_026_road, attachment.getTitle(), contentIntent);
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (urgent) {
                    builder.setChannelId(NotificationUtils.getOrCreateUrgentNotificationChannel(this, chatNotification));
                }
                else {
                    builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
                }
            }
            if (mNotificationManager != null) {
                // The fixed id NOTIFICATION_ID_NEW_MESSAGE replaces the previous message notification, which always lists
                // every pending message until clearIncomingMessages is called.
                mNotificationManager.notify(Constants.NOTIFICATION_ID_NEW_MESSAGE, builder.build());
            }

        }
    }

    public void clearIncomingMessages() {
        incomingMessages.clear();
    }

    public void checkLateForJob() {
        // The throttle keeps the database scan to once per CHECK_LATE_INTERVAL.
        if (System.currentTimeMillis()-lastCheckLateTimestamp < CHECK_LATE_INTERVAL) {
            return;
        }
        lastCheckLateTimestamp = System.currentTimeMillis();
        Log.d("CDN.service", "Checking late for job");

        new BackgroundTask(CoreService.this) {
            @Override
            protected Void doInBackground(Void... params) {
                Cursor cursor = ((JobSqliteCache)coreClient.getJobCache()).getNextJobsCursor();
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            JobListEntry item = new JobListEntry().fromCursor(cursor);
                            // A job that is not late is forgotten, so it can alert again if it
                            // becomes late later.
                            if (!item.iAmLate()) {
                                notifiedLateJobIds.remove(item.getId());
                                continue;
                            }
                            // Each late job alerts only once.
                            if (notifiedLateJobIds.contains(item.getId())) {
                                continue;
                            }
                            if (item.iAmLate() && !item.isAllDay()) {
                                // Alert for job
                                if (System.currentTimeMillis() - item.getStartTime().getTime() > 5 * 60 * 1000) {
                                    Intent jobIntent = new Intent(CoreConfiguration.intentPackage+".VIEW_JOB");
                                    jobIntent.putExtra("jobUuid", item.getUuid());
                                    jobIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    String contentTitle = getString(R.string.LateForJob);
                                    String contentText = new SimpleDateFormat("HH:mm").format(item.getStartTime())+" "+item.getTitleExtended();
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(CoreService.this)
                                            .setContentTitle(contentTitle)
                                            .setContentText(contentText)
                                            .setColor(getResources().getColor(R.color.state_late))
                                            .setTicker(contentTitle+"\n"+contentText)
                                            .setSmallIcon(R.drawable.ic_stat_device_access_time)
                                            .setContentIntent(PendingIntent.getActivity(CoreService.this, 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    if (prefs.getBoolean("reminderSound", true)) {
                                        Uri alert = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cdn_reminder_notification);
                                        builder.setSound(alert);
                                    }
                                    if (prefs.getBoolean("reminderVibrate", true)) builder.setVibrate(new long[]{0,200,200,200,200,600});

                                    Log.d("CDN.service", "Notifying late for job "+item.getTitleExtended());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(CoreService.this));
                                    }
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The fixed id NOTIFICATION_ID_LATE_JOB means a later late-job alert replaces the
                                    // earlier one.
                                    mNotificationManager.notify(Constants.NOTIFICATION_ID_LATE_JOB, builder.build());
                                    // An alert needs five minutes past the start time: a job
                                    // starting at 09:00 alerts from 09:05 on. Until then nothing
                                    // is recorded and the job is checked again.
                                    notifiedLateJobIds.add(item.getId());
                                }

                            }
                        } while (cursor.moveToNext());
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;

            }
        }.execute();

    }

    public void checkCurrentDeletedOrClosed() {
        if (coreClient == null) {
            return;
        }
        // Check current route deleted or closed
        Route currentRoute = coreClient.getRouteCache().getCurrentRoute();
        // A closed route and a deleted route are each checked, so either clears the current route.
        if (currentRoute != null) {
            if (currentRoute.getState() != null && currentRoute.getState().equals(WorkState.CLOSED)) {
                Log.i("CDN.service","Current route is closed!");
                setCurrentRoute(null);
            }
            if (currentRoute.isDeleted()) {
                Log.i("CDN.service", "current route is deleted!");
                setCurrentRoute(null);
            }
        }
        // Check current job deleted or closed
        Job currentJob = coreClient.getJobCache().getCurrentJob();
        // A current job that is closed or deleted stops being current.
        if (currentJob != null) {
            if (currentJob.getState() != null && currentJob.getState().equals(WorkState.CLOSED)) {
                Log.i("CDN.service","Current job is closed!");
                setCurrentJob(null);
            }
            else if (currentJob.isDeleted()) {
                Log.i("CDN.service", "Current job is deleted!");
                setCurrentJob(null);
            }
        }
    }

    public void setStandardOngoingNotification() {
        new BackgroundTask(CoreService.this){

            @Override
            protected Void doInBackground(Void... params) {
                int notificationIcon = R.drawable.ic_stat_talromex;

                String contentTitle = getString(R.string.app_name);
                // The site name from server info replaces the app name as the title when present.
                if (coreClient != null && coreClient.getSiteInfo() != null) {
                    contentTitle = coreClient.getSiteInfo().getSiteName();
                }
                String contentText = "";
                Route currentRoute = null;
                Job currentJob = null;
                RouteListEntry nextRoute = null;
                JobListEntry nextJob = null;

                if (coreClient != null && coreClient.getMe() != null) {
                    User me = coreClient.getMe();
                    currentRoute = coreClient.getRouteCache().getCurrentRoute();
                    currentJob = coreClient.getJobCache().getCurrentJob();
                    // Next routes and jobs are read only when nothing is current, taking the last
                    // row of each cursor.
                    if (currentRoute == null && currentJob == null) {
                        // check if next job or route should be displayed
                        Cursor nextRoutesCursor = ((RouteSqliteCache) coreClient.getRouteCache()).getNextRoutesCursor();
                        Cursor nextJobsCursor = ((JobSqliteCache) coreClient.getJobCache()).getNextJobsCursor();
                        try {
                            if (nextRoutesCursor.moveToLast()) {
                                nextRoute = new RouteListEntry().fromCursor(nextRoutesCursor);
                            }
                            if (nextJobsCursor.moveToLast()) {
                                nextJob = new JobListEntry().fromCursor(nextJobsCursor);
                            }
                            // Show either the job or the route, not both
                            if (nextRoute != null && nextJob != null) {
                                // The route is kept when it has a start time and the job has none
                                // or starts after it. Otherwise the job is kept.
                                if (nextRoute.startTime != null && (nextJob.getStartTime() == null || nextJob.getStartTime().getTime() > nextRoute.startTime.getTime())) {
                                    nextJob = null;
                                } else nextRoute = null;
                            }
                        } finally {
                            if (nextRoutesCursor != null) {
                                nextRoutesCursor.close();
                            }
                            if (nextJobsCursor != null) {
                                nextJobsCursor.close();
                            }
                        }
                    }

                    // Current route
                    if (currentRoute != null) {
                        RouteResource rr = currentRoute.getResource(me);
                        if (rr != null) {
                            WorkResourceState state = pendingRouteState != null ? pendingRouteState : rr.getState();
                            // A current route is shown for states from ASSIGNED up to, but not
                            // including, DAY_FINISHED.
                            if (state != null && state.ordinal() >= WorkResourceState.ASSIGNED.ordinal() && state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal()) {
                                contentTitle = currentRoute.getTitleExtended();
                                Destination currentDest = getCurrentDestination();
                                if (currentDest != null) {
                                    // Destinations are labelled start for index 0, end for the
                                    // last, else by index: with five destinations, index 2 shows
                                    // "2".
                                    int destIndex = currentRoute.getDestinations().indexOf(currentDest);
                                    if (destIndex == 0) contentText += getString(R.string.DestinationStart);
                                    else if (destIndex == currentRoute.getDestinations().size() - 1)  contentText += getString(R.string.DestinationEnd);
                                    else contentText += Integer.toString(destIndex);
                                    if (currentDest.getLocation() != null) {
                                        contentText += " - " + currentDest.getLocation().getPlaceName();
                                    }
                                    if (currentDest.getLocationDescription() != null && currentDest.getLocationDescription().length() > 0) {
                                        contentText += "\n" + currentDest.getLocationDescription();
                                    }
                                    // With a destination, the state translation is placed in front
                                    // of the destination text.
                                    contentText = Translations.jobResourceState(CoreService.this, state) + ": " +contentText;
                                } else contentText += Translations.jobResourceState(CoreService.this, state);
                            }
                        }
                    }
                    else if (currentJob != null) {
                        JobResource jr = currentJob.getResource(me);
                        if (jr != null) {
                            WorkResourceState state = pendingJobState != null ? pendingJobState : jr.getState();
                            // A current job also stays shown past DAY_FINISHED while its report is
                            // due and unfinished.
                            if (state != null && state.ordinal() >= WorkResourceState.ASSIGNED.ordinal() &&
                                    (state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal() ||
                                            (currentJob.isToBeReported() && !jr.isReportFinished()))) {
                                contentTitle = currentJob.getTitleExtended();
                                contentText += Translations.jobResourceState(CoreService.this, state);
                            }
                        }
                    }
                    else if (nextRoute != null && nextRoute.startTime != null && Math.abs(nextRoute.startTime.getTime() - System.currentTimeMillis()) < 60 * 60 * 1000) {
                        // Next routes and jobs show only when their start is within an hour before
                        // or after now.
                        contentTitle = nextRoute.title;
                        contentText += getString(R.string.StartTime) + " " + new SimpleDateFormat("HH:mm").format(nextRoute.startTime);
                    }
                    else if (nextJob != null && nextJob.getStartTime() != null && Math.abs(nextJob.getStartTime().getTime() - System.currentTimeMillis()) < 60 * 60 * 1000) {
                        contentTitle = nextJob.getTitleExtended();
                        contentText += getString(R.string.StartTime) + " " + new SimpleDateFormat("HH:mm").format(nextJob.getStartTime());
                    }
                    else if (me.getStatusActivityId() != null || me.getStatusText() != null) {
                        if (me.getStatusActivityId() != null) {
                            Activity activity = coreClient.getActivityCache().getActivityById(me.getStatusActivityId());
                            if (activity != null) {
                                contentText += activity.getName();
                                if (me.getStatusText() != null) {
                                    contentText += ": " + me.getStatusText();
                                }
                            }
                        }
                        else if (me.getStatusText() != null) {
                            contentText += me.getStatusText();
                        }
                    }
                }

                // Bit 1 of the accuracy flags: max accuracy
                if (contentText.length() == 0 && (maxAccuracyFlags & FLAG_MAXACCURACY_USER) > 0) {
                    contentText += getString(R.string.MaxAccuracy);
                }

                // The ongoing notification shows when there is text or stayAlive is set, and only
                // while logged in.
                if (contentText.length() > 0 || stayAlive) {
                    if (coreClient != null && coreClient.isLoggedIn()) {
                        // It is reposted only when the text changes; a new title with the same
                        // text is not posted.
                        if (!contentText.equals(ongoingNotificationContent)) {
                            if (currentRoute != null) notifyOngoing(notificationIcon, contentTitle, contentText, currentRoute, null);
                            else if (currentJob != null) notifyOngoing(notificationIcon, contentTitle, contentText, null, currentJob);
                            else if (nextRoute != null) {
                                Route route = coreClient.getRouteCache().getByUuid(nextRoute.uuid);
                                notifyOngoing(notificationIcon, contentTitle, contentText, route, null);
                            }
                            else if (nextJob != null) {
                                Job job = coreClient.getJobCache().getByUuid(nextJob.getUuid());
                                notifyOngoing(notificationIcon, contentTitle, contentText, null, job);
                            }
                            else notifyOngoing(notificationIcon, contentTitle, contentText, null, null);
                        }
                    }
                }
                else {
                    // With nothing to show, the ongoing notification is cancelled and the
                    // remembered text cleared.
                    ongoingNotificationContent = null;
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_ID_ONGOING);
                }
                return null;
            }
        }.execute();


    }

	private void notifyOngoing(int icon, String title, String text, Route currentRoute, Job currentJob) {
		Intent contentIntent = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(icon)
				.setOngoing(true)	// Making it "undeletable"
				.setColor(getResources().getColor(R.color.cdn_orange)); // For Lollipop and later the icon color

		// With a user, route or job actions are added; otherwise the notification simply opens the
		// status screen.
		if (coreClient != null && coreClient.getMe() != null) {
			if (currentRoute != null) {
				addRouteNotificationActions(currentRoute, mBuilder, text);
			} else if (currentJob != null) {
				addJobNotificationActions(currentJob, mBuilder);
			} else {
				mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
		}
		// Posted as the ongoing notification; from Android O on it needs a channel to be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(this));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Constants.NOTIFICATION_ID_ONGOING, mBuilder.build());
		
		ongoingNotificationContent = text;
	}

	private void addRouteNotificationActions(Route route,
			NotificationCompat.Builder mBuilder, String status) {
		if(route == null){
			return;
		}
		
		// No resource for this user means no actions and no content intent.
		RouteResource rres = route.getResource(coreClient.getMe());
		if(rres == null) return;
		
		if(route.isStateTracked()){			
			WorkResourceState state = (pendingRouteState != null ? pendingRouteState : rres.getState());

			Destination currentDestination = getCurrentDestination();
			int currentDestinationIdx = route.getDestinations().indexOf(currentDestination);
			
			// A previous button appears after the first destination.
			if(currentDestinationIdx > 0){
				Intent backIntent = new Intent(this, CoreService.class);
				backIntent.setAction("PREV_CURRENT_ROUTE");
				
				PendingIntent pendingBackIntent = PendingIntent.getService(this, 0, backIntent, Constants.FLAG_MUTABLE);
				mBuilder.addAction(R.drawable.ic_stat_hardware_keyboard_arrow_left, getString(R.string.RouteActionPrevious), pendingBackIntent);				
			}
			
			// From the second destination, or once in transit, the route moves forward; before
			// that only start is offered.
			if(currentDestinationIdx > 0 || (state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal())){
				// On the last destination, while the state is not yet FINISHED, stop replaces
				// next: with four destinations at index 3 and STARTED, prev and stop show.
				if(currentDestinationIdx == route.getDestinations().size() - 1 && (state == null || state.ordinal() < WorkResourceState.FINISHED.ordinal())){
					Intent stopIntent = new Intent(this, CoreService.class);
					stopIntent.setAction("STOP_CURRENT_ROUTE");
					PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, Constants.FLAG_MUTABLE);
					mBuilder.addAction(R.drawable.ic_stat_av_stop, getString(R.string.JobActionStop), pendingStopIntent);
				} else {
					Intent forwardIntent = new Intent(this, CoreService.class);
					forwardIntent.setAction("NEXT_CURRENT_ROUTE");
					PendingIntent pendingForwardIntent = PendingIntent.getService(this, 0, forwardIntent, Constants.FLAG_MUTABLE);
					mBuilder.addAction(R.drawable.ic_stat_hardware_keyboard_arrow_right, getString(R.string.RouteActionNext), pendingForwardIntent);
				}
			} else {
				Intent startIntent = new Intent(this, CoreService.class);
				startIntent.setAction("START_CURRENT_ROUTE");
				// Need the url to keep intents unique
				startIntent.setData(Uri.parse("cdn" + ".route://" + route.getUuid()));
				startIntent.putExtra("routeUuid", route.getUuid());
				PendingIntent pendingStartIntent = PendingIntent.getService(this, 0, startIntent, Constants.FLAG_MUTABLE);
				mBuilder.addAction(R.drawable.ic_stat_av_play_arrow, getString(R.string.JobActionStart), pendingStartIntent);
			}
			
			// A late resource colours the notification.
			if(route.resourceIsLate(rres)){
				mBuilder.setColor(getResources().getColor(R.color.state_late));
			}
		}
		
		// The current route opens the status screen, and any other route opens its own view.
		if(route.equals(coreClient.getRouteCache().getCurrentRoute())){
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			Intent noti = new Intent(CoreConfiguration.intentPackage + ".VIEW_ROUTE");
			noti.putExtra("routeUuid", route.getUuid());
			noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, noti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ));			
		}
	}

	private void addJobNotificationActions(Job job, NotificationCompat.Builder mBuilder) {
		
		if(job == null){
			return;
		}

		JobResource jres = job.getResource(coreClient.getMe());
		if(jres == null){
			return;
		}

		// The pending state, when set, decides which buttons are shown.
		WorkResourceState state = (pendingJobState != null ? pendingJobState : jres.getState());
		if(state == null){
			return;
		}
		
		if(job.isStateTracked()){
			// Start shows before STARTED or from PAUSED on, so a paused job can be started again.
			if (state.ordinal() < WorkResourceState.STARTED.ordinal() || state.ordinal() >= WorkResourceState.PAUSED.ordinal()){
				Intent startIntent = new Intent(this, CoreService.class);
				startIntent.setAction("START_CURRENT_JOB");
				// Need the url to keep intents unique
				startIntent.setData(Uri.parse("cdn" + ".job://" + job.getUuid()));
				startIntent.putExtra("jobUuid", job.getUuid());
				PendingIntent pendingStartIntent = PendingIntent.getService(this, 0, startIntent, Constants.FLAG_MUTABLE);				
				String startTitle = getString(R.string.JobActionStart);
				// With transit states, the start label follows the next step: before IN_TRANSIT it
				// reads in transit, before ON_STATION it reads on station.
				if(job.isTransitStatesUsed()){
					if(state.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()){
						startTitle = getString(R.string.JobActionInTransit);
					} else if(state.ordinal() < WorkResourceState.ON_STATION.ordinal()){
						startTitle = getString(R.string.JobActionOnStation);
					}
				}
				mBuilder.addAction(R.drawable.ic_stat_av_play_arrow, startTitle, pendingStartIntent);
			}
			
			// Pause shows from IN_TRANSIT up to, but not including, PAUSED.
			if(state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() < WorkResourceState.PAUSED.ordinal()){
				Intent stopIntent2 = new Intent(this, CoreService.class);
				stopIntent2.setAction("PAUSE_CURRENT_JOB");
				PendingIntent pendingStopIntent2 = PendingIntent.getService(this, 0, stopIntent2, Constants.FLAG_MUTABLE);				
				mBuilder.addAction(R.drawable.ic_stat_av_pause, getString(R.string.JobActionsPause), pendingStopIntent2);
			}

			// Stop shows from IN_TRANSIT up to, but not including, DAY_FINISHED.
			if(state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() < WorkResourceState.DAY_FINISHED.ordinal()){
				Intent stopIntent = new Intent(this, CoreService.class);
				stopIntent.setAction("STOP_CURRENT_JOB");
				PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, Constants.FLAG_MUTABLE);				
				mBuilder.addAction(R.drawable.ic_stat_av_stop, getString(R.string.JobActionStop), pendingStopIntent);
			}
		}

		// After the day is finished, a report button shows while the job's report is due.
		if(state.ordinal() >= WorkResourceState.DAY_FINISHED.ordinal() && job.isToBeReported() && !jres.isReportFinished()){
			Intent reportIntent = new Intent(CoreConfiguration.intentPackage + ".REPORT_JOB");
			reportIntent.putExtra("jobUuid", job.getUuid());
			PendingIntent pendingReportIntent = PendingIntent.getActivity(this, 0, reportIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
			mBuilder.addAction(R.drawable.ic_stat_glyphicons_152_check2x, getString(R.string.JobActionReport), pendingReportIntent);
		}

		if(job.resourceIsLate(jres)){
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			mBuilder.setColor(getResources().getColor(R.color.state_late));
		}

		// The current job opens the status screen, and any other job opens its own view.
		if(job.equals(coreClient.getJobCache().getCurrentJob())){
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			Intent noti = new Intent(CoreConfiguration.intentPackage + ".VIEW_JOB");
			noti.putExtra("jobUuid", job.getUuid());
			noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, noti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ));
		}		
	}

	public boolean shouldRetryLogin() {
		// A failed login stops automatic retries until loadPreferences or a new login attempt
		// clears loginFailed.
		if(loginFailed){
			return false;
		}
		
		if(coreClient != null && coreClient.isLoggedIn()){
			return false; // Already logged in
		}
		
		// Attempts are at least LOGIN_RETRY_INTERVAL apart.
		if(System.currentTimeMillis() - lastLoginTimeStamp <= LOGIN_RETRY_INTERVAL){
			return false; // Last login was moments ago		
		}
		
		// After more than 10 attempts without success, automatic retries stop.
		if(loginAttemptCount > 10){
			return false; // Too many attempts
		}
		
		// The status is taken from an UnexpectedResponseException cause only; any other cause
		// counts as -1.
		int status = -1;
		if(loginFailureCause != null){
			if(loginFailureCause instanceof UnexpectedResponseException){
				status = ((UnexpectedResponseException)loginFailureCause).getStatus(); 
			} else {
				status = -1;
			}
		}
		
		// A 401 means the stored credentials no longer work, so retrying would not help.
		if(status == 401){ // User credentials not valid anymore
			return false;
		}

		// Retry only if cached info, credentials, user and permissions are available
		if(isCachedInfoLoaded() && coreClient.hasCredentials() && coreClient.getMe() != null && coreClient.getPermissions() != null){
			return true;
		} else {
			return false;
		}
	}

	private void completeLogin(ServerResponse res) {
		// Success resets the failure state and the attempt count.
		loggingIn = false;
		loginFailed = false;
		everLoggedIn = true;
		loginAttemptCount = 0;
		ACRA.getErrorReporter().putCustomData("userName", coreClient.getCredentialsName());

		try {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_ID_SESSION_EXPIRED);
		} catch (Throwable t){
		}

		// Preferences are reloaded now that permissions are known, which can enable location.
		loadPreferences();
		
		User me = coreClient.getMe();
		if(me != null){
			if(me.getStatusActivityId() != null){
				Activity statusActivity = coreClient.getActivityCache().getActivityById(me.getStatusActivityId());
				setMaxAccuracyFlag(FLAG_MAXACCURACY_ACTIVITY, statusActivity != null ? statusActivity.isMaxAccuracy() : false);
			}
			
			// For Google logins, the avatar is updated to the stored Google photo when the user
			// has none, or a Google one that differs.
			if(isGoogleLogin() && (me.getAvatarUrl() == null || me.getAvatarUrl().contains("google"))){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if(prefs.contains("googlePhoto") && (me.getAvatarUrl() == null || !me.getAvatarUrl().equals(prefs.getString("googlePhoto", null)))){
					try {
						coreClient.queueUpdateMe(new HashMap<String, Object>(){{	
							put("avatarUrl", prefs.getString("googlePhoto", null));	 
						}});
					} catch (RestClientException e) {
						Log.e("CDN.service", "Failed to update avatar url", e);
					}			
				}
			}
		}
		Intent intent = new Intent(getApplicationContext().getPackageName() + ".LOGIN_COMPLETE");
		android.os.Message msg = android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_LOGIN_COMPLETE);
		Bundle data = new Bundle();
		msg.setData(data);
		
		// A null response means completion from a stored token, so there are no setup-guide or
		// password flags.
		if(res != null){
			LoginResponse lres = (LoginResponse)res;
			if(lres.isSetupGuide()){
				goingToSetupGuide = true;
				Log.d("CDN.service", "Setup Guide");
				data.putBoolean("setupGuide", true);	
				intent.putExtra("setupGuide", true);
			}
			
			if(lres.isPasswordChangeRequired()){
				Log.d("CDN.service", "Password change required");
				data.putBoolean("passwordChangeRequired", true);				
				intent.putExtra("passwordChangeRequired", true);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String nameStr = "";
		// Extension service names are stored as "[A][B]".
		if(coreClient.getExtensionServices() != null){
			for(ExtensionServiceAccount esa : coreClient.getExtensionServices()){
				nameStr += "[" + esa.getName() + "]";			
			}
		}

		// When completing from a stored token, the token in preferences marks the client logged
		// in.
		if (!coreClient.isLoggedIn()) {
		    // Read the token from preferences.
		    coreClient.setApiTokenAndLoggedIn(prefs.getString("apiToken", null));
		}
		
		
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("extensionServices", nameStr);
		if(hasPermission("testing")){
			prefEditor.putBoolean("testingAvailable", true);        	
		}
		// These two entries let loadCredentials resume this session on the next start.
		prefEditor.putBoolean("autoLogin", true); // Logged in
		prefEditor.putString("apiToken", coreClient.getApiToken());
		prefEditor.commit();
		
		if(me != null && me.getUserName() != null){
			intent.putExtra("username", me.getUserName());
			data.putString("username", me.getUserName());
		}
		sendBroadcast(intent);
		sendToClients(msg);

		if(gcmRegistration != null){
			gcmRegistration.register(getApplicationContext());
		}

		// The current route, or else the current job, is set again so its status and location side
		// effects apply.
		if(coreClient.getRouteCache() != null && coreClient.getRouteCache().getCurrentRoute() != null){
			Log.d("CDN.service", "Current route: " + coreClient.getRouteCache().getCurrentRoute().getTitleExtended());
			setCurrentRoute(coreClient.getRouteCache().getCurrentRoute());
		} else if(coreClient.getJobCache() != null && coreClient.getJobCache().getCurrentJob() != null){
			Log.d("CDN.service", "Current job: " + coreClient.getJobCache().getCurrentJob().getTitleExtended());
			setCurrentJob(coreClient.getJobCache().getCurrentJob());
		}
		
		// The first periodic save is a full interval away; the poller starts over and callbacks
		// waiting for ME_AVAILABLE run.
		lastSaveCacheTimestamp = System.currentTimeMillis();
		poller.reset();
		
		updateInitState();
	}

	private void loadCaches() {
		Log.d("CDN.service", "Loading caches from " + cachePath);
		long startTime = System.currentTimeMillis();
		// Loads all persisted caches from cachePath, then the document upload queue from the same
		// directory.
		int i = coreClient.load(cachePath, true);
		
		// With no activity cache the reported age is Long.MAX_VALUE.
		long age = coreClient.getActivityCache() != null ? coreClient.getActivityCache().getAge() : Long.MAX_VALUE;
				
		Log.d("CDN.service", "Loaded " + i + " caches in " + (System.currentTimeMillis() - startTime) + " ms, age " + age / 1000 + " s");
		
		int n = documentUploadQueue.load(cachePath);

		Log.d("CDN.service", "Loaded " + n + " documents in upload queue");
		
		// The cache-loaded message is sent from the handler's thread via post, not from the
		// loading task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendToClients(android.os.Message.obtain(null, CoreServiceRemoteHandler.CORE_MESSAGE_CACHE_LOADED));
			}
		});
	}

	public CoreClient getCoreClient() {
        synchronized (clientLock) { 
            return coreClient;
        }
    }

	public HttpClient getHttpClient() {
		synchronized (clientLock) { 
			return httpClient;
		}
	}

	public URLConnection getURLConnection(String url) throws MalformedURLException, IOException{
		URLConnection retval = null;
		// Server URLs get special handling: a path like "/x" becomes serviceUri + "/x", and a
		// simulator client returns null instead of a connection.
		if(url.startsWith("/") || url.startsWith(serviceUri)){
			synchronized (clientLock) {
				// This returns null from inside the lock, so callers must handle a null
				// connection.
				if(coreClient instanceof CoreSimulator){
					return null;
				} else if (url.startsWith("/")){
					retval = new URL(serviceUri + url).openConnection();					
				} else {
					retval = new URL(url).openConnection();				
				}
				retval.setConnectTimeout(CONNECTION_TIMEOUT);
				retval.setReadTimeout(SOCKET_TIMEOUT);
			}
		} else {
			retval = new URL(url).openConnection();		
			retval.setConnectTimeout(CONNECTION_TIMEOUT);
			retval.setReadTimeout(SOCKET_TIMEOUT);
		}
		return retval;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public long getCurrentLocationAge() {
		// With no fix yet the age is Long.MAX_VALUE.
		return (currentLocationTimeStamp > 0 ? System.currentTimeMillis() - currentLocationTimeStamp : Long.MAX_VALUE);
	}

	public boolean isMaxAccuracy() {
		return maxAccuracyFlags != 0;
	}

	public void setMaxAccuracyFlag(int flag, boolean b) {
		int oldFlags = maxAccuracyFlags;
		
		// Example: flags 0x01 plus 0x02 gives 0x03 with no message; clearing both gives 0, which
		// sends one.
		if(b){
			maxAccuracyFlags = maxAccuracyFlags | flag;
		} else {
			maxAccuracyFlags = maxAccuracyFlags & ~flag;			
		}

		// Only refresh location updates when max accuracy is switched on or off
		if((maxAccuracyFlags == 0 && oldFlags != 0) || (maxAccuracyFlags != 0 && oldFlags == 0)){
			handler.sendEmptyMessage(MESSAGE_LOCATION_UPDATE_INTERVALS_CHANGE);		
		}
	}

	public int getMaxAccuracyFlags() {
		return maxAccuracyFlags;
	}

	public void updateAccuracySettings(){
		// Only an active request is rebuilt; otherwise nothing happens.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() && mIsRecivingLocation){
			removeLocationUpdates();
			setupLocationUpdates();
		}
	}

	public boolean isSimulatedLocation() {
		return simulatedLocation;
	}

	public void addLocationUpdateListener(LocationUpdateListener l){
		// A listener already present is not added twice and is not fed the location again.
		if(!locationUpdateListeners.contains(l)){
			locationUpdateListeners.add(l);

            if(currentLocation != null){
                l.onLocationUpdate(currentLocation, isMaxAccuracy());
            }
		}	
	}

	public void addClient(Messenger client){
		if(!clients.contains(client)){
			clients.add(client);
		}	
	}

	public void removeClient(Messenger client){
		clients.remove(client);
	}

	protected void sendToClients(android.os.Message msg) {
		Iterator<Messenger> i = clients.iterator();
		while(i.hasNext()){
			Messenger m = i.next();
			try {
				m.send(msg);
			} catch (Exception e) {
				Log.w("CDN.service", "Failed to send message to client - dropping it");
				// Any send failure drops that client for good; it must register again.
				i.remove();
			}
		}			
	}

	public void removeLocationUpdateListener(LocationUpdateListener l){
		locationUpdateListeners.remove(l);
	}

	public boolean isLoggingIn() {
		return loggingIn;
	}

	public boolean isLoggingOut() {
		return loggingOut;
	}

	public boolean isLoginFailed() {
		return loginFailed;
	}

	public Throwable getLoginFailureCause() {
		return loginFailureCause;
	}

    public boolean isGoogleLogin() {
        return googleLogin;
    }

	public boolean isVehicleSet() {
		return vehicleSet;
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	public MessageReceivedListener getMessageReceivedListener() {
		return messageReceivedListener;
	}

	public void setMessageReceivedListener(MessageReceivedListener messageReceivedListener) {
		this.messageReceivedListener = messageReceivedListener;
	}

	public boolean hasExtensionService(String name) {
		if (coreClient == null) return false;
		return ( coreClient.getExtensionServiceByName(name) != null );
	}

	public boolean hasClientConfigurationExtraParameter(String name) {
		if (coreClient == null || coreClient.getClientConfiguration() == null) return false;
		return coreClient.getClientConfiguration().hasExtraParameter(name);
	}

	public boolean hasPermission(String permission) {
		if (coreClient == null) return false;
		return coreClient.hasPermission(permission);
	}

	public boolean hasGroupPermission(Long groupId, String permission) {
		if (coreClient == null)
			return false;
		return coreClient.hasGroupPermission(groupId, permission);
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		// Only records the value.
		if (gpsEnabled != this.gpsEnabled) {
			this.gpsEnabled = gpsEnabled;
		}
	}

	public List<Invite> getInvitations() {
		return invitations;
	}

	public Location getLastReportedLocation() {
		return lastReportedLocation;
	}

	public GeofenceHandler getGeofenceHandler() {
		return geofenceHandler;
	}

	public se.talromex.core.client.entities.Location getLastReportedCoreLocation() {
		return LocationMapper.createCoreLocation(lastReportedLocation);
	}

	public void setLastReportedCoreLocation(se.talromex.core.client.entities.Location location) {
		this.lastReportedLocation = LocationMapper.createAndroidLocation(location);
	}

	public CommunicationsLog getCommunicationsLog() { return communicationsLog; }

	public List<QueuedRequest> getFailedQueuedRequests() {
		return failedQueuedRequests;
	}

	public boolean isLocationEnabled() { return locationEnabled; }

	public void setLocationEnabled(boolean locationEnabled ) { this.locationEnabled = locationEnabled; }

	public boolean isNotifiedNewClientVersion() {
		return notifiedNewClientVersion;
	}

	public void dontNotifyNewClientVersion() {
		notifiedNewClientVersion = false;
		notNotifyingNewClientVersion = true;
	}

	public boolean isGoingToSetupGuide() {
		return goingToSetupGuide;
	}

	public void setGoingToSetupGuide(boolean goingToSetupGuide) {
		this.goingToSetupGuide = goingToSetupGuide;
	}

	public int getFlagCount() {
		return flagCount;
	}

	public void setFlagCount(int flagCount) {
		this.flagCount = flagCount;
	}

	public void increaseFlagCount() {
		flagCount++;
	}

	public Destination getCurrentDestination() {
		// The current destination lives on the user entity, so it is null without a user.
		return coreClient.getMe() != null ? coreClient.getMe().getCurrentDestination() : null;
	}

	public WorkResourceState getCurrentResourceState() {
		WorkResourceState resourceState = null;
		// A current job takes precedence over the route, and a pending state over the stored one.
		if(coreClient == null || coreClient.getJobCache() == null) return null;
		Job job = coreClient.getJobCache().getCurrentJob();
		if (job != null) {
			if (pendingJobState != null)
				resourceState = pendingJobState;
			else {
				JobResource jobResource = job.getResource(coreClient.getMe());
				if (jobResource != null)
					resourceState = jobResource.getState();
			}
		} else {
			if (pendingRouteState != null)
				resourceState = pendingRouteState;
			else {
				Route route = coreClient.getRouteCache().getCurrentRoute();
				if (route != null) {
					RouteResource routeResource = route.getResource(coreClient.getMe());
					if (routeResource != null)
						resourceState = routeResource.getState();
				}
			}
		}
		return resourceState;
	}

	public void setCurrentDestinationAndUpdateStates(Destination destination) {
		Destination lastDestination = getCurrentDestination();
		setCurrentDestination(destination);

		// Handle requested automatic status changes
		autoStateHandler.onDestinationChange(lastDestination, destination);
	}

	public void setCurrentDestination(Destination destination) {
		User me = coreClient.getMe();
		if (me == null) return;
		if (destination != null) {
			// On a route, the destination's job becomes current and the destination id is recorded
			// on the route resource.
			if (me.getCurrentRouteId() != null) {
				// On Route
				setCurrentJobId(destination.getJobId()); // Will set current job, resource, title
				Route route= coreClient.getRouteCache().getById(me.getCurrentRouteId());
				if (route != null) {
					RouteResource routeResource = route.getResource(me);
					if (routeResource != null) {
						routeResource.setStateDestinationId(destination.getId());
					}
					coreClient.getRouteCache().merge(route);
				}
			}
			me.setCurrentDestination(destination);
		} else {
			me.setCurrentDestination(null);
		}
		// Stamped for every call, including clearing.
		currentDestinationSetTime = System.currentTimeMillis();
	}

	private void setCurrentJobId(Long jobId) {
		if (jobId != null)
			setCurrentJob(coreClient.getJobCache().getById(jobId));
		else
			setCurrentJob(null);
	}

	/**
	 * Clearing MESSAGE_REPORT_PENDING_JOB_STATE and pendingJobState pairs them the same way clearPendingJobState does.
	 * This happens before the null check on me, so any pending job state is dropped even when
	 * there is no user.
	 */
	public void setCurrentJob(Job job) {
		// Cancel any pending job state message
		handler.removeMessages(MESSAGE_REPORT_PENDING_JOB_STATE);
		pendingJobState = null;

		User me = coreClient.getMe();
		if (me == null) return;

		// The previous job is captured before the change for the auto-state handler.
		Job lastJob = coreClient.getJobCache().getCurrentJob();

		if (job != null) {
			Log.i("CDN.service", "Current job " + job.getId() + " " + job.getTitleExtended());
			me.setCurrentJobId(job.getId());

			// Save current job to cache immediately
			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache)
				((JobSqliteCache)coreClient.getJobCache()).setCurrentJob(job);

			// When assigning current job we also want to start tracking the resource state
			JobResource jobResource = job.getResource(me.getId());
			// The user's resource state starts tracking the new job, or null when the user has no
			// resource on it.
			me.setCurrentJobResourceState((jobResource != null) ? jobResource.getState() : null);

			me.setCurrentJobTitle(job.getTitleExtended());

			// A current route that does not contain the job stops being current.
			if (me.getCurrentRouteId() != null) {
				Route route = coreClient.getRouteCache().getCurrentRoute();
				if (route != null && route.containsJobId(job.getId())) {
					// Current route
				} else {
					// Current route is not the route of the Job so we remove it
					me.setCurrentRouteId(null);
					me.setCurrentRouteTitle(null);
				}
			}

			// The auto-state handler hears only a real change of job.
			if (!job.equals(lastJob)) {
				// Handle requested automatic status changes
				autoStateHandler.onCurrentJobChanged(lastJob, job);
			}
			if (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL) {
				// Don't overwrite a manually set status; only set it for an active job resource or an untracked job
				if ( (jobResource != null && jobResource.active()) || !job.isStateTracked() )
					setStatus(job.getActivityId(), ActivitySource.JOB, null, null, false);
			}

			// The new current job is queued to the server only with the SQLite job cache.
			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache) {
				try {
					coreClient.getJobCache().queueCurrentJob(coreClient.getJobCache().getCurrentJob());
				} catch (RestClientException e) {
				}
			}
			Log.d("CDN.service", "current job " + coreClient.getJobCache().getCurrentJob());
			Log.d("CDN.service", "activity " + job.getActivityId() + " source " + statusActivitySource);
		} else {
			// No current job
			Log.i("CDN.service", "No current job");
			me.setCurrentJobId(null);
			me.setCurrentJobResourceState(null);
			me.setCurrentJobTitle(null);

			if(coreClient.getJobCache() != null && coreClient.getJobCache() instanceof JobSqliteCache) {
				((JobSqliteCache)coreClient.getJobCache()).setCurrentJob(null);
				try {
					coreClient.getJobCache().queueCurrentJob((Job) null);
				} catch (RestClientException e) {
				}
			}

			// Handle requested automatic status changes
			if (lastJob != null)
				autoStateHandler.onCurrentJobChanged(lastJob, job);

			// A status set by the job being cleared falls back to an untracked route's activity,
			// or is cleared when there is no route.
			if (statusActivitySource != null && statusActivitySource == ActivitySource.JOB) {
				// The status is controlled by the job that is removed, remove the status too
				if (me.getCurrentRouteId() != null) {
					// There is a Route so set the activity id to the one of the Route
					Route lastRoute = coreClient.getRouteCache().getCurrentRoute();
					if (lastRoute != null) {
						if (!lastRoute.isStateTracked()) {
							setStatus(lastRoute.getActivityId(), ActivitySource.ROUTE, null, null, false);
						}
					}
				} else {
					// No Route either so clear out status completely
					setStatus(null, null, null, null, false);
				}
			}
		}

		// The destination is kept only when both a route and a route job (or no job) apply.
		if ( me.getCurrentRouteId() == null
				|| ( job != null && job.getRouteId() == null ) ) {
			me.setCurrentDestination(null);
		}

		// The job cache file "<cachePath>/Job" is saved in a task after each change.
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					coreClient.getJobCache().save(cachePath + File.separator + Job.class.getSimpleName());
				} catch (Exception e) {
					Log.e("CDN.service", "Failed to save JobCache after setCurrentJob", e);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * MESSAGE_REPORT_PENDING_ROUTE_STATE and pendingRouteState are cleared together, as in clearPendingRouteState, even
	 * when there is no user.
	 */
	public void setCurrentRoute(Route route) {
		// Cancel any pending route state message
		handler.removeMessages(MESSAGE_REPORT_PENDING_ROUTE_STATE);
		pendingRouteState = null;

		User me = coreClient.getMe();
		// Pending route state is dropped before this check, even without a user.
		if (me == null) return;
		if (route != null) {
			me.setCurrentRouteId(route.getId());
			me.setCurrentRouteTitle(route.getTitleExtended());
			RouteResource routeResource = route.getResource(me.getId());
			if (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL) {
				// We also don't want to overwrite the status of a manual status controlled Route
				if ( (routeResource != null && routeResource.active()) || !route.isStateTracked() )
					setStatus(route.getActivityId(), ActivitySource.ROUTE, null, null, false);
			}
			// A current job that is not on the new route stops being current.
			if (me.getCurrentJobId() != null && !route.containsJobId(me.getCurrentJobId())) {
				// Job not on Route so we remove it
				setCurrentJob(null);
			}
			// The route resource's recorded destination becomes current again.
			Long destinationId = (routeResource != null ? routeResource.getStateDestinationId() : null);
			if (destinationId != null) {
				Destination destination = route.getDestinationById(destinationId);
				if (destination != null) {
					setCurrentDestination(destination);
				}
			}
			// We have a current Route so we enable location updates
			locationEnabled = true;
			setupLocationUpdates();
		} else {
			me.setCurrentRouteId(null);
			me.setCurrentRouteTitle(null);
			me.setCurrentJobId(null);
			me.setCurrentJobResourceState(null);
			me.setCurrentJobTitle(null);
			me.setCurrentDestination(null);
			// A status set by a job or route is cleared; a manual one stays.
			if (statusActivitySource != null && statusActivitySource != ActivitySource.MANUAL) {
					setStatus(null, null, null, null, false);
			}
		}

		// The auto-state handler is told on every call, including clearing.
		autoStateHandler.onCurrentRouteChanged(route);

		// The route cache file "<cachePath>/Route" is saved after each change.
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					coreClient.getRouteCache().save(cachePath + File.separator + Route.class.getSimpleName());
				} catch (Exception e) {
					Log.e("CDN.service", "Failed to save RouteCache after setCurrentRoute", e);
				}
				return null;
			}
		}.execute();
	}

	public DocumentUploadQueue getDocumentUploadQueue() {
		return documentUploadQueue;
	}

	/**
	 * Called when connected to Google APIs, starts location updates
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("CDN.service", "Connected to GoogleApi");
		// The last known location seeds currentLocation directly, without listeners or track
		// points; updates are then requested.
		currentLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
		if ( currentLocation != null ) {
			currentLocationTimeStamp = System.currentTimeMillis();
		}
		setupLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason.
		Log.d("CDN.service", "Disconnected from GoogleApi");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
		// onConnectionFailed.
		Log.e("CDN.service", "Google API connection failed");
	}

	public boolean isAutoUpdateLocked() {
		return autoStateHandler.autoUpdateLocked;
	}

	public void setAutoUpdateLocked(boolean autoUpdateLocked) {
		autoStateHandler.autoUpdateLocked = autoUpdateLocked;
		// Persist the setting
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Persisted so loadPreferences restores it next time.
		editor.putBoolean("autoUpdateLocked", autoUpdateLocked);
		editor.commit();
	}

	public boolean isAutoUpdateJobResourceState() {
		return autoStateHandler.autoUpdateJobResourceState;
	}

	public boolean isAutoSelectNextDestination() {
		return autoStateHandler.autoSelectNextDestination;
	}

	public long getCurrentDestinationSetTime() {
		return currentDestinationSetTime;
	}

	public WorkResourceState getPendingRouteState() {
		return pendingRouteState;
	}

	public WorkResourceState getPendingJobState() {
		return pendingJobState;
	}

	public void clearPendingRouteState() {
		handler.removeMessages(MESSAGE_REPORT_PENDING_ROUTE_STATE);
		pendingRouteState = null;
	}

	public void clearPendingJobState() {
		handler.removeMessages(MESSAGE_REPORT_PENDING_JOB_STATE);
		pendingJobState = null;
	}

	public AutoStateHandler getAutoStateHandler() {
		return autoStateHandler;
	}

	public ActivitySource getStatusActivitySource() {
		return statusActivitySource;
	}

	public boolean isCachedInfoLoaded() {
		return cachedInfoLoaded;
	}

	public String getCachePath() {
		return cachePath;
	}

	public Poller poller() {
		return poller;
	}

	public void setLanguageVariant(LanguageVariant languageVariant) {
		this.languageVariant = languageVariant;
	}

	public String getLanguageVariant() {
		// Returns an empty string when no language variant is known.
		return languageVariant != null ? languageVariant.name() : "";
	}

	public List<TrackLocation> getTrackLocations() {
		return trackLocations;
	}

	public boolean isImpersonated() {
		return impersonated;
	}

	public List<Message> getIncomingMessages() {
		return incomingMessages;
	}

	public ReportTask getActiveReportTask() {
		return activeReportTask;
	}

	public C2DMRegistration getGcmRegistration() {
		return gcmRegistration;
	}

	public boolean isEverLoggedIn() {
		return everLoggedIn;
	}
}
