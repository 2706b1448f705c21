package se.talromex.common;

/**
 * Spherical geometry on latitude/longitude in degrees. Distances are in the unit of the given
 * radius (callers pass the earth radius in metres).
 */
public class LatLon {

	/**
	 * Great-circle distance by the spherical law of cosines.
	 */
	public static double distanceSloc(double lat1, double lon1, double lat2, double lon2, double radius) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double cos = Math.sin(phi1) * Math.sin(phi2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.cos(Math.toRadians(lon2 - lon1));
		// Rounding can push the cosine just past 1 for (nearly) equal points, which acos turns into NaN
		return Math.acos(Math.max(-1.0, Math.min(1.0, cos))) * radius;
	}

	/**
	 * Great-circle distance by the haversine formula.
	 */
	public static double distanceHaversine(double lat1, double lon1, double lat2, double lon2, double radius) {
		double dPhi = Math.toRadians(lat2 - lat1);
		double dLambda = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * radius;
	}

	/**
	 * Initial bearing from the first point to the second, in degrees 0..360 clockwise from north.
	 */
	public static float bearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLambda = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLambda) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	/**
	 * The point reached from lat/lon going distance along bearing (degrees), as {lat, lon}.
	 */
	public static double[] destination(double lat, double lon, double bearing, double distance, double radius) {
		double phi1 = Math.toRadians(lat);
		double lambda1 = Math.toRadians(lon);
		double theta = Math.toRadians(bearing);
		double delta = distance / radius;
		double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta)
				+ Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
		double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
		// Normalise the longitude to -180..180
		double lon2 = (Math.toDegrees(lambda2) + 540) % 360 - 180;
		return new double[] { Math.toDegrees(phi2), lon2 };
	}

	/**
	 * The angle between two bearings in degrees, 0..180 whichever way round.
	 */
	public static float bearingDifferenceDegrees(float bearing1, float bearing2) {
		float diff = Math.abs(bearing1 - bearing2) % 360;
		return diff > 180 ? 360 - diff : diff;
	}
}
