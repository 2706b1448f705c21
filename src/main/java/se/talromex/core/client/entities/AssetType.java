/*
 * Serializable asset type record holding identity, owner, name, three boolean usage flags and two
 * lists. It has no logic beyond getters and setters. The setters store the given list references
 * and the getters return them, so Asset.applyAssetType reads this type's own customFields list
 * when it copies fields onto an asset.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A type of asset. Its custom fields are the template that Asset.applyAssetType copies onto
 * assets, and excludedFields names the asset fields hidden for assets of this type.
 */
public class AssetType implements Serializable {

	private Long id;
	/**
	 * Unlike in Asset, no uuid is generated here; it stays null until set.
	 */
	private String uuid;
	private Long creatorId;
	private Long groupId;
	private String name;
	/**
	 * All three usage flags default to false.
	 */
	private boolean vehicle;
	private boolean usableAsObject;
	private boolean usableAsResource;
	/**
	 * Null until set; nothing in this class checks the names it holds.
	 */
	private List<String> excludedFields;
	private List<CustomField> customFields;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVehicle() {
		return vehicle;
	}

	public void setVehicle(boolean vehicle) {
		this.vehicle = vehicle;
	}

	public boolean isUsableAsObject() {
		return usableAsObject;
	}

	public void setUsableAsObject(boolean usableAsObject) {
		this.usableAsObject = usableAsObject;
	}

	public boolean isUsableAsResource() {
		return usableAsResource;
	}

	public void setUsableAsResource(boolean usableAsResource) {
		this.usableAsResource = usableAsResource;
	}

	public List<String> getExcludedFields() {
		return excludedFields;
	}

	public void setExcludedFields(List<String> excludedFields) {
		this.excludedFields = excludedFields;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

}
