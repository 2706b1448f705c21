/*
 * Turns location fixes into automatic progress along the current route or job. onLocationUpdate
 * drops inaccurate or too-early fixes, may report the job or route as IN_TRANSIT, then picks a
 * next destination by distance, heading and speed. It hands each switch to onDestinationChange,
 * which queues state reports through CoreService and can undo pending states when the user goes
 * back. Thresholds start from GroupConfiguration defaults and are replaced per group when the
 * current route or job changes. lastLocation carries the previous processed fix between calls, and
 * each full pass rewrites the diagnostics text.
 */
package net.talromex.android.core;

import android.location.Location;
import android.media.Ringtone;
import android.util.Log;

import java.util.List;

import se.talromex.common.GroupConfiguration;
import se.talromex.common.LatLon;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.restclient.RestClientException;

public class AutoStateHandler {

    /**
     * Milliseconds the current destination must have been set before an automatic in-transit
     * report also plays the change tone.
     */
    private static final int MIN_CURRENT_DESTINATION_AGE_TO_NOTIFY_CHANGE = 3000;
    /**
     * Fixes that arrive within this many milliseconds of a destination change are ignored
     * entirely.
     */
    private static final int MIN_CURRENT_DESTINATION_AGE_TO_CHANGE_STATE = 2000;
    /**
     * A previous fix more than 10 s older than the new one is discarded, so the two-fix speed and
     * approach tests only compare recent consecutive fixes.
     */
    private static final int MAX_TIME_BETWEEN_LOCATIONS_TO_CONSIDER_LAST = 10000;
    /**
     * Minimum difference in degrees between the bearing to the next destination and the bearing to
     * the current one before a moving device may switch to the next.
     */
    private static final float NEXT_DESTINATION_MIN_BEARING_DIFF = 100;

    CoreService coreService;
    /**
     * Distance and speed thresholds are compared directly with Location values, so they are in
     * metres and metres per second; they come from defaults or the group configuration.
     */
    float onStationDistance;
    float offStationDistance;
    float inTransitSpeed;
    float onStationSpeed;
    /**
     * Fixes whose reported accuracy radius is larger than this are skipped.
     */
    float maxAccuracy;
    /**
     * autoUpdateLocked stops both fix handling and destination-change reporting; the next two
     * flags separately gate state reporting and destination selection.
     */
    boolean autoUpdateLocked = false;
    boolean autoUpdateJobResourceState = true;
    boolean autoSelectNextDestination = true;
    /**
     * The previous fix that passed every early check; it is written only at the end of a full
     * onLocationUpdate pass.
     */
    Location lastLocation;
    @SuppressWarnings("CanBeFinal")
    Ringtone nextTone;
    @SuppressWarnings("CanBeFinal")
    Ringtone changeTone;
    /**
     * Set by onCurrentJobChanged and read by onReportCurrentState to close out the job that was
     * current before.
     */
    Long previousJobId;
    Long previousJobDestinationId;
    /**
     * Id of the destination the user left when the first pending state appeared; switching back to
     * it clears the pending states.
     */
    Long destinationIdBeforePendingState;
    /**
     * Read from the group flag; when true, a job whose stop is done is left PAUSED instead of
     * FINISHED.
     */
    boolean leaveRouteJobsPaused = false;
    String diagnostics = "";

    public AutoStateHandler(
            CoreService coreService) {
        this.coreService = coreService;
        setDefaultConfiguration();
    }

    public void setDefaultConfiguration() {
        onStationDistance = GroupConfiguration.DEFAULT_AUTO_ON_STATION_DISTANCE;
        offStationDistance = GroupConfiguration.DEFAULT_AUTO_OFF_STATION_DISTANCE;
        inTransitSpeed = GroupConfiguration.DEFAULT_AUTO_IN_TRANSIT_SPEED;
        onStationSpeed = GroupConfiguration.DEFAULT_AUTO_ON_STATION_SPEED;
        maxAccuracy = GroupConfiguration.DEFAULT_AUTO_MAX_ACCURACY;
    }

