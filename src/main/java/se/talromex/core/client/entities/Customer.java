/*
 * Serializable customer record with group and price list references, contact and address objects,
 * and four lists. Beyond getters and setters it offers project lookups by id or by uuid, both
 * linear scans that return the first match. addProject creates the project list on first use. The
 * invoiced and active flags start true while the other booleans start false. Setters store
 * references as given, so callers share lists and nested objects with this instance.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A customer with its projects. Every new instance gets a random uuid, since customers are saved
 * by uuid, also before the server has given them an id. The collections stay null until set.
 */
public class Customer implements Serializable {

	/**
	 * CustomerEditFragment offers BUSINESS and INDIVIDUAL by ordinal, so those two come first.
	 */
	public static enum Type {
		/**
		 * Adding constants at the end keeps existing ordinals, while inserting one before
		 * INDIVIDUAL would shift them.
		 */
		BUSINESS, INDIVIDUAL, FOREIGN_BUSINESS, FOREIGN_INDIVIDUAL
	}

	private Long id;
	/**
	 * Set at construction, and setUuid can replace it. This class does not override equals, so two
	 * instances with the same uuid are not equal.
	 */
	private String uuid = UUID.randomUUID().toString();
	private Date lastModified;
	private Long creatorId;
	private Long groupId;
	private String groupUuid;
	/**
	 * Null until set; no default type is chosen here.
	 */
	private Type type;
	private String name;
	private String description;
	private Long customerNo;
	private String customerNoText;
	private String orgNumber;
	private String vatNumber;
	/**
	 * Starts false, unlike invoiced and active below.
	 */
	private boolean chargedVat;
	private String language;
	/**
	 * Stored as a plain String, not a Currency object; nothing checks its format.
	 */
	private String currency;
	private Location location;
	private String locationDescription;
	private Contact jobContact;
	private Contact invoiceContact;
	private Address invoiceAddress;
	private boolean emailInvoice;
	private String ourReference;
	private Long ourReferenceUserId;
	/**
	 * Boxed, so null stays distinct from 0 days.
	 */
	private Integer termsOfPaymentDays;
	private Long priceListId;
	// New customers and projects start invoiced and active; the views flag the opposite as the exception.
	private boolean invoiced = true;
	private boolean active = true;
	private List<String> labels;
	private List<CustomField> customFields;
	private List<Document> documents;
	/**
	 * Null until set or until addProject creates it; both lookups treat null as empty.
	 */
	private List<CustomerProject> projects;
	/**
	 * template and deleted both start false.
	 */
	private boolean template;
	private boolean deleted;

	public Customer() {
	}

	/**
	 * Null for a null id, a missing project list or no match.
	 */
	public CustomerProject getProjectById(Long id) {
		// A project whose id is null never matches, since id.equals(null) is false. With duplicate
		// ids, the first in list order wins.
		if (id == null || projects == null) {
			return null;
		}
		for (CustomerProject project : projects) {
			if (id.equals(project.getId())) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Null for a null uuid, a missing project list or no match.
	 */
	public CustomerProject getProjectByUuid(String uuid) {
		// A project with a null uuid never matches. With duplicate uuids, the first in list order
		// wins.
		if (uuid == null || projects == null) {
			return null;
		}
		for (CustomerProject project : projects) {
			if (uuid.equals(project.getUuid())) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Adds without any duplicate check, so the same project can be stored twice; the lookups then
	 * return the first copy.
	 */
	public void addProject(CustomerProject project) {
		if (projects == null) {
			projects = new ArrayList<>();
		}
		projects.add(project);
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

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupUuid() {
		return groupUuid;
	}

	public void setGroupUuid(String groupUuid) {
		this.groupUuid = groupUuid;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(Long customerNo) {
		this.customerNo = customerNo;
	}

	public String getCustomerNoText() {
		return customerNoText;
	}

	public void setCustomerNoText(String customerNoText) {
		this.customerNoText = customerNoText;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public boolean isChargedVat() {
		return chargedVat;
	}

	public void setChargedVat(boolean chargedVat) {
		this.chargedVat = chargedVat;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	public Contact getJobContact() {
		return jobContact;
	}

	public void setJobContact(Contact jobContact) {
		this.jobContact = jobContact;
	}

	public Contact getInvoiceContact() {
		return invoiceContact;
	}

	public void setInvoiceContact(Contact invoiceContact) {
		this.invoiceContact = invoiceContact;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public boolean isEmailInvoice() {
		return emailInvoice;
	}

	public void setEmailInvoice(boolean emailInvoice) {
		this.emailInvoice = emailInvoice;
	}

	public String getOurReference() {
		return ourReference;
	}

	public void setOurReference(String ourReference) {
		this.ourReference = ourReference;
	}

	public Long getOurReferenceUserId() {
		return ourReferenceUserId;
	}

	public void setOurReferenceUserId(Long ourReferenceUserId) {
		this.ourReferenceUserId = ourReferenceUserId;
	}

	public Integer getTermsOfPaymentDays() {
		return termsOfPaymentDays;
	}

	public void setTermsOfPaymentDays(Integer termsOfPaymentDays) {
		this.termsOfPaymentDays = termsOfPaymentDays;
	}

	public Long getPriceListId() {
		return priceListId;
	}

	public void setPriceListId(Long priceListId) {
		this.priceListId = priceListId;
	}

	public boolean isInvoiced() {
		return invoiced;
	}

	public void setInvoiced(boolean invoiced) {
		this.invoiced = invoiced;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	public List<CustomerProject> getProjects() {
		return projects;
	}

	/**
	 * Replaces the list reference, so a later addProject appends to the caller's own list.
	 */
	public void setProjects(List<CustomerProject> projects) {
		this.projects = projects;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

}
