/*
 * Names the four kinds of activity: job, route, standalone and absence.
 */
package se.talromex.common;

public enum ActivityType {
	JOB,
	ROUTE,
	STANDALONE,
	ABSENCE
}
