package se.talromex.common;

import java.util.List;

/**
 * Overall state of a job or route. The order matters: callers compare ordinals, e.g. every state
 * before CLOSED is open, PUBLISHED..FINISHED (exclusive) can be late, and the states between
 * SCHEDULED and FINISHED are active.
 */
public enum WorkState {
	DRAFT,
	PUBLISHED,
	ASSIGNED,
	SCHEDULED,
	IN_TRANSIT,
	ON_STATION,
	STARTED,
	PAUSED,
	DAY_FINISHED,
	FINISHED,
	CANCELED,
	CLOSED;

	/**
	 * Derives the overall state from the resources' states (nulls allowed). Unassigned and
	 * declined resources do not count. A resource at work decides first (STARTED over ON_STATION
	 * over IN_TRANSIT), then a resting one (PAUSED over DAY_FINISHED). All counted resources
	 * FINISHED (or CANCELED) gives FINISHED; some finished while others have not begun gives
	 * PAUSED. Otherwise any resource awaiting acceptance gives ASSIGNED, any scheduled, accepted
	 * or inactive one SCHEDULED, only canceled ones CANCELED, and no counted resource PUBLISHED.
	 */
	public static WorkState collectStateFromResourceStates(List<WorkResourceState> resourceStates) {
		boolean started = false, onStation = false, inTransit = false, paused = false, dayFinished = false;
		boolean assigned = false, scheduled = false, finished = false, canceled = false;
		for (WorkResourceState state : resourceStates) {
			if (state == null) {
				continue;
			}
			switch (state) {
			case ASSIGNED:
				assigned = true;
				break;
			case SCHEDULED:
			case ACCEPTED:
			case INACTIVE:
				scheduled = true;
				break;
			case IN_TRANSIT:
				inTransit = true;
				break;
			case ON_STATION:
				onStation = true;
				break;
			case STARTED:
				started = true;
				break;
			case PAUSED:
				paused = true;
				break;
			case DAY_FINISHED:
				dayFinished = true;
				break;
			case FINISHED:
				finished = true;
				break;
			case CANCELED:
				canceled = true;
				break;
			default:
				// UNASSIGNED and DECLINED resources are not on the job
				break;
			}
		}
		if (started) return STARTED;
		if (onStation) return ON_STATION;
		if (inTransit) return IN_TRANSIT;
		if (paused) return PAUSED;
		if (dayFinished) return DAY_FINISHED;
		if (finished) return (assigned || scheduled) ? PAUSED : FINISHED;
		if (assigned) return ASSIGNED;
		if (scheduled) return SCHEDULED;
		if (canceled) return CANCELED;
		return PUBLISHED;
	}

	/**
	 * Compares by group only, so states in the same group compare equal. Groups ascend from
	 * canceled/closed, finished, draft/published, assigned/scheduled, resting (paused, day
	 * finished) to working (in transit, on station, started); sorting in reverse puts work under
	 * way first.
	 */
	public int compareWithGrouping(WorkState other) {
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
			return 3;
		case DRAFT:
		case PUBLISHED:
			return 2;
		case FINISHED:
			return 1;
		default:
			// CANCELED and CLOSED
			return 0;
		}
	}
}
