package net.talromex.android.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.event.PollerUpdatedCache;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Route;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;

/**
 * This class handles geofences by adding the ones requested by filling this classes
 * mGeofenceAddablelist with GeofencePair via addNewGeofenceObject and addNewGeofencePair. To then
 * add these to the api for use call addGeofencesToApi and the geofences will be added.
 */
public class GeofenceHandler implements ResultCallback{

    /**
     * Turns jobs and routes into Play Services geofences. Each destination gets a pair of fences:
     * an outer one with id "uuid.index" and an inner one with id "i.uuid.index". Only the batch
     * built by the latest setNewGeoFenceListFrom* call or add* calls is sent to the API.
     */
    Context mContext;
    CoreService mService;
    CoreClient mClient;
    PendingIntent mGeofencePendingIntent;
    GoogleApiClient mGoogleApiClient;
    HashMap<String, GeofencePair> mGeofencelist = new HashMap<>();
    HashMap<String, GeofencePair> mGeofenceAddablelist = new HashMap<>();
    public List<Job> addedJobs = new ArrayList<>();
    List<Route> addedRoutes = new ArrayList<>();
    public static final int RESULT_GEOFENCE = 3001;
    List<String> addedGeofenceRequestIds = new ArrayList<>();
    boolean isRequestSet = false;
    boolean listIsUpdated = false;
    public List<String> geofencePreviousTriggered = null;
    public int geofencePreviousTransition = -1;
    List<String> geofencesToRemove = new ArrayList<>();
    boolean forceListUpdate = false;
    boolean hasGrabbedFullJobList = false;


    /**
     * Connects the client only if it is neither connected nor connecting. Subscribing to the Bus
     * is what routes PollerUpdatedCache events to handlePollerUpdate. mClient may still be null
     * here, and handlePollerUpdate retries until it is set.
     */
    public GeofenceHandler(GoogleApiClient googleApiClient, Context context, CoreService service) {
        this.mGoogleApiClient = googleApiClient;
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
            mGoogleApiClient.connect();
        mContext = context;
        mService = service;
        mClient = mService.getCoreClient();
        Bus.subscribe(this);
    }

    private void dectedGeofenceListChange() {

    }

    /**
     *
     * @param requestId An unique requestId to identify the geofence
     * @param lat The latitude of the geofence in double
     * @param lng The longitude of the geofence in double
     * @param radius The radius to trigger the geofence in int
     */
    public void addNewGeofenceObject(String requestId, double lat, double lng, int radius) {
        // The map is keyed by requestId, so a second call with the same id replaces the earlier
        // pair.
        GeofencePair newPair = new GeofencePair(requestId, lat, lng, radius);
        mGeofenceAddablelist.put(requestId, newPair);
        listIsUpdated = true;
    }

    /**
     * Whenever making a geofence it is better to make it an innerGeofence/OuterGeofence pair. This
     * class handles this internally by making it so that whenever you get a innerGeofence may go
     * from Inside to outside and when you get a outer geofence you may go from outside to
     * inside/Other location
     *
     * @param requestId -> The internal id of this geofence for identification in the callback
     * @param lat -> The latitude level in double
     * @param lng -> The longitude level in double
     * @param radiusInner -> The radius were the geofence transitions to outside in int. Must be
     *                    smaller then outer
     * @param radiusOuter -> The radius were the geofence transitions to inside in int. Must be
     *                    bigger then inner
     */
    public void addNewGeofencePair(String requestId, double lat, double lng, int radiusInner,
                                   int radiusOuter) {
        // GeofencePair swaps the radii if inner is larger than outer, so argument order is
        // forgiven.
        GeofencePair newPair = new GeofencePair(requestId, lat, lng, radiusInner, radiusOuter);
        mGeofenceAddablelist.put(requestId, newPair);
        listIsUpdated = true;
    }