    /**
     * Any early return leaves lastLocation unchanged, so the next fix is compared with the last
     * fully processed one.
     */
    void onLocationUpdate(Location currentLocation) {
        long beginTime = System.currentTimeMillis();
        if (autoUpdateLocked || currentLocation == null) {
            return;
        }
        // A fix without accuracy is accepted; with maxAccuracy 50, a fix reporting 60 m is
        // rejected.
        if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() > maxAccuracy) {
            return;
        }
        long currentDestinationAge = System.currentTimeMillis() -
                coreService.getCurrentDestinationSetTime();
        if (currentDestinationAge < MIN_CURRENT_DESTINATION_AGE_TO_CHANGE_STATE) {
            return;
        }
        CoreClient coreClient = coreService.getCoreClient();
        Route currentRoute = coreClient.getRouteCache() != null ? coreClient.getRouteCache().getCurrentRoute() : null;
        Job currentJob = coreClient.getJobCache() != null ? coreClient.getJobCache().getCurrentJob() : null;
        Destination currentDestination = coreService.getCurrentDestination();
        if (currentDestination == null || !currentDestination.hasValidLocation()) {
            return;
        }
        if (currentRoute == null && currentJob == null) {
            return;
        }
        if (currentRoute != null && currentDestination.getId() != null &&
                currentRoute.getDestinationById(currentDestination.getId()) == null) {
            // Destination is no longer part of the route
            return;
        }
        if (currentJob != null && currentDestination.getId() != null &&
                currentJob.getDestinationById(currentDestination.getId()) == null) {
            // Destination is no longer part of the job
            return;
        }
        if (lastLocation != null && (currentLocation.getTime() - lastLocation.getTime()) >
                MAX_TIME_BETWEEN_LOCATIONS_TO_CONSIDER_LAST) {
            // Last location is too old to compare with
            lastLocation = null;
        }
        // Route destinations take precedence. currentJob cannot be null when the route is null
        // because of the earlier check.
        List<Destination> destinations;
        if (currentRoute != null) {
            destinations = currentRoute.getDestinations();
        } else {
            destinations = currentJob.getDestinations();
        }
        RouteResource routeResource =
                currentRoute != null ? currentRoute.getResource(coreClient.getMe()) : null;
        final JobResource jobResourceRealTime =
                currentJob != null ? currentJob.getResource(coreClient.getMe()) : null;
        // When the route's vehicle reports recent motion, the state reporting below is skipped,
        // but destination selection still runs.
        boolean vehiclePositioning = isVehiclePositioning(routeResource);
        // A state pending in CoreService takes precedence over the state held in the cached
        // resource.
        WorkResourceState pendingRouteState = coreService.getPendingRouteState() != null ?
                coreService.getPendingRouteState() :
                routeResource != null ? routeResource.getState() : null;
        WorkResourceState pendingJobState = coreService.getPendingJobState() != null ?
                coreService.getPendingJobState() :
                jobResourceRealTime != null ? jobResourceRealTime.getState() : null;
        StringBuilder sb = new StringBuilder();
        Location currentDestinationLocation = LocationMapper.createAndroidLocation(currentDestination.getLocation());
        float currentDistance = currentLocation.distanceTo(currentDestinationLocation);
        // Subtract the accuracy to get the closest possible distance
        if (currentLocation.hasAccuracy()) {
            // For example, 80 m with 30 m accuracy gives 50 m. The result can go negative, which
            // still falls inside every threshold.
            currentDistance -= currentLocation.getAccuracy();
        }
        sb.append(String.format(
                "Current %d %s %.0fm %.0f°\n",
                destinations.indexOf(currentDestination),
                currentDestination.getLocation().getPlaceName(),
                currentDistance,
                currentLocation.bearingTo(currentDestinationLocation)));
        if (autoUpdateJobResourceState && !vehiclePositioning) {
            int notifyNextCount = 0;
            // A slow fix near the station, or any fix below inTransitSpeed, reports nothing.
            // Transit is reported only when both this fix and the previous one reach
            // inTransitSpeed.
            if ((currentDistance < onStationDistance &&
                    (!currentLocation.hasSpeed() || currentLocation.getSpeed() < onStationSpeed)) ||
                    (currentLocation.hasSpeed() && currentLocation.getSpeed() < inTransitSpeed)) {
                // Not in transit
            } else if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= inTransitSpeed
                    && lastLocation != null && lastLocation.hasSpeed() &&
                    lastLocation.getSpeed() >= inTransitSpeed) {
                // The job goes IN_TRANSIT when it is tracked with transit states and is still
                // before IN_TRANSIT, or when it is PAUSED while the route is still before PAUSED.
                // All ordinal tests depend on the declaration order of WorkResourceState.
                if (currentJob != null && currentJob.isStateTracked() &&
                        currentJob.isTransitStatesUsed() &&
                        pendingJobState != null &&
                        (pendingJobState.ordinal() < WorkResourceState.IN_TRANSIT.ordinal() ||
                                (pendingRouteState != null &&
                                        pendingRouteState.ordinal() < WorkResourceState.PAUSED.ordinal() &&
                                        pendingJobState == WorkResourceState.PAUSED))) {
                    Log.i("CDN.auto", "Auto set job in transit");
                    coreService.autoReportJobState(WorkResourceState.IN_TRANSIT);
                    notifyNextCount++;
                }
                // The route is not put in transit while the current destination is still its first
                // destination.
                if (pendingRouteState != null &&
                        currentRoute.isStateTracked() &&
                        !currentDestination.equals(currentRoute.getDestinations().get(0)) &&
                        pendingRouteState.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()) {
                    Log.i("CDN.auto", "Auto set route in transit");
                    coreService.autoReportRouteState(WorkResourceState.IN_TRANSIT);
                    notifyNextCount++;
                }
            }
            // The change tone plays only if at least one report was made and the destination has
            // been current for more than 3 s.
            if (notifyNextCount != 0 && currentDestinationAge > MIN_CURRENT_DESTINATION_AGE_TO_NOTIFY_CHANGE) {
                notifyChange();
            }
        }
        // Walks forward from the current destination. It skips destinations with no valid location
        // and those within onStationDistance of the last located step, so clustered stops count as
        // one. For example, with a 50 m threshold, if B is 20 m from A and C is 400 m from B, the
        // walk from A ends at C with step 1.
        Location stepLocation = currentDestinationLocation;
        Destination stepDestination = currentDestination;
        int step = 0;
        Location nextDestinationLocation = null;
        Destination nextDestination;
        boolean loop;
        do {
            if (currentRoute != null) {
                nextDestination = currentRoute.getNextDestination(stepDestination);
            } else {
                nextDestination = currentJob.getNextDestination(stepDestination);
            }
            loop = false;
            // When nothing follows the current destination, nextDestination stays null and no
            // selection happens below.
            if (nextDestination != null) {
                if (nextDestination.hasValidLocation()) {
                    nextDestinationLocation =
                            LocationMapper.createAndroidLocation(nextDestination.getLocation());
                    if (stepLocation.distanceTo(nextDestinationLocation) <= onStationDistance) {
                        // Next is close to the previous one. Try to advance further.
                        stepLocation = nextDestinationLocation;
                        stepDestination = nextDestination;
                        loop = true;
                    }
                } else {
                    stepDestination = nextDestination;
                    loop = true;
                }
            } else if (stepDestination != currentDestination) {
                // Moved a step. No more points to try.
                nextDestination = stepDestination;
                nextDestinationLocation = stepLocation;
            }
            if (loop) {
                ++step;
            }
        } while (loop);
        if (step > 0) {
            sb.append(String.format("Step %d\n",step));
        }
        if (autoSelectNextDestination && nextDestination != null && nextDestination.hasValidLocation()) {
            float nextDistance = currentLocation.distanceTo(nextDestinationLocation);
            if (currentLocation.hasAccuracy()) {
                nextDistance -= currentLocation.getAccuracy();
            }
            sb.append(String.format(
                    "Next %d %s %.0fm %.0f°\n",
                    destinations.indexOf(nextDestination),
                    nextDestination.getLocation().getPlaceName(),
                    nextDistance,
                    currentLocation.bearingTo(nextDestinationLocation)));
            // Compare the bearing from the current location to the next destination with the
            // bearing to the current destination.
            float nextBearingDiff = LatLon.bearingDifferenceDegrees(
                    currentLocation.bearingTo(nextDestinationLocation),
                    currentLocation.bearingTo(currentDestinationLocation));
            sb.append(String.format(
                    "Bearing diff: %.1f\n",
                    nextBearingDiff));
            // The branches are tried in order, and the first match switches destination. This one
            // needs the next destination within onStationDistance, the current one either beyond
            // offStationDistance or farther than onStationDistance plus the next distance, and no
            // fast speed.
            if (nextDistance <= onStationDistance &&
                    (currentDistance > offStationDistance || currentDistance > onStationDistance + nextDistance) &&
                    (!currentLocation.hasSpeed() || currentLocation.getSpeed() < onStationSpeed)) {
                // Close to next and leaving current.
                Log.i("CDN.auto", "Auto selecting next destination based on being there");
                coreService.setCurrentDestination(nextDestination);
                // The previous destination is passed so that a later return to it can cancel
                // pending states.
                onDestinationChange(currentDestination, nextDestination);
                notifyNext();
            } else if ((routeResource != null && routeResource.getState().ordinal() >= WorkResourceState.ON_STATION.ordinal() ||
                    jobResourceRealTime != null && jobResourceRealTime.getState().ordinal() >= WorkResourceState.ON_STATION.ordinal()) &&
                    currentLocation.hasSpeed() && currentLocation.getSpeed() >= inTransitSpeed &&
                    lastLocation != null && lastLocation.hasSpeed() &&
                    lastLocation.getSpeed() >= inTransitSpeed &&
                    (currentDistance > offStationDistance || nextDistance <= currentDistance) &&
                    nextBearingDiff >= NEXT_DESTINATION_MIN_BEARING_DIFF &&
                    currentLocation.distanceTo(currentDestinationLocation)
                            > lastLocation.distanceTo(currentDestinationLocation)) {
                // Reached when the cached route or job resource is at or past ON_STATION and two
                // consecutive fixes are fast. It also needs the current destination beyond
                // offStationDistance or no nearer than next, a bearing gap of at least 100°, and a
                // raw distance to current that grew since the last fix.
                Log.i("CDN.auto", "Auto selecting next destination based on leaving current");
                coreService.setCurrentDestination(nextDestination);
                onDestinationChange(currentDestination, nextDestination);
                notifyNext();
            } else if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= inTransitSpeed &&
                    lastLocation != null && lastLocation.hasSpeed() &&
                    lastLocation.getSpeed() >= inTransitSpeed &&
                    currentDistance > offStationDistance && nextDistance <= currentDistance &&
                    nextBearingDiff >= NEXT_DESTINATION_MIN_BEARING_DIFF &&
                    currentLocation.distanceTo(currentDestinationLocation)
                            > lastLocation.distanceTo(currentDestinationLocation) &&
                    currentLocation.distanceTo(nextDestinationLocation) <
                            lastLocation.distanceTo(nextDestinationLocation)) {
                // Unlike the previous branch, this needs no ON_STATION state. It requires being
                // beyond offStationDistance, being no farther from next than from current, and
                // moving away from current while closing on next.
                Log.i("CDN.auto", "Auto selecting next destination based on closing in");
                coreService.setCurrentDestination(nextDestination);
                onDestinationChange(currentDestination, nextDestination);
                notifyNext();
            } else if (currentDistance > offStationDistance && nextDistance > offStationDistance &&
                    (!currentLocation.hasSpeed() || currentLocation.getSpeed() < onStationSpeed)) {
                // Far from both current and next; look for the best matching destination
                int index = destinations.indexOf(currentDestination);
                float bestMatchCost = Float.MAX_VALUE;
                float bestMatchDistance = -1;
                Destination bestMatchDestination = null;
                // Skip the first destination
                for (int i = 1; i < destinations.size(); ++i) {
                    Destination d = destinations.get(i);
                    if (d == currentDestination || !d.hasValidLocation()) {
                        continue;
                    }
                    // With 8 destinations and the current one at index 2, 3 <= 4 holds, so index 7
                    // is not considered.
                    if (index+1 <= destinations.size()/2 && i == destinations.size()-1) {
                        // Not past half yet, don't jump to the end
                        continue;
                    }
                    float distance = LocationMapper.distanceBetween(currentLocation, d.getLocation());
                    if (currentLocation.hasAccuracy()) {
                        distance -= currentLocation.getAccuracy();
                    }
                    // Add a penalty for the number of steps away from the current destination
                    float cost = distance + Math.abs(i - index) * 10;
                    if (cost < bestMatchCost) {
                        bestMatchCost = cost;
                        bestMatchDestination = d;
                        bestMatchDistance = distance;
                    }
                }
                if (bestMatchDestination != null) {
                    sb.append(String.format("Best match %d %s %.0fm\n",
                            destinations.indexOf(bestMatchDestination),
                            bestMatchDestination.getLocation().getPlaceName(),
                            bestMatchDistance));
                    // The best-scored candidate is selected only when its own distance is inside
                    // onStationDistance; otherwise the destination stays.
                    if (bestMatchDistance < onStationDistance) {
                        Log.i("CDN.auto", "Selecting destination '" +
                                bestMatchDestination.getLocation().getPlaceName() +
                                "' based on being there");
                        coreService.setCurrentDestination(bestMatchDestination);
                        onDestinationChange(currentDestination, bestMatchDestination);
                        notifyNext();
                    }
                }
            }
        }
        lastLocation = currentLocation;
        // The elapsed processing time is appended so the diagnostics show how long this pass took.
        diagnostics = sb.append(System.currentTimeMillis() - beginTime).append(" ms\n").toString();
    }

    public void notifyNext() {
        if (nextTone != null) {
            nextTone.play();
        }
    }

    public void notifyChange() {
        if (changeTone != null) {
            changeTone.play();
        }
    }

    /**
     * Applies the state consequences of a destination switch; the callers in this class run it
     * right after coreService.setCurrentDestination.
     */
    void onDestinationChange(Destination previousDestination, Destination newDestination) {
        if (autoUpdateLocked) {
            return;
        }
        if (!autoUpdateJobResourceState) {
            return;
        }
        if (newDestination == null) {
            return;
        }
        // The departure point is captured only when no state is pending, so a chain of switches
        // keeps the first departure point.
        if (coreService.getPendingRouteState() == null && coreService.getPendingJobState() == null) {
            destinationIdBeforePendingState =
                    previousDestination != null ? previousDestination.getId() : null;
        }
        // Moving back to that destination undoes the pending reports instead of reporting again.
        if (newDestination.getId().equals(destinationIdBeforePendingState)) {
            coreService.clearPendingRouteState();
            coreService.clearPendingJobState();
            return;
        }
        CoreClient coreClient = coreService.getCoreClient();
        Route currentRoute = coreClient.getRouteCache() != null ? coreClient.getRouteCache().getCurrentRoute() : null;
        if (currentRoute != null && currentRoute.isStateTracked()) {
            final RouteResource routeResource = currentRoute.getResource(coreClient.getMe());
            if (routeResource != null && routeResource.getState().ordinal()
                    < WorkResourceState.FINISHED.ordinal() &&
                    !isVehiclePositioning(routeResource)) {
                // While the route is before IN_TRANSIT, only the step from its first to its second
                // destination reports transit. Any other switch reports nothing, and a switch back
                // to the first destination with IN_TRANSIT pending clears that pending state.
                if (routeResource.getState().ordinal() < WorkResourceState.IN_TRANSIT.ordinal() &&
                        (!currentRoute.getDestinations().get(1).equals(newDestination) ||
                                !currentRoute.getDestinations().get(0).equals(previousDestination))) {
                    if (coreService.getPendingRouteState() == WorkResourceState.IN_TRANSIT &&
                            currentRoute.getDestinations().get(0).equals(newDestination)) {
                        coreService.clearPendingRouteState();
                        Log.i("CDN.auto", "Set route back to inactive");
                    }
                } else {
                    // Reached for any switch once the route is at or past IN_TRANSIT but before
                    // FINISHED, and for the first-to-second step.
                    coreService.autoReportRouteState(WorkResourceState.IN_TRANSIT);
                    Log.i("CDN.auto", "Set route in transit");
                }
            }
        }
        Job currentJob = coreClient.getJobCache().getCurrentJob();
        if (currentJob != null && currentJob.isStateTracked() &&
                currentJob.isTransitStatesUsed()) {
            final JobResource jobResource = currentJob.getResource(coreClient.getMe());
            // Job transit is reported for states up to ON_STATION in enum order, and for PAUSED.
            if (jobResource != null && (jobResource.getState().ordinal() <=
                    WorkResourceState.ON_STATION.ordinal() ||
                    jobResource.getState() == WorkResourceState.PAUSED)) {
                coreService.autoReportJobState(WorkResourceState.IN_TRANSIT);
                Log.i("CDN.auto", "Set job in transit");
            }
        }
    }

    /**
     * Captures the job and destination being left so a later onReportCurrentState call can close
     * that job. Group thresholds are reloaded only for a new job that has both a route id and a
     * group id.
     */
    public void onCurrentJobChanged(Job oldJob, Job newJob) {
        previousJobId = oldJob != null ? oldJob.getId() : null;
        Destination destination = coreService.getCurrentDestination();
        previousJobDestinationId = destination != null ? destination.getId() : null;
        if (newJob != null && newJob.getRouteId() != null && newJob.getGroupId() != null) {
            Group group = coreService.getCoreClient().getGroupCache().getGroupById(newJob.getGroupId());
            if (group != null) {
                parseGroupConfiguration(group);
            }
        }
    }

    public void onCurrentRouteChanged(Route route) {
        if (route != null && route.getGroupId() != null) {
            Group group = coreService.getCoreClient().getGroupCache().getGroupById(route.getGroupId());
            if (group != null) {
                parseGroupConfiguration(group);
            }
        }
    }

    /**
     * Does nothing until onCurrentJobChanged has stored a previous job, and acts only when that
     * job belongs to the current route.
     */
    void onReportCurrentState() {
        if (autoUpdateLocked || !autoUpdateJobResourceState) {
            return;
        }
        if (previousJobId == null) {
            return;
        }
        CoreClient coreClient = coreService.getCoreClient();
        Route currentRoute = coreClient.getRouteCache() != null ? coreClient.getRouteCache().getCurrentRoute() : null;
        if (currentRoute == null) {
            return;
        }
        final Job job = coreClient.getJobCache().getById(previousJobId);
        if (job == null || !currentRoute.getId().equals(job.getRouteId())) {
            return;
        }
        if (previousJobDestinationId == null) {
            return;
        }
        final JobResource jobResource = job.getResource(coreClient.getMe());
        boolean moreInCurrentJob = false;
        // Looks for later route destinations of the same job after the one that was current when
        // the job changed. If the remembered destination is not on the route, the job is treated
        // as having no more stops.
        Destination currentRouteDest = currentRoute.getDestinationById(previousJobDestinationId);
        if (currentRouteDest != null) {
            int jobDestIndex = currentRoute.getDestinations().indexOf(currentRouteDest);
            for (int i = jobDestIndex + 1; i < currentRoute.getDestinations().size(); ++i) {
                if (job.getId().equals(currentRoute.getDestinations().get(i).getJobId())) {
                    moreInCurrentJob = true;
                }
            }
        }
        if (jobResource != null) {
            try {
                // ON_STATION becomes PAUSED when more stops remain or the group flag is set, and
                // FINISHED otherwise. IN_TRANSIT becomes PAUSED, and other states are left alone.
                // The state is set on the cached resource before it is queued.
                if (jobResource.getState().ordinal() == WorkResourceState.ON_STATION.ordinal()) {
                    WorkResourceState state = moreInCurrentJob || leaveRouteJobsPaused ?
                            WorkResourceState.PAUSED : WorkResourceState.FINISHED;
                    jobResource.setState(state);
                    coreClient.getJobCache().queueUserState(job, coreClient.getMe(), jobResource.getState(), null, "Auto", null, null, null);
                    Log.i("CDN.auto", "Set previous job " + job.getTitleExtended() + ": " + state
                            + " has more " + moreInCurrentJob);
                } else if (jobResource.getState() == WorkResourceState.IN_TRANSIT) {
                    jobResource.setState(WorkResourceState.PAUSED);
                    coreClient.getJobCache().queueUserState(job, coreClient.getMe(), jobResource.getState(), null, "Auto", null, null, null);
                    Log.i("CDN.auto", "Set previous job " + job.getTitleExtended() + ": " + WorkResourceState.PAUSED);
                }
            } catch (RestClientException e) {
                Log.e("CDN.auto", "Failed to queue job state", e);
            }
        }
    }

    /**
     * True when the route resource's vehicle was last in motion within 2 * 60 * 60 * 1000 =
     * 7,200,000 ms, that is two hours. No vehicle or no motion time gives false.
     */
    private boolean isVehiclePositioning(RouteResource resource) {
        boolean vehiclePositioning = false;
        if (resource != null && resource.getVehicleId() != null) {
            Vehicle vehicle = coreService.getCoreClient().getVehicleCache().getVehicleById(
                    resource.getVehicleId());
            if (vehicle != null && vehicle.getLastInMotion() != null) {
                vehiclePositioning =
                        vehicle.getLastInMotion().getTime() > (System.currentTimeMillis() - 2 * 60 * 60 * 1000);
            }
        }
        return vehiclePositioning;
    }

    /**
     * Starts from defaults so that keys absent from this group do not keep a previous group's
     * values. Each key is parsed on its own, and an unparsable value leaves that default in place.
     */
    private void parseGroupConfiguration(Group group) {
        String value;
        setDefaultConfiguration();
        if (group.getConfiguration() == null) {
            return;
        }
        value = group.getConfiguration().get("auto_on_station_distance");
        if (value != null) {
            try {
                onStationDistance = Float.parseFloat(value);
                Log.d("CDN.auto", "onStationDistance = " + onStationDistance);
            } catch (NumberFormatException e) {
                Log.e("CDN.auto", "Invalid onStationDistance: " + value);
            }
        }
        value = group.getConfiguration().get("auto_off_station_distance");
        if (value != null) {
            try {
                offStationDistance = Float.parseFloat(value);
                Log.d("CDN.auto", "offStationDistance = " + offStationDistance);
            } catch (NumberFormatException e) {
                Log.e("CDN.auto", "Invalid offStationDistance: " + value);
            }
        }
        value = group.getConfiguration().get("auto_in_transit_speed");
        if (value != null) {
            try {
                inTransitSpeed = Float.parseFloat(value);
                Log.d("CDN.auto", "inTransitSpeed = " + inTransitSpeed);
            } catch (NumberFormatException e) {
                Log.e("CDN.auto", "Invalid inTransitSpeed: " + value);
            }
        }
        value = group.getConfiguration().get("auto_on_station_speed");
        if (value != null) {
            try {
                onStationSpeed = Float.parseFloat(value);
                Log.d("CDN.auto", "onStationSpeed = " + onStationSpeed);
            } catch (NumberFormatException e) {
                Log.e("CDN.auto", "Invalid onStationSpeed: " + value);
            }
        }
        value = group.getConfiguration().get("auto_max_accuracy");
        if (value != null) {
            try {
                maxAccuracy = Float.parseFloat(value);
                Log.d("CDN.auto", "maxAccuracy = " + maxAccuracy);
            } catch (NumberFormatException e) {
                Log.e("CDN.auto", "Invalid maxAccuracy: " + value);
            }
        }
        // Keeps the off-station distance at least the on-station distance, so on 50 and off 30
        // gives off 50, and a destination is not counted as left while still inside the on-station
        // radius.
        if (offStationDistance < onStationDistance) {
            offStationDistance = onStationDistance;
        }
        leaveRouteJobsPaused = group.configured("auto_route_jobs_paused");
    }

    /**
     * Returns the text from the last full onLocationUpdate pass, or an empty string before the
     * first one.
     */
    public String getDiagnostics() {
        return diagnostics;
    }
}
