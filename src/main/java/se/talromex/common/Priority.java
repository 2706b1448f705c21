package se.talromex.common;

/**
 * Declared from lowest to highest; callers compare ordinals (URGENT and above sound urgent).
 */
public enum Priority {
	LOWEST,
	LOW,
	NORMAL,
	HIGH,
	URGENT,
	EMERGENCY
}
