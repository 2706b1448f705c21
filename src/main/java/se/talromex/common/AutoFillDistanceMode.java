package se.talromex.common;

/**
 * Where a work report's distance is taken from; stored by name on the group.
 */
public enum AutoFillDistanceMode {
	JOB,
	JOB_OR_TRACK
}
