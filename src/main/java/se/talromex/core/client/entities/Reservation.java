package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A reservation as this client holds it. Events, documents, custom fields and the contact are
 * details that partial updates may leave out.
 */
public class Reservation implements Serializable {
	private Long id;
	/**
	 * Generated on construction, so a reservation made from a template (which drops the
	 * template's uuid) has its own uuid to be saved under. A setter call or deserialization
	 * replaces it.
	 */
	private String uuid = UUID.randomUUID().toString();
	private int version;
	private Date lastModified;
	private Long groupId;
	private Long fromTemplateId;
	private boolean deleted;

	private List<ReservationEvent> events;
	private List<Document> documents;
	private List<CustomField> customFields;
	private Contact contact;

	public Reservation() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getFromTemplateId() {
		return fromTemplateId;
	}

	public void setFromTemplateId(Long fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<ReservationEvent> getEvents() {
		return events;
	}

	public void setEvents(List<ReservationEvent> events) {
		this.events = events;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

}
