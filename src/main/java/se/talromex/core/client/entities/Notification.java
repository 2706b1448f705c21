/*
 * Holds one delivery notification as a Serializable bean: the contact to reach, the WorkState that
 * triggers it, and the time stamps and user id that record its triggering and sending. It has no
 * logic, so nothing enforces the order of triggering, sending and cancelling.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

import se.talromex.common.WorkState;

/**
 * A delivery notification on a destination: a message to the destination contact that is
 * triggered when the job reaches sendOnState and then sent or cancelled by the triggering user.
 */
public class Notification implements Serializable {
	/**
	 * Has no initializer, unlike the generated uuid of CustomerProject, so it stays null until
	 * setUuid is called.
	 */
	private String uuid;
	private Contact contact;
	private WorkState sendOnState;
	private Date triggeredTimeStamp;
	private Long triggeredByUserId;
	private Date sentTimeStamp;
	private Date manuallyEstimatedTimeStamp;
	/**
	 * Primitive, so a new notification starts not cancelled; cancelling clears neither the
	 * triggered nor the sent time stamp, since no setter touches another field.
	 */
	private boolean cancelled;

	public Notification() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public WorkState getSendOnState() {
		return sendOnState;
	}

	public void setSendOnState(WorkState sendOnState) {
		this.sendOnState = sendOnState;
	}

	public Date getTriggeredTimeStamp() {
		return triggeredTimeStamp;
	}

	public void setTriggeredTimeStamp(Date triggeredTimeStamp) {
		this.triggeredTimeStamp = triggeredTimeStamp;
	}

	public Long getTriggeredByUserId() {
		return triggeredByUserId;
	}

	public void setTriggeredByUserId(Long triggeredByUserId) {
		this.triggeredByUserId = triggeredByUserId;
	}

	public Date getSentTimeStamp() {
		return sentTimeStamp;
	}

	public void setSentTimeStamp(Date sentTimeStamp) {
		this.sentTimeStamp = sentTimeStamp;
	}

	public Date getManuallyEstimatedTimeStamp() {
		return manuallyEstimatedTimeStamp;
	}

	public void setManuallyEstimatedTimeStamp(Date manuallyEstimatedTimeStamp) {
		this.manuallyEstimatedTimeStamp = manuallyEstimatedTimeStamp;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

}
