package se.talromex.core.client.util;

import java.util.Date;

import se.talromex.common.WorkResourceState;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;

/**
 * Running work and pause times of a report that is being worked on, in milliseconds. Pauses are
 * measured from the user's resource state events on the job, from the report's start time up to
 * its end time, or up to now while it has none.
 */
public class WorkTimer {

	/**
	 * A pause duration set on the report (minutes) wins. Otherwise the time the user has spent
	 * PAUSED, or null when the user has not paused.
	 */
	public static Long getPauseTime(WorkReport report, Job job, User user) {
		if (report.getPauseDuration() != null) {
			return report.getPauseDuration() * 60000L;
		}
		if (job == null || user == null || job.getEvents() == null) {
			return null;
		}
		long from = report.getStartTime() != null ? report.getStartTime().getTime() : 0;
		long to = report.getEndTime() != null ? report.getEndTime().getTime() : System.currentTimeMillis();

		Long pauseTime = null;
		Date pausedAt = null;
		// Events are taken in list order, which is time order. Each PAUSED interval runs to the
		// user's next state event, or to the end when it is the last one.
		for (JobEvent event : job.getEvents()) {
			if (event.getToUserId() == null || !event.getToUserId().equals(user.getId())
					|| !JobEvent.Type.RESOURCE_ACTION.name().equals(event.getType())
					|| event.getNewResourceState() == null || event.getEventTimeStamp() == null) {
				continue;
			}
			if (pausedAt != null) {
				pauseTime = add(pauseTime, pausedAt.getTime(), event.getEventTimeStamp().getTime(), from, to);
				pausedAt = null;
			}
			if (event.getNewResourceState() == WorkResourceState.PAUSED) {
				pausedAt = event.getEventTimeStamp();
			}
		}
		if (pausedAt != null) {
			pauseTime = add(pauseTime, pausedAt.getTime(), to, from, to);
		}
		return pauseTime;
	}

	/**
	 * Time from the report's start to its end (or now) less the pause time, never below 0. The
	 * report must have a start time.
	 */
	public static long getWorkTime(WorkReport report, Job job, User user) {
		long end = report.getEndTime() != null ? report.getEndTime().getTime() : System.currentTimeMillis();
		long workTime = end - report.getStartTime().getTime();
		Long pauseTime = getPauseTime(report, job, user);
		if (pauseTime != null) {
			workTime -= pauseTime;
		}
		return Math.max(0, workTime);
	}

	/**
	 * Adds the part of start..end that lies within from..to.
	 */
	private static Long add(Long sum, long start, long end, long from, long to) {
		long length = Math.min(end, to) - Math.max(start, from);
		return (sum != null ? sum : 0L) + Math.max(0, length);
	}
}
