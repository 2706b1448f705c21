package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A role in a group and the permission names it grants.
 */
public class GroupRole implements Serializable {
	private Long id;
	private List<String> permissions;

	public GroupRole() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

}
