/*
 * Plain serializable activity bean. It holds identity, owning group, name, an optional type and
 * two boolean flags, each read and written through a getter and setter with no checks.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

import se.talromex.common.ActivityType;

/**
 * A status or work activity. A null type means the activity is usable for jobs, standalone
 * reports and routes.
 */
public class Activity implements Serializable {

	private Long id;
	private Long groupId;
	private String name;
	/**
	 * Left null by default. The setter does not reject null, which the class comment gives a
	 * meaning.
	 */
	private ActivityType type;
	/**
	 * This flag and maxAccuracy both default to false until set.
	 */
	private boolean vehicleRequired;
	private boolean maxAccuracy;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ActivityType getType() {
		return type;
	}

	public void setType(ActivityType type) {
		this.type = type;
	}

	public boolean isVehicleRequired() {
		return vehicleRequired;
	}

	public void setVehicleRequired(boolean vehicleRequired) {
		this.vehicleRequired = vehicleRequired;
	}

	public boolean isMaxAccuracy() {
		return maxAccuracy;
	}

	public void setMaxAccuracy(boolean maxAccuracy) {
		this.maxAccuracy = maxAccuracy;
	}

}
