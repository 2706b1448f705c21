package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A label text a group offers for tagging, with a display type ("success", "important",
 * "warning", "info", "inverse") that decides its colour.
 */
public class Label implements Serializable {
	private Long id;
	private Long groupId;
	private String label;
	private String type;

	public Label() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	/**
	 * Equal when every property is equal. LabelCache.merge skips a label already held unchanged
	 * and replaces one with the same id but other content, so equality cannot be by id alone.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Label)) {
			return false;
		}
		Label other = (Label) object;
		return same(id, other.id) && same(groupId, other.groupId) && same(label, other.label)
				&& same(type, other.type);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

}
