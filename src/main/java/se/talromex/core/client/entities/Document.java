package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A file attached to a job, order, customer, asset, report or user. The content and thumbnail
 * URLs are either server-relative (starting with "/") or external. Every new instance gets a
 * random uuid, since a document is saved and attached by its uuid before the server has seen it.
 */
public class Document implements Serializable {
	private String uuid = UUID.randomUUID().toString();
	private Long creatorId;
	private Date creationTimeStamp;
	private String description;
	private String fileName;
	private String mimeType;
	private long size; // bytes
	private String contentUrl;
	private String thumbUrl;
	private boolean internal;

	public Document() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}

	/**
	 * Identity is the uuid: the job cache's contains/remove must match a copy of the same document
	 * (e.g. one that came back through an Intent).
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Document)) {
			return false;
		}
		Document other = (Document) object;
		return uuid != null && uuid.equals(other.uuid);
	}

}
