/*
 * Holds one user's membership as a Serializable bean that links a user id to a group, by both id
 * and uuid, and to a role id. It has no logic beyond plain accessors.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A user's membership in a group. A non-null permissions list is the member's own list and
 * overrides the role's permissions; see Group.memberHasPermission.
 */
public class GroupMembership implements Serializable {
	private Long userId;
	private Long groupId;
	private String groupUuid;
	private Long roleId;
	/**
	 * Null means the member has no own list, so the role's permissions apply; an empty list is
	 * still non-null and so overrides them with nothing.
	 */
	private List<String> permissions;
	/**
	 * Primitive, so a new membership starts inactive.
	 */
	private boolean active;

	public GroupMembership() {
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
