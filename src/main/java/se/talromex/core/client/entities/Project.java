package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A project as this client holds it. The events, documents, custom fields, contacts and field
 * lists are details that list fetches leave out; detailVersion records the version they were
 * loaded at.
 */
public class Project implements Serializable {

	/**
	 * The states a project's events can move it to. The names are those of the state filters the
	 * project list query sends.
	 */
	public static enum State {
		DRAFT, INACTIVE, PENDING, CONFIRMED, PUBLISHED, SCHEDULED, ACTIVE, DELIVERED, CANCELED
	}

	private Long id;
	/**
	 * Generated on construction, so a project not yet saved already has the uuid it is saved
	 * under. A setter call or deserialization replaces it.
	 */
	private String uuid = UUID.randomUUID().toString();
	private int version;
	private int detailVersion;
	private String title;
	private boolean deleted;
	/**
	 * Client-side: when this copy was fetched, in epoch milliseconds.
	 */
	private long fetchTimestamp;

	private List<ProjectEvent> events;
	private List<Document> documents;
	private List<CustomField> customFields;
	private List<Contact> contacts;
	private List<String> excludedFields;
	private List<String> internalFields;
	private List<String> requiredFields;

	public Project() {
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

	public int getDetailVersion() {
		return detailVersion;
	}

	public void setDetailVersion(int detailVersion) {
		this.detailVersion = detailVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getFetchTimestamp() {
		return fetchTimestamp;
	}

	public void setFetchTimestamp(long fetchTimestamp) {
		this.fetchTimestamp = fetchTimestamp;
	}

	public List<ProjectEvent> getEvents() {
		return events;
	}

	public void setEvents(List<ProjectEvent> events) {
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

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<String> getExcludedFields() {
		return excludedFields;
	}

	public void setExcludedFields(List<String> excludedFields) {
		this.excludedFields = excludedFields;
	}

	public List<String> getInternalFields() {
		return internalFields;
	}

	public void setInternalFields(List<String> internalFields) {
		this.internalFields = internalFields;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}

	public void setRequiredFields(List<String> requiredFields) {
		this.requiredFields = requiredFields;
	}

}
