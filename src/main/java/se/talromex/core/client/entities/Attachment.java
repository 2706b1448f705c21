package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A reference attached to a message. Type "job" or "route" makes referenceId the id of that
 * job or route; other types are only shown.
 */
public class Attachment implements Serializable {

	private String type;
	private Long referenceId;
	private String title;
	private String description;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
