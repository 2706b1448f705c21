/*
 * Builds a flat, list-ready copy of a job, either from one database cursor row or from a full Job
 * plus the viewing user, and decides whether it is overdue. Both builders fill the same inherited
 * fields, three display strings and myState, the viewing user's own resource state. When building
 * from a Job, the static subtitle helpers produce those strings; a cursor row must already carry
 * them. late judges the job as a whole, while iAmLate applies the same timing rules to myState.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.DbUtils;

import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;

public class JobListEntry extends Job {
    /**
     * Viewing user's state on this job, taken from the myState column or from the user's resource;
     * fromJob leaves it as it was when no such resource exists.
     */
    public WorkResourceState myState;
    public String subTitle;
    public String subTitle2;
    public String customerName;

    /**
     * Reads the row at the cursor's current position into this instance and returns it for
     * chaining; a reused entry keeps its old labels when the row's labels are empty.
     */
    public JobListEntry fromCursor(Cursor c) {
        this.setId(DbUtils.getLongOrNull(c, "id"));
        this.setUuid(c.getString(c.getColumnIndex("uuid")));
        this.setCreatorId(DbUtils.getLongOrNull(c, "creatorId"));
        this.setGroupId(DbUtils.getLongOrNull(c, "groupId"));

        this.setCustomerId(DbUtils.getLongOrNull(c, "customerId"));
        this.setOrderId(DbUtils.getLongOrNull(c, "orderId"));
        this.setAssetId(DbUtils.getLongOrNull(c, "assetId"));

        this.setTitle(c.getString(c.getColumnIndex("title")));
        this.setJobNo(DbUtils.getLongOrNull(c, "jobNo"));
        String priority = c.getString(c.getColumnIndex("priority"));
        // A null or empty priority column maps to null; any other text goes to valueOf as an exact
        // constant name.
        this.setPriority(priority == null || priority.equalsIgnoreCase("") ? null : Priority.valueOf(priority));

        String labelsStr = c.getString(c.getColumnIndex("labels"));
        if (labelsStr != null && labelsStr.length() > 0) {
            // Labels are stored comma-joined, so "a,b" becomes the fixed-size list [a, b].
            List<String> labels = Arrays.asList(labelsStr.split(","));
            this.setLabels(labels);
        }

        // A state value that valueOf rejects is printed and skipped, which leaves state as it was;
        // myState below has no such guard.
        try {
            String state = c.getString(c.getColumnIndex("state"));
            if (state != null) {
                this.setState(WorkState.valueOf(state));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String state = c.getString(c.getColumnIndex("myState"));
        this.myState = state != null ? WorkResourceState.valueOf(state) : null;

        subTitle = c.getString(c.getColumnIndex("subTitle"));
        subTitle2 = c.getString(c.getColumnIndex("subTitle2"));
        customerName = c.getString(c.getColumnIndex("customerName"));

        // Times are epoch milliseconds; zero or negative becomes a null Date.
        long tmpLong = c.getLong(c.getColumnIndex("creationTimeStamp"));
        this.setCreationTimeStamp(tmpLong > 0 ? new Date(tmpLong) : null);
        tmpLong = c.getLong(c.getColumnIndex("startTime"));
        this.setStartTime(tmpLong > 0 ? new Date(tmpLong) : null);
        this.setDuration(c.getInt(c.getColumnIndex("duration")));
        tmpLong = c.getLong(c.getColumnIndex("endTime"));
        this.setEndTime(tmpLong > 0 ? new Date(tmpLong) : null);
        this.setAllDay(c.getInt(c.getColumnIndex("allDay")) > 0);

        this.setStateTracked(c.getInt(c.getColumnIndex("stateTracked")) > 0);
        this.setDiscrepancy(c.getInt(c.getColumnIndex("discrepancy")) > 0);

        this.setRouteId(DbUtils.getLongOrNull(c, "routeId"));
        return this;
    }

    /**
     * Copies a full Job and computes the display strings; user may be null, and then myState is
     * left untouched.
     */
    public JobListEntry fromJob(Job job, User user) {
        this.setId(job.getId());
        this.setUuid(job.getUuid());
        this.setCreatorId(job.getCreatorId());
        this.setGroupId(job.getGroupId());

        this.setCustomerId(job.getCustomerId());
        this.setOrderId(job.getOrderId());
        this.setAssetId(job.getAssetId());
        // The extended title is stored as title.
        this.setTitle(job.getTitleExtended());
        this.setJobNo(job.getJobNo());
        this.setPriority(job.getPriority());
        this.setState(job.getState());
        if (user != null && job.getResource(user) != null) {
            this.myState = job.getResource(user).getState();
        }

        subTitle = getSubtitle(job, user);
        subTitle2 = getSubtitle2(job);
        customerName = getCustomerName(job);

        this.setLabels(job.getLabels());

        this.setCreationTimeStamp(job.getCreationTimeStamp());
        this.setStartTime(job.getStartTime());
        this.setDuration(job.getDuration());
        this.setEndTime(job.getEndTime());
        this.setAllDay(job.isAllDay());

        this.setStateTracked(job.isStateTracked());
        this.setDiscrepancy(job.isDiscrepancy());

        this.setRouteId(job.getRouteId());
        return this;
    }

    /**
     * Resource short names are listed only when there are several resources or creator is not one
     * of them, scheduled ones bare and merely assigned ones in parentheses; the description
     * follows after "| " with newlines as spaces. Example: A scheduled, B assigned and description
     * "Fix\npump" give "A (B) | Fix pump"; nothing at all gives null.
     */
    public static String getSubtitle(Job job, User creator) {
        String subTitle = "";

        if (job.getResources() != null && !job.getResources().isEmpty()) {
            if (job.getResources().size() > 1 || job.getResource(creator) == null) {
                for (JobResource resource : job.getResources()) {
                    if (resource.scheduled()) {
                        subTitle += resource.shortName() + " ";
                    } else if (resource.assigned()) {
                        subTitle += "(" + resource.shortName() + ") ";
                    }
                }
            }
        }

        if (job.getDescription() != null && job.getDescription().length() > 0) {
            if (subTitle.length() > 0) {
                subTitle += "| ";
            }
            subTitle += job.getDescription().replaceAll("\n", " ");
        }

        return subTitle.length() > 0 ? subTitle : null;
    }

    /**
     * Route description with each newline turned into ", "; if it is missing or empty, the result
     * is null.
     */
    public static String getSubtitle2(Job job) {
        String subTitle = "";

        if (job.getRouteDescription() != null && job.getRouteDescription().length() > 0) {
            subTitle += job.getRouteDescription().replaceAll("\n", ", ");
        }

        return subTitle.length() > 0 ? subTitle : null;
    }

    public static String getCustomerName(Job job) {
        return job.getCustomerName() != null ? job.getCustomerName() : null;
    }

    /**
     * Only a job whose state is null, or lies from PUBLISHED up to but not including FINISHED by
     * ordinal, can be late, so the enum order matters. The checks run in order. The end time has
     * passed, plus one day (86,400,000 ms) for all-day jobs. With no end time and not all-day,
     * start plus duration minutes has passed: start 10:00 with duration 90 is late after 11:30. A
     * tracked job at IN_TRANSIT or later is not late. Otherwise a tracked job is late once its
     * start time has passed, plus a day if all-day.
     */
    @Override
    public boolean late() {
        if ((this.getState() == null || (this.getState().ordinal() >= WorkState.PUBLISHED.ordinal() && this.getState().ordinal() < WorkState.FINISHED.ordinal()))) {
            if (this.getEndTime() != null && System.currentTimeMillis() > this.getEndTime().getTime() + (this.isAllDay() ? 24 * 60 * 60 * 1000 : 0)) {
                return true;
            }

            if (!this.isAllDay() && this.getEndTime() == null && this.getStartTime() != null && this.getDuration() > 0
                    && System.currentTimeMillis() > this.getStartTime().getTime() + this.getDuration() * 60 * 1000L) {
                return true;
            }

            if (this.isStateTracked() && this.getState() != null && this.getState().ordinal() >= WorkState.IN_TRANSIT.ordinal()){
                return false;
            }

            return this.isStateTracked() && this.getStartTime() != null
                    && System.currentTimeMillis() > this.getStartTime().getTime() + (this.isAllDay() ? 24 * 60 * 60 * 1000 : 0);
        }

        return false;
    }

    /**
     * Same timing rules as late, but keyed to myState: null or before FINISHED counts as open, and
     * IN_TRANSIT or later ends the start-time check for tracked jobs. So a job that is late
     * overall reads as not late here once this user has finished their part.
     */
    public boolean iAmLate() {
        if ((myState == null || myState.ordinal() < WorkResourceState.FINISHED.ordinal())) {
            if (this.getEndTime() != null && System.currentTimeMillis() > this.getEndTime().getTime() + (this.isAllDay() ? 24 * 60 * 60 * 1000 : 0)) {
                return true;
            }

            if (!this.isAllDay() && this.getEndTime() == null && this.getStartTime() != null && this.getDuration() > 0
                    && System.currentTimeMillis() > this.getStartTime().getTime() + this.getDuration() * 60 * 1000L) {
                return true;
            }

            if (this.isStateTracked() && myState != null && myState.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal()){
                return false;
            }

            return this.isStateTracked() && this.getStartTime() != null
                    && System.currentTimeMillis() > this.getStartTime().getTime() + (this.isAllDay() ? 24 * 60 * 60 * 1000 : 0);
        }

        return false;
    }
}
