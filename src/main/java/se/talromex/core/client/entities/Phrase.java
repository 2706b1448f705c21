/*
 * Holds one stored phrase as a Serializable bean: its text, the group it belongs to, and the
 * internal and discrepancy flags. It has no logic beyond plain accessors.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A stored note text offered when writing job notes, with the flags the note takes over.
 */
public class Phrase implements Serializable {
	private Long id;
	private Long groupId;
	private String content;
	/**
	 * Both flags are primitive and start false, so a new phrase is neither internal nor a
	 * discrepancy until set.
	 */
	private boolean internal;
	private boolean discrepancy;

	public Phrase() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

}