    /**
     * This method takes a list of jobs and processes them into geofences that will be added to the
     * geofence api.
     *
     * @param jobs
     */
    public void setNewGeoFenceListFromJobs(List<Job> jobs) {
        // Each call starts from empty addable and removal lists. Only jobs found new, newer or
        // forced in this call are registered. The previous batch is not sent again.
        mGeofenceAddablelist = new HashMap<>();
        geofencesToRemove = new ArrayList<>();
        // An empty list leaves listIsUpdated as it was.
        if (jobs.size() > 0) {
            listIsUpdated = true;
        }
        for (Job job: jobs) {
            // A job is skipped if a job with the same uuid was seen before at an equal or higher
            // version, or if it is deleted. forceListUpdate adds every job regardless.
            Boolean add = true;
            for (Job addedJob: addedJobs) {
                if (job.getUuid().equals(addedJob.getUuid())) {
                    if (job.getVersion() <= addedJob.getVersion())
                        add = false;
                    // If deleted all geofences related to the job must be removed
                    if (job.isDeleted()) {
                        add = false;
                        List<Destination> destinations = job.getDestinations();
                        for (Destination destination : destinations) {
                            // Both the outer id and the "i." inner id must be removed for each
                            // destination.
                            geofencesToRemove.add(destinationToGeofenceRequestId(job, destinations, destination));
                            geofencesToRemove.add("i." + destinationToGeofenceRequestId(job, destinations, destination));
                        }
                    }
                }
            }
            if (add || forceListUpdate) {
                // The counter advances for every destination, including ones that get no geofence.
                // The suffix therefore equals the list position, matching
                // destinationToGeofenceRequestId. For example, the third destination of job "abc"
                // gives "abc.2" and "i.abc.2".
                int destinationCount = 0;
                for (Destination dest: job.getDestinations()) {
                    // Dest is added in this if or defaulted to job location
                    double latitude = dest.getLocation().getLatitude();
                    double longitude = dest.getLocation().getLongitude();
                    // Without a group no radii can be resolved, so the destination gets no
                    // geofence.
                    if (job.getGroupId() != null) {
                        Group group = mClient.getGroupCache().getGroupById(job.getGroupId());
                        Integer radiusInner = dest.innerRadiusOrDefault(group);
                        Integer radiusOuter = dest.outerRadiusOrDefault(group);
                        // The asset position replaces the destination position only when the group
                        // setting is on, the destination has an asset, and that asset reports a
                        // location.
                        if (group.configured("geofence_from_asset_location")) {
                            // Then if our asset sends location this must be used instead of job location
                            if (dest.getAssetId() != null) {
                                Asset asset = mClient.getAssetCache().getById(dest.getAssetId());
                                if (asset != null && asset.getLocation() != null) {
                                    latitude = asset.getLocation().getLatitude();
                                    longitude = asset.getLocation().getLongitude();
                                }
                            }
                        }
                        // A pair is made only when both radii resolved.
                        if (radiusInner != null && radiusOuter != null)
                            addNewGeofencePair(job.getUuid() + "." + destinationCount, latitude, longitude, radiusInner, radiusOuter);
                    }
                    destinationCount++;
                }
            }
        }
        // This call's list replaces the whole record. A job absent from the next call loses its
        // version entry and is treated as new when it reappears.
        addedJobs = new ArrayList<>(jobs);
    }

    /**
     * This method takes a list of routes and processes them into geofences that will be added to the
     * geofence api.
     *
     * @param routes
     */
    public void setNewGeoFenceListFromRoutes(List<Route> routes) {
        mGeofenceAddablelist = new HashMap<>();
        geofencesToRemove = new ArrayList<>();
        if (routes.size() > 0) {
            listIsUpdated = true;
        }
        for (Route route: routes) {
            Boolean add = true;
            for (Route addedRoute: addedRoutes) {
                if (route.getUuid().equals(addedRoute.getUuid())) {
                    if (route.getVersion() <= addedRoute.getVersion())
                        add = false;
                    // If deleted all geofences related to the route must be removed
                    if (route.isDeleted()) {
                        add = false;
                        List<Destination> destinations = route.getDestinations();
                        for (Destination destination : destinations) {
                            geofencesToRemove.add(destinationToGeofenceRequestId(route, destinations, destination));
                            geofencesToRemove.add("i." + destinationToGeofenceRequestId(route, destinations, destination));
                        }
                    }
                }
            }
            if (add || forceListUpdate) {
                int destinationCount = 0;
                for (Destination dest: route.getDestinations()) {
                    double latitude = dest.getLocation().getLatitude();
                    double longitude = dest.getLocation().getLongitude();
                    // Routes use a fixed 100 m radius for both fences of the pair, so the two
                    // circles coincide.
                    int radius = 100;

                    // Route geofences use a fixed radius for both inner and outer
                    addNewGeofencePair(route.getUuid() + "." + destinationCount, latitude, longitude, radius, radius);
                    destinationCount++;
                }
            }
        }
        // Record the latest seen version of each route, replacing any earlier entry with the same
        // uuid.
        for (Route route: routes) {
            for (int i = addedRoutes.size() - 1; i >= 0; i--) {
                if (addedRoutes.get(i).getUuid().equals(route.getUuid()))
                    addedRoutes.remove(i);
            }
            addedRoutes.add(route);
        }
    }

