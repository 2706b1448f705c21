/*
 * Holds one job order on the client side as a serializable bean. It carries an identity made of a
 * uuid created with each instance, a database id and two version counters, plus a State. It keeps
 * denormalised copies of asset, customer and customer-project fields, and lists of contacts, job
 * specifications, events, custom fields, resources, documents, labels and followers. setAsset,
 * setCustomer and setCustomerProject copy related fields from another object, or clear them all
 * together on null. createTitle and getTitleExtended derive a display title from those copies, and
 * equality falls back from id to uuid while hashCode uses only the uuid.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.CustomFieldType;

public class JobOrder implements Serializable  {
    /**
     * Nothing in this class reads the ordinals of these constants, and setState changes the state
     * with no transition checks.
     */
    public enum State {
        INITIAL, DRAFT, INACTIVE, PENDING, CONFIRMED, PUBLISHED, SCHEDULED, ACTIVE, DELIVERED, CANCELED
    }

    /**
     * A fresh random uuid is assigned when the object is constructed, so a new order can take part
     * in equals and hashCode before it has an id. A deserialized order keeps the uuid read from
     * the stream, and setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();
    private Long id;
    private int version;
    private int detailVersion;

    private Date lastModified;
    
    private Long creatorId;
    private Long ordererId;
    private Date creationTimeStamp;
    private State state;
    private Long groupId;

    private String title;
    private String titleTemplate;
    private String currency;
    /**
     * Boxed, so it may be null as well as true or false; it is set on its own and is not derived
     * from the documents list.
     */
    private Boolean hasDocuments;
    
    private Long assetId;
    private String assetUuid;
    private String assetNo;
    private String assetName;
    
    private Long projectId;
    private String projectUuid;
    private Long projectNo;
    private String projectTitle;
    
    private Long customerId;
    private String customerUuid;
    private String customerName;
    private Long customerNo;
    private String customerNoText;
    /**
     * createTitle reads this only when customerName is null; an empty customerName does not fall
     * through to it.
     */
    private String pendingCustomerName;
    
    private Long customerProjectId;
    private String customerProjectUuid;
    private String customerProjectName;
    private Long customerProjectNo;
    private String customerProjectNoText;
    private String customerProjectReferenceNo;
 
    /**
     * Starts empty, but setContacts accepts null, which is why getContact and setContact test for
     * null; the first element is the one exposed as the single contact.
     */
    private List<Contact> contacts = new ArrayList<Contact>();

    private boolean recurring;
    private boolean discrepancy;
    private boolean unconfirmedDiscrepancy;
    private Long orderNo;
    private String referenceNo;
    private Date startDate;
    private Date startTime;
    private Date endDate;
    private Integer autoCreateJobsDays;
    private Date lastCreatedJobStartTime;

    /**
     * These three name lists are independent; nothing in this class checks them against each other
     * or against customFields.
     */
    private List<String> excludedFields = new ArrayList<String>();
    private List<String> internalFields = new ArrayList<String>();
    private List<String> requiredFields = new ArrayList<String>();
    
    private List<JobOrderEvent> events = new ArrayList<JobOrderEvent>();
    private List<CustomField> customFields = new ArrayList<CustomField>();
    private List<JobResource> resources = new ArrayList<JobResource>();
    private List<Document> documents = new ArrayList<Document>();
    
    private List<String> labels = new ArrayList<String>();
    private boolean template;
    private boolean deleted;
    private String meta;

    private Date lastUpdated;
    private Long lastUpdatedById;

    /**
     * Primitive, so it reads 0 until setFetchTimestamp is called, unlike the boxed Date fields,
     * which read null.
     */
    private long fetchTimestamp;

    private List<Follower> followers = new ArrayList<>();

    // Keeps track of the template which generated this job order.
    private Long fromTemplateId;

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
        return this.detailVersion;
    }

    public void setDetailVersion(int detailVersion) {
        this.detailVersion = detailVersion;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Long getFromTemplateId() {
        return fromTemplateId;
    }

    public void setFromTemplateId(Long fromTemplateId) {
        this.fromTemplateId = fromTemplateId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getOrdererId() {
        return this.ordererId;
    }

    public void setOrdererId(Long ordererId) {
        this.ordererId = ordererId;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleTemplate() {
        return this.titleTemplate;
    }

    public void setTitleTemplate(String titleTemplate) {
        this.titleTemplate = titleTemplate;
    }

    public Boolean getHasDocuments() {
        return hasDocuments;
    }

    public void setHasDocuments(Boolean hasDocuments) {
        this.hasDocuments = hasDocuments;
    }

	/**
	 * Copies id, uuid, number and name from the asset so that all four describe the same asset;
	 * null clears all four together rather than leaving values from an earlier asset.
	 */
	public void setAsset(Asset asset) {
		if (asset != null) {
			this.setAssetId(asset.getId());
			this.setAssetUuid(asset.getUuid());
			this.setAssetNo(asset.getAssetNo());
			this.setAssetName(asset.getName());
		} else {
			this.setAssetId(null);
			this.setAssetUuid(null);
			this.setAssetNo(null);
			this.setAssetName(null);
		}
	}

	/**
	 * Builds a title from the customer copies and ignores any stored title: the customer name, or
	 * pendingCustomerName when customerName is null, then a colon and the customer project number
	 * and name when either is set. With no usable customer it uses referenceNo, else orderNo, else
	 * an empty string. For example, customer Acme with project no 12 and name Roof gives "Acme: 12
	 * Roof", with only the name it gives "Acme: Roof", and with no customer and orderNo 42 it
	 * gives "42".
	 */
	public String createTitle() {
		// This value is overwritten on every branch below, so the stored title never reaches the
		// result.
		String title = getTitle();
		
		String customer = getCustomerName();
        if (customer == null) {
            customer = getPendingCustomerName();
        }

		// An empty customerName is not null, so it skips pendingCustomerName and lands here,
		// taking the reference or order number path.
		if (customer == null || customer.length() <= 0) {
			if (getReferenceNo() != null || getOrderNo() != null) { 
				// referenceNo wins over orderNo; toString is reached only when referenceNo is
				// null, and the test above then guarantees orderNo is non-null.
				title = getReferenceNo() != null ? getReferenceNo() : getOrderNo().toString(); 
			} else {
				title = "";
			}
		} else {
			title = customer;
			// The colon is added once, before either part, and each part brings its own leading
			// space.
			if (getCustomerProjectNo() != null || getCustomerProjectName() != null) {
				title += ":";
			}
			if(getCustomerProjectNo() != null) {
				title += " " + getCustomerProjectNo();
			}	
			if(getCustomerProjectName() != null) {
				title += " " + getCustomerProjectName();
			}
		}
		return title;
	}

	/**
	 * Returns the stored title when it has any characters, otherwise the title from createTitle,
	 * which can be an empty string but is never null.
	 */
	public String getTitleExtended() {
		String title = getTitle();
		if(title == null || title.length() == 0) {
			title = createTitle();
		}
		return title;
	}
	
	public Long getAssetId() {
		return assetId;
	}

	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}

	public String getAssetUuid() {
		return assetUuid;
	}

	public void setAssetUuid(String assetUuid) {
		this.assetUuid = assetUuid;
	}

	public String getAssetNo() {
		return assetNo;
	}

	public void setAssetNo(String assetNo) {
		this.assetNo = assetNo;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getProjectUuid() {
		return projectUuid;
	}

	public void setProjectUuid(String projectUuid) {
		this.projectUuid = projectUuid;
	}

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

	public Long getProjectNo() {
		return projectNo;
	}

	public void setProjectNo(Long projectNo) {
		this.projectNo = projectNo;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	/**
	 * Copies all five customer fields or clears them together, as setAsset does;
	 * pendingCustomerName keeps its value in both cases.
	 */
	public void setCustomer(Customer customer) {
        if(customer != null) {
            this.setCustomerId(customer.getId());
            this.setCustomerUuid(customer.getUuid());
            this.setCustomerName(customer.getName());
            this.setCustomerNo(customer.getCustomerNo());
            this.setCustomerNoText(customer.getCustomerNoText());
        } else {
            this.setCustomerId(null);
            this.setCustomerUuid(null);
            this.setCustomerName(null);
            this.setCustomerNo(null);
            this.setCustomerNoText(null);
        }
    }

    /**
     * Copies or clears five customer-project fields together; customerProjectReferenceNo is not
     * among them and keeps its value.
     */
    public void setCustomerProject(CustomerProject customerProject) {
        if(customerProject != null) {
            this.setCustomerProjectId(customerProject.getId());
            this.setCustomerProjectUuid(customerProject.getUuid());
            this.setCustomerProjectName(customerProject.getName());
            this.setCustomerProjectNo(customerProject.getProjectNo());
            this.setCustomerProjectNoText(customerProject.getProjectNoText());
        } else {
            this.setCustomerProjectId(null);
            this.setCustomerProjectUuid(null);
            this.setCustomerProjectName(null);
            this.setCustomerProjectNo(null);
            this.setCustomerProjectNoText(null);
        }
    }
    
    public Long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerUuid() {
        return this.customerUuid;
    }

    public void setCustomerUuid(String customerUuid) {
        this.customerUuid = customerUuid;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Long getCustomerNo() {
        return this.customerNo;
    }

    public void setCustomerNo(Long customerNo) {
        this.customerNo = customerNo;
    }

    public String getCustomerNoText() {
        return this.customerNoText;
    }

    public void setCustomerNoText(String customerNoText) {
        this.customerNoText = customerNoText;
    }

    public String getPendingCustomerName() {
        return this.pendingCustomerName;
    }

    public void setPendingCustomerName(String pendingCustomerName) {
        this.pendingCustomerName = pendingCustomerName;
    }

    public String getCustomerProjectNoText() {
        return customerProjectNoText;
    }

    public void setCustomerProjectNoText(String customerProjectNoText) {
        this.customerProjectNoText = customerProjectNoText;
    }

	public String getCustomerProjectReferenceNo() {
		return customerProjectReferenceNo;
	}

	public void setCustomerProjectReferenceNo(String customerProjectReferenceNo) {
		this.customerProjectReferenceNo = customerProjectReferenceNo;
	}

    public Long getCustomerProjectId() {
        return this.customerProjectId;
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

	/**
	 * Treats the first element of contacts as the single contact and returns null, rather than
	 * throwing, when the list is null or empty.
	 */
	public Contact getContact() {
	    if(this.getContacts() != null && this.getContacts().size() >= 1) {
	        return this.getContacts().get(0);
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Replaces only the first contact and leaves the rest. A null argument removes the first
	 * contact, so the second one, if any, becomes what getContact returns; on an empty list a null
	 * argument changes nothing. A null list is first replaced by a new empty one, so this call can
	 * change the list reference.
	 */
	public void setContact(Contact contact) {
	    if(this.getContacts() == null) {
	        this.setContacts(new ArrayList<Contact>());
	    }
	    if(this.getContacts().isEmpty()) {
	        if(contact != null) {
	            this.getContacts().add(contact);
	        }
	    } else {
	        // Removing first and then inserting at index 0 puts the new contact at the head while
	        // the other contacts keep their relative order.
	        this.getContacts().remove(0);
	        if(contact != null) {
	            this.getContacts().add(0, contact);
	        }
	    }
	}

	public List<Contact> getContacts() {
        return this.contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Starts empty; setJobSpecifications may store null, which firstJobSpecification replaces with
     * a new list.
     */
    private List<JobSpecification> jobSpecifications = new ArrayList<JobSpecification>();
    public List<JobSpecification> getJobSpecifications() {
		return jobSpecifications;
	}
	public void setJobSpecifications(List<JobSpecification> jobSpecifications) {
		this.jobSpecifications = jobSpecifications;
	}
    /**
     * Returns the first specification, creating the list and a blank JobSpecification when needed,
     * so even a read through this method can add an element to the order.
     */
    public JobSpecification firstJobSpecification() {
    	if(this.jobSpecifications == null) {
    		this.jobSpecifications = new ArrayList<JobSpecification>();
    	}
    	if(this.jobSpecifications.isEmpty()) {
    		this.jobSpecifications.add(new JobSpecification());
    	}
    	return this.jobSpecifications.get(0);
    }
    
    public boolean isRecurring() {
        return this.recurring;
    }
    
    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public boolean isDiscrepancy() {
        return this.discrepancy;
    }

    public void setDiscrepancy(boolean discrepancy) {
        this.discrepancy = discrepancy;
    }
    
    public boolean isUnconfirmedDiscrepancy() {
        return this.unconfirmedDiscrepancy;
    }

    public void setUnconfirmedDiscrepancy(boolean unconfirmedDiscrepancy) {
        this.unconfirmedDiscrepancy = unconfirmedDiscrepancy;
    }

    public Long getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(Long orderNo) {
        this.orderNo = orderNo;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getAutoCreateJobsDays() {
        return autoCreateJobsDays;
    }

    public void setAutoCreateJobsDays(Integer autoCreateJobsDays) {
        this.autoCreateJobsDays = autoCreateJobsDays;
    }

    public Date getLastCreatedJobStartTime() {
        return lastCreatedJobStartTime;
    }

    public void setLastCreatedJobStartTime(Date lastCreatedJobStartTime) {
        this.lastCreatedJobStartTime = lastCreatedJobStartTime;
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

    public List<JobOrderEvent> getEvents() {
        return events;
    }

    public void setEvents(List<JobOrderEvent> events) {
        this.events = events;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * Stops at the first custom field whose type string equals the name of
     * CustomFieldType.REFERENCE_VALUE and whose referenceValue is set. A null list, or a field
     * with no type, counts as no match.
     */
    public boolean hasCustomFieldsWithFetchedValues() {
    	if(customFields == null) {
    		return false;
    	}
        for(CustomField field : customFields) {
        	// The type is held as a String and compared with the enum's name(), so only that exact
        	// spelling and case match.
        	if(field.getType() != null && field.getType().equals(CustomFieldType.REFERENCE_VALUE.name())) {
        		if(field.getReferenceValue() != null) {
        			return true;
        		}
        	}
        }
        return false;
    }
    
    public List<JobResource> getResources() {
        return resources;
    }

    public void setResources(List<JobResource> resources) {
        this.resources = resources;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Long getLastUpdatedById() {
        return lastUpdatedById;
    }

    public void setLastUpdatedById(Long lastUpdatedById) {
        this.lastUpdatedById = lastUpdatedById;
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

    public long getFetchTimestamp() {
        return fetchTimestamp;
    }

    public void setFetchTimestamp(long fetchTimestamp) {
        this.fetchTimestamp = fetchTimestamp;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<Follower> getFollowers() {
        return followers;
    }

    public void setFollowers(List<Follower> followers) {
        this.followers = followers;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    /**
     * Hashes on uuid alone, so every order without a uuid hashes to 0. The hash does not change
     * when setId is called, but it changes when setUuid is called.
     */
    public int hashCode() {
        int hash = 0;
        hash += (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Compares ids when both orders have one. When either side lacks an id and both have a uuid,
     * it compares uuids instead, so an order with an id equals an unsaved copy that has the same
     * uuid.
     */
    public boolean equals(Object object) {
        if (!(object instanceof JobOrder)) {
            return false;
        }
        JobOrder other = (JobOrder) object;
        // Fall back to the uuid when either side has no id yet
        if ((this.id == null || other.id == null) && this.uuid != null && other.uuid != null) {
        	return this.uuid.equals(other.uuid);
        }
        // Reached when both ids are set or a uuid is missing. With both ids set this is plain id
        // equality, with exactly one id set the result is false, and with neither id set it falls
        // through to true.
        if ((this.id != null || other.id != null) && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }
}
