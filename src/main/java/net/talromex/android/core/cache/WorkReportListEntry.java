/*
 * Holds one row of a work report list, filled either from a cursor over the workreport table or
 * straight from a WorkReport. Both fill methods change this instance and return it, so a call can
 * follow construction directly. The cursor path reads the columns that the SQLite cache writes,
 * and getSubtitle is shared with that cache so both paths produce the same subtitle text.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import java.util.Date;

import net.talromex.android.common.util.DbUtils;

import se.talromex.common.WorkReportType;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.WorkReport;

public class WorkReportListEntry {
	
	public WorkReportType type;
	public boolean finished;
	
	public String uuid;
	public String title;
	public String subTitle;
	
	public Date workDate;
	public Date startTime;
	public int duration;
	
	public Date endTime;
	public Integer invoicedDuration;
	public Date invoicedTimeStamp; 
	public Date attestedTimeStamp; 
	
	public Long userId;
	public Long groupId;
	public Long customerId; 
	public Long customerProjectId;
	
	public String jobUuid;
	public WorkState jobState;
	public Long jobNo;
	
	/**
	 * Columns are looked up by name, so the query must select every column read here, as the
	 * cache's select * does.
	 */
	public WorkReportListEntry fromCursor(Cursor cursor) {
		String typeString = cursor.getString(cursor.getColumnIndex("type"));
		if (typeString != null) {
			// valueOf throws IllegalArgumentException when the stored name is not a constant of
			// the enum; a null column leaves the field unset.
			this.type = WorkReportType.valueOf(typeString);
		}

		this.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
		this.title = cursor.getString(cursor.getColumnIndex("title"));
		this.subTitle = cursor.getString(cursor.getColumnIndex("subTitle"));

		// Dates are stored as epoch milliseconds; zero or a negative value counts as no date and
		// leaves the field null.
		long timestamp = cursor.getLong(cursor.getColumnIndex("workDate"));
		if (timestamp > 0) {
			this.workDate = new Date(timestamp);
		}
		timestamp = cursor.getLong(cursor.getColumnIndex("startTime"));
		if (timestamp > 0) {
			this.startTime = new Date(timestamp);
		}
		this.duration = cursor.getInt(cursor.getColumnIndex("duration"));

		timestamp = cursor.getLong(cursor.getColumnIndex("endTime"));
		if (timestamp > 0) {
			this.endTime = new Date(timestamp);
		}
		int intval = cursor.getInt(cursor.getColumnIndex("invoicedDuration"));
		if (intval >= 0) {
			this.invoicedDuration = intval;
		}
		timestamp = cursor.getLong(cursor.getColumnIndex("invoicedTimeStamp"));
		if (timestamp > 0) {
			this.invoicedTimeStamp = new Date(timestamp);
		}

		timestamp = cursor.getLong(cursor.getColumnIndex("attestedTimeStamp"));
		if (timestamp > 0) {
			this.attestedTimeStamp = new Date(timestamp);
		}
		
		this.finished = cursor.getInt(cursor.getColumnIndex("finished")) > 0;

		this.userId = cursor.getLong(cursor.getColumnIndex("userId"));
		// A stored id of 0 is read back as null, so 0 never stands for a real id here.
		if (this.userId == 0) { this.userId = null; }
		
		this.groupId = cursor.getLong(cursor.getColumnIndex("groupId"));
		if (this.groupId == 0) { this.groupId = null; }
		
		this.customerId = cursor.getLong(cursor.getColumnIndex("customerId"));
		if (this.customerId == 0) { this.customerId = null; }

		// The column is named projectId while the field is customerProjectId.
		this.customerProjectId = cursor.getLong(cursor.getColumnIndex("projectId"));
		if (this.customerProjectId == 0) { this.customerProjectId = null; }

		this.jobUuid = cursor.getString(cursor.getColumnIndex("jobUuid"));
		String jobStateString = cursor.getString(cursor.getColumnIndex("jobState"));
		if (jobStateString != null) {
			this.jobState = WorkState.valueOf(jobStateString);
		}
		this.jobNo = DbUtils.getLongOrNull(cursor, "jobNo");
		return this;
	}
	
	/**
	 * The durations use the same totals and arguments that the cache uses when it writes the
	 * duration columns. Fields not assigned here keep whatever value they already had.
	 */
	public WorkReportListEntry fromWorkReport(WorkReport report) {
		this.uuid  = report.getUuid();
		this.title = report.titleExtended();
		this.subTitle = getSubtitle(report);
		this.workDate = report.getWorkDate();
		this.startTime = report.getStartTime();
		this.duration = report.totalDuration(false, true);
		this.invoicedDuration = report.totalInvoicedDuration(false, true);
		this.invoicedTimeStamp = report.getInvoicedTimeStamp();
		this.finished = report.isFinished();
		
		this.userId     = report.getUserId();
		this.groupId    = report.getGroupId();
		this.customerId = report.getCustomerId();
		this.customerProjectId = report.getCustomerProjectId();
		
		this.jobUuid = report.getJobUuid();
		this.jobState = report.getJobState();
		this.jobNo    = report.getJobNo();
		return this;
	}

	/**
	 * Takes the first line of the description and caps it at 100 characters plus "...". For
	 * example "Fix pump\nsecond line" gives "Fix pump". A null or empty description gives null.
	 */
	public static String getSubtitle(WorkReport report) {
		String subTitle = null;
		if (report.getDescription() != null && report.getDescription().length() > 0) {
			subTitle = report.getDescription();
			int end = subTitle.indexOf('\n');
			// Only a newline after the first character cuts the text, so a description that starts
			// with a newline is kept whole.
			if (end > 0) { subTitle = subTitle.substring(0, subTitle.indexOf('\n')); }
			// A 150-character line becomes its first 100 characters followed by "...", 103
			// characters in total.
			if (subTitle.length() > 100) { subTitle = subTitle.substring(0, 100) + "..."; }
		}
		return subTitle;
	}
	
}
