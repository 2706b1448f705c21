package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A named price list belonging to a group. Customers refer to it by id.
 */
public class PriceList implements Serializable {
	private Long id;
	private String uuid;
	private Long groupId;
	private String name;

	public PriceList() {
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

}
