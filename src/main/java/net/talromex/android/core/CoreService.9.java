package net.talromex.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.event.PushEntityUpdate;

import se.talromex.common.LanguageVariant;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

/**
 * CoreService is a background service that provides access to the CORE server for the other components of a connected
 * CORE client.
 * It keeps a CoreClient instance that handles the connection to the server.
 * It reports state to the server. It handles login, retrieval of invitations, message handling and location
 * reporting.
 * It posts notifications.
 * The application configures the service using the static CoreConfiguration class.
 */
public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Constants used in various places
     */
    public static class Constants {
        /**
         * The API version implemented by this class
         */
        public static final int API_VERSION = 11;

        public final static int FLAG_IMMUTABLE;

        public final static int FLAG_MUTABLE;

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

        /**
         * These bounds span the core notification IDs 51 to 63. New IDs belong inside this range,
         * or the bounds must move with them.
         */
        public static final int firstCoreNotificationID = NOTIFICATION_ID_ONGOING;
        public static final int lastCoreNotificationID = NOTIFICATION_ID_STATUS;

        static {
            // On Android S and later these are the platform PendingIntent mutability flags. On
            // older releases both are 0, so OR-ing them into PendingIntent flags leaves the flags
            // unchanged there.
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
    public enum ActivitySource {
        MANUAL, JOB, ROUTE
    }

    CoreClient coreClient;
    private long lastLoginTimeStamp;
    private String cachePath;
    private String queuePath;
    private int loginAttemptCount;
    private WorkResourceState pendingJobState;
    private WorkResourceState pendingRouteState;

    private ReportTask activeReportTask = null;

    public class FetchInvitationsTask extends BackgroundTask {

        public FetchInvitationsTask() {
            super(CoreService.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // invitations is replaced only after a successful fetch. On a REST error the previous
            // entries remain.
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

    private class ReportLocationTask extends ReportTask {

        private final ArrayList<TrackLocation> tracklocs;
        private final Location reportLocation;
        private final se.talromex.core.client.entities.Location location;

        public ReportLocationTask() {
            super("location", null);
            // A new track point is queued only when there is no previous one, or when both
            // latitude and longitude differ from it by more than 0.000001 degrees. currentLocation
            // must be non-null before this task is constructed.
            if (lastTrackLocation == null || (Math.abs(currentLocation.getLatitude() - lastTrackLocation.getLatitude()) > 0.000001 && Math.abs(currentLocation.getLongitude() - lastTrackLocation.getLongitude()) > 0.000001)) {
                TrackLocation tl = makeTrackLocation(currentLocation);
                trackLocations.add(tl);
                lastTrackLocation = tl;
            }
            // The snapshot is what gets sent. Points queued after construction are not in it, so
            // the removeAll on success cannot drop points the server has not received.
            tracklocs = (ArrayList<TrackLocation>) trackLocations.clone();
            reportLocation = currentLocation;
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
                        // A 403 turns location reporting off and yields a null response without an
                        // exception. onPostExecute then sees locationEnabled false and removes
                        // location updates, while the queued track points stay in trackLocations.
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
            if (response != null && response.ok()) {
                // Only the sent snapshot is removed. Points added while the request was in flight
                // remain queued for the next report.
                trackLocations.removeAll(tracklocs);
                lastReportedLocation = reportLocation;
            } else {
                // Any failure other than a 403 keeps updates running and the points queued, so
                // they are retried by a later report.
                if (!locationEnabled) {
                    Log.i("CDN.service", "Disabling location updates");
                    removeLocationUpdates();
                }
            }
        }

    }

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

                            // This is assigned on the background thread, before onPostExecute
                            // runs.
                            languageVariant = response.getLanguageVariant();
                            return response;
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the main thread before the background login. It resets the failure
            // state, counts the attempt, and records everLoggedIn even if this attempt then fails.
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
            // The branch order matters. A response that is not ok comes first. throwable can only
            // be set when the runner threw, and then the response is null. A null response without
            // a throwable is handled third.
            if (response != null && !response.ok()) {
                loginFailed = true;
                Intent i = new Intent(getApplicationContext().getPackageName() + ".LOGIN_FAILED");
                // Clients get message what=5 whose arg1 mirrors the broadcast errcode, with the
                // same message text in the data Bundle.
                android.os.Message m = android.os.Message.obtain(null, 5);
                Bundle data = new Bundle();
                m.setData(data);
                // Error codes are matched by the exact server message text: 100, 101 or 102. Any
                // other text sends LOGIN_FAILED without an errcode extra, but with the message
                // when one is present.
                if ("Access denied".equals(response.getMessage())) {
                    i.putExtra("errcode", 100);
                    m.arg1 = 100;
                } else if ("Need to accept license agreement".equals(response.getMessage())) {
                    i.putExtra("errcode", 101);
                    m.arg1 = 101;
                } else if ("Account blocked".equals(response.getMessage())) {
                    i.putExtra("errcode", 102);
                    m.arg1 = 102;
                }
                if (response.getMessage() != null) {
                    i.putExtra("message", response.getMessage());
                    data.putString("message", response.getMessage());
                }
                sendBroadcast(i);
                sendToClients(m);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = settings.edit();
                // A rejected login clears autoLogin so the stored credentials are not retried
                // automatically, and it drops the cache and queue paths.
                editor.remove("autoLogin");
                editor.commit();
                cachePath = queuePath = null;
            } else if (throwable != null) {
                loginFailed = true;
                String message = ErrorMessages.format(CoreService.this, net.talromex.android.lib.core.R.string.LoginFailed, throwable, false);
                loginFailureCause = throwable;
                Intent i = new Intent(getApplicationContext().getPackageName() + ".LOGIN_FAILED");
                android.os.Message m = android.os.Message.obtain(null, 5);
                Bundle data = new Bundle();
                i.putExtra("message", message);
                i.putExtra("errcode", 103);
                m.arg1 = 103;
                data.putString("message", message);
                m.setData(data);
                sendBroadcast(i);
                sendToClients(m);
                // autoLogin is cleared only when the server answered with an unexpected response.
                // Other exceptions, such as communication errors, keep autoLogin.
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
                android.os.Message m = android.os.Message.obtain(null, 5);
                Bundle data = new Bundle();
                i.putExtra("message", "Null response from server");
                i.putExtra("errcode", 103);
                m.arg1 = 103;
                data.putString("message", "Null response from server");
                m.setData(data);
                sendBroadcast(i);
                sendToClients(m);
                // A null response without an exception drops the paths but keeps autoLogin.
                cachePath = queuePath = null;
            } else {
                Log.d("CDN.service", "Successful login");
                completeLogin(response);
            }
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
     * Report tasks perform a reporting operation in the background and process the server response on completion.
     */
    public class ReportTask extends AsyncTask<Void, Void, ServerResponse> {

        ReportRunner runner;

        Throwable throwable;
        private String name;

        public ReportTask(String name, ReportRunner runner) {
            this.name = name;
            this.runner = runner;
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            // A null runner yields a null response with throwable still null. ReportLocationTask
            // passes null to the superclass and assigns runner afterwards in its constructor.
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
            // Only the first task started claims activeReportTask. A task clears the field only if
            // it still holds it, on completion or on cancellation.
            if (activeReportTask == null) {
                activeReportTask = this;
            }
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            // This runs for every report, whether it succeeded or failed, before the response is
            // examined.
            setStandardOngoingNotification();
            if (response != null) {
                if (response.getMessages() != null && !response.getMessages().isEmpty()) {
                    if (hasPermission("receive_messages")) {
                        acceptIncomingMessages(response.getMessages());
                    }
                }
                if (response.getInvitationCount() != null) {
                    // The notification and the fetch happen only when the count rises above the
                    // last seen value. lastInvitationCount is updated on any reported count,
                    // including decreases, so a later rise notifies again. For example, 2 then 1
                    // then 2 notifies on both rises to 2.
                    if (response.getInvitationCount() > lastInvitationCount) {
                        Log.d("CDN.service", response.getInvitationCount() + " invitations");
                        FetchInvitationsTask task = new FetchInvitationsTask();
                        task.execute();
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                        int title = (response.getInvitationCount() > 1 ? net.talromex.android.lib.core.R.string.NewInvitations : net.talromex.android.lib.core.R.string.NewInvitation);
                        int text = (response.getInvitationCount() > 1 ? net.talromex.android.lib.core.R.string.YouHaveInvitations : net.talromex.android.lib.core.R.string.YouHaveAnInvitation);
                        Intent i = new Intent(CoreConfiguration.intentPackage + ".VIEW_STATUS");
                        // On Android S and later the PendingIntent is explicitly mutable.
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
                        // same request code 0.
                        PendingIntent intent = PendingIntent.getActivity(CoreService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | Constants.FLAG_MUTABLE);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CoreService.this)
                                .setContentTitle(getString(title))
                                .setContentText(MessageFormat.format(getString(text), response.getInvitationCount()))
                                .setTicker(MessageFormat.format(getString(text), response.getInvitationCount()))
                                .setSmallIcon(net.talromex.android.lib.core.R.drawable.ic_stat_social_add_person)
                                .setContentIntent(intent)
                                ;
                        if (settings.getBoolean("messageSound", true)) {
                            notificationBuilder.setSound(Uri.parse("android.resource://" + CoreService.this.getPackageName() + "/" + net.talromex.android.lib.core.R.raw.cdn_system_message_notification));
                        }
                        if (settings.getBoolean("messageVibrate", true)) {
                            // The pattern is a 0 ms delay followed by alternating 200 ms vibrate
                            // and 200 ms pause, which gives three 200 ms pulses.
                            notificationBuilder.setVibrate(new long[]{0, 200, 200, 200, 200, 200});
                        }
                        // Notification channels exist only from API 26. Older releases ignore
                        // channels.
                        if (Build.VERSION.SDK_INT >= 26) {
                            notificationBuilder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(CoreService.this));
                        }
                        nm.notify(Constants.NOTIFICATION_ID_INVITATIONS, notificationBuilder.build());
                    }
                    lastInvitationCount = response.getInvitationCount();
                }

                // The flags below suppress repeat prompts. A prompt is shown only when the
                // server-offered version is strictly greater than the installed versionCode.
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

    public enum InitState {
        SERVICE_CONNECTED, CLIENT_CREATED, ME_AVAILABLE
    }

    /**
     * state is the initialization stage the runnable waits for. postView is optional and may be
     * null.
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

    private class FetchCurrentJobTask extends BackgroundTask {

        FetchCurrentJobTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            User me = coreClient.getMe();
            if (me != null && me.getCurrentJobId() != null) {
                try {
                    Job cj = coreClient.getJobCache().fetchCurrent();
                    boolean have = false;
                    for (JobResource r : cj.getResources()) {
                        if (r.getUserId() != null && r.getUserId().equals(me.getId())) {
                            have = true;
                        }
                    }
                    // The current job is cleared when none of its resources belongs to the
                    // logged-in user.
                    if (!have) {
                        setCurrentJob(null);
                    }
                } catch (UnexpectedResponseException ex) {
                    ex.printStackTrace();
                    // On 403 the job is removed locally and the removal is published, so
                    // subscribers can drop it too.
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

    /**
     * This is for in-process binding only. getService hands out the service instance directly.
     */
    public class LocalBinder extends Binder {
        CoreService getService() {
            return CoreService.this;
        }
    }

    public interface MessageReceivedListener {
        void onMessagesReceived();
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location, boolean reported);
    }

    private static class TimedTaskHandler extends Handler {

        /**
         * The weak reference keeps delayed messages from holding the service alive. Messages that
         * arrive after the service has been collected are ignored.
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
                // what=1 is the periodic tick. It reschedules itself: 1 s while the poller round
                // is incomplete, otherwise 5 s. A null poller counts as complete.
                case 1:
                    Log.v("CDN.service", "tick");
                    service.scheduleReports();
                    service.checkLateForJob();
                    service.checkCurrentDeletedOrClosed();
                    service.setStandardOngoingNotification();
                    service.periodicallySaveCache();
                    boolean isRoundComplete = true;
                    if (service.poller != null)
                        isRoundComplete = service.poller.isRoundComplete();

                    sendEmptyMessageDelayed(1, !isRoundComplete ? 1 * 1000 : 5 * 1000);
                    break;
                case 2:
                    service.updateConfiguration();
                    break;
                case 3:
                    // This collapses duplicate setup requests that are already queued, so location
                    // setup runs once per burst.
                    removeMessages(3);
                    if (service.locationEnabled) {
                        service.setupLocationUpdates();
                    }
                    break;
                // what=4 and what=5 apply a pending state to the user's resource on the current
                // job or route and report it as "Auto". Nothing happens if the job or route, the
                // pending state, or the user's resource is missing.
                case 4:
                    Job cj = service.coreClient.getJobCache().getCurrentJob();
                    if (cj != null && service.pendingJobState != null) {
                        JobResource cjr = cj.getResource(service.coreClient.getMe());
                        if (cjr != null) {
                            cjr.setState(service.pendingJobState);
                            cj.updateDeterminedState();
                            service.reportCurrentJobState("Auto");
                        }
                    }
                    break;
                case 5:
                    Route cr = service.coreClient.getRouteCache().getCurrentRoute();
                    if (cr != null && service.pendingRouteState != null) {
                        RouteResource rr = cr.getResource(service.coreClient.getMe());
                        if (rr != null) {
                            rr.setState(service.pendingRouteState);
                            cr.updateDeterminedState();
                            service.reportCurrentRouteState("Auto");
                        }
                    }

            }
            super.handleMessage(msg);
        }
    }

    private int lastInvitationCount;
    /**
     * Current location
     */
    private Location currentLocation = null;
    /**
     * Last reported location
     */
    private Location lastReportedLocation = null;
    /**
     * Array list of track locations to send
     */
    private ArrayList<TrackLocation> trackLocations = new ArrayList<>();
    /**
     * Location services enabled?
     */
    private boolean locationEnabled = false;
    /**
     * True if currently logging in
     */
    private boolean loggingIn = false;
    /**
     * True if last login failed
     */
    private boolean loginFailed = false;
    /**
     * Set to the cause of login failure
     */
    private Throwable loginFailureCause;
    /**
     * True when logging out
     */
    private boolean loggingOut = false;

    /**
     * The last location used for transmitting as tracklocation
     */
    private TrackLocation lastTrackLocation = null;
    /**
     * Set to prevent client version notifications
     */
    private boolean notifiedNewClientVersion = false;
    /**
     * When set, this suppresses the new-version notification just as notifiedNewClientVersion
     * does.
     */
    private boolean notNotifyingNewClientVersion = false;

    private LanguageVariant languageVariant;

    private Poller poller = new Poller(this);

}
