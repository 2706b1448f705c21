/*
 * Serializable asset record that mostly carries denormalized copies of related data: the type's
 * id, uuid and name, and the customer's and customer project's id, uuid, name and numbers. Two
 * methods keep those copies consistent. applyAssetType rewrites the type fields and reconciles
 * custom fields by name, and setCustomerProject writes or clears the five project fields as a
 * unit. equals and hashCode use only uuid, so two instances with the same uuid count as one asset
 * whatever their other fields hold.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.AssetState;

/**
 * An asset (object or resource such as a vehicle). A new instance gets a random uuid, which is
 * its identity and the key it is saved under; customer and type fields are lookup copies.
 */
public class Asset implements Serializable {

	private Long id;
	/**
	 * Assigned at construction, so even an unsaved asset has an identity for equals and hashCode.
	 * setUuid may replace it, which changes the hash code, so an asset already in a HashSet or
	 * used as a HashMap key would sit in the wrong bucket after the change.
	 */
	private String uuid = UUID.randomUUID().toString();
	private Date lastModified;
	private Long creatorId;
	private Long groupId;
	private Long assetTypeId;
	private String assetTypeUuid;
	private String assetTypeName;
	private String name;
	private String assetNo;
	private String description;
	private AssetState state;
	private Location location;
	private String locationDescription;
	private Contact jobContact;
	private Long customerId;
	private String customerUuid;
	private String customerName;
	private Long customerNo;
	private String customerNoText;
	private Long customerProjectId;
	private String customerProjectUuid;
	private String customerProjectName;
	private Long customerProjectNo;
	private String customerProjectNoText;
	/**
	 * May be null. applyAssetType creates the list on demand, and getCustomField treats null as
	 * having no fields.
	 */
	private List<CustomField> customFields;
	private List<Document> documents;
	private List<String> labels;
	private boolean deleted;

	/**
	 * Sets the type fields from assetType (null clears them) and swaps the type's custom fields:
	 * fields named like one of previousAssetType's are removed, then each field of the new type
	 * that the asset lacks (by name) is added as a copy.
	 */
	public void applyAssetType(AssetType assetType, AssetType previousAssetType) {
		// Removal runs before adding, even when assetType is null. Example: old type fields {A,B},
		// new type fields {B,C}, asset fields {A,B,X}. Removal leaves {X}, then adding gives {X,
		// copy of B, copy of C}, so B is replaced by a fresh copy of the new type's field. Only
		// the first asset field with each name is removed, so a duplicated name on the asset
		// leaves one behind.
		if (previousAssetType != null && previousAssetType.getCustomFields() != null && customFields != null) {
			for (CustomField typeField : previousAssetType.getCustomFields()) {
				CustomField field = getCustomField(typeField.getName());
				if (field != null) {
					customFields.remove(field);
				}
			}
		}
		// A null assetType clears the three type fields and adds nothing; the previous type's
		// fields were already removed above.
		if (assetType != null) {
			assetTypeId = assetType.getId();
			assetTypeUuid = assetType.getUuid();
			assetTypeName = assetType.getName();
			if (assetType.getCustomFields() != null) {
				// The list is created only when the new type actually has a field list.
				if (customFields == null) {
					customFields = new ArrayList<CustomField>();
				}
				for (CustomField typeField : assetType.getCustomFields()) {
					// A field of that name that survived the removal step is kept, and the
					// template's field is not added.
					if (getCustomField(typeField.getName()) == null) {
						// A new object per asset, so the type's list entries are not shared with
						// the asset's list.
						customFields.add(new CustomField(typeField));
					}
				}
			}
		} else {
			assetTypeId = null;
			assetTypeUuid = null;
			assetTypeName = null;
		}
	}

	/**
	 * Linear scan by exact, case-sensitive name that returns the first match. A field with a null
	 * name never matches, and a null name or null list gives null.
	 */
	private CustomField getCustomField(String name) {
		if (customFields == null || name == null) {
			return null;
		}
		for (CustomField field : customFields) {
			if (name.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Null clears all five customer project fields together.
	 */
	public void setCustomerProject(CustomerProject customerProject) {
		// Only the five project fields change; the customer id, uuid, name and numbers are left as
		// they are.
		if (customerProject != null) {
			setCustomerProjectId(customerProject.getId());
			setCustomerProjectUuid(customerProject.getUuid());
			setCustomerProjectName(customerProject.getName());
			setCustomerProjectNo(customerProject.getProjectNo());
			setCustomerProjectNoText(customerProject.getProjectNoText());
		} else {
			setCustomerProjectId(null);
			setCustomerProjectUuid(null);
			setCustomerProjectName(null);
			setCustomerProjectNo(null);
			setCustomerProjectNoText(null);
		}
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

	public Long getAssetTypeId() {
		return assetTypeId;
	}

	public void setAssetTypeId(Long assetTypeId) {
		this.assetTypeId = assetTypeId;
	}

	public String getAssetTypeUuid() {
		return assetTypeUuid;
	}

	public void setAssetTypeUuid(String assetTypeUuid) {
		this.assetTypeUuid = assetTypeUuid;
	}

	public String getAssetTypeName() {
		return assetTypeName;
	}

	public void setAssetTypeName(String assetTypeName) {
		this.assetTypeName = assetTypeName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssetNo() {
		return assetNo;
	}

	public void setAssetNo(String assetNo) {
		this.assetNo = assetNo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public AssetState getState() {
		return state;
	}

	public void setState(AssetState state) {
		this.state = state;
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

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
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

	public Long getCustomerProjectId() {
		return customerProjectId;
	}

	public void setCustomerProjectId(Long customerProjectId) {
		this.customerProjectId = customerProjectId;
	}

	public String getCustomerProjectUuid() {
		return customerProjectUuid;
	}

	public void setCustomerProjectUuid(String customerProjectUuid) {
		this.customerProjectUuid = customerProjectUuid;
	}

	public String getCustomerProjectName() {
		return customerProjectName;
	}

	public void setCustomerProjectName(String customerProjectName) {
		this.customerProjectName = customerProjectName;
	}

	public Long getCustomerProjectNo() {
		return customerProjectNo;
	}

	public void setCustomerProjectNo(Long customerProjectNo) {
		this.customerProjectNo = customerProjectNo;
	}

	public String getCustomerProjectNoText() {
		return customerProjectNoText;
	}

	public void setCustomerProjectNoText(String customerProjectNoText) {
		this.customerProjectNoText = customerProjectNoText;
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

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Identity is the uuid, so a copy read back from a cache equals the asset it was stored from
	 * (list contains checks rely on this).
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// instanceof also accepts subclasses and returns false for null.
		if (!(object instanceof Asset)) {
			return false;
		}
		Asset other = (Asset) object;
		// An asset whose uuid is null equals only itself, through the identity check above.
		return uuid != null && uuid.equals(other.uuid);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null uuid hashes to 0.
		return uuid != null ? uuid.hashCode() : 0;
	}

}
