package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An announcement from /core/announcement. The cache matches entries by id and drops
 * those flagged as deleted.
 */
public class Announcement implements Serializable {

	private Long id;
	private boolean deleted;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

}
