/*
 * Carries one customer project's data as a Serializable bean with a no-arg constructor and a
 * getter and setter per field, and no logic linking one field to another. Nothing is validated, so
 * any field may be left null or set to any value, and getters return the stored references
 * themselves. The class does not override equals or hashCode, so collections compare instances by
 * identity, and two copies with the same uuid count as different objects.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A project under a customer. Every new instance gets a random uuid, since projects are saved by
 * uuid before the server has given them an id. customerUuid and customerName name the owning
 * customer where the server sends them (e.g. in project search results).
 */
public class CustomerProject implements Serializable {
	/**
	 * Boxed, so null can mark a project that has no server id yet.
	 */
	private Long id;
	/**
	 * Assigned by the field initializer before the empty constructor body runs; any later setUuid
	 * call replaces it, and Java deserialization restores the stored value instead of generating a
	 * new one.
	 */
	private String uuid = UUID.randomUUID().toString();
	private String customerUuid;
	private String customerName;
	private String name;
	private String description;
	/**
	 * projectNo and projectNoText are stored independently; setting one does not update the other.
	 */
	private Long projectNo;
	private String projectNoText;
	private String referenceNo;
	private String currency;
	private Location location;
	private String locationDescription;
	private Contact jobContact;
	private Contact invoiceContact;
	private Address invoiceAddress;
	/**
	 * Primitive, so it starts false and can never be null, unlike invoiced and active, which start
	 * true.
	 */
	private boolean separateInvoice;
	/**
	 * Holds a price list's id rather than the PriceList object; null when no list is set.
	 */
	private Long priceListId;
	private String staffLedgerIdentificationNo;
	/**
	 * Null until setLabels is called; setLabels keeps the caller's list, so later changes to that
	 * list show through getLabels.
	 */
	private List<String> labels;
	// New customers and projects start invoiced and active; the views flag the opposite as the exception.
	private boolean invoiced = true;
	private boolean active = true;

	/**
	 * The body is empty; the uuid and the true defaults of invoiced and active come from the field
	 * initializers.
	 */
	public CustomerProject() {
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

	public String getCustomerUuid() {
		return customerUuid;
	}

	public void setCustomerUuid(String customerUuid) {
		this.customerUuid = customerUuid;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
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

	public Long getProjectNo() {
		return projectNo;
	}

	public void setProjectNo(Long projectNo) {
		this.projectNo = projectNo;
	}

	public String getProjectNoText() {
		return projectNoText;
	}

	public void setProjectNoText(String projectNoText) {
		this.projectNoText = projectNoText;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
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

	public boolean isSeparateInvoice() {
		return separateInvoice;
	}

	public void setSeparateInvoice(boolean separateInvoice) {
		this.separateInvoice = separateInvoice;
	}

	public Long getPriceListId() {
		return priceListId;
	}

	public void setPriceListId(Long priceListId) {
		this.priceListId = priceListId;
	}

	public String getStaffLedgerIdentificationNo() {
		return staffLedgerIdentificationNo;
	}

	public void setStaffLedgerIdentificationNo(String staffLedgerIdentificationNo) {
		this.staffLedgerIdentificationNo = staffLedgerIdentificationNo;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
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

}
