package se.talromex.common;

/**
 * values() order is the order shown in the state filter. INITIAL stands for assets without a
 * state.
 */
public enum AssetState {
	INITIAL,
	DRAFT,
	PROCURED,
	PREPARATION,
	REPAIR,
	AVAILABLE,
	RESERVED,
	PROVISIONING,
	IN_USE,
	UNPROVISIONING,
	OUT_OF_ORDER,
	DISCARDED
}
