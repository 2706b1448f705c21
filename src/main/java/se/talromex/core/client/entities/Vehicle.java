package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A vehicle, its last known location and the users riding in it. The location controller is the
 * user whose device positions the vehicle.
 */
public class Vehicle implements Serializable {
	private Long id;
	private String uuid;
	private Long groupId;
	private String name;
	private String registrationNumber;
	private Location location;
	private Long locationControllerId;
	private Date lastInMotion;
	/**
	 * User ids of the occupants. Null until the first occupant is added or the server sends a list.
	 */
	private List<Long> occupantIds;

	public Vehicle() {
	}

	/**
	 * A user already on board is not added twice.
	 */
	public void addOccupant(User user) {
		if (occupantIds == null) {
			occupantIds = new ArrayList<Long>();
		}
		if (!occupantIds.contains(user.getId())) {
			occupantIds.add(user.getId());
		}
	}

	public void removeOccupant(User user) {
		if (occupantIds != null) {
			occupantIds.remove(user.getId());
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Long getLocationControllerId() {
		return locationControllerId;
	}

	public void setLocationControllerId(Long locationControllerId) {
		this.locationControllerId = locationControllerId;
	}

	public Date getLastInMotion() {
		return lastInMotion;
	}

	public void setLastInMotion(Date lastInMotion) {
		this.lastInMotion = lastInMotion;
	}

	public List<Long> getOccupantIds() {
		return occupantIds;
	}

	public void setOccupantIds(List<Long> occupantIds) {
		this.occupantIds = occupantIds;
	}

}
