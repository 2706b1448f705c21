/*
 * Serializable settings bean with a few switches, six numeric tracking, reporting and update
 * thresholds, and a map of extra string parameters. Apart from hasExtraParameter every member is a
 * plain getter or setter. The numbers are stored as given, with no range checks.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Map;

/**
 * Client settings pushed by the server. Intervals are in seconds and distances in meters.
 */
public class ClientConfiguration implements Serializable {

	private Long id;
	/**
	 * A plain int that is 0 until set; this class never compares versions itself.
	 */
	private int version;
	private String name;
	private boolean preferencesAccessible;
	private boolean shareLocationOptional;
	private boolean selectVehicleAtLogin;
	/**
	 * The six int thresholds default to 0 when never set, and nothing here treats 0 specially.
	 */
	private int trackLocationInterval;
	private int trackLocationDistance;
	private int reportInterval;
	private int reportDistance;
	private int updateInterval;
	private int updateDistance;
	/**
	 * Null until set, a case that hasExtraParameter guards against.
	 */
	private Map<String, String> extraParameters;

	/**
	 * Checks only that the key is present, not its value. Example: with a map holding "a" mapped
	 * to null, hasExtraParameter("a") is true, while a null map always gives false.
	 */
	public boolean hasExtraParameter(String name) {
		return extraParameters != null && extraParameters.containsKey(name);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPreferencesAccessible() {
		return preferencesAccessible;
	}

	public void setPreferencesAccessible(boolean preferencesAccessible) {
		this.preferencesAccessible = preferencesAccessible;
	}

	public boolean isShareLocationOptional() {
		return shareLocationOptional;
	}

	public void setShareLocationOptional(boolean shareLocationOptional) {
		this.shareLocationOptional = shareLocationOptional;
	}

	public boolean isSelectVehicleAtLogin() {
		return selectVehicleAtLogin;
	}

	public void setSelectVehicleAtLogin(boolean selectVehicleAtLogin) {
		this.selectVehicleAtLogin = selectVehicleAtLogin;
	}

	public int getTrackLocationInterval() {
		return trackLocationInterval;
	}

	public void setTrackLocationInterval(int trackLocationInterval) {
		this.trackLocationInterval = trackLocationInterval;
	}

	public int getTrackLocationDistance() {
		return trackLocationDistance;
	}

	public void setTrackLocationDistance(int trackLocationDistance) {
		this.trackLocationDistance = trackLocationDistance;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	public int getReportDistance() {
		return reportDistance;
	}

	public void setReportDistance(int reportDistance) {
		this.reportDistance = reportDistance;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public int getUpdateDistance() {
		return updateDistance;
	}

	public void setUpdateDistance(int updateDistance) {
		this.updateDistance = updateDistance;
	}

	public Map<String, String> getExtraParameters() {
		return extraParameters;
	}

	public void setExtraParameters(Map<String, String> extraParameters) {
		this.extraParameters = extraParameters;
	}

}
