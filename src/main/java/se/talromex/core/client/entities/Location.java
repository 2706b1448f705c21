/*
 * Holds one geographic fix in degrees of latitude and longitude. It also carries optional
 * altitude, accuracy, bearing, speed, time and provider; each value is boxed, so null means the
 * value is not known. distanceTo calls LatLon's haversine function. minDistanceTo and
 * maxDistanceTo then shrink or widen that result by the accuracy of both fixes. Two static helpers
 * convert providers to and from three-letter codes.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

import se.talromex.common.LatLon;

public class Location implements Serializable {

    /**
     * Each value has a three-letter code in providerToString, and providerFromString maps the code
     * back; new instances start as UNKNOWN.
     */
    public enum Provider {UNKNOWN, GPS, NETWORK, TRIANGULATION, BROWSER};

    /**
     * The fields are package-private and boxed, so null marks an absent value; the copy
     * constructor and the distance methods read the other instance's fields directly.
     */
    Double longitude;
    Double latitude;
    Float altitude;
    Float accuracy;
    Float bearing;
    Float speed;
    Long timeStamp;
    Provider provider = Provider.UNKNOWN;
    String placeName;

    /**
     * Sets the time in milliseconds since the epoch but leaves latitude and longitude null, so
     * valid() returns false until they are set.
     */
    public Location() {
        this.timeStamp = System.currentTimeMillis();

    }
    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Unlike the other constructors, this one leaves timeStamp null as well as the coordinates, so
     * the instance carries only a place name.
     */
    public Location(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Reads every field of o one by one, so o must not be null.
     */
    public Location(Location o) {
        this.latitude = o.latitude;
        this.longitude = o.longitude;
        this.altitude = o.altitude;
        this.accuracy = o.accuracy;
        this.speed = o.speed;
        this.bearing = o.bearing;
        this.timeStamp = o.timeStamp;
        this.provider = o.provider;
        this.placeName = o.placeName;
    }

    /**
     * A NaN coordinate also fails, because any comparison with NaN is false; latitude 91 or
     * longitude -180.5 gives false, while exactly 90 and -180 pass.
     */
    public boolean valid() {
        return (latitude != null &&
                longitude != null &&
                (Math.abs(latitude) <= 90) &&
                (Math.abs(longitude) <= 180));
    }

    /**
     * Returns Double.MAX_VALUE when either point lacks a coordinate, so a threshold check treats
     * an unknown distance as too far.
     */
    public double distanceTo(Location o) {
        if ((o == null) || (latitude == null) || (longitude == null) ||
            (o.latitude == null) || (o.longitude == null)) {
            return Double.MAX_VALUE;
        }

        // The result is in whatever unit LatLon.distanceHaversine returns for these arguments; the
        // accuracy adjustments below add to it directly, so accuracy must use the same unit.
        return LatLon.distanceHaversine(latitude, longitude,
                                        o.latitude, o.longitude,
                                        6367450);
    }

    /** Lower bound, adjusted for possible accuracy values of this and other
     * location. */
    public double minDistanceTo(Location o) {
        // Worked example: a distance of 100 with accuracy 30 here and 80 on o gives 100 - 30 - 80
        // = -10, which the check below clamps to 0; a Double.MAX_VALUE distance stays effectively
        // unchanged.
        double distance = distanceTo(o);

        if (accuracy != null) {
            distance -= accuracy;
        }
        if (o != null && o.accuracy != null) {
            distance -= o.accuracy;
        }

        // No negative distances
        if (distance < 0) {
            return 0;
        }
        return distance;
    }

    /** Upper bound, adjusted for possible accuracy values of this and other
     * location. */
    public double maxDistanceTo(Location o) {
        // With the same numbers, 100 + 30 + 80 = 210; a missing accuracy on either side adds
        // nothing.
        double distance = distanceTo(o);

        if (accuracy != null) {
            distance += accuracy;
        }
        if (o != null && o.accuracy != null) {
            distance += o.accuracy;
        }

        return distance;
    }

    /**
     * o must not be null, and the coordinates of both fixes are passed straight to LatLon.bearing
     * without the checks distanceTo makes.
     */
    public float bearingTo(Location o) {
        return LatLon.bearing(latitude, longitude, o.latitude, o.longitude);
    }

    public Float getAltitude() {
        return altitude;
    }

    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }

    public boolean hasAltitude() {
        return (altitude != null);
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean hasAccuracy() {
        return (accuracy != null);
    }

    public Float getBearing() {
        return bearing;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public boolean hasBearing() {
        return (bearing != null);
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public boolean hasSpeed() {
        return (speed != null);
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Produces exactly the codes providerFromString recognises, so a provider survives a round
     * trip through a string; UNKNOWN falls to the default "unk".
     */
    public static String providerToString(Provider p) {
        String pstr;
        switch (p) {
        case GPS: pstr = "gps"; break;
        case NETWORK: pstr = "net"; break;
        case TRIANGULATION: pstr = "tri"; break;
        case BROWSER: pstr = "bro"; break;
        default: pstr = "unk";
        }
        return pstr;
    }

    /**
     * Case is ignored and only the first three characters count, so "GPS", "network" and "Browser"
     * all match; anything else, including "unk" or a shorter string, gives UNKNOWN.
     */
    public static Provider providerFromString(String pstr) {
        pstr = pstr.toLowerCase();
        if (pstr.length() > 3) {
            pstr = pstr.substring(0, 3);
        }

        Provider p = Provider.UNKNOWN;
        if (pstr.equals("gps")) {
            p = Provider.GPS;
        } else if (pstr.equals("net")) {
            p = Provider.NETWORK;
        } else if (pstr.equals("tri")) {
            p = Provider.TRIANGULATION;
        } else if (pstr.equals("bro")) {
            p = Provider.BROWSER;
        }
        return p;
    }

    /**
     * Compares each coordinate on its own against a tolerance instead of calling distanceTo; a
     * missing coordinate on either side returns false, even when both sides lack it.
     */
    public boolean sameLatLon(Location other) {
        if (other == null || latitude == null || longitude == null ||
            other.latitude == null || other.longitude == null) {
            return false;
        }

        double d = 0.000001; // ~ 10 cm

        // The test is strict, so a difference of exactly 0.000001 counts as different, while
        // 59.0000005 against 59.0 matches.
        boolean lat = (Math.abs(other.latitude - latitude) < d);
        boolean lon = (Math.abs(other.longitude - longitude) < d);

        return (lat && lon);
    }

}
