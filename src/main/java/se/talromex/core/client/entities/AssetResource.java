package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An asset slot of a job resource. A slot without an asset uuid is unfilled; its asset type
 * uuid, when set, says which type may fill it. asset is a plain property: setting it does not
 * set the copied id, uuid, number or name.
 */
public class AssetResource implements Serializable {

	private Long assetId;
	private String assetUuid;
	private String assetNo;
	private String assetName;
	private Long assetTypeId;
	private String assetTypeUuid;
	private String assetTypeName;
	private Asset asset;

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

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

}
