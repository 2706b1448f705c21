/*
 * Records one event on a reservation: a type string, a time, a user, a comment and two flags.
 * Identity for equals and hashCode rests on a random UUID assigned at construction. This lets an
 * event be compared or kept in a hash set before it has an id. Once both sides have an id, equals
 * compares the ids instead.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class ReservationEvent implements Serializable {
	private Long id;
	/**
	 * A new value is generated for each instance, so separately built events differ unless setUuid
	 * copies one over.
	 */
	private String uuid = UUID.randomUUID().toString();

	private String type;
	private Date eventTimeStamp;
	private Long userId;
	private String comment;
	private boolean internal;
	private boolean discrepancy;

	/**
	 * The kinds an event may have; because type is a plain String, this enum is not enforced here.
	 */
	public static enum Type {
		CREATE, DELETE, NOTE, PUBLISH, UNPUBLISH, CLOSE, CANCEL
	};

	public ReservationEvent() {
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isDiscrepancy() {
		return discrepancy;
	}

	public void setDiscrepancy(boolean discrepancy) {
		this.discrepancy = discrepancy;
	}

	@Override
	public int hashCode() {
		// Uses only the uuid, so the hash stays the same when the id is assigned.
		int hash = 0;
		hash += (uuid != null ? uuid.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// Also returns false for null, since instanceof is false for a null reference.
		if (!(object instanceof ReservationEvent)) {
			return false;
		}
		ReservationEvent other = (ReservationEvent) object;
		// Fall back to uuid comparison when either id is not yet set
		if (((this.id == null) || (other.id == null)) && 
				(this.uuid != null) && (other.uuid != null)) {
			// Example: a new event with id null and uuid U equals a stored copy with id 7 and the
			// same uuid U.
			return this.uuid.equals(other.uuid);
		}
		// Reached when both ids are set or a uuid is null; the result is true when the ids are
		// equal or both null, so ids 7 and 7 match even if the uuids differ.
		if ((this.id == null && other.id != null)
				|| (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Shows only the id, so events without an id all print as id=null.
		return "se.talromex.core.client.entities.ReservationEvent[ id=" + id + " ]";
	}

}
