/*
 * Handles geofence broadcasts by binding to CoreService, then either flagging the geofence handler
 * for a list update when location providers change, or decoding the GeofencingEvent and
 * dispatching each triggering fence by its request id. Ids starting with "i." are inner fences:
 * entering one may raise a job-available notification, auto-report ON_STATION for the current job
 * or route, and add an ARRIVE event, while leaving an outer fence may add a DEPART event. Fences
 * whose job and route can no longer be found are queued and removed through the handler. Work
 * waits for the service and client, reposting itself every 200 ms until they exist.
 */
package net.talromex.android.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.talromex.android.common.util.NotificationUtils;
import net.talromex.android.lib.core.R;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;

/**
 * Receives geofence transitions and updates job and route state and events accordingly
 *
 */
public class GeofenceTransitionsBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "cdn.geofencereceiver";
    /**
     * Set only in onServiceBound; while it is null, onReceive reposts itself instead of handling
     * the intent.
     */
    private CoreService coreService;
    /**
     * Taken from the bound service; the enter and exit handlers reschedule themselves while it is
     * still null.
     */
    private CoreClient coreClient;
    /**
     * Per-instance connection helper; bindService reuses its service directly when it is already
     * connected.
     */
    private CoreServiceConnection core = new CoreServiceConnection();
    /**
     * Context of the most recent onReceive call, used later for notification strings, resources
     * and intents.
     */
    private Context mContext;
    /**
     * Built in onServiceBound from a raw resource; notifyChange plays it only once it has been
     * set.
     */
    Ringtone changeTone;

    /**
     * No state is prepared here; everything is filled in after onReceive binds the service.
     */
    public GeofenceTransitionsBroadcastReceiver() {
        Log.d(TAG, "Reciver registered and running");
    }


    /**
     * When the connection already holds a service it is applied synchronously, so coreService is
     * set before the caller continues; otherwise binding completes later through the listener,
     * which is why onReceive has to retry.
     */
    private void bindService(Context c) {
        if (core.service() != null) {
            Log.d("CDN.main", "Service is bound");
            onServiceBound(core.service());
        } else {
            Log.d("CDN.main", "bindService " + core.isBound() + " " + core.service());
            // Binding goes through the application context, not the context handed to the
            // receiver.
            core.bindService(c.getApplicationContext(), new CoreServiceConnection.Listener() {
                @Override
                public void onServiceConnectionChange(final CoreService boundService) {
                    onServiceBound(boundService);
                }
            });
        }
    }

    private void onServiceBound(final CoreService coreService) {
        this.coreService = coreService;
        coreClient = coreService.getCoreClient();
        changeTone = RingtoneManager.getRingtone(coreService.getApplicationContext(), Uri.parse("android.resource://" + coreService.getApplicationContext().getPackageName() + "/" + R.raw.cdn_change_notification));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        //handle location system update
        Log.d("CDN.geobroadcastreciver","Recived geolocation update");
        // Overwritten on every broadcast, so later notifications use the newest context.
        mContext=context;
        // bind to the core service, retried below until it is available
        bindService(context);
        // bindService may have set coreService synchronously just above; if not, the else branch
        // reposts this same call after 200 ms and binds again.
        if (coreService != null) {
            GeofenceHandler geofenceHandler = coreService.getGeofenceHandler();
            // A providers-changed broadcast carries no geofencing event, so it only marks the
            // handler's list for a forced update and stops.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if(geofenceHandler!=null) {
                    coreService.getGeofenceHandler().forceListUpdate = true;
                }else{
                    Log.e(TAG, "CoreService has no geofence handler");
                }

                return;
            }
            // Get the Geofence Event from the Intent object.

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Errored events are logged by error code and dropped without touching the
            // duplicate-tracking state.
            if (geofencingEvent.hasError()) {
                Log.e(TAG, Integer.toString(geofencingEvent.getErrorCode()));
                return;
            }
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Nothing to dispatch when the event lists no fences.
            if (triggeringGeofences == null) {
                return;
            }
            if (geofenceHandler == null) {
                Log.e(TAG, "CoreService has no geofence handler");
                return;
            }
            // check for duplicate recording
            if(geofenceHandler.geofencePreviousTriggered!=null && geofenceHandler.geofencePreviousTransition==geofenceTransition){
                for(String id : geofenceHandler.geofencePreviousTriggered){
                    Iterator<Geofence> geofIt = triggeringGeofences.iterator();
                    while(geofIt.hasNext()){
                        if(id.equals(geofIt.next().getRequestId()) ){
                            geofIt.remove();
                        }
                    }
                }
            }
            //keep track of current events so the same is not called when lead to
            geofenceHandler.geofencePreviousTriggered = new ArrayList<String>();
            for( Geofence g : triggeringGeofences){
                geofenceHandler.geofencePreviousTriggered.add(g.getRequestId());
            }
            // Storing the type means a switch from ENTER to EXIT, or back, disables suppression
            // for the next event.
            geofenceHandler.geofencePreviousTransition = geofenceTransition;
            // Send geofence to core for cleaning up
            List<String> geofencesToRemove = new ArrayList<String>();
            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Send notification and log the transition details
                String lastId = "";
                // lastId skips a fence only when its id equals the one just processed, so only
                // adjacent repeats in the list are dropped.
                if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
                    for (Geofence geofence : triggeringGeofences) {
                        if (geofence.getRequestId().equals(lastId)) {
                            continue;
                        } else {
                            lastId = geofence.getRequestId();
                        }
                        //Checking if it is outer or inner geofence notification
                        if (geofence.getRequestId().substring(0, 2).equals("i.")) {
                            onEnterGeofenceInner(geofence);
                            Job job = null;
                            Route route = null;
                            if (coreClient != null) {
                                // Stripping "i." lets the inner fence resolve to the same job or
                                // route id as its outer fence.
                                job = GeofenceHandler.RequestIdToJob(geofence.getRequestId().substring(2), coreClient);
                                route = GeofenceHandler.RequestIdToRoute(geofence.getRequestId().substring(2), coreClient);
                            }
                            // If coreClient is null both stay null, so the pair is queued for
                            // removal in that case too.
                            if (job == null && route == null ) {
                                //remove geofence with i. and without i. prefix
                                geofencesToRemove.add(geofence.getRequestId());
                                // Example: "i.abc" queues both "i.abc" and its outer fence "abc".
                                geofencesToRemove.add(geofence.getRequestId().substring(2));
                            }
                        } else {
                            onEnterGeofenceOuter(geofence);
                        }
                    }
                }
                // Fetch the first non-duplicate event inner and outer seperately to allow simultaneous enter ands exit events
                else {
                    // On exit only outer fences do work and the removal check; onExitGeofenceInner
                    // has an empty body.
                    for (Geofence geofence : triggeringGeofences) {
                        if (geofence.getRequestId().equals(lastId)) {
                            continue;
                        } else {
                            lastId = geofence.getRequestId();
                        }
                        if (geofence.getRequestId().substring(0, 2).equals("i.")) {
                            onExitGeofenceInner(geofence);
                        } else {
                            onExitGeofenceOuter(geofence);
                            Job job = null;
                            Route route = null;
                            if (coreClient != null) {
                                // Outer fence ids are looked up as they are, with no prefix to
                                // strip.
                                job = GeofenceHandler.RequestIdToJob(geofence.getRequestId(), coreClient);
                                route = GeofenceHandler.RequestIdToRoute(geofence.getRequestId(), coreClient);
                            }//Checking if the job and route exists also for outter geofence
                            if (job == null && route == null) {
                                //Remove the current outer geofence and its inner geofence
                                geofencesToRemove.add(geofence.getRequestId());
                                // Example: exiting "abc" with no matching job or route queues
                                // "abc" and "i.abc".
                                geofencesToRemove.add("i." + geofence.getRequestId());
                            }
                        }
                    }
                }
                // Remove unused jobs/routes from geofencing system
                if (geofencesToRemove.size() != 0) {
                    // The handler is passed to its own method as the first argument; the call is
                    // skipped when nothing was queued.
                    geofenceHandler.removeGeofencesFromApi(geofenceHandler, geofencesToRemove);
                }
            } else {
                // Log the error.
                Log.e(TAG, "Invalid geofence transition type");
            }
        } else {
            // The Handler uses the calling thread's looper; the whole intent is re-handled once
            // binding has had time to finish.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceive(context, intent);
                }
            }, 200);
        }
    }

    // Check if current job or route needs change of state
    private void updateCurrentState(Geofence geofence){
        // Each cache may be absent, leaving the current job or route null.
        Job currentJob = null;
        if(coreClient.getJobCache() != null){
            currentJob =  coreClient.getJobCache().getCurrentJob();
        }
        Route currentRoute = null;
        if(coreClient.getRouteCache() != null){
            currentRoute = coreClient.getRouteCache().getCurrentRoute();
        }
        List<Destination> ds = null;
        if(currentJob!=null){
            ds = currentJob.getDestinations();
        }
        JobResource jobResource = null;
        if( currentJob!=null ){
            jobResource = currentJob.getResource(coreClient.getMe());
        }
        RouteResource routeResource = null;
        if( currentRoute!=null ){
            routeResource = currentRoute.getResource(coreClient.getMe());
        }
        // The service's current destination decides which fence id counts as "arrived" for both
        // job and route.
        Destination cd = coreService.getCurrentDestination();

        WorkResourceState currentJobState = null;
        // A pending state held by the service takes precedence over the state stored on the user's
        // resource.
        if(coreService.getPendingJobState()!=null){
            currentJobState = coreService.getPendingJobState();

        }else if(jobResource != null){
            currentJobState = jobResource.getState();
        }
        WorkResourceState currentRouteState = null;
        if(coreService.getPendingRouteState()!=null){
            currentRouteState = coreService.getPendingRouteState();
        }else if(routeResource!=null){
            currentRouteState = routeResource.getState();
        }


        boolean change= false;
        if( currentJob!=null){
            // The fence id of the current destination is compared with the inner id after
            // stripping "i.".
            String did = GeofenceHandler.destinationToGeofenceRequestId(currentJob, ds, cd);
            if( did.equals(geofence.getRequestId().substring(2)) ){
                change = false;
                // ON_STATION is auto-reported only for jobs that track state and use transit
                // states, and only from a state ordered before ON_STATION; ON_STATION or any later
                // state is left alone.
                if( currentJob.isStateTracked() && currentJob.isTransitStatesUsed()){
                    if(currentJobState!=null && currentJobState.ordinal()<WorkResourceState.ON_STATION.ordinal() ){
                        coreService.autoReportJobState(WorkResourceState.ON_STATION);
                        change = true;
                        Log.i("CDN.GeofenceReceiver","Auto set job on station");
                    }
                }
                if( change ) {
                    // The tone sounds only when a state was actually reported.
                    notifyChange();
                }
            }
        }
        if( currentRoute!=null ) {
            String did = GeofenceHandler.destinationToGeofenceRequestId(currentRoute, currentRoute.getDestinations(), cd);
            // Route destinations are matched against the inner id with its "i." prefix stripped, as for jobs.
            if( did.equals(geofence.getRequestId().substring(2)) ){
                change = false;
                // Unlike jobs, routes skip the auto-report while the current destination is the
                // route's first destination; no transit-state check applies.
                if( currentRouteState != null && currentRoute.isStateTracked() && currentRouteState.ordinal()<WorkResourceState.ON_STATION.ordinal() && !cd.equals(currentRoute.getDestinations().get(0)) ){
                    Log.i("CDN.GeofenceReceiver","Auto set route on station");
                    coreService.autoReportRouteState(WorkResourceState.ON_STATION);
                    change = true;
                }
                if( change ) {
                    notifyChange();
                }
            }
        }
    }

    // Update job to arrive event if wasn't one before
    private void updateJobEnterEvent(Geofence geofence){
        // With no current job, a job starting within the hour at this fence is used instead.
        Job currentJob = null;
        if(coreClient.getJobCache() != null){
            currentJob =  coreClient.getJobCache().getCurrentJob();
        }if(currentJob == null){
            currentJob = getJobWithinHourByGeofence(geofence);
        }
        List<Destination> ds = null;
        if(currentJob!=null){
            ds = currentJob.getDestinations();
        }

        if( currentJob!=null && ds!=null ) {
            if(currentJob.getEvents()!= null){
                for( Destination d : ds) {
                    String did = GeofenceHandler.destinationToGeofenceRequestId(currentJob, ds, d);
                    // Each destination whose inner fence id matches is considered.
                    if (did.equals(geofence.getRequestId().substring(2))) {
                        // An ARRIVE is added only when the user's last ARRIVE or DEPART is not
                        // already an ARRIVE. The new event carries the user's id, so a later
                        // matching destination in the same loop finds an ARRIVE and adds none.
                        if (!wasLastEventArrive(currentJob)) {
                            JobEvent e = new JobEvent(JobEvent.Type.ARRIVE).now().userId( core.client().getMe().getId());
                            // If group is configured to prefer based on asset
                            Location la;
                            // Groups configured with "geofence_from_asset_location" take the
                            // position from the destination's asset, falling back to the
                            // destination's own location when the asset or its location is
                            // missing.
                            if (coreClient.getGroupCache().getGroupById(currentJob.getGroupId()).configured("geofence_from_asset_location")
                                    && d.getAssetId() != null){
                                Asset a = coreClient.getAssetCache().getById(d.getAssetId());
                                la = LocationMapper.createAndroidLocation(a != null && a.getLocation() != null ? a.getLocation(): d.getLocation());
                            }else{
                                //Fallback to local location opsition if asset not found
                                la = LocationMapper.createAndroidLocation(d.getLocation());
                            }

                            // createAndroidLocation returns null for a null core location, so the
                            // chosen location must exist here.
                            e.setLatitude(la.getLatitude());
                            e.setLongitude(la.getLongitude());
                            e.destinationId(d.getId());

                            // Arrivals are marked internal; departures below are not.
                            e.setInternal(true);
                            currentJob.getEvents().add(e);
                            // Merging writes the job with its new event back into the cache.
                            coreClient.getJobCache().merge(currentJob);
                        }
                    }
                }
            }

        }
    }
    // Update job to depart event if previously arrived
    private void updateJobExitEvent(Geofence geofence){
        // Mirrors the enter path but is driven by outer fences.
        Job currentJob = null;
        if(coreClient.getJobCache() != null){
            currentJob =  coreClient.getJobCache().getCurrentJob();
        }if(currentJob == null){
            currentJob = getJobWithinHourByGeofence(geofence);
        }
        List<Destination> ds = null;
        if(currentJob!=null){
            ds = currentJob.getDestinations();
        }

        if( currentJob!=null && ds!=null ) {
            if(currentJob.getEvents()!= null){
                for( Destination d : ds) {
                    String did = GeofenceHandler.destinationToGeofenceRequestId(currentJob, ds, d);
                    // Outer fence ids are compared as they are, without stripping a prefix.
                    if (did.equals(geofence.getRequestId())) {
                        // A DEPART is added only after an ARRIVE, so an exit without a recorded
                        // arrival adds nothing.
                        if (wasLastEventArrive(currentJob).booleanValue()) {
                            JobEvent e = new JobEvent(JobEvent.Type.DEPART).now().userId(core.client().getMe().getId());
                            Location la;
                            // If group is configured to prefer based on asset
                            if (coreClient.getGroupCache().getGroupById(currentJob.getGroupId()).configured("geofence_from_asset_location")
                                    && d.getAssetId() != null){
                                Asset a = coreClient.getAssetCache().getById(d.getAssetId());
                                la = LocationMapper.createAndroidLocation(a != null && a.getLocation() != null ? a.getLocation(): d.getLocation());
                            }else{
                                la = LocationMapper.createAndroidLocation(d.getLocation());
                            }
                            e.setLatitude(la.getLatitude());
                            e.setLongitude(la.getLongitude());
                            e.destinationId(d.getId());
                            currentJob.getEvents().add(e);
                            coreClient.getJobCache().merge(currentJob);
                        }
                    }
                }
            }

        }
    }
    // Check if last event on job by this user was arriving
    private Boolean wasLastEventArrive(Job job){
        // Scans events in list order and keeps the last one by the current user whose type parses
        // to ARRIVE or DEPART. Types not in the enum make valueOf throw and are skipped. Example:
        // [ARRIVE by me, DEPART by someone else, unknown type by me] gives true. Null or empty
        // lists give false.
        List<JobEvent> events = job.getEvents();
        if (events == null){
            return false;
        }
        JobEvent latestValidEvent = null;
        for(JobEvent e : events){
            try {
                if (e.getUserId() == null || !e.getUserId().equals(coreClient.getMe().getId())){
                    continue;
                }

                //Only interested in arrived or departed events
                if(!JobEvent.Type.valueOf(e.getType()).equals(JobEvent.Type.ARRIVE) && !JobEvent.Type.valueOf(e.getType()).equals(JobEvent.Type.DEPART)){
                    continue;
                }
                latestValidEvent = e;
            } catch(IllegalArgumentException x){
                continue;
            }
        }
        try {
            if (latestValidEvent == null){
                return false;
            }
            if(JobEvent.Type.valueOf(latestValidEvent.getType()).equals(JobEvent.Type.ARRIVE)){
                return true;
            }
        } catch(IllegalArgumentException x){
            return false;
        }
        return false;
    }

    // check for a job to show and wake user when the start of a job is within an hour
    private void notifyUserJobAvalible(Geofence geofence){
        // Raises a notification only for a job starting within the hour that is not already the
        // current job, compared by uuid.
        Job job = getJobWithinHourByGeofence(geofence);
        //Skip the notification if the job is already the current job
        if(job != null){
            if(coreClient!=null && coreClient.getJobCache()!=null ){
                if(coreClient.getJobCache().getCurrentJob()!=null){
                    if(coreClient.getJobCache().getCurrentJob().getUuid().equals(job.getUuid())){
                        return;
                    }
                }
            }
            // Display a notification offering to start the job
            generateJobAvailableNotification(job);
        }
    }
    // check if job is in the next hour
    private Job getJobWithinHourByGeofence( Geofence geofence){
        // Both inner and outer ids resolve to the same job id.
        String id = geofence.getRequestId().startsWith("i.") ? geofence.getRequestId().substring(2) : geofence.getRequestId();
        Job job = GeofenceHandler.RequestIdToJob( id,coreClient );
        if(job!=null && job.getDestinations()!=null){
            List<Destination> ds = job.getDestinations();
            for( Destination d : ds) {
                String did = GeofenceHandler.destinationToGeofenceRequestId(job, ds, d);
                // An untimed job (fenced as the current job) never starts within the hour
                if (did.equals(id) && job.getStartTime() != null) {
                    // The absolute difference means a job that started up to an hour ago also
                    // qualifies. Example: a start 30 minutes ago gives 1,800,000 ms, within the
                    // 3,600,000 ms hour, so the job is returned if its state is before STARTED.
                    long time = Math.abs( job.getStartTime().getTime() - System.currentTimeMillis());
                    Log.d(TAG,"Job Time difference: "+Long.toString(time));
                    if(time<=3600000 && job.getState().ordinal()<WorkState.STARTED.ordinal()) {
                        return job;
                    }
                }
            }
        }else{
            // Also logged when the job itself was not found.
            Log.d(TAG,"Destinations where null in job");
        }
        return null;
    }

    /**
     * The title is the site name when the client provides one, otherwise the app name, followed by
     * the job title. Jobs without state tracking return before notify, so they get no
     * notification.
     */
    private void generateJobAvailableNotification(Job job){
        int smallIcon = R.drawable.ic_stat_talromex;
        String title = mContext.getString(R.string.app_name);
        if(coreClient!=null && coreClient.getSiteInfo()!= null){
            title = coreClient.getSiteInfo().getSiteName();
        }
        title += " " +job.getTitle();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(mContext.getString(R.string.StartJobQuery))
                .setSmallIcon(smallIcon)
                .setColor(mContext.getResources().getColor(R.color.cdn_orange));

        if(!job.isStateTracked()) {
            return;
        }

        String startText = mContext.getString(R.string.JobActionStart);
        Intent startIntent = new Intent(mContext, CoreService.class);
        startIntent.setAction( "START_CURRENT_JOB" );
        // The job uuid in the intent's data makes start intents for different jobs distinct
        // pending intents even though each uses request code 0.
        startIntent.setData(Uri.parse("cdn.job://"+job.getUuid()));
        startIntent.putExtra( "jobUuid", job.getUuid());

        PendingIntent startPendingIntent =PendingIntent.getService(mContext, 0, startIntent, CoreService.Constants.FLAG_MUTABLE );
        builder.addAction(R.drawable.ic_stat_av_play_arrow, startText,startPendingIntent);
        // Allow but not require a heads up display state (notification at the top of the screen)
        builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.cdn_system_message_notification));
        // High priority lets the notification show as heads-up on versions that support priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // The current job opens the status view; any other job opens its own job view with its
        // uuid.
        if( job.equals(coreClient.getJobCache().getCurrentJob())) {//If job matches current
            Intent intent = new Intent( CoreService.CoreConfiguration.intentPackage+".VIEW_STATUS");
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT | CoreService.Constants.FLAG_MUTABLE);
            builder.setContentIntent(pendingIntent);
        }else {
            Intent intent = new Intent( CoreService.CoreConfiguration.intentPackage+".VIEW_JOB");
            intent.putExtra( "jobUuid", job.getUuid());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(coreService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | CoreService.Constants.FLAG_MUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        // From Android O, a notification needs a channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Assign the channel to the notification
            builder.setChannelId(NotificationUtils.getOrCreateNotificationChannel(mContext));
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(mContext);
        // The fixed id NOTIFICATION_ID_GEOLOCATION means each new job-available notification replaces the previous one.
        nm.notify( CoreService.Constants.NOTIFICATION_ID_GEOLOCATION, builder.build());
    }

    /**
     * Order is notification, then the state update, then the ARRIVE event. Without a client the
     * call is reposted every 200 ms.
     */
    private void onEnterGeofenceInner( Geofence geofence) {
        if(coreClient!=null) {
            notifyUserJobAvalible(geofence);
            updateCurrentState(geofence);
            updateJobEnterEvent(geofence);
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onEnterGeofenceInner(geofence);
                }
            }, 200);
        }
    }

    /**
     * Entering an outer fence triggers no work of its own.
     */
    private void onEnterGeofenceOuter(Geofence geofence) {

    }
    /**
     * Leaving an inner fence triggers no work of its own.
     */
    private void onExitGeofenceInner(Geofence geofence) {

    }
    /**
     * Adds a DEPART event once the client exists, reposting every 200 ms until it does.
     */
    private void onExitGeofenceOuter(Geofence geofence) {
        if(coreClient!=null) {
            updateJobExitEvent(geofence);
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onExitGeofenceOuter(geofence);
                }
            }, 200);
        }
    }
    /**
     * Silent while the tone has not been loaded by onServiceBound.
     */
    private void notifyChange(){
        if(changeTone!=null) {
            changeTone.play();
        }
    }
}
