/*
 * Converts between Android's Location and the client's Location entity, copying coordinates and
 * time, and accuracy, speed, bearing and altitude only when present. Both conversions return null
 * for null input, and distanceBetween measures between one of each.
 */
package net.talromex.android.core;

import android.location.Location;
import android.location.LocationManager;

public class LocationMapper {

    public static se.talromex.core.client.entities.Location createCoreLocation(Location l) {
        if( l == null ) return null;
        se.talromex.core.client.entities.Location nl = new se.talromex.core.client.entities.Location();
        nl.setLatitude(l.getLatitude());
        nl.setLongitude(l.getLongitude());
        nl.setTimeStamp( l.getTime() );
        // GPS and network providers map to their entity values; any other provider becomes
        // UNKNOWN.
        if( LocationManager.GPS_PROVIDER.equals( l.getProvider() ) ) {
            nl.setProvider( se.talromex.core.client.entities.Location.Provider.GPS );
        }else if( LocationManager.NETWORK_PROVIDER.equals( l.getProvider() ) ) {
            nl.setProvider( se.talromex.core.client.entities.Location.Provider.NETWORK );
        }else{
            nl.setProvider( se.talromex.core.client.entities.Location.Provider.UNKNOWN );
        }
        if(l.hasAccuracy() ){
            nl.setAccuracy( l.getAccuracy() );
        }
        if(l.hasSpeed() ){
            nl.setSpeed(l.getSpeed() );
        }
        if(l.hasBearing() ){
            nl.setBearing(l.getBearing() );
        }
        if(l.hasAltitude() ){
            // Altitude is narrowed from double to float.
            nl.setAltitude((float) l.getAltitude() );
        }
        return nl;
    }

    public static Location createAndroidLocation(se.talromex.core.client.entities.Location l) {
        if( l == null ) return null;
        // Android locations always get the GPS provider, because the entity's provider is not
        // mapped back.
        Location nl = new Location(LocationManager.GPS_PROVIDER);
        nl.setLatitude(l.getLatitude());
        nl.setLongitude(l.getLongitude());
        // The time is copied only when the entity has a timestamp.
        if(l.getTimeStamp()!=null) {
            nl.setTime(l.getTimeStamp());
        }
        if(l.hasAccuracy() ){
            nl.setAccuracy( l.getAccuracy() );
        }
        if(l.hasSpeed() ){
            nl.setSpeed( l.getSpeed() );
        }
        if(l.hasBearing() ){
            nl.setBearing( l.getBearing() );
        }
        if(l.hasAltitude() ){
            nl.setAltitude( l.getAltitude().floatValue() );
        }
        return nl;
    }

    /**
     * A shared scratch Location avoids allocating on every call; synchronizing on it keeps
     * concurrent callers from overwriting each other's coordinates before distanceTo runs.
     */
    private static Location distanceLoc = new Location(LocationManager.GPS_PROVIDER);
    /**
     * The result is in meters, as returned by Location.distanceTo.
     */
    public static float distanceBetween( Location l, se.talromex.core.client.entities.Location l2 ){
        synchronized (distanceLoc) {
            distanceLoc.setLatitude(l2.getLatitude());
            distanceLoc.setLongitude(l2.getLongitude());
            return l.distanceTo(distanceLoc);
        }
    }

}
