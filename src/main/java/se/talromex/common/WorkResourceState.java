package se.talromex.common;

/**
 * State of one resource (user) on a job or route. The order matters: callers compare ordinals,
 * e.g. everything up to INACTIVE is not yet under way, IN_TRANSIT..STARTED is working, and
 * FINISHED and CANCELED come last.
 */
public enum WorkResourceState {
	UNASSIGNED,
	DECLINED,
	ASSIGNED,	// Assigned, waiting to be accepted
	SCHEDULED,
	ACCEPTED,
	INACTIVE,
	IN_TRANSIT,
	ON_STATION,
	STARTED,
	PAUSED,
	DAY_FINISHED,
	FINISHED,
	CANCELED;

	/**
	 * Compares by group only, so states in the same group compare equal. Groups ascend from
	 * declined/canceled, finished, unassigned, waiting (assigned up to inactive), resting (paused,
	 * day finished) to working (in transit, on station, started); sorting in reverse puts work
	 * under way first.
	 */
	public int compareWithGrouping(WorkResourceState other) {
		return Integer.compare(group(), other.group());
	}

	private int group() {
		switch (this) {
		case IN_TRANSIT:
		case ON_STATION:
		case STARTED:
			return 5;
		case PAUSED:
		case DAY_FINISHED:
			return 4;
		case ASSIGNED:
		case SCHEDULED:
		case ACCEPTED:
		case INACTIVE:
			return 3;
		case UNASSIGNED:
			return 2;
		case FINISHED:
			return 1;
		default:
			// DECLINED and CANCELED
			return 0;
		}
	}
}
