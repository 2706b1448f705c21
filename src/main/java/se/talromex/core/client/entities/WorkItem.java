/*
 * Serializable checklist line: a description, a done flag, and when and by whom it was ticked. The
 * three done fields have independent setters, so the caller keeps them consistent.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A checklist line on a job or a destination. Ticking it records when and by whom.
 */
public class WorkItem implements Serializable {
	private Long id;
	private String description;
	/**
	 * Starts false. setDone neither stamps doneTimeStamp and doneByUserId nor clears them on
	 * false.
	 */
	private boolean done;
	private Date doneTimeStamp;
	private Long doneByUserId;

	public WorkItem() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public Date getDoneTimeStamp() {
		return doneTimeStamp;
	}

	public void setDoneTimeStamp(Date doneTimeStamp) {
		this.doneTimeStamp = doneTimeStamp;
	}

	public Long getDoneByUserId() {
		return doneByUserId;
	}

	public void setDoneByUserId(Long doneByUserId) {
		this.doneByUserId = doneByUserId;
	}

}
