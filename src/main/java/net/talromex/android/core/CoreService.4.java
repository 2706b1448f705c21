package net.talromex.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Invite;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.restclient.QueuedRequest;
import se.talromex.restclient.RestClientException;

public class CoreService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    CoreClient coreClient;
    private boolean impersonated;
    private TimedTaskHandler handler = new TimedTaskHandler(this);
    private int reportInterval = 60000;
    private Location currentLocation = null, lastReportedLocation = null;
    private boolean locationEnabled = false;
    private boolean loggingIn = false, loginFailed = false;
    private long lastScheduledRequestTime;
    private ReportTask activeReportTask = null;
    private boolean vehicleSet = false;
    private boolean loadingCache = false;
    private int lastInvitationCount;
    private List<Invite> invitations = Collections.synchronizedList(new ArrayList<Invite>());
    // queued requests that have encountered errors
    private List<QueuedRequest> failedQueuedRequests = Collections.synchronizedList(new ArrayList<QueuedRequest>());
    private boolean notifiedFailedQueuedRequests = false;
    private AutoStateHandler autoStateHandler = new AutoStateHandler(this);
    private DocumentUploadQueue documentUploadQueue = new DocumentUploadQueue(this);
    private Poller poller = new Poller(this);
    private List<Long> notifiedLateJobIds = new ArrayList<>();

    private class ExecuteQueueTask extends BackgroundTask {
        private ExecuteQueueTask() {
            super(CoreService.this);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            int executed = coreClient.getRestClient().executeQueue();
            if (executed > 0)
                Log.i("CDN.service", "Sent " + executed + " queued requests");
            return null;
        }
    }

    public enum ActivitySource {
        MANUAL, JOB, ROUTE
    }

    public ActivitySource statusActivitySource;

    public static class CoreConfiguration {
        public static String defaultServiceUri;
        public static String apiKey;
        public static String clientId;
        public static String helpUri;
        public static String intentPackage;
    }

    private WorkResourceState pendingJobState;
    private WorkResourceState pendingRouteState;

    // Google Play Services
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private boolean mIsRecivingLocation = false;


    public void setupLocationUpdates() {
        Log.d("CDN.Service", "Attempting to start new Location Update Service");
        // Stop current location updates before requesting new ones
        if (mIsRecivingLocation) {
            removeLocationUpdates();
        }
        // If GoogleApi Exists and is connected and the service isnt getting location
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && !mIsRecivingLocation) {
            // Create the location request
            createLocationRequest();
            // Request location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Set only after the request is made, so a failed setup leaves the next call free to
            // request again.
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
        if (!AndroidUtils.isNetworkConnected(this)) {
            Log.v("CDN.service", "Network disconnected");
            return;
        }
        // Back-off doubles from 5 s with each consecutive failure. A fail count of 1 waits 5000
        // ms, 3 waits 20000 ms, and 7 would be 320000 ms, which the cap below cuts to 300000 ms.
        // The wait is measured from the last call that got past these checks.
        if (coreClient.getRestClient().getFailCount() > 0) {
            // back off in the face of errors
            long minWait = (long) (1000 * 5 * Math.pow(2, coreClient.getRestClient().getFailCount() - 1));
            if (minWait > 5 * 60 * 1000) // max 5 minute wait
                minWait = 5 * 60 * 1000;
            if (System.currentTimeMillis() - lastScheduledRequestTime < minWait)
                return;
            Log.d("CDN.service", "Backoff time " + minWait);
        }
        if (activeReportTask != null) {
            Log.d("CDN.service", "Active report task: " + activeReportTask.name);
            return;
        }
        // Stamped only after the back-off and active-task checks pass, so skipped calls do not
        // push the back-off window further out.
        lastScheduledRequestTime = System.currentTimeMillis();
        if (coreClient.isLoggedIn() && coreClient.getApiToken() == null && !isLoggingIn()) {
            // that should never really happen, but to make sure, if it does
            // happen we need to login
            Log.w("CDN.service", "Was logged in but no API token!?");
            // Treats the session as unusable, so a fresh login happens instead of requests without
            // a token.
            coreClient.invalidateLogin();
        }
        if (!coreClient.isLoggedIn()) {
            // not logged in or we don't know if we are (for instance if the
            // network was down when the app or service was started)
            Log.d("CDN.service", "Not logged in. " + (loggingIn ? "Logging in. " : "") + (loginFailed ? "Login failed. " : "") + (coreClient.hasCredentials() ? "Have credentials. " : "") + (shouldRetryLogin() ? "Will retry." : ""));
            // Nothing else is sent until logged in. A login starts only if none is running and a
            // retry is allowed.
            if (!loggingIn && shouldRetryLogin()) {
                // no pending login
                login();
            }
            return;
        }
        // At most one network action starts per call. The order is a location report, then an idle
        // report once reportInterval (60000 ms) has passed since the last attempted report, then
        // queued requests, document uploads and finally a poll.
        if (locationEnabled && !loadingCache && !impersonated && coreClient.getMe() != null && coreClient.getMe().isLocationShared() && shouldReportLocation(currentLocation, lastReportedLocation) && coreClient != null) {
            // only report location if authenticated
            new ReportLocationTask().execute();
        } else if (System.currentTimeMillis() - coreClient.getLastAttemptedReportTimeStamp() > reportInterval && !impersonated) {
            // This compares object identity, so any new Location instance counts as unreported
            // even at the same place. Its fix time is sent with the idle report only when location
            // sharing is on.
            if (currentLocation != null && currentLocation != lastReportedLocation && !impersonated && coreClient.getMe() != null && coreClient.getMe().isLocationShared()) {
                // report idle with the last known location
                new ReportIdleTask(currentLocation.getTime()).execute();
            } else {
                // no new location to share, just report idle
                new ReportIdleTask(null).execute();
            }
        } else {
            // Queued requests are held back while the poller is busy; a document upload or a poll
            // tick runs instead.
            if (coreClient.getRestClient().hasUnsentQueuedRequest() && coreClient.isLoggedIn() && poller != null && !poller.isBusy()) {
                new ExecuteQueueTask().execute();
            } else if (documentUploadQueue.size() > 0) {
                documentUploadQueue.uploadNextDocument();
            } else {
                poller.tick();
            }
        }
        // The failed-requests notification (id 58) is posted once per run of failures. It is
        // cancelled only when the list is empty again, which also re-arms it.
        if (!failedQueuedRequests.isEmpty()) {
            if (!notifiedFailedQueuedRequests) {
                notifyFailedQueuedRequests();
                notifiedFailedQueuedRequests = true;
            }
        } else {
            if (notifiedFailedQueuedRequests) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(58);
            }
            notifiedFailedQueuedRequests = false;
        }
    }

    public void autoReportJobState(WorkResourceState state) {
        // Each call replaces the pending state and restarts the 10000 ms delay, so only the last
        // state given within 10 s is kept.
        handler.removeMessages(4);
        pendingJobState = state;
        handler.sendEmptyMessageDelayed(4, 10000);
        Log.i("CDN.service", "Pending job state: " + state);
    }

    public void autoReportRouteState(WorkResourceState state) {
        // Same delay and replacement as for jobs, using message 5.
        handler.removeMessages(5);
        pendingRouteState = state;
        handler.sendEmptyMessageDelayed(5, 10000);
        Log.i("CDN.service", "Pending route state: " + state);
    }

    public void reportCurrentJobState(String comment) {
        // Cancels a pending delayed automatic report so it does not follow this explicit one.
        handler.removeMessages(4);
        autoStateHandler.onReportCurrentState();
        Job currentJob = coreClient.getJobCache().getCurrentJob();
        if (currentJob != null) {
            JobResource myResource = currentJob.getResource(coreClient.getMe());
            if (myResource != null) {
                // A pending automatic state overrides the resource's state and is merged into the
                // cache before it is reported.
                if (this.pendingJobState != null) {
                    myResource.setState(this.pendingJobState);
                    coreClient.getJobCache().merge(currentJob);
                }
                reportJobState(myResource.getState(), currentJob, true, false, comment);
                // A manual status is never replaced by the job's activity. A null source, meaning
                // no status, lets the job set one.
                if (currentJob.isStateTracked() && (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL))
                    setStatus(myResource.active() ? currentJob.getActivityId() : null, ActivitySource.JOB, null, null, false);
            }
        }
        // Cleared even when there is no current job or resource, so such a pending state is
        // dropped rather than kept.
        this.pendingJobState = null;
    }

    public void reportJobState(WorkResourceState state, Job job, boolean reportRoute, boolean force, String comment) {
        try {
            // Latitude, longitude and accuracy go as null when there is no fix. Accuracy is also
            // null when the fix has none.
            coreClient.getJobCache().queueUserState(job, coreClient.getMe(), state, getCurrentDestination() == null ? null : getCurrentDestination().getId(), comment, currentLocation == null ? null : currentLocation.getLatitude(), currentLocation == null ? null : currentLocation.getLongitude(), currentLocation == null || !currentLocation.hasAccuracy() ? null : currentLocation.getAccuracy());
            boolean isCurrent = job.equals(coreClient.getJobCache().getCurrentJob());
            // The WorkResourceState checks here and below depend on the enum's declaration order.
            // A finished or later state clears the current job only when there is no current
            // route.
            if (isCurrent && reportRoute && state.ordinal() >= WorkResourceState.FINISHED.ordinal() && (coreClient.getRouteCache() == null || coreClient.getRouteCache().getCurrentRoute() == null)) {
                setCurrentJob(null);
            }
            if (isCurrent && job.isStateTracked() && (statusActivitySource == null || statusActivitySource != ActivitySource.MANUAL)) {
                JobResource myResource = job.getResource(coreClient.getMe());
                setStatus(myResource != null && myResource.active() ? job.getActivityId() : null, ActivitySource.JOB, null, null, false);
            }
            // Route bookkeeping runs only for states from INACTIVE through STARTED, and only for
            // jobs that belong to a route and have destinations.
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
                    // If the user's current destination is not one of this job's, the job's first
                    // destination becomes current.
                    if (jobDest == null || job.getDestinationById(jobDest.getId()) == null) {
                        jobDest = job.getDestinations().get(0);
                        if (coreClient.getMe() != null)
                            coreClient.getMe().setCurrentDestination(jobDest);
                    }
                    RouteResource routeRes = route.getResource(coreClient.getMe());
                    // The route is moved only to states up to ON_STATION and only when its state
                    // differs. A later job state never moves the route from here, and an equal
                    // state sends nothing.
                    if (routeRes != null && state.ordinal() <= WorkResourceState.ON_STATION.ordinal() && routeRes.getState().ordinal() != state.ordinal()) {
                        routeRes.setStateDestinationId(jobDest.getId());
                        routeRes.setState(state);
                        // This also applies and clears any pending automatic route state and
                        // cancels its delayed message.
                        reportCurrentRouteState(null);
                    }
                }
            }
            // The late-job notification (id 56) is cancelled once the job is in transit or
            // further, and only for jobs recorded in notifiedLateJobIds.
            if (job.getId() != null && state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()) {
                if (notifiedLateJobIds.contains(job.getId())) {
                    NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nfm.cancel(56);
                    notifiedLateJobIds.remove(job.getId());
                }
            }
            Log.i("CDN.service", "Queued job state " + state + " for " + job.getTitleExtended());
            if (isCurrent && job.isToBeReported() && state != null && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() <= WorkResourceState.STARTED.ordinal()) {
                User me = coreClient.getMe();
                JobResource ourResource = job.getResource(me);
                // The work report cache must be a WorkReportSqliteCache here, or the cast throws.
                WorkReport latestReport = ((WorkReportSqliteCache) coreClient.getWorkReportCache()).getLatestByJobAndUser(job, me.getId());
                try {
                    // A new ongoing report starts in two cases. Either none exists and the job
                    // allows several reports or this resource has not reported yet, or the latest
                    // one is finished and several are allowed. An unfinished report without a
                    // start time only gets its start time, and only on STARTED.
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
                    // A failed report save is only logged; the job state queued above stays
                    // queued.
                    Log.e("CDN.jobState", "Failed to save ongoing report", e);
                }
            }
        } catch (RestClientException e) {
            Log.e("CDN.service", "Failed to queue job state", e);
        }
    }

    public void reportCurrentRouteState(String comment) {
        handler.removeMessages(5);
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
        Activity oldStatus = coreClient.getMe() != null && coreClient.getMe().getStatusActivityId() != null ? coreClient.getActivityCache().getActivityById(coreClient.getMe().getStatusActivityId()) : null;
        Activity status = statusId == null ? null : coreClient.getActivityCache().getActivityById(statusId);
        // Clearing the status also clears its source, so job and route states can set the status
        // again.
        statusActivitySource = statusId == null ? null : source;
        setMaxAccuracyFlag(4, status != null ? status.isMaxAccuracy() : false);
        Log.d("CDN.service", "Set status " + (status != null ? status.getName() : "NONE") + " source " + statusActivitySource);
        // The server status changes only when it differs from the previous one, unless forced.
        // Only forced changes start a sync.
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
            // Distance net of both accuracy radii. Points 120 m apart with accuracies 30 m and 50
            // m give 40 m, which counts as moved. With no previous report the distance stays near
            // Float.MAX_VALUE, so it always counts as moved.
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
        // Removes the oldest invitation first. The count is never taken below zero.
        if (invitations.isEmpty())
            return;
        invitations.remove(0);
        if (lastInvitationCount > 0)
            lastInvitationCount--;
    }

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

    private class ReportIdleTask extends ReportTask {
        public ReportIdleTask(final Long updateTimeStamp) {
            super("idle", null);
            this.runner = new ReportRunner() {

                @Override
                public ServerResponse report() throws CoreClientException, RestClientException {
                    return coreClient.reportIdle(updateTimeStamp);
                }
            };
        }
    }

    private void notifyFailedQueuedRequests() {
        Log.d("CDN.service", "Failed queued requests notification");
        String contentTitle = getString(net.talromex.android.lib.core.R.string.FailedQueuedRequestsTitle);
        String contentText = getString(net.talromex.android.lib.core.R.string.FailedQueuedRequestsText);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated posts reuse one PendingIntent,
        // updated with this intent.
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
        // Same id that scheduleReports cancels once no failed requests remain.
        nfm.notify(58, notification);
    }
}
