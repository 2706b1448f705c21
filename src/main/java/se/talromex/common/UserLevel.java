package se.talromex.common;

/**
 * Declared from lowest to highest; callers treat every level at or below RESTRICTED as limited.
 */
public enum UserLevel {
	RESTRICTED,
	NORMAL
}
