package net.talromex.android.core.event;

/**
 * Indicates that the user's group memberships have changed.
 */
public class GroupMembershipsChanged {

	/**
	 * Carries no data; receiving this type is the whole signal.
	 */
	public GroupMembershipsChanged() {
	}
}
