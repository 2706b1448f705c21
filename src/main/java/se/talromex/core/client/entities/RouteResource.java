package se.talromex.core.client.entities;

import java.io.Serializable;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;

/**
 * A user assigned to a route, with the user's state on it and the destination that state was
 * reported at. The name fields are lookup copies from the user.
 */
public class RouteResource implements Serializable {
	private Long id;
	private Long userId;
	private WorkResourceState state;
	private Long stateDestinationId;
	private Long vehicleId;

	// Lookup copy from associated User
	private String userName;
	private String fullName;
	private String emailAddress;
	private String avatarUrl;

	public RouteResource() {
	}

	/**
	 * Like JobResource, these compare enum ordinals, so they depend on the declaration order of
	 * WorkResourceState. A route resource is always a user, so a user id is required.
	 */
	public boolean assigned() {
		return state != null && userId != null && state.ordinal() >= WorkResourceState.ASSIGNED.ordinal();
	}

	public boolean scheduled() {
		return state != null && userId != null && state.ordinal() >= WorkResourceState.SCHEDULED.ordinal();
	}

	/**
	 * Strictly between INACTIVE and PAUSED; both of those are excluded.
	 */
	public boolean active() {
		return state != null && userId != null &&
				state.ordinal() > WorkResourceState.INACTIVE.ordinal() &&
				state.ordinal() < WorkResourceState.PAUSED.ordinal();
	}

	public String longName() {
		return Formatting.longName(userName, fullName, emailAddress);
	}

	public String shortName() {
		return Formatting.shortName(userName, fullName, emailAddress);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public WorkResourceState getState() {
		return state;
	}

	public void setState(WorkResourceState state) {
		this.state = state;
	}

	public Long getStateDestinationId() {
		return stateDestinationId;
	}

	public void setStateDestinationId(Long stateDestinationId) {
		this.stateDestinationId = stateDestinationId;
	}

	public Long getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

}
