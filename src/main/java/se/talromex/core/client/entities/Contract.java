/*
 * Holds one contract between a customer group and a supplier group as a serializable bean. Each
 * side has its own group id and uuid, plus accept and delete timestamps with the ids of the users
 * who acted, and the supplier side also carries its own customer and project references and a
 * mapping string. A state string, title, names, description and option flags travel with it, and
 * the nullable fields replacesContractId and replacedByContractId hold links to other contracts by
 * id. Identity rests on the uuid and the numeric id: every new instance gets a random uuid at
 * construction, and equals and hashCode read only those two fields, so an unsaved contract and a
 * saved one with the same uuid still match.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Contract implements Serializable {
    /**
     * Null until setId is called; while either side's id is null, equals compares uuids instead.
     */
    private Long id;
	/**
	 * Every construction fills this with a fresh random uuid, so even an unsaved contract has an
	 * identity; setUuid replaces it, and setting null makes hashCode use the id.
	 */
	private String uuid = UUID.randomUUID().toString();
	/**
	 * Plain int that starts at 0; nothing in this class increments or checks it.
	 */
	private int version; 
	private Date lastModified;

	/**
	 * Free-form string; no set of allowed values is enforced here.
	 */
	private String state;

	private Long customerGroupId;
	private String customerGroupUuid;
	/**
	 * Accept and delete on the customer side are each a timestamp plus the id of the acting user;
	 * the class keeps each pair independent, so setting one half does not set the other.
	 */
	private Date customerAcceptedTimeStamp;
	private Long customerAcceptedUserId;
	private Date customerDeletedTimeStamp;
	private Long customerDeletedUserId;

	private Long supplierGroupId;
	private String supplierGroupUuid;
	/**
	 * Mirrors the customer side's accepted and deleted timestamp and user id pairs.
	 */
	private Date supplierAcceptedTimeStamp;
	private Long supplierAcceptedUserId;
	private Date supplierDeletedTimeStamp;
	private Long supplierDeletedUserId;
	/**
	 * Each supplier-side reference comes as a Long id and a String uuid; nothing here checks that
	 * the two agree.
	 */
	private Long supplierCustomerId;
	private String supplierCustomerUuid;
	private Long supplierCustomerProjectId;
	private String supplierCustomerProjectUuid;
	private String supplierCustomerProjectMapping;

	private String title;

	private String customerName;
	private String supplierName;

	private String description;
	private String attestMode;
	/**
	 * These primitive flags are false on a new contract, unlike the nullable Long option beside
	 * them.
	 */
	private boolean supplierInvoicingJobItems;
	private boolean supplierWorkReportTemplate;
	private Long selectedSupplierWorkReportTemplateId;

	private List<String> jobSupplierFields; // Configurable fields.

	private String toEmailAddress;
	private String token;

	/**
	 * Links run both ways by numeric id only, and nothing here keeps the two directions in step.
	 */
	private Long replacesContractId;
	private Long replacedByContractId;

	/**
	 * Empty, yet the uuid field initializer still runs, so each instance starts with its own
	 * random uuid.
	 */
	public Contract() {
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

	/**
	 * Changing the uuid changes hashCode, so set it before the contract goes into a hash-based set
	 * or map.
	 */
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Long getCustomerGroupId() {
		return customerGroupId;
	}

	public void setCustomerGroupId(Long customerGroupId) {
		this.customerGroupId = customerGroupId;
	}

	public String getCustomerGroupUuid() {
		return customerGroupUuid;
	}

	public void setCustomerGroupUuid(String customerGroupUuid) {
		this.customerGroupUuid = customerGroupUuid;
	}

	public Date getCustomerAcceptedTimeStamp() {
		return customerAcceptedTimeStamp;
	}

	public void setCustomerAcceptedTimeStamp(Date customerAcceptedTimeStamp) {
		this.customerAcceptedTimeStamp = customerAcceptedTimeStamp;
	}

	public Long getCustomerAcceptedUserId() {
		return customerAcceptedUserId;
	}

	public void setCustomerAcceptedUserId(Long customerAcceptedUserId) {
		this.customerAcceptedUserId = customerAcceptedUserId;
	}

	public Date getCustomerDeletedTimeStamp() {
		return customerDeletedTimeStamp;
	}

	public void setCustomerDeletedTimeStamp(Date customerDeletedTimeStamp) {
		this.customerDeletedTimeStamp = customerDeletedTimeStamp;
	}

	public Long getCustomerDeletedUserId() {
		return customerDeletedUserId;
	}

	public void setCustomerDeletedUserId(Long customerDeletedUserId) {
		this.customerDeletedUserId = customerDeletedUserId;
	}

	public Long getSupplierGroupId() {
		return supplierGroupId;
	}

	public void setSupplierGroupId(Long supplierGroupId) {
		this.supplierGroupId = supplierGroupId;
	}

	public String getSupplierGroupUuid() {
		return supplierGroupUuid;
	}

	public void setSupplierGroupUuid(String supplierGroupUuid) {
		this.supplierGroupUuid = supplierGroupUuid;
	}

	public Date getSupplierAcceptedTimeStamp() {
		return supplierAcceptedTimeStamp;
	}

	public void setSupplierAcceptedTimeStamp(Date supplierAcceptedTimeStamp) {
		this.supplierAcceptedTimeStamp = supplierAcceptedTimeStamp;
	}

	public Long getSupplierAcceptedUserId() {
		return supplierAcceptedUserId;
	}

	public void setSupplierAcceptedUserId(Long supplierAcceptedUserId) {
		this.supplierAcceptedUserId = supplierAcceptedUserId;
	}

	public Date getSupplierDeletedTimeStamp() {
		return supplierDeletedTimeStamp;
	}

	public void setSupplierDeletedTimeStamp(Date supplierDeletedTimeStamp) {
		this.supplierDeletedTimeStamp = supplierDeletedTimeStamp;
	}

	public Long getSupplierDeletedUserId() {
		return supplierDeletedUserId;
	}

	public void setSupplierDeletedUserId(Long supplierDeletedUserId) {
		this.supplierDeletedUserId = supplierDeletedUserId;
	}

	public Long getSupplierCustomerId() {
		return supplierCustomerId;
	}

	public void setSupplierCustomerId(Long supplierCustomerId) {
		this.supplierCustomerId = supplierCustomerId;
	}

	public String getSupplierCustomerUuid() {
		return supplierCustomerUuid;
	}

	public void setSupplierCustomerUuid(String supplierCustomerUuid) {
		this.supplierCustomerUuid = supplierCustomerUuid;
	}

	public Long getSupplierCustomerProjectId() {
		return supplierCustomerProjectId;
	}

	public void setSupplierCustomerProjectId(Long supplierCustomerProjectId) {
		this.supplierCustomerProjectId = supplierCustomerProjectId;
	}

	public String getSupplierCustomerProjectUuid() {
		return supplierCustomerProjectUuid;
	}

	public void setSupplierCustomerProjectUuid(String supplierCustomerProjectUuid) {
		this.supplierCustomerProjectUuid = supplierCustomerProjectUuid;
	}

	public String getSupplierCustomerProjectMapping() {
		return supplierCustomerProjectMapping;
	}

	public void setSupplierCustomerProjectMapping(String supplierCustomerProjectMapping) {
		this.supplierCustomerProjectMapping = supplierCustomerProjectMapping;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAttestMode() {
		return attestMode;
	}

	public void setAttestMode(String attestMode) {
		this.attestMode = attestMode;
	}

	public boolean isSupplierInvoicingJobItems() {
		return supplierInvoicingJobItems;
	}

	public void setSupplierInvoicingJobItems(boolean supplierInvoicingJobItems) {
		this.supplierInvoicingJobItems = supplierInvoicingJobItems;
	}

	public List<String> getJobSupplierFields() {
		return jobSupplierFields;
	}

	/**
	 * Keeps the caller's list itself with no copy, so later changes to that list show through this
	 * contract; the field stays null until this is called.
	 */
	public void setJobSupplierFields(List<String> jobSupplierFields) {
		this.jobSupplierFields = jobSupplierFields;
	}

	public String getToEmailAddress() {
		return toEmailAddress;
	}

	public void setToEmailAddress(String toEmailAddress) {
		this.toEmailAddress = toEmailAddress;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getReplacesContractId() {
		return replacesContractId;
	}

	public void setReplacesContractId(Long replacesContractId) {
		this.replacesContractId = replacesContractId;
	}

	public Long getReplacedByContractId() {
		return replacedByContractId;
	}

	public void setReplacedByContractId(Long replacedByContractId) {
		this.replacedByContractId = replacedByContractId;
	}

	public boolean isSupplierWorkReportTemplate() {
		return supplierWorkReportTemplate;
	}

	public void setSupplierWorkReportTemplate(boolean supplierWorkReportTemplate) {
		this.supplierWorkReportTemplate = supplierWorkReportTemplate;
	}

	public Long getSelectedSupplierWorkReportTemplateId() {
		return selectedSupplierWorkReportTemplateId;
	}

	public void setSelectedSupplierWorkReportTemplateId(Long selectedSupplierWorkReportTemplateId) {
		this.selectedSupplierWorkReportTemplateId = selectedSupplierWorkReportTemplateId;
	}

	/**
	 * The uuid contributes, and the id only without one, so an unsaved contract and its saved copy
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		// Worked cases: with uuid "abc" the hash is "abc".hashCode() whatever the id; with a null
		// uuid and id 7 it is 7; with both null it is 0.
		hash += (uuid != null ? uuid.hashCode() : (id != null ? id.hashCode() : 0));
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// instanceof also rejects null and accepts subclasses.
		if (!(object instanceof Contract)) {
			return false;
		}
		Contract other = (Contract) object;
		// Fall back to uuid when an id is missing
		if ((id == null || other.id == null) && uuid != null && other.uuid != null)
			return uuid.equals(other.uuid);
		// Reached when both ids are set or a uuid is missing, and then the ids alone decide: ids 7
		// and 7 are equal, 7 and 8 are not, and 7 against a null id is not.
		if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints only the id, so an unsaved contract shows as Contract{id=null}.
		return "Contract{" +
				"id=" + id +
				'}';
	}
}
