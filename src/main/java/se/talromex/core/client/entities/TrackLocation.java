package se.talromex.core.client.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved point of a location track, with the speed statistics gathered since the previous
 * point. Tracks travel as text, one toListLine() per line, in both directions.
 * <p>
 * Line format: 13 comma-separated fields in this fixed order:
 * timeStamp,latitude,longitude,altitude,accuracy,speed,bearing,provider,averageSpeed,maxSpeed,
 * speedLimit,maxAcceleration,extraData
 * <br>timeStamp is epoch milliseconds; numbers are written with Long/Double/Float.toString;
 * provider is the three-letter code of Location.providerToString. A null value is an empty
 * field. extraData comes last so it may contain commas, but it must not contain a line break.
 * Example: "1700000000000,59.36,17.96,12.0,5.0,1.5,90.0,gps,1.2,2.0,,,"
 */
public class TrackLocation extends Location {

	private static final int FIELD_COUNT = 13;

	private Float averageSpeed;
	private Float maxSpeed;
	private Integer speedLimit;
	private Float maxAcceleration;
	private String extraData;

	public TrackLocation() {
		super();
	}

	public TrackLocation(double latitude, double longitude) {
		super(latitude, longitude);
	}

	/**
	 * Parses one line written by toListLine. Missing trailing fields are read as empty.
	 */
	public TrackLocation(String line) {
		super();
		String[] fields = line.split(",", FIELD_COUNT);
		String s;
		timeStamp = (s = field(fields, 0)) != null ? Long.valueOf(s) : null;
		latitude = (s = field(fields, 1)) != null ? Double.valueOf(s) : null;
		longitude = (s = field(fields, 2)) != null ? Double.valueOf(s) : null;
		altitude = (s = field(fields, 3)) != null ? Float.valueOf(s) : null;
		accuracy = (s = field(fields, 4)) != null ? Float.valueOf(s) : null;
		speed = (s = field(fields, 5)) != null ? Float.valueOf(s) : null;
		bearing = (s = field(fields, 6)) != null ? Float.valueOf(s) : null;
		provider = (s = field(fields, 7)) != null ? providerFromString(s) : Provider.UNKNOWN;
		averageSpeed = (s = field(fields, 8)) != null ? Float.valueOf(s) : null;
		maxSpeed = (s = field(fields, 9)) != null ? Float.valueOf(s) : null;
		speedLimit = (s = field(fields, 10)) != null ? Integer.valueOf(s) : null;
		maxAcceleration = (s = field(fields, 11)) != null ? Float.valueOf(s) : null;
		extraData = field(fields, 12);
	}

	private static String field(String[] fields, int index) {
		if (index >= fields.length || fields[index].isEmpty()) {
			return null;
		}
		return fields[index];
	}

	private static String text(Object value) {
		return value != null ? value.toString() : "";
	}

	/**
	 * The inverse of TrackLocation(String); see the class comment for the format.
	 */
	public String toListLine() {
		return text(timeStamp) + "," + text(latitude) + "," + text(longitude) + "," +
				text(altitude) + "," + text(accuracy) + "," + text(speed) + "," + text(bearing) + "," +
				(provider != null ? providerToString(provider) : "") + "," +
				text(averageSpeed) + "," + text(maxSpeed) + "," + text(speedLimit) + "," +
				text(maxAcceleration) + "," + text(extraData);
	}

	/**
	 * Parses a track as served in text form: one line per point. Blank lines are skipped, and
	 * null text gives an empty track.
	 */
	public static List<TrackLocation> trackFromText(String text) {
		List<TrackLocation> track = new ArrayList<TrackLocation>();
		if (text == null) {
			return track;
		}
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0) {
				track.add(new TrackLocation(line));
			}
		}
		return track;
	}

	public Float getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(Float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public Float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(Float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public Integer getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(Integer speedLimit) {
		this.speedLimit = speedLimit;
	}

	public Float getMaxAcceleration() {
		return maxAcceleration;
	}

	public void setMaxAcceleration(Float maxAcceleration) {
		this.maxAcceleration = maxAcceleration;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

}
