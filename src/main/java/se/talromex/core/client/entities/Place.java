/*
 * Holds one place as a Serializable bean: name, description, a Location, and the ids of its
 * category, group and creator. It has no logic beyond plain accessors.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A named point of interest shown on the map, optionally in a category and a group.
 */
public class Place implements Serializable {
	private Long id;
	private String name;
	private String description;
	/**
	 * Null until set; nothing here requires a location, even for a place meant for the map.
	 */
	private Location location;
	/**
	 * Boxed ids, so null means no category or no group.
	 */
	private Long categoryId;
	private Long groupId;
	private Long creatorId;

	public Place() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

}