    /**
     * Gets a geofencing request to be used by the api
     * @return GeofenceRequest
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence gets an enter transition as
        // soon as the fence is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(generateGeofenceList());
        return builder.build();
    }

    /**
     * Generates a arraylist of all Geofences for use in geofencingRequests
     * @return ArrayList<Geofence> list of currently processed geofences
     */
    private ArrayList<Geofence> generateGeofenceList() {
        // Each pair contributes up to two geofences, its inner one when present and always its
        // outer one.
        ArrayList<GeofencePair> pairs = new ArrayList<>(mGeofenceAddablelist.values());
        ArrayList<Geofence> geofences = new ArrayList<>();
        for (GeofencePair pair: pairs) {
            if (pair.getInner() != null)
                geofences.add(pair.getInner());
            geofences.add(pair.getOuter());
        }
        return geofences;
    }

    /**
     * This gets us a pending intent, needed by the api that triggers on a geofence.
     * @return PendingInent for geofence transition
     */
    private PendingIntent getGeofencePendingIntent() {
        // A cached intent is reused when present. Otherwise the same action, request code 0 and
        // FLAG_UPDATE_CURRENT yield a matching PendingIntent each time. Removal by intent depends
        // on that match.
        if (mGeofencePendingIntent != null)
            return mGeofencePendingIntent;
        Intent newIntent = new Intent("net.talromex.android.geofence.ACTION_RECEIVE_GEOFENCE");
        return PendingIntent.getBroadcast(mContext, 0, newIntent, CoreService.Constants.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This methods takes a ResultCallback to use in the api to callback after adding.
     * A list request must be set first taken from the above, this is so that no list must be passed
     * in for adding it is formatted internally.
     */
    public void addGeofencesToApi(final ResultCallback callback) {
        // Removals of deleted jobs' ids are issued before the add, and they retry on their own
        // until the client connects.
        if (geofencesToRemove.size() > 0)
            removeGeofencesFromApi(this, geofencesToRemove);
        // While the client is not connected, this retries every 100 ms without limit. new
        // Handler() needs a Looper on the calling thread.
        if (mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            if (listIsUpdated) {
                // With an empty addable list nothing is sent and listIsUpdated stays true.
                if (mGeofenceAddablelist.size() > 0) {
                    LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(callback);
                    Log.d("CDN.GeofenceHandler", "Added Geofences to api");
                    isRequestSet = true;
                    listIsUpdated = false;
                    // Only the outer ids are recorded here; the "i." inner ids are not in the map
                    // keys.
                    addedGeofenceRequestIds = new ArrayList<>(mGeofenceAddablelist.keySet());
                }
            }
        }
        else {
            new Handler().postDelayed(new Runnable() {    // Retry until the client is connected
                @Override
                public void run() {
                    addGeofencesToApi(callback);
                }
            }, 100);
        }
    }

    /**
     * This removes all geofences registered with the pending intent from the api.
     * Watch out: This also removes dummy geofences!
     */
    public void removeGeofencesFromApi(final ResultCallback callback) {
        // Removes every geofence registered with this intent, job, route and dummy alike.
        if (mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            Log.d("cdn.geofencehandler", "Removing geofences");
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(callback);
            isRequestSet = false;
        }
        else {
            new Handler().postDelayed(new Runnable() {    // Retry until the client is connected
                @Override
                public void run() {
                    removeGeofencesFromApi(callback);
                }
            }, 100);
        }
    }

    /**
     * This removes specific geofences by requestId from the api.
     * @param callback
     * @param requestIds
     */
    public void removeGeofencesFromApi(final ResultCallback callback, final List<String> requestIds) {
        if (mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            // Only the listed ids are removed. An id that was never registered is not matched.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, requestIds).setResultCallback(callback);
            isRequestSet = false;
        }
        else {
            new Handler().postDelayed(new Runnable() {    // Retry until the client is connected
                @Override
                public void run() {
                    removeGeofencesFromApi(callback, requestIds);
                }
            }, 100);
        }
    }


    public void setDebugGeofence(Location location, ResultCallback callback) {
        // The dummy pair joins whatever the addable list already holds, so those pairs are sent
        // again with it.
        addNewGeofenceObject("dummy", location.getLatitude(), location.getLongitude(), 100);
        Log.d("cdn.Geofencehandler", "Generated dummy geofence");
        addGeofencesToApi(callback);
    }


    /**
     * This method handles updates from the poller and passes the changed jobs on to the
     * GeofenceHandler.
     *
     * @param event PollerEvent from Core Client
     */
    @EventHandler
    public void handlePollerUpdate(final PollerUpdatedCache event) {
        // mClient is null when the service had no client at construction. This retries every 200
        // ms and re-reads the client each time.
        if (mClient == null) {
            new Handler().postDelayed(new Runnable() {    // Retry once the core client is available
                @Override
                public void run() {
                    mClient = mService.getCoreClient();
                    handlePollerUpdate(event);
                }
            }, 200);
        }
        else {
            if (event.getEntityClass().equals(Job.class)) {
                Log.d("cdn.geofencehandler", "Received Job update from poller");
                List<Job> jobList = new ArrayList<>();

                // Load my jobs whose start time is within an hour of now from the cache
                if (jobList.size() <= 0 || !hasGrabbedFullJobList) {
                    jobList = new ArrayList<>();
                    Log.d("cdn.geofencehandler", "Updating jobs from cache");
                    // This cast requires the client's job cache to be a JobSqliteCache.
                    JobSqliteCache mCache = (JobSqliteCache) mClient.getJobCache();
                    Cursor mCursor = mCache.getUpcomingAndOngoingJobsCursor(JobCache.ListType.MINE);
                    // An empty cursor leaves the job list empty.
                    if (mCursor.moveToFirst()) {
                        do {
                            Job job = mCache.jobFromCursor(mCursor);
                            // The cursor also holds untimed jobs, which have no start to compare
                            if (job.getStartTime() != null && Math.abs(job.getStartTime().getTime() - System.currentTimeMillis()) <= 60 * 60 * 1000 && job.getResource(mClient.getMe()) != null) {
                                jobList.add(job);
                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();
                    hasGrabbedFullJobList = true;
                }

                // The current job is always included, even outside the time window. It is checked
                // by uuid so it is not added twice.
                Job currentJob = mClient.getJobCache().getCurrentJob();
                if (currentJob != null) {
                    boolean containsCurrentJob = false;
                    for (Job job: jobList) {
                        if (job.getUuid().equals(currentJob.getUuid())) {
                            containsCurrentJob = true;
                            break;
                        }
                    }
                    if (!containsCurrentJob)
                        jobList.add(currentJob);
                }

                setNewGeoFenceListFromJobs(jobList);
                addGeofencesToApi(this);
            }
            else if (event.getEntityClass().equals(Route.class)) {
                Log.d("cdn.geofencehandler", "Received Route update from poller");
                // Routes are taken straight from the event. An empty update changes nothing.
                List routeList = event.getUpdatedEntities();
                if (routeList.size() <= 0) {
                    Log.d("cdn.geofencehandler", "Routelist was 0");
                }
                else {
                    setNewGeoFenceListFromRoutes(routeList);
                    addGeofencesToApi(this);
                }
            }
        }
    }

    /**
     * Logs when registering geofences failed
     * @param result
     */
    @Override
    public void onResult(Result result) {
        // A failed registration is only logged; nothing is retried here.
        if (!result.getStatus().isSuccess()) {
            Log.e("CDN.GeofenceHandler", "Registering geofences failed");
        }
    }

    /**
     * Makes a unique geofence requestId from a destination for the outer geofence
     * @param job -> A Job
     * @param destinations -> A list of destinations from this job
     * @param dest -> A destination contained in this job
     * @return String geofence unique id, empty if dest not in job otherwise jobId.index
     */
    public static String destinationToGeofenceRequestId(Job job, List<Destination> destinations, Destination dest) {
        // Returns "" for null arguments or a destination not in the list. Otherwise the suffix is
        // the position of the first equal destination, the same index setNewGeoFenceListFromJobs
        // uses.
        if (destinations == null || dest == null || job == null)
            return "";
        int i = 0;
        for (Destination loopDest: destinations) {
            if (dest.equals(loopDest))
                return job.getUuid() + "." + i;
            i++;
        }
        return "";
    }

    /**
     * Makes a unique geofence requestId from a destination for the outer geofence
     * @param route -> The Route
     * @param destinations -> A list of destinations from this Route
     * @param dest -> A destination contained in this Route
     * @return String geofence unique id, empty if dest not in route otherwise routeId.index
     */
    public static String destinationToGeofenceRequestId(Route route, List<Destination> destinations, Destination dest) {
        if (destinations == null || dest == null || route == null)
            return "";
        // The index, as setNewGeoFenceListFromRoutes names the route's geofences
        int i = 0;
        for (Destination loopDest: destinations) {
            if (dest.equals(loopDest)) {
                return route.getUuid() + "." + i;
            }
            i++;
        }
        return "";
    }

    public static Job RequestIdToJob(String requestId, CoreClient client) {
        // Everything from the last dot on is dropped, so "abc.2" gives "abc". A requestId without
        // a dot makes substring throw StringIndexOutOfBoundsException.
        String jobId = requestId.substring(0, requestId.lastIndexOf("."));
        return client.getJobCache().getByUuid(jobId);
    }

    public static Route RequestIdToRoute(String requestId, CoreClient client) {
        // Same rule as RequestIdToJob: the id must contain a dot.
        String routeId = requestId.substring(0, requestId.lastIndexOf("."));

        return client.getRouteCache().getByUuid(routeId);
    }
}
