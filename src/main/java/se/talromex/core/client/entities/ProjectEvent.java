/*
 * Records one event in a project's history. It holds the project, job order or job the event
 * concerns, who caused it and when, plus an optional comment and state change. It may also hold a
 * nested job or job order event. The class only stores values and checks nothing. The type field
 * is a plain string, while the nested Type enum lists the event kinds.
 */
package se.talromex.core.client.entities;

import java.util.Date;

public class ProjectEvent {

	private Long id;
	private Long projectId;
	private Long jobOrderId;
	private Long jobId;
	/**
	 * setType accepts any string; nothing here checks it against the Type enum below.
	 */
	private String type;
	/**
	 * Defaults to the time of construction, so an event that is never given a time through
	 * setEventTimeStamp keeps its creation time.
	 */
	private Date eventTimeStamp = new Date();
	private String comment;
	private Long userId;
	private Project.State newState;
	private boolean internal;
	private boolean discrepancy;
	/**
	 * The nested jobEvent and jobOrderEvent sit alongside jobId and jobOrderId, and this class
	 * does not keep them consistent with each other.
	 */
	private JobEvent jobEvent;
	private JobOrderEvent jobOrderEvent;
	
	/**
	 * Covers project, job, job order, form, reservation, sharing and note events; a caller storing
	 * one in type must turn it into a string, for example with name().
	 */
	public static enum Type {
		CREATE, UPDATE, DELETE,
		JOB_CREATE, JOB_ACTION,
		JOBORDER_CREATE, JOBORDER_ACTION,
		ATTACH_FORM, DETACH_FORM, COMPLETE_FORM, SHARE_FORM, REPORT,
		RESERVATION_CREATE,
		RESERVATION_ACTION,
		STATE_OVERRIDE,
		SHARE,
		SEND_CONFIRMATION,
		CONFIRM_DISCREPANCY,
		NOTE
	};

	public ProjectEvent() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getJobOrderId() {
		return jobOrderId;
	}

	public void setJobOrderId(Long jobOrderId) {
		this.jobOrderId = jobOrderId;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Project.State getNewState() {
		return newState;
	}

	public void setNewState(Project.State newState) {
		this.newState = newState;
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

	public JobEvent getJobEvent() {
		return jobEvent;
	}

	public void setJobEvent(JobEvent jobEvent) {
		this.jobEvent = jobEvent;
	}

	public JobOrderEvent getJobOrderEvent() {
		return jobOrderEvent;
	}

	public void setJobOrderEvent(JobOrderEvent jobOrderEvent) {
		this.jobOrderEvent = jobOrderEvent;
	}

}
