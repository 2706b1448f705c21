package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry in a job order's history. type holds a Type name; newState is the order state the
 * event led to, if any.
 */
public class JobOrderEvent implements Serializable {

	public static enum Type {
		CREATE
	}

	private Long id;
	private String type;
	private Date eventTimeStamp;
	private Long userId;
	private JobOrder.State newState;

	public JobOrderEvent() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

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

	public JobOrder.State getNewState() {
		return newState;
	}

	public void setNewState(JobOrder.State newState) {
		this.newState = newState;
	}

}
