/*
 * Builds two circular geofences around the same centre: an inner one whose request id is the given
 * id with "i." in front, and an outer one that uses the bare id. Both never expire and fire on
 * enter and exit. Callers read them through the getters to put both into one geofencing request.
 */
package net.talromex.android.core;

import com.google.android.gms.location.Geofence;

/**
 * Class that supports the internal object required to create a geofence pair. This allows that
 * whenever entering inner and outside inner (without bumping outerGeofence) that the transitions
 * can be monitored correctly.
 * Supported transitionTypes are enter and leave.
 */

public class GeofencePair {
    /**
     * Both constructors set both fences, so neither getter returns null once an object exists.
     */
    private Geofence inner = null;
    private Geofence outer = null;

    /**
     * Both fences share one radius here, so they cross the same boundary together.
     */
    public GeofencePair(String requestId, double lat, double lng, int radius) {
        String innerId = "i." + requestId;
        inner = new Geofence.Builder().setRequestId(innerId).setCircularRegion(lat, lng, radius)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        outer = new Geofence.Builder().setRequestId(requestId).setCircularRegion(lat, lng, radius)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }

    public GeofencePair(String requestId, double lat, double lng, int radiusInner, int radiusOuter) {
        // The swap keeps inner no larger than outer whatever order callers pass, e.g. (200, 50)
        // gives inner 50 and outer 200.
        if (radiusInner > radiusOuter) {
            int tmp = radiusInner;
            radiusInner = radiusOuter;
            radiusOuter = tmp;
        }
        String innerId = "i." + requestId;
        inner = new Geofence.Builder().setRequestId(innerId).setCircularRegion(lat, lng, radiusInner)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        outer = new Geofence.Builder().setRequestId(requestId).setCircularRegion(lat, lng, radiusOuter)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }

    public Geofence getInner() {
        return inner;
    }

    public Geofence getOuter() {
        return outer;
    }
}
