/*
 * Holds one invitation received by the user as a Serializable bean: the sender's user name, full
 * name and email address, the optional target group and a personal message. It has no logic;
 * fields are set and read through plain accessors.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An incoming invitation, either to join a group (groupId set) or to share information.
 */
public class Invite implements Serializable {
	private Long id;
	private String fromUserName;
	private String fromUserFullName;
	private String fromEmailAddress;
	/**
	 * Boxed, so null can mark the information-sharing kind of invite, while a set value marks an
	 * invitation to join that group.
	 */
	private Long groupId;
	private String groupName;
	private String personalMessage;

	public Invite() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getFromUserFullName() {
		return fromUserFullName;
	}

	public void setFromUserFullName(String fromUserFullName) {
		this.fromUserFullName = fromUserFullName;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

}
