/*
 * Serializable record of one event on a route: its kind as text, when it happened, the acting user
 * and a second user id, the destination, the work and resource states it moved to, and a free
 * comment. Fields are set through plain setters with no checks, so any of them may be null, and
 * the nested enum supplies the names that the type text is meant to hold.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

/**
 * Something that happened to a route. The type is kept as plain text holding a Type name.
 */
public class RouteEvent implements Serializable {
	/**
	 * Nothing ties this text to Type, so compare it with a constant's name(): Type.ASSIGN.name()
	 * gives "ASSIGN", which equals getType() for an assign event, while comparing with the enum
	 * constant itself never matches.
	 */
	private String type;
	private Date eventTimeStamp;
	private Long userId;
	private Long toUserId;
	private Long destinationId;
	private WorkState newState;
	private WorkResourceState newResourceState;
	private String comment;

	/**
	 * The route event kinds. The names match the job event types of the same meaning.
	 */
	public static enum Type {
		CREATE, PUBLISH, UNPUBLISH, UPDATE,
		ASSIGN, UNASSIGN, SCHEDULE, UNSCHEDULE,
		RESOURCE_ACTION, NOTE, STATE_OVERRIDE,
		ACCEPT, DECLINE
	};

	public RouteEvent() {
	}

	public String getType() {
		return type;
	}

	/**
	 * Any text is accepted, including null or a name outside Type, so a reader must handle unknown
	 * values.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public Date getEventTimeStamp() {
		return eventTimeStamp;
	}

	public void setEventTimeStamp(Date eventTimeStamp) {
		this.eventTimeStamp = eventTimeStamp;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getToUserId() {
		return toUserId;
	}

	public void setToUserId(Long toUserId) {
		this.toUserId = toUserId;
	}

	public Long getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(Long destinationId) {
		this.destinationId = destinationId;
	}

	public WorkState getNewState() {
		return newState;
	}

	public void setNewState(WorkState newState) {
		this.newState = newState;
	}

	public WorkResourceState getNewResourceState() {
		return newResourceState;
	}

	public void setNewResourceState(WorkResourceState newResourceState) {
		this.newResourceState = newResourceState;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
