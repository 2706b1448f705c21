/*
 * Describes one resource on a job. It is either a user, with copies of that user's name and
 * contact fields, or an external resource tied to a contract and supplier job, and it may also
 * carry a vehicle, a dispatcher and a list of asset resources. Its state is a WorkResourceState,
 * and assigned, scheduled and active decide by comparing ordinals, so they depend on the
 * declaration order of that enum. The asset lookups search the asset list by asset uuid or by
 * asset type uuid; two of them create the list when it is null, and one also appends a new entry.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;

/** A resource assigned to a job. Resources may be users or external. 
 */
public class JobResource implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

    private Long id;
    private Long userId;
    /**
     * The no-argument constructor leaves this at UNASSIGNED; the user-id and User constructors set
     * SCHEDULED instead.
     */
    private WorkResourceState state = WorkResourceState.UNASSIGNED;

    private Long vehicleId;
    private boolean reported;
    private boolean reportFinished;
    
    // Lookup copy from associated User
    private String userName;
    private String fullName;
    private String emailAddress;
    private String avatarUrl;
    private String phoneNo;
    
    // field related to external jobs
    private boolean isExternal = false;
    private Long contractId;
    private Long supplierJobId;
    private Long supplierJobNo;
    private boolean customerResource;
    
    private List<AssetResource> assets = new ArrayList<AssetResource>();
    private Long dispatcherId;

    public JobResource() {
    }

    /**
     * Reads the user's id before setUser runs, so a null User throws NullPointerException here
     * rather than clearing the fields.
     */
    public JobResource(User user) {
        this(user.getId());
        setUser(user);
    }

    public JobResource(Long userId) {
        this.userId = userId;
        this.state = WorkResourceState.SCHEDULED;
    }

    /**
     * Copies the id and five lookup fields from the user, or clears all six on null; state,
     * vehicle and external fields are left untouched.
     */
    public void setUser(User user) {
        if (user != null) {
            userId = user.getId();
            userName = user.getUserName();
            fullName = user.getFullName();
            emailAddress = user.getEmailAddress();
            avatarUrl = user.getAvatarUrl();
            phoneNo = user.getPhoneNo();
        } else {
            userId = null;
            userName = null;
            fullName = null;
            emailAddress = null;
            avatarUrl = null;
            phoneNo = null;
        }
    }

    /**
     * True when the state is at or past ASSIGNED in enum order and the resource is backed by a
     * user, marked external, or linked to a contract. A contract alone counts here but not in
     * scheduled or active.
     */
    public boolean assigned() {
    	return this.state != null && 
    			(this.userId != null || this.isExternal || this.contractId != null) && 
    			this.state.ordinal() >= WorkResourceState.ASSIGNED.ordinal();
    }

    public boolean scheduled() {
    	return this.state != null && 
    			(this.userId != null || this.isExternal) && 
    			this.state.ordinal() >= WorkResourceState.SCHEDULED.ordinal();
    }

    /**
     * True only for states strictly after INACTIVE and strictly before PAUSED in enum order, so
     * both of those, and every state from PAUSED onward, count as not active.
     */
    public boolean active() {
    	return this.state != null && 
    			(this.userId != null || this.isExternal) && 
    			this.state.ordinal() > WorkResourceState.INACTIVE.ordinal() &&
    			this.state.ordinal() < WorkResourceState.PAUSED.ordinal();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public WorkResourceState getState() {
        return state;
    }

    public void setState(WorkResourceState state) {
        this.state = state;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public boolean isReported() {
        return this.reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public boolean isReportFinished() {
        return this.reportFinished;
    }

    public void setReportFinished(boolean reportFinished) {
        this.reportFinished = reportFinished;
    }
    
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

    public String longName() {
        return Formatting.longName(userName, fullName, emailAddress);
    }
    
	public String shortName() {
		return Formatting.shortName(userName, fullName, emailAddress);
	}

    public Long getDispatcherId() {
        return dispatcherId;
    }

    public void setDispatcherId(Long dispatcherId) {
        this.dispatcherId = dispatcherId;
    }

    public List<AssetResource> getAssets() {
        return assets;
    }

    public void setAssets(List<AssetResource> assets) {
        this.assets = assets;
    }

    /**
     * Returns the first asset resource whose asset uuid equals the argument; a null argument
     * matches the first entry with no asset selected. Returns null when nothing matches or the
     * list is null, and never creates anything.
     */
    public AssetResource getAssetResourceByAssetUuid(String assetUuid) {
    	if(assets == null) {
    		return null;
    	}
        for(AssetResource assetResource : assets) {
        	if( (assetUuid != null && assetUuid.equals(assetResource.getAssetUuid())) || 
        		(assetUuid == null && assetResource.getAssetUuid() == null) ) {
        		return assetResource;
        	}
        }
        return null;
    }

    /** Returns an asset resource element without a particular asset selected
     * but tied to a particular asset type (assetTypeUuid == null => unspecified).
     */
    public AssetResource getEmptyAssetResourceByAssetTypeUuid(String assetTypeUuid) {
    	// Creates an empty list when assets is null, so this lookup can change the object even
    	// when it returns null because nothing matches.
    	if(this.assets == null) {
    		this.assets = new ArrayList<AssetResource>();
    	}
        for(AssetResource assetResource : this.assets) {
        	// Type uuids must match exactly, null with null; an entry with no type is not a
        	// wildcard here, unlike in getOrCreateEmptyAssetResourceByAssetTypeUuid.
        	if( assetResource.getAssetUuid() == null && 
           		(   (assetTypeUuid == null && assetResource.getAssetTypeUuid() == null)
           		 || (assetTypeUuid != null && assetTypeUuid.equals(assetResource.getAssetTypeUuid())) ) ) {
        		return assetResource;
        	}
        }
        return null;
    }

    /**
     * Finds an entry with no asset selected whose type is either unset or equal to the argument,
     * else appends and returns a new entry with that type. An untyped empty entry therefore serves
     * any requested type: with one such entry, asking for T1 returns it with its type still null.
     * Asking for null never matches an entry typed T1, so in that case a new untyped entry is
     * added.
     */
    public AssetResource getOrCreateEmptyAssetResourceByAssetTypeUuid(String assetTypeUuid) {
    	if(this.assets == null) {
    		this.assets = new ArrayList<AssetResource>();
    	}
        for(AssetResource assetResource : this.assets) {
        	if( (assetResource.getAssetUuid() == null) && 
           		(   (assetResource.getAssetTypeUuid() == null || 
           		     (assetTypeUuid != null && assetTypeUuid.equals(assetResource.getAssetTypeUuid())) ) ) ) {
        		return assetResource;
        	}
        }
        AssetResource result = new AssetResource();
        result.setAssetTypeUuid(assetTypeUuid);
        this.assets.add(result);
        return result;
    }

	public boolean isExternal() {
		return isExternal;
	}

	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}

	public Long getContractId() {
		return contractId;
	}

	public void setContractId(Long contractId) {
		this.contractId = contractId;
	}

	public Long getSupplierJobId() {
		return supplierJobId;
	}

	public void setSupplierJobId(Long supplierJobId) {
		this.supplierJobId = supplierJobId;
	}

	public Long getSupplierJobNo() {
		return supplierJobNo;
	}

	public void setSupplierJobNo(Long supplierJobNo) {
		this.supplierJobNo = supplierJobNo;
	}

	public boolean isCustomerResource() {
		return customerResource;
	}

	public void setCustomerResource(boolean customerResource) {
		this.customerResource = customerResource;
	}

}
